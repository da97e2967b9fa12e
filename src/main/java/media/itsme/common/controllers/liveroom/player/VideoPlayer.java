/*
 * Wraps a StreamPlayer for a single live item, playing either the live stream or a replay URL, and
 * turns player state codes into EventBus events for the room. init must run first, because it
 * creates the handler, the player, the listener delegate and the EventBus registration that the
 * other methods rely on. During live playback a status query runs on connect and again when the
 * player reports state 5; a non-1 status ends playback, and network failures retry every 2 s.
 * During replay, the current position is posted every second once playback starts. disConnect runs
 * only once, guarded by _gc, and later calls to the player methods do nothing because the player
 * reference is null.
 */
package media.itsme.common.controllers.liveroom.player;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.braletro.tookkit.log.Logger;
import com.jalnovik.StreamPlayer;
import com.jalnovik.player.PlayerEventListener;
import com.jalnovik.player.ijkplayer.IjkVideoView;

import de.greenrobot.event.EventBus;

import media.itsme.common.event.ReplyEvent;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.api.ApiClient;
import media.itsme.common.model.LiveItemModel;
import media.itsme.common.streamrouter.StreamSourceManager;

import org.json.JSONObject;

public class VideoPlayer {
    private StreamPlayer _streamPlayer;
    private EventDelegate _playerDelegate;
    private LiveItemModel _live;
    public static final String TAG = "VideoPlayer";

    private Handler _handler;


    public void init(Context ctx, IjkVideoView videoView, LiveItemModel live) {
        Logger.info(TAG, "init");
        _handler = new Handler();
        _playerDelegate = new EventDelegate();
        _streamPlayer = new StreamPlayer();
        _streamPlayer.setPlayerListener(_playerDelegate);
        _streamPlayer.setVideoView(videoView);
        _live = live;

        EventBus.getDefault().register(this);
    }

    /**
     * 链接实时流
     */
    public void connectStream() {
        // The creator id as a string and the live id select the play sources. The status check is
        // posted to the handler, so it runs after connect() has been called.
        Logger.info(TAG, "connecting,%d,%s", _live.liveCreator.id, _live.id);
        _replay = false;

        String username = "" + _live.liveCreator.id;
        String session = _live.id;

        if (_handler != null) {
            _handler.post(_checkIsLivingRunnable);
        }

        String sturi = StreamSourceManager.getInstance().getPlaySources(false, username, session);
        _streamPlayer.setStreamSources(sturi);
        _streamPlayer.connect();
    }

    private boolean _replay = false;

