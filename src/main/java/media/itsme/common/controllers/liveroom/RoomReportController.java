/*
 * Collects viewing and broadcasting statistics for one live room and turns them into analytics
 * events. The constructor records a start mark, and every later event computes elapsed time
 * against it and carries the session id it was given. Setter-style methods such as the socket,
 * buffer, battery and follower-count ones accumulate state in fields, which the end-of-session
 * reports later read. Each report method fills a string map, in some cases saves it through
 * ProtocolUtils.saveCommonProtocolEventsData, adds network, module and position keys, and posts a
 * protobuf event to ProtocolClient.EVENTS_DATA. Most reports also read the shared
 * MainActivityController.itemModel and views of the room activity, so they skip silently once
 * either is null.
 */
package media.itsme.common.controllers.liveroom;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.braletro.tookkit.log.Logger;

import java.util.HashMap;
import java.util.Map;

import media.itsme.common.TurtleApplication;
import media.itsme.common.activity.base.ControllerBase;
import media.itsme.common.activity.room.RoomActivity;
import media.itsme.common.api.ApiClient;
import media.itsme.common.AppResources;
import media.itsme.common.config.BuildConfig;
import media.itsme.common.controllers.MainActivityController;
import media.itsme.common.proto.ProtocolClient;
import media.itsme.common.proto.ProtocolUtils;
import media.itsme.common.proto.message.StaticsProtobuf;
import media.itsme.common.utils.LocationHelper;
import media.itsme.common.utils.NetworkUtils;
import media.itsme.common.utils.PrefsUtils;

import org.json.JSONObject;

public class RoomReportController extends ControllerBase {
    public static final String TAG = "RoomReportController";
    /**
     * Cleared by gc and release; after that, every report that reads views or needs the activity
     * is skipped.
     */
    private RoomActivity _roomActivity;
    private int _moduleId;
    /**
     * Mode 0 gates the host-side live start and live end reports, and mode 2 is reported as
     * broadcast_type 0 in most events; stays 0 until initController runs.
     */
    private int _liveBroadcastMode = 0;
    private long _startTime = 0;    //进入直播间开始时间
    private long _sessionId = 0;
    private int _position = 0;      //位置Id
    private long _likeClickTime = 0;//用来判断是否是2次点击同时的时间差
    private int _likeCount = 0;     //点击赞的次数 (有时间差)
    private int _startFans = 0;     //直播开始关注我的数量
    private int _endFans = 0;       //直播结束 关注我的数量
    private long _socketConnTime = 0; //socket初始化connect时间
    /**
     * Sum of all bufferStart/bufferEnd intervals, sent unchanged as "buffer" in the broadcast-out
     * and live-end events.
     */
    private long bufferTime = 0; //播放缓冲Buffer的时间总数
    private long bufferStart = 0; //单次开始buffer的时间
    private int batteryLevelStart = 0;
    /**
     * Battery change since the first recorded level: a later reading minus the start reading, so a
     * drop from 80 to 65 stores -15.
     */
    private int batteryLevel = 0;

    /**
     * Stores the ProtocolUtils.getSessionId() value taken here as the start mark that all "time"
     * and "chatroom" values are measured from.
     */
    public RoomReportController(RoomActivity liveRoomRootView,long sessionId) {
        super(liveRoomRootView);
        _roomActivity = liveRoomRootView;
        _startTime = ProtocolUtils.getSessionId();
        _sessionId = sessionId;
    }

    @Override
    protected void gc() {
        _roomActivity = null;
    }

    public void release() {
        _roomActivity = null;
    }

    /**
     * Should run before any report, because module, position and mode default to 0 and mode 0 lets
     * the host-only live start and end reports send.
     */
    public void initController(int liveBroadcastMode, int moduleId, int position) {
        _liveBroadcastMode = liveBroadcastMode;
        _moduleId = moduleId;
        _position = position;
    }

