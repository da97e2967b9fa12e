/*
 * Every endpoint method comes down to call. call drops null parameters and puts the rest in the
 * query string for GET or in a form body for POST. It then adds the common parameters to the URL
 * and hands an ApiRequest to the shared queue. ApiRequest parses the reply as JSON; on success its
 * optional Hook updates the stored session state before the caller's onResponse runs, and a reply
 * that is not JSON counts as an error. Many public methods are other names that forward to another
 * method with the same arguments. init(Context) sets up the token, queue and address list that
 * every request uses.
 */
package media.itsme.common.api;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.braletro.tookkit.security.HashUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import de.greenrobot.event.EventBus;
import media.itsme.common.Consts;
import media.itsme.common.event.BaseEvent;

/**
 * Every call to the backend. Each request carries the session and device params
 * (ApiUrlBuilder); every JSON reply reaches onResponse on the main thread whatever its dm_error,
 * onErrorResponse gets transport failures (HTTP status, or -1). Callbacks may be null.
 */
public final class ApiClient {

    /**
     * For each request that is not cancelled, exactly one of the two methods runs.
     */
    public interface ApiCallback {
        void onResponse(JSONObject response);

        void onErrorResponse(int statusCode, String message);
    }

    /**
     * Returned by a few methods. After cancel, neither the hook nor the callback runs.
     */
    public interface ApiRequestHandle {
        void cancel();
    }

    /** What the client itself does with a reply before the caller sees it. */
    private interface Hook {
        void apply(JSONObject json);
    }

    /** Wealth replies: keep the balance in ApiToken and tell the screens (event 107). */
    private static final Hook WEALTH = new Hook() {
        @Override
        public void apply(JSONObject json) {
            // A reply with no dm_error reads as -1, and one with no gold is skipped, so only a
            // successful reply that carries a balance changes it.
            if (json.optInt("dm_error", -1) == 0 && json.has("gold")) {
                ApiToken.getInstance().setGold(json.optInt("gold"));
                EventBus.getDefault().post(new BaseEvent(107));
            }
        }
    };

    /** Uploaded portrait: the current user's portrait becomes the stored file name. */
    private static final Hook PORTRAIT = new Hook() {
        @Override
        public void apply(JSONObject json) {
            // Acts only when dm_error is 0 and info exists: the token's and the user object's
            // portrait both change, then saveUser persists them.
            JSONObject info = json.optJSONObject("info");
            if (json.optInt("dm_error", -1) == 0 && info != null) {
                String name = info.optString("file_name");
                ApiToken.getInstance().portrait = name;
                ApiToken.getUser().portrait = name;
                ApiToken.getInstance().saveUser();
            }
        }
    };

    /** The gold the login granted, for MainActivityController to announce when MainActivity opens. */
    private static final Hook LOGIN_GOLD = new Hook() {
        @Override
        public void apply(JSONObject json) {
            // Runs whatever dm_error says. A reply without login_gold sets the amount to 0, so
            // nothing from an earlier login carries over.
            ApiToken.getInstance().setLoginGold(json.optInt("login_gold", 0));
        }
    };

    private static final int GET = Request.Method.GET;
    private static final int POST = Request.Method.POST;
    /**
     * Form encoding is used for every request except the portrait upload and the feedback.
     */
    private static final String FORM = "application/x-www-form-urlencoded; charset=UTF-8";

    /** Starts the queue and the address load. The JVM property itsme.host (host:port) replaces Consts.host. */
    public static void init(Context context) {
        // Read first, so the override is already in Consts.host before the token, queue and
        // addresses load.
        String host = System.getProperty("itsme.host");
        if (!TextUtils.isEmpty(host)) {
            Consts.host = host;
        }
        ApiToken.load(context);
        ApiRequestQueue.init(context);
        ApiUrlManager.getInstance().load();
    }

    /**
     * Reloads only the address list, reusing the queue and token from init(Context).
     */
    public static void init() {
        ApiUrlManager.getInstance().load();
    }

    /**
     * Unlike the other two inits, this one is a request: a GET of user/init with no extra params.
     */
    public static void init(ApiCallback cb) {
        call(GET, "user/init", null, cb, null);
    }

