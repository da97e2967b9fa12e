/*
 * Posts system notifications for live broadcasts through NotificationManager, each built from a
 * shared builder with high priority, sound and auto-cancel. Tapping a notification fires a
 * broadcast to RoomBrocastReceiver carrying the live item's string form, or a raw message,
 * together with a type constant that tells which kind of notification it was. Notifications for a
 * live item use the creator id as both the notification id and the pending-intent request code, so
 * a new post for the same creator replaces the old one. Plain message notifications all share id
 * 0. After posting, most paths record an impression event through ProtocolUtils.
 */
package media.itsme.common.widget.view;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.braletro.tookkit.log.Logger;

import java.util.HashMap;
import java.util.Map;

import media.itsme.common.api.ApiToken;
import media.itsme.common.AppResources;
import media.itsme.common.model.LiveItemModel;
import media.itsme.common.proto.ProtocolUtils;
import media.itsme.common.receive.NotificationReceive;
import media.itsme.common.receive.RoomBrocastReceiver;

public class FlyBirNotification {
    public static final String TAG = "FlyBirNotification";

    /**
     * Intent extra key for the payload: the live item's string form, or the raw message text for
     * TYPE_HOT.
     */
    public static final String NOTIFY_DATA_TAG = "NOTIFY_DATA_TAG";

    /**
     * Intent extra key for one of the TYPE_ constants below, so the receiver can tell the
     * notification kinds apart.
     */
    public static final String NOTIFY_TYPE_TAG = "NOTIFY_TYPE_TAG";

    public static final int TYPE_LIVING = 0;

    public static final int TYPE_HOT = 1;

    public static final int TYPE_FANNED = 2;

    Context _context;

    public static int notify_msg_type = 0;

    public FlyBirNotification(final Context context)
    {
        _context = context;
    }

