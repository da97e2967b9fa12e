package media.itsme.common.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.braletro.tookkit.log.Logger;
import com.braletro.tookkit.security.HashUtil;
import com.kakao.auth.AuthType;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.util.exception.KakaoException;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import media.itsme.common.Consts;
import media.itsme.common.TurtleApplication;
import media.itsme.common.api.ApiClient;
import media.itsme.common.api.ApiClient.ApiCallback;
import media.itsme.common.api.ApiToken;
import media.itsme.common.config.BuildConfig;
import media.itsme.common.controllers.AccountPlatformController;
import media.itsme.common.dialog.progress.DialogForProgress;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.model.LiveItemModel;
import media.itsme.common.platformauth.PlatformTokenListener;
import media.itsme.common.playlist.PlaylistManager;
import media.itsme.common.proto.ProtocolUtils;
import media.itsme.common.proto.message.StaticsProtobuf;
import media.itsme.common.tracking.Tracker;
import media.itsme.common.utils.debug.DebugToast;

import org.json.JSONObject;

public class LoginController {
    /**
     * Permission scopes that loginWithVK passes to VKSdk.login.
     */
    private static final String[] vkPermissions = new String[]{"friends", "wall", "photos", "offline", "docs"};
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static LoginController instance;
    // activity during auth
    private Activity activity;
    /**
     * Non-null while a Facebook login is waiting for its activity result. handleActivityResult
     * checks it before the Twitter and VK handlers and clears it after dispatch, so the next
     * initFacebookCallback call builds and registers a new manager.
     */
    private CallbackManager facebookCallbackManager;
    /**
     * Created by initVKCallback when null and cleared by handleActivityResult after VKSdk has been
     * given the result.
     */
    private VKCallback<VKAccessToken> vkCallback;
    /**
     * A new client is created for each Twitter login. It is fed the activity result and then
     * cleared in handleActivityResult, but only when no Facebook manager is pending.
     */
    private TwitterAuthClient twitterAuthClient;
    /**
     * Created once and added to the current Kakao session on each loginWithKakao call. Its
     * callbacks continue the login on the server.
     */
    private KakaoSessionCallback kakaoCallback;

    /**
     * Receives the provider tokens, cancels and errors when loginMode is 1, in place of a server
     * login.
     */
    private PlatformTokenListener platformListener;

    /**
     * Counts failed server-login requests; LoginServerCallback stops retrying once it reaches
     * Consts.retryCount.
     */
    private int loginRetryCount;
    /**
     * The last server-login payload, kept so that a delayed retry resends exactly the same
     * request.
     */
    private Map loginParams;
    /**
     * Permission list requested by logInWithPublishPermissions in loginWithFacebook.
     */
    private List publishPermissions = Arrays.asList("publish_actions");
    /**
     * Loading dialog shown while a server login is in progress; dismissProgress hides it and
     * clears the field.
     */
    private DialogForProgress progressDialog;
    /**
     * Passed to ProtocolUtils.getEvent as the session of every login and register event.
     */
    private long sessionId;

    protected LoginController() {}

    /**
     * Returns the single shared instance and creates it on first use. Every caller then shares the
     * same mode, stats map and pending callbacks.
     */
    public static LoginController getInstance() {
        if (instance == null) {
            instance = new LoginController();
        }
        return instance;
    }

    /**
     * In the callbacks, 0 leads to a server login with the provider token and 1 passes the token
     * to platformListener. Any other value, including the initial -1, still sets the platform in
     * the Facebook, Twitter and VK entry points, but then takes no action on success.
     */
    public void setLoginMode(int mode) {
        loginMode = mode;
    }

    public void setPlatformListener(PlatformTokenListener platformToken) {
        platformListener = platformToken;
    }

    /**
     * A value of zero or below is replaced by the current time in milliseconds; any positive id is
     * stored as given.
     */
    public void setSessionId(long sessionId) {
        if (sessionId <= 0) {
            this.sessionId = System.currentTimeMillis();
        } else {
            this.sessionId = sessionId;
        }
    }

