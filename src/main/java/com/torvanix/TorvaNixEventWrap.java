/*
 * Forwards room status and message callbacks to the current listener by posting them to the looper
 * of the thread that built it.
 */
package com.torvanix;

import android.os.Handler;

public class TorvaNixEventWrap implements ITorvaNixEvent {
    private ITorvaNixEvent _event;
    private Handler _handler;

    public TorvaNixEventWrap() {
        _handler = new Handler();
    }

    public void setEvent(ITorvaNixEvent event) {
        _event = event;
    }

    @Override
    public void onStatus(int status) {
        final int s = status;
        // Unlike BraleTroEventWrap it posts even with no listener and checks only when the
        // runnable runs, so a listener set in between still gets the event.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_event != null) {
                    _event.onStatus(s);
                }
            }
        });
    }

    @Override
    public void onMessage(int uid, int type, String msg) {
        final int u = uid;
        final int t = type;
        final String m = msg;
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_event != null) {
                    _event.onMessage(u, t, m);
                }
            }
        });
    }
}
