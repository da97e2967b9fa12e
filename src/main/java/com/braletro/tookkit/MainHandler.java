/*
 * Shares one Handler bound to the looper of the thread calling init; post and postDelayed require
 * init first.
 */
package com.braletro.tookkit;

import android.os.Handler;

public class MainHandler {

    private static Handler handler = null;

    public static void init() {
        handler = new Handler();
    }
    

    public static void post(Runnable r) {
        handler.post(r);
    }

    public static void postDelayed(Runnable r, int delay) {
        handler.postDelayed(r, delay);
    }
}
