/*
 * Looks up app resources by name at run time and computes Base64 SHA hashes of the app's signing
 * certificates, logging each hash under the package name.
 */
package media.itsme.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppInfoUtils {

    public static int getResourceId(Context context, String name, String defType) {
        String pkName = context.getApplicationInfo().packageName;
        int result = -1;
        try {
            // getIdentifier gives 0 when no such resource exists, so -1 comes back only when the
            // lookup itself throws.
            result = context.getResources().getIdentifier(name, defType, pkName);
        } catch (Exception e) {
        }
        return result;
    }

    public static String getAppSignatureHash(Context context) {
        String keyHash = "";
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // With several signing certificates each hash is logged, but only the last one is kept
            // and returned; the result stays empty if the package lookup or the digest fails.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Log.d("AppSignKeyHash[" + packageName + "]", keyHash);
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
        }
        return keyHash;
    }

    public static String defaultTag = "Misc";

}
