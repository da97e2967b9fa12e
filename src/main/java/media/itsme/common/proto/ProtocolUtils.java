/*
 * Builds the statistics protobuf messages that describe the app, device, system and user, wraps
 * events in them, and keeps them between uploads in two JSON cache files. Event and room-event
 * builders feed envelope builders, which stamp protocol_version, fresh Product, Device, System and
 * Identifier snapshots, and the shared static loginTimestamp. The save methods read the matching
 * cache file, merge the new event and write it back through FileUtils. The two cache getters read
 * the same files back and always delete them, so each read drains what was saved before. The
 * static fields are shared by every caller, with no locking in this class.
 */
package media.itsme.common.proto;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.braletro.tookkit.log.Logger;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import media.itsme.common.TurtleApplication;
import media.itsme.common.api.ApiToken;
import media.itsme.common.config.BuildConfig;
import media.itsme.common.proto.message.StaticsProtobuf;
import media.itsme.common.utils.FileUtils;
import media.itsme.common.utils.LocationHelper;
import media.itsme.common.utils.NetworkUtils;
import media.itsme.common.utils.ScreenUtils;

/**
 * Holds only static state and static methods, so every caller shares the cached PackageInfo,
 * loginTimestamp and the two cache files.
 */
public class ProtocolUtils {
    private static String TAG = "ProtocolUtils";
    /**
     * Package names checked with ScreenUtils.isPackageInstalled in getSystem to fill the Google
     * Play and Facebook install flags.
     */
    private static String googlepay_pkg = "com.android.vending";
    private static String facebook_pkg = "com.facebook.katana";

    /**
     * Keys looked up in the application's referral params map by getProduct; a key that is missing
     * leaves that field at "default".
     */
    private static String key_utm_source = "utm_source";
    private static String key_utm_medium = "utm_medium";
    private static String key_utm_campaign = "utm_campaign";

    /**
     * Stamped on every envelope built here, including envelopes rebuilt from cache when a user id
     * appears.
     */
    private static int protocol_version = 1;
    // separator between records in the user action cache file
    private static String fix = "#####";

    public static int module_id_follow = 1;  //关注
    public static int module_id_hot = 2;     //最热
    public static int module_id_new = 3;     //最新

    public static long pageSessionId = 0;
    /**
     * Copied into each envelope when it is built; a cached envelope whose login timestamp is 0
     * takes this value when it is rebuilt.
     */
    public static long loginTimestamp = 0;
    /**
     * Filled lazily by getProduct; it stays null if the lookup finds nothing, so the lookup is
     * tried again on the next call.
     */
    static PackageInfo appInfo = null;

    public static Map<String, String> liveStartMap = new HashMap<String, String>();

    public static String LOGIN_PAGE = "loginpage";
    public static String LOGIN = "login";
    public static String REGISTER = "register";
    public static String START = "start";

    public static String LIVE_CLICK = "live_click";
    public static String LIVE_EDICT = "live_edict";
    public static String LIVE_CLOSE = "live_close";
    public static String LIVE_START = "live_start";
    public static String LIVE_END = "live_end";
    public static String MODULE_IMPR = "module_impr";

    public static String SEARCH_PAGE = "searchepage";
    public static String SEARCH = "search";
    public static String SEARCH_CLICK = "search_click";
    public static String SEARCH_FOLLOW = "serach_follow";

    public static String BROADCAST_IN = "broadcast_in";
    public static String BROADCAST_END = "broadcast_end";
    public static String BROADCAST_END_FOLLOW = "broadcast_end_follow";
    public static String FOLLOW = "follow";
    public static String LIKE = "like";
    public static String COMMENT = "comment";
    public static String SHARE_CLICK = "share_click";
    public static String SHARE = "share";

    public static String GIFTBOX_CLICK = "giftbox_click";
    public static String GIFT_SEND = "gift_send";
    public static String GIFT_SEND_RESULT = "gift_send_result";

