/*
 * Captures install-referrer parameters once. On the install-referrer action, it URL-decodes the
 * "referrer" extra. Only when no UTM values were stored before, it splits the string into
 * key=value pairs, saves the five expected UTM keys to its own preferences file and to PrefsUtils,
 * and sends one analytics install event carrying the decoded referrer. The guard is what
 * retrieveReferralParams returns: work runs while that map is empty and stops once
 * storeReferralParams has written at least one expected key.
 */
package media.itsme.common.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.braletro.tookkit.log.Logger;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import media.itsme.common.utils.AnalyticsTracker;
import media.itsme.common.utils.PrefsUtils;

public class ReferralReceiver extends BroadcastReceiver {

    /**
     * This is the SharedPreferences file read and written only by storeReferralParams and
     * retrieveReferralParams, opened with mode 0 (private).
     */
    public static final String PREFS_FILE_NAME = "ReferralParamsFile";
    /**
     * Only these keys are persisted; any other referrer pairs are parsed and then dropped.
     */
    public static final String[] EXPECTED_PARAMETERS = {"utm_source", "utm_medium", "utm_campaign",
            "utm_term", "utm_content"};

    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            // Reading the bundle's keys forces it to load its contents. If reading or logging the
            // extras throws, the receiver returns before doing any work.
            Bundle extras = intent.getExtras();
            Logger.debug("ReferralReceiver", "ad extras=" + extras);
            if (extras != null){
                extras.containsKey(null);
            }
        }catch (Exception e){

            return;
        }
        Map<String, String> referralParams = new HashMap<String, String>();
        if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
            String referrer = intent.getStringExtra("referrer");
            if (referrer != null && referrer.length() != 0) {

                try{
                    // A malformed percent escape makes decode throw, which ends the handler before
                    // anything is stored or sent.
                    referrer = URLDecoder.decode(referrer, "UTF-8");
                }catch (Exception e){
                    return;
                }

                HashMap<String, String> utmMaps = (HashMap) retrieveReferralParams(context);
                // Stored values mean an earlier broadcast was already handled, so a repeat skips
                // both storing and the analytics event. A referrer with none of the expected keys
                // stores nothing, so the next broadcast is processed again.
                if (utmMaps.isEmpty()) {

                    try {
                        // The whole string is decoded before splitting, so an encoded & or =
                        // inside a value also acts as a separator. Example:
                        // "utm_source=a&utm_medium=&x" gives utm_source→"a" and utm_medium→"", and
                        // skips "x".
                        String[] referrerParam = referrer.split("&");
                        for (String param : referrerParam) {
                            // A pair without "=" is skipped; an empty value is kept as "".
                            String[] keyValue = param.split("=", -1);
                            if (keyValue.length < 2) {
                                continue;
                            }
                            Logger.debug("ReferralReceiver", "ad key=" + keyValue[0] + "; value=" + keyValue[1]);
                            // If a key appears more than once, its last value wins.
                            referralParams.put(keyValue[0], keyValue[1]);
                        }

                        //保存到sp
                        storeReferralParams(context, referralParams);


                        // Also copies each expected key that was found into PrefsUtils, under the
                        // same key name.
                        for (String str : EXPECTED_PARAMETERS) {

                            String value = referralParams.get(str);
                            if (value != null) {
                                PrefsUtils.put(context, str, value);
                            }

                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //发送统计事件
                    try {
                        Logger.debug("ReferralReceiver", "gaSendEvent referrer->" + referrer);
                        // This sits in its own try block, so the event is still sent when parsing
                        // above failed; the event value is 1.
                        AnalyticsTracker.getInstance().sendEvent("App安装", "install-from-googlepay", referrer, 1L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }

    /**
     * Writes only the expected keys present in referralParams; apply() saves them asynchronously.
     */
    public static void storeReferralParams(Context context, Map<String, String> referralParams) {
        SharedPreferences.Editor preferences = context.getSharedPreferences(PREFS_FILE_NAME, 0).edit();
        for (String str : EXPECTED_PARAMETERS) {
            String value = referralParams.get(str);
            if (value != null) {
                preferences.putString(str, value);
            }
        }
        preferences.apply();
    }

    /**
     * Builds a new map holding only the expected keys that have stored values; the map is empty
     * when nothing was stored.
     */
    public static Map<String, String> retrieveReferralParams(Context context) {
        Map<String, String> referralParams = new HashMap<String, String>();
        SharedPreferences preferences = context.getSharedPreferences(PREFS_FILE_NAME, 0);
        for (String str : EXPECTED_PARAMETERS) {
            String value = preferences.getString(str, null);
            if (value != null) {
                referralParams.put(str, value);
            }
        }
        return referralParams;
    }
}
