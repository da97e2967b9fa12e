/*
 * Drives the Facebook and Twitter auto-share switches on the create-live-room screen. Construction
 * finds the switch views and reads the bound-account list from ApiToken. If that list is empty, it
 * fetches the list through AccountPlatformController with up to five retries. initShareView then
 * highlights each switch whose saved preference is on and whose platform is bound. Tapping a bound
 * platform toggles and persists its preference, while tapping an unbound one offers a dialog that
 * starts a LoginController login whose outcome arrives as EventBus events. onDestory must be
 * called to drop pending messages and unregister.
 */
package media.itsme.common.controllers;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.braletro.tookkit.log.Logger;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import media.itsme.common.AppResources;
import media.itsme.common.TurtleApplication;
import media.itsme.common.activity.room.CreateLiveRoomActivity;
import media.itsme.common.api.ApiClient;
import media.itsme.common.api.ApiToken;
import media.itsme.common.config.BuildConfig;
import media.itsme.common.dialog.DialogTips;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.model.AccountConnectModel;
import media.itsme.common.platformauth.PlatformTokenHandler;
import media.itsme.common.proto.ProtocolUtils;
import media.itsme.common.proto.message.ProtocolBehavior;
import media.itsme.common.utils.LoginController;
import media.itsme.common.utils.PrefsUtils;
import media.itsme.common.utils.ToastUtil;

import org.json.JSONObject;

public class CreateLiveRoomController implements View.OnClickListener {

    private String TAG = "CreateLiveRoomController";

    private CreateLiveRoomActivity activity;
    /**
     * Only sent with the click statistics, and stays 0 until setSessionId is called.
     */
    private long sessionId = 0L;

    /**
     * Triggers a bound-account fetch. It is sent from init, after a successful connection and for
     * each retry.
     */
    private final int MSG_WHAT_GET_ACCOUNT = 1;

    public CreateLiveRoomController(CreateLiveRoomActivity activity) {
        this.activity = activity;
        // initHandler must run before init, because init may send to mHandler and would throw a
        // NullPointerException while it is still null.
        initHandler();
        init();
        // Registration lets onEventMainThread receive BaseEvent posts until onDestory unregisters
        // it.
        EventBus.getDefault().register(this);
    }

    /**
     * Removes pending tip-hiding runnables and retry messages. Then it nulls mHandler and
     * activity, so late network callbacks in getAccountPlatformList return early.
     */
    public void onDestory() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        mHandler = null;
        activity = null;
        EventBus.getDefault().unregister(this);
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    private ImageView facebookSwitch = null;
    private ImageView twitterSwitch = null;
    private TextView facebookTip = null;
    private TextView twitterTip = null;

    private void init() {
        facebookSwitch = (ImageView) activity.findViewById(AppResources.IdRes.facebook_switch);
        twitterSwitch = (ImageView) activity.findViewById(AppResources.IdRes.twitter_switch);
        facebookTip = (TextView) activity.findViewById(AppResources.IdRes.facebook_switch_tip);
        twitterTip = (TextView) activity.findViewById(AppResources.IdRes.twitter_switch_tip);
        // Both switches share this controller's onClick, which tells them apart by view id.
        facebookSwitch.setOnClickListener(this);
        twitterSwitch.setOnClickListener(this);
        accountList = ApiToken.getInstance().getAccountConnectList();
        // An empty cached list is treated like a missing one and fetched from the server. The
        // switches are only highlighted once the response arrives.
        if (accountList == null || accountList.isEmpty()) {
            mHandler.sendEmptyMessage(MSG_WHAT_GET_ACCOUNT);
        } else {
            initShareView();
        }
    }

    private Handler mHandler = null;