    public static String RECHARGE_PAGESHOW = "recharge_pageshow";
    public static String RECHARGE_CLICK = "recharge_click";

    public static String NOTIF_IMPR = "notif_impr";
    public static String NOTIF_CLICK = "notif_click";


    public static String IMPR_BROADCAST = "impr_broadcast";
    public static String CLICK_BROADCAST = "click_broadcast";
    public static String IN_BROADCAST = "in_broadcast";
    public static String BULLET = "bullet";
    /**
     * Holds the same text as SHARE, so events built from either constant carry the same id and
     * can't be told apart.
     */
    public static String SHARE_SUCCESS = "share";
    public static String GIFT = "gift";
    public static String OUT_BROADCAST = "out_broadcast";
    public static String POINT_MONITOR = "point_monitor";
    public static String AUTO_SHARE_SHOW = "autoshare_show";
    public static String AUTO_SHARE_CLICK = "autoshare_click";
    public static String ACCOUNT_CONNECT = "account_connect";

    public static String RECOMMENT_CLICK = "recommend_click";
    public static String SEARCH_HASHTAG_CLICK = "hashtagcloud_click";

    public static String QUICK_INPUT = "quickinput";
    public static String HASHTAG_CLICK = "hashtag_click";
    public static String WORLD_HOTTAG_CLICK = "worldhottag_click";
    public static String WORLD_HASHTAG_CLICK = "worldhashtag_click";


    public static String FB_CLICK = "fb_click";
    public static String FB_ADDFRIEND_CLICK = "addfriend_click";
    public static String FB_VIEWPAGE_CLICK = "fbviewpage_click";
    public static String TW_CLICK = "tw_click";
    public static String TW_FOLLOW_CLICK = "follow_click";
    public static String TW_VIEWPAGE_CLICK = "twviewpage_click";


