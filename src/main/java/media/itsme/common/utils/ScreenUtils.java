/*
 * Keeps process-wide static copies of the screen size and of device identifiers, so other code can
 * read them without a Context. init() needs the application instance to exist and fills every
 * field. init(WindowManager) later replaces only the size fields with the window's display
 * metrics. Both paths go through setMetrics, so width, height and imageSize always change
 * together. The class also tells whether another package is installed, by name alone or by name
 * and signing certificate.
 */
package media.itsme.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import media.itsme.common.TurtleApplication;

/**
 * Screen size and the device values every API URL carries. The device strings are never null
 * (ApiUrlBuilder URL-encodes them, and encoding null throws): they start as "" and init() fills
 * in what it can read.
 */
public class ScreenUtils {

    public static String userAgent = "";
    public static String deviceId = "";
    public static String imei = "";
    public static String imsi = "";
    public static String connType = "";
    public static String osVersion = "";
    /** Set by NetReceive on every connectivity change. */
    public static String networkType = "";
    /** Battery percent, set by SupportReceiver. */
    public static int batteryLevel = 0;

    public static DisplayMetrics displayMetrics = new DisplayMetrics();
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /** Portrait size asked of the image server for share thumbnails: a third of the screen width. */
    public static int imageSize = 0;

    /** Fills the device values; called once by the application. */
    public static void init() {
        Context context = TurtleApplication.getInstance().getApplicationContext();
        String agent = System.getProperty("http.agent");
        userAgent = agent != null ? agent : "";
        osVersion = Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "";
        try {
            // Any failure, like a null result, leaves the id as "" instead of null.
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            deviceId = id != null ? id : "";
        } catch (Exception e) {
            deviceId = "";
        }
        imei = NetworkUtils.getImei(context);
        try {
            // Needs READ_PHONE_STATE, and newer systems refuse it to apps: "" then.
            String s = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
            imsi = s != null ? s : "";
        } catch (Exception e) {
            imsi = "";
        }
        connType = NetworkUtils.getNetworkType(context);
        // Both fields start from this one reading; connType is not written again in this class.
        networkType = connType;
        setMetrics(context.getResources().getDisplayMetrics());
    }

    /** Reads the real screen size; called by every activity on create. */
    public static void init(WindowManager windowManager) {
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        setMetrics(dm);
    }

    private static void setMetrics(DisplayMetrics dm) {
        displayMetrics = dm;
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // This is integer division: a screen 1080 pixels wide gives 360, and so does one 1081
        // pixels wide.
        imageSize = screenWidth / 3;
    }

    /** "widthxheight" in pixels. */
    public static String getScreenInfo() {
        return screenWidth + "x" + screenHeight;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks only whether the package exists; NameNotFoundException is the
            // not-installed answer.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when the package is installed and signed with the given certificate (its bytes as hex,
     * as Signature.toCharsString gives them), so a look-alike package is not taken for the app.
     */
    public static boolean isAppInstalled(Context context, String packageName, String certificate) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (info.signatures != null) {
                // A package can carry several signatures, and a match with any one is enough. A
                // null certificate never matches, since equalsIgnoreCase(null) is false.
                for (Signature s : info.signatures) {
                    if (s.toCharsString().equalsIgnoreCase(certificate)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Reached for a missing package, an empty signature list or no match.
        return false;
    }
}
