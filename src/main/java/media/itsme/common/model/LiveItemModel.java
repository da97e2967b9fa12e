/*
 * Represents a live stream, filled from server JSON, from an Intent extra or from an app link.
 * updateFromJson merges into the current fields, so fromJson builds on top of the field defaults.
 * parseLiveItemData turns each entry into a RecyclerAdapterModel whose view type depends on the
 * name. updateFromWebUrl sends every link parameter it does not know to the creator model.
 */
package media.itsme.common.model;

import android.content.Intent;
import android.text.TextUtils;

import com.braletro.tookkit.json.JsonHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 直播的实体. 在Activity之间以JSON字符串(toString)放在 "LiveItemModel" extra 里传递.
 */
public class LiveItemModel extends JsonModel {

	public static final String TAG = "LiveItemModel";

	public String id = "";
	public String name = "";
	public String city = "";
	/** 封面, 为空时用主播头像 */
	public String image = "";
	public String tag = "";
	public int online_users = 0;
	public int group = 0;
	public int room_id = 0;
	public UserInfoModel liveCreator = new UserInfoModel();

	public LiveItemModel() {
	}

	/** null 输入返回 null */
	public static LiveItemModel fromJson(JSONObject data) {
		if (data == null) {
			return null;
		}
		LiveItemModel model = new LiveItemModel();
		model.updateFromJson(data);
		return model;
	}

	public void updateFromJson(JSONObject data) {
		if (data == null) {
			return;
		}
		// The current value is the fallback, so an object that carries only some keys updates only
		// those fields. A non-numeric value for an int key also leaves its field unchanged.
		this.id = data.optString("id", this.id);
		this.name = data.optString("name", this.name);
		this.city = data.optString("city", this.city);
		this.image = data.optString("image", this.image);
		this.tag = data.optString("tag", this.tag);
		this.online_users = data.optInt("online_users", this.online_users);
		this.group = data.optInt("group", this.group);
		this.room_id = data.optInt("room_id", this.room_id);
		JSONObject creator = data.optJSONObject("creator");
		if (creator != null) {
			// The creator is replaced by what UserInfoModel.fromJson returns, not merged into the
			// old liveCreator.
			this.liveCreator = UserInfoModel.fromJson(creator);
		}
	}

	/** 读取 "LiveItemModel" extra 中的JSON; 没有该extra时返回 null */
	public static LiveItemModel fromIntent(Intent intent) {
		String str = intent.getStringExtra("LiveItemModel");
		return (str != null) ? fromJsonString(str) : null;
	}

	public static LiveItemModel fromJsonString(final String jsonStr) {
		return JsonHelper.objectFromJsonString(jsonStr, LiveItemModel.class);
	}

	/**
	 * 解析列表接口的 lives[]; 有标题的为类型3, 没有标题的为类型2. 遇到第一个不是对象的元素即停止.
	 */
	public static List<RecyclerAdapterModel> parseLiveItemData(JSONObject body) {
		List<RecyclerAdapterModel> dataList = new ArrayList<RecyclerAdapterModel>();
		JSONArray lives = (body != null) ? body.optJSONArray("lives") : null;
		if (lives != null) {
			for (int i = 0; i < lives.length(); i++) {
				JSONObject json = lives.optJSONObject(i);
				if (json == null) {
					break;
				}
				LiveItemModel liveItem = fromJson(json);
				// Example: an entry named "Music" becomes type 3, while an entry with no name
				// keeps the default "" and becomes type 2.
				dataList.add(new RecyclerAdapterModel(TextUtils.isEmpty(liveItem.name) ? 2 : 3, liveItem));
			}
		}
		return dataList;
	}

	/**
	 * 解析 liveapp://live_room?liveid=..&uid=..&nick=.. 形式的链接; 主播字段交给 liveCreator.
	 */
	public void updateFromWebUrl(String targetUrl) {
		if (targetUrl == null)
			return;
		// Only the text between the first and second '?' is read, so a link without '?' changes
		// nothing.
		String[] urlParts = targetUrl.split("\\?");
		if (urlParts.length < 2)
			return;
		for (String part : urlParts[1].split("&")) {
			// A pair with no '=' or an empty value, such as "nick=", leaves value null or empty
			// and is skipped. Text after a second '=' is dropped.
			String item[] = part.split("=");
			String key = item[0];
			String value = item.length > 1 ? item[1] : null;
			if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value))
				continue;
			if (key.equals("liveid") || key.equals("id")) {
				id = value;
			} else if (key.equals("name")) {
				name = value;
			} else if (key.equals("city")) {
				city = value;
			} else if (key.equals("group")) {
				// group and roomid must be decimal integers: Integer.valueOf throws otherwise, and
				// the pairs after it are not applied.
				group = Integer.valueOf(value);
			} else if (key.equals("roomid")) {
				room_id = Integer.valueOf(value);
			} else {
				// Every other key, such as uid or nick, goes to liveCreator, which decides which
				// keys it uses.
				liveCreator.updateFromWebParams(key, value);
			}
		}
	}
}
