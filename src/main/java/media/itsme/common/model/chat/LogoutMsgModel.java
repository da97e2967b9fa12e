/*
 * A chat-room message of type 0x0e that carries a reason text.
 */
package media.itsme.common.model.chat;

public class LogoutMsgModel extends ChatRoomMsgModel {
    public static final String TAG = "LogoutMsgModel";

    public String reason = "";

    public LogoutMsgModel(String reason1) {
        super(0x0e);
        this.reason = reason1;
    }
}