    /**
     * Keeps only the first connection time; later calls are ignored, so reconnects do not move the
     * "chatroom" value.
     */
    public void setSocketConnTime() {
        if( _socketConnTime == 0 ) {
            _socketConnTime = System.currentTimeMillis();
        }
    }
    /**
     * Each bufferEnd adds the time since the latest bufferStart, so calls must come in start/end
     * pairs or the added span is measured from an older start.
     */
    public void bufferStart() {
        bufferStart = System.currentTimeMillis();
    }
    public void bufferEnd() {
        bufferTime +=  System.currentTimeMillis()- bufferStart;
    }
    /**
     * Records only while no start level is stored, so a start reading of 0 leaves it open to being
     * set again by a later call.
     */
    public void setBatteryLevelStart(int mBattery) {
        if( batteryLevelStart == 0) {
            this.batteryLevelStart = mBattery;
        }
    }
    /**
     * Nothing changes until a non-zero start level exists; the difference overwrites batteryLevel
     * rather than adding to it.
     */
    public void consumptionBattery(int mBattery) {
        if( batteryLevelStart != 0) {
            batteryLevel = mBattery - batteryLevelStart;
        }
    }

    /**
     * Asynchronous: type 0 fills the follower count at broadcast start, any other type the count
     * at the end; errors leave the field unchanged.
     */
    public void queryNumrelations(int uid, final int type) {
        ApiClient.getNumRelations(uid, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                if( response != null ) {
                    if( type == 0) {
                        // optInt gives 0 when the key is missing, which the live-end report treats
                        // as "no end count".
                        _startFans = response.optInt("num_followers");
                    }
                    else {
                        _endFans = response.optInt("num_followers");
                    }
                }
            }

            @Override
            public void onErrorResponse(int statusCode, String str) {

            }
        });
    }
    /**
     * 保存直播间第一次进入点
     * @param liveSuccess 是否拉流成功
     */
    public void saveBroadcaseInProtocolData(boolean liveSuccess,String result) {
        // Any exception, including a missing view, is printed and the event is dropped.
        try{
            if( MainActivityController.itemModel != null && _roomActivity != null ) {
                TextView txt_usernum = (TextView) _roomActivity.findViewById(AppResources.IdRes.txt_usernum);
                // Text of the on-screen viewer count, used below in place of the model's
                // online_users when it is not empty.
                String usernum = txt_usernum.getText().toString();
                Logger.debug(TAG, "saveBroadcaseInProtocolData->liveSuccess:" + liveSuccess + "; result:" + result+"; usernum:"+usernum);
                Map<String,String> values = new HashMap<String, String>();

                values.put("from", "" + _moduleId);
                values.put("broadcast_id", "" + MainActivityController.itemModel.id);
                values.put("host_id", "" + MainActivityController.itemModel.liveCreator.id);
                values.put("broadcast_type", "1");  //直播间=1  回看=0
                // Mode 2 overrides the live default to "0".
                if( _liveBroadcastMode == 2) {
                    values.put("broadcast_type", "0");  //直播间=1  回看=0
                }
                values.put("out_people", "" + MainActivityController.itemModel.online_users);
                values.put("in_people", "" + MainActivityController.itemModel.online_users);
                values.put("result", result);
                // A successful pull replaces the given result string with "1".
                if( liveSuccess ) {
                    values.put("result","" + "1"); //success 1 failed 0
                }
                if( !TextUtils.isEmpty(usernum)) {
                    values.put("in_people", "" + usernum);
                }
                Long time = ProtocolUtils.getSessionId() - _startTime;
                values.put("time","" + (time));  //毫秒(startTime 与end Time差)

                // Saved under BROADCAST_IN before the keys below are added; those extra keys go
                // into the IN_BROADCAST event posted right after.
                ProtocolUtils.saveCommonProtocolEventsData(_sessionId, ProtocolUtils.BROADCAST_IN, values);
                values.put("net", "" + NetworkUtils.getNetworkType(TurtleApplication.getInstance().getApplicationContext()));
                values.put("module_id", "" + _moduleId);
                values.put("position_id", "" + _position);

                StaticsProtobuf.Event event = ProtocolUtils.getEvent(_sessionId, ProtocolUtils.IN_BROADCAST, ProtocolUtils.getSessionId(), ProtocolUtils.parseEventParameter(values));
                ProtocolClient.sendPostRequest(ProtocolClient.EVENTS_DATA, ProtocolUtils.getEventsData(event), null);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public void saveBroadcaseOutProtocolData(String result) {
        try{
            // Does not require the activity, so it can still report after release, as long as
            // itemModel is set.
            if( MainActivityController.itemModel != null ) {
                Logger.debug(TAG, "saveBroadcaseOutProtocolData-> result:" + result);

                Map<String,String> values = new HashMap<String, String>();

                values.put("from", "" + _moduleId);
                values.put("broadcast_id", "" + MainActivityController.itemModel.id);
                values.put("host_id", "" + MainActivityController.itemModel.liveCreator.id);
                values.put("broadcast_type", "1");  //直播间=1  回看=0
                if( _liveBroadcastMode == 2) {
                    values.put("broadcast_type", "0");
                }
                values.put("reason",result);
                // "-1" means no socket connection was recorded; otherwise it becomes the connect
                // time minus the start mark.
                values.put("chatroom", "-1");
                values.put("buffer", "" + bufferTime);
                values.put("battery", "" + batteryLevel);
                if( _socketConnTime != 0 ) {
                    values.put("chatroom", "" + (_socketConnTime - _startTime));
                }

                // Saved as BROADCAST_END first; network, module, position and elapsed time are
                // added afterwards for the posted OUT_BROADCAST event.
                ProtocolUtils.saveCommonProtocolEventsData(_sessionId, ProtocolUtils.BROADCAST_END, values);
                values.put("net", "" + NetworkUtils.getNetworkType(TurtleApplication.getInstance().getApplicationContext()));
                values.put("module_id", "" + _moduleId);
                values.put("position_id", "" + _position);

                Long time = (ProtocolUtils.getSessionId() - _startTime);
                values.put("time", "" + time);

                StaticsProtobuf.Event event = ProtocolUtils.getEvent(_sessionId, ProtocolUtils.OUT_BROADCAST, ProtocolUtils.getSessionId(), ProtocolUtils.parseEventParameter(values));
                ProtocolClient.sendPostRequest(ProtocolClient.EVENTS_DATA, ProtocolUtils.getEventsData(event), null);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 保存主播开播打点
     * @param liveSuccess 是否推流成功
     */
    public void saveLiveStartProtocolData(boolean liveSuccess,String result) {
        try{
            // Only mode 0 reports a live start; other modes do nothing here.
            if( _liveBroadcastMode == 0) {
                Logger.debug(TAG, "saveLiveStartProtocolData->liveSuccess:" + liveSuccess+ "; result:" + result);
                // Works on the shared static ProtocolUtils.liveStartMap, so nothing is sent unless
                // other code has filled it before this call.
                if( ProtocolUtils.liveStartMap != null && !ProtocolUtils.liveStartMap.isEmpty()) {
                    // A stored "time" is the start mark; without one, this controller's own start
                    // mark is used, and a non-numeric value throws and drops the event.
                    String time = ProtocolUtils.liveStartMap.get("time");
                    if( TextUtils.isEmpty(time) ) {
                        time = ""+_startTime;
                    }
                    // Replaces the stored start mark with the elapsed value, so the map must not
                    // be reused after this point without being refilled.
                    ProtocolUtils.liveStartMap.put("time", "" + (ProtocolUtils.getSessionId() - Long.valueOf(time)));
                    ProtocolUtils.liveStartMap.put("result",result);
                    if( liveSuccess ) {
                        ProtocolUtils.liveStartMap.put("result","" + "1"); //success 1 failed 0
                    }
                    // Location state: "-1" when the location switch pref is off, "0" when on but
                    // no location is known, "1" when a location string exists.
                    ProtocolUtils.liveStartMap.put("location", "-1");
                    Boolean mode = (Boolean) PrefsUtils.get(TurtleApplication.getInstance().getApplicationContext(), "KEY_LOCATION_SWITCH", false);
                    if (mode) {
                        ProtocolUtils.liveStartMap.put("location", "0");
                        if (!TextUtils.isEmpty(LocationHelper.getInstance().getLocation())) {
                            ProtocolUtils.liveStartMap.put("location", "1");
                        }
                    }

                    if( BuildConfig.isDebug) {
                        Log.i(TAG, "liveStartMap->"+ProtocolUtils.liveStartMap);
                    }
                    StaticsProtobuf.Event event = ProtocolUtils.getEvent(_sessionId, ProtocolUtils.LIVE_START, ProtocolUtils.getSessionId(), ProtocolUtils.parseEventParameter(ProtocolUtils.liveStartMap));
                    ProtocolClient.sendPostRequest(ProtocolClient.EVENTS_DATA, ProtocolUtils.getEventsData(event), null);

                    // Clearing makes the report one-shot: a second call finds the map empty and
                    // sends nothing until it is filled again.
                    ProtocolUtils.liveStartMap.clear();
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 保存主播直播间结束
     * @param type 直播结束类型, 0 表示超时结束
     * @param view_num 进入直播间人数
     */
    public void saveLiveEndProtocolData(int gold_num, int view_num, int type, int likeCount, int commentCount, int bulletCount, int newFans, int startPoint) {
        try{
            // Like the live start report, only mode 0 sends a live end.
            if( _liveBroadcastMode == 0) {
                Logger.debug(TAG, "saveLiveEndProtocolData->gold_num:" + gold_num + "; view_num:" + view_num);

                Map<String,String> values = new HashMap<String, String>();
                values.put("type","1");
                values.put("reason", "1");
                // Any type other than 0 reports type and reason "1"; type 0 reports both as
                // "timeout".
                if( type == 0 ) {
                    values.put("type","timeout");
                    values.put("reason", "timeout");
                }
                // Reported in seconds by integer division, so 95,400 elapsed units become 95.
                values.put("time", "" + (ProtocolUtils.getSessionId() - _startTime)/1000);  //秒

                values.put("people","" + view_num);
                values.put("diamonds","" + 0);// 钻石

                values.put("like","" + likeCount);
                values.put("comment","" + commentCount);
                values.put("bullet","" + bulletCount);
                values.put("new_fans","" + newFans);

                values.put("buffer", "" + bufferTime);
                values.put("battery","" + batteryLevel);
                // A non-zero end follower count from queryNumrelations wins: start 120 and end 135
                // give 15, otherwise the newFans argument is used.
                if( _endFans != 0 ) {
                    values.put("new_fans","" + (_endFans - _startFans));
                }
                else {
                    values.put("new_fans","" + newFans);
                }
                values.put("chatroom","-1");
                if( _socketConnTime != 0 ) {
                    values.put("chatroom", "" + (_socketConnTime - _startTime));
                }

                // Without the activity, "diamonds" stays 0 from above.
                if( _roomActivity != null ) {
                    TextView txt_gold_count = (TextView) _roomActivity.findViewById(AppResources.IdRes.txt_gold_count);
                    String curPoint = txt_gold_count.getText().toString();
                    // Points gained during the broadcast: a displayed "1500" with startPoint 1200
                    // gives 300; non-numeric text throws and the whole event is lost.
                    int creditNum = Integer.valueOf(curPoint) - startPoint;
                    values.put("diamonds","" + creditNum);// 钻石
                }

                if( BuildConfig.isDebug) {
                    Log.i(TAG, "liveEndMap->"+values);
                }
                StaticsProtobuf.Event event = ProtocolUtils.getEvent(_sessionId, ProtocolUtils.LIVE_END, ProtocolUtils.getSessionId(), ProtocolUtils.parseEventParameter(values));
                ProtocolClient.sendPostRequest(ProtocolClient.EVENTS_DATA, ProtocolUtils.getEventsData(event), null);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Zero likes send nothing; otherwise the count and source module go through saveProtocolDatas,
     * which only saves LIKE data and does not post it.
     */
    public void saveLikeCountProtocolDatas(int likeCount) {
        if( likeCount != 0 ) {
            Map<String,String> values = new HashMap<String, String>();
            try{
                values.put("count",""+ likeCount);
                values.put("from",""+_moduleId);

                saveProtocolDatas(ProtocolUtils.LIKE, values);
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Call before the gold view shows the new value, because the previous value is read from that
     * view.
     */
    public void reportPoint(String point,int point_from) {
        try{
            if( MainActivityController.itemModel != null && _roomActivity != null ) {
                TextView txt_gold_count = (TextView) _roomActivity.findViewById(AppResources.IdRes.txt_gold_count);
                String oldPoint = txt_gold_count.getText().toString();

                Logger.debug(TAG, "oldPoint="+ oldPoint+ ";point="+ point+"; point_from="+ point_from);
                // 钻石数比之前少时上报
                if( Integer.valueOf(oldPoint) > Integer.valueOf(point)) {
                    Map<String,String> values = new HashMap<String, String>();

                    values.put("net",""+ NetworkUtils.getNetworkType(TurtleApplication.getInstance().getApplicationContext()));
                    values.put("module_id",""+_moduleId);
                    values.put("position_id",""+_position);
                    values.put("broadcast_id",""+ MainActivityController.itemModel.id);
                    // Unlike the other events, the raw mode number is sent here, not the 0/1
                    // live/replay mapping.
                    values.put("broadcast_type", "" + _liveBroadcastMode);
                    values.put("host_id",""+ MainActivityController.itemModel.liveCreator.id);
                    values.put("point_from","" + point_from);
                    values.put("point_pre", "" + oldPoint);
                    values.put("point_cur","" + point);

                    Long time = (ProtocolUtils.getSessionId() - _startTime);
                    values.put("time", "" + time);  //毫秒(startTime 与end Time差)

                    StaticsProtobuf.Event event = ProtocolUtils.getEvent(_sessionId, ProtocolUtils.POINT_MONITOR, ProtocolUtils.getSessionId(), ProtocolUtils.parseEventParameter(values));
                    ProtocolClient.sendPostRequest(ProtocolClient.EVENTS_DATA, ProtocolUtils.getEventsData(event), null);
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public void reportLike(int clickLikeCount) {
        try{
            Map<String,String> values = new HashMap<String, String>();
            // With no model or activity the click is neither counted nor reported.
            if( MainActivityController.itemModel != null && _roomActivity != null ) {
                // Clicks within 1000 of the last sent report only add to the count; the window
                // runs from that report, not from the latest click.
                if( _likeClickTime > 0 && (System.currentTimeMillis() - _likeClickTime ) < 1000 ) { //如果1秒内连续点击都能算1次
                    _likeCount++;
                    return;
                }

                // Example: a click at 0 sends count 1; clicks at 300 and 700 bring the count to 2;
                // a click at 1500 makes it 3, sends it, and resets it.
                _likeCount++;
                _likeClickTime = System.currentTimeMillis();
                values.put("net",""+ NetworkUtils.getNetworkType(TurtleApplication.getInstance().getApplicationContext()));
                values.put("module_id",""+_moduleId);
                values.put("position_id",""+_position);
                values.put("broadcast_id",""+ MainActivityController.itemModel.id);
                values.put("host_id",""+ MainActivityController.itemModel.liveCreator.id);
                values.put("broadcast_type","1");
                if( _liveBroadcastMode == 2) {
                    values.put("broadcast_type","0");
                }

                values.put("followed","0");
                View img_follow = (View)_roomActivity.findViewById(AppResources.IdRes.img_follow);
                // A visible follow button reports "1" here, while saveProtocolDatas reports "1"
                // only when the button is gone.
                if( img_follow.getVisibility() == View.VISIBLE ) {
                    values.put("followed","1");
                }

                values.put("liked","0");
                values.put("count",""+ _likeCount);

                // Overwrites the "0" put two lines above with the caller's click count.
                values.put("liked",""+clickLikeCount);
                Long time = ProtocolUtils.getSessionId() - _startTime;
                values.put("time","" + time);

                StaticsProtobuf.Event event = ProtocolUtils.getEvent(_sessionId, ProtocolUtils.LIKE, ProtocolUtils.getSessionId(), ProtocolUtils.parseEventParameter(values));
                ProtocolClient.sendPostRequest(ProtocolClient.EVENTS_DATA, ProtocolUtils.getEventsData(event), null);
                // Reset only after a send, so clicks swallowed by the window are carried into the
                // next report.
                _likeCount = 0;
            }

        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public void saveCommentProtocolDatas(boolean isbullet,int bulletCount,int commentCount) {
        Map<String,String> values = new HashMap<String, String>();
        values.put("is_bullet","0");
        if( isbullet ) {
            values.put("is_bullet","1");
        }

        // Runs even when the model or activity is missing, in which case saveProtocolDatas does
        // nothing; COMMENT is not in its post list, so this step only saves.
        saveProtocolDatas(ProtocolUtils.COMMENT, values);

        try{
            if( MainActivityController.itemModel != null && _roomActivity != null ) {
                // The same map is cleared and reused, so the keys written by saveProtocolDatas are
                // not part of the event built below.
                values.clear();
                values.put("net",""+ NetworkUtils.getNetworkType(TurtleApplication.getInstance().getApplicationContext()));
                values.put("module_id",""+_moduleId);
                values.put("position_id",""+_position);
                values.put("broadcast_id",""+ MainActivityController.itemModel.id);
                values.put("host_id",""+ MainActivityController.itemModel.liveCreator.id);
                values.put("broadcast_type","1");
                if( _liveBroadcastMode == 2) {
                    values.put("broadcast_type","0");
                }

                values.put("followed","0");
                View img_follow = (View)_roomActivity.findViewById(AppResources.IdRes.img_follow);
                if( img_follow.getVisibility() == View.VISIBLE ) {
                    values.put("followed","1");
                }

                values.put("liked","0");


                //comment和bullet分开打点
                String eventId = ProtocolUtils.COMMENT;
                // Bullets and comments are posted as separate event ids, each carrying only its
                // own counter.
                if ( isbullet ) {
                    values.put("bulleted","" + bulletCount);
                    eventId = ProtocolUtils.BULLET;
                }
                else {
                    values.put("commented", "" + commentCount);
                }
                Long time = ProtocolUtils.getSessionId() - _startTime;
                values.put("time","" + time);

                StaticsProtobuf.Event event = ProtocolUtils.getEvent(_sessionId, eventId, ProtocolUtils.getSessionId(), ProtocolUtils.parseEventParameter(values));
                ProtocolClient.sendPostRequest(ProtocolClient.EVENTS_DATA, ProtocolUtils.getEventsData(event), null);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 根据部分统计参数去达成变换统计data,并保存
     */
    public void saveProtocolDatas(String eventId,Map<String,String> values) {
        // Adds host, follow state, broadcast id, type and elapsed time to the caller's map in
        // place, creating a new map only when null is passed.
        try{
            if( MainActivityController.itemModel != null && _roomActivity != null ) {
                if( values == null ) {
                    values = new HashMap<String, String>();
                }
                values.put("host_id", "" + MainActivityController.itemModel.liveCreator.id);
                values.put("followed", "0");
                View img_follow = (View) _roomActivity.findViewById(AppResources.IdRes.img_follow);
                // Follow state comes from the follow button: gone means "1", any other visibility
                // "0".
                if (img_follow.getVisibility() == View.GONE) {
                    values.put("followed", "1");
                }

                values.put("broadcast_id", "" + MainActivityController.itemModel.id);
                values.put("broadcast_type", "1"); //0 = replay, 1 = live
                // Modes 0 and 1 count as live and every other mode as replay, so mode 2 gives "0"
                // as in the other methods.
                if (_liveBroadcastMode == 0
                        || _liveBroadcastMode == 1) {
                    values.put("broadcast_type", "1"); //0 = replay, 1 = live
                } else {
                    values.put("broadcast_type", "0"); //0 = replay, 1 = live
                }

                Long time = ProtocolUtils.getSessionId() - _startTime;
                values.put("time", "" + time);

                // Every event id is saved here; the immediate post below happens only for some
                // ids.
                ProtocolUtils.saveCommonProtocolEventsData(_sessionId, eventId, values);

                // Only FOLLOW and GIFT are also posted at once, with network, module and position
                // added; LIKE and COMMENT reach here through their callers and are only saved.
                if( eventId.equals(ProtocolUtils.FOLLOW) || eventId.equals(ProtocolUtils.GIFT)) {

                    values.put("net", "" + NetworkUtils.getNetworkType(TurtleApplication.getInstance().getApplicationContext()));
                    values.put("module_id", "" + _moduleId);
                    values.put("position_id", "" + _position);

                    StaticsProtobuf.Event event = ProtocolUtils.getEvent(_sessionId, eventId, ProtocolUtils.getSessionId(), ProtocolUtils.parseEventParameter(values));
                    ProtocolClient.sendPostRequest(ProtocolClient.EVENTS_DATA, ProtocolUtils.getEventsData(event), null);
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
}
