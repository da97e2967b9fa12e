/*
 * Callback interface with start and stop notifications, both without arguments.
 */
package com.jalnovik.audio;

public interface QosListener {

    public void onStart();

    public void onStop();
}
