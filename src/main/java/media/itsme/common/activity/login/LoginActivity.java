/*
 * Login landing screen: plays a looping background video and offers social login buttons, an email
 * entry, a terms link and a popup with more providers. Every click is ignored until ApiUrlManager
 * reports ready; until then a Handler polls every 500 ms behind a loading overlay, and once ready
 * cloudTestLogin may start an anonymous login through LoginController. Login results come back as
 * BaseEvents on the main thread: type 401 opens MainActivity and finishes, while 106, 403 and 404
 * show delayed toasts. onDestroy sends the time spent on the screen and whether login was
 * abandoned to AnalyticsTracker, then calls postProtocolData.
 */
package media.itsme.common.activity.login;

import android.content.Intent;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Locale;

import media.itsme.common.AppResources;
import media.itsme.common.TurtleApplication;
import media.itsme.common.activity.WebViewActivity;
import media.itsme.common.activity.base.ActivityBase;
import media.itsme.common.activity.home.MainActivity;
import media.itsme.common.api.ApiToken;
import media.itsme.common.api.ApiUrlManager;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.popup.LoginMorePopup;
import media.itsme.common.proto.ProtocolUtils;
import media.itsme.common.proto.message.StaticsProtobuf;
import media.itsme.common.utils.AnalyticsTracker;
import media.itsme.common.utils.Analytics;
import media.itsme.common.utils.LoginController;
import media.itsme.common.utils.PrefsUtils;
import media.itsme.common.widget.view.FlyVideoView;

import com.braletro.tookkit.log.Logger;

public class LoginActivity extends ActivityBase implements View.OnClickListener {

    private static final String TAG = "LoginActivity";
    private FlyVideoView _videoView;
    private Uri _uriVideo;
    /**
     * Created in initLoginPageProtocolData and shared with LoginController so later login events
     * carry the same session.
     */
    private long sessionId = 0;
    /**
     * Gate read by the prepare callback; stopVideo or a failure in initVideo clears it, so a
     * prepare that arrives afterwards does not start playback.
     */
    private boolean _isPlaying = true;
    private TextView _txtTerms;
    /**
     * Set only when event 401 arrives; while it stays false, onDestroy reports the login as
     * abandoned.
     */
    private boolean _bLoginSuc = false;
    final int MSG_WHAT_LOADING = 1;
    /**
     * Each message checks readiness again and, if not ready, posts itself again 500 ms later; once
     * ready it hides the overlay and calls cloudTestLogin. For example, if the URLs become ready
     * after 1.2 s, messages run at about 0.5, 1.0 and 1.5 s, and the third one proceeds.
     */
    private Handler _handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WHAT_LOADING:
                    if (!ApiUrlManager.getInstance().isReady()) {
                        _handler.sendEmptyMessageDelayed(MSG_WHAT_LOADING, 500);
                    } else {
                        findViewById(AppResources.id.loading_container).setVisibility(View.GONE);
                        cloudTestLogin();
                    }
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fullscreen flag is set on the window before super.onCreate and setContentView so the
        // layout is laid out without the status bar.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.activity_login);

        initUI();
        registerEventBus();
        AnalyticsTracker.getInstance().sendEvent("登录&注册", "登录", "登录界面", 1);
        AnalyticsTracker.getInstance().sendEvent("登录total界面", "登录页面", "PV/UUID", 1);

        // Runs after setContentView and initUI so loading_container exists when it is shown or
        // hidden.
        initApiUrl();

