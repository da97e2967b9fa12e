/*
 * Chat room message carrying a host's presence or stream quality state, using the 0 to 3 codes
 * below.
 */
package media.itsme.common.model;

import media.itsme.common.model.chat.ChatRoomMsgModel;

public class LiverStateModel extends ChatRoomMsgModel {
    public static final int STATE_LEAVE = 0;
    public static final int STATE_BACK = 1;
    public static final int STATE_SD = 2;
    public static final int STATE_HD = 3;

    /**
     * Stream health codes, kept separate from the state field's values.
     */
    public static final int STREAM_STATUS_EXCEPTION = 0;
    public static final int STREAM_STATUS_OK = 1;

    public int state; // state 状态：0-离开, 1-回来, 2-标清, 3-高清

    public LiverStateModel(int type) {
        super(type);
    }
}
