/*
 * Adapts an IjkVideoView to PlayerControl by passing playback calls to the view and turning its
 * native player callbacks into integer state events. The constructor loads the native libraries
 * and registers one inner listener for the completion, error, prepared and info callbacks. play
 * resets the render flag and reports loading. The inner listener then reports first render, errors
 * and stalls, each posted through MainHandler to whichever PlayerEventListener is current when it
 * runs. After release the view is null, so every control method does nothing or returns false or
 * zero.
 */
package com.jalnovik.player;

import android.graphics.Point;
import android.net.Uri;
import android.util.Log;

import com.braletro.tookkit.MainHandler;
import com.braletro.tookkit.log.Logger;
import com.jalnovik.player.ijkplayer.IjkVideoView;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class IjkPlayerWrapper implements PlayerControl {

    /**
     * Becomes null in release; every method checks it, so calls made after release do nothing.
     */
    private IjkVideoView videoView;

    private Point videoSize = new Point(-1, -1);

    /**
     * Read only when a posted notification runs, so replacing or clearing it also affects events
     * already queued.
     */
    private PlayerEventListener listener;

    private MediaEventListener eventListener;


    /**
     * Set by the first video or audio render-start info after each play call. It gates the stall
     * events, so buffering before anything has rendered is not reported as a stall.
     */
    private boolean renderStarted = false;

    public IjkPlayerWrapper(IjkVideoView videoView) {
        this.videoView = videoView;
        // Loads the native libraries before the view creates a player; the profile begun on the
        // next line is ended in release.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        // One instance handles all four callback kinds and shares the outer renderStarted and
        // listener fields.
        eventListener = new MediaEventListener();
        this.videoView.setOnCompletionListener(eventListener);
        this.videoView.setOnErrorListener(eventListener);
        this.videoView.setOnPreparedListener(eventListener);
        this.videoView.setOnInfoListener(eventListener);
    }

    public void start() {
        if (videoView != null) {
            videoView.start();
        }
    }

    public boolean isPlaying() {
        return videoView != null ? videoView.isPlaying() : false;
    }

    public void pause() {
        if (videoView != null) {
            videoView.pause();
        }
    }

    public long getPosition() {
        return videoView != null ? videoView.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return videoView != null ? videoView.getDuration() : 0;
    }

    public void seekTo(long pos) {
        if (videoView != null) {
            // The long position is narrowed to int before it reaches the view.
            videoView.seekTo((int) pos);
        }
    }

    @Override
    public void setListener(PlayerEventListener listener) {
        this.listener = listener;
    }

    @Override
    public Boolean play(Uri uri) {
        // uri must not be null, since it is logged before any check.
        Logger.debug("ijkPlayerWrap", "play:" + uri.toString());
        if (videoView != null) {
            // Reset before loading, so the new media's first rendered frame reports state 0 again.
            renderStarted = false;
            if (eventListener != null) {
                eventListener.notifyState(1);//加载中
            }

            videoView.setVideoURI(uri);
            videoView.start();
            return true;
        }
        return false;
    }

    @Override
    public void release() {
        Logger.debug("ijkPlayerWrap", "release");
        if (videoView != null) {
            // Stops and releases the view before ending the profile and dropping the reference, so
            // later calls see null.
            videoView.stopPlayback();
            videoView.release(true);
            IjkMediaPlayer.native_profileEnd();
            videoView = null;
        }
        eventListener = null;
    }

    private class MediaEventListener implements IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener,
            IMediaPlayer.OnInfoListener, IMediaPlayer.OnPreparedListener {

        @Override
        public void onPrepared(IMediaPlayer mp) {
            Logger.debug("ijkPlayerWrap", "onPrepared");
        }

        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            Logger.debug("ijkPlayerWrap", "onError");
            notifyState(2);//出错
            return false;
        }

        @Override
        public void onCompletion(IMediaPlayer mp) {
            Logger.debug("ijkPlayerWrap", "onCompletion");
        }

        @Override
        public boolean onInfo(IMediaPlayer mp, int arg1, int arg2) {
            switch (arg1) {
                case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START://渲染开始
                case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                    // Both render-start cases fall through to here. Whichever arrives first wins:
                    // audio start followed by video start yields a single state 0.
                    if (!renderStarted){
                        renderStarted = true;
                        notifyState(0);//开始播放
                    }
                    break;
                case IMediaPlayer.MEDIA_INFO_BUFFERING_START://缓冲开始
                    Log.d("ijkPlayerWrap", "MEDIA_INFO_BUFFERING_START:");
                    //已经有帧渲染了，才触发缓冲卡顿的事件
                    if (renderStarted){
                        notifyState(3);//卡顿
                    }
                    break;
                case IMediaPlayer.MEDIA_INFO_BUFFERING_END://缓冲结束
                    Log.d("ijkPlayerWrap", "MEDIA_INFO_BUFFERING_END:");
                    // Like the start case, buffering end is reported as 4 only after rendering
                    // began, so an initial buffer cycle produces neither 3 nor 4.
                    if (renderStarted){
                        notifyState(4);//卡顿结束
                    }
                    break;
                default:
                    break;
            }
            // Every info code is reported as handled, including the ones the default branch
            // ignores.
            return true;
        }

        /**
         * The event goes through MainHandler instead of being delivered on the callback's thread.
         * The listener is looked up when the runnable runs, not when it is posted.
         */
        protected void notifyState(int state) {
            final int s = state;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onPlayerEvent(s);
                    }
                }
            };
            MainHandler.post(r);
        }
    }

}
