/*
 * Forwards onStatus and onMessage to the current listener by posting them to the looper of the
 * thread that built it; setEvent(null) silences it.
 */
package com.torvanix;

import android.os.Handler;

public class BraleTroEventWrap implements IBraleTroEvent {
    private IBraleTroEvent _event;
    private Handler _handler;

    public BraleTroEventWrap() {
        // The constructing thread must have a looper.
        _handler = new Handler();
    }

    public void setEvent(IBraleTroEvent event) {
        _event = event;
    }

    @Override
    public void onStatus(int status) {
        // Checked twice, before posting and again on the handler, because setEvent(null), as leave
        // calls it, may run in between and drop queued events.
        if (_event != null) {
            final int s = status;
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    if (_event != null) {
                        _event.onStatus(s);
                    }
                }
            });
        }
    }

    @Override
    public void onMessage(String msg) {
        if (_event != null) {
            final String m = msg;
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    if (_event != null) {
                        _event.onMessage(m);
                    }
                }
            });
        }
    }

    @Override
    public void onSDKLog(String msg) {

    }
}
