/*
 * Streams camera video from a preview surface over RTMP and keeps the server and the UI told about
 * the stream's state. startPublish builds a StreamConfig publisher with a URL from
 * StreamSourceManager and attaches a PublisherListener. On connect, the listener schedules
 * _startLiveNotify, which reports the live start and, once that succeeds, hands off to the
 * repeating _liveKeeper heartbeat. Every state change goes out on the EventBus as a type 212 event
 * carrying a VideoState code. stop tears down the publisher; gc also reports the stop and
 * unregisters from the EventBus; onDestroy drops the handler.
 */
package media.itsme.common.controllers.liveroom.player;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;

import com.braletro.tookkit.log.Logger;
import com.jalnovik.StreamConfig;
import com.jalnovik.audio.PublishListener;

import de.greenrobot.event.EventBus;

import media.itsme.common.api.ApiClient;
import media.itsme.common.config.BuildConfig;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.event.ReplyEvent;
import media.itsme.common.model.LiveItemModel;
import media.itsme.common.streamrouter.StreamSourceManager;

import org.json.JSONObject;

public class VideoPublisher {
    public static final String TAG = "VideoPublisher";
    /**
     * Mutable and static, so changing it alters the URL of every later startPublish in every
     * instance.
     */
    public static String PROTOCOL = "rtmp";
    protected SurfaceView _surfacePreview;
    protected Activity _context;
    /**
     * Set only by gc and checked by the report callbacks, so no heartbeat or retry is scheduled
     * after teardown.
     */
    protected Boolean _gc = false;
    protected LiveItemModel _live;
    protected Handler _handler;
    protected PublisherListener _publishListener;
    private StreamConfig _publisher;
    /**
     * Counts failed start reports, and also goes up once per successful connection; when it
     * reaches 10 the start reporting gives up.
     */
    private int _tryCount = 0;
    private final int MSG_WHAT_STOP_LIVE = 1;
    private int def_camera_id = 1;

