/*
 * Fills a user-profile header view with data fetched from the server. bindView looks up the views
 * and sets the click handlers once. bindUserInfo then stores the user model and starts up to three
 * API requests, whose listeners fill in the gold and point totals, a blinking live badge with its
 * background, and the Facebook and Twitter icons. Those callbacks write shared fields (userInfo,
 * liveItem, facebookId, twitterId, twitterFollowing) that the click handlers read later, so
 * bindView must run first. A Twitter follow may need an authorization flow, whose result the host
 * activity must forward through onActivityResult.
 */
package media.itsme.common.viewHolder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braletro.tookkit.log.Logger;
import com.google.gson.JsonElement;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.models.User;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import media.itsme.common.AppResources;
import media.itsme.common.Consts;
import media.itsme.common.activity.SaveUserProtraitActivity;
import media.itsme.common.activity.WebViewActivity;
import media.itsme.common.activity.room.RoomActivity;
import media.itsme.common.api.ApiClient;
import media.itsme.common.api.ApiToken;
import media.itsme.common.api.ImageUrls;
import media.itsme.common.api.TwitterFollowApi;
import media.itsme.common.config.BuildConfig;
import media.itsme.common.controllers.MainActivityController;
import media.itsme.common.dialog.user.DialogFollow;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.event.EnterRoomEvent;
import media.itsme.common.model.EnumTypeModel;
import media.itsme.common.model.InoutModel;
import media.itsme.common.model.LiveItemModel;
import media.itsme.common.model.UserInfoModel;
import media.itsme.common.proto.ProtocolUtils;
import media.itsme.common.proto.message.ProtocolBehavior;
import media.itsme.common.utils.GaussianBlurHelper;
import media.itsme.common.utils.StringUtils;
import media.itsme.common.utils.ToastUtil;
import media.itsme.common.widget.UserInfoViewHolder;
import media.itsme.common.widget.view.CircleImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserInfoHeadViewHolder {
    private View rootView;
    private UserInfoModel userInfo;
    private CircleImageView avatarView;
    private UserInfoViewHolder userInfoViewHolder;

    /**
     * 金币
     */
    private TextView inoutGoldText;
    /**
     * 点数
     */
    private TextView inoutPointText;

    private Context context;
    private ImageView headBackground;

    /**
     * Counts failed gold and point requests across every retry. Nothing here resets it, so a later
     * bindUserInfo shares the retry budget already used.
     */
    private int retryCount;

    private LinearLayout liveLayout;
    private LiveItemModel liveItem;
    /**
     * The "status" value in the live response that makes the live badge visible. Any other value,
     * including the default 0 when the key is missing, leaves the badge hidden.
     */
    private int liveStatus = 1;
    private ImageView redPoint;

    private LinearLayout platformLayout;
    private ImageView facebookImage;
    private ImageView twitterImage;
    /**
     * Both ids are read from the bind list's "openid" entries and stay null until that response
     * arrives. The dialogs build their page URLs from them.
     */
    private String facebookId = null;
    private String twitterId = null;
    private boolean showFollow = true;

    /**
     * Set only while a Twitter authorization started from the follow button is pending, so
     * onActivityResult has a client to pass the result to.
     */
    private TwitterAuthClient twitterAuthClient;

    /**
     * Whether the signed-in Twitter user follows this profile's account. The relationship lookup
     * sets it and each successful follow or unfollow flips it. toggleTwitterFollow reads it to
     * choose between unfollowing and following.
     */
    private boolean twitterFollowing = false;
    private boolean facebookFollowing = false;

    /**
     * The sub-holder is created here so that bindView can attach it before any user data exists.
     */
    public UserInfoHeadViewHolder() {
        userInfoViewHolder = new UserInfoViewHolder();
    }

    /**
     * Must run before bindUserInfo, because the load methods and listeners write into the views
     * found here. The context kept here is also the one the dialogs, toasts and openPage use.
     */
    public void bindView(final View parent) {
        rootView = parent;
        context = parent.getContext();

        userInfoViewHolder.attach(parent);
        userInfoViewHolder.setHeadImageWidth(ImageUrls.headWidth);

        inoutGoldText = (TextView) parent.findViewById(AppResources.IdRes.txt_account_inout);
        inoutPointText = (TextView) parent.findViewById(AppResources.IdRes.txt_account_receive);

        avatarView = (CircleImageView) parent.findViewById(AppResources.IdRes.img_user_avatar);
        redPoint = (ImageView) parent.findViewById(AppResources.IdRes.red_point);

        liveLayout = (LinearLayout) parent.findViewById(AppResources.IdRes.is_live_layout);
        // Clicks before the live info has loaded do nothing, since liveItem is still null. If
        // MainActivityController already holds a live with the same id, RoomActivity is reopened
        // with SINGLE_TOP instead of entering the room again. Otherwise, or when no live is held,
        // enterLiveRoom posts the entry events.
        liveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (liveItem != null) {
                    if (MainActivityController.itemModel != null) {
                        if (MainActivityController.itemModel.id == liveItem.id) {
                            Intent intent = new Intent(parent.getContext(), RoomActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("LIVE_MODE_KEY", 1);
                            intent.putExtra("LiveItemModel", liveItem.toString());
                            intent.putExtra("LIVE_FROM_KEY", EnumTypeModel.EnterRoomSourceType.PERSONAL.getIndex());
                            parent.getContext().startActivity(intent);
                        } else {
                            enterLiveRoom();
                        }
                    } else {
                        enterLiveRoom();
                    }
                    ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_HOME_LIVE_CLICK);
                }
            }
        });

        platformLayout = (LinearLayout) parent.findViewById(AppResources.IdRes.linear_platform);
        facebookImage = (ImageView) parent.findViewById(AppResources.IdRes.image_facebook);
        twitterImage = (ImageView) parent.findViewById(AppResources.IdRes.image_twitter);
        facebookImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFacebookDialog();
            }
        });
        twitterImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTwitterDialog();
            }
        });
    }

    /**
     * Posts a BaseEvent with code 220, then an EnterRoomEvent carrying the live item, mode 1 and
     * the PERSONAL source. Subscribers receive them in that order.
     */
    private void enterLiveRoom() {
        EventBus.getDefault().post(new BaseEvent(220));
        EventBus.getDefault()
                .post(new EnterRoomEvent(liveItem, 1, EnumTypeModel.EnterRoomSourceType.PERSONAL.getIndex()));
    }

    /**
     * Compares the id with the signed-in user's id from ApiToken. loadLiveInfo uses it so that a
     * user's own profile never asks for live info.
     */
    private boolean isSelf(int userid) {
        int myID = ApiToken.getUserId();
        if (myID == userid) {
            return true;
        }
        return false;
    }

    public void setShowFollow(boolean _isShowFollow) {
        showFollow = _isShowFollow;
    }

    /**
     * Needs userInfo to be set and a non-empty portrait. If the blur fails, the bitmap and
     * drawable are cleared before the default head drawable is set, so no stale image stays on
     * screen.
     */
    public void loadHeadBackground() {
        if (headBackground != null && !TextUtils.isEmpty(userInfo.portrait)) {
            Uri imageUri = ImageUrls.getImageUri(userInfo.portrait);
            GaussianBlurHelper.blurImage(headBackground.getContext(), headBackground, imageUri, new GaussianBlurHelper.BlurImageListener() {
                @Override
                public void onBlurImage(boolean success) {
                    if (!success) {
                        headBackground.setImageBitmap(null);
                        headBackground.setImageDrawable(null);
                        headBackground.setImageResource(AppResources.DrawableRes.bg_me_head);
                    }
                }
            });
        }
    }

    /**
     * A null model is ignored and the previous state stays in place. Any non-null object must be a
     * UserInfoModel or the cast throws. The avatar listener reads the userInfo field when clicked,
     * so it passes whichever model is current at that moment, including the live creator if
     * LiveListener has replaced it.
     */
    public void bindUserInfo(Object model) {
        if (model != null) {
            userInfo = (UserInfoModel) model;

            if (userInfo.portrait == null || userInfo.portrait.equals("")) {
                rootView.setBackgroundResource(AppResources.DrawableRes.bg_me_head);
            }

            userInfoViewHolder.setUserInfo(userInfo);

            loadInout();

            loadLiveInfo();

            loadBindList();

            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(rootView.getContext(), SaveUserProtraitActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("UserInfoModel", userInfo);
                    intent.putExtras(bundle);
                    rootView.getContext().startActivity(intent);
                    ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_HOME_HEAD_CLICK);
                }
            });
        }
    }

    /**
     * Each call makes a new listener, but all of them share the retryCount field.
     */
    public void loadInout() {
        InoutListener inOutListener = new InoutListener();
        ApiClient.getInout(userInfo.id, inOutListener);
    }

    class InoutListener implements ApiClient.ApiCallback {

        @Override
        public void onResponse(JSONObject response) {
            if (response != null) {
                InoutModel.Inout inout = InoutModel.fromJson(response);
                showInout(inout);
            }
        }

        /**
         * The delay grows in a straight line. The first failure sets retryCount to 1 and retries
         * after 1000 ms, and the second waits 2000 ms. Retries stop once retryCount reaches
         * Consts.retryCount. new Handler() binds to the looper of the thread running this
         * callback.
         */
        @Override
        public void onErrorResponse(int statusCode, String exceptionMessage) {
            retryCount++;
            if (retryCount < Consts.retryCount) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadInout();
                    }
                }, 1000 * retryCount);
            }
        }
    }

    /**
     * Skipped for the signed-in user's own profile, so that profile never shows the live badge.
     */
    public void loadLiveInfo() {
        if (!isSelf(userInfo.id)) {
            LiveListener liveListener = new LiveListener();
            ApiClient.getLiveInfo(userInfo.id, liveListener);
        }
    }

    class LiveListener implements ApiClient.ApiCallback {

        /**
         * Does nothing unless the response has a "live" object. When the live has a creator, that
         * creator replaces userInfo and refreshes the sub-holder, so the avatar click and
         * background then use the creator. The badge is shown and blinks only when status equals
         * liveStatus, but the background is loaded whatever the status. A parse exception is
         * printed and swallowed, so fields set before it stay changed.
         */
        @Override
        public void onResponse(JSONObject response) {
            if (response != null) {
                try {
                    JSONObject jsonObject = response.optJSONObject("live");
                    if (jsonObject != null) {
                        liveItem = LiveItemModel.fromJson(jsonObject);
                        int status = jsonObject.optInt("status", 0);

                        if (liveItem.liveCreator != null) {
                            userInfo = liveItem.liveCreator;
                            userInfoViewHolder.setUserInfo(userInfo);
                        }

                        if (status == liveStatus) {
                            liveLayout.setVisibility(View.VISIBLE);
                            startBlink();
                        }

                        loadHeadBackground();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onErrorResponse(int statusCode, String exceptionMessage) {

        }
    }

    public void loadBindList() {
        BindListListener bindListListener = new BindListListener();
        ApiClient.getBindList(userInfo.id, bindListListener);
    }

    class BindListListener implements ApiClient.ApiCallback {

        /**
         * The icons and their row are hidden first, so a repeated response clears icons that are
         * no longer bound. count tallies the matching entries, and the row is shown only if it is
         * at least one. When entries repeat, the last openid wins, and each Twitter entry starts
         * another relationship lookup. If "bindlist" is missing, optJSONArray returns null, and
         * the exception that follows is caught with everything left hidden.
         */
        @Override
        public void onResponse(JSONObject response) {
            if (response != null) {
                try {
                    facebookImage.setVisibility(View.GONE);
                    twitterImage.setVisibility(View.GONE);
                    platformLayout.setVisibility(View.GONE);

                    int count = 0;
                    JSONArray jsonArray = response.optJSONArray("bindlist");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        String platform = jsonObject.optString("platform");
                        if (platform.equals("facebook")) {
                            count++;
                            facebookId = jsonObject.optString("openid");
                            facebookImage.setVisibility(View.VISIBLE);
                        }
                        if (platform.equals("twitter")) {
                            count++;
                            twitterId = jsonObject.optString("openid");
                            twitterImage.setVisibility(View.VISIBLE);

                            loadTwitterFollowState();
                        }
                    }
                    if (count > 0) {
                        platformLayout.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onErrorResponse(int statusCode, String exceptionMessage) {
        }
    }

    /**
     * Each view is checked for null separately, so a layout without one of the text views still
     * shows the other total.
     */
    public void showInout(InoutModel.Inout inout) {
        if (inout != null) {
            if (inoutGoldText != null) {
                inoutGoldText.setText(StringUtils.formatCount(inout.gold));
            }
            if (inoutPointText != null) {
                inoutPointText.setText(StringUtils.formatCount(inout.point));
            }
        }
    }

    /**
     * Fades the red point from fully opaque to fully transparent over 600 ms, then reverses,
     * repeating without end.
     */
    private void startBlink() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setDuration(600);
        redPoint.startAnimation(alphaAnimation);
    }

    /**
     * Type 0 is passed to DialogFollow. The follow button does nothing for Facebook, and only
     * "view page" acts, opening the profile URL in WebViewActivity. FB_CLICK is recorded as soon
     * as the dialog is shown, with no result value.
     */
    private void showFacebookDialog() {
        final String fb_page_url = "https://www.facebook.com/" + facebookId;
        DialogFollow dialogFollow = new DialogFollow(context, 0, showFollow, facebookFollowing);
        dialogFollow.setCallBack(new DialogFollow.IDialogFollowCallBack() {
            @Override
            public void clickFollowButton() {

            }

            @Override
            public void clickViewpageButton() {
                openPage(fb_page_url);
                saveProtocolEvent(ProtocolUtils.FB_VIEWPAGE_CLICK, "");
            }
        });
        dialogFollow.show();
        saveProtocolEvent(ProtocolUtils.FB_CLICK, "");
    }

    /**
     * Type 1 is passed to DialogFollow. With no active Twitter session, the follow button starts
     * authorization, and its success callback performs the toggle. Authorization needs the context
     * to be an Activity. Any exception in the block, including a failed cast, falls back to
     * opening the profile page in the web view.
     */
    private void showTwitterDialog() {
        final String tw_page_url = "https://twitter.com/intent/user?user_id=" + twitterId;
        DialogFollow dialogFollow = new DialogFollow(context, 1, showFollow, twitterFollowing);
        dialogFollow.setCallBack(new DialogFollow.IDialogFollowCallBack() {
            @Override
            public void clickFollowButton() {
                try {
                    TwitterSession twSession = Twitter.getSessionManager().getActiveSession();
                    if (twSession == null) {
                        twitterAuthClient = new TwitterAuthClient();
                        twitterAuthClient.authorize((Activity) context, new Callback<TwitterSession>() {
                            @Override
                            public void success(Result<TwitterSession> result) {
                                if (BuildConfig.isDebug) {
                                    Logger.debug("UserInfoHeadViewHolder","TwitterAuthClient authorize success");
                                }

                                toggleTwitterFollow(result.data);
                            }

                            @Override
                            public void failure(TwitterException exception) {
                                if (BuildConfig.isDebug) {
                                    Logger.debug("UserInfoHeadViewHolder","TwitterAuthClient authorize failure");
                                }
                            }
                        });
                    } else {
                        toggleTwitterFollow(twSession);
                    }
                } catch (Exception e) {
                    openPage(tw_page_url);
                }
            }

            @Override
            public void clickViewpageButton() {
                openPage(tw_page_url);
                saveProtocolEvent(ProtocolUtils.TW_VIEWPAGE_CLICK, "");
            }
        });
        dialogFollow.show();
        saveProtocolEvent(ProtocolUtils.TW_CLICK, "");
    }

    /**
     * Runs only with an active session and a non-empty twitterId. Otherwise twitterFollowing keeps
     * its current value. The session user is the source of the relationship and the profile
     * account is the target. target.followed_by is true when the source follows the target. The
     * Gson result is turned into an org.json object through its string form. Missing keys throw a
     * null pointer exception here, which is caught and leaves the flag unchanged.
     */
    private void loadTwitterFollowState() {
        TwitterSession twSession = Twitter.getSessionManager().getActiveSession();
        if (twSession != null && twitterId != null && !twitterId.isEmpty()) {
            TwitterFollowApi twFollowApi = new TwitterFollowApi(twSession);
            twFollowApi.getFollowService().show(String.valueOf(twSession.getUserId()), null, twitterId, null, new Callback<JsonElement>() {
                @Override
                public void success(Result<JsonElement> result) {
                    if (BuildConfig.isDebug) {
                        Logger.debug("UserInfoHeadViewHolder","Twitter success->" + result.data.getAsJsonObject().toString());
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(result.data.getAsJsonObject().toString());
                        twitterFollowing = jsonObject.optJSONObject("relationship").optJSONObject("target").optBoolean("followed_by");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failure(TwitterException exception) {
                    if (BuildConfig.isDebug) {
                        Logger.debug("UserInfoHeadViewHolder","TwitterFollowApi show failure");
                    }
                }
            });
        }
    }

    /**
     * Needs twitterId from the bind list. The call made depends on twitterFollowing as it stands
     * when the button is pressed, so a relationship lookup that has not finished can lead to a
     * follow being sent for an account already followed. Every success records result "1" and
     * every failure records "0". Only a successful follow shows a toast.
     */
    public void toggleTwitterFollow(TwitterSession twSession) {
        TwitterFollowApi twFollowApi = new TwitterFollowApi(twSession);
        if (twitterFollowing) {
            twFollowApi.getFollowService().destroy(null, twitterId, new Callback<User>() {
                @Override
                public void success(Result<User> result) {
                    if (BuildConfig.isDebug) {
                        Logger.debug("UserInfoHeadViewHolder","TwitterFollowApi destroy success");
                    }
                    twitterFollowing = false;
                    saveProtocolEvent(ProtocolUtils.TW_FOLLOW_CLICK, "1");
                }

                @Override
                public void failure(TwitterException exception) {
                    if (BuildConfig.isDebug) {
                        Logger.debug("UserInfoHeadViewHolder","TwitterFollowApi destroy failure->" + exception);
                    }
                    saveProtocolEvent(ProtocolUtils.TW_FOLLOW_CLICK, "0");
                }
            });
        } else {
            twFollowApi.getFollowService().create(null, twitterId, true, new Callback<User>() {
                @Override
                public void success(Result<User> result) {
                    if (BuildConfig.isDebug) {
                        Logger.debug("UserInfoHeadViewHolder","TwitterFollowApi create success");
                    }
                    twitterFollowing = true;
                    ToastUtil.showShort(context, context.getString(AppResources.StringRes.userhome_already_followed));
                    saveProtocolEvent(ProtocolUtils.TW_FOLLOW_CLICK, "1");
                }

                @Override
                public void failure(TwitterException exception) {
                    if (BuildConfig.isDebug) {
                        Logger.debug("UserInfoHeadViewHolder","TwitterFollowApi create failure->" + exception);
                    }
                    saveProtocolEvent(ProtocolUtils.TW_FOLLOW_CLICK, "0");
                }
            });
        }
    }

    /**
     * Opens fullUrl in WebViewActivity under the key KEY_OTHER_URL, started from the context saved
     * in bindView.
     */
    private void openPage(String fullUrl) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("KEY_OTHER_URL", fullUrl);
        context.startActivity(intent);
    }

    /**
     * The host activity has to call this for the Twitter authorization to finish. The client is
     * dropped after one forward, so later results go nowhere while no authorization is pending.
     */
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        Logger.log("UserInfoHeadViewHolder","onActivityResult,%d,%d", requestCode, resultCode);
        if (twitterAuthClient != null) {
            twitterAuthClient.onActivityResult(requestCode, resultCode, data);
            twitterAuthClient = null;
        }
    }

    /**
     * An empty result leaves out the "result" key, so the dialog-open events send an empty map
     * under the current session id.
     */
    private void saveProtocolEvent(String key,String result) {
        Map<String, String> data = new HashMap<>();
        if(!TextUtils.isEmpty(result)) data.put("result", result);
        ProtocolUtils.saveCommonProtocolEventsData(ProtocolUtils.getSessionId(), key, data);
    }
}
