/*
 * A chat message between two users, with text and a relation string. fromJson hands the JSON text
 * to JsonHelper with this class as the target type and returns its result unchanged.
 */
package media.itsme.common.model.chat;

import com.braletro.tookkit.json.JsonHelper;

import media.itsme.common.model.JsonModel;
import media.itsme.common.model.UserInfoModel;

public class ChatMessageModel extends JsonModel {
    public static final String TAG = "ChatMessageModel";

    public UserInfoModel fromUser;
    public String message = "";
    public String relation = "";
    public UserInfoModel toUser;
    public static ChatMessageModel fromJson(String json) {
        ChatMessageModel model = JsonHelper.objectFromJsonString(json, ChatMessageModel.class);
        return model;
    }
}
