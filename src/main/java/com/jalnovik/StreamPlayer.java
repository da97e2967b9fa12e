/*
 * Drives one player wrapper through a live or replay session and translates its numeric states
 * into the states reported to the listener. connect picks the path: a replay URL goes straight to
 * play, while a live stream first runs a PlayerConnector over the sources and plays the address it
 * returns. Each play marks a load start in StreamAnalytics, and the first playing state after it
 * marks the load end. setVideoView must come before connect, or play does nothing.
 */
package com.jalnovik;

import android.net.Uri;

import com.braletro.tookkit.log.Logger;
import com.jalnovik.player.IjkPlayerWrapper;
import com.jalnovik.player.PlayerConnector;
import com.jalnovik.player.PlayerEventListener;
import com.jalnovik.player.ijkplayer.IjkVideoView;

/**
 * Plays a live room or a replay in an IjkVideoView. A live room's play address is first queried
 * from the stream sources; a replay URL is played as is. Reports 0 playing, 1 loading, 2 error,
 * 5 stalled or reconnecting, 6 going on again, 8 the query gave up. A live stream that fails is
 * queried and played again, up to MAX_RETRIES times in a row.
 */
public class StreamPlayer {
    private static final String TAG = "StreamPlayer";
    private static final int MAX_RETRIES = 3;

    private PlayerEventListener listener;
    private IjkPlayerWrapper player;
    private PlayerConnector connector;
    private String sources;
    private String replayUrl;
    /**
     * retries counts consecutive failures. loaded records whether the current play has already
     * reported its load time.
     */
    private int retries = 0;
    private boolean loaded = false;

    public void setPlayerListener(PlayerEventListener listener) {
        this.listener = listener;
    }

    public void setVideoView(IjkVideoView view) {
        player = new IjkPlayerWrapper(view);
        player.setListener(new PlayerEventListener() {
            @Override
            public void onPlayerEvent(int state) {
                onPlayerState(state);
            }
        });
    }

    /** The query address of a live stream (see StreamSourceManager.getPlaySources). */
    public void setStreamSources(String sources) {
        this.sources = sources;
        // Setting one source clears the other, so connect knows which path to take.
        this.replayUrl = null;
    }

    public void setReplayUrl(String url) {
        this.replayUrl = url;
        this.sources = null;
    }

    public void connect() {
        if (replayUrl != null) {
            play(replayUrl);
            return;
        }
        // An earlier connector is stopped and dropped before a new one is made, so only the newest
        // is referenced.
        stopQuery();
        connector = new PlayerConnector(new PlayerConnector.ConnectorListener() {
            @Override
            public void onFailed() {
                notifyState(2);
            }

            @Override
            public void onSuccess(String url) {
                play(url);
            }

            @Override
            public void onGaveUp() {
                notifyState(8);
            }
        });
        connector.connect(sources);
    }

    private void play(String url) {
        Logger.info(TAG, "play %s", url);
        if (player != null) {
            // Resetting loaded lets the next playing state record a fresh load time for this URL.
            loaded = false;
            StreamAnalytics.getInstance().onLoad(url);
            player.play(Uri.parse(url));
        }
    }

    private void onPlayerState(int state) {
        switch (state) {
            case 0:
                // Playing clears the count, so MAX_RETRIES limits only failures in a row. After
                // fail, fail, play, fail, two more retries remain.
                retries = 0;
                if (!loaded) {
                    loaded = true;
                    StreamAnalytics.getInstance().onLoaded();
                }
                notifyState(0);
                break;
            case 2:
                // A live stream that broke is looked up again; a replay that fails is an error.
                if (replayUrl == null && sources != null && retries < MAX_RETRIES) {
                    retries++;
                    notifyState(5);
                    // The retry queries the address again rather than replaying the old URL, and
                    // the listener sees 5 before the query starts.
                    connect();
                } else {
                    notifyState(2);
                }
                break;
            case 3:
                notifyState(5);
                break;
            case 4:
                notifyState(6);
                break;
            default:
                // Every other state, including 1, passes through unchanged.
                notifyState(state);
                break;
        }
    }

    private void notifyState(int state) {
        if (listener != null) {
            listener.onPlayerEvent(state);
        }
    }

    private void stopQuery() {
        if (connector != null) {
            connector.stop();
            connector = null;
        }
    }

    /** Stops the query and playback for good; safe to call more than once. */
    public void disconnect() {
        stopQuery();
        if (player != null) {
            player.release();
            player = null;
        }
        // With listener and player both null, a late connector callback reaches neither a view nor
        // the caller.
        listener = null;
    }

    public void onDestroy() {
        disconnect();
    }

    /**
     * Resume and pause only act on the current player; they start no new query.
     */
    public void onResume() {
        start();
    }

    public void onPause() {
        pause();
    }

    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    public void start() {
        if (player != null) {
            player.start();
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void seekTo(long pos) {
        if (player != null) {
            player.seekTo(pos);
        }
    }

    public long getCurrentPosition() {
        // Both readings are 0 while no player exists, including after disconnect.
        return player != null ? player.getPosition() : 0;
    }

    public long getDuration() {
        return player != null ? player.getDuration() : 0;
    }
}
