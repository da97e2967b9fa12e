/*
 * Shows a user's profile page built from the UserInfoModel passed in the intent extra
 * "UserInfoModel". The page has a blurred portrait background, a header, a live info block,
 * contributor avatars and a footer with follow and blacklist actions. It also has three tabbed
 * lists: lives, followings and fans. initListener pairs view ids with the handler methods below,
 * and initUI binds each view holder to the user and opens the lives tab. selectTab creates each
 * list fragment on its first selection through initTab and shows or hides the fragments in a
 * single transaction. After a follow or blacklist change the footer holder calls update, which
 * refreshes the related views and posts BaseEvent(103).
 */
package media.itsme.common.activity.me;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import media.itsme.common.AppResources;
import media.itsme.common.activity.base.SlidingBaseUIActivity;
import media.itsme.common.adapter.FansListAdapter;
import media.itsme.common.adapter.FollowListAdapter;
import media.itsme.common.adapter.UserLivingListAdapter;
import media.itsme.common.adapter.base.SimpleRecyclerListAdapter;
import media.itsme.common.api.ImageUrls;
import media.itsme.common.decoration.SecondaryDecoration;
import media.itsme.common.dialog.DialogTips;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.fragment.user.SimpleListFragment;
import media.itsme.common.model.UserInfoModel;
import media.itsme.common.proto.message.ProtocolBehavior;
import media.itsme.common.utils.GaussianBlurHelper;
import media.itsme.common.viewHolder.UserInfoFootViewHolder;
import media.itsme.common.viewHolder.UserInfoHeadViewHolder;
import media.itsme.common.widget.AvatarGiftContributeHolder;
import media.itsme.common.widget.LiveInfoViewHolder;

import com.braletro.tookkit.log.Logger;

public class UserInfoActivity extends SlidingBaseUIActivity implements UserInfoFootViewHolder.UpdateListener {
    public static final String TAG = "UserInfoActivity";
    /**
     * The tab constants also serve as indexes into _fragments, _txts and _txtTitles and as the
     * tabid switched on in initTab, so they must stay 0, 1 and 2.
     */
    public static final int TAB_LIVING = 0;
    public static final int TAB_FOLLOWING = 1;
    public static final int TAB_FANS = 2;

