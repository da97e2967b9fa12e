/*
 * Keeps one process-wide record of the current stream's timings and byte counts. The player and
 * publisher feed it as events happen, and it is read back as a report URL or through getters.
 * Query time runs from onRequest to onResponse, and load time from onLoad to onLoaded, both on the
 * elapsed-realtime clock. Fields change under the instance lock, but listener callbacks run after
 * the lock is released, so a listener can call back into this object.
 */
package com.jalnovik;

import android.net.Uri;
import android.os.SystemClock;

import media.itsme.common.api.ApiUrlManager;

/**
 * Times of the current room's stream: the query for a play address, the load until the stream
 * shows (or the publish connection is up), the video bitrate and the bytes sent. The listener
 * hears of each; getStreamUrl gives the report address for them.
 */
public class StreamAnalytics {
    public interface StreamListener {
        /** slap: how long the query took, in ms. */
        void onQueryStream(String url, int slap, int errorCode);

        void onConnectStream(String url, int duration);

        void onBitrateChanged(int lastBitrate, int newBitrate);
    }

    /**
     * Created lazily under the class lock and never replaced; reset clears its fields instead.
     */
    private static StreamAnalytics instance = null;

    private StreamListener listener;
    private String screenInfo = "";
    private String queryUrl;
    private long queryStart;
    private long queryDuration;
    private String loadUrl;
    private long loadStart;
    private long loadDuration;
    private int videoBitrate;
    private long audioBytes;
    private long videoBytes;

    public static synchronized StreamAnalytics getInstance() {
        if (instance == null) {
            instance = new StreamAnalytics();
        }
        return instance;
    }

    /** Forgets the last room's stream; the listener goes too. */
    public synchronized void reset() {
        // screenInfo survives a reset.
        listener = null;
        queryUrl = null;
        loadUrl = null;
        queryStart = queryDuration = loadStart = loadDuration = 0;
        videoBitrate = 0;
        audioBytes = videoBytes = 0;
    }

    public synchronized void setScreenInfo(String screenInfo) {
        this.screenInfo = screenInfo;
    }

    public synchronized void setListener(StreamListener listener) {
        this.listener = listener;
    }

    public synchronized void onRequest(String url) {
        queryUrl = url;
        queryStart = SystemClock.elapsedRealtime();
    }

    public void onResponse() {
        StreamListener l;
        String url;
        synchronized (this) {
            // An onResponse without an earlier onRequest measures from 0, which gives the time
            // since boot.
            queryDuration = SystemClock.elapsedRealtime() - queryStart;
            l = listener;
            url = queryUrl;
        }
        if (l != null) {
            // The error code is always 0 here; nothing in this class reports a failed query.
            l.onQueryStream(url, (int) queryDuration, 0);
        }
    }

    /** The stream at url starts loading: playing starts, or publishing connects. */
    public synchronized void onLoad(String url) {
        loadUrl = url;
        loadStart = SystemClock.elapsedRealtime();
    }

    /** The stream loaded at onLoad shows (or is up). */
    public void onLoaded() {
        StreamListener l;
        String url;
        synchronized (this) {
            // Without a prior onLoad there is nothing to time, so no event is sent. A second
            // onLoaded measures again from the same start.
            if (loadUrl == null) {
                return;
            }
            loadDuration = SystemClock.elapsedRealtime() - loadStart;
            l = listener;
            url = loadUrl;
        }
        if (l != null) {
            l.onConnectStream(url, (int) loadDuration);
        }
    }

    public void setVideoBitrate(int bitrate) {
        StreamListener l;
        int last;
        synchronized (this) {
            // Swapping under the lock and comparing afterwards gives each change one callback.
            // Setting the same bitrate twice sends none.
            last = videoBitrate;
            videoBitrate = bitrate;
            l = listener;
        }
        if (l != null && last != bitrate) {
            l.onBitrateChanged(last, bitrate);
        }
    }

    /**
     * The totals are long so that many int-sized additions do not overflow them.
     */
    public synchronized void addAudioBytes(int n) {
        audioBytes += n;
    }

    public synchronized void addVideoBytes(int n) {
        videoBytes += n;
    }

    /**
     * The report address for action ("play", "publish" or "bitrate") on the API server; null while
     * no stream has loaded.
     */
    public synchronized String getStreamUrl(String version, String action) {
        if (loadUrl == null) {
            return null;
        }
        // appendQueryParameter percent-encodes each value, so a stream URL with its own query
        // string stays a single url parameter.
        return Uri.parse(ApiUrlManager.getInstance().getApiBase() + "stream/report").buildUpon()
                .appendQueryParameter("ver", version)
                .appendQueryParameter("action", action)
                .appendQueryParameter("url", loadUrl)
                .appendQueryParameter("load_ms", String.valueOf(loadDuration))
                .appendQueryParameter("query_ms", String.valueOf(queryDuration))
                .appendQueryParameter("bitrate", String.valueOf(videoBitrate))
                .appendQueryParameter("audio_bytes", String.valueOf(audioBytes))
                .appendQueryParameter("video_bytes", String.valueOf(videoBytes))
                .appendQueryParameter("screen", screenInfo)
                .build().toString();
    }

    /** The host queried for the play address; null when there was no query. */
    public synchronized String getQueryName() {
        // Uri.getHost gives null for an address without a host, so a null result can also mean an
        // unusable URL.
        return queryUrl == null ? null : Uri.parse(queryUrl).getHost();
    }

    public synchronized long getQueryDuration() {
        return queryDuration;
    }

    /** The host the stream loaded from; null before a load. */
    public synchronized String getLoadName() {
        return loadUrl == null ? null : Uri.parse(loadUrl).getHost();
    }

    public synchronized long getLoadDuration() {
        return loadDuration;
    }
}
