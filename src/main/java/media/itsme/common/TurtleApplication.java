/*
 * Application singleton that, on creation, sets crash-report keys, reads channel and build
 * metadata from the manifest, starts SDKs and managers, and binds TurtleService. The service
 * connection keeps the BraleTro API from the binder and forwards its status and message callbacks
 * to EventBus as BaseEvent with 301 and 302. It also posts BaseEvent 1 with true or false as the
 * binding comes and goes. instance is set in onCreate, so getInstance returns null before then and
 * requireInstance throws.
 */
package media.itsme.common;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.braletro.tookkit.MainHandler;
import com.braletro.tookkit.log.Logger;
import com.torvanix.IBraleTro;
import com.torvanix.IBraleTroEvent;
import com.kakao.auth.KakaoSDK;
import com.jalnovik.audio.AudioModule;
import com.vk.sdk.VKSdk;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import media.itsme.common.adapter.KakaoLoginConfig;
import media.itsme.common.api.ApiClient;
import media.itsme.common.config.BuildConfig;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.proto.ProtocolClient;
import media.itsme.common.receive.ReferralReceiver;
import media.itsme.common.services.BraleTroBinder;
import media.itsme.common.services.TurtleService;
import media.itsme.common.streamrouter.StreamSourceManager;
import media.itsme.common.tracking.Tracker;
import media.itsme.common.utils.AnalyticsTracker;
import media.itsme.common.utils.AppsFlyerTracker;
import media.itsme.common.utils.Analytics;
import media.itsme.common.utils.BuildConfigUtil;
import media.itsme.common.utils.CrashUtils;
import media.itsme.common.utils.DnsCache;
import media.itsme.common.utils.LocationHelper;
import media.itsme.common.utils.ScreenUtils;

public class TurtleApplication extends Application {
    private static TurtleApplication instance = null;
    /**
     * Empty until initMetaData reads CHANNEL_NAME, and reset to empty if that read throws; a
     * missing key leaves it null instead.
     */
    public String channelName = "";
    public boolean ready = false;
    /**
     * Becomes true only when a BraleTroBinder connects, and false again on disconnect.
     */
    protected boolean serviceBound = false;
    private IBraleTro braleTroApi;

    /**
     * Receives the asynchronous result of bindService in startService. Until onServiceConnected
     * runs, braleTroApi is null and serviceBound is false.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.d("TurtleApplication", "onServiceConnected,"+name);

            // Only a BraleTroBinder is accepted. Any other binder leaves serviceBound false and
            // posts no event.
            if (service instanceof BraleTroBinder) {
                BraleTroBinder api = (BraleTroBinder) service;
                serviceBound = true;
                braleTroApi = api.getBraleTroApi();
                // The status and message callbacks reach subscribers only through EventBus, while
                // SDK log text is only written to the log.
                braleTroApi.setEvent(new IBraleTroEvent() {
                    @Override
                    public void onStatus(int i) {
                        Logger.d("TurtleApplication", "onStatus,%d", i);
                        EventBus.getDefault().post(new BaseEvent(301, i));
                    }

                    @Override
                    public void onMessage(String s) {
                        Logger.d("TurtleApplication", "onMessage:%s", s);
                        EventBus.getDefault().post(new BaseEvent(302, s));
                    }

                    @Override
                    public void onSDKLog(String s) {
                        Logger.d("TurtleApplication", "onSDKLog:"+s);
                    }
                });

                // braleTroApi is assigned before this post, so a subscriber reacting to the true
                // event can call getBraleTro right away.
                EventBus.getDefault().post(new BaseEvent(1, true));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.d("TurtleApplication", "onServiceDisconnected");
            // braleTroApi is not cleared here, so getBraleTro still returns the last reference after
            // a disconnect.
            serviceBound = false;
            // Subscribers get the same event 1 as on connect, with false, and tell binding from
            // unbinding by the flag.
            EventBus.getDefault().post(new BaseEvent(1, false));
        }
    };

    /*************** lifecycle ****************/

    public static TurtleApplication getInstance() {
        return instance;
    }

    /**
     * Lets callers that cannot work without the application fail at once, before onCreate or when
     * the running Application is not this class.
     */
    public static TurtleApplication requireInstance() {
        if (instance == null) {
            throw new IllegalStateException("this application does not inherit GlobalApplication");
        }
        return instance;
    }

