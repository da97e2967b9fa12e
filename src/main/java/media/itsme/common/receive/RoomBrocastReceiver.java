/*
 * Handles clicks on app notifications, choosing by the int "NOTIFY_TYPE_TAG" extra. Type 0 opens a
 * live room from the JSON in "NOTIFY_DATA_TAG": a logged-in user gets it through EventBus;
 * otherwise the JSON is kept in the static livingJson and isOffLineNotify is set before
 * LaunchActivity starts. Type 1 starts LaunchActivity with the notification's extras. Type 2
 * handles the multi-device notice, either by posting an event or by setting manyOffLineNotify and
 * launching. Every path except the logged-out type 0 (and a null intent) ends by clearing
 * NotificationController's stored ids.
 */
package media.itsme.common.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.braletro.tookkit.log.Logger;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import media.itsme.common.activity.LaunchActivity;
import media.itsme.common.api.ApiToken;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.event.EnterRoomEvent;
import media.itsme.common.model.EnumTypeModel;
import media.itsme.common.model.LiveItemModel;
import media.itsme.common.proto.ProtocolUtils;
import media.itsme.common.widget.view.notification.NotificationController;

/**
 * 通知广播
 *
 */
public class RoomBrocastReceiver extends BroadcastReceiver {

    public final static String TAG = "RoomBrocastReceiver";
    /**
     * These static values are left for readers outside this receiver after LaunchActivity starts;
     * this class never resets livingJson or manyOffLineNotify.
     */
    public static boolean isOffLineNotify = false;
    public static boolean manyOffLineNotify = false;
    public static String livingJson = null;


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // A missing extra gives -1, which matches no branch, so only the notification ids are
        // cleared.
        int type = intent.getIntExtra("NOTIFY_TYPE_TAG", -1);
        String jsonStr = intent.getStringExtra("NOTIFY_DATA_TAG");

        Logger.logFormat(TAG, "onReceive,type:%d,%s", type, jsonStr);
        if (type == 0) {
            //跳到房间页面
            if(!ApiToken.getInstance().isLoggedIn()){
                isOffLineNotify = true;
                livingJson = jsonStr;
                Intent intentActivity = new Intent();
                intentActivity.setClass(context, LaunchActivity.class);
                intentActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentActivity);
                // Returns early, so on this path the stored notification ids are kept and no click
                // event is saved.
                return;
            } else {
                // Event codes 130 and 220 are posted on the default bus before the EnterRoomEvent.
                EventBus.getDefault().post(new BaseEvent(130));
                EventBus.getDefault().post(new BaseEvent(220));
                LiveItemModel itemModel = LiveItemModel.fromJsonString(jsonStr);
                Logger.logFormat(TAG, "onReceive," + itemModel.toString());
                EventBus.getDefault().post(new EnterRoomEvent(itemModel, 1, EnumTypeModel.EnterRoomSourceType.FOLLOW_NOTIFY.getIndex()));
                saveNotifyClickProtocolDatas(context, 0);
            }
        } else if (type == 1) {
            //跳到主页面

            Intent intentActivity = new Intent();
            intentActivity.setClass(context, LaunchActivity.class);
            // Forwards every extra of the broadcast, including NOTIFY_TYPE_TAG, to LaunchActivity.
            intentActivity.putExtras(intent.getExtras());
            intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentActivity);
            saveNotifyClickProtocolDatas(context, 1);
        } else if (type == 2) {
            //多设备互斥通知
            isOffLineNotify = false;
            if (ApiToken.getInstance().isLoggedIn()) {
                EventBus.getDefault().post(new BaseEvent(122));
            } else {
                manyOffLineNotify = true;
                Intent intentActivity = new Intent();
                intentActivity.setClass(context, LaunchActivity.class);
                intentActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentActivity);
            }
        }
        NotificationController activeNotify = new NotificationController(context);
        activeNotify.removeAllNotifyIds();
    }

    /**
     * Builds the event map: "type" is the notification type passed in (0 or 1 from onReceive),
     * "id" is the session id, and "login_status" is the index of the current login type. It then
     * saves the map under NOTIF_CLICK for the current session. Exceptions are printed and
     * swallowed, so the click handling in onReceive still finishes.
     */
    public void saveNotifyClickProtocolDatas(Context context, int type) {
        try {
            Map<String, String> dataMap = new HashMap<String, String>();
            dataMap.put("type", type + "");
            dataMap.put("id", ProtocolUtils.getSessionId() + "");
            dataMap.put("login_status", "" + ApiToken.LoginType.getIndex(ApiToken.getInstance().getLoginType()));
            ProtocolUtils.saveCommonProtocolEventsData(ProtocolUtils.getSessionId(),
                    ProtocolUtils.NOTIF_CLICK
                    , dataMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