    // ---- login and account ----

    public static void login(Map params, ApiCallback cb) {
        // LOGIN_GOLD stores the granted gold before cb runs.
        call(POST, "user/login", params, cb, LOGIN_GOLD);
    }

    public static void loginAsGuest(ApiCallback cb) {
        // Sends no params beyond the common ones added to every URL.
        call(POST, "user/guest_login", null, cb, null);
    }

    /** Takes the raw password and sends it derived as the email login does. */
    public static void register(String pass, String email, String nick, ApiCallback cb) {
        // A null pass stays null after derive and is dropped from the body, like any other null
        // field.
        call(POST, "user/register", map("email", email, "pass", derive(pass), "nick", nick), cb, null);
    }

    /**
     * Sends only the email.
     */
    public static void requestVerificationCode(String email, ApiCallback cb) {
        call(POST, "user/verify_code", map("email", email), cb, null);
    }

    public static void sendVerificationCode(String email, ApiCallback cb) {
        // Same request as requestVerificationCode.
        requestVerificationCode(email, cb);
    }

    public static void resetPassword(String email, String pass, String code, ApiCallback cb) {
        call(POST, "user/reset_password", map("email", email, "pass", pass, "code", code), cb, null);
    }

    /**
     * pass is derived the same way as in register.
     */
    public static void checkEmail(String pass, String email, ApiCallback cb) {
        call(POST, "user/check_email", map("email", email, "pass", derive(pass)), cb, null);
    }

    /** rawPassword: token is a typed password, sent derived as the email login does. */
    public static void bindAccount(String platform, String openid, String token, String extra, String appid,
                                   String secret, ApiCallback cb, boolean rawPassword) {
        call(POST, "account/bind", map("platform", platform, "openid", openid,
                "token", rawPassword ? derive(token) : token, "appid", appid, "secret", secret), cb, null);
    }

    /**
     * Same as bindAccount, argument for argument.
     */
    public static void connect(String platform, String openid, String token, String extra, String appid,
                               String secret, ApiCallback cb, boolean rawPassword) {
        bindAccount(platform, openid, token, extra, appid, secret, cb, rawPassword);
    }

    public static void unbindAccount(ApiCallback cb, String platform) {
        // A GET, so platform travels in the query string.
        call(GET, "account/unbind", map("platform", platform), cb, null);
    }

    public static void requestBindList(ApiCallback cb) {
        call(GET, "account/bindlist", null, cb, null);
    }

    public static void getConnectedAccounts(ApiCallback cb) {
        // Same request as requestBindList.
        requestBindList(cb);
    }

    public static void getConnectedAccountDetails(ApiCallback cb) {
        call(GET, "account/bind_details", null, cb, null);
    }

    /**
     * Sends uid as touid, unlike requestBindList, which names no user.
     */
    public static void getBindList(int uid, ApiCallback cb) {
        call(GET, "account/user_bindlist", map("touid", uid), cb, null);
    }

    /**
     * A GET, so the push token travels in the query string.
     */
    public static void sendToken(String token, ApiCallback cb) {
        call(GET, "user/push_token", map("token", token), cb, null);
    }

    // ---- profile ----

    public static void getUserInfo(int uid, ApiCallback cb) {
        call(GET, "user/info", map("touid", uid), cb, null);
    }

    /**
     * Returns a handle whose cancel drops the reply.
     */
    public static ApiRequestHandle updateNickname(String nick, String description, ApiCallback cb) {
        return call(POST, "user/update", map("nick", nick, "description", description), cb, null);
    }

    public static ApiRequestHandle updateProfile(String nick, String description, int gender, ApiCallback cb) {
        // Same endpoint as updateNickname, with gender added as a third field.
        return call(POST, "user/update", map("nick", nick, "description", description, "gender", gender), cb, null);
    }

    public static ApiRequestHandle updateUserInfo(String nick, String description, ApiCallback cb) {
        // Same request as updateNickname.
        return updateNickname(nick, description, cb);
    }

