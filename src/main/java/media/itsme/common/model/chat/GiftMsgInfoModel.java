/*
 * A chat-room gift message with the gift, its count, timing fields and a transaction id. The
 * no-arg constructor fixes type to 0x0b and, through the parent, sets fromUser to the current
 * user.
 */
package media.itsme.common.model.chat;

import com.braletro.tookkit.json.JsonHelper;

import media.itsme.common.model.GiftInfoModel;

public class GiftMsgInfoModel extends ChatRoomMsgModel {
    public static final String TAG = "GiftMsgInfoModel";

    public int giftType = 0;
    public int totalTime = 0;
    public GiftInfoModel gift;
    public int count;
    public long transaction_id;

    public GiftMsgInfoModel() {
        super(0x0b);
    }
    public static GiftMsgInfoModel fromJson(String json) {
        GiftMsgInfoModel model = JsonHelper.objectFromJsonString(json, GiftMsgInfoModel.class);
        return model;
    }
}
