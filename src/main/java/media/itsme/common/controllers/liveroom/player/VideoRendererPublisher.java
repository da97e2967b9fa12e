/*
 * Streams frames supplied by a VideoRenderer through a VideoStreamPublisher and reports the
 * stream's state to the server and to the UI over the EventBus. startPublish attaches a
 * PublisherListener. Its connect callback schedules _startLiveNotify 5 s later, which on success
 * starts the 30 s _liveKeeper heartbeat and on failure retries every 8 s until the shared counter
 * reaches 10. discard cancels both runnables and reports status 0, and _liveKeeper also stops
 * itself once the listener is cleared or gc has run. gc stops publishing, makes one live-stop
 * report and unregisters; EventBus types 221, 222 and 237 control the camera, the flash and
 * beauty.
 */
package media.itsme.common.controllers.liveroom.player;

import android.app.Activity;
import android.os.Handler;

import com.braletro.tookkit.log.Logger;
import com.jalnovik.audio.PublishListener;
import com.jalnovik.video.VideoStreamPublisher;

import de.greenrobot.event.EventBus;

import media.itsme.common.api.ApiClient;
import media.itsme.common.config.BuildConfig;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.event.ReplyEvent;
import media.itsme.common.model.LiveItemModel;
import media.itsme.common.streamrouter.StreamSourceManager;

import org.json.JSONObject;

import sdk.miraeye.video.VideoRenderer;

public class VideoRendererPublisher {
    public static final String TAG = "VideoPublisher";
    /**
     * Mutable and static, so a change affects the URL of every later startPublish.
     */
    public static String PROTOCOL = "rtmp";
    protected VideoRenderer _videoRenderer;
    protected Activity _context;
    protected Boolean _gc = false;
    protected LiveItemModel _live;
    protected Handler _handler;
    protected PublisherListener _publishListener;
    private VideoStreamPublisher _videoStreamPublisher;
    /**
     * Incremented once per connection and once per failed start report; reaching 10 ends the start
     * reporting.
     */
    private int _tryCount = 0;

    private int cameraId = 1;

