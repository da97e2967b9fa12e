/*
 * Builds the query strings added to API requests: an optional login part (uid and sid from
 * ApiToken), then device, location, app, channel and referral pairs, and joins them onto a URL.
 * appendCommonParams calls getCommonParams, which calls getDeviceParams, and passes the result to
 * appendParams. Every value is read at call time, so a login or location change appears in the
 * next URL built.
 */
package media.itsme.common.api;

import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import com.braletro.tookkit.log.Logger;

import media.itsme.common.TurtleApplication;
import media.itsme.common.config.BuildConfig;
import media.itsme.common.utils.LocationHelper;
import media.itsme.common.utils.ScreenUtils;

public class ApiUrlBuilder{
    public static String getCommonParams(){
        StringBuilder sb = new StringBuilder();
        String sid = ApiToken.getToken();
        // The login part is added only when the token is non-empty. Example: token "ab c" and uid
        // 7 give "uid=7&sid=ab+c&" ahead of the device part.
        if (!TextUtils.isEmpty(sid)) {
            int uid = ApiToken.getUid();
            sb.append("uid=" + uid);
            sb.append("&sid=" + URLEncoder.encode(sid));
        }

        // The separator is needed only after a login part; with no token the result starts with
        // "ua=".
        if (sb.length() != 0) {
            sb.append("&");
        }
        String deviceParams = getDeviceParams();
        sb.append(deviceParams);

        return sb.toString();
    }

    public static String getDeviceParams() {
        // Each value is URL-encoded, while the fixed keys are ASCII and appended as they are.
        String deviceParams = "ua=" + URLEncoder.encode(ScreenUtils.userAgent)
                + "&devi=" + URLEncoder.encode(ScreenUtils.deviceId)
                + "&imei=" + URLEncoder.encode(ScreenUtils.imei)
                + "&imsi=" + URLEncoder.encode(ScreenUtils.imsi)
                + "&conn=" + URLEncoder.encode(ScreenUtils.connType)
                + "&osversion=" + URLEncoder.encode(ScreenUtils.osVersion)
                + "&lc=" + URLEncoder.encode(LocationHelper.getInstance().getLocation())
                + "&lang=" + URLEncoder.encode(LocationHelper.getInstance().getLanguageCode())
                + "&longitude=" + URLEncoder.encode(String.valueOf(LocationHelper.getInstance().getLongitude()))
                + "&latitude=" + URLEncoder.encode(String.valueOf(LocationHelper.getInstance().getLatitude()));

        deviceParams += "&ver=170012";
        deviceParams += "&os=" + URLEncoder.encode("android");
        deviceParams += "&app=" + URLEncoder.encode(String.valueOf(BuildConfig.packageName));

        String channel = TurtleApplication.getInstance().getChannelName();
        // 加渠道号
        deviceParams += "&channel=" + URLEncoder.encode(channel);
        deviceParams += "&proto=1.2";

        Map<String, String> referralParams = TurtleApplication.getInstance().getReferralParams();
        if(referralParams != null && !referralParams.isEmpty()) {
            // Referral pairs are appended in the map's key iteration order.
            Set<String> keys = referralParams.keySet();
            // Referral keys and values are URL-encoded before appending. Empty keys are skipped.
            for (String key : keys) {
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                // A null value is sent as the text "null" by String.valueOf.
                String val = referralParams.get(key);
                Logger.debug("ApiParam", "UtmParamsMap key->" + key + "; val->" + val);
                deviceParams += "&" + URLEncoder.encode(key) + "=" + URLEncoder.encode(String.valueOf(val));
            }
        }

        return deviceParams;
    }

    public static String appendParams(String url, String params) {
        if (TextUtils.isEmpty(params)) {
            return url;
        }

        StringBuilder sb = new StringBuilder(url);

        if (url.indexOf("?") > 0) {
            sb.append('&');
        } else {
            sb.append('?');
        }
        sb.append(params);
        url = sb.toString();

        return url;
    }


    public static String appendCommonParams(String url) {
        return appendParams(url, getCommonParams());
    }


    /**
     * Joins entries with '&' in key iteration order; keys are used as they are, and only each
     * value's toString is URL-encoded. Example: a map iterating a=1 then b="x y" gives
     * "a=1&b=x+y".
     */
    public static String toQueryString(Map params){
        StringBuilder sb = new StringBuilder();
        Iterator<String> it = params.keySet().iterator();
        while(it.hasNext()){
            String key = it.next();
            String value = params.get(key).toString();
            if(sb.length() > 0){
                sb.append("&");
            }
            sb.append(key + "=" + URLEncoder.encode(value));
        }
        return sb.toString();
    }
}