    /** Sends the image file as the body; the server answers the name it is stored under. */
    public static ApiRequestHandle uploadFile(String localPath, ApiCallback cb) {
        // The URL has no request params. getBody reads the file when Volley asks for the body, and
        // PORTRAIT stores the returned name.
        return send(new ApiRequest(POST, url(POST, "user/portrait", null), "image/jpeg", null, new File(localPath),
                cb, PORTRAIT));
    }

    public static void updateLocation(ApiCallback cb) {
        // The location comes from ApiToken.current() at call time, not from the caller; a null
        // location is dropped.
        call(GET, "user/location", map("location", ApiToken.current().location), cb, null);
    }

    public static void getUserStats(int uid, ApiCallback cb) {
        call(GET, "user/stats", map("touid", uid), cb, null);
    }

    public static void getNumRelations(int uid, ApiCallback cb) {
        call(GET, "user/numrelations", map("touid", uid), cb, null);
    }

    public static void getNumrelations(int uid, ApiCallback cb) {
        // Same request as getNumRelations.
        getNumRelations(uid, cb);
    }

    public static void getInout(int uid, ApiCallback cb) {
        call(GET, "user/inout", map("touid", uid), cb, null);
    }

    public static void queryInOut(int uid, ApiCallback cb) {
        // Same request as getInout.
        getInout(uid, cb);
    }

    public static void searchUser(String text, int start, int count, ApiCallback cb) {
        // The text is sent as q; start and count are sent as given.
        call(GET, "user/search", map("q", text, "start", start, "count", count), cb, null);
    }

    public static void requestRecommendUsers(Map params, ApiCallback cb) {
        // params go out as given once null entries are removed, with each value sent through
        // toString.
        call(GET, "user/recommend", params, cb, null);
    }

    // ---- relations and blacklist ----

    public static void follow(int uid, ApiCallback cb) {
        // This and the other relation and blacklist calls send the target user as touid in a GET.
        call(GET, "relation/follow", map("touid", uid), cb, null);
    }

    public static void unfollow(int uid, ApiCallback cb) {
        call(GET, "relation/unfollow", map("touid", uid), cb, null);
    }

    public static void getRelation(int uid, ApiCallback cb) {
        call(GET, "relation/get", map("touid", uid), cb, null);
    }

    public static void followUsers(String uids, ApiCallback cb) {
        // uids is passed through as one string, unlike getBlacklistState, which builds it from
        // ints.
        call(GET, "relation/follow_batch", map("uids", uids), cb, null);
    }

    public static void getFollowList(int uid, int start, int count, ApiCallback cb) {
        call(GET, "relation/followings", map("touid", uid, "start", start, "count", count), cb, null);
    }

    public static void getFansList(int uid, int start, int count, ApiCallback cb) {
        call(GET, "relation/fans", map("touid", uid, "start", start, "count", count), cb, null);
    }

    public static void addBlacklist(int uid, ApiCallback cb) {
        call(GET, "blacklist/add", map("touid", uid), cb, null);
    }

    public static void removeBlacklist(int uid, ApiCallback cb) {
        call(GET, "blacklist/remove", map("touid", uid), cb, null);
    }

    public static void removeFromBlackList(int uid, ApiCallback cb) {
        // Same request as removeBlacklist.
        removeBlacklist(uid, cb);
    }

    public static void getBlacklistState(int[] uids, ApiCallback cb) {
        // Example: {3, 7, 9} becomes 3,7,9, since the separator is added only once the builder
        // already holds text.
        StringBuilder csv = new StringBuilder();
        for (int uid : uids) {
            csv.append(csv.length() == 0 ? "" : ",").append(uid);
        }
        call(GET, "blacklist/state", map("uids", csv), cb, null);
    }

    public static void getBlackList(int uid, int start, int count, ApiCallback cb) {
        call(GET, "blacklist/list", map("touid", uid, "start", start, "count", count), cb, null);
    }

    // ---- live lists and hashtags ----

    public static void requestLiveList(ApiCallback cb) {
        // Fixed at 50 items.
        getHotList(50, cb);
    }

    public static void getHotList(int count, ApiCallback cb) {
        // count is the only request param.
        call(GET, "live/hot", map("count", count), cb, null);
    }