    /**
     * Turns each map entry whose key is neither null nor empty into an EventParameter; entries
     * with such keys are dropped. A null or empty map gives an empty list, never null. The list
     * follows the map's key iteration order, which for a HashMap is not insertion order.
     */
    public static List<StaticsProtobuf.EventParameter> parseEventParameter(Map<String, String> map) {
        List<StaticsProtobuf.EventParameter> list = new ArrayList<StaticsProtobuf.EventParameter>();
        if (map != null && !map.isEmpty()) {
            Set<String> listKey = map.keySet();
            Iterator<String> iter = listKey.iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                if (!TextUtils.isEmpty(key)) {
                    StaticsProtobuf.EventParameter.Builder par = StaticsProtobuf.EventParameter.newBuilder();
                    par.setKey(key);
                    par.setValue(map.get(key));
                    StaticsProtobuf.EventParameter protoPar = par.build();
                    list.add(protoPar);
                }
            }
        }
        return list;
    }

    /**
     * Same conversion for integer values, which become text by string concatenation, e.g. 5
     * becomes "5" and a null value becomes "null".
     */
    public static List<StaticsProtobuf.EventParameter> parseEventParameterFromMap(Map<String, Integer> map) {
        List<StaticsProtobuf.EventParameter> list = new ArrayList<StaticsProtobuf.EventParameter>();
        if (map != null && !map.isEmpty()) {
            Set<String> listKey = map.keySet();
            Iterator<String> iter = listKey.iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                if (!TextUtils.isEmpty(key)) {
                    StaticsProtobuf.EventParameter.Builder par = StaticsProtobuf.EventParameter.newBuilder();
                    par.setKey(key);
                    par.setValue("" + map.get(key));
                    StaticsProtobuf.EventParameter protoPar = par.build();
                    list.add(protoPar);
                }
            }
        }
        return list;
    }

    /**
     * Same key filtering and null-map handling as parseEventParameter, but it builds
     * RoomEventParameter entries for room events.
     */
    public static List<StaticsProtobuf.RoomEventParameter> parseRoomEventParames(Map<String, String> map) {
        List<StaticsProtobuf.RoomEventParameter> list = new ArrayList<StaticsProtobuf.RoomEventParameter>();
        if (map != null && !map.isEmpty()) {
            Set<String> listKey = map.keySet();
            Iterator<String> iter = listKey.iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                if (!TextUtils.isEmpty(key)) {
                    StaticsProtobuf.RoomEventParameter.Builder par = StaticsProtobuf.RoomEventParameter.newBuilder();
                    par.setKey(key);
                    par.setValue(map.get(key));
                    StaticsProtobuf.RoomEventParameter protoPar = par.build();
                    list.add(protoPar);
                }
            }
        }
        return list;
    }

    /**
     * Version code and name are fixed literals, not read from the package; the package name comes
     * from the application. Install and update times come from the cached PackageInfo and are left
     * unset when it can't be found.
     */
    public static StaticsProtobuf.Product getProduct() {
        StaticsProtobuf.Product.Builder builder = StaticsProtobuf.Product.newBuilder();
        builder.setAppVersionCode(170012);
        builder.setAppVersionName("1.7.9");
        builder.setPackgeName(TurtleApplication.getInstance().getPackageName());
        // getInstalledApps walks every installed package, so its result is kept in appInfo to
        // avoid a rescan on each envelope.
        if (appInfo == null) {
            appInfo = getInstalledApps();
        }
        if (appInfo != null) {
            builder.setInstallTime(appInfo.firstInstallTime);
            builder.setUpdateTime(appInfo.lastUpdateTime);
        }


        // "default" stays in place unless referral params exist. A non-empty map replaces each
        // value whose key is present in it with a non-null value.
        builder.setUtmCampaign("default");
        builder.setUtmMedia("default");
        builder.setUtmSource("default");
        Map<String, String> paramsMap = TurtleApplication.getInstance().getReferralParams();
        if (paramsMap != null && !paramsMap.isEmpty()) {
            if (paramsMap.get(key_utm_campaign) != null) {
                builder.setUtmCampaign(paramsMap.get(key_utm_campaign));
            }
            if (paramsMap.get(key_utm_medium) != null) {
                builder.setUtmMedia(paramsMap.get(key_utm_medium));
            }
            if (paramsMap.get(key_utm_source) != null) {
                builder.setUtmSource(paramsMap.get(key_utm_source));
            }
        }
        return builder.build();
    }


    /**
     * Advertising and Android ids are always sent empty. The numeric user id becomes text, e.g. 0
     * becomes "0"; the cache code later parses this text and treats a value of 0 or less as having
     * no logged-in user.
     */
    public static StaticsProtobuf.Identifier getIdentifier() {
        StaticsProtobuf.Identifier.Builder ide = StaticsProtobuf.Identifier.newBuilder();
        ide.setAdvertisingId("");
        ide.setAndroidId("");
        ide.setImei(NetworkUtils.getImei(TurtleApplication.getInstance().getApplicationContext()));
        ide.setUserId(ApiToken.getUserId() + "");
        return ide.build();
    }


    /**
     * Gathers OS, locale, network, SIM and app-install facts from the application context.
     */
    public static StaticsProtobuf.System getSystem() {
        StaticsProtobuf.System.Builder sys = StaticsProtobuf.System.newBuilder();
        sys.setAndroidSdk(NetworkUtils.getAndroidSdkVersion());
        sys.setLanguage(LocationHelper.getInstance().getLanguageCode());
        sys.setCountryCode(NetworkUtils.getCountryCode(TurtleApplication.getInstance().getApplicationContext()));
        sys.setOsRelease(android.os.Build.VERSION.RELEASE);
        sys.setNetworkType(NetworkUtils.getNetworkState(TurtleApplication.getInstance().getApplicationContext()));
        sys.setSimOperator(NetworkUtils.getSimOperator(TurtleApplication.getInstance().getApplicationContext()));
        sys.setGoogleplayEnable(ScreenUtils.isPackageInstalled(TurtleApplication.getInstance().getApplicationContext(), googlepay_pkg));
        sys.setFbInstall(ScreenUtils.isPackageInstalled(TurtleApplication.getInstance().getApplicationContext(), facebook_pkg));
        // Both values are parsed with Integer.valueOf inside one try, so a non-numeric MCC throws
        // NumberFormatException before the MNC is set. The exception is caught and the message is
        // still built with neither field.
        try {
            sys.setMcc(Integer.valueOf(NetworkUtils.getMcc(TurtleApplication.getInstance().getApplicationContext())));
            sys.setMnc(Integer.valueOf(NetworkUtils.getMnc(TurtleApplication.getInstance().getApplicationContext())));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sys.build();
    }

    /**
     * NEON support and CPU family get defaults first, so they keep false and "" if reading CPU
     * info fails.
     */
    public static StaticsProtobuf.Device getDevice() {
        StaticsProtobuf.Device.Builder d = StaticsProtobuf.Device.newBuilder();
        d.setDeviceNumber(NetworkUtils.getDeviceNumber(TurtleApplication.getInstance().getApplicationContext()));
        d.setFormFactor(android.os.Build.MANUFACTURER);
        d.setNeonSupported(false);
        d.setCpuFamily("");
        d.setSupportedAbis("");
        d.setRamSize(NetworkUtils.getRamSize(TurtleApplication.getInstance().getApplicationContext()));
        d.setAvailableStorage(NetworkUtils.getAvailableStorage());
        d.setTotalStorage(NetworkUtils.getTotalStorage());
        d.setAvailableBattery(ScreenUtils.batteryLevel);
        d.setMacAddress(NetworkUtils.getMacAddress(TurtleApplication.getInstance().getApplicationContext()));
        int[] re = NetworkUtils.getResolutionRatio(TurtleApplication.getInstance().getApplicationContext());
        // The resolution array is read as width then height, e.g. {1080, 1920} gives "1080x1920".
        d.setResolutionRatio(re[0] + "x" + re[1]);

        try {
            // Index 2 is compared with "neon" before index 1 is read. With a two-element array,
            // index 2 throws first, so the CPU family also stays "". Any exception here is caught
            // and the other device fields are kept.
            String[] cpuInfo = NetworkUtils.getCpuInfo();
            if ("neon".equals(cpuInfo[2])) {
                d.setNeonSupported(true);
            }
            d.setCpuFamily(cpuInfo[1]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return d.build();
    }

    /**
     * Parameters that are null are skipped; a null or empty list gives an event with no
     * parameters.
     */
    public static StaticsProtobuf.Event getEvent(long session_id, String id, long time, List<StaticsProtobuf.EventParameter> list) {
        StaticsProtobuf.Event.Builder event = StaticsProtobuf.Event.newBuilder();
        event.setSessionId(session_id);
        event.setId(id);
        event.setTime(time);
        if (list != null && !list.isEmpty()) {
            for (StaticsProtobuf.EventParameter p : list) {
                if (p != null) {
                    event.addEventParameters(p);
                }
            }
        }
        return event.build();
    }

    /**
     * Single-parameter form; a null parameter gives an event with no parameters.
     */
    public static StaticsProtobuf.Event getEvent(long session_id, String id, long time, StaticsProtobuf.EventParameter list) {
        StaticsProtobuf.Event.Builder event = StaticsProtobuf.Event.newBuilder();
        event.setSessionId(session_id);
        event.setId(id);
        event.setTime(time);
        if (list != null) {
            event.addEventParameters(list);
        }
        return event.build();
    }

    /**
     * Copies the ids and time into a RoomEvent and appends the parameters in list order; a null or
     * empty list adds none.
     */
    public static StaticsProtobuf.RoomEvent getRoomEvent(int moudle_id, int position_id, int room_id, int broadcast_id, long time, String guid, List<StaticsProtobuf.RoomEventParameter> list) {
        StaticsProtobuf.RoomEvent.Builder event = StaticsProtobuf.RoomEvent.newBuilder();
        event.setBroadcastId(broadcast_id);
        event.setId(guid);
        event.setMoudleId(moudle_id);
        event.setPositionId(position_id);
        event.setRoomId(room_id);
        event.setTime(time);
        if (list != null && !list.isEmpty()) {
            for (StaticsProtobuf.RoomEventParameter p : list) {
                event.addRoomeventParameters(p);
            }
        }
        return event.build();
    }

    /**
     * Single-parameter form of getRoomEvent; a null parameter adds nothing.
     */
    public static StaticsProtobuf.RoomEvent getRoomEvent(int moudle_id, int position_id, int room_id, int broadcast_id, long time, String guid, StaticsProtobuf.RoomEventParameter list) {
        StaticsProtobuf.RoomEvent.Builder event = StaticsProtobuf.RoomEvent.newBuilder();
        event.setBroadcastId(broadcast_id);
        event.setId(guid);
        event.setMoudleId(moudle_id);
        event.setPositionId(position_id);
        event.setRoomId(room_id);
        event.setTime(time);
        if (list != null) {
            event.addRoomeventParameters(list);
        }
        return event.build();
    }

    /**
     * Wraps the events in a fresh envelope with current Product, Device, System and Identifier
     * snapshots. Any exception while building is printed and null is returned, so callers must
     * handle null.
     */
    public static StaticsProtobuf.EventsData getEventsData(List<StaticsProtobuf.Event> events) {
        StaticsProtobuf.EventsData dat = null;
        try {
            StaticsProtobuf.EventsData.Builder data = StaticsProtobuf.EventsData.newBuilder();
            data.setProtocolVersion(protocol_version);
            data.setProduct(getProduct());
            data.setDevice(getDevice());
            data.setSystem(getSystem());
            data.setIdentifier(getIdentifier());
            if (events != null && !events.isEmpty()) {
                for (StaticsProtobuf.Event event : events) {
                    data.addEvents(event);
                }
            }
            data.setLoginTimestamp(loginTimestamp);
            dat=data.build();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dat;
    }

    /**
     * Single-event envelope with the same snapshots; on any exception it returns null.
     */
    public static StaticsProtobuf.EventsData getEventsData(StaticsProtobuf.Event event) {
        StaticsProtobuf.EventsData dat = null;
        try {
            StaticsProtobuf.EventsData.Builder data = StaticsProtobuf.EventsData.newBuilder();
            data.setProtocolVersion(protocol_version);
            data.setProduct(getProduct());
            data.setDevice(getDevice());
            data.setSystem(getSystem());
            data.setIdentifier(getIdentifier());
            data.addEvents(event);
            data.setLoginTimestamp(loginTimestamp);
            dat = data.build();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return dat;
    }

    /**
     * Has no try block, so an exception from any snapshot builder reaches the caller. The
     * initiative flag is copied as given.
     */
    public static StaticsProtobuf.AppActiveData getAppActiveData(boolean is_initiative) {
        StaticsProtobuf.AppActiveData.Builder data = StaticsProtobuf.AppActiveData.newBuilder();
        data.setProtocolVersion(protocol_version);
        data.setIdentifier(getIdentifier());
        data.setDevice(getDevice());
        data.setProduct(getProduct());
        data.setSystem(getSystem());
        data.setIsInitiative(is_initiative);
        data.setLoginTimestamp(loginTimestamp);
        return data.build();
    }

    /**
     * The room session id marks the record; saveEventToUserActionData matches cached records by
     * this id to decide where a new room event goes.
     */
    public static StaticsProtobuf.UserActionData getUserActionData(long roomSessionId, List<StaticsProtobuf.RoomEvent> events) {
        StaticsProtobuf.UserActionData.Builder data = StaticsProtobuf.UserActionData.newBuilder();
        data.setProtocolVersion(protocol_version);
        data.setSystem(getSystem());
        data.setDevice(getDevice());
        data.setProduct(getProduct());
        data.setIdentifier(getIdentifier());
        data.setRoomSessionId(roomSessionId);
        if (events != null && !events.isEmpty()) {
            for (StaticsProtobuf.RoomEvent event : events) {
                data.addRoomevents(event);
            }
        }
        data.setLoginTimestamp(loginTimestamp);
        return data.build();
    }

    /**
     * Single-event form of getUserActionData with the same snapshots and room session id.
     */
    public static StaticsProtobuf.UserActionData getUserActionData(long roomSessionId, StaticsProtobuf.RoomEvent event) {
        StaticsProtobuf.UserActionData.Builder data = StaticsProtobuf.UserActionData.newBuilder();
        data.setProtocolVersion(protocol_version);
        data.setSystem(getSystem());
        data.setDevice(getDevice());
        data.setProduct(getProduct());
        data.setIdentifier(getIdentifier());
        data.setRoomSessionId(roomSessionId);
        data.addRoomevents(event);
        data.setLoginTimestamp(loginTimestamp);
        return data.build();
    }


    /**
     * The current wall-clock time in milliseconds serves as the session id, so two calls in the
     * same millisecond give the same id.
     */
    public static long getSessionId() {
        return System.currentTimeMillis();
    }

    /**
     * Scans all installed packages for the application's own package name and returns the first
     * match. It returns null when none matches or when the package manager throws.
     */
    public static PackageInfo getInstalledApps() {
        PackageInfo packageInfo = null;
        try {
            List<PackageInfo> packages = TurtleApplication.getInstance().getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_SIGNATURES);
            if (packages != null) {
                for (PackageInfo info : packages) {
                    if (info.packageName.equals(TurtleApplication.getInstance().getPackageName())) {
                        packageInfo = info;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageInfo;
    }

    /**
     * A null map is replaced, and a session id of 0 is replaced with the current time. The event
     * time comes from a separate clock read, so it can be a few milliseconds after that session
     * id.
     */
    public static void saveCommonProtocolEventsData(long sessionId, String type, Map<String, String> map) {
        if (map == null) {
            map = new HashMap<String, String>();
        }

        if (sessionId == 0) {
            sessionId = ProtocolUtils.getSessionId();
        }

        // Adds or overwrites the "net" key in the caller's own map, so a caller-supplied "net"
        // value is lost and the caller sees the added entry.
        map.put("net", "" + NetworkUtils.getNetworkState(TurtleApplication.getInstance().getApplicationContext()));
        List<StaticsProtobuf.EventParameter> list = ProtocolUtils.parseEventParameter(map);
        StaticsProtobuf.Event event = ProtocolUtils.getEvent(sessionId, type, ProtocolUtils.getSessionId(), list);
        saveEventToEventsData(event);
    }


    /**
     * Keeps a single EventsData envelope in the events cache file. If the file has content, it is
     * parsed from JSON and the event is appended to its list. Otherwise a new envelope is built
     * around the event. The result is serialized, passed through FileUtils.encode and written
     * back. An OutOfMemoryError from a large cache is caught and only triggers System.gc, so
     * nothing is written in that case.
     */
    public static void saveEventToEventsData(StaticsProtobuf.Event event) {
        try {
            String filename = ProtocolClient.EVENTS_DATA + ".txt";
            Gson g = new Gson();
            String data = FileUtils.readFile(filename);
            StaticsProtobuf.EventsData eventsData = null;
            if (!TextUtils.isEmpty(data)) {
                try {
                    eventsData = g.fromJson(data, StaticsProtobuf.EventsData.class);
                    eventsData.getEventsList().add(event);
                    // An empty user id counts as 0. For example, "" or "0" gives tmp 0, so if the
                    // user is now logged in the envelope is rebuilt; "123" gives 123 and the
                    // cached identifier is kept.
                    String userId = eventsData.getIdentifier().getUserId();
                    int tmp = 0;
                    if (!TextUtils.isEmpty(userId)) {
                        tmp = Integer.valueOf(userId);
                    }
                    if (ApiToken.getUserId() > 0 && tmp <= 0) {
                        // The rebuild replaces every snapshot with a current one but keeps the
                        // cached events and the cached login timestamp.
                        StaticsProtobuf.EventsData.Builder eventsData2 = StaticsProtobuf.EventsData.newBuilder();
                        eventsData2.setProtocolVersion(protocol_version);
                        eventsData2.setProduct(ProtocolUtils.getProduct());
                        eventsData2.setDevice(ProtocolUtils.getDevice());
                        eventsData2.setSystem(ProtocolUtils.getSystem());
                        eventsData2.setIdentifier(ProtocolUtils.getIdentifier());
                        eventsData2.addAllEvents(eventsData.getEventsList());
                        eventsData2.setLoginTimestamp(eventsData.getLoginTimestamp());
                        // A cached login timestamp of 0 is replaced with the current static value.
                        if (eventsData.getLoginTimestamp() == 0) {
                            eventsData2.setLoginTimestamp(loginTimestamp);
                        }
                        eventsData = eventsData2.build();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                eventsData = ProtocolUtils.getEventsData(event);
            }
            data = g.toJson(eventsData);
            if (BuildConfig.isDebug) {
                Logger.debug(TAG, "saveEventToEventsData->filename:" + filename + "; data:" + data);
            }
            FileUtils.writeFile(FileUtils.encode(data), filename);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            System.gc();
        }
    }


    /**
     * The user-action cache file holds one or more UserActionData JSON records joined by the
     * separator, one per room session. A new event is added to each record whose room session id
     * matches. If no record matches, a new record built around the event is added at the end. The
     * file is then rewritten encoded, and an OutOfMemoryError only triggers System.gc.
     */
    public static void saveEventToUserActionData(long roomSessionId, StaticsProtobuf.RoomEvent event) {
        try {
            String filename = ProtocolClient.USER_ACTION_DATA + ".txt";
            Gson g = new Gson();
            String data = FileUtils.readFile(filename);
            StaticsProtobuf.UserActionData eventsData = null;
            if (!TextUtils.isEmpty(data)) {
                if (data.contains(fix)) {
                    // String.split takes a regular expression, but the separator has no special
                    // characters, so it splits on the literal text and drops trailing empty
                    // pieces.
                    String eventsDatas[] = data.split(fix);
                    boolean isFind = false;
                    data = "";
                    for (int i = 0; i < eventsDatas.length; i++) {
                        eventsData = g.fromJson(eventsDatas[i], StaticsProtobuf.UserActionData.class);
                        if (eventsData.getRoomSessionId() == roomSessionId) {
                            eventsData.getRoomeventsList().add(event);
                            isFind = true;
                        }
                        // Each record is written back followed by a separator, ready for a new
                        // record to be appended.
                        data = data + g.toJson(eventsData) + fix;
                    }
                    // Example: records for sessions 1 and 2 and an event for session 3 give
                    // "A#####B#####" and then "A#####B#####C". If the event is for session 2, the
                    // result is "A#####B'#####", which the trim below turns into "A#####B'".
                    if (!isFind) {
                        data = data + g.toJson(ProtocolUtils.getUserActionData(roomSessionId, event));
                    }
                    // Removes the last separator only when nothing was appended after it, that is,
                    // when a matching record was found.
                    if (data.endsWith(fix)) {
                        data = data.substring(0, data.lastIndexOf(fix));
                    }

                } else {
                    // A file without a separator holds one record. It is updated in place if the
                    // session matches; otherwise the new record is added after a separator.
                    eventsData = g.fromJson(data, StaticsProtobuf.UserActionData.class);
                    if (eventsData.getRoomSessionId() == roomSessionId) {
                        eventsData.getRoomeventsList().add(event);
                        data = g.toJson(eventsData);
                    } else {
                        StaticsProtobuf.UserActionData eventsData1 = ProtocolUtils.getUserActionData(roomSessionId, event);
                        data = data + fix + g.toJson((eventsData1));
                    }
                }
            } else {
                // An empty or missing cache starts with a single record and no separator.
                eventsData = ProtocolUtils.getUserActionData(roomSessionId, event);
                data = g.toJson(eventsData);
            }
            if (BuildConfig.isDebug) {
                Logger.debug(TAG, "saveEventToUserActionData->filename:" + filename + "; data:" + data);
            }
            FileUtils.writeFile(FileUtils.encode(data), filename);

        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
        }

    }

    /**
     * Reads the single cached EventsData envelope and applies the same user-id rebuild as
     * saveEventToEventsData. It then deletes the file. An empty or unparsable file ends in a
     * caught exception and returns null. A failure after parsing returns the envelope as read.
     */
    public static StaticsProtobuf.EventsData getEventsDataCache() {
        String filename = ProtocolClient.EVENTS_DATA + ".txt";
        StaticsProtobuf.EventsData eventsData = null;
        try {
            String data = FileUtils.readFile(filename);
            if (BuildConfig.isDebug) {
                Logger.info(TAG, "获取  缓存文件=" + filename + "；缓存数据=" + data);
            }
            Gson g = new Gson();
            eventsData = g.fromJson(data, StaticsProtobuf.EventsData.class);

            String userId = eventsData.getIdentifier().getUserId();
            int tmp = 0;
            if (!TextUtils.isEmpty(userId)) {
                tmp = Integer.valueOf(userId);
            }
            if (ApiToken.getUserId() > 0 && tmp <= 0) {
                StaticsProtobuf.EventsData.Builder eventsData2 = StaticsProtobuf.EventsData.newBuilder();
                eventsData2.setProtocolVersion(protocol_version);
                eventsData2.setProduct(ProtocolUtils.getProduct());
                eventsData2.setDevice(ProtocolUtils.getDevice());
                eventsData2.setSystem(ProtocolUtils.getSystem());
                eventsData2.setIdentifier(ProtocolUtils.getIdentifier());
                eventsData2.addAllEvents(eventsData.getEventsList());
                eventsData2.setLoginTimestamp(eventsData.getLoginTimestamp());

                if (eventsData2.getLoginTimestamp() == 0) {
                    eventsData2.setLoginTimestamp(loginTimestamp);
                }
                eventsData = eventsData2.build();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
        }

        // Runs after success or failure alike, so each call drains the cache and an unreadable
        // cache is dropped rather than retried.
        FileUtils.deleteFile(filename);
        return eventsData;
    }

    /**
     * Returns every UserActionData record in the cache file, skipping records that parse to null,
     * then deletes the file. The result is never null: an empty file gives an empty list. An
     * exception part way through keeps the records parsed before it, and the file is still
     * deleted.
     */
    public static List<StaticsProtobuf.UserActionData> getUserActionDatasCache() {
        List<StaticsProtobuf.UserActionData> eventsDatas = new ArrayList<StaticsProtobuf.UserActionData>();
        String filename = ProtocolClient.USER_ACTION_DATA + ".txt";

        try {
            Gson g = new Gson();
            String data = FileUtils.readFile(filename);
            StaticsProtobuf.UserActionData eventsData = null;
            if (!TextUtils.isEmpty(data)) {

                // Mirrors the format written by saveEventToUserActionData: several records joined
                // by the separator, or a single bare record.
                if (data.contains(fix)) {

                    String eventsDatas_str[] = data.split(fix);

                    for (int i = 0; i < eventsDatas_str.length; i++) {
                        eventsData = g.fromJson(eventsDatas_str[i], StaticsProtobuf.UserActionData.class);
                        if (eventsData != null) {
                            eventsDatas.add(eventsData);
                        }
                    }
                } else {
                    eventsData = g.fromJson(data, StaticsProtobuf.UserActionData.class);
                    if (eventsData != null) {
                        eventsDatas.add(eventsData);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        FileUtils.deleteFile(filename);
        return eventsDatas;
    }


}
