/*
 * RtmpPublisher calls connected once, reconnecting when a live link drops, reconnected when it
 * returns, and error when a first attempt fails or the retries run out.
 */
package com.jalnovik.audio;

/**
 * Publishing events, delivered on the main thread. Leave and back follow the activity's pause and
 * resume; HD and SD follow the bitrate the network allows.
 */
public interface PublishListener {
    void onPublishConnected();

    void onPublishReconnecting();

    void onPublishReconnected();

    void onPublishError();

    void onPublishTimeout();

    void onPublishLeave();

    void onPublishBack();

    void onPublicHD();

    void onPublicSD();
}