    public static void loadHomeCache(ApiCallback cb) {
        // Fixed at 10 items.
        getHotList(10, cb);
    }

    public static void requestHotTopList(int count, ApiCallback cb) {
        call(GET, "live/hot_top", map("count", count), cb, null);
    }

    public static void requestAdList(int uid, ApiCallback cb) {
        call(GET, "misc/ads", map("touid", uid), cb, null);
    }

    public static void requestRecordModules(ApiCallback cb) {
        call(GET, "record/modules", null, cb, null);
    }

    public static void liveList(int count, ApiCallback cb) {
        call(GET, "live/new", map("count", count), cb, null);
    }

    public static void requestNewLiveList(int count, ApiCallback cb) {
        liveList(count, cb);
    }

    public static void focusLiveList(ApiCallback cb) {
        call(GET, "live/focus", null, cb, null);
    }

    public static void liveRecordList(int start, ApiCallback cb) {
        // The page size is fixed at 50; only start varies.
        call(GET, "record/focus", map("start", start, "count", 50), cb, null);
    }

    public static void getHashTags(Map params, ApiCallback cb) {
        call(GET, "tag/list", params, cb, null);
    }

    public static void hashTagList(Map params, ApiCallback cb) {
        // Same request as getHashTags.
        getHashTags(params, cb);
    }

    public static void request(Map params, ApiCallback cb) {
        // Same request as getHashTags.
        getHashTags(params, cb);
    }

    public static void getHotHashTags(Map params, ApiCallback cb) {
        call(GET, "tag/hot", params, cb, null);
    }

    public static void liveTagSearchLive(Map params, ApiCallback cb) {
        call(GET, "live/tag_search", params, cb, null);
    }

    public static void liveTagSearchRecord(Map params, ApiCallback cb) {
        call(GET, "record/tag_search", params, cb, null);
    }

    public static void getLiveInfo(int uid, ApiCallback cb) {
        call(GET, "live/by_user", map("touid", uid), cb, null);
    }

    public static void getUserRecords(int uid, int start, int count, ApiCallback cb) {
        call(GET, "record/list", map("touid", uid, "start", start, "count", count), cb, null);
    }

    public static void getTopListStatus(ApiCallback cb) {
        call(GET, "app/toplist_status", null, cb, null);
    }

    public static void getQuickSpeech(Map params, ApiCallback cb) {
        call(GET, "misc/speech", params, cb, null);
    }

    public static void getSpeechList(Map params, ApiCallback cb) {
        // Same request as getQuickSpeech.
        getQuickSpeech(params, cb);
    }

    // ---- live room ----

    public static void requestPreLive(ApiCallback cb) {
        call(GET, "live/prepare", null, cb, null);
    }

    public static void reportLiveStart(String liveId, String name, String city, int release, ApiCallback cb) {
        // A POST, so liveid, name, city and release go in the form body.
        call(POST, "live/start", map("liveid", liveId, "name", name, "city", city, "release", release), cb, null);
    }

    public static void keepLive(String liveId, ApiCallback cb) {
        call(GET, "live/keepalive", map("liveid", liveId), cb, null);
    }

    public static void reportLiveStop(String liveId, ApiCallback cb) {
        call(GET, "live/stop", map("liveid", liveId), cb, null);
    }

    public static void reportStreamStatus(String liveId, int status, ApiCallback cb) {
        // status is sent as the int given.
        call(GET, "live/stream_status", map("liveid", liveId, "status", status), cb, null);
    }

    public static void queryLiveStatus(String liveId, ApiCallback cb) {
        call(GET, "live/status", map("liveid", liveId), cb, null);
    }

    public static void joinLive(int creatorUid, String liveId, boolean replay, ApiCallback cb) {
        // The replay flag is sent as 1 or 0.
        call(GET, "live/join", map("touid", creatorUid, "liveid", liveId, "replay", replay ? 1 : 0), cb, null);
    }

    public static void getRoomUsers(String liveId, int start, int count, ApiCallback cb) {
        call(GET, "live/users", map("liveid", liveId, "start", start, "count", count), cb, null);
    }