    public void connectReplay(String key) {
        _replay = true;
        // An empty key never reaches the player; state 2 is posted through the handler instead, so
        // listeners receive it after this method returns.
        if (TextUtils.isEmpty(key)) {
            //播放器报网络错
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    setState(2);
                }
            });
        } else {
            _streamPlayer.setReplayUrl(key);
            _streamPlayer.connect();
        }
    }

    public void disConnect() {
        // Runs once: it unregisters from EventBus, marks the delegate discarded so late player
        // events are dropped, and disconnects and releases the player. After this, _gc stops both
        // polling runnables.
        if (!_gc) {
            EventBus.getDefault().unregister(this);
            _gc = true;
            Logger.info(TAG, "disConnect");
            _playerDelegate.discard();
            _playerDelegate = null;
            _streamPlayer.disconnect();
            _streamPlayer = null;
        }
    }


    public void onDestroy() {
        // Removes every pending runnable, including the status retry and the replay-position poll.
        // The player's onDestroy runs only if disConnect has not already released it.
        if (_handler != null) {
            _handler.removeCallbacksAndMessages(null);
        }

        if (_streamPlayer != null) {
            _streamPlayer.onDestroy();
        }
    }

    public void onResume() {
        if (_streamPlayer != null) {
            _streamPlayer.onResume();
        }
    }

    public void onPause() {
        if (_streamPlayer != null) {
            _streamPlayer.onPause();
        }
    }

    public void pause() {
        if (_streamPlayer != null) {
            _streamPlayer.pause();
        }
    }

    public void start() {
        if (_streamPlayer != null) {
            _streamPlayer.start();
        }
    }

    public boolean isPlaying() {
        if (_streamPlayer != null) {
            return _streamPlayer.isPlaying();
        }
        return false;
    }

    public void seekToPos(long pos) {
        if (_streamPlayer != null) {
            _streamPlayer.seekTo(pos);
        }
    }

    protected Runnable _checkIsLivingRunnable = new Runnable() {
        @Override
        public void run() {
            // A status field other than 1 (or missing, which reads as -1) disconnects and posts
            // BaseEvent(213, 2) and ReplyEvent(0). _gc is checked again in the response because
            // the reply can arrive after disConnect.
            if (!_gc) {
                ApiClient.queryLiveStatus(_live.id, new ApiClient.ApiCallback() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!_gc) {
                            int ret = response.optInt("status", -1);
                            Logger.info(TAG, "_checkIsLivingRunnable ret," + ret);
                            if (ret != 1) {
                                disConnect();
                                EventBus.getDefault().post(new BaseEvent(213, Integer.valueOf(2)));
                                EventBus.getDefault().post(new ReplyEvent(0));
                            }
                        }
                    }

                    @Override
                    public void onErrorResponse(int code, String msg) {
                        // On a failed query the check is posted again after 2000 ms while the
                        // player still exists, so the check keeps retrying until it gets an answer
                        // or the player is released.
                        if (_streamPlayer != null || _checkIsLivingRunnable == null) {
                            _handler.postDelayed(_checkIsLivingRunnable, 2000);//2s
                        }
                    }
                });
            }
        }
    };

    private Runnable _replayPosRunnable;

    class ReplayPosRunnable implements Runnable {

        @Override
        public void run() {
            // Posts the position as event 228 and reschedules itself every 1000 ms until
            // disConnect or the player is released.
            if (!_gc) {
                if (_streamPlayer != null) {
                    long pos = _streamPlayer.getCurrentPosition();
                    EventBus.getDefault().post(new BaseEvent(228, Long.valueOf(pos)));
                    _handler.postDelayed(_replayPosRunnable, 1000);
                }
            }
        }
    }

    private void setState(int state) {
        switch (state) {
            case 0:
            case 6:
                // States 0 and 6 are passed on as event 213. In replay mode they also post the
                // duration (227) and position (228), and start the position poll only once, since
                // _replayPosRunnable stays set.
                EventBus.getDefault().post(new BaseEvent(213, Integer.valueOf(state)));
                if (_replay) {
                    if (_streamPlayer != null) {
                        long duration = _streamPlayer.getDuration();
                        long pos = _streamPlayer.getCurrentPosition();
                        EventBus.getDefault().post(new BaseEvent(227, Long.valueOf(duration)));
                        EventBus.getDefault().post(new BaseEvent(228, Long.valueOf(pos)));

                        //1s 轮询
                        if (_replayPosRunnable == null && _handler != null) {
                            _replayPosRunnable = new ReplayPosRunnable();
                            _handler.post(_replayPosRunnable);
                        }
                    }
                }
                break;
            case 2:
                // State 2 posts event 213 with 2 and ReplyEvent(1).
                EventBus.getDefault().post(new BaseEvent(213, Integer.valueOf(2)));
                EventBus.getDefault().post(new ReplyEvent(1));
                break;
            case 5:
                // State 5 starts a fresh live-status check during live playback only, then passes
                // the state on as event 213. State 8 posts only ReplyEvent(3); any other state is
                // ignored.
                if (!_replay) {
                    if (_handler != null && _checkIsLivingRunnable != null) {
                        _handler.post(_checkIsLivingRunnable);
                    }
                }
                EventBus.getDefault().post(new BaseEvent(213, Integer.valueOf(state)));
                break;
            case 8:
                EventBus.getDefault().post(new ReplyEvent(3));
                break;
            default:
                break;
        }
    }

    private class EventDelegate implements PlayerEventListener {
        /**
         * Set by disConnect so that player callbacks arriving after release no longer reach
         * setState.
         */
        protected Boolean _discard = false;

        public void discard() {
            _discard = true;
        }

        @Override
        public void onPlayerEvent(int state) {
            if (!_discard) {
                setState(state);
            }
        }
    }

    private boolean _gc = false;

    /**
     * The EventBus registration in init needs an event method in this class; this one reads the
     * event type and takes no other action.
     */
    public void onEventMainThread(BaseEvent event) {
        event.getType();
    }
}