    protected Runnable _startLiveNotify = new Runnable() {
        @Override
        public void run() {
            if (_live != null) {
                // Reports the live start with flag 0 in debug builds and 1 otherwise.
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
                        // Worked example: after a connection the count is 1, so the ninth failed
                        // report brings it to 10. The 8 s retry posted just above is removed so no
                        // further report follows.
                        if (_tryCount >= 10) {// 尝试10次主播心跳失败，停止
                            Logger.info(TAG, " onErrorResponse   _tryCount->" + _tryCount);
                            _handler.removeCallbacks(_startLiveNotify);
                            EventBus.getDefault().post(new BaseEvent(212, VideoState.STATE_QUERY_TIME_OUT));
                        }
                    }
                });
            }
        }
    };

    protected Runnable _liveKeeper = new Runnable() {
        @Override
        public void run() {
            // Returns without reposting once stop has cleared the listener or gc has run, so a run
            // already queued before teardown ends the cycle.
            if (_publishListener == null || _gc) {
                return;
            }
            if (_live != null) {
                ApiClient.keepLive(_live.id, null);
            }

            if (_handler != null) {
                _handler.postDelayed(_liveKeeper, 30000); // 30s
            }
        }
    };

    public VideoRendererPublisher(Activity context, VideoRenderer videoRenderer, LiveItemModel live, int cameraId) {
        _context = context;
        _videoRenderer = videoRenderer;
        _live = live;
        // Bound to the constructing thread's looper, so the constructor must run on a looper
        // thread; every scheduled runnable runs there.
        _handler = new Handler();
        this.cameraId = cameraId;
        EventBus.getDefault().register(this);
    }

    public void startPublish() {
        // Requires _live and its liveCreator. The listener is attached after start but before
        // connect, so connection callbacks reach it.
        _publishListener = new PublisherListener();
        String streamName = _live.liveCreator.id + "";
        String sessionId = _live.id;
        String url = StreamSourceManager.getInstance().getStreamUrl(true, streamName, sessionId, PROTOCOL);
        Logger.info(TAG, "startPublish url->" + url);
        _videoStreamPublisher = new VideoStreamPublisher();
        _videoStreamPublisher.start(_context, _videoRenderer, streamName, url, sessionId, cameraId);
        _videoStreamPublisher.setListener(_publishListener);
        _videoStreamPublisher.connect();
        // 1:state connecting
        EventBus.getDefault().post(new BaseEvent(212, 1));
    }

    /**
     * discard runs first, cancelling the start report and heartbeat and reporting status 0, before
     * the publisher is stopped and detached; the context reference is dropped too.
     */
    public void stop() {
        Logger.info(TAG, "stop");
        if (_publishListener != null) {
            _publishListener.discard();
            _publishListener = null;
        }
        if (_videoStreamPublisher != null) {
            _videoStreamPublisher.onResume();
            _videoStreamPublisher.stop();
            _videoStreamPublisher.setListener(null);
            _videoStreamPublisher = null;
        }
        _context = null;
    }

    public void onResume() {
        if (_videoStreamPublisher != null) {
            _videoStreamPublisher.onResume();
        }
    }

    public void onPause() {
        if (_videoStreamPublisher != null) {
            _videoStreamPublisher.onPause();
        }
    }

    /**
     * _gc is set before stop so late callbacks schedule nothing. The live stop is reported once
     * with no callback or retry. _live.id is read before _live is cleared, so _live must still be
     * set when gc is called.
     */
    public void gc() {
        _gc = true;
        stop();
        ApiClient.reportLiveStop(_live.id, null);
        _videoRenderer = null;
        _live = null;
        EventBus.getDefault().unregister(this);
        Logger.info(TAG, "gc");
    }

    /**
     * Reports 1 when the stream comes up and 0 on discard, reconnecting and timeout; it does
     * nothing once gc has cleared _live.
     */
    private void changeStreamStatus(int status) {
        if (_live != null) {
            ApiClient.reportStreamStatus(_live.id, status, null);
        }
    }

    /**
     * 后台和前台切换的接听
     */
    private class PublisherListener implements PublishListener {
        public static final String TAG = "PublisherListener";
        /**
         * Set by discard; it mutes only the connect and error callbacks.
         */
        private Boolean _discard = false;
        /**
         * These flags make the leave and back callbacks post one type 232 event per transition: a
         * repeated leave posts nothing until a back callback resets the flag.
         */
        private Boolean mSendLeaveEvent = false;
        private Boolean mSendBackEvent = false;

        // 当前码率状态：3 高清，2 标清
        private int _curState = -1;


        public void discard() {
            _discard = true;
            if (_handler != null && _startLiveNotify != null) {
                _handler.removeCallbacks(_startLiveNotify);
            }
            if (_handler != null) {
                _handler.removeCallbacks(_liveKeeper);
            }

            changeStreamStatus(0);
        }

        @Override
        public void onPublishConnected() {
            if (_discard)
                return;
            Logger.info(TAG, " onPublishConnected");
            _tryCount++;
            // The start report is posted 5 s after the connection.
            _handler.postDelayed(_startLiveNotify, 5000);
            // 0: state connected
            EventBus.getDefault().post(new BaseEvent(212, VideoState.STATE_READY));
            changeStreamStatus(1);
        }

        @Override
        public void onPublishReconnecting() {
            Logger.info(TAG, " onReconnnecting");
            EventBus.getDefault().post(new BaseEvent(212, VideoState.STATE_RE_CONNECTING));
            changeStreamStatus(0);
        }

        @Override
        public void onPublishReconnected() {
            EventBus.getDefault().post(new BaseEvent(212, VideoState.STATE_RE_CONNECTED));
            changeStreamStatus(1);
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
            changeStreamStatus(0);
        }

        @Override
        public void onPublishLeave() {
            if (!mSendLeaveEvent) {
                EventBus.getDefault().post(new BaseEvent(232, 0));
                mSendLeaveEvent = true;
            }
            mSendBackEvent = false;
        }

        @Override
        public void onPublishBack() {
            if (!mSendBackEvent) {
                EventBus.getDefault().post(new BaseEvent(232, 1));
                mSendBackEvent = true;
            }
            mSendLeaveEvent = false;
        }

        @Override
        public void onPublicHD() {
            Logger.debug(TAG, "onPublicHD");
            // _curState starts at -1, so the first quality callback always posts. For example, SD,
            // SD, HD posts 2 and then 3.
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
        // Type 221 switches the camera, 222 toggles the flash, and 237 passes the event parameter
        // to setBeauty; that parameter must be a Boolean or the cast throws ClassCastException.
        int eventType = event.getType();
        if (eventType == 221) {
            if (_videoStreamPublisher != null) {
                _videoStreamPublisher.switchCamera();
            }
        } else if (eventType == 222) {
            if (_videoStreamPublisher != null) {
                _videoStreamPublisher.toggleFlash();
            }
        } else if (eventType == 237) {
            if (_videoStreamPublisher != null) {
                _videoStreamPublisher.setBeauty((Boolean)event.getParam());
            }
        }
    }
}
