/*
 * Runs one HTTP GET on its own thread, started from the constructor, and reports the body text or
 * an error to a ResponseCallback on that thread. cancel clears the callback under the same lock
 * the worker holds while calling back, so no callback starts after cancel returns, though the
 * request itself keeps running. A URL that fails to parse is passed on as null, and the resulting
 * exception is reported through onError.
 */
package com.jalnovik.client;

import java.net.URL;

import com.braletro.tookkit.log.Logger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpTask implements Cancelable {
    private ResponseCallback listener;
    private Thread thread;

    public HttpTask(String url, ResponseCallback listener) {
        this.listener = listener;
        URL u = null;
        try {
            u = new URL(url);
        } catch (Exception e) {
            // do nothing
        }
        this.thread = new Thread(new RequestRunnable(u));
        this.thread.start();
    }

    @Override
    public void cancel() {
        // Locking on the worker thread object pairs with the worker's synchronized blocks, so a
        // callback already running finishes before the listener is cleared.
        synchronized (this.thread) {
            if (this.listener != null) {
                this.listener = null;
            }
        }
    }

    /**
     * Both methods are called on the worker thread, not the caller's.
     */
    public static interface ResponseCallback {
        void onResponse(String response);
        void onError(String reason);
    }

    private class RequestRunnable implements Runnable {
        private URL url;

        RequestRunnable(URL url) {
            this.url = url;
        }

        @Override
        public void run() {
            try {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                OkHttpClient client = builder.build();
                Request request = new Request.Builder()
                        .url(url)
                        .build();
                Response response = client.newCall(request).execute();
                // The listener is checked again under the lock because cancel may have run while
                // the request was in flight.
                synchronized (HttpTask.this.thread) {
                    if (HttpTask.this.listener != null) {
                        if (response.isSuccessful()) {
                            // Reads the whole body into memory on the worker thread.
                            final String res = response.body().string();
                            Logger.logf("HttpRequest", "response:" + res);
                            HttpTask.this.listener.onResponse(res);
                        } else {
                            HttpTask.this.listener.onError("Unexpected code: " + response);
                        }
                    }
                }
            } catch (Exception e) {
                synchronized (HttpTask.this.thread) {
                    if (HttpTask.this.listener != null) {
                        Logger.logThrowable("HttpRequest", "http exception", e);
                        // Every exception, including a bad URL or a network failure, is reported
                        // with code -1.
                        HttpTask.this.listener.onError("Unexpected code: " + (-1));
                    }
                }
            }
        }
    }
}