    /**
     * Reports true when ApiToken already holds a token. onLoginSuccess is posted to a Handler
     * instead of being called here, so it runs on the calling thread's looper after this method
     * has returned, and the caller can act on the result first.
     */
    public Boolean autoLogin() {
        if (ApiToken.getInstance().hasToken()) {
            Logger.info("LoginController", "auto login go...");
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    onLoginSuccess();
                }
            });
            return true;
        }
        Logger.info("LoginController", "not found any token,should login...");
        return false;
    }

    public void registerWithEmail(String email, String pass, String nick) {
        // 先设置类型，再发送请求
        ApiToken.getInstance().setPlatform("email");

        // The type and network entries set here are later read by reportRegister when
        // RegisterServerCallback sees a success code.
        statsParams.put("type", "" + ApiToken.LoginType.MAIL.getIndex());
        statsParams
                .put("net",
                        "" + NetworkUtils.getNetworkType(TurtleApplication.getInstance().getApplicationContext()));

        // RegisterServerCallback posts event 113 or 114 with the server's dm_error code and
        // records the register event on success.
        RegisterServerCallback registerServer = new RegisterServerCallback();
        ApiClient.register(pass, email, nick, registerServer);

        // 事件追踪
        AnalyticsTracker.getInstance().sendEvent("登录&注册", "注册", "Email", 1);
    }

    /**
     * Logs in with email and password through the same server login endpoint that the third-party
     * providers use.
     */
    public void loginWithEmail(String email, String pass) {

        // Start time of this attempt; the stats "time" entry is later computed from it.
        loginStartTime = System.currentTimeMillis();

        statsParams.put("type", "" + ApiToken.LoginType.MAIL.getIndex());
        statsParams
                .put("net",
                        "" + NetworkUtils.getNetworkType(TurtleApplication.getInstance().getApplicationContext()));

        ApiToken.getInstance().setPlatform("email");

        LoginServerCallback loginServer = new LoginServerCallback();

        // The password is never sent as entered. It is hashed, a fixed suffix is appended, and the
        // result is hashed again; this value goes out as access_token, with the email as openid.
        String s = HashUtil.hash(HashUtil.hash(pass) + "examplecorp");

        // A fresh map replaces any earlier payload, so a retry in LoginServerCallback resends this
        // email login and not an older provider login.
        loginParams = new HashMap();
        loginParams.put("platform", "fb_mail");
        loginParams.put("access_token", s);
        loginParams.put("openid", email);

        ApiClient.login(loginParams, loginServer);
        // 事件追踪
        AnalyticsTracker.getInstance().sendEvent("登录&注册", "登录", "email", 1);

        // 清除第三方登录数据
        PrefsUtils.putString(TurtleApplication.getInstance().getApplicationContext(), "KEY_TWITTER_TOKEN", "");
        PrefsUtils.putString(TurtleApplication.getInstance().getApplicationContext(), "KEY_FACEBOOK_TOKEN", "");
    }

    /**
     *
     * Login to FB
     *
     */
    public void loginWithFacebook(Activity activity) {
        // Starts a Facebook login. The token arrives later through the callback registered in
        // initFacebookCallback, after handleActivityResult has forwarded the activity result.
        Logger.info("LoginController", "loginWithFB->getName:" + ApiToken.LoginType.FACEBOOK.getName() + ";getIndex:" + ApiToken.LoginType.FACEBOOK.getIndex());
        loginStartTime = System.currentTimeMillis();

        statsParams.put("type", "" + ApiToken.LoginType.FACEBOOK.getIndex());
        statsParams.put("net", "" + NetworkUtils.getNetworkType(activity.getApplicationContext()));

        // Mode 1 leaves the ApiToken platform unchanged; mode 0 and every other value set it to
        // facebook.
        switch (loginMode) {
        case 0:
            ApiToken.getInstance().setPlatform("facebook");
            break;
        case 1:
            break;
        default:
            ApiToken.getInstance().setPlatform("facebook");
            break;
        }
        // Kept so that loginWithFacebookToken can show its progress dialog on this activity.
        this.activity = activity;
        // The callback must be registered before the login is started, because the result can only
        // reach it through the manager created here.
        initFacebookCallback();
        LoginManager.getInstance().logInWithPublishPermissions(activity,
                publishPermissions);

        // 分析统计 事件追踪
        AnalyticsTracker.getInstance().sendEvent("登录&注册", "登录", "facebook", 1);
        AnalyticsTracker.getInstance().logEvent("登录total界面", "FACEBOOK", "", 1);
    }

    /**
     *
     * Login to Twitter
     *
     */
    public void loginWithTwitter(Activity activity) {
        // Starts a Twitter login. The result is delivered to the anonymous callback once
        // handleActivityResult forwards it to twitterAuthClient.
        loginStartTime = System.currentTimeMillis();

        statsParams.put("type", "" + ApiToken.LoginType.TWITTER.getIndex());
        statsParams
                .put("net",
                        "" + NetworkUtils.getNetworkType(TurtleApplication.getInstance().getApplicationContext()));

        // Same mode rule as Facebook: only mode 1 leaves the platform unchanged.
        switch (loginMode) {
            case 0:
                ApiToken.getInstance().setPlatform("twitter");
                break;
            case 1:
                break;
            default:
                ApiToken.getInstance().setPlatform("twitter");
                break;
        }

        this.activity = activity;
        Logger.info("LoginController", "loginWithTwitter");
        // Assigned before authorize so that handleActivityResult can find the client when the auth
        // activity returns.
        twitterAuthClient = new TwitterAuthClient();
        twitterAuthClient.authorize(activity, new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                {
                    // A null result ends the callback without recording stats and without calling
                    // the listener.
                    if (result == null) {
                        return;
                    }

                    if( result.data != null) {
                        // When the session has a non-blank user name, it is copied into the cached
                        // ApiToken user.
                        Logger.info("LoginController", "loginWithTwitter : getUserName = %s", result.data.getUserName() );
                        String twUserName  = result.data.getUserName();
                        if( !StringUtils.isBlank(twUserName) ) {
                            ApiToken.getUser().twitterUserName = twUserName;
                        }
                    }

                    // Both the token and the secret are needed: the server login sends both, and
                    // the mode 1 listener receives both together with the user id.
                    TwitterAuthToken authToken = result.data.getAuthToken();
                    String userId = String.valueOf(result.data.getUserId());

                    // save token
                    PrefsUtils.putString(TurtleApplication.getInstance().getApplicationContext(), "KEY_TWITTER_TOKEN",
                            authToken.token);
                    // Stores the token and a valid flag in preferences; loginWithEmail later sets
                    // the stored token to an empty string.
                    PrefsUtils.putBoolean(TurtleApplication.getInstance().getApplicationContext(),
                            "KEY_TWITTER_TOKEN_VALID", true);
                    // login to server
                    switch (loginMode) {
                        // Mode 0 logs into the app server with the Twitter credentials. Mode 1
                        // hands them to platformListener, and other modes do nothing.
                        case 0:
                            loginWithTwitterToken(authToken.token, authToken.secret);
                            break;
                        case 1:
                            platformListener.onTwitterToken(authToken.token, authToken.secret, userId);
                            break;
                        default:
                            break;
                    }
                    Analytics.getInstance().trackEvent("Twitter OAuth OK");
                }
            }

            @Override
            public void failure(TwitterException e) {
                // Any set listener is told to cancel, whatever the mode, even though failure stats
                // are only recorded in mode 0.
                if (platformListener != null) {
                    platformListener.onCancel();
                }
                Logger.info("LoginController", "failure," + e.toString());
                Analytics.getInstance().trackError("Twitter OAuth Failed", e == null ? "unknow" : e.toString());
                if(loginMode == 0){
                    statsParams.put("result", "error:" + e.toString());
                    // The elapsed value is ProtocolUtils.getSessionId() minus the loginStartTime
                    // captured when the login began.
                    statsParams.put("time", "" + (ProtocolUtils.getSessionId() - loginStartTime));
                    reportLogin(false);        //记录登录失败
                }
            }
        });

        // 分析统计 事件追踪
        AnalyticsTracker.getInstance().sendEvent("登录&注册", "登录", "twitter", 1);
        AnalyticsTracker.getInstance().logEvent("登录total界面", "TWITTER", "", 1);

    }

    /**
     * Starts a VK login with the listed permission scopes. The token reaches the VK callback
     * through handleActivityResult.
     */
    public void loginWithVK(Activity activity) {
         loginStartTime = System.currentTimeMillis();

        statsParams.put("type", "" + ApiToken.LoginType.VK.getIndex());
        statsParams
                .put("net",
                        "" + NetworkUtils.getNetworkType(TurtleApplication.getInstance().getApplicationContext()));

        // Same mode rule as Facebook and Twitter.
        switch (loginMode) {
            case 0:
                ApiToken.getInstance().setPlatform("vk");
                break;
            case 1:
                break;
            default:
                ApiToken.getInstance().setPlatform("vk");
                break;
        }
        this.activity = activity;
        Log.d("LoginController", "loginWithVK");
        VKSdk.login(activity, vkPermissions);
        // Created right after VKSdk.login launches the auth screen. The result only arrives later
        // through handleActivityResult, so the callback is ready by the time it is needed.
        initVKCallback();

        // 分析统计 事件追踪
        AnalyticsTracker.getInstance().sendEvent("登录&注册", "登录", "vk", 1);
        AnalyticsTracker.getInstance().logEvent("登录total界面", "VK", "", 1);
    }

    /**
     * Starts a Kakao login through the Kakao session. Unlike the other providers, the platform is
     * set to kakao whatever the loginMode.
     */
    public void loginWithKakao(Activity activity) {
        loginStartTime = System.currentTimeMillis();

        statsParams.put("type", "" + ApiToken.LoginType.KAKAO.getIndex());
        statsParams
                .put("net",
                        "" + NetworkUtils.getNetworkType(TurtleApplication.getInstance().getApplicationContext()));

        this.activity = activity;
        ApiToken.getInstance().setPlatform("kakao");

        // A single KakaoSessionCallback is reused for every Kakao login.
        if (kakaoCallback == null) {
            kakaoCallback = new KakaoSessionCallback();
        }
        // The dialog is only shown while the activity is alive. It is dismissed in
        // onSessionOpenFailed, or by LoginServerCallback after the token login.
        if (activity != null && !activity.isFinishing()) {
            progressDialog = new DialogForProgress(activity);
            progressDialog.showLoadingDialog();
        }
        Session.getCurrentSession().addCallback(kakaoCallback);
        Session.getCurrentSession().open(AuthType.KAKAO_LOGIN_ALL, activity);
    }

    /**
     * Logs in without credentials through ApiClient.loginAsGuest. It uses its own callback, not
     * LoginServerCallback, so failures are not retried.
     */
    public void loginAsUnknown() {
        loginStartTime = System.currentTimeMillis();

        statsParams.put("type", "" + ApiToken.LoginType.UNKNOW.getIndex());
        statsParams
                .put("net",
                        "" + NetworkUtils.getNetworkType(TurtleApplication.getInstance().getApplicationContext()));
        ApiToken.getInstance().setPlatform("unknow");
        ApiClient.loginAsGuest(new ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                // Each failure posts event 106 with a code. A null response gives -2, a missing
                // dm_error gives -1, and any other nonzero dm_error is passed through as it is.
                if (response == null) {
                    EventBus.getDefault().post(new BaseEvent(106, Integer.valueOf(-2)));
                } else {
                    int code = response.optInt("dm_error", -1);
                    if (code == 0) {
                        String session = response.optString("session");
                        int uid = response.optInt("uid");
                        // The session must be stored before onLoginSuccess, whose follow-up
                        // requests read ApiToken.getUid.
                        ApiToken.getInstance().setSession(uid, session);
                        onLoginSuccess();
                    } else {
                        EventBus.getDefault().post(new BaseEvent(106, Integer.valueOf(code)));
                    }
                }
            }

            @Override
            public void onErrorResponse(int code, String description) {
                // A transport-level error posts 106 with -1 and records a failed login. A nonzero
                // dm_error in onResponse records no stats.
                EventBus.getDefault().post(new BaseEvent(106, Integer.valueOf(-1)));
                // 埋点统计
                statsParams.put("result", "error:" + code);
                statsParams.put("time", "" + (ProtocolUtils.getSessionId() - loginStartTime));
                reportLogin(false);        //记录登录失败
            }
        });
    }

    /**
     *
     * 处理 Activity 回调
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles at most one provider per call, checked in the order Facebook, Twitter, VK, and
        // clears the one it used. Kakao results are not routed through here.
        Logger.info("LoginController", "onActivityResult,%d,%d", requestCode, resultCode);
        if (facebookCallbackManager != null) {
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
            facebookCallbackManager = null;
        } else if (twitterAuthClient != null) {
            twitterAuthClient.onActivityResult(requestCode, resultCode, data);
            twitterAuthClient = null;
        } else if (vkCallback != null) {
            // VKSdk.onActivityResult returns false when it did not handle this result. In that
            // case event 106 carries resultCode plus 10000; for example, resultCode 0 gives 10000.
            if (!VKSdk.onActivityResult(requestCode, resultCode, data, vkCallback)) {
                DebugToast.show("onActivityResult->vk login error");
                Logger.debug("LoginController", "onActivityResult->vk login error" );
                EventBus.getDefault().post(new BaseEvent(106, Integer.valueOf(resultCode + 10000)));
            }
            vkCallback = null;
        }

    }

    /**
     * Builds the VK callback only when none is pending, so repeated loginWithVK calls before a
     * result arrives share one callback.
     */
    private void initVKCallback() {
        if (vkCallback == null) {
            vkCallback = new VKCallback() {
                @Override
                public void onResult(Object res) {
                    // Do work with token
                    handleToken((VKAccessToken) res);
                }

                // A null token is ignored. Otherwise mode 0 logs into the server with the access
                // token, and mode 1 passes the token and the VK user id to platformListener.
                public void handleToken(final VKAccessToken res) {
                    if (res != null) {
                        Logger.debug("LoginController", "email = %s, res.toString() = %s",
                                res.email, res.toString());
                         Analytics.getInstance().trackEvent("VK OAuth OK");
                        switch (loginMode) {
                            case 0:
                                loginWithVKToken(res.accessToken);
                                break;
                            case 1:
                                platformListener.onVKToken(res.accessToken, res.userId);
                                break;
                            default:
                                break;
                        }

                    }
                }

                @Override
                public void onError(final VKError error) {
                    // Only mode 1 notifies the listener. In every mode, a non-null error is
                    // logged, posted on the EventBus and recorded as a failed login.
                    if (error != null) {
                        switch (loginMode) {
                            case 1:
                                if (platformListener != null) {
                                    platformListener.onVKError(error.toString());
                                }
                                break;
                            default:
                                break;
                            }
                        // Handle error
                        Logger.debug("LoginController", "onActivityResult->onError->vk login error errorMessage=" + error.errorMessage + ";" +
                                "errorReason=" + error.errorReason );
                        DebugToast.show("onActivityResult->onError->vk login error errorMessage=" + error.errorMessage + ";" +
                        "errorReason=" + error.errorReason );

                        // OAuth取消
                        if(error.errorCode == -102) {
                            // Error code -102 is posted as event 403 and every other code as event
                            // 106. In both cases the code is the payload.
                            EventBus.getDefault()
                                    .post(new BaseEvent(403, Integer.valueOf(error.errorCode)));
                        } else {
                            EventBus.getDefault().post(new BaseEvent(106,
                                    Integer.valueOf(error.errorCode)));
                        }

                        Analytics.getInstance().trackError("VK OAuth Error", error.errorMessage);

                         //埋点统计
                        statsParams.put("result", "error:" + "[" + error.errorCode +
                                "]" + error.errorMessage);
                        // The result entry combines the code and the message, for example
                        // "error:[5]message".
                        statsParams.put("time", "" + (ProtocolUtils.getSessionId() - loginStartTime));
                        reportLogin(false);        //记录登录失败
                    }
                }
            };
        }

    }

    /**
     * Creates a CallbackManager and registers one FacebookCallback with LoginManager. Because
     * handleActivityResult clears the manager after each result, every Facebook login gets a new
     * registration.
     */
    protected void initFacebookCallback() {
        if (facebookCallbackManager == null) {
            facebookCallbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(facebookCallbackManager,
                    new com.facebook.FacebookCallback() {
                        @Override
                        public void onSuccess(Object loginResult) {
                            handleLoginResult((LoginResult) loginResult);
                        }

                        public void handleLoginResult(LoginResult loginResult) {
                            // The token, user id and granted permissions all come from the
                            // AccessToken inside the login result.
                            String fbToken = loginResult.getAccessToken().getToken();
                            String uid = loginResult.getAccessToken().getUserId();
                            String permissions = loginResult.getAccessToken().getPermissions().toString();
                            Log.d("LoginController", "FacebookCallback.onSuccess(), Permissions:" +
                                    permissions);

                            // 保存 token
                            PrefsUtils.putString(TurtleApplication.getInstance().getApplicationContext(),
                                    "KEY_FACEBOOK_TOKEN", fbToken);
                            // Marks the stored Facebook token as valid. loginWithEmail sets the
                            // stored token to an empty string again.
                            PrefsUtils.putBoolean(TurtleApplication.getInstance().getApplicationContext(),
                                    "KEY_FACEBOOK_TOKEN_VALID", true);

                            Analytics.getInstance().trackEvent("Facebook OAuth OK");
                            // 登录服务器
                            switch (loginMode) {
                                // Mode 0 logs into the app server with the Facebook token. Mode 1
                                // passes the token and the Facebook user id to the listener, if
                                // one is set.
                                case 0:
                                    Logger.debug("LoginController", "ON_TOKEN_LOGIN" );
                                    loginWithFacebookToken(fbToken);
                                    break;
                                case 1:
                                    Logger.debug("LoginController", "ON_TOKEN_ACCOUNT_CONNECT" );
                                    if(platformListener != null){
                                        platformListener.onFacebookToken(fbToken, uid);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }


                        @Override
                        public void onCancel() {
                            // OAuth取消
                            switch (loginMode) {
                                case 1:
                                    if (platformListener != null) {
                                        platformListener.onFacebookCancel();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            DebugToast.show("FacebookCallback.onCancel()");
                            Logger.info("LoginController", "FacebookCallback.onCancel()");
                            EventBus.getDefault().post(new BaseEvent(403));
                            // 分析统计 OAuth 取消
                            Analytics.getInstance().trackError("Facebook OAuth Error", "Cancel");

                            //埋点统计
                            statsParams.put("result", "cancel");
                            statsParams.put("time", "" + (ProtocolUtils.getSessionId()
                                    - loginStartTime));
                            reportLogin(false); // 记录登录失败
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            // The exception message is used as-is in the toast, the log, the event
                            // payload and the stats result.
                            String errorInfo = exception.getMessage();
                            DebugToast.show("onError : " + errorInfo);
                            Logger.info("LoginController", "FacebookCallback.onError() = " + errorInfo);
                            switch (loginMode) {
                            case 1:
                                platformListener.onFacebookError(errorInfo);
                                break;
                            default:
                                break;
                            }

                            // Event 404 carries the error message as its payload, unlike the
                            // Integer payloads used elsewhere.
                            EventBus.getDefault().post(new BaseEvent(404, errorInfo));
                            // 分析统计 OAuth Error
                            Analytics.getInstance().trackError("Facebook OAuth Error", errorInfo);

                            // The stack trace is only printed in debug builds.
                            if (BuildConfig.isDebug) {
                                Logger.info("LoginController", "FacebookCallback.onError():" + errorInfo);
                                exception.printStackTrace();
                            }

                            statsParams.put("result", "error:" + errorInfo);
                            statsParams.put("time", "" + (ProtocolUtils.getSessionId()
                                    - loginStartTime));
                            reportLogin(false); // 记录登录失败
                        }
                    });
        }
    }

    // 登录服务器统一入口
    private void loginWithTwitterToken(String token, String secret) {
        // Sends the Twitter token and secret to the server; platformListener is not involved in
        // this path.
        LoginServerCallback loginServer = new LoginServerCallback();

        // A finished or missing activity means no dialog is shown, and dismissProgress then finds
        // null.
        if (activity != null && !activity.isFinishing()) {
            progressDialog = new DialogForProgress(activity);
            progressDialog.showLoadingDialog();
        }
        loginParams = new HashMap();
        loginParams.put("platform", "twitter");
        loginParams.put("access_token", token);
        loginParams.put("secret", secret);

        ApiClient.login(loginParams, loginServer);
    }

    // 登录服务器统一入口
    private void loginWithFacebookToken(String token) {
        LoginServerCallback loginServer = new LoginServerCallback();

        if (activity != null && !activity.isFinishing()) {
            progressDialog = new DialogForProgress(activity);
            progressDialog.showLoadingDialog();
        }

        loginParams = new HashMap();
        loginParams.put("platform", "facebook");
        loginParams.put("access_token", token);
        // The Facebook application id is sent along with the user token.
        loginParams.put("appid", FacebookSdk.getApplicationId());

        ApiClient.login(loginParams, loginServer);
    }

    // 登录服务器统一入口
    private void loginWithVKToken(String token) {
        // Sends only the VK access token; the VK user id is used in mode 1 only.
        if (activity != null && !activity.isFinishing()) {
            progressDialog = new DialogForProgress(activity);
            progressDialog.showLoadingDialog();
        }
        LoginServerCallback loginServer = new LoginServerCallback();

        loginParams = new HashMap();
        loginParams.put("platform", "vk");
        loginParams.put("access_token", token);
        ApiClient.login(loginParams, loginServer);
    }

    // 登录服务器统一入口
    private void loginWithKakaoToken(String token) {
        // No dialog is shown here because loginWithKakao already showed one before the session was
        // opened.
        LoginServerCallback loginServer = new LoginServerCallback();

        loginParams = new HashMap();
        loginParams.put("platform", "kakao");
        loginParams.put("access_token", token);
        ApiClient.login(loginParams, loginServer);
    }

    /**
     * Always clears the field, so a second call finds null and does nothing.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismissLoadingDialog();
        }
        progressDialog = null;
    }

    // must call on main thread
    protected void onLoginSuccess() {
        // Runs once a server session is stored. It starts user and init loading, posts event 401,
        // preloads home and hot-list data, sets analytics identities and records the login.
        Logger.debug("LoginController", "--onLoginSuccess--");
        // The Handler binds to the current thread's looper, so userInfoTask and initTask run after
        // this method returns and not inside it.
        Handler handler = new Handler();

        // got current user's info
        handler.post(userInfoTask);
        // init after user is logined.
        handler.post(initTask);
        EventBus.getDefault().post(new BaseEvent(401));
        AppsFlyerTracker.getInstance().trackLogin();

        // 获取缓存首页数据
        ApiClient.loadHomeCache(null);
        // Requests 10 hot-list entries. A non-null response replaces the playlist data and posts
        // event 123; errors are ignored.
        ApiClient.getHotList(10,new ApiCallback() {

            @Override
            public void onResponse(JSONObject response) {

                if (response != null){
                    PlaylistManager.getInstance().setDataSetNoCopy(LiveItemModel.parseLiveItemData(response));
                    EventBus.getDefault().post(new BaseEvent(123));
                    Logger.debug("LoginController", "EVENT_LOAD_HOT_DATA_FRAM_RAM : sent ... ");
                }

            }

            @Override
            public void onErrorResponse(int statusCode, String exceptionMessage) {

            }
        });

        // 设置分析ID
        Tracker.setIdentity(""+ ApiToken.getUid());

        // 获取账号列表
        AccountPlatformController.getAccountList(null);
        // On an auto login with no earlier login call in the process, statsParams is still empty
        // and reportLogin records nothing.
        reportLogin(true);  //记录登录成功
    }

    // 点击登录，注册时间记录
    private long loginStartTime = 0;
    // 登录模式
    private int loginMode = -1;

    /**
     * One map shared by every login and register attempt. Each entry point overwrites type and
     * net, and the result and time keys are overwritten before each report, so values left from a
     * previous attempt persist until they are replaced.
     */
    private Map<String, String> statsParams = new HashMap<String, String>();

    /**
     * Turns statsParams into a LOGIN event and saves it. A success writes result "1" and the
     * elapsed time here, while failure paths write their own result and time before calling. An
     * empty map records nothing.
     */
    private void reportLogin(boolean isSucc) {

        if (statsParams == null || statsParams.isEmpty()) return;
        if (isSucc) {
            statsParams.put("result", "1");
            statsParams.put("time", "" + (ProtocolUtils.getSessionId() - loginStartTime));
        }

        List<StaticsProtobuf.EventParameter> eventParamsList = ProtocolUtils.parseEventParameter(statsParams);
        StaticsProtobuf.Event loginEvent = ProtocolUtils.getEvent(sessionId, ProtocolUtils.LOGIN, ProtocolUtils.getSessionId(),
                eventParamsList);
        // Stamps the wall-clock time of this report into ProtocolUtils.loginTimestamp before the
        // event is saved.
        ProtocolUtils.loginTimestamp = System.currentTimeMillis();
        ProtocolUtils.saveEventToEventsData(loginEvent);

    }

    /**
     * Same as a successful reportLogin, but records a REGISTER event. It is called by
     * RegisterServerCallback on success and by LoginServerCallback when the server reports a first
     * login.
     */
    public void reportRegister() {

        if (statsParams == null || statsParams.isEmpty()) {
            return;
        }

        statsParams.put("result", "1");
        statsParams.put("time", "" + (ProtocolUtils.getSessionId() - loginStartTime));

        List<StaticsProtobuf.EventParameter> eventParamsList = ProtocolUtils.parseEventParameter(statsParams);
        StaticsProtobuf.Event loginEvent = ProtocolUtils.getEvent(sessionId, ProtocolUtils.REGISTER, ProtocolUtils.getSessionId(),
                eventParamsList);

        ProtocolUtils.loginTimestamp = System.currentTimeMillis();
        ProtocolUtils.saveEventToEventsData(loginEvent);
    }

    /**
     *
     * user info after login
     *
     */
    protected int retryCount = 0;

    /**
     * Loads the current user's profile after login. On each request error it reposts itself with a
     * delay of retryCount seconds (1000 ms after the first failure, 2000 ms after the second)
     * until retryCount reaches Consts.retryCount.
     */
    protected Runnable userInfoTask = new Runnable() {

        @Override
        public void run() {
            ApiClient.getUserInfo(ApiToken.getUid(), new ApiCallback() {

                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Logger.info("LoginController", "ClientApi.info,self:" + response.toString());
                        int error = response.optInt("dm_error", -1);
                        // dm_error 5 posts event 104 so that the app can send the user back to
                        // login. Any other value, including the default -1, tries to read a user
                        // object.
                        if (error == 5) {
                            // relogin
                            Logger.error("LoginController", "ClientApi.info,user maybe deleted,goto relogin");
                            EventBus.getDefault().post(new BaseEvent(104));
                        } else {
                            JSONObject userObject = response.optJSONObject("user");
                            if (userObject != null) {
                                // The user is updated and saved before event 103, so handlers of
                                // that event see the new profile and crash reports carry its nick
                                // and id.
                                ApiToken.getUser().updateFromJson(userObject);
                                ApiToken.getInstance().saveUser();

                                // 崩溃上传
                                CrashUtils.setUserName(ApiToken.getUser().nick);
                                CrashUtils.setUserId(ApiToken.getUser().id);

                                EventBus.getDefault().post(new BaseEvent(103));
                            }
                        }
                    }
                }

                @Override
                public void onErrorResponse(int code, String description) {
                    // retryCount is shared with initTask, so failures of either task use up the
                    // same retry budget and lengthen each other's delays.
                    retryCount++;
                    if (retryCount < Consts.retryCount) {
                        new Handler().postDelayed(userInfoTask, retryCount * 1000);
                    }
                }
            });
        }
    };

    /**
     * Calls the post-login init endpoint and ignores its response; only request errors are
     * retried, using the same retryCount rule as userInfoTask.
     */
    protected Runnable initTask = new Runnable() {

        @Override
        public void run() {
            ApiClient.init(new ApiCallback() {

                @Override
                public void onResponse(JSONObject response) {

                }

                @Override
                public void onErrorResponse(int code, String description) {
                    retryCount++;
                    if (retryCount < Consts.retryCount) {
                        new Handler().postDelayed(initTask, retryCount * 1000);
                    }
                }
            });
        }
    };

    /**
     * Forwards Kakao session results: an opened session leads to a server login with its access
     * token, and a failure ends the attempt.
     */
    private class KakaoSessionCallback implements ISessionCallback {
        @Override
        public void onSessionOpened() {
            Logger.debug("LoginController", "KakaoSessionCallback:session opened");
            // Kakao goes to the server login whatever the loginMode; the mode only controls
            // failure stats.
            loginWithKakaoToken(Session.getCurrentSession().getAccessToken());
        }


        @Override
        public void onSessionOpenFailed(KakaoException exception) {
            // When no exception is given, the recorded error text stays "onSessionOpenFailed".
            String error = "onSessionOpenFailed";
            if (exception != null) {
                error = exception.getMessage();
                Logger.error("LoginController", "KakaoSessionCallback:onSessionOpenFailed->" + exception.getMessage());
            }

            // Failure stats are recorded only in mode 0, but the toast and the dialog dismissal
            // happen in every mode.
            if (loginMode == 0) {
                // 埋点统计
                statsParams.put("result", "error:" + error);
                statsParams.put("time", "" + (ProtocolUtils.getSessionId() - loginStartTime));
                reportLogin(false);     //记录登录失败
            }

            ToastUtil.showShort(activity, "Login failed...");
            dismissProgress();
        }
    }

    /**
     * Handles the reply from ApiClient.register: dm_error 0 posts 113 and records the register
     * event, and any other code posts 114.
     */
    class RegisterServerCallback implements ApiCallback {
        public RegisterServerCallback() {
        }

        @Override
        public void onResponse(JSONObject response) {

            int code = response.optInt("dm_error", -1);
            Logger.debug("LoginController", "REGISTER---CODE:" + code);
            Logger.debug("LoginController", "REGISTER---response:" + response);

            dismissProgress();
            if (code == 0) {
                EventBus.getDefault().post(new BaseEvent(113, Integer.valueOf(code)));

                int uid = response.optInt("uid");

                // The analytics identity is set from the new uid, but no session is stored, so
                // registering does not log the user in here.
                Tracker.setIdentity("" + uid);
                reportRegister();
            } else {
                EventBus.getDefault().post(new BaseEvent(114, Integer.valueOf(code)));
                Analytics.getInstance().trackRegisterError(code);
            }
        }

        @Override
        public void onErrorResponse(int code, String description) {
            dismissProgress();
            EventBus.getDefault().post(new BaseEvent(114, Integer.valueOf(code)));
        }
    }

    /**
     * Shared result handler for every server login except the guest login. It stores the session
     * on success, retries request errors with a growing delay, and clears the stored activity when
     * done.
     */
    class LoginServerCallback implements ApiCallback {

        @Override
        public void onResponse(JSONObject response) {
            Log.d("LoginController", "loginWithToken:dm_error=" + response.optInt("dm_error", -1));

            dismissProgress();
            int code = response.optInt("dm_error", -1);
            int newUser = response.optInt("isfirstlogin", -1);
            int currentGold = response.optInt("gold", 0);
            // Gold is stored whatever the dm_error, with 0 when the field is missing.
            ApiToken.getInstance().setGold(currentGold);
            if (code == 0) {
                String session = response.optString("session");
                int uid = response.optInt("uid");
                ApiToken.getInstance().setSession(uid, session);
                onLoginSuccess();
            } else {
                EventBus.getDefault().post(new BaseEvent(106, Integer.valueOf(code)));
            }
            // first login: record registration
            if (newUser == 1) {
                // isfirstlogin is checked separately from dm_error. A value of 1 sets the active
                // flag and tracks a registration, and reportRegister then overwrites statsParams'
                // result with "1".
                GlobalState.isActive = true;
                AppsFlyerTracker.getInstance().trackRegistration(ApiToken.getInstance().getAccountId());
                reportRegister();
            }
            // Releases the activity once the login request has an answer.
            activity = null;
        }

        @Override
        public void onErrorResponse(int code, String description) {
            // If Consts.retryCount were 3, failures 1 and 2 would schedule retries after 1000 ms
            // and 2000 ms, and failure 3 would give up. The retry resends the stored loginParams
            // through a new callback.
            loginRetryCount++;
            if (loginRetryCount < Consts.retryCount) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LoginServerCallback loginServer = new LoginServerCallback();
                        ApiClient.login(loginParams, loginServer);
                    }

                }, loginRetryCount * 1000);
            } else {
                dismissProgress();
                // The error code is offset by 10000, so a code of 500 becomes 10500 in event 106.
                EventBus.getDefault().post(new BaseEvent(106, Integer.valueOf(code + 10000)));
            }
            // The activity is cleared even when a retry is scheduled, since the retry only needs
            // loginParams.
            activity = null;
        }
    }
}
