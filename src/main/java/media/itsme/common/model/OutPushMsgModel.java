/*
 * Push message with a type code and text; callers only read them, since no setters exist.
 */
package media.itsme.common.model;

public class OutPushMsgModel {

    /**
     * The type codes run 1 to 3, then 11 to 13.
     */
    public static final int TYPE_IM = 1;
    public static final int TYPE_BROAD_CAST = 2;
    public static final int TYPE_FORCE_PLAY_PROTOCOL = 3;
    public static final int TYPE_SYSTEM_CAST = 11;
    public static final int TYPE_CHANNEL_CAST = 12;
    public static final int TYPE_CHANNEL_CAST_PUSH = 13;

    private int type;
    private String msg;

    public int getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }
}
