/*
 * Turns incoming Firebase Cloud Messaging data messages into local notifications.
 * onMessageReceived takes the "data" entry of the payload and passes that string to a new
 * NotificationController, which decides what to show. sendNotification builds a plain notification
 * whose tap opens MainActivity.
 */
package media.itsme.common.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import media.itsme.common.activity.home.MainActivity;
import media.itsme.common.AppResources;
import media.itsme.common.model.LiveItemModel;
import media.itsme.common.widget.view.notification.NotificationController;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    public static LiveItemModel itemModel = null;

    /**
     * Called when message is received.
     *
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Map.get returns null when the payload has no "data" key, and that null is passed on
        // unchanged.
        String data = remoteMessage.getData().get("data");
        NotificationController controller = new NotificationController(this);
        controller.showNotificationByType(data);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "service create");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "service destroy");
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP closes any activities above an existing MainActivity in the task, so the tap
        // does not stack another copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // ONE_SHOT lets the PendingIntent fire only once. With request code 0 every call maps to
        // the same PendingIntent identity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(AppResources.drawable.ic_launcher)
                .setContentTitle("FCM Message")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new notification replace the previous one rather than add
        // another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
