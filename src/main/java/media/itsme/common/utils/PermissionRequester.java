/*
 * Checks which requested permissions are still missing and asks the system only for those. It then
 * turns the per-permission answer into one yes or no for the caller. The pending callback is the
 * only state shared between the request and the result: requestPermissions stores it, and
 * onRequestPermissionsResult takes and clears it, so each request is answered at most once.
 */
package media.itsme.common.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions and reports once whether all of them are granted. Permissions
 * already held are not asked again; when all are held the callback runs at once. Otherwise the
 * activity must hand its onRequestPermissionsResult to this requester.
 */
public class PermissionRequester {

    private static final int REQUEST_CODE = 0x5e71;

    /**
     * Only one request is pending at a time; a second call before the answer arrives replaces the
     * earlier callback, which then never hears back.
     */
    private PermissionCallback callback;

    public void requestPermissions(Activity activity, String[] permissions, PermissionCallback callback) {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            // Cleared so that a late answer to an earlier request is ignored rather than reported.
            this.callback = null;
            if (callback != null) {
                callback.onPermissionRequest(true);
            }
            return;
        }
        this.callback = callback;
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), REQUEST_CODE);
    }

    /**
     * Returns false for a request this requester did not make, so the activity passes it on.
     */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return false;
        }
        // An empty result array counts as denied. For example, results [GRANTED, DENIED] give
        // false after the loop.
        boolean granted = grantResults != null && grantResults.length > 0;
        if (granted) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        PermissionCallback cb = callback;
        // Cleared before the call, so the callback may start a new request without having it wiped
        // afterwards.
        callback = null;
        cb.onPermissionRequest(granted);
        return true;
    }

    public interface PermissionCallback {
        void onPermissionRequest(boolean granted);
    }
}
