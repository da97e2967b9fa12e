/*
 * Shows the signed-in user's own profile page. bindViews attaches view holders and click targets.
 * refreshUserInfo then loads the current user from ApiToken, pushes it into the head,
 * gift-contribution and live-info holders, and blurs the portrait into the background. EventBus
 * events reload or rebind that data, throttle live-info updates and can open the fans list. Clicks
 * open profile screens, settings, feedback, a daily-question page or recharge, with the intent and
 * bundle fields reused by each branch.
 */
package media.itsme.common.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.braletro.tookkit.log.Logger;

import media.itsme.common.AppResources;
import media.itsme.common.activity.BillingActivity;
import media.itsme.common.activity.WebViewActivity;
import media.itsme.common.activity.me.DailyQuestionActivity;
import media.itsme.common.activity.me.FansListActivity;
import media.itsme.common.activity.me.FollowersListActivity;
import media.itsme.common.activity.me.ReplayActivity;
import media.itsme.common.activity.me.UserInfoEditActivity;
import media.itsme.common.activity.recharge.MyUCoinActivity;
import media.itsme.common.activity.setting.FeedBackActivity;
import media.itsme.common.activity.setting.UserSettingActivity;
import media.itsme.common.api.ApiToken;
import media.itsme.common.api.ApiUrlManager;
import media.itsme.common.api.ImageUrls;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.fragment.base.FragmentLoad;
import media.itsme.common.model.UserInfoModel;
import media.itsme.common.proto.message.ProtocolBehavior;
import media.itsme.common.utils.GaussianBlurHelper;
import media.itsme.common.viewHolder.UserInfoHeadViewHolder;
import media.itsme.common.widget.AvatarGiftContributeHolder;
import media.itsme.common.widget.LiveInfoViewHolder;

public class MainFragmentMe extends FragmentLoad implements View.OnClickListener {
    private ImageView backgroundView;
    /**
     * Reused by each click branch and by openFansList. Nothing reads it between calls.
     */
    private Intent intent;
    private Bundle bundle;
    /**
     * Snapshot from the last refreshUserInfo. The followings and fans screens receive this copy
     * rather than a fresh lookup.
     */
    private UserInfoModel userInfo;

