/*
 * Holds one recent notification entry: a status number, a relation text and the related user.
 */
package media.itsme.common.model;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyRecentModel {
	public int stat;
	/**
	 * 用户信息
	 */
	public UserInfoModel userInfoModel;
	/**
	 * 关系
	 */
	public String relation;

	public static NotifyRecentModel fromJson(JSONObject data) {
		NotifyRecentModel model = new NotifyRecentModel();
		model.updateFromJson(data);
		return model;
	}

	/**
	 * Absent stat gives 0 and absent relation gives ""; the user is always a new object, and if
	 * "user" is missing the trace is printed and that empty user stays.
	 */
	public void updateFromJson(JSONObject data) {
		if (data == null)
			return;
		this.stat = data.optInt("stat");
		this.relation = data.optString("relation");
		this.userInfoModel = new UserInfoModel();
		try {
			this.userInfoModel.updateFromJson(data.getJSONObject("user"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
