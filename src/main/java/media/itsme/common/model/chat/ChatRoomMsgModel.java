/*
 * A chat-room message tagged with a numeric type and a chat_type taken from the ChatType
 * constants. The constructor stamps fromUser with the current user from ApiToken, so locally built
 * messages carry the own profile. fromJson instead builds the object from received text through
 * JsonHelper.
 */
package media.itsme.common.model.chat;

import com.braletro.tookkit.json.JsonHelper;

import media.itsme.common.api.ApiToken;

public class ChatRoomMsgModel extends ChatMessageModel {
    public int type = -1;
    public int chat_type = 0;

    public ChatRoomMsgModel(int fromType) {
        type = fromType;
        fromUser = ApiToken.getUserInfo();
    }

    public static ChatRoomMsgModel fromJson(String json) {
        ChatRoomMsgModel model = JsonHelper.objectFromJsonString(json, ChatRoomMsgModel.class);
        return model;
    }

    /**
     * A message with no sender counts as one's own.
     */
    public boolean isFromSelf() {
        return null == this.fromUser || this.fromUser.isMySelf();
    }

    public class ChatType {
        public static final int NORMAL_CHAT = 0;
        public static final int FOCUSE_CHAT = 1;
        public static final int SHARE_CHAT = 2;
        public static final int BAN_TALK_CHAT = 3;
        public static final int SET_ADMIN_CHAT = 4;
        public static final int CANCEL_ADMIN_CHAT = 5;
    }
}
