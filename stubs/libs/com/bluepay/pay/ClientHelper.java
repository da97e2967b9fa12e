// Stand-in for the BluePay SDK (com.bluepay, proprietary, not served by any registry here). It
// initialises, and every payment and query answers unpaid; only a test can make them answer paid.
package com.bluepay.pay;

import java.util.UUID;

public final class ClientHelper {
    private ClientHelper() {
    }

    /** A new unique transaction id. */
    public static String generateTid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
