/*
 * Fetches a JSON document of server addresses once and answers later lookups from it, falling back
 * to addresses built from Consts while it is absent. load sends the request through
 * ApiRequestQueue, guarded by a loading flag. A reply with dm_error 0 becomes config, updates the
 * two share formats and posts the event. Any other reply, or a network error, only clears the
 * flag, leaving isReady false so the next load tries again. All getters read config and return
 * null or the fallback until it arrives.
 */
package media.itsme.common.api;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import de.greenrobot.event.EventBus;
import media.itsme.common.Consts;
import media.itsme.common.event.BaseEvent;

/**
 * The addresses the server hands out from config/urls: API and file bases, IM gateway and room
 * groups, web pages by key and share links. Posts BaseEvent(3) each time they are loaded.
 */
public class ApiUrlManager {
    private static final ApiUrlManager instance = new ApiUrlManager();
    /** String.format(fmt, int creatorUid, String liveId, int sharerUid). */
    public static String LIVE_SHARE_URL_FORMAT = "";
    /** String.format(fmt, int creatorUid): the creator's page. */
    public static String TWITTER_SHARE_URL_FORMAT = "";

    public static class ApiAddress {
        public String host;
        public int port;
    }

    private JSONObject config;
    private boolean loading;

    public static ApiUrlManager getInstance() {
        return instance;
    }

    public boolean isReady() {
        return config != null;
    }

    /** Fetches the addresses once; does nothing when they are loaded or on their way. */
    public void load() {
        if (isReady() || loading) {
            return;
        }
        loading = true;
        String url = "http://" + Consts.host + Consts.apiPath + "/config/urls";
        ApiRequestQueue.add(new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Cleared before the check so that a rejected reply still allows another attempt.
                loading = false;
                if (response.optInt("dm_error", -1) == 0) {
                    JSONObject share = response.optJSONObject("share");
                    // Without a share object the previous formats stay; a missing key inside it
                    // sets that format to "".
                    if (share != null) {
                        LIVE_SHARE_URL_FORMAT = share.optString("live");
                        TWITTER_SHARE_URL_FORMAT = share.optString("creator");
                    }
                    config = response;
                    EventBus.getDefault().post(new BaseEvent(3));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading = false;
            }
        }));
    }

    public void reload() {
        // Clearing config first forces a new fetch; if a fetch is already running, load returns
        // and that running one supplies the result.
        config = null;
        load();
    }

    public boolean hasImAddress() {
        ApiAddress addr = getImAddress();
        return addr != null && !TextUtils.isEmpty(addr.host);
    }

    public ApiAddress getImAddress() {
        return config == null ? null : toAddress(config.optJSONObject("im"));
    }

    /** The IM server of a room group; null when the group is unknown. */
    public ApiAddress getApiAddress(int group) {
        JSONObject groups = config == null ? null : config.optJSONObject("groups");
        // Groups are keyed by their number as text, so group 2 is looked up under "2".
        return groups == null ? null : toAddress(groups.optJSONObject(String.valueOf(group)));
    }

    /** The RTMP server streams are published to; null when the server names none. */
    public ApiAddress getRtmpAddress() {
        return config == null ? null : toAddress(config.optJSONObject("rtmp"));
    }

    /** A web page by key (ABOUT_TERMS, USER_LEVEL, ...); null when the server names none. */
    public String getUrl(String key) {
        JSONObject urls = config == null ? null : config.optJSONObject("urls");
        // The null default makes a missing key return null rather than "".
        return urls == null ? null : urls.optString(key, null);
    }

    /** Base of every API path, ending in "/". */
    public String getApiBase() {
        String api = config == null ? "" : config.optString("api");
        // An absent or empty api entry, as before loading, gives the fallback built from
        // Consts.host and Consts.apiPath.
        return TextUtils.isEmpty(api) ? "http://" + Consts.host + Consts.apiPath + "/" : api;
    }

    /** Base of image and zip file names, ending in "/". */
    public String getImageBase() {
        String img = config == null ? "" : config.optString("img");
        return TextUtils.isEmpty(img) ? "http://" + Consts.host + "/files/" : img;
    }

    private static ApiAddress toAddress(JSONObject json) {
        if (json == null) {
            return null;
        }
        ApiAddress addr = new ApiAddress();
        // Missing fields give host "" and port 0; hasImAddress treats an empty host as no address.
        addr.host = json.optString("host");
        addr.port = json.optInt("port");
        return addr;
    }
}
