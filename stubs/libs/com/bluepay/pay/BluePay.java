// Stand-in for the BluePay SDK (com.bluepay, proprietary, not served by any registry here). It
// initialises, and every payment and query answers unpaid; only a test can make them answer paid.
package com.bluepay.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class BluePay {
    private static final BluePay instance = new BluePay();
    private static volatile boolean paidForTest = false;

    private BluePay() {
    }

    public static BluePay getInstance() {
        return instance;
    }

    /** For tests only: makes every later payment and query answer paid (true) or unpaid (false). */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    /**
     * Here every argument but the callback is ignored and no payment is made, and the result
     * depends only on setPaidForTest; the real SDK carries out the payment described.
     */
    public void payByCashcard(Activity activity, String customerId, String transactionId, String propsName,
                              String publisher, String cardNo, String serialNo, IPayCallback callback) {
        answer(callback);
    }

    public void payByWallet(Activity activity, String customerId, String transactionId, String currency,
                            String price, String propsName, String provider, String scheme, boolean showLoading,
                            IPayCallback callback) {
        answer(callback);
    }

    public void queryTrans(Activity activity, IPayCallback callback, String transactionId, String provider,
                           int retry) {
        answer(callback);
    }

    /** Answers on the main thread: unpaid (0, code 404) unless a test set paid (1, code 200). */
    private static void answer(final IPayCallback callback) {
        final boolean paid = paidForTest;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (paid) {
                    callback.onFinished(1, new BlueMessage(200, "paid"));
                } else {
                    callback.onFinished(0, new BlueMessage(404, "not paid"));
                }
            }
        });
    }
}
