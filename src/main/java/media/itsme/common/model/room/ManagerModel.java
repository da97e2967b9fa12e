/*
 * Parses a room manager event from JSON text. Only event, uid and the sender nick are filled. The
 * nick comes from a second JSON document stored as a string under msg, whose uinfo object is read.
 */
package media.itsme.common.model.room;

import com.braletro.tookkit.json.JsonHelper;

import media.itsme.common.model.UserInfoModel;

import org.json.JSONObject;

public class ManagerModel {
    public String event;
    public int lid;
    public int uid;
    public String msg;
    public UserInfoModel uinfo = new UserInfoModel();

    /**
     * Returns null only for null input. Any other input yields a model, with uinfo.nick left empty
     * when either parse or the uinfo lookup fails.
     */
    public static ManagerModel fromJson(String json) {
        if (null == json) {
            return null;
        }

        ManagerModel model = new ManagerModel();
        JSONObject object = JsonHelper.jsonFromString(json);
        if (null != object) {
            model.event = object.optString("event");
            model.uid = object.optInt("uid");
            String msg = object.optString("msg");
            object = JsonHelper.jsonFromString(msg);
            if (null != object) {
                object = object.optJSONObject("uinfo");
                if (null != object) {
                    model.uinfo.nick = object.optString("nick");
                }
            }
        }
        return model;
    }
}