    public IBraleTro getBraleTro()
    {
        return braleTroApi;
    }
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can be
        // loaded by the time initSdks runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any init call, so code reached from the calls below can already use
        // getInstance.
        instance = this;
        CrashUtils.init(getApplicationContext());
        // The version code and name are literals, while BUILDER_VERSION starts from
        // BuildConfig.versionName and is set again in initMetaData when the build config defines
        // it.
        CrashUtils.setCustomKey("VERSION_CODE", String.valueOf(170012));
        CrashUtils.setCustomKey("VERSION_NAME", String.valueOf("1.7.9"));
        CrashUtils.setCustomKey("BUILDER_VERSION", BuildConfig.versionName);
        initSdks(getApplicationContext());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.w("TurtleApplication", "onLowMemory");
        CrashUtils.log("TurtleApplication onLowMemory");
    }

    protected void initSdks(Context context) {
        // Metadata is read right after the DNS cache, so the BuildConfig fields it sets are in
        // place before every later init call.
        DnsCache.getInstance().init();
        // init meta data
        initMetaData();

        ScreenUtils.init();
        VKSdk.initialize(this);
        // init facebook sdk
        FacebookSdk.sdkInitialize(context);

        // bindService is asynchronous, so the BraleTro API is not available yet when the rest of
        // initSdks runs.
        startService(context);

        ApiClient.init(context);

        AudioModule.init();
        LocationHelper.getInstance().init(context);

        MainHandler.init();
        StreamSourceManager.getInstance().init();
        initManagers();

        ProtocolClient.init(context);

        KakaoSDK.init(new KakaoLoginConfig());
    }

    /**
     * 设置channel和debug模式
     */
    private void initMetaData() {
        try {
            // Each line queries the application info again. metaData is null when the manifest has
            // no meta-data entries. That throws a NullPointerException, which the catch below
            // turns into an empty channelName.
            channelName = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("CHANNEL_NAME");
            String APP_ID = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("APP_ID");
            boolean debug = false;
            // When BUILD_DEBUG is absent the lookup gives null and debug stays false. A
            // non-Boolean value throws ClassCastException, and the catch then resets channelName
            // even though it was already read.
            if (BuildConfigUtil.getBuildConfigValue(this, "BUILD_DEBUG") != null) {
                debug = (Boolean) BuildConfigUtil.getBuildConfigValue(this, "BUILD_DEBUG");
            }
            if (BuildConfigUtil.getBuildConfigValue(this, "BUILDER_VERSION") != null) {
                BuildConfig.versionName = (String) BuildConfigUtil.getBuildConfigValue(this, "BUILDER_VERSION");
                CrashUtils.setCustomKey("BUILDER_VERSION", BuildConfig.versionName);
            }
            // An empty or missing APP_ID leaves BuildConfig.packageName as it was.
            if (!TextUtils.isEmpty(APP_ID)) {
                BuildConfig.packageName = APP_ID;
            }
            BuildConfig.isDebug = debug;
            Logger.i("TurtleApplication", "initMetaData channelName->" + channelName + "; debug->" + debug + "; BuildConfig.DEBUG->false; APP_ID->" + BuildConfig.packageName + "; BUILDER_VERSION->" + BuildConfig.versionName);
        } catch (Exception e) {
            e.printStackTrace();
            channelName = "";
            Logger.i("TurtleApplication", "initMetaData->error..");
        }
    }

    /**
     * 获取渠道号
     */
    public String getChannelName() {
        // Reads the manifest again only when the cached value is null or empty. A failure is
        // swallowed and that same null or empty value is returned, so callers must handle both.
        if (TextUtils.isEmpty(channelName)) {
            try {
                channelName = getPackageManager().getApplicationInfo(
                        getPackageName(), PackageManager.GET_META_DATA).metaData
                        .getString("CHANNEL_NAME");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return channelName;
    }

    /**
     * 获取推广参数
     */
    public Map<String, String> getReferralParams() {
        // Never returns null. The map is empty when no referral params are stored or retrieval
        // throws.
        Map<String, String> referralParams = new HashMap<>();
        try {
            Map<String, String> params = ReferralReceiver.retrieveReferralParams(getApplicationContext());
            if (null != params && !params.isEmpty()) {
                // When params exist, the result holds exactly the first three expected keys. Any
                // key absent from params maps to null, which HashMap allows.
                referralParams.put(ReferralReceiver.EXPECTED_PARAMETERS[0], params.get(ReferralReceiver.EXPECTED_PARAMETERS[0]));
                referralParams.put(ReferralReceiver.EXPECTED_PARAMETERS[1], params.get(ReferralReceiver.EXPECTED_PARAMETERS[1]));
                referralParams.put(ReferralReceiver.EXPECTED_PARAMETERS[2], params.get(ReferralReceiver.EXPECTED_PARAMETERS[2]));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return referralParams;
    }

    private void initManagers() {
        Tracker.init(getApplicationContext());
        AppsFlyerTracker.getInstance().init(this);
        AnalyticsTracker.getInstance().start();
        Analytics.getInstance().init(getApplicationContext());
    }

    public boolean isServiceBound() {
        // Reflects only the latest connection callback, so it is false both before the bind
        // completes and after a disconnect.
        return serviceBound;
    }

    public void startService(Context context) {
        Logger.d("TurtleApplication", "startService,in....");

        Intent intent = new Intent(context, TurtleService.class);
        // BIND_AUTO_CREATE creates TurtleService if it is not running. ret only tells whether the
        // bind request was accepted; the connection itself arrives later in onServiceConnected.
        boolean ret = context.bindService(intent, serviceConnection, BIND_AUTO_CREATE);

        Logger.d("TurtleApplication", "startService,%b,out..", ret);
    }
}
