/*
 * A typed live-room message whose sender is taken from ApiToken.current() at construction;
 * toString comes from JsonModel.
 */
package media.itsme.common.model;

import com.braletro.tookkit.json.JsonHelper;

import media.itsme.common.api.ApiToken;
import media.itsme.common.model.chat.ChatRoomMsgModel;

public class LivePointModel extends JsonModel {
    public int type = -1;
    public PointModel message;

    public UserInfoModel fromUser = new UserInfoModel();
    public UserInfoModel toUser;
    public String relation = "";

    /**
     * The constructor replaces the field's initial UserInfoModel with ApiToken.current().
     */
    public LivePointModel(int _type) {
        type = _type;
        fromUser = ApiToken.current();
    }

    /**
     * Parses the text into a ChatRoomMsgModel, not into this class.
     */
    public static ChatRoomMsgModel fromJson(final String jsonStr) {
        ChatRoomMsgModel model = JsonHelper.objectFromJsonString(jsonStr, ChatRoomMsgModel.class);
        return model;
    }

    /**
     * A null sender counts as the current user.
     */
    public boolean isFromSelf() {
        return (fromUser == null) ? true : fromUser.isMySelf();
    }
}
