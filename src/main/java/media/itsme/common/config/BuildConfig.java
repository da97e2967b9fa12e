package media.itsme.common.config;

public class BuildConfig {
    public static boolean isDebug = false;
    public static String versionName = "1.7.9";
    public static String packageName = "media.itsme.common";
}
