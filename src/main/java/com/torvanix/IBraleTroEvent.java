package com.torvanix;

public interface IBraleTroEvent {

    void onStatus(int status);

    void onMessage(String json);

    /**
     * BraleTroEventWrap leaves this empty, so SDK log lines go nowhere.
     */
    void onSDKLog(String msg);
}
