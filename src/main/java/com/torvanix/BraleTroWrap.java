/*
 * Declares the static native entry points of the braletro-native library, which is loaded once
 * when the class initializes; BraleTro calls them, mostly from its network thread.
 */
package com.torvanix;

import android.util.Log;

class BraleTroWrap {
    public static String TAG = "BraleTroWrap";

    static {
        Log.d(TAG, "libflybird-native load begin...");
        System.loadLibrary("braletro-native");
        Log.d(TAG, "libflybird-native load end...");
    }

    public native static void SetEvent(IBraleTroEvent event);

    public native static void SetAddr(String ip, int port);

    /**
     * Called over and over by BraleTro's network loop, each time with 1000.
     */
    public native static void RunTick(int tick);

    public native static void LoginByToken(String token);

    public native static void Leave();

    public native static void CrashTest();

    public native static int SendFlockMessage(int messageType, String txt);

    public native static int LeaveFlock();

    /**
     * isPublic is an int: BraleTro passes -1 for public rooms and 0 otherwise.
     */
    public native static void JoinFlock(String roomId, int isPublic, String ip, int port, ITorvaNixEvent event);

    /**
     * Called on the network thread before its handler is created.
     */
    public native static void Init();

    public native static void Uninit();


}
