/*
 * Each setVideoURI discards the old player and builds a new one, so the view plays one source at a
 * time. The surface holder comes from the SurfaceView's callbacks. It is attached as soon as both
 * a player and a surface exist, in whichever order they appear. prepared and startWhenPrepared
 * carry the wanted state across the asynchronous prepare. Getters and controls reach the player
 * only once prepared is true.
 */
package com.jalnovik.player.ijkplayer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Shows a stream played by an IjkMediaPlayer on a SurfaceView child. start() before the player is
 * prepared starts it once prepared. A URI that can't be opened is reported to the error listener.
 */
public class IjkVideoView extends FrameLayout implements SurfaceHolder.Callback {
    /**
     * The what code given to the error listener when opening fails; extra is always 0.
     */
    private static final int MEDIA_ERROR_UNKNOWN = 1;

    private IMediaPlayer player;
    private Uri uri;
    private SurfaceHolder holder;
    /**
     * True only between onPrepared and the next release or stopPlayback. It gates every call into
     * the player.
     */
    private boolean prepared = false;
    /**
     * Whether playback is wanted. start sets it; pause, stopPlayback and release(true) clear it.
     */
    private boolean startWhenPrepared = false;

    private IMediaPlayer.OnCompletionListener onCompletionListener;
    private IMediaPlayer.OnErrorListener onErrorListener;
    private IMediaPlayer.OnPreparedListener onPreparedListener;
    private IMediaPlayer.OnInfoListener onInfoListener;

    public IjkVideoView(Context context) {
        super(context);
        initView(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        SurfaceView surface = new SurfaceView(context);
        // The view itself receives the surface's created and destroyed events, which attach and
        // detach the display.
        surface.getHolder().addCallback(this);
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        onCompletionListener = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        onErrorListener = l;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        onPreparedListener = l;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        onInfoListener = l;
    }

    public void setVideoURI(Uri uri) {
        this.uri = uri;
        openVideo();
    }

    private void openVideo() {
        // Passing false keeps startWhenPrepared, so a start requested for the old source also
        // starts the new one.
        release(false);
        final IMediaPlayer mp = new IjkMediaPlayer();
        player = mp;
        mp.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer p) {
                prepared = true;
                // A start() made while preparing only set the flag, so the player is started here
                // instead.
                if (startWhenPrepared) {
                    p.start();
                }
                // Read at callback time, so a prepared listener set after setVideoURI still hears
                // this prepare.
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(p);
                }
            }
        });
        // The other three listeners are copied now. Setting them later takes effect only at the
        // next setVideoURI.
        mp.setOnCompletionListener(onCompletionListener);
        mp.setOnErrorListener(onErrorListener);
        mp.setOnInfoListener(onInfoListener);
        // With no surface yet, surfaceCreated attaches the display once one appears.
        if (holder != null) {
            mp.setDisplay(holder);
        }
        try {
            mp.setDataSource(getContext(), uri);
            mp.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // On failure the player stays assigned but never prepares, so the controls stay inert
            // until the next source.
            if (onErrorListener != null) {
                onErrorListener.onError(mp, MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    public void start() {
        if (player != null && prepared) {
            player.start();
        }
        // Set even when the call started playback at once, so a later new source also starts when
        // prepared.
        startWhenPrepared = true;
    }

    public void pause() {
        if (player != null && prepared && player.isPlaying()) {
            player.pause();
        }
        startWhenPrepared = false;
    }

    public boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    public long getCurrentPosition() {
        // Returns 0 before the player is prepared or after it is released.
        return player != null && prepared ? player.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return player != null && prepared ? player.getDuration() : 0;
    }

    public void seekTo(int msec) {
        if (player != null && prepared) {
            player.seekTo(msec);
        }
    }

    public void stopPlayback() {
        if (player != null) {
            // Unlike release, this stops first and also clears the wanted state, so a later
            // setVideoURI only prepares.
            player.stop();
            player.release();
            player = null;
            prepared = false;
            startWhenPrepared = false;
        }
    }

    /** Releases the player; with clearTargetState a later prepare no longer starts playing. */
    public void release(boolean clearTargetState) {
        if (player != null) {
            player.reset();
            player.release();
            player = null;
            prepared = false;
        }
        if (clearTargetState) {
            startWhenPrepared = false;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder h) {
        holder = h;
        if (player != null) {
            player.setDisplay(h);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder h) {
        // Detached so the player holds no destroyed surface; a new one is attached again in
        // surfaceCreated.
        holder = null;
        if (player != null) {
            player.setDisplay(null);
        }
    }
}
