// Stand-in for Crashlytics' com.crashlytics.android.Crashlytics (not served by any registry here).
// Nothing is reported anywhere: user data and keys stay in memory, log lines go to logcat.
package com.crashlytics.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";
    private static Crashlytics instance;
    private static final Map<String, String> keys = new HashMap<>();

    private String userName;
    private String userIdentifier;

    public Crashlytics() {
        instance = this;
    }

    /** The last Crashlytics made (the one given to Fabric.with), or a new one. */
    public static synchronized Crashlytics getInstance() {
        if (instance == null) {
            instance = new Crashlytics();
        }
        return instance;
    }

    /**
     * Kept only in memory here; the real Crashlytics attaches it to crash reports.
     */
    public void setUserName(String name) {
        userName = name;
    }

    public void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static synchronized void setString(String key, String value) {
        keys.put(key, value);
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    /** Crashes the app on purpose, as the real one does. */
    public void crash() {
        throw new RuntimeException("This is a crash");
    }
}
