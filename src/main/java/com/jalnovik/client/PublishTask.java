/*
 * A one-shot wrapper: it opens at construction, never reopens, and turns the publisher's two
 * callbacks into onStatus codes.
 */
package com.jalnovik.client;

import android.net.Uri;

import java.io.IOException;

import sdk.miraeye.net.StreamPublisher;

/**
 * An RTMP publish connection to url (rtmp://host/app/stream?token=...). The listener hears
 * onStatus(STATUS_CONNECTED, url) once it is up and onStatus(STATUS_CLOSED, url) when the server
 * closes it; cancel() closes it without a further status.
 */
public class PublishTask implements Cancelable, StreamPublisher.Listener {
    public static final int STATUS_CONNECTED = 0;
    public static final int STATUS_CLOSED = 1;

    private final String url;
    private volatile LiveClient.PublishListener listener;
    private final StreamPublisher publisher;

    public PublishTask(String url, LiveClient.PublishListener listener) throws IOException {
        this.url = url;
        this.listener = listener;
        // A malformed URL surfaces as IOException, so a task is either fully built or not built at
        // all.
        try {
            publisher = StreamPublisher.create(1, Uri.parse(url), this);
        } catch (RuntimeException e) {
            throw new IOException("bad publish url: " + url, e);
        }
    }

    @Override
    public void cancel() {
        // Cleared first, so any onClose that the close itself triggers finds no listener and
        // reports nothing.
        listener = null;
        publisher.close();
    }

    @Override
    public void onConnected(StreamPublisher p) {
        // Read once, since a cancel on another thread may clear the field between the check and
        // the call.
        LiveClient.PublishListener l = listener;
        if (l != null) {
            l.onStatus(STATUS_CONNECTED, url);
        }
    }

    @Override
    public void onClose(StreamPublisher p) {
        LiveClient.PublishListener l = listener;
        if (l != null) {
            l.onStatus(STATUS_CLOSED, url);
        }
    }
}
