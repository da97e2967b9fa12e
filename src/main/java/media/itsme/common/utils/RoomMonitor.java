/*
 * Holds one app-wide screen wake lock that a live room switches on and off. The single instance is
 * built from the application context, so it does not hold on to any activity.
 */
package media.itsme.common.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the screen on while a live room is open (watching or broadcasting): the room starts it
 * on create and stops it on destroy.
 */
public class RoomMonitor {

    private static RoomMonitor instance;
    private final PowerManager.WakeLock wakeLock;

    private RoomMonitor(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "itsme:room");
        // Because the lock is not reference counted, several start calls are undone by a single
        // stop.
        wakeLock.setReferenceCounted(false);
    }

    public static synchronized RoomMonitor get(Context context) {
        if (instance == null) {
            instance = new RoomMonitor(context.getApplicationContext());
        }
        return instance;
    }

    public void start() {
        wakeLock.acquire();
    }

    public void stop() {
        // The isHeld check makes a stop without a start, or a second stop, do nothing.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
