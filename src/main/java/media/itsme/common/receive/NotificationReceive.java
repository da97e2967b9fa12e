/*
 * Handles notification delete actions, where the "type" extra chooses between cancelling one
 * notification by id and cancelling all of them. For a single id, it cancels the notification
 * through NotificationManager and then removes that id through NotificationController. For all, it
 * cancels every notification of the app and resets the stored "NOTIFICATION_IDS" preference to an
 * empty string.
 */
package media.itsme.common.receive;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import media.itsme.common.utils.PrefsUtils;
import media.itsme.common.widget.view.notification.NotificationController;

/**
 * 通知条状的信息广播
 *
 */
public class NotificationReceive extends BroadcastReceiver {

    /**
     * This is the extra key whose value selects TYPE_NOTIFY_DEL or TYPE_NOTIFY_DEL_ALL; other
     * string values match neither branch and nothing happens.
     */
    public static final String TYPE = "type";
    public static final String TYPE_NOTIFY_DEL = "TYPE_NOTIFY_DEL";
    public static final String TYPE_NOTIFY_DEL_ALL = "TYPE_NOTIFY_DEL_ALL";

    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.e("", "通知广播");
        if (intent == null || context == null) {
            return;
        }

        String type = intent.getStringExtra(TYPE);
        if (type.equals(TYPE_NOTIFY_DEL)) {
            Log.e("", "通知被清除,id:" + intent.getIntExtra(NOTIFICATION_ID, 0));

            // If NOTIFICATION_ID is missing it defaults to 0, so id 0 is cancelled and removed in
            // that case.
            Integer id = intent.getIntExtra(NOTIFICATION_ID, 0);
            NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mManager.cancel(id.intValue());


            NotificationController activeNotify = new NotificationController(context);
            activeNotify.removeNotifyId(id);
        } else if (type.equals(TYPE_NOTIFY_DEL_ALL)) {

            NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mManager.cancelAll();

            // Writes the empty string directly into the NOTIFICATION_IDS preference rather than
            // removing ids one at a time through NotificationController.
            PrefsUtils.put(context, "NOTIFICATION_IDS", "");
        }


    }
}
