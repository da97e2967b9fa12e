/*
 * File paths at the root of external storage for a downloaded APK and a PNG image, built once when
 * the class loads.
 */
package media.itsme.common;

import android.os.Environment;

import java.io.File;

public class StoragePaths {
    public static final String apkPath = Environment.getExternalStorageDirectory() + File.separator + "turtleShow.apk";
    public static final String pngPath = Environment.getExternalStorageDirectory() + File.separator + "protrai.png";
}
