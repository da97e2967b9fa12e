/*
 * Defines the room callback contract, together with integer message-type codes and a group of
 * string command names.
 */
package com.torvanix;

public interface ITorvaNixEvent {
    // msg type define
    public final static int MT_MANAGER = 100;
    /**
     * Codes 10 to 20 run consecutively, while MT_MANAGER stands apart at 100.
     */
    public final static int MT_Chat = 10;
    public final static int MT_Gift = 11;
    public final static int MT_Normal = 12;
    public final static int MT_HEART = 13;
    public final static int MT_ROOM_CREATOR_OUT = 14;
    public final static int MT_ROOM_FIRST_HEART = 15;
    public final static int MT_ROOM_SYSTEM_MSG = 16;
    public final static int MT_ROOM_BARRAGE = 17;
    public final static int MT_ROOM_LIVER_LEAVING = 18;
    public final static int MT_ROOM_POINT_COUNT = 19;
    public final static int MT_ROOM_PROHIBIT_LIVE = 20;

    /**
     * Package-private because it carries no modifier; each constant is a lower-case command word,
     * with the un-prefixed form undoing its pair.
     */
    static class RoomManagerType {
        public static final String BANUSER = "banuser";
        public static final String UN_BANUSER = "unbanuser";
        public static final String BAN_TALK = "bantalk";
        public static final String UN_BAN_TALK = "unbantalk";
        public static final String SET_MANAGER = "setmanager";
        public static final String UN_SET_MANAGER = "unsetmanager";
    }

    /**
     * TorvaNixEventWrap delivers this on the looper of the thread that built the wrapper.
     */
    void onStatus(int status);

    /**
     * Through TorvaNixEventWrap, viewID receives the uid and the call runs on the looper of
     * the thread that built the wrapper.
     */
    void onMessage(final int viewID, final int msgty, final String msg);

}
