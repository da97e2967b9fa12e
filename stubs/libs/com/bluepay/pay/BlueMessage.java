// Stand-in for the BluePay SDK (com.bluepay, proprietary, not served by any registry here). It
// initialises, and every payment and query answers unpaid; only a test can make them answer paid.
package com.bluepay.pay;

public class BlueMessage {
    private final int code;
    private final String desc;

    BlueMessage(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
