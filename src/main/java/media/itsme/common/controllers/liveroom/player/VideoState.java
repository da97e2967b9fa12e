/*
 * Integer state codes that both publishers post as the parameter of type 212 EventBus events;
 * READY is 0 and CONNECTING is 1.
 */
package media.itsme.common.controllers.liveroom.player;

public class VideoState {
    // loading
    public static final int STATE_CONNECTING = 1;
    // prepared
    public static final int STATE_READY = 0;
    public static final int STATE_CONNECT_ERR = 2;
    public static final int STATE_RE_CONNECTING = 5;
    public static final int STATE_RE_CONNECTED = 6;
    public static final int STATE_VIDEOSIZE_CHANGED = 7;
    public static final int STATE_QUERY_TIME_OUT = 8;
}
