// Stand-in for the BluePay SDK (com.bluepay, proprietary, not served by any registry here). It
// initialises, and every payment and query answers unpaid; only a test can make them answer paid.
package com.bluepay.pay;

public abstract class IPayCallback {
    /** result 1 with message code 200 means paid. */
    public abstract void onFinished(int result, BlueMessage message);
}
