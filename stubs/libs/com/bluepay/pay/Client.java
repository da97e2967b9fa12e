// Stand-in for the BluePay SDK (com.bluepay, proprietary, not served by any registry here). It
// initialises, and every payment and query answers unpaid; only a test can make them answer paid.
package com.bluepay.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.bluepay.interfaceClass.BlueInitCallback;

public final class Client {
    private Client() {
    }

    /** Initialisation always succeeds; the callback hears "200" on the main thread. */
    public static void init(Activity activity, final BlueInitCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.initComplete("200", "init success");
            }
        });
    }
}