        initVideo();
        initLoginPageProtocolData();
    }

    private void initLoginPageProtocolData() {
        // The page event gets the stored session id plus a second id from a fresh getSessionId
        // call and an empty list, and is queued through saveEventToEventsData.
        sessionId = ProtocolUtils.getSessionId();
        LoginController.getInstance().setSessionId(sessionId);
        StaticsProtobuf.Event event = ProtocolUtils.getEvent(sessionId, ProtocolUtils.LOGIN_PAGE, ProtocolUtils.getSessionId(), new ArrayList());
        ProtocolUtils.saveEventToEventsData(event);
    }

    private void initVideo() {
        try {
            _videoView = (FlyVideoView) findViewById(AppResources.id.video_view);
            // Builds an android.resource URI from the package name and the raw resource id, so the
            // video plays from the app's own resources.
            String uri = "android.resource://" + getPackageName() + "/" + AppResources.raw.login_video;
            _uriVideo = Uri.parse(uri);

            _videoView.setVideoURI(_uriVideo);
            _videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // start and looping are applied only when prepare completes, and only if
                    // _isPlaying is still true.
                    if (_isPlaying) {
                        mp.start();
                        mp.setLooping(true);
                        Logger.debug(TAG, "setOnPreparedListener..");
                    }

                }
            });
            _videoView.start();
        } catch (Exception e) {
            e.printStackTrace();
            _isPlaying = false;
        }

    }


    private void stopVideo() {
        // Only clears the gate that onPrepared checks; the video view itself is not touched here.
        _isPlaying = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopVideo();
        // The duration comes from the start and end times kept in ActivityBase, in milliseconds,
        // and falls into inclusive buckets. For example, 30000 ms goes to the 30 s bucket, 45000
        // ms to the 60 s bucket, exactly 60000 ms still to the 60 s bucket, and 95000 ms to the
        // over-90 s bucket.
        long time = _endStatisticsTime - _startStatisticsTime;
        if (time <= 30 * 1000) {
            AnalyticsTracker.getInstance().sendEvent("登录total界面", "页面停留", "页面停留30s", 1);
        } else if (time <= 60 * 1000) {
            AnalyticsTracker.getInstance().sendEvent("登录total界面", "页面停留", "页面停留60s", 1);
        } else if (time <= 90 * 1000) {
            AnalyticsTracker.getInstance().sendEvent("登录total界面", "页面停留", "页面停留90s", 1);
        } else {
            AnalyticsTracker.getInstance().sendEvent("登录total界面", "页面停留", "页面停留90s以上", 1);
        }
        // The user id is joined with an empty string to make the timing label.
        AnalyticsTracker.getInstance().sendTiming("登录total界面", ApiToken.getUserId() + "", "平均停留时长", time);
        if (!_bLoginSuc) {
            AnalyticsTracker.getInstance().sendEvent("登录&注册", "登录", "放弃登录", 1);
        }
        postProtocolData();
    }

    private void initUI() {
        findViewById(AppResources.id.btn_facebook).setOnClickListener(this);
        findViewById(AppResources.id.btn_twitter).setOnClickListener(this);
        findViewById(AppResources.id.btn_email).setOnClickListener(this);
        findViewById(AppResources.id.btn_more).setOnClickListener(this);
        _txtTerms = (TextView) findViewById(AppResources.id.txt_terms);
        _txtTerms.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        _txtTerms.setOnClickListener(this);
        findViewById(AppResources.id.btn_vk).setOnClickListener(this);

        // A Russian locale shows VK in place of Twitter; every other language shows Twitter and
        // hides VK.
        Locale current = getResources().getConfiguration().locale;
        String current_language = current.getLanguage();
        Logger.debug(TAG, "language->" + current_language);
        if (current_language.equalsIgnoreCase("ru")) {
            findViewById(AppResources.id.btn_vk).setVisibility(View.VISIBLE);
            findViewById(AppResources.id.btn_twitter).setVisibility(View.GONE);
        } else {
            findViewById(AppResources.id.btn_vk).setVisibility(View.GONE);
            findViewById(AppResources.id.btn_twitter).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Every click, including the terms link, is dropped while the API URLs are not ready.
        if (!ApiUrlManager.getInstance().isReady()) {
            Logger.warn(TAG, "ApiUrls not ready!");
            return;
        }

        int id = v.getId();
        if (id == AppResources.id.btn_facebook) {
            Analytics.getInstance().track("Click facebook login");
            // Each social login path sets login mode 0 on LoginController before starting its
            // provider flow.
            LoginController.getInstance().setLoginMode(0);
            LoginController.getInstance().loginWithFacebook(LoginActivity.this);

            Logger.debug(TAG, "getPackageName=" + this.getPackageName() + ";facebook_app_id=" + getResources().getString(AppResources.string.facebook_app_id) + ";getApplicationId=" + FacebookSdk.getApplicationId());
        } else if (id == AppResources.id.btn_twitter) {
            Analytics.getInstance().track("Click twitter login");
            LoginController.getInstance().setLoginMode(0);
            LoginController.getInstance().loginWithTwitter(LoginActivity.this);
        } else if (id == AppResources.id.btn_email) {
            Analytics.getInstance().track("Click email login");


            // LoginByEmailActivity saves this key when an email login is submitted, so a user who
            // has submitted one before goes to the login form and anyone else goes to sign-up.
            String lastLoginEmail = (String) PrefsUtils.get(getApplicationContext(), "KEY_LOGIN_BY_EMAIL", "");

            if (!TextUtils.isEmpty(lastLoginEmail)) {
                startActivity(new Intent(this, LoginByEmailActivity.class));
            } else {
                startActivity(new Intent(this, SignUpActivity.class));
            }
        } else if (id == AppResources.id.txt_terms) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("KEY", "ABOUT_TERMS");
            startActivity(intent);
        } else if (id == AppResources.id.btn_vk) {
            Analytics.getInstance().track("Click vk login");
            LoginController.getInstance().setLoginMode(0);
            LoginController.getInstance().loginWithVK(LoginActivity.this);
        } else if (id == AppResources.id.btn_more) {
            // The popup reports a type: 1 starts VK login and 2 starts Kakao login; any other
            // value does nothing.
            LoginMorePopup.LoginListener onLoginListener = new LoginMorePopup.LoginListener() {

                @Override
                public void onLogin(int type) {
                    if (type == 1) {// Click vk
                        Analytics.getInstance().track("Click vk login");
                        LoginController.getInstance().setLoginMode(0);
                        LoginController.getInstance().loginWithVK(LoginActivity.this);
                    } else if (type == 2) {
                        LoginController.getInstance().setLoginMode(0);
                        LoginController.getInstance().loginWithKakao(LoginActivity.this);
                    }
                }
            };
            LoginMorePopup popup = new LoginMorePopup(LoginActivity.this);
            popup.setLoginListener(onLoginListener);
            popup.showWithGravity(findViewById(AppResources.id.login_container), Gravity.BOTTOM, 0, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards every result to LoginController so the provider flows started from this screen
        // can finish.
        LoginController.getInstance().handleActivityResult(requestCode, resultCode, data);
    }


    public void onEventMainThread(BaseEvent baseEvent) {

        int type = baseEvent.getType();
        if (type == 401) {
            _bLoginSuc = true;
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            // CLEAR_TOP removes activities above an existing MainActivity in the task before this
            // screen finishes.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        if (type == 106) {
            // LoginByEmailActivity shows its own error for type 106, so this screen stays silent
            // when the login type is "email".
            if (!"email".equals(ApiToken.getInstance().getLoginType())) {//邮箱模块单独做处理，防止双重回调
                Logger.error(TAG, "login failed");
                // The event param is cast to int; code 403 uses the wrong-password string and any
                // other code keeps the generic text, with the code appended. For example, code 500
                // shows "login failed :500".
                int err = (int) baseEvent.getParam();
                String error_msg = "login failed";
                if (err == 403) {
                    error_msg = getString(AppResources.string.pass_input_incorrect);
                }
                final String finalError_msg = error_msg;
                final int finalErr = err;
                // The toast is posted through a new Handler 500 ms later; the cancel and error
                // toasts below wait 1500 ms.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Toast.makeText(LoginActivity.this, finalError_msg + " :" + finalErr, Toast.LENGTH_LONG).show();
                    }
                }, 500);

            }
        }

        if (type == 403) {
            Logger.error(TAG, "login CANCEL");
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    Toast.makeText(LoginActivity.this, "Login failed,error: CANCEL", Toast.LENGTH_LONG).show();
                }
            }, 1500);
        }
        if (type == 404) {
            final String err = (String) baseEvent.getParam();
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    Toast.makeText(LoginActivity.this, "Login failed,error: ERR : " + err, Toast.LENGTH_LONG).show();
                }
            }, 1500);
            Logger.error(TAG, "login ERR err = " + err);
        }
    }


    /**
     * When the URLs are ready now, the overlay is hidden and the anonymous login runs at once;
     * otherwise the overlay is shown and polling starts.
     */
    private void initApiUrl() {
        if (ApiUrlManager.getInstance().isReady()) {
            findViewById(AppResources.id.loading_container).setVisibility(View.GONE);
            cloudTestLogin();
        } else {
            findViewById(AppResources.id.loading_container).setVisibility(View.VISIBLE);
            _handler.sendEmptyMessageDelayed(MSG_WHAT_LOADING, 500);
        }
    }

    private void cloudTestLogin() {
        // The anonymous login runs only when the application's ready flag is set; when it is not,
        // nothing here retries.
        if (TurtleApplication.getInstance().ready) {
            LoginController.getInstance().loginAsUnknown();
        }
    }
}
