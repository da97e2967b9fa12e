/*
 * A chat-room message that also carries a transaction id.
 */
package media.itsme.common.model.chat;

public class BarrageModel extends ChatRoomMsgModel {
    public long transaction_id;

    public BarrageModel(int fromType) {
        super(fromType);
    }
}
