package com.torvanix;

public interface IBraleTro {

    /**
     * Values are hex. 0x64 is 100 and 0xCD is 205.
     */
    public final static int ST_TIMEOUT = 0x01;

    //Login ret code
    public final static int ST_SUCCESS = 0x64;
    public final static int ST_SERVER_BUSY = 0x66;
    public final static int ST_ACCOUNT_NO_EXISTENT = 0xC9;
    public final static int ST_TOKEN_WRONG = 0xCD;
    public final static int ST_KICKOFF = 0xCE;
    public final static int ST_BE_BAN = 0xCF;


    void loginByToken(String token);

    void leave();

    int sendFlockMessage(int messageType, String txt);

    int leaveFlock();

    /**
     * BraleTro records these room values and passes them to native code on its network thread.
     */
    void joinFlock(boolean isPublic, String roomId, String ip, int port, ITorvaNixEvent event);

    void setEvent(IBraleTroEvent event);

    void setAddr(String ip, int port);

    void jniCrashTest();
}