    public static void getReplayUsers(String liveId, int start, int count, ApiCallback cb) {
        call(GET, "record/users", map("liveid", liveId, "start", start, "count", count), cb, null);
    }

    public static void getLiveStats(String liveId, ApiCallback cb) {
        call(GET, "live/stats", map("liveid", liveId), cb, null);
    }

    public static void getManagerInfo(int hostUid, int roomId, String liveId, int qUid, ApiCallback cb) {
        // qUid is sent under the name q_id.
        call(GET, "room/manager_info", map("touid", hostUid, "roomid", roomId, "liveid", liveId, "q_id", qUid), cb, null);
    }

    public static void setAdmin(int uid, ApiCallback cb) {
        call(GET, "room/admin_set", map("touid", uid), cb, null);
    }

    public static void cancelAdmin(int uid, ApiCallback cb) {
        call(GET, "room/admin_cancel", map("touid", uid), cb, null);
    }

    public static void removeAdmin(int uid, ApiCallback cb) {
        // Same request as cancelAdmin.
        cancelAdmin(uid, cb);
    }

    public static void getManagerList(int hostUid, ApiCallback cb) {
        call(GET, "room/admin_list", map("touid", hostUid), cb, null);
    }

    public static void banTalk(String liveId, int uid, ApiCallback cb) {
        // Both the live and the target user are sent.
        call(GET, "room/ban_talk", map("liveid", liveId, "touid", uid), cb, null);
    }

    /** Fire and forget; withCommonParams adds the session and device params. */
    public static void reportStream(String url, boolean withCommonParams) {
        // url is used whole, not joined to the API base. With no callback and no hook, the reply
        // and any failure go unreported.
        send(new ApiRequest(GET, withCommonParams ? ApiUrlBuilder.appendCommonParams(url) : url, FORM, null, null,
                null, null));
    }

    public static void shareLiveRoom(String shareUrl, String platform, ApiCallback cb) {
        call(GET, "live/share", map("url", shareUrl, "platform", platform), cb, null);
    }

    public static void gainGoldForShare(String type, ApiCallback cb) {
        call(GET, "share/reward", map("type", type), cb, null);
    }

    public static void report(String uid, String liveId, String reasonId, String other, ApiCallback cb) {
        // uid is a String here and goes as touid; liveId goes as lid.
        call(POST, "report/add", map("touid", uid, "lid", liveId, "reason_id", reasonId, "other", other), cb, null);
    }

    // ---- gifts and coins ----

    public static void fetchGiftList(ApiCallback cb) {
        // No params beyond the common ones.
        call(GET, "gift/list", null, cb, null);
    }

    public static void getGiftList(ApiCallback cb) {
        // Same request as fetchGiftList.
        fetchGiftList(cb);
    }

    public static void requestBarrageGifts(ApiCallback cb) {
        call(GET, "gift/barrage", null, cb, null);
    }

    /** toUid 0 means the live's creator. */
    public static void sendGift(int toUid, int giftId, String liveId, int count, ApiCallback cb) {
        // Builds the same map the Map overload takes, so both end at gift/send with WEALTH.
        sendGift(map("touid", toUid, "gift_id", giftId, "live_id", liveId, "count", count), cb);
    }

    public static void sendGift(Map params, ApiCallback cb) {
        // WEALTH stores the new balance from the reply before cb runs.
        call(GET, "gift/send", params, cb, WEALTH);
    }

    public static void requestWealth(ApiCallback cb) {
        call(GET, "user/wealth", null, cb, WEALTH);
    }

    /**
     * Same request as requestWealth, WEALTH hook included.
     */
    public static void queryMoney(ApiCallback cb) {
        requestWealth(cb);
    }

    /**
     * Same request as requestWealth.
     */
    public static void getMoneyStatus(ApiCallback cb) {
        requestWealth(cb);
    }

    /**
     * Same request as requestWealth.
     */
    public static void requestAccountInfo(ApiCallback cb) {
        requestWealth(cb);
    }

    public static void requestContributors(int uid, int start, int count, ApiCallback cb) {
        call(GET, "gift/contributors", map("touid", uid, "start", start, "count", count), cb, null);
    }