    private void initHandler() {
        // Created without a looper argument, so it uses the constructing thread's Looper. Only
        // MSG_WHAT_GET_ACCOUNT is handled.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_WHAT_GET_ACCOUNT:
                        getAccountPlatformList();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private void initShareView() {
        // Each preference read falls back to the field's current value. On a first run this yields
        // off for both switches and true for both validity flags.
        isFacebookOn = (boolean) PrefsUtils.get(TurtleApplication.getInstance().getApplicationContext(), "KEY_FACEBOOK_SWITCH", isFacebookOn);
        isTwitterOn = (boolean) PrefsUtils.get(TurtleApplication.getInstance().getApplicationContext(), "KEY_TWITTER_SWITCH", isTwitterOn);
        isFacebookValid = (boolean) PrefsUtils.get(TurtleApplication.getInstance().getApplicationContext(), "KEY_FACEBOOK_TOKEN_VALID", isFacebookValid);
        isTwitterValid = (boolean) PrefsUtils.get(TurtleApplication.getInstance().getApplicationContext(), "KEY_TWITTER_TOKEN_VALID", isTwitterValid);

        boolean isBindFb = isBind("facebook");
        boolean isBindTwitter = isBind("twitter");

        // This only switches to the highlighted icon. When the preference is off or the platform
        // is unbound, the current image is left unchanged.
        if (isFacebookOn && isBindFb) {
            facebookSwitch.setImageResource(AppResources.DrawableRes.icon_facbook_hig);
        }

        if (isTwitterOn && isBindTwitter) {
            twitterSwitch.setImageResource(AppResources.DrawableRes.icon_twitter_hig);
        }
    }

    /**
     * The on flags mirror the KEY_*_SWITCH preferences, and every toggle writes them back
     * immediately.
     */
    private boolean isFacebookOn = false;
    private boolean isTwitterOn = false;
    private boolean isFacebookValid = true;
    private boolean isTwitterValid = true;

    public boolean isFacebookOn() {
        return isFacebookOn;
    }

    public boolean isTwitterOn() {
        return isTwitterOn;
    }

    DialogTips dialogTips = null;

    /**
     * Dialog types carried through showDialogTips to connectAccount.
     */
    private final int CONNECT_FACEBOOK = 1;
    private final int CONNECT_TWITTER = 2;

    /**
     * Remembers the last tapped switch, so a later connection-success event knows which platform
     * to toggle.
     */
    private int clickViewId = 0;

    @Override
    public void onClick(View v) {
        // The statistics describe the state after the toggle. For example, tapping a bound
        // Facebook switch that was off gives share_status 1, connect_status 1 and type 1. Tapping
        // an unbound Twitter switch with nothing on gives 0, 0 and 2.
        int share_status = 0;
        int connect_status = 0;
        clickViewId = v.getId();
        // Stays 1 for Facebook and becomes 2 only in the Twitter branch.
        int type = 1;
        if (v.getId() == AppResources.IdRes.facebook_switch) {
            if (isBind("facebook")) {
                onShareFacebookSwitch();
                connect_status = 1;
            } else {
                String message = activity.getResources().getString(AppResources.StringRes.str_connection_tip, "Facebook");
                showDialogTips(CONNECT_FACEBOOK, message);
            }
        } else if (v.getId() == AppResources.IdRes.twitter_switch) {
            if (isBind("twitter")) {
                onShareTwitterSwitch();
                connect_status = 1;
            } else {
                String message = activity.getResources().getString(AppResources.StringRes.str_connection_tip, "Twitter");
                showDialogTips(CONNECT_TWITTER, message);
            }
            type = 2;
        }

        if (isFacebookOn() || isTwitterOn()) {
            share_status = 1;
        }

        Map<String, String> map = new HashMap<>();
        map.put("share_status", "" + share_status);
        map.put("connect_status", "" + connect_status);
        map.put("token_status", "" + connect_status);
        map.put("result", "" + connect_status);
        map.put("type", "" + type);
        ProtocolUtils.saveCommonProtocolEventsData(
                sessionId,
                ProtocolUtils.AUTO_SHARE_CLICK,
                map);
        ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_CREATELIVE_SHARE_CLICK);

    }

