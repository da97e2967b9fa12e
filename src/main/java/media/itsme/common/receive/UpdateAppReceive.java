/*
 * Reacts to any non-null broadcast by starting an activity to view the APK at
 * StoragePaths.apkPath. The activity is started as a new task, because a receiver context has no
 * activity stack.
 */
package media.itsme.common.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.braletro.tookkit.log.Logger;

import java.io.File;

import media.itsme.common.StoragePaths;

public class UpdateAppReceive extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Only the presence of the intent matters. The installer is always opened on whatever file
        // StoragePaths.apkPath currently names.
        Logger.debug("UpdateAppReceive", "onReceive : Environment.APP_PATH = " + StoragePaths.apkPath);

        if (intent == null) {
            return;
        }

        Uri uri = Uri.fromFile(new File(StoragePaths.apkPath));
        if (uri != null) {
            Intent intentUpdate = new Intent(Intent.ACTION_VIEW);
            intentUpdate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The Android package-archive MIME type routes the view intent to an app that can
            // install the file.
            intentUpdate.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(intentUpdate);
        } else {
            Logger.debug("UpdateAppReceive", "uri == null");
        }
    }
}