    /**
     * Same request as requestContributors.
     */
    public static void getGiftContributors(int uid, int start, int count, ApiCallback cb) {
        requestContributors(uid, start, count, cb);
    }

    /**
     * Same request as requestContributors.
     */
    public static void getGiftContributions(int uid, int start, int count, ApiCallback cb) {
        requestContributors(uid, start, count, cb);
    }

    public static void requestHotGiftPackage(ApiCallback cb) {
        call(GET, "activity/hot_gift", null, cb, null);
    }

    public static void confirmHotGift(ApiCallback cb) {
        call(GET, "activity/hot_gift_confirm", null, cb, null);
    }

    public static void fetchActivityGift(ApiCallback cb) {
        call(GET, "activity/room_gift", null, cb, null);
    }

    // ---- recharge ----

    public static void requestProductList(ApiCallback cb, String platform, String packageName) {
        // packageName is sent as app.
        call(GET, "pay/products", map("platform", platform, "app", packageName), cb, null);
    }

    public static void deposit(String productId, int coins, String purchase, String signature, ApiCallback cb) {
        // purchase goes as data, and with the signature it travels in the form body.
        call(POST, "pay/google_deposit", map("product_id", productId, "coins", coins, "data", purchase,
                "signature", signature), cb, null);
    }

    public static void rechargeVnCard(String provider, String pin, String serial, ApiCallback cb) {
        // provider, pin and serial go in the POST body, not the URL.
        call(POST, "pay/vn_card", map("provider", provider, "pin", pin, "serial", serial), cb, null);
    }

    public static void checkDeposit(Map params, ApiCallback cb) {
        // params pass through dropNulls like any other map.
        call(GET, "pay/check_deposit", params, cb, null);
    }

    // ---- replays ----

    public static void deleteReplay(String id, ApiCallback cb) {
        call(GET, "record/delete", map("id", id), cb, null);
    }

    public static void deleteRecord(String id, ApiCallback cb) {
        // Same request as deleteReplay.
        deleteReplay(id, cb);
    }

    // ---- notifications ----

    public static void getNotifyStatus(int uid, ApiCallback cb) {
        call(GET, "notify/status", map("touid", uid), cb, null);
    }

    public static void setNotifySwitch(int status, ApiCallback cb) {
        // status is sent as the int given.
        call(GET, "notify/switch", map("status", status), cb, null);
    }

    /** The session goes with every request anyway; sid is the caller's own. */
    public static void getRecentNotifyUsers(String sid, int start, int count, ApiCallback cb) {
        call(GET, "notify/recent", map("start", start, "count", count), cb, null);
    }

    public static void enableNotify(int uid, ApiCallback cb) {
        call(GET, "notify/enable", map("touid", uid), cb, null);
    }

    public static void disableNotify(int uid, ApiCallback cb) {
        call(GET, "notify/disable", map("touid", uid), cb, null);
    }

    // ---- settings ----

    public static void sendFeedback(String jsonBody, ApiCallback cb) {
        // The only JSON body: the string is sent as given, UTF-8 encoded, with no request params.
        send(new ApiRequest(POST, url(POST, "feedback", null), "application/json; charset=UTF-8",
                bytes(jsonBody), null, cb, null));
    }

    public static void checkAppVersion(ApiCallback cb) {
        // No params beyond the common ones.
        call(GET, "app/version", null, cb, null);
    }

    // ---- transport ----

    private static ApiRequestHandle call(int method, String path, Map params, ApiCallback cb, Hook hook) {
        // Null params become an empty map, so p is never null below.
        Map<String, String> p = dropNulls(params);
        // A POST keeps its params in the body, and the URL then carries only the common params. A
        // GET sends no body.
        byte[] body = method == POST ? bytes(ApiUrlBuilder.toQueryString(p)) : null;
        return send(new ApiRequest(method, url(method, path, p), FORM, body, null, cb, hook));
    }

    private static String url(int method, String path, Map<String, String> params) {
        // The base is read on each call, so an address reload by init changes only later requests.
        String url = ApiUrlManager.getInstance().getApiBase() + path;
        if (method == GET && params != null) {
            // Example: a GET of user/info with touid 5 gets touid in its query before the common
            // params are appended.
            url = ApiUrlBuilder.appendParams(url, ApiUrlBuilder.toQueryString(params));
        }
        return ApiUrlBuilder.appendCommonParams(url);
    }