    /**
     * A slot stays null until its tab is first selected; update checks the fans slot for null for
     * this reason.
     */
    private SimpleListFragment[] _fragments = new SimpleListFragment[3];
    private TextView[] _txts = new TextView[3];
    private TextView[] _txtTitles = new TextView[3];
    private TextView _txtLives;
    private TextView _txtFans;
    private TextView _txtFollowings;
    /**
     * Read from the intent in onCreate before initUI runs; the list adapters built in initTab take
     * it from here.
     */
    private UserInfoModel _userModel;
    /**
     * The holders are created by field initialisers, so they already exist when onCreate, onResume
     * or onActivityResult use them.
     */
    private UserInfoHeadViewHolder _userInfoHeadViewHolder = new UserInfoHeadViewHolder();
    private UserInfoFootViewHolder _userInfoFootViewHolder = new UserInfoFootViewHolder(this);
    private LiveInfoViewHolder _liveInfoViewHolder = new LiveInfoViewHolder();
    private AvatarGiftContributeHolder _avatarGiftViewHolder = new AvatarGiftContributeHolder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_user_info);
        registerEventBus();

        Intent intent = getIntent();
        _userModel = intent.getParcelableExtra("UserInfoModel");

        initListener();
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume also runs right after onCreate, so the header loads live info on first display
        // and again on each return to this screen.
        if (_userInfoHeadViewHolder != null) {
            _userInfoHeadViewHolder.loadLiveInfo();
        }

    }

    private void initListener() {
        // Each id is paired with the name of a public method of this class that takes a View, such
        // as onLiveListBtn, so renaming a handler means changing its string here as well.
        connnectUI(AppResources.IdRes.linea_lives, "onLiveListBtn");
        connnectUI(AppResources.IdRes.line_followings, "onFollowListBtn");
        connnectUI(AppResources.IdRes.line_fans, "onFansListBtn");
        connnectUI(AppResources.IdRes.back, "onBackBtn");
        connnectUI(AppResources.IdRes.ib_chat_enter, "onMsg");
        connnectUI(AppResources.IdRes.layout_follow, "onFollower");
        connnectUI(AppResources.IdRes.layout_lahei, "onLahei");

    }

    /**
     * Subscribed through registerEventBus in onCreate; only event type 118 is handled, by calling
     * onSlidingFinished.
     */
    public void onEventMainThread(BaseEvent event) {
        int nEventType = event.getType();

        switch (nEventType) {
            case 118: {
                onSlidingFinished();

            }
            break;
        }
    }

    /**
     * Kept as a field so the blur callback can reset the image after initUI returns.
     */
    ImageView simple_bg;

    private void initUI() {

        // Reads the extra again into a local variable; _userModel from onCreate holds the same
        // extra.
        final UserInfoModel userInfo = (UserInfoModel) getIntent().getParcelableExtra("UserInfoModel");

        // With no model in the intent, none of the views are bound and no tab is selected, so
        // _txts and _fragments stay filled with nulls.
        if (null != userInfo) {

            // On the user's own profile the footer container with the chat and blacklist controls
            // is hidden; its holder is still attached and queried below.
            if (userInfo.isMySelf())
                findViewById(AppResources.IdRes.chat_lahei).setVisibility(View.GONE);

            simple_bg = (ImageView) findViewById(AppResources.IdRes.simple_bg);
            // The default background is set first, so it shows while the blur runs and stays when
            // the portrait is empty.
            simple_bg.setImageResource(AppResources.DrawableRes.bg_me_head);
            if (!TextUtils.isEmpty(userInfo.portrait)) {
                Uri imageUri = ImageUrls.getPortraitUri(userInfo.portrait);
                GaussianBlurHelper.blurImage(this, simple_bg, imageUri, new GaussianBlurHelper.BlurImageListener() {
                    @Override
                    public void onBlurImage(boolean blurEd) {
                        Logger.log(TAG, "initUI onBlurImage ->" + blurEd);
                        // If the blur reports false, the bitmap and drawable are cleared before
                        // the default resource is set back.
                        if (!blurEd) {
                            simple_bg.setImageBitmap(null);
                            simple_bg.setImageDrawable(null);
                            simple_bg.setImageResource(AppResources.DrawableRes.bg_me_head);
                        }

                    }
                });
            }


            // Each holder is attached to its container view, given the user, and then refreshed or
            // queried.
            _userInfoHeadViewHolder.bindView(findViewById(AppResources.IdRes.userhome_userinfo_container));
            _userInfoHeadViewHolder.bindUserInfo(userInfo);

            _liveInfoViewHolder.attach(findViewById(AppResources.IdRes.friend_oper_container));
            _liveInfoViewHolder.setUserInfo(userInfo);
            _liveInfoViewHolder.update();

            _avatarGiftViewHolder.attach(findViewById(AppResources.IdRes.contributors_avators));
            _avatarGiftViewHolder.setUserInfo(userInfo);
            _avatarGiftViewHolder.update();

            _userInfoFootViewHolder.attach(findViewById(AppResources.IdRes.chat_lahei));
            _userInfoFootViewHolder.setUserModel(userInfo);
            _userInfoFootViewHolder.setUpdateListener(this);
            // onLahei later reads isBlacklisted from this holder to decide which confirmation
            // dialog to show.
            _userInfoFootViewHolder.queryBlacklistState();

            _txtLives = (TextView) findViewById(AppResources.IdRes.txt_lives);
            _txtFans = (TextView) findViewById(AppResources.IdRes.txt_fans);
            _txtFollowings = (TextView) findViewById(AppResources.IdRes.txt_followings);

            // The label arrays are filled by tab index so selectTab can grey all labels in one
            // loop and highlight the chosen one.
            _txts[TAB_LIVING] = _txtLives;
            _txts[TAB_FOLLOWING] = _txtFollowings;
            _txts[TAB_FANS] = _txtFans;

            _txtTitles[TAB_LIVING] = (TextView) findViewById(AppResources.IdRes.txt_lives_icon);
            _txtTitles[TAB_FOLLOWING] = (TextView) findViewById(AppResources.IdRes.txt_followings_icon);
            _txtTitles[TAB_FANS] = (TextView) findViewById(AppResources.IdRes.txt_fans_icon);

            selectTab(TAB_LIVING);
        }
    }

    public void onBackBtn(View v) {
        finish();
    }

    public void onLiveListBtn(View v) {
        selectTab(TAB_LIVING);

        // Each tab button records its own behaviour constant after switching; the tab switch
        // itself does not depend on it.
        ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_HOME_REPLAY_TAB_CLICK);
    }

    public void onFollowListBtn(View v) {
        selectTab(TAB_FOLLOWING);

        ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_HOME_FOLLOW_TAB_CLICK);
    }

    public void onFansListBtn(View v) {
        selectTab(TAB_FANS);

        ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_HOME_FANS_TAB_CLICK);
    }

    /**
     * 点击关注
     */
    public void onFollower(View v) {
        // Toggles on the footer's current follow state; only the follow direction is recorded as a
        // behaviour, and unfollow is not.
        if (!_userInfoFootViewHolder.isFollowing()) {

            _userInfoFootViewHolder.follow();

            ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_HOME_FOLLOW_CLICK);
        } else {
            _userInfoFootViewHolder.unfollow();
        }
    }

    /**
     * 点击拉黑
     */
    public void onLahei(View v) {
        // The dialog text and the yes action depend on the blacklist state at the moment of the
        // tap. Yes calls unblockUser or blockUser, and cancel does nothing.
        Context context = v.getContext();
        final DialogTips dialog = new DialogTips(context);
        if (_userInfoFootViewHolder.isBlacklisted()) {
            dialog.setContent(context.getString(AppResources.StringRes.unLahei_alert));
            dialog.registerCallBack(new DialogTips.IDialogTipCallBack() {

                @Override
                public void clickYesButton() {
                    _userInfoFootViewHolder.unblockUser();
                }

                @Override
                public void clickCancelButton() {

                }
            });
            dialog.show();

        } else {
            dialog.setContent(context.getString(AppResources.StringRes.lahei_alert));
            dialog.registerCallBack(new DialogTips.IDialogTipCallBack() {

                @Override
                public void clickYesButton() {
                    _userInfoFootViewHolder.blockUser();
                }

                @Override
                public void clickCancelButton() {

                }
            });
            dialog.show();
        }
    }


    /**
     * Builds a new fragment for slot position, and tabid picks the adapter. selectTab passes the
     * same index for both, so selectTab(2) on an empty slot 2 gives initTab(2, null, 2, tx), which
     * builds a FansListAdapter and stores the fragment in _fragments[2].
     */
    private void initTab(int position, final SimpleListFragment frag, int tabid, FragmentTransaction fragmentTransaction) {
        SimpleListFragment fragment = new SimpleListFragment();

        fragment.setEmptyHint(getResources().getString(AppResources.StringRes.str_title_notice));
        fragment.itemDecoration = new SecondaryDecoration(this);
        fragment.setBackgroundRes(AppResources.Color2.white);
        fragment.setCanLoadMore(false);
        fragment.setCanRefresh(false);
        fragment.setCanLoadMore(true);
        // A tabid outside 0 to 2 matches no case, so setAdapter receives null.
        SimpleRecyclerListAdapter adapter = null;

        switch (tabid) {
            case TAB_LIVING:
                adapter = new UserLivingListAdapter(this, _userModel, fragment);
                break;
            case TAB_FOLLOWING:
                adapter = new FollowListAdapter(_userModel, this);
                break;
            case TAB_FANS:
                adapter = new FansListAdapter(_userModel, this, 0);
                break;
        }

        fragment.setAdapter(adapter);

        // Only added to the caller's transaction; it becomes visible when selectTab commits.
        fragmentTransaction.add(AppResources.IdRes.me_fragment_container, fragment);
        _fragments[position] = fragment;

    }

    /**
     * Greys every tab label and then highlights index. A fragment is created only for the selected
     * slot and only while that slot is empty. Existing fragments are shown when selected and hidden
     * otherwise.
     */
    protected void selectTab(int index) {

        // One transaction collects every show, hide and add for this call, and a single commit at
        // the end applies them. index must be 0 to 2, or the array access below throws.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // 显示 关注，粉丝列表fragment

        int i;
        for (i = 0; i < _txts.length; i++) {
            _txts[i].setTextColor(getResources().getColor(AppResources.Color2.gray7));
            _txtTitles[i].setTextColor(getResources().getColor(AppResources.Color2.gray7));
        }

        _txts[index].setTextColor(getResources().getColor(AppResources.Color2.titlebar_background));

        _txtTitles[index].setTextColor(getResources().getColor(AppResources.Color2.titlebar_background));

        // For example, after selectTab(0), a call to selectTab(1) hides slot 0 and creates slot 1.
        // Slot 2 is still null and not selected, so it is left alone.
        for (i = 0; i < _fragments.length; i++) {
            SimpleListFragment curFragment = _fragments[i];

            if (null != curFragment) {
                if (i == index) {

                    fragmentTransaction.show(curFragment);

                    continue;
                }

                fragmentTransaction.hide(curFragment);
            } else {
                if (index == i) {
                    initTab(i, curFragment, index, fragmentTransaction);
                    continue;
                }

            }

        }

        // commit schedules the transaction rather than running it immediately, so newly added
        // fragments appear after this method returns.
        fragmentTransaction.commit();

    }

    /**
     * Called back by the footer holder through UpdateListener. The fans list refreshes only if its
     * tab has already been opened. Event 103 is the one UserInfoEditActivity answers with
     * updateUI.
     */
    @Override
    public void update() {
        _liveInfoViewHolder.update();
        SimpleListFragment fanListFragment = _fragments[TAB_FANS];
        if (fanListFragment != null) {
            fanListFragment.onRefresh();
        }
        EventBus.getDefault().post(new BaseEvent(103));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the header holder, which decides for itself whether the request
        // code is one of its own.
        _userInfoHeadViewHolder.onActivityResult(requestCode, resultCode, data);
    }

}
