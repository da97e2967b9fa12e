/*
 * Operations the app uses to drive a player: playback control, state events, loading a Uri and
 * releasing.
 */
package com.jalnovik.player;

import android.net.Uri;

public interface PlayerControl {

    void start();

    boolean isPlaying();

    void pause();

    long getPosition();

    long getDuration();

    void seekTo(long pos);

    void setListener(PlayerEventListener listener);

    //播放一个视频
    Boolean play(Uri uri);

    //释放资源
    void release();
}
