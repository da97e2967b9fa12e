/*
 * Hosts the app's home screen, with two tab fragments (hall and me) kept in one container and
 * switched by hiding one and showing the other, plus a bottom button that asks for camera
 * permission to go live. onCreate records session and timing values and sends startup analytics.
 * The base-class hook onInitActivity builds views, fragments, listeners and the controller, in an
 * order where tabs are looked up before listeners are attached. onResume may fetch recommended
 * users once per user and open RecommendedActivity with the reply. onDestroy reports counters kept
 * in GlobalState and releases the gift downloader and cache.
 */
package media.itsme.common.activity.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.appevents.AppEventsLogger;
import com.braletro.tookkit.log.Logger;

import java.util.HashMap;
import java.util.Map;

import media.itsme.common.R;
import media.itsme.common.activity.base.ActivityBase;
import media.itsme.common.activity.me.ProtraitLeadActivity;
import media.itsme.common.api.ApiClient;
import media.itsme.common.api.ApiToken;
import media.itsme.common.controllers.MainActivityController;
import media.itsme.common.fragment.DownMotionListener;
import media.itsme.common.fragment.MainFragmentHall;
import media.itsme.common.fragment.MainFragmentMe;
import media.itsme.common.fragment.base.FragmentLoad;
import media.itsme.common.playlist.GiftCache;
import media.itsme.common.proto.ProtocolClient;
import media.itsme.common.proto.ProtocolUtils;
import media.itsme.common.proto.message.ProtocolBehavior;
import media.itsme.common.receive.RoomBrocastReceiver;
import media.itsme.common.services.MyFirebaseInstanceIDService;
import media.itsme.common.update.UpdateNotifier;
import media.itsme.common.utils.AnalyticsTracker;
import media.itsme.common.utils.CrashUtils;
import media.itsme.common.utils.DensityUtil;
import media.itsme.common.utils.GiftDownloader;
import media.itsme.common.utils.GlobalState;
import media.itsme.common.utils.LocationHelper;
import media.itsme.common.utils.PrefsUtils;

import org.json.JSONObject;

public class MainActivity extends ActivityBase implements View.OnClickListener {
    public static final String TAG = "MainActivity";

    /**
     * Created in initController, which asks it to try connecting to IM right away.
     */
    protected MainActivityController _MainActivityController;
    private ImageView home_tab;
    private ImageView me_tab;

    private MainFragmentHall _mainFragmentHall;
    private MainFragmentMe _mainFragmentMe;
    /**
     * Set to the hall fragment by initFragmentContainer, so after init onClick's hide() always
     * receives one of the two added fragments.
     */
    private FragmentLoad _currentFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashUtils.log("MainActivity onCreate");
        Logger.info(TAG, "onCreate:" + (savedInstanceState == null ? "null" : savedInstanceState.toString()));

        setContentView(R.layout.activity_main);

        // Start reference for the stay duration computed in onDestroy.
        GlobalState.lastTimestamp = System.currentTimeMillis();
        AnalyticsTracker.getInstance().sendEvent("\u9996\u9875\u754c\u9762", "\u9996\u9875\u9875\u9762", "PV/UUID", 1);
        MyFirebaseInstanceIDService.sendRefreshToken();
        ProtocolClient.sendPostActivityRequest(MainActivity.this);

        // When GlobalState.isActive is true, the barrage hint preference is stored as true here.
        if (GlobalState.isActive)
            PrefsUtils.put(MainActivity.this, "KEY_NEW_USER_BARRAGE_HINT", true);

        // Stores the protocol session id in the inherited _sessionId and stamps the login time
        // used by the protocol code.
        _sessionId = ProtocolUtils.getSessionId();
        ProtocolUtils.loginTimestamp = System.currentTimeMillis();

        requestForSDCardPermission();