    private LiveInfoViewHolder liveInfoHolder = new LiveInfoViewHolder();
    private AvatarGiftContributeHolder giftHolder = new AvatarGiftContributeHolder();
    private UserInfoHeadViewHolder userInfoHolder = new UserInfoHeadViewHolder();
    /**
     * Time in milliseconds of the last event-701 update that ran. The initial 0 lets the first
     * event through.
     */
    private long lastUpdateTime = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.LayoutRes.fragment_main_me,
                container, false);
        view.findViewById(AppResources.IdRes.view_line).setVisibility(View.GONE);

        // Views must be bound first, because refreshUserInfo writes into the holders and
        // backgroundView.
        bindViews(view);
        refreshUserInfo();
        registerEventBus();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Overrides the base class's screen name with a fixed label.
     */
    @Override
    protected String getScreenName() {
        return "我";
    }

    /**
     * EventBus delivers this on the main thread. Types 103 and 105 reload the whole profile, and
     * 701 updates live info at most once per two seconds. Type 107 rebinds the head and the
     * account text, and 124 opens the fans list.
     */
    public void onEventMainThread(BaseEvent event) {
        int type = event.getType();

        if (type == 103) {
            refreshUserInfo();
        } else if (type == 105) {
            refreshUserInfo();
        } else if (type == 701) {
            Logger.debug("MainFragmentMe", "EVENT_FOLLOWERS_UPDATA");
            long now = System.currentTimeMillis();
            // With events at T, T+1500 and T+2100 ms, the first runs, the second is dropped and
            // the third runs. Dropped events do not move lastUpdateTime.
            if (now - lastUpdateTime < 2000) {
                return;
            } else {
                lastUpdateTime = now;
                Logger.debug("MainFragmentMe", "EVENT_FOLLOWERS_UPDATA %s ", "time to update");

                if (liveInfoHolder != null) {
                    liveInfoHolder.update();
                }
            }
        } else if (type == 107) {
            if (userInfoHolder != null) {
                userInfoHolder.bindUserInfo(ApiToken.getInstance().getUserInfo());
            }

            // Looked up in the activity's view tree, not in this fragment's view.
            TextView tv_account = (TextView) getActivity().findViewById(AppResources.IdRes.txt_my_account);
            // Concatenation with an empty string turns the account value into text.
            tv_account.setText("" + ApiToken.getInstance().getAccount());
        } else if (type == 124) {
            openFansList();
        }
    }


    /**
     * Expects ApiToken.getCurrentUserInfo to return a user, since portrait is read right away. An
     * empty or null portrait leaves the background as it was.
     */
    protected void refreshUserInfo() {
        userInfo = ApiToken.getCurrentUserInfo();
        userInfoHolder.setShowFollow(false);
        // Follow display is turned off before the holder binds the user.
        userInfoHolder.bindUserInfo(userInfo);
        if (!TextUtils.isEmpty(userInfo.portrait)) {
            Uri uri = ImageUrls.getImageUri(userInfo.portrait);
            GaussianBlurHelper.blurImage(getContext(), backgroundView, uri);
        }

        //显示头像捐赠纪录
        giftHolder.setUserInfo(userInfo);
        giftHolder.update();


        liveInfoHolder.setUserInfo(userInfo);
        liveInfoHolder.update();
    }

    /**
     * Attaches the three holders to their containers and routes nine buttons to onClick. Ids not
     * registered here never reach onClick from this view.
     */
    private void bindViews(View rootView) {

        backgroundView = (ImageView) rootView.findViewById(AppResources.IdRes.simple_bg);
        userInfoHolder.bindView(rootView.findViewById(AppResources.IdRes.userhome_userinfo_container));

        liveInfoHolder.attach(rootView.findViewById(AppResources.IdRes.friend_oper_container));
        giftHolder.attach(rootView.findViewById(AppResources.IdRes.contributors_avators));

        rootView.findViewById(AppResources.IdRes.btn_no_disturb).setOnClickListener(this);
        rootView.findViewById(AppResources.IdRes.btn_my_gain).setOnClickListener(this);
        rootView.findViewById(AppResources.IdRes.btn_my_recharge).setOnClickListener(this);
        rootView.findViewById(AppResources.IdRes.line_fans).setOnClickListener(this);
        rootView.findViewById(AppResources.IdRes.line_followings).setOnClickListener(this);
        rootView.findViewById(AppResources.IdRes.linea_lives).setOnClickListener(this);
        rootView.findViewById(AppResources.IdRes.edittext_userinfo).setOnClickListener(this);
        rootView.findViewById(AppResources.IdRes.feed_back).setOnClickListener(this);
        rootView.findViewById(AppResources.IdRes.daily_question).setOnClickListener(this);

    }


    @Override
    public void onClick(View v) {
        int id_ = v.getId();
        if (id_ == AppResources.IdRes.linea_lives) {
            intent = new Intent(getActivity(), ReplayActivity.class);
            bundle = new Bundle();
            // Replay gets a fresh lookup of the current user, unlike followings and fans, which
            // get the cached userInfo.
            bundle.putParcelable("UserInfoModel", ApiToken.getCurrentUserInfo());
            intent.putExtras(bundle);
            startActivity(intent);
            ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_HOME_REPLAY_TAB_CLICK);
        } else if (id_ == AppResources.IdRes.edittext_userinfo) {
            startActivity(new Intent(getActivity(), UserInfoEditActivity.class));
            ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_HOME_EDIT_CLICK);
        } else if (id_ == AppResources.IdRes.ib_chat_enter) {

        } else if (id_ == AppResources.IdRes.btn_no_disturb) {
            startActivity(new Intent(getActivity(), UserSettingActivity.class));
            ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_HOME_SETTING_CLICK);
        } else if (id_ == AppResources.IdRes.btn_my_gain) {
        } else if (id_ == AppResources.IdRes.feed_back) {
            intent = new Intent(getActivity(), FeedBackActivity.class);
            ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_HOME_FEEDBACK_CLICK);
            startActivity(intent);
        } else if (id_ == AppResources.IdRes.btn_my_level) {
            intent = new Intent(getActivity(), BillingActivity.class);
            intent.putExtra("KEY", "USER_LEVEL");
            startActivity(intent);
        } else if (id_ == AppResources.IdRes.btn_my_recharge) {
            openRecharge();
            ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_HOME_RECHARGE_CLICK);


        } else if (id_ == AppResources.IdRes.line_followings) {
            intent = new Intent(getActivity(), FollowersListActivity.class);
            bundle = new Bundle();
            bundle.putParcelable("UserInfoModel", userInfo);
            intent.putExtras(bundle);
            getActivity().startActivity(intent);
            ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_HOME_FOLLOW_TAB_CLICK);
        } else if (id_ == AppResources.IdRes.line_fans) {
            openFansList();
            ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_HOME_FANS_TAB_CLICK);
        }else if (id_ == AppResources.IdRes.daily_question){//日常问题
            Activity mainActivity = getActivity();
            intent = new Intent(mainActivity, DailyQuestionActivity.class);
            mainActivity.startActivity(intent);
        }
    }

    /**
     * Shared by the fans button and event 124. It passes the cached userInfo and the int 0 under
     * the adapter key.
     */
    private void openFansList() {
        intent = new Intent(getActivity(), FansListActivity.class);
        bundle = new Bundle();
        bundle.putParcelable("UserInfoModel", userInfo);
        bundle.putInt("FansListAdapter", 0);
        intent.putExtras(bundle);
        getActivity().startActivity(intent);
    }

    /**
     * Chooses native or web recharge. An empty or missing USER_RECHARGE url opens MyUCoinActivity
     * with KEY_FROM set to 3. Otherwise WebViewActivity is given the USER_RECHARGE key.
     */
    private void openRecharge() {
        String url = ApiUrlManager.getInstance().getUrl("USER_RECHARGE");
        if (TextUtils.isEmpty(url)) {
            intent = new Intent(getActivity(), MyUCoinActivity.class);
            intent.putExtra(MyUCoinActivity.KEY_FROM, 3);
            startActivity(intent);
        } else {
            intent = new Intent(getActivity(), WebViewActivity.class);
            intent.putExtra("KEY", "USER_RECHARGE");
            startActivity(intent);
        }
    }

}
