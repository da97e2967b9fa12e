/*
 * Pairs a user with a contribution count parsed from server JSON; fromJson starts from a fresh
 * object and fills it.
 */
package media.itsme.common.model;

import org.json.JSONObject;

public class GiftContributeInfoModel {
    public static final String TAG = "GiftContributeInfoModel";

    public UserInfoModel userInfoModel;
    public int contribution;

    public GiftContributeInfoModel() {
        this.userInfoModel = new UserInfoModel();
    }

    public static GiftContributeInfoModel fromJson(JSONObject data) {
        GiftContributeInfoModel info = new GiftContributeInfoModel();
        info.updateFromJson(data);
        return info;
    }

    /**
     * A missing "contribution" keeps the current value, but the user is always replaced by
     * whatever UserInfoModel.fromJson gives for the "user" object.
     */
    public void updateFromJson(JSONObject data) {
        if (data == null) return;
        this.contribution = data.optInt("contribution", this.contribution);
        JSONObject json = data.optJSONObject("user");
        this.userInfoModel = UserInfoModel.fromJson(json);
    }
}
