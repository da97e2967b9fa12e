// Stand-in for Fabric's io.fabric.sdk.android.services.network.UrlUtils (Fabric is not served by
// any registry here). urlEncode does the real encoding.
package io.fabric.sdk.android.services.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class UrlUtils {
    private UrlUtils() {
    }

    /** URL-encodes the value as UTF-8; null gives "". */
    public static String urlEncode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
