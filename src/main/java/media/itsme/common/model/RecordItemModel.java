/*
 * Model for a recorded video, adding message address, creation time, stream addresses, view count
 * and start point to the live item fields; it can be built from JSON, a JSON string or an Intent
 * extra.
 */
package media.itsme.common.model;

import android.content.Intent;

import com.braletro.tookkit.json.JsonHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 录播视频的实体
 */
public class RecordItemModel extends LiveItemModel {

	public static final String TAG = "RecordItemModel";

	public String msg_addr = "";
	public long create_time = 0;
	public String[] stream_addr;
	public int click_users = 0;

	/** 录制开始点 */
	public int starting_point = 0;

	public RecordItemModel() {
	}

	public static RecordItemModel fromJson(JSONObject data) {
		RecordItemModel model = new RecordItemModel();
		model.updateFromJson(data);
		return model;
	}

	/**
	 * The parent fields are filled first, then these; data must not be null.
	 */
	@Override
	public void updateFromJson(JSONObject data) {
		super.updateFromJson(data);
		this.msg_addr = data.optString("msg_addr", this.msg_addr);
		// Unlike the fields around it, an absent create_time falls back to the current time rather
		// than the old value, and an absent starting_point resets to 0.
		this.create_time = data.optLong("create_time", System.currentTimeMillis());
		this.click_users = data.optInt("click_users", this.click_users);
		this.starting_point = data.optInt("starting_point", 0);
		JSONArray arr = data.optJSONArray("stream_addr");
		// Without the array, stream_addr keeps its previous value; with it, a new array of the
		// same length is made, and each entry is read as a string with "" as fallback.
		if (arr != null) {
			this.stream_addr = new String[arr.length()];
			for (int i = 0; i < arr.length(); i++) {
				this.stream_addr[i] = arr.optString(i, "");
			}
		}
	}

	/**
	 * Reads the "LiveItemModel" string extra, so it returns null when that extra is absent.
	 */
	public static RecordItemModel fromIntent(Intent intent) {
		String str = intent.getStringExtra("LiveItemModel");
		return (str != null) ? fromJsonString(str) : null;
	}

	public static RecordItemModel fromJsonString(final String jsonStr) {
		RecordItemModel model = JsonHelper.objectFromJsonString(jsonStr, RecordItemModel.class);
		return model;
	}
}