    /**
     * Runs 5 s after each connection. Success schedules the first heartbeat 10 s later; failure
     * schedules this runnable again every 8 s.
     */
    protected Runnable _startLiveNotify = new Runnable() {
        @Override
        public void run() {
            if (_live != null) {
                ApiClient.reportLiveStart(_live.id, _live.name, _live.city, BuildConfig.isDebug ? 0 : 1, new ApiClient.ApiCallback() {

                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        if (_handler != null && !_gc) {
                            _handler.postDelayed(_liveKeeper, 10000); // 10s
                        }
                    }

                    @Override
                    public void onErrorResponse(int code, String msg) {
                        if (_handler != null && !_gc) {
                            _handler.postDelayed(_startLiveNotify, 8000); // 8s
                        }
                        _tryCount++;
                        if (BuildConfig.isDebug)
                            Logger.debug(TAG, "onErrorResponse  _tryCount=" + _tryCount);
                        // Worked example: a connection sets the count to 1, so the ninth failed
                        // report brings it to 10. The 8 s retry was already posted above, so it is
                        // removed here to stop further reports.
                        if (_tryCount >= 10) {// 尝试10次主播心跳失败，停止
                            Logger.info(TAG, " onErrorResponse   _tryCount->" + _tryCount);
                            if (_handler != null) {
                                _handler.removeCallbacks(_startLiveNotify);
                            }
                            EventBus.getDefault().post(new BaseEvent(212, VideoState.STATE_QUERY_TIME_OUT));
                        }
                    }
                });
            }
        }
    };

    /**
     * Heartbeat: calls keepLive with no callback and reposts itself every 30 s whatever the server
     * answers, for as long as a handler exists.
     */
    protected Runnable _liveKeeper = new Runnable() {
        @Override
        public void run() {
            if (_live != null) {
                ApiClient.keepLive(_live.id, null);
            }

            if (_handler != null) {
                _handler.postDelayed(_liveKeeper, 30000); // 30s
            }
        }
    };

    /**
     * Registering here lets onEventMainThread receive camera and flash requests; gc must be called
     * to unregister.
     */
    public VideoPublisher(Activity context, SurfaceView surfacePreview, LiveItemModel live, int def_camera_id) {
        _context = context;
        _surfacePreview = surfacePreview;
        _live = live;
        this.def_camera_id = def_camera_id;
        initHandler();
        EventBus.getDefault().register(this);
    }

    private void initHandler() {
        // A Handler built without a Looper binds to the constructing thread's looper, so the
        // constructor must run on a thread that has one; the runnables and the stop message all
        // run on that thread.
        _handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_WHAT_STOP_LIVE:
                        stopLive();
                        break;
                    default:
                        break;
                }
            }
        };
    }


    /**
     * Allows one publisher per instance: a second call while _publisher is set only logs and
     * returns, so stop must come first. _live and its liveCreator must be non-null.
     */
    public void startPublish() {
        Logger.info(TAG, "startPublish");
        if (_publisher != null) {
            // publisher has been started, warning here.
            Logger.warn(TAG, "publisher is not null!!!!");
            return;
        }
        _publishListener = new PublisherListener();
        // The stream name is the creator's id as a string and the session id is the live id; both
        // go into the URL and into start.
        String streamName = _live.liveCreator.id + "";
        String sessionId = _live.id;
        String url = StreamSourceManager.getInstance().getStreamUrl(true, streamName, sessionId, PROTOCOL);
        _publisher = new StreamConfig();
        _publisher.setListener(_publishListener);
        _publisher.start(_context, streamName, url, sessionId, def_camera_id);
        _publisher.setPreview(_surfacePreview);
        // Posted before connect so the UI shows the connecting state before any listener callback
        // can report ready or error.
        EventBus.getDefault().post(new BaseEvent(212, VideoState.STATE_CONNECTING));
        _publisher.connect();

    }


    /**
     * Reports the stop. On a non-zero dm_error or a request error it posts MSG_WHAT_STOP_LIVE,
     * whose handler calls stopLive again. This repeats until the server answers dm_error 0 or
     * onDestroy clears the handler. A response without dm_error throws in getInt and is only
     * printed, with no retry.
     */
    private void stopLive() {
        if (_live != null) {
            ApiClient.reportLiveStop(_live.id, new ApiClient.ApiCallback() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    Logger.debug(TAG, "stopLive->" + jsonObject);
                    try {
                        int dmerr = jsonObject.getInt("dm_error");
                        if (dmerr != 0) {
                            if (_handler != null) {
                                _handler.sendEmptyMessage(MSG_WHAT_STOP_LIVE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onErrorResponse(int errorCode, String errorDescription) {
                    if (_handler != null) {
                        _handler.sendEmptyMessage(MSG_WHAT_STOP_LIVE);
                    }
                }
            });
        }
    }

    /**
     * Discards the listener first, so connect and error callbacks that arrive during shutdown are
     * ignored, then stops and detaches the publisher. A second call does nothing because both
     * fields are already null.
     */
    public void stop() {
        Logger.info(TAG, "stop");
        if (_publishListener != null) {
            _publishListener.discard();
            _publishListener = null;
        }
        if (_publisher != null) {
            _publisher.stop();
            _publisher.setListener(null);
            _publisher = null;
        }
    }


    /**
     * Removes only pending stop messages; nulling the handler also ends the stopLive retry loop,
     * since both callbacks check _handler.
     */
    public void onDestroy() {
        if (_handler != null) {
            _handler.removeMessages(MSG_WHAT_STOP_LIVE);
        }
        _handler = null;
    }

    public void onResume() {
        if (_publisher != null) {
            _publisher.onResume();
        }
    }

    public void onPause() {
        if (_publisher != null) {
            _publisher.onPause();
        }
    }

    /**
     * _gc is set first so in-flight report callbacks schedule nothing more. stopLive is skipped if
     * onDestroy already ran. _live is cleared only after stopLive, because stopLive reads _live.id
     * when it sends the request.
     */
    public void gc() {
        _gc = true;
        stop();
        if (_handler != null) {
            stopLive();
        }
        _surfacePreview = null;
        _live = null;
        EventBus.getDefault().unregister(this);
        Logger.info(TAG, "gc");
    }

    /**
     * 后台和前台切换的接听
     */
    private class PublisherListener implements PublishListener {
        public static final String TAG = "PublisherListener";
        /**
         * Set by discard; it mutes only the connect and error callbacks, and the reconnect,
         * timeout and leave/back callbacks still act.
         */
        private Boolean _discard = false;
        /**
         * The two flags ensure one type 232 event per leave or back transition: repeated leave
         * callbacks post once until a back callback resets the flag, and the reverse.
         */
        private Boolean mSendLeaveEvent = false;
        private Boolean mSendBackEvent = false;

        // 当前码率状态：3 高清，2 标清
        private int _curState = -1;


        /**
         * Cancels a pending start report and tells the server the stream status is 0.
         */
        public void discard() {
            _discard = true;
            if (_handler != null && _startLiveNotify != null) {
                _handler.removeCallbacks(_startLiveNotify);
            }

            if (_live != null) {
                ApiClient.reportStreamStatus(_live.id, 0, null);
            }
        }

        @Override
        public void onPublishConnected() {
            if (_discard)
                return;

            Logger.info(TAG, " onPublishConnected");
            _tryCount++;
            // The start report goes out 5 s after the connection, on the handler's thread.
            _handler.postDelayed(_startLiveNotify, 5000);
            EventBus.getDefault().post(new BaseEvent(212, VideoState.STATE_READY));
            if (_live != null) {
                ApiClient.reportStreamStatus(_live.id, 1, null);
            }
        }


        @Override
        public void onPublishReconnecting() {
            // Status 0 is reported while reconnecting and 1 once reconnected, whether or not the
            // listener was discarded.
            Logger.info(TAG, " onReconnnecting");
            EventBus.getDefault().post(new BaseEvent(212, VideoState.STATE_RE_CONNECTING));
            if (_live != null) {
                ApiClient.reportStreamStatus(_live.id, 0, null);
            }
        }

        @Override
        public void onPublishReconnected() {
            EventBus.getDefault().post(new BaseEvent(212, VideoState.STATE_RE_CONNECTED));
            if (_live != null) {
                ApiClient.reportStreamStatus(_live.id, 1, null);
            }
        }

        @Override
        public void onPublishError() {
            if (_discard)
                return;
            Logger.info(TAG, " onError");
            EventBus.getDefault().post(new BaseEvent(212, VideoState.STATE_CONNECT_ERR));
        }

        /**
         * 超时的回调函数
         * 这里需要手动把后台的流关闭
         */
        @Override
        public void onPublishTimeout() {
            Logger.info(TAG, " onPublishTimeout");
            EventBus.getDefault().post(new ReplyEvent(3));
            if (_live != null){
                ApiClient.reportStreamStatus(_live.id, 0, null);
            }
        }

        @Override
        public void onPublishLeave() {
            if (!mSendLeaveEvent) {
                EventBus.getDefault().post(new BaseEvent(232, 0));
                mSendLeaveEvent = true;
            }
            mSendBackEvent = false;
            // Besides the one-off event, status 0 is reported on every leave callback, and status
            // 1 on every back callback below.
            ApiClient.reportStreamStatus(_live.id, 0, null);
        }

        @Override
        public void onPublishBack() {
            if (!mSendBackEvent) {
                EventBus.getDefault().post(new BaseEvent(232, 1));
                mSendBackEvent = true;
            }
            mSendLeaveEvent = false;
            ApiClient.reportStreamStatus(_live.id, 1, null);
        }

        @Override
        public void onPublicHD() {
            Logger.debug(TAG, "onPublicHD");
            // _curState starts at -1, so the first HD or SD callback always posts; repeats of the
            // same quality post nothing. For example, HD, HD, SD posts 3 and then 2.
            if (_curState != 3) {
                Logger.debug(TAG, "onPublicHD : switch STATE_HD");
                _curState = 3;
                EventBus.getDefault().post(new BaseEvent(232, _curState));
            }
        }

        @Override
        public void onPublicSD() {
            Logger.debug(TAG, "onPublicSD");
            if (_curState != 2) {
                Logger.debug(TAG, "onPublicSD : switch STATE_SD");
                _curState = 2;
                EventBus.getDefault().post(new BaseEvent(232, _curState));
            }
        }
    }

    /**
     * 视频推流中切换摄像头
     */
    public void onEventMainThread(BaseEvent event) {
        // Type 221 switches the camera and 222 toggles the flash; both are ignored when no
        // publisher is running.
        int eventType = event.getType();
        if (eventType == 221) {
            if (_publisher != null) {
                _publisher.switchCamera();
            }
        } else if (eventType == 222) {
            if (_publisher != null) {
                _publisher.toggleFlash();
            }
        }
    }
}