        ProtocolBehavior.addPageShow(ProtocolBehavior.PAGE_MAIN_SHOW);
        ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_MAIN_CLICK);
    }

    @Override
    protected void onInitActivity() {
        // The tab ImageViews must be found before initListener, which attaches click listeners to
        // them.
        super.onInitActivity();
        // 初始化控件
        home_tab = (ImageView) this.findViewById(R.id.home_tab);
        me_tab = (ImageView) this.findViewById(R.id.me_tab);
        initFragmentContainer();
        initListener();
        initController();

        // 设置默认选中的tab
        home_tab.setImageResource(R.drawable.tab_home);

        // Checks for an app update every time the screen is initialised.
        UpdateNotifier app = new UpdateNotifier(this, "");
        app.checkUpdate();

        /** 首页介绍tip */
        boolean isGuide = (boolean) (Boolean) PrefsUtils.get(this, "KEY_MAIN_GUIDE" + ApiToken.getInstance().getUserId(), true);
        if (isGuide && ApiToken.getUserInfo() != null && ApiToken.getUserInfo().ulevel >= 2) {
            PrefsUtils.put(this, "KEY_MAIN_GUIDE" + ApiToken.getInstance().getUserId(), false);
            initStarLiveTip();
        }
        // Replays an offline notification that arrived while this screen was not running.
        handleOffLineNotify();
    }

    /**
     * Shows a bottom-centred tip 70dp above the bottom edge, converted to pixels for the device
     * density. The tip is cancelled by a down motion in the hall fragment and in onPause.
     */
    private void initStarLiveTip() {
        int gravity = Gravity.BOTTOM | Gravity.CENTER;
        int xOffset = 0;
        int yOffset = DensityUtil.dip2px(getApplicationContext(), 70.0F);
        int markY = 5000;
        int diplayTime = 10000;
        String content = getResources().getString(R.string.str_click_to_start);
        createCustormerToastTip(content, gravity, xOffset, yOffset, markY, diplayTime);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only logs; setIntent is not called, so getIntent() still returns the intent that started
        // the activity.
        Logger.info(TAG, "onNewIntent:" + (intent == null ? "null" : intent.toString()));
    }

    @Override
    protected String getScreenName() {
        return getResources().getString(R.string.tab_home);
    }

    private void initController() {
        this._MainActivityController = new MainActivityController(this);
        this._MainActivityController
                .tryConnectIM();
    }

    @Override
    public void onClick(View v) {
        // Maps the tapped view to a target fragment. The room tab leaves target null, so going
        // live never switches fragments here.
        Logger.info(TAG, "click tab " + v.getId());
        FragmentLoad target = null;
        int id = v.getId();
        //首页
        if (id == R.id.home_tab) {
            target = _mainFragmentHall;
            home_tab
                    .setImageResource(R.drawable.tab_home);
            me_tab
                    .setImageResource(R.drawable.tab_main_me);

            ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_MAIN_CLICK);
        }
        //我的tab
        else if (id == R.id.me_tab) {
            // TAKE_PHOTO_LEAD defaults to false; when set, it is cleared and the lead screen opens
            // once, while the switch to the me tab still happens underneath it.
            if ((boolean) (Boolean) PrefsUtils.get(MainActivity.this, "TAKE_PHOTO_LEAD", false)) {
                PrefsUtils.put(this, "TAKE_PHOTO_LEAD", false);
                Intent intent = new Intent(MainActivity.this, ProtraitLeadActivity.class);
                startActivity(intent);
            }

            target = _mainFragmentMe;
            home_tab
                    .setImageResource(R.drawable.tab_home_normal);
            me_tab
                    .setImageResource(R.drawable.tab_me_selected);
            // The hall's tabs are refreshed while it is being hidden, so they are current when the
            // user returns.
            _mainFragmentHall.refreshTabs();
            ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_MAIN_HOME_CLICK);
            ProtocolBehavior.addPageShow(ProtocolBehavior.PAGE_HOME_SHOW);
        }
        // 开始直播
        else if (id == R.id.room_tab) {
            Logger.debug(TAG, "room_tab");
            requestForCameraPermission();

            ProtocolUtils.saveCommonProtocolEventsData(ProtocolUtils.getSessionId(),
                    ProtocolUtils.LIVE_CLICK, null);
            ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_MAIN_LIVE_CLICK);
        }
        // Skips the transaction when the tapped tab is already shown. commitAllowingStateLoss lets
        // the switch run even after state was saved, at the cost that the change may not survive a
        // restore. _currentFragment is reassigned before sendScreenHit, so the hit is reported for
        // the newly shown tab.
        if (target != null && target != _currentFragment) {
            FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            ft.hide(_currentFragment);
            ft.show(target);
            this._currentFragment = target;
            ft.commitAllowingStateLoss();
            _currentFragment.sendScreenHit();
        }
    }

    /**
     * 初始化内容Fragment
     */
    private void initFragmentContainer() {
        // The hall receives the bottom tab bar and a down-motion listener that dismisses the tip
        // from initStarLiveTip.
        _mainFragmentHall = new MainFragmentHall();
        _mainFragmentHall.setMainBottomTab((FrameLayout) findViewById(R.id.main_bottom_tab));
        _mainFragmentHall.setDownMotionListener(new DownMotionListener() {
            public void onDownMotionEvent() {
                Logger.debug(TAG, "onDownMotionEvent");
                cancelCustormerToastTip();
            }
        });
        _mainFragmentMe = new MainFragmentMe();
        // View.setOnClickListener also makes the bar clickable even with a null listener, so
        // touches on the bar are consumed by it instead of reaching views beneath.
        findViewById(R.id.main_bottom_tab).setOnClickListener(null);
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        // Fragments restored from a saved state are dropped so only this pair is in the container.
        if (this.getSupportFragmentManager().getFragments() != null) {
            for (Fragment restored : this.getSupportFragmentManager().getFragments()) {
                if (restored != null && restored.getId() == R.id.fragment_container) {
                    ft.remove(restored);
                }
            }
        }
        // Both fragments are added once, with the me fragment hidden, so later tab switches only
        // toggle visibility and each fragment keeps its state.
        ft.add(R.id.fragment_container, _mainFragmentHall);
        ft.add(R.id.fragment_container, _mainFragmentMe);
        ft.hide(_mainFragmentMe);
        ft.commit();
        this._currentFragment = _mainFragmentHall;
    }

    /**
     * 初始化各个控件上的监听
     */
    private void initListener() {
        // One listener, this activity, handles all three tabs and tells them apart by view id in
        // onClick.
        home_tab.setOnClickListener(this);
        me_tab.setOnClickListener(this);
        findViewById(R.id.room_tab).setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        // Floating tips are cancelled so they do not stay over other screens; deactivateApp pairs
        // with activateApp in onResume.
        Logger.info(TAG, "onPause");
        super.onPause();
        AppEventsLogger.deactivateApp(this);
        //去掉所有的悬浮窗
        cancelCustormerToastTip();
        CrashUtils.log("MainActivity onPause");
    }

    @Override
    protected void onResume() {
        Logger.info(TAG, "onResume");
        super.onResume();
        AppEventsLogger.activateApp(this);
        // ApiClient.init runs on every resume, before the recommendation request below.
        ApiClient.init();

        /** 新用户推荐 */
        boolean isRecomend = (boolean) (Boolean) PrefsUtils
                .get(this, "KEY_NEW_USER_RECOMEND_HINT"
                        + ApiToken.getUserId(), false);
        Logger.debug(TAG, "onResume liveWatchedCount=" + GlobalState.count);

        if (GlobalState.count > 1 && GlobalState.isActive && !isRecomend) {
            PrefsUtils.put(this, "KEY_NEW_USER_RECOMEND_HINT"
                    + ApiToken.getUserId(), true);
            final Intent intent = new Intent(MainActivity.this,
                    RecommendedActivity.class);

            Map<String, String> params = new HashMap<String, String>();
            // String concatenation turns a null language code into the text "null" rather than
            // throwing.
            params.put("area", ""
                    + LocationHelper.getInstance().getLanguageCode());
            ApiClient.requestRecommendUsers(params,

                    new ApiClient.ApiCallback() {
                        public void onResponse(JSONObject response) {
                            Logger.debug(TAG, "response->" + response);
                            // The whole reply goes along as the "json" string extra, which
                            // RecommendedActivity parses in its onCreate.
                            intent.putExtra("json", response.toString());
                            startActivity(intent);
                        }

                        public void onErrorResponse(int statusCode, String statusDescription) {
                        }
                    });
        }
        CrashUtils.log("MainActivity onResume");
    }

    /**
     * The static flag is cleared first, so the stored JSON is rebroadcast at most once. The
     * explicit intent targets RoomBrocastReceiver with type 0, and the static JSON is cleared
     * after sending.
     */
    private void handleOffLineNotify() {
        if (RoomBrocastReceiver.isOffLineNotify) {
            RoomBrocastReceiver.isOffLineNotify = false;
            final Intent intent = new Intent(MainActivity.this, RoomBrocastReceiver.class);
            intent.putExtra("NOTIFY_DATA_TAG", RoomBrocastReceiver.livingJson);
            intent.putExtra("NOTIFY_TYPE_TAG", 0);
            sendBroadcast(intent);

            RoomBrocastReceiver.livingJson = null;
        }
    }

    /**
     * false maps to INVISIBLE, which keeps the top rank view's layout space, not GONE.
     */
    public void setToprankViewVisibility(boolean isVisible) {
        if (_mainFragmentHall != null)
            _mainFragmentHall.setTopRankVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 页面销毁函数
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 计算停留时长
        long stopTime = System.currentTimeMillis() - GlobalState.lastTimestamp;
        // 用户停留时长
        AnalyticsTracker.getInstance().sendEvent("\u65f6\u957f\u7edf\u8ba1",
                "\u9000\u51fa\u505c\u7559\u65f6\u957f", "" + (stopTime / 1000), 1);

        // 退出时热门开播数
        AnalyticsTracker.getInstance().sendEvent("\u5217\u8868\u7edf\u8ba1",
                "\u9000\u51fa\u65f6\u70ed\u95e8\u5f00\u64ad\u6570", "" + GlobalState.currentIndex, 1);

        // 退出时观看数
        AnalyticsTracker.getInstance().sendEvent("\u89c6\u9891\u7edf\u8ba1",
                "\u9000\u51fa\u65f6\u89c2\u770b\u6570", "" + GlobalState.previousIndex, 1);

        // 退出时开播数
        AnalyticsTracker.getInstance().sendEvent("\u89c6\u9891\u7edf\u8ba1",
                "\u9000\u51fa\u65f6\u5f00\u64ad\u6570", "" + GlobalState.pageCount, 1);

        // 视频成功加载数
        AnalyticsTracker.getInstance().sendEvent("\u89c6\u9891\u7edf\u8ba1",
                "\u89c6\u9891\u6210\u529f\u52a0\u8f7d\u6570", "" + GlobalState.lastSelectedIndex, 1);

        // 退出时直播间用户均数
        AnalyticsTracker.getInstance().sendEvent("\u4eba\u6570\u7edf\u8ba1",
                "\u9000\u51fa\u65f6\u76f4\u64ad\u95f4\u7528\u6237\u5747\u6570", "" + GlobalState.selectedIndex, 1);

        // The stay time comes from inherited statistics fields and lands in one of four buckets
        // checked in order: up to 30000, up to 60000, up to 90000, or above. For example, 45000
        // falls in the second bucket; zero or negative values fall in the first.
        long retainTime = _endStatisticsTime - _startStatisticsTime;
        if (retainTime <= 30000) {
            AnalyticsTracker.getInstance().sendEvent("\u9996\u9875\u754c\u9762",
                    "\u9875\u9762\u505c\u7559", "\u9875\u9762\u505c\u755930s", 1);
        } else if (retainTime <= 60000) {
            AnalyticsTracker.getInstance().sendEvent("\u9996\u9875\u754c\u9762",
                    "\u9875\u9762\u505c\u7559", "\u9875\u9762\u505c\u755960s", 1);
        } else if (retainTime <= 90000) {
            AnalyticsTracker.getInstance().sendEvent("\u9996\u9875\u754c\u9762",
                    "\u9875\u9762\u505c\u7559", "\u9875\u9762\u505c\u755990s", 1);
        } else {
            AnalyticsTracker.getInstance().sendEvent("\u9996\u9875\u754c\u9762",
                    "\u9875\u9762\u505c\u7559", "\u9875\u9762\u505c\u755990s\u4ee5\u4e0a", 1);
        }

        postProtocolData();

        // The downloader is marked as out of the app before release, and the gift cache is then
        // cleared.
        GiftDownloader.getInstance().setInApp(false);

        Log.i("GiftDownload", "MainActivity setOutApp");

        GiftDownloader.getInstance().release();

        GiftCache.clearAll();

        CrashUtils.log("MainActivity onDestroy");
    }

    @Override
    public void onLowMemory() {
        // Only logs the event; nothing is freed here.
        super.onLowMemory();
        Logger.info(TAG, "onLowMemory");
        CrashUtils.log("MainActivity onLowMemory");
    }

    @Override
    protected void onStart() {
        // Lifecycle logging only, mirrored by onStop.
        super.onStart();
        Logger.info(TAG, "onStart");
        CrashUtils.log("MainActivity onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.info(TAG, "onStop");
        CrashUtils.log("MainActivity onStop");
    }

}
