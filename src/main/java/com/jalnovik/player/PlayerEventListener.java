/*
 * Receives integer playback state codes from a PlayerControl implementation.
 */
package com.jalnovik.player;

public interface PlayerEventListener {
    //播放事件回调
    void onPlayerEvent(int state);
}
