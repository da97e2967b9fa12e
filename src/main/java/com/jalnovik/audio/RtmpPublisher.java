/*
 * All state changes happen on a main-thread handler. Publisher callbacks are posted there and
 * first checked against closed and the current publisher. connect parses the URL and opens one
 * publisher. onClose either reports an error or schedules reopen, which calls open again after a
 * delay. sendAudioTag and sendVideoTag read the publisher field once and do nothing while it is
 * null, as it is between a drop and the next open. close marks the object closed at once and
 * leaves the teardown to the handler.
 */
package com.jalnovik.audio;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.braletro.tookkit.log.Logger;
import com.jalnovik.StreamAnalytics;

import sdk.miraeye.flv.AudioDataHeader;
import sdk.miraeye.flv.AudioTagHeader;
import sdk.miraeye.flv.FlvTagHeader;
import sdk.miraeye.net.StreamPublisher;

/**
 * Sends the recorder's FLV tags over sdk.miraeye.net's RTMP publisher and turns its events into
 * PublishListener calls on the main thread. A connection lost after it was up is opened again;
 * while it is up, QosController sets the bitrate from the QoS counters once a second.
 */
public class RtmpPublisher implements StreamPublisher.Listener {
    private static final String TAG = "RtmpPublisher";
    /** A tag still unsent after this long is dropped (and counted as dropped by the QoS). */
    private static final long LIFETIME_MS = 3000;
    /**
     * This is the wait between a drop and the next open. With MAX_RECONNECTS it gives at least ten
     * seconds of tries before giving up.
     */
    private static final int RECONNECT_DELAY_MS = 1000;
    /** Opening again stops after this many tries without a connection. */
    private static final int MAX_RECONNECTS = 10;
    /**
     * Period of qosPoll, which posts itself again for as long as the link is up.
     */
    private static final int QOS_INTERVAL_MS = 1000;

    private final PublishListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Uri uri;
    private StreamPublisher publisher;
    /**
     * volatile so that isConnected returns a current value on any thread.
     */
    private volatile boolean connected = false;
    /**
     * Never reset, so only the first connection counts as connected and every later one is a
     * reconnection.
     */
    private boolean everConnected = false;
    /**
     * close sets this outside the handler. Every posted runnable checks it first, so events queued
     * before the teardown do nothing.
     */
    private volatile boolean closed = false;
    /**
     * Counts the opens tried since the last successful connection; onConnected sets it back to
     * zero.
     */
    private int reconnects = 0;

    public RtmpPublisher(PublishListener listener) {
        this.listener = listener;
    }

    /**
     * url is the full publish address, rtmp://host/app/stream?token=...; the publisher throws
     * without a token, which is reported as an error.
     */
    public void connect(String url, String streamId, String sessionId) {
        Logger.info(TAG, "connect %s stream:%s session:%s", url, streamId, sessionId);
        uri = Uri.parse(url);
        StreamAnalytics.getInstance().onLoad(url);
        open();
    }

    private void open() {
        try {
            publisher = StreamPublisher.create(1, uri, this);
        } catch (RuntimeException e) {
            // A create that throws leaves no publisher, so no onClose follows and no reopen is
            // scheduled. This error is the only report.
            Logger.error(TAG, "bad publish url %s: %s", uri, e);
            publisher = null;
            if (listener != null) {
                listener.onPublishError();
            }
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void sendAudioTag(FlvTagHeader header, AudioTagHeader type, byte[] data) {
        // Read once, because the main thread may null the field between the check and the send.
        StreamPublisher p = publisher;
        if (p != null) {
            p.sendAudio(header.getTimestamp(), data, LIFETIME_MS);
        }
    }

    public void sendVideoTag(FlvTagHeader header, AudioDataHeader type, byte[] data) {
        StreamPublisher p = publisher;
        if (p != null) {
            p.sendVideo(header.getTimestamp(), data, LIFETIME_MS);
        }
    }

    public void close() {
        closed = true;
        connected = false;
        // The teardown is posted so it runs on the main thread with the other state changes.
        // Removing all callbacks also cancels a pending reopen or qosPoll.
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacksAndMessages(null);
                if (publisher != null) {
                    publisher.close();
                    publisher = null;
                }
            }
        });
    }

    @Override
    public void onConnected(final StreamPublisher p) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Ignores events that arrive after close or that come from a publisher already
                // replaced or dropped.
                if (closed || p != publisher) {
                    return;
                }
                connected = true;
                reconnects = 0;
                // QoS polling starts only once the link is up; onClose removes it again.
                handler.postDelayed(qosPoll, QOS_INTERVAL_MS);
                if (listener == null) {
                    return;
                }
                if (everConnected) {
                    listener.onPublishReconnected();
                } else {
                    everConnected = true;
                    StreamAnalytics.getInstance().onLoaded();
                    listener.onPublishConnected();
                }
            }
        });
    }

    @Override
    public void onClose(final StreamPublisher p) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (closed || p != publisher) {
                    return;
                }
                // Kept so that reconnecting is reported only for a link that was up, not for each
                // failed reopen.
                boolean wasConnected = connected;
                connected = false;
                handler.removeCallbacks(qosPoll);
                // Cleared before p is closed, so sends stop and any late event from p fails the
                // identity check.
                publisher = null;
                p.close();
                // A first connection that fails is an error; a lost one is opened again.
                if (!everConnected || reconnects >= MAX_RECONNECTS) {
                    if (listener != null) {
                        listener.onPublishError();
                    }
                    return;
                }
                if (wasConnected && listener != null) {
                    listener.onPublishReconnecting();
                }
                // Example: after a drop, reconnects goes 0 to 1, and each failed reopen adds one
                // more. The close that finds it at 10 reports an error, so ten reopens are tried
                // after a drop.
                reconnects++;
                handler.postDelayed(reopen, RECONNECT_DELAY_MS);
            }
        });
    }

    private final Runnable reopen = new Runnable() {
        @Override
        public void run() {
            // This check covers a reopen that runs after close() but before its posted teardown
            // has removed the callbacks.
            if (!closed) {
                open();
            }
        }
    };

    private final Runnable qosPoll = new Runnable() {
        @Override
        public void run() {
            StreamPublisher p = publisher;
            // Ends the chain: with no publisher or no link, polling stops until the next
            // onConnected posts it again.
            if (closed || p == null || !connected) {
                return;
            }
            // 2 is both streams together, 1 the video stream.
            boolean hd = QosController.getInstance().adjustBitrate(p.getStats(2), p.getStats(1));
            if (listener != null) {
                if (hd) {
                    listener.onPublicHD();
                } else {
                    listener.onPublicSD();
                }
            }
            handler.postDelayed(this, QOS_INTERVAL_MS);
        }
    };
}
