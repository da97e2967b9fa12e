/*
 * Sends app analytics events (purchase, registration, login, level reached) to the AppsFlyer SDK
 * through one shared tracker instance. init must run first with the Application, since it starts
 * SDK tracking and attaches the device IMEI. Each track method always writes a log line, but sends
 * its event only when BuildConfig.isDebug is false. Events are sent with the application context
 * from TurtleApplication, not with a caller's context.
 */
package media.itsme.common.utils;

import android.app.Application;

import com.appsflyer.AppsFlyerLib;
import com.braletro.tookkit.log.Logger;

import java.util.HashMap;
import java.util.Map;

import media.itsme.common.TurtleApplication;
import media.itsme.common.api.ApiToken;
import media.itsme.common.config.BuildConfig;

public class AppsFlyerTracker {
    private static AppsFlyerTracker instance = null;

    /**
     * Synchronized lazy creation, so threads racing on first use still share one instance.
     */
    public static synchronized AppsFlyerTracker getInstance() {
        if (instance == null) {
            instance = new AppsFlyerTracker();
        }
        return instance;
    }

    public void init(Application application) {
        AppsFlyerLib.getInstance().startTracking(application, "YOUR_APPSFLYER_DEV_KEY");
        // The IMEI comes from NetworkUtils and is set after startTracking on the same AppsFlyerLib
        // singleton.
        AppsFlyerLib.getInstance().setImeiData(NetworkUtils.getImei(application.getApplicationContext()));
    }

    public void trackPurchase(String product_id, int gold) {
        Logger.printf("AppFlyerMgr", "recharge:%s,%d", product_id, gold);
        if (!BuildConfig.isDebug) {
            Map<String, Object> eventValue = new HashMap<String, Object>();
            // af_revenue carries the gold count as passed in, sent with a fixed USD currency and a
            // fixed content type.
            eventValue.put("af_revenue", gold);
            eventValue.put("af_content_type", "category_a");
            eventValue.put("af_content_id", product_id);
            eventValue.put("af_currency", "USD");
            AppsFlyerLib.getInstance().trackEvent(TurtleApplication.getInstance().getApplicationContext()
                    , "af_purchase", eventValue);
        }
    }

    public void trackRegistration(String type) {
        Logger.printf("AppFlyerMgr", "register:" + type);
        if (!BuildConfig.isDebug) {
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("af_registration_method", type);
            AppsFlyerLib.getInstance().trackEvent(TurtleApplication.getInstance().getApplicationContext(), "af_complete_registration", eventValue);
        }
    }

    public void trackLogin() {
        Logger.printf("AppFlyerMgr", "login");
        if (!BuildConfig.isDebug) {
            // The customer user id is set before the login event is sent, so that event and later
            // ones carry it; the empty-string concatenation turns the id into text.
            AppsFlyerLib.getInstance().setCustomerUserId("" + ApiToken.getUserId());
            Map<String, Object> eventValue = new HashMap<String, Object>();
            // The login event is sent with an empty value map.
            AppsFlyerLib.getInstance().trackEvent(TurtleApplication.getInstance().getApplicationContext(), "af_login", eventValue);
        }
    }

    public void trackLevel(int level) {
        Logger.printf("AppFlyerMgr", "level");
        if (!BuildConfig.isDebug) {
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("af_level", level);
            AppsFlyerLib.getInstance().trackEvent(TurtleApplication.getInstance().getApplicationContext(), "af_level_achieved", eventValue);
        }
    }
}