    private static ApiRequestHandle send(final ApiRequest request) {
        // Callers retry themselves, so Volley does not.
        request.setRetryPolicy(new DefaultRetryPolicy(Consts.connectTimeout, 0, 1f));
        // Replies are never served from Volley's cache, so each call reaches the server.
        request.setShouldCache(false);
        ApiRequestQueue.add(request);
        return new ApiRequestHandle() {
            @Override
            public void cancel() {
                // Volley delivers nothing for a cancelled request, so neither the hook nor the
                // callback runs afterwards.
                request.cancel();
            }
        };
    }

    private static String derive(String pass) {
        // Hashes twice, appending a fixed suffix to the first digest. A null stays null, so the
        // field is dropped.
        return pass == null ? null : HashUtil.hash(HashUtil.hash(pass) + "examplecorp");
    }

    private static Map<String, Object> map(Object... keyValues) {
        // LinkedHashMap keeps the params in the order written, and dropNulls keeps that order.
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        // Arguments alternate key and value. An odd count throws when the missing last value is
        // read, and a repeated key keeps the later value in the first key's place.
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    /** toQueryString cannot take null values. */
    private static Map<String, String> dropNulls(Map params) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (params != null) {
            for (Iterator it = params.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry e = (Map.Entry) it.next();
                // Entries with a null key or value are skipped. The rest are stringified, so ints
                // and a StringBuilder become text.
                if (e.getKey() != null && e.getValue() != null) {
                    m.put(e.getKey().toString(), e.getValue().toString());
                }
            }
        }
        return m;
    }

    private static byte[] bytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * One Volley request type serves all calls: the body, content type and optional file come from
     * the caller, and the hook and callback run on delivery.
     */
    private static class ApiRequest extends Request<JSONObject> {
        private final String contentType;
        /**
         * Form or JSON bytes, or null; not used when file is set.
         */
        private final byte[] body;
        /**
         * When set, getBody reads this file instead of using body.
         */
        private final File file;
        private final ApiCallback callback;
        private final Hook hook;

        ApiRequest(int method, String url, String contentType, byte[] body, File file, final ApiCallback callback,
                   Hook hook) {
            super(method, url, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (callback != null) {
                        // With no network response, as for a timeout, no connection or a reply
                        // that is not JSON, the status is -1.
                        int status = error.networkResponse != null ? error.networkResponse.statusCode : -1;
                        // The message is the VolleyError's string form, not the server's body.
                        callback.onErrorResponse(status, String.valueOf(error));
                    }
                }
            });
            this.contentType = contentType;
            this.body = body;
            this.file = file;
            this.callback = callback;
            this.hook = hook;
        }

        @Override
        public String getBodyContentType() {
            return contentType;
        }

        @Override
        public byte[] getBody() {
            // Without a file, the prepared bytes are returned as they are, null for a GET.
            if (file == null) {
                return body;
            }
            // The buffer is sized from the file's length, and read is looped because one call may
            // fill only part of it.
            byte[] data = new byte[(int) file.length()];
            InputStream in = null;
            try {
                in = new FileInputStream(file);
                int n = 0;
                while (n < data.length) {
                    int r = in.read(data, n, data.length - n);
                    if (r < 0) {
                        break;
                    }
                    n += r;
                }
            } catch (IOException e) {
                // A read failure sends an empty body instead of raising an error.
                return new byte[0];
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ignored) {
                }
            }
            return data;
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                // The charset comes from the Content-Type header, UTF-8 when none is given.
                String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                // Any JSON object counts as success here, whatever its dm_error; a parse failure
                // becomes a ParseError.
                return Response.success(new JSONObject(text), HttpHeaderParser.parseCacheHeaders(response));
            } catch (Exception e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(JSONObject response) {
            // The hook runs first, so the callback already sees the updated ApiToken.
            if (hook != null) {
                hook.apply(response);
            }
            if (callback != null) {
                callback.onResponse(response);
            }
        }
    }
}
