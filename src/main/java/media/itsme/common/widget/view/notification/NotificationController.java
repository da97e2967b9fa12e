/*
 * Turns raw push messages into system notifications, deferring them while the device is off wifi.
 * Two lists are mirrored in PrefsUtils storage as JSON: creator ids of shown broadcast
 * notifications, and queued raw messages. The constructor loads both lists. showNotificationByType
 * either handles a message at once or queues it, and sendNotifyInWifi drains the queue. Handling
 * parses the message into a type and payload in onMessage, then onGatewayMessage dispatches on the
 * type. After most changes to a list, the list is written back to storage.
 */
package media.itsme.common.widget.view.notification;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.braletro.tookkit.json.JsonHelper;
import com.braletro.tookkit.log.Logger;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import media.itsme.common.event.BaseEvent;
import media.itsme.common.api.ApiToken;
import media.itsme.common.streamrouter.StreamServerRouter;
import media.itsme.common.model.LiveItemModel;
import media.itsme.common.model.OutPushMsgModel;
import media.itsme.common.utils.PrefsUtils;
import media.itsme.common.utils.StringUtils;
import media.itsme.common.utils.NetworkUtils;
import media.itsme.common.widget.view.FlyBirNotification;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationController {

    private final static String TAG = "NotificationController";

    Context context;
    /**
     * Creator ids counted toward merged broadcast notifications, stored under NOTIFICATION_IDS as
     * an array of objects with an id key.
     */
    ArrayList<Integer> listId;
    /**
     * Raw message JSON strings queued while off wifi, stored under NOTIFICATION_NOT_SEND as a
     * string array.
     */
    ArrayList<String> listNotSend;

    public NotificationController(Context context) {
        this.context = context;
        listId = new ArrayList<Integer>();
        listNotSend = new ArrayList<String>();
        initIdsData();
        initNotSendNotification();
    }

    /**
     * A malformed stored string throws while building the JSONArray, so the list stays null and no
     * ids are loaded. A missing id key reads as 0 through optInt.
     */
    private void initIdsData() {
        //加载从sp中取出的数据
        String notifyIds = (String) PrefsUtils.get(context, "NOTIFICATION_IDS", "");
        if (!StringUtils.isBlank(notifyIds)) {
            JSONArray jsonArray = null;
            List<NotificationIdModel> list = null;
            try {
                jsonArray = new JSONArray(notifyIds);
                int jsonLength = jsonArray.length();
                list = new ArrayList<NotificationIdModel>();
                for (int i = 0; i < jsonLength; i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    NotificationIdModel model = new NotificationIdModel();
                    model.setId(jsonObject.optInt("id"));
                    list.add(model);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (list != null) {
                for (NotificationIdModel idModel : list) {
                    listId.add(idModel.getId());
                }
            }
        }
    }

    /**
     * Each element is read as a string. If memory runs out partway, the entries already added stay
     * in the queue.
     */
    private void initNotSendNotification() {
        String notificationNotSend = (String) PrefsUtils.get(context, "NOTIFICATION_NOT_SEND", "");
        if (!StringUtils.isBlank(notificationNotSend)) {
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(notificationNotSend);
                int jsonLength = jsonArray.length();
                for (int i = 0; i < jsonLength; i++) {
                    String json = (String) jsonArray.get(i);
                    Log.i("aaa", "jsonobject:" + json);
                    listNotSend.add(json);

                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {

            }
        }

    }

    /**
     * The count is taken before removing, and each pass removes the head, so queued messages are
     * handled in arrival order. onMessage never re-queues, so the queue ends empty and an empty
     * value is stored. This method does not check the network itself.
     */
    public void sendNotifyInWifi() {
        int notSendCount = listNotSend.size();
        for (int i = 0; i < notSendCount; i++) {
            String notSendData = listNotSend.remove(0);
            onMessage(notSendData);
            Log.i("aaa", "notSendData:" + notSendData);
        }
        restoreNotSendNotify();
    }

    /**
     * The parameter is an Integer, so List.remove removes by value, not by index. An absent id
     * changes nothing, but the list is still stored.
     */
    public void removeNotifyId(Integer notifyCreatoId) {
        listId.remove(notifyCreatoId);
        restoreIdsData();
    }

    public void removeAllNotifyIds() {
        listId.clear();
        restoreIdsData();
    }

    /**
     * Blank messages are dropped when off wifi. On wifi they go to onMessage, which returns early
     * on null.
     */
    public void showNotificationByType(String message) {
        String networkType = NetworkUtils.getNetworkType(context);
        if (networkType.equals("wifi")) {
            onMessage(message);
        } else {
            if (!StringUtils.isBlank(message)) {
                listNotSend.add(message);
                restoreNotSendNotify();
            }
        }
    }

    /**
     * Returns quietly on a null message or one that does not parse. Exceptions from dispatch are
     * logged and swallowed, so one bad message does not stop the loop in sendNotifyInWifi.
     */
    private void onMessage(String message) {
        Logger.info(TAG, "onMessage:%s", message);
        if (message == null)
            return;

        OutPushMsgModel model = JsonHelper.objectFromJsonString(message, OutPushMsgModel.class);
        if (model == null) {
            Logger.warn(TAG, "onMessage,MessageOnModel null");
            return;
        }

        int type = model.getType();
        String msg = model.getMsg();
        try {
            onGatewayMessage(type, msg);
        } catch (Exception e) {
            Logger.error(TAG, "onMessage", e);
        }
    }

    /**
     * An empty queue is stored as an empty string, which initNotSendNotification treats as blank
     * and skips.
     */
    public void restoreNotSendNotify() {
        if (listNotSend != null && listNotSend.size() > 0) {
            String content = JsonHelper.toJson(listNotSend);
            if (!TextUtils.isEmpty(content)) {
                PrefsUtils.put(context, "NOTIFICATION_NOT_SEND", content);
            } else {
                PrefsUtils.put(context, "NOTIFICATION_NOT_SEND", "");
            }
        } else {
            PrefsUtils.put(context, "NOTIFICATION_NOT_SEND", "");
        }
    }

    /**
     * 把list数据保存到sp
     */
    private void restoreIdsData() {
        List<NotificationIdModel> list = new ArrayList<NotificationIdModel>();
        if (listId != null && listId.size() > 0) {
            for (int id : listId) {
                NotificationIdModel notificationIdModel = new NotificationIdModel();
                notificationIdModel.setId(id);
                list.add(notificationIdModel);
            }
        }
        if (list != null && list.size() > 0) {
            String content = JsonHelper.toJson(list);
            if (!TextUtils.isEmpty(content)) {
                PrefsUtils.put(context, "NOTIFICATION_IDS", content);
            } else {
                PrefsUtils.put(context, "NOTIFICATION_IDS", "");
            }
        } else {
            PrefsUtils.put(context, "NOTIFICATION_IDS", "");
        }
    }

    /**
     * Unlisted types are ignored. Type 2 is a room broadcast. Type 3 sets stream protocols. Type
     * 11 is a room broadcast with text. Type 12 is only logged.
     */
    public void onGatewayMessage(int type, String msg) {
        switch (type) {
            case 2:
                Logger.info(TAG, "TYPE_BROAD_CAST; " + msg);
                try {
                    JSONObject obj = new JSONObject(msg);
                    LiveItemModel room = LiveItemModel.fromJson(obj);
                    if (room != null) {
                        // Each creator is counted once. For example, ids [5, 8] plus creator 9
                        // give [5, 8, 9] and a count of 3. A repeat of creator 8 keeps the count
                        // at 2.
                        if (!listId.contains(room.liveCreator.id)) {
                            listId.add(room.liveCreator.id);
                        }
                        int count = listId.size();
                        // With more than two creators, each single notification is cancelled and
                        // one merged notification is shown, counting the other creators. With ids
                        // [5, 8, 9], ids 5, 8 and 9 are cancelled and 2 is passed.
                        if (count > 2) {
                            FlyBirNotification flyBirNotification = new FlyBirNotification(context);
                            for (Integer id : listId) {
                                flyBirNotification.cancelNotification(id);
                            }
                            flyBirNotification.showMergeNotification(room, count - 1);
                            restoreIdsData();
                            return;
                        } else {
                            FlyBirNotification flyBirNotification = new FlyBirNotification(context);
                            // At two creators or fewer, an event with code 111 carries the room
                            // before the single notification is shown.
                            EventBus.getDefault().post(new BaseEvent(111, room));
                            flyBirNotification.notifyBroadCast(room);
                            restoreIdsData();
                            return;
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "onMessage", e);
                }
                break;
            case 3:
                try {
                    if (msg != null) {
                        JSONObject obj = new JSONObject(msg);
                        int roomId = obj.getInt("uid");
                        // A uid of -1 applies to every user; any other uid must match the current
                        // user. An empty proto array leaves the protocols unchanged.
                        if (roomId == ApiToken.getCurrentUser().id || roomId == -1) {
                            JSONArray array = obj.getJSONArray("proto");
                            if (array.length() > 0) {
                                String[] protos = new String[array.length()];
                                for (int i = 0; i < protos.length; i++) {
                                    protos[i] = array.getString(i);
                                }
                                StreamServerRouter.getInstance().setProtocols(protos);
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "onGatewayMessage->TYPE_FORCE_PLAY_PROTOCOL", e);
                }
                break;
            case 12:
                Logger.info(TAG, "TYPE_BROAD_CAST; " + msg);
                break;
            case 11:
                Logger.info(TAG, "TYPE_BROAD_CAST; " + msg);
                try {

                    JSONObject obj = new JSONObject(msg);
                    LiveItemModel room = LiveItemModel.fromJson(obj);
                    if (room != null) {
                        // Both action and text are required, and a missing key throws and is
                        // logged. Action 0 and action 1 choose different notification calls, and
                        // any other value shows nothing. Unlike type 2, this case does not touch
                        // listId.
                        int action = obj.getInt("action");
                        String text = obj.getString("text");

                        FlyBirNotification flyBirNotification = new FlyBirNotification(context);
                        if (action == 0) {
                            flyBirNotification.notifyBroadCastMessage(room, text);
                        } else if (action == 1) {
                            flyBirNotification.notifyBroadCast(room, text);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "onMessage", e);
                }
                break;
        }
    }

    /**
     * Holder for one id, used to read and write the stored id array.
     */
    private class NotificationIdModel {

        int id;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }
    }
}
