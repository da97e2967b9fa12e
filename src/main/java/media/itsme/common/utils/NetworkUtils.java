/*
 * Static helpers that read connectivity and device facts from Android system services,
 * /proc/cpuinfo and StatFs. Connection checks go through activeNetwork, which turns a missing
 * service or a SecurityException into null, so callers see no connection. getNetworkState sorts
 * the active network into the private codes, and getNetworkType maps those codes to the strings
 * sent with statistics. Telephony getters wrap each lookup in a try block and pass the result
 * through orEmpty, while the memory, storage and display getters call the services directly.
 */
package media.itsme.common.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Locale;

/**
 * Network state and the device facts sent with statistics. Getters that feed the statistics
 * protobuf never return null: a value that cannot be read (no permission, no SIM) is "".
 */
public class NetworkUtils {

    /**
     * The constants are private, so other classes see only the numbers 0 to 5 from
     * getNetworkState, and getNetworkType is the one place that names them.
     */
    private static final int NETWORK_NONE = 0;
    private static final int NETWORK_WIFI = 1;
    private static final int NETWORK_2G = 2;
    private static final int NETWORK_3G = 3;
    private static final int NETWORK_4G = 4;
    private static final int NETWORK_MOBILE = 5;

    private static NetworkInfo activeNetwork(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null manager and the absence of an active network both give null, which
            // isNetworkConnected and getNetworkState treat as no connection.
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A network that exists but is still connecting counts as not connected.
        return info != null && info.isConnected();
    }

    /** NETWORK_NONE, NETWORK_WIFI, NETWORK_2G/3G/4G, or NETWORK_MOBILE for another mobile type. */
    public static int getNetworkState(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        // Any connected Wi-Fi network is reported before the subtype is read. Other network types
        // go on to the mobile subtype switch, and a subtype that matches no case there ends up as
        // NETWORK_MOBILE.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NETWORK_WIFI;
        }
        // A subtype not listed below, such as a newer radio, falls to NETWORK_MOBILE rather than
        // to a generation.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NETWORK_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return NETWORK_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NETWORK_4G;
            default:
                return NETWORK_MOBILE;
        }
    }

    /** "none", "wifi", "2g", "3g", "4g" or "mobile"; never null. */
    public static String getNetworkType(Context context) {
        // Example: a connected HSPAP network gives state 3 and the string "3g"; no connection
        // gives "none".
        switch (getNetworkState(context)) {
            case NETWORK_WIFI:
                return "wifi";
            case NETWORK_2G:
                return "2g";
            case NETWORK_3G:
                return "3g";
            case NETWORK_4G:
                return "4g";
            case NETWORK_MOBILE:
                return "mobile";
            default:
                return "none";
        }
    }

    /**
     * The int dp is widened to float, so the result equals dpToPx for the same value.
     */
    public static int dip2px(Context context, int dp) {
        return DensityUtil.dip2px(context, dp);
    }

    public static int dpToPx(Context context, float dp) {
        return DensityUtil.dpToPx(context, dp);
    }

    /**
     * Nothing in the app shows a loading indicator through this class, so there is nothing to
     * dismiss; the room calls it after opening a user card.
     */
    public static void dismissLoading(Activity activity) {
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    /** Needs READ_PHONE_STATE; "" without it or on devices that no longer expose it. */
    public static String getImei(Context context) {
        try {
            // Outside an IPC call this checks the app's own permission, so a denied runtime
            // permission returns "" without asking the telephony service.
            if (context.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
            // The catch also covers the SecurityException that getDeviceId throws on releases that
            // restrict it, and orEmpty turns a null id into "".
            return orEmpty(telephony(context).getDeviceId());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getSimOperator(Context context) {
        try {
            return orEmpty(telephony(context).getSimOperatorName());
        } catch (Exception e) {
            return "";
        }
    }

    private static String networkOperator(Context context) {
        try {
            // The operator code is the three-digit MCC followed by the MNC, for example "12345"
            // for MCC 123 and MNC 45.
            return orEmpty(telephony(context).getNetworkOperator());
        } catch (Exception e) {
            return "";
        }
    }

    /** The first three digits of the network operator code, or "" without a network. */
    public static String getMcc(Context context) {
        String op = networkOperator(context);
        // Example: "12345" gives "123", while "" without a network gives "".
        return op.length() >= 3 ? op.substring(0, 3) : "";
    }

    /** The digits after the MCC in the network operator code, or "". */
    public static String getMnc(Context context) {
        String op = networkOperator(context);
        // The code must be longer than three characters, so a bare MCC gives "". Example: "12345"
        // gives "45".
        return op.length() > 3 ? op.substring(3) : "";
    }

    /** The SIM's country (ISO, upper case), else the locale's country. */
    public static String getCountryCode(Context context) {
        String iso = "";
        try {
            // Errors are ignored here so that the locale fallback below still runs.
            iso = orEmpty(telephony(context).getSimCountryIso());
        } catch (Exception e) {
        }
        if (iso.length() == 0) {
            iso = Locale.getDefault().getCountry();
        }
        // Locale.US makes the upper-casing independent of the device language; a Turkish locale
        // would map 'i' to a dotted capital.
        return iso.toUpperCase(Locale.US);
    }

    public static int getAndroidSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /** The device model, e.g. "Pixel 7". */
    public static String getDeviceNumber(Context context) {
        return orEmpty(Build.MODEL);
    }

    public static String getMacAddress(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The application context keeps WifiManager from holding on to an Activity. Any
            // failure, including a missing Wi-Fi service, gives "".
            return orEmpty(wifi.getConnectionInfo().getMacAddress());
        } catch (Exception e) {
            return "";
        }
    }

    /** Total RAM in bytes. */
    public static long getRamSize(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills totalMem in bytes; for example, 4 GiB is 4294967296.
        am.getMemoryInfo(info);
        return info.totalMem;
    }

    /** Free bytes of the data partition. */
    public static long getAvailableStorage() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Both factors are longs, so the product cannot overflow int: 1,000,000 free blocks of
        // 4096 bytes give 4,096,000,000.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    /** Size in bytes of the data partition. */
    public static long getTotalStorage() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Uses the same long arithmetic as getAvailableStorage, with all blocks instead of only
        // the free ones.
        return stat.getBlockCountLong() * stat.getBlockSizeLong();
    }

    /** {width, height} of the display in pixels. */
    public static int[] getResolutionRatio(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The sizes follow the current orientation as the resources report it, so width and height
        // swap when the screen rotates.
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    /**
     * {processor name, CPU family (primary ABI), "neon" when the CPU has NEON else ""}.
     */
    public static String[] getCpuInfo() {
        // The defaults are set first, so a failed read still returns three non-null strings.
        // SUPPORTED_ABIS[0] is the preferred ABI, for example "arm64-v8a".
        String[] info = new String[]{"", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "", ""};
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines without a colon, such as the blank lines between processor blocks, are
                // skipped.
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String name = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                // Only the first matching name line is kept, because multi-core devices repeat
                // per-core entries; which key wins depends on its order in the file.
                if (info[0].length() == 0 && (name.equals("Processor") || name.equals("model name") || name.equals("Hardware"))) {
                    info[0] = value;
                } else if (name.equals("Features") && (value.contains("neon") || value.contains("asimd"))) {
                    info[2] = "neon";
                }
            }
        } catch (Exception e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }
        return info;
    }
}