    public void onShareFacebookSwitch() {
        // Flips the flag, persists it, and shows the matching on or off tip with the plain or
        // highlighted icon.
        if (isFacebookOn) {
            isFacebookOn = false;
            PrefsUtils.put(TurtleApplication.getInstance().getApplicationContext(), "KEY_FACEBOOK_SWITCH", isFacebookOn);
            facebookTip.setVisibility(View.VISIBLE);
            facebookTip.setText(TurtleApplication.getInstance().getResources().getString(AppResources.StringRes.str_facebook_off));
            facebookSwitch.setImageResource(AppResources.DrawableRes.facebook_icon);
        } else {
            isFacebookOn = true;
            PrefsUtils.put(TurtleApplication.getInstance().getApplicationContext(), "KEY_FACEBOOK_SWITCH", isFacebookOn);
            facebookTip.setVisibility(View.VISIBLE);
            facebookTip.setText(TurtleApplication.getInstance().getResources().getString(AppResources.StringRes.str_facebook_on));
            facebookSwitch.setImageResource(AppResources.DrawableRes.icon_facbook_hig);
        }
        // The tip hides itself after 2000 ms. onDestory removes this runnable if the screen closes
        // first.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                facebookTip.setVisibility(View.INVISIBLE);
            }
        }, 2000);
        // Hiding the other platform's tip keeps at most one tip visible.
        twitterTip.setVisibility(View.INVISIBLE);
        Logger.log(TAG, "onShareFacebookSwitch isFacebookOn->" + isFacebookOn);
    }

    public void onShareTwitterSwitch() {
        if (isTwitterOn) {
            isTwitterOn = false;
            PrefsUtils.put(TurtleApplication.getInstance().getApplicationContext(), "KEY_TWITTER_SWITCH", isTwitterOn);
            twitterTip.setVisibility(View.VISIBLE);
            twitterTip.setText(TurtleApplication.getInstance().getResources().getString(AppResources.StringRes.str_twitter_off));
            twitterSwitch.setImageResource(AppResources.DrawableRes.twitter_icon);
        } else {
            isTwitterOn = true;
            PrefsUtils.put(TurtleApplication.getInstance().getApplicationContext(), "KEY_TWITTER_SWITCH", isTwitterOn);
            twitterTip.setVisibility(View.VISIBLE);
            twitterTip.setText(TurtleApplication.getInstance().getResources().getString(AppResources.StringRes.str_twitter_on));
            twitterSwitch.setImageResource(AppResources.DrawableRes.icon_twitter_hig);
        }
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (twitterTip != null) {
                    twitterTip.setVisibility(View.INVISIBLE);
                }
            }
        }, 2000);
        facebookTip.setVisibility(View.INVISIBLE);
        Logger.log(TAG, "onShareFacebookSwitch isTwitterOn->" + isTwitterOn);
    }

    private void showDialogTips(final int type, String message) {
        // The dialog is reused while it exists. onDismiss nulls the field, so the next call builds
        // a fresh one.
        if (dialogTips == null) {
            dialogTips = new DialogTips(activity);
        }
        dialogTips.setContent(message);
        dialogTips.setPosBtnText(activity.getResources().getString(AppResources.StringRes.str_connection));
        dialogTips.setPosCancelBtnText(activity.getResources().getString(AppResources.StringRes.global_cancel));
        dialogTips.setCancelable(true);
        dialogTips.setCanceledOnTouchOutside(true);
        dialogTips.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dialogTips != null) {
                    dialogTips = null;
                }
            }
        });
        // The dialog type is captured here, so the confirm button connects the platform that was
        // tapped. The cancel button does nothing.
        dialogTips.registerCallBack(new DialogTips.IDialogTipCallBack() {

            @Override
            public void clickYesButton() {
                connectAccount(type);
            }

            @Override
            public void clickCancelButton() {
            }
        });
        dialogTips.show();
    }

    private void connectAccount(int type) {
        if (type == CONNECT_FACEBOOK) {
            // The platform listener and login mode 1 are set on the LoginController singleton
            // before the login starts.
            LoginController.getInstance().setPlatformListener(new PlatformTokenHandler(null));
            LoginController.getInstance().setLoginMode(1);
            LoginController.getInstance().loginWithFacebook(activity);
        } else if (type == CONNECT_TWITTER) {
            LoginController.getInstance().setPlatformListener(new PlatformTokenHandler(null));
            LoginController.getInstance().setLoginMode(1);
            LoginController.getInstance().loginWithTwitter(activity);
        }
    }

    /**
     * The hosting activity must forward its results here so LoginController can complete the
     * platform login.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LoginController.getInstance().handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * EventBus calls this on the main thread for each posted BaseEvent. Only types 702, 703 and
     * 704 are acted on, and 702 is only logged.
     */
    public void onEventMainThread(BaseEvent event) {
        int eventType = event.getType();
        if (eventType == 702) {
            Logger.log(TAG, "EVENT_ACCOUNT_CONNECTING_LOADING onEventMainThread = " + event.getParam());
        } else if (eventType == 703) {
            // On 703, the switches are refreshed from preferences, the retry counter is reset and
            // the bound list is fetched again. initShareView still sees the old accountList here,
            // because the handler processes the fetch message later.
            initShareView();
            errorCount = 0;
            mHandler.sendEmptyMessage(MSG_WHAT_GET_ACCOUNT);
            // The switch tapped before the connection dialog is toggled through clickViewId. If
            // neither switch was ever tapped, nothing toggles.
            if (clickViewId == AppResources.IdRes.twitter_switch) {
                onShareTwitterSwitch();
                Logger.log(TAG, "EVENT_ACCOUNT_CONNECTING_SUCCEED onEventMainThread = " + event.getParam() + "; twitter");
            } else if (clickViewId == AppResources.IdRes.facebook_switch) {
                onShareFacebookSwitch();
                Logger.log(TAG, "EVENT_ACCOUNT_CONNECTING_SUCCEED onEventMainThread = " + event.getParam() + "; facebook");
            }
        } else if (eventType == 704) {
            Logger.log(TAG, "EVENT_ACCOUNT_CONNECTING_FAIL onEventMainThread = " + event.getParam());
            connectFail(event);
        }
    }

    /**
     * Expects the event param to be a JSON string. A toast shows only when dm_error is 4 and
     * error_msg is non-empty. Any cast or parse failure is swallowed without feedback.
     */
    private void connectFail(BaseEvent event) {
        try {
            String message = (String) event.getParam();
            JSONObject json = new JSONObject(message);
            int dm_err = json.getInt("dm_error");
            if (dm_err == 4) {
                String msg = json.getString("error_msg");
                if (!TextUtils.isEmpty(msg)) {
                    ToastUtil.showShort(activity.getApplicationContext(), msg);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Stays null until a cached or fetched list arrives, and isBind answers false while it is
     * null.
     */
    private List<AccountConnectModel> accountList;

    /**
     * Returns true at the first account whose platform equals the given name exactly, such as
     * "facebook". A difference in case means no match.
     */
    private boolean isBind(String platform) {
        boolean bind = false;
        if (accountList == null) {
            return bind;
        }
        for (AccountConnectModel model : accountList) {
            if (BuildConfig.isDebug) {
                Logger.log(TAG, "platform:" + model.platform + "; openid:" + model.openid + "; platform:" + platform);
            }
            if (platform.equals(model.platform)) {
                bind = true;
                break;
            }
        }
        return bind;
    }

    /**
     * Counts consecutive fetch failures. It is reset on success and after each successful
     * connection.
     */
    private int errorCount = 0;

    private void getAccountPlatformList() {
        AccountPlatformController.getAccountList(new ApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                // The response may arrive after onDestory or while the activity is finishing, so
                // the views are not touched then.
                if (mHandler == null || activity == null || activity.isFinishing())
                    return;
                accountList = ApiToken.getInstance().getAccountConnectList();
                errorCount = 0;
                initShareView();
            }

            @Override
            public void onErrorResponse(int statusCode, String exceptionMessage) {
                if (mHandler == null || activity == null || activity.isFinishing())
                    return;
                // Retries 100 ms apart while the count is at most 5. The initial request plus five
                // retries makes six attempts, and the sixth failure raises the count to 6 and
                // stops.
                errorCount++;
                if (errorCount <= 5)
                    mHandler.sendEmptyMessageDelayed(MSG_WHAT_GET_ACCOUNT, 100);
            }
        });
    }

}
