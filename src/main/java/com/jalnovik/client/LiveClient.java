/*
 * Logs the target URL and returns a new PublishTask as a Cancelable, so the caller can only cancel
 * it.
 */
package com.jalnovik.client;

import java.io.IOException;

import com.braletro.tookkit.log.Logger;

public class LiveClient {
    public Cancelable publish(String url, PublishListener listener) throws IOException {
        Logger.logf("LiveClient", "publish:%s", new Object[]{url});
        return new PublishTask(url, listener);
    }

    /**
     * Receives status codes and typed events for a publish.
     */
    public interface PublishListener {
        void onStatus(int code, String message);
        void onEvent(String type, String event);
    }
}