    /**
     * Posts the titled notification for a live creator. It also sets a delete intent so
     * NotificationReceive hears when the user dismisses it, and it records an impression of type
     * 0.
     */
    public void notifyBroadCast(LiveItemModel live)
    {
        final String json = live.toString();
        Logger.info(TAG, "notifyBroadCast,liveId:" + json);

        NotificationManager mNotificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = getBuilder();
        Intent notificationIntent = new Intent(_context, RoomBrocastReceiver.class);
        notificationIntent.putExtra(NOTIFY_DATA_TAG,json);
        notificationIntent.putExtra(NOTIFY_TYPE_TAG,TYPE_LIVING);
        // The request code is the creator id. With FLAG_UPDATE_CURRENT, a later notification for
        // the same creator overwrites the extras of the earlier pending intent instead of creating
        // a second one.
        PendingIntent defalutIntent = getDefalutIntent(live.liveCreator.id,notificationIntent);

        String title = _context.getString(AppResources.StringRes.noti_bro_cast_your_friend, TextUtils.isEmpty(live.liveCreator.nick) ? "" : live.liveCreator.nick);
        String content = "";
        // Only an exactly empty city selects the default location text; a null city goes to the
        // formatted string.
        if(("").equals(live.city)){
            content = _context.getString(AppResources.StringRes.noti_bro_cast_location_default);
        }else{
            content = _context.getString(AppResources.StringRes.noti_bro_cast_location, live.city);
        }

        mBuilder.setContentTitle(title)
                .setContentText(content)
                .setContentIntent(defalutIntent).setTicker(content);

        Intent intent_bro = new Intent(_context, NotificationReceive.class);
        intent_bro.setAction("BROADCAST_ACTION_DELETE");
        intent_bro.putExtra("type","TYPE_NOTIFY_DEL");
        intent_bro.putExtra("NOTIFICATION_ID",live.liveCreator.id);
        PendingIntent intent_del=PendingIntent.getBroadcast(_context,live.liveCreator.id,intent_bro,PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setDeleteIntent(intent_del);
        // Cancelling first and then notifying with the same id removes any earlier notification
        // for this creator before the new one is posted.
        mNotificationManager.cancel(live.liveCreator.id);

        int ID = live.liveCreator.id;
        mNotificationManager.notify(ID, mBuilder.build());
        saveNotifyClickProtocolDatas(_context, 0);
    }
    /**
     * Treats each argument as a notification id and cancels it; with no arguments nothing happens.
     */
    public void cancelNotification(int... types)
    {

        int size = types.length;
        NotificationManager mNotificationManager =
                (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < size; i++) {
            mNotificationManager.cancel(types[i]);
        }

    }
    /**
     * Summary form for several live creators: nick "Ann" with count 3 gives the title "Ann and 3
     * others are on air". Its tap carries TYPE_FANNED, its delete intent asks for
     * TYPE_NOTIFY_DEL_ALL with no action set, and no impression is recorded.
     */
    public void showMergeNotification(LiveItemModel live,int count)
    {
        final String json = live.toString();
        Logger.info(TAG, "notifyBroadCast,liveId:" + json);

        NotificationManager mNotificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = getBuilder();
        Intent notificationIntent = new Intent(_context, RoomBrocastReceiver.class);
        notificationIntent.putExtra(NOTIFY_DATA_TAG,json);
        notificationIntent.putExtra(NOTIFY_TYPE_TAG,TYPE_FANNED);
        PendingIntent defalutIntent = getDefalutIntent(live.liveCreator.id,notificationIntent);

        String title=live.liveCreator.nick +" and "+count+" others are on air";
        String content = "come and join";
        mBuilder.setContentTitle(title)
                .setContentText(content)
                .setContentIntent(defalutIntent).setTicker(content);

        Intent intent_bro = new Intent(_context, NotificationReceive.class);
        intent_bro.putExtra("type","TYPE_NOTIFY_DEL_ALL");
        intent_bro.putExtra("NOTIFICATION_ID",live.liveCreator.id);
        PendingIntent intent_del=PendingIntent.getBroadcast(_context,live.liveCreator.id,intent_bro,PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setDeleteIntent(intent_del);
        mNotificationManager.cancel(live.liveCreator.id);
        int ID = live.liveCreator.id;
        mNotificationManager.notify(ID, mBuilder.build());
    }

    /**
     * Posts a notification with no title. The message becomes the text, and when it is null or
     * empty the text falls back to the nick, a space and the location string. Records an
     * impression of type 1 and sets no delete intent.
     */
    public void notifyBroadCast(LiveItemModel live,String message)
    {
        final String json = live.toString();
        Logger.info(TAG, "notifyBroadCast,liveId:" + json +";  message:" + message);

        NotificationManager mNotificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = getBuilder();
        Intent notificationIntent = new Intent(_context, RoomBrocastReceiver.class);
        notificationIntent.putExtra(NOTIFY_DATA_TAG,json);
        notificationIntent.putExtra(NOTIFY_TYPE_TAG,TYPE_LIVING);
        PendingIntent defalutIntent = getDefalutIntent(live.liveCreator.id,notificationIntent);

        String strMsg = "";
        if(TextUtils.isEmpty(message)){
            String title = TextUtils.isEmpty(live.liveCreator.nick) ? "" : live.liveCreator.nick;
            String content="";
            if(("").equals(live.city)){
                content = _context.getString(AppResources.StringRes.noti_bro_cast_location_default);
            }else{
                content = _context.getString(AppResources.StringRes.noti_bro_cast_location, live.city);
            }
            strMsg = title + " " + content;
        }else{
            strMsg = message;
        }

        mBuilder.setContentText(strMsg).setContentIntent(defalutIntent).setTicker(strMsg);
        mNotificationManager.cancel(live.liveCreator.id);

        int ID = live.liveCreator.id;
        mNotificationManager.notify(ID, mBuilder.build());
        saveNotifyClickProtocolDatas(_context, 1);
    }

    /**
     * Null or empty messages post nothing. The extra carries the message itself instead of a live
     * item, and because the id and request code are fixed at 0, each new message replaces the
     * previous one.
     */
    public void notifyBroadCastMessage(LiveItemModel live,String message)
    {
        if(TextUtils.isEmpty(message))
        {
            return;
        }
        Logger.info(TAG, "notifyBroadCastMessage  message:" + message);

        NotificationManager mNotificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = getBuilder();
        Intent notificationIntent = new Intent(_context, RoomBrocastReceiver.class);
        notificationIntent.putExtra(NOTIFY_DATA_TAG,message);
        notificationIntent.putExtra(NOTIFY_TYPE_TAG,TYPE_HOT);
        PendingIntent defalutIntent = getDefalutIntent(0,notificationIntent);

        String strMsg = message;
        mBuilder.setContentText(strMsg)
                .setContentIntent(defalutIntent).setTicker(strMsg);
        mNotificationManager.cancel(0);
        int ID = 0;
        mNotificationManager.notify(ID, mBuilder.build());
        saveNotifyClickProtocolDatas(_context, 1);
    }

    @SuppressLint("NewApi")
    private NotificationCompat.Builder getBuilder() {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(_context);
        mBuilder.setWhen(System.currentTimeMillis()).setPriority(1).setAutoCancel(true).setOngoing(false).setDefaults(1);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(AppResources.DrawableRes.ic_launcher);
        } else {
            mBuilder.setSmallIcon(AppResources.DrawableRes.icon);
            mBuilder.setColor(_context.getResources().getColor(AppResources.Color2.text_color5)).setLargeIcon(BitmapFactory.decodeResource(_context.getResources(), AppResources.DrawableRes.ic_launcher));
        }

        return mBuilder;
    }

    @SuppressLint("NewApi")
    private PendingIntent getDefalutIntent(int requestCode,Intent notificationIntent) {
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(
                        _context,
                        requestCode,
                        notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        return pendingIntent;
    }

    /**
     * Saves a NOTIF_IMPR event under the current session id, with the given type, the session id
     * again and the login type index. Any exception is printed and swallowed, and the notification
     * has already been posted by then.
     */
    public void saveNotifyClickProtocolDatas(Context _context,int type){
        try{
            Map<String,String> map=new HashMap<>();
            map.put("type",""+type);
            map.put("id",""+ProtocolUtils.getSessionId());
            map.put("login_status", "" + ApiToken.LoginType.getIndex(ApiToken.getInstance().getLoginType()));
            ProtocolUtils.saveCommonProtocolEventsData(ProtocolUtils.getSessionId(),ProtocolUtils.NOTIF_IMPR,map);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
