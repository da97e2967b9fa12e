// Stand-in for com.facebook.stetho.Stetho (Stetho's jars are not served by any registry here).
// There is no debug bridge: nothing is opened.
package com.facebook.stetho;

import android.content.Context;

public final class Stetho {
    private Stetho() {
    }

    /**
     * Empty here; the real Stetho starts its debugging bridge for the app.
     */
    public static void initializeWithDefaults(Context context) {
    }
}
