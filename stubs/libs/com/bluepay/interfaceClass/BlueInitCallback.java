// Stand-in for the BluePay SDK (com.bluepay, proprietary, not served by any registry here). It
// initialises, and every payment and query answers unpaid; only a test can make them answer paid.
package com.bluepay.interfaceClass;

public interface BlueInitCallback {
    /** code "200" means initialised. */
    void initComplete(String code, String msg);
}
