/*
 * Builds the user info card as an AlertDialog and keeps references to its views for subclasses to
 * fill and wire. The constructor runs in a fixed order. It stores the live item, activity and
 * follow callback and creates the helper controllers, then creates and shows the dialog and sets
 * its layout. Next it looks up every view from the dialog window, and last it calls the empty
 * initListern hook. initDialog sets the window content that initUI searches, so those two calls
 * must keep this order. Any dismissal runs onDismiss, which drops the activity, stops the loading
 * spin and releases the manager controller.
 */
package media.itsme.common.dialog.room;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.braletro.tookkit.log.Logger;

import media.itsme.common.AppResources;
import media.itsme.common.activity.base.ActivityBase;
import media.itsme.common.animation.AnimationUtils;
import media.itsme.common.api.ImageUrls;
import media.itsme.common.controllers.RippleBtnController;
import media.itsme.common.controllers.liveroom.usermanager.RoomUserManagerController;
import media.itsme.common.controllers.relation.IFollowCallBack;
import media.itsme.common.model.LiveItemModel;
import media.itsme.common.model.UserInfoModel;
import media.itsme.common.widget.UserInfoViewHolder;
import media.itsme.common.widget.view.RippleButton;

public class DialogBaseUserInfo implements DialogInterface.OnDismissListener {
    /**
     * 关闭
     */
    protected ImageView img_close;
    /**
     * 回复
     */
    protected Button btn_reply;
    /**
     * 进入主页
     */
    protected Button btn_goto_home;
    /**
     * 用户头像
     */
    protected ImageView img_user_avatar;
    /**
     * 金币icon
     */
    protected ImageView img_balance_icon;
    /**
     * 加载框
     */
    protected View loadView;
    /**
     * 根布局
     */
    protected FrameLayout rel_root;
    /**
     * 底部收礼物金币
     */
    protected ImageView _img_gain_gold;


    /**
     * 发送金币
     */
    protected ImageView _img_send_gold;
    /**
     * 举报
     */
    protected DialogReport report;
    /**
     * 当前活动
     */
    protected Activity _activity;
    /**
     * 关注
     */
    protected Button btn_follow;
    /**
     * 基本信息数据
     */
    protected UserInfoModel userModel;
    /**
     * 信息控制器
     */
    protected UserInfoViewHolder mUserInfoViewHolder;
    /**
     * Count and label views for the gain, fans, follows and send figures; this class only looks
     * them up and sets no values on them.
     */
    protected TextView txt_gain;
    protected TextView txt_fans;
    protected TextView txt_follows;
    protected TextView txt_gain_hint;
    protected TextView txt_fans_hint;
    protected TextView txt_follows_hint;
    protected TextView txt_send;
    protected TextView txt_send_hint;
    /**
     * 管理
     */
    protected TextView _reportOrManager;
    /**
     * 管理控制器
     */
    protected RoomUserManagerController _managerController;
    /**
     * Icon and text inside the ripple follow button, found through the ripple layout's hint ids.
     */
    protected ImageView _img_fan;
    protected TextView _txt_fan;
    protected RippleButton _rippleButton;
    protected RippleBtnController _rippleBtnController;
    protected LiveItemModel _liveItemModel;
    protected IFollowCallBack followCallBack;
    /**
     * Created and shown in initDialog; its window is where every view lookup in initUI happens.
     */
    protected AlertDialog mAlertDialog;

    /**
     * Empty hook called last in the constructor, once every view exists, so an override can attach
     * listeners to them.
     */
    protected void initListern() {

    }

    /**
     * initListern is overridable and runs from this constructor, so a subclass override runs
     * before the subclass's own field initializers and constructor body, and sees those fields
     * unset.
     */
    public DialogBaseUserInfo(ActivityBase activity, LiveItemModel liveItemModel, IFollowCallBack callBack) {
        initParam(liveItemModel, activity, callBack);
        initDialog();
        initUI(mAlertDialog.getWindow());
        initListern();
    }

    private void initParam(LiveItemModel live, ActivityBase activity, IFollowCallBack callBack) {
        _liveItemModel = live;
        _activity = activity;
        mUserInfoViewHolder = new UserInfoViewHolder();
        mUserInfoViewHolder.setHeadImageWidth(ImageUrls.HEAD_IMAGE_WIDTH);
        _managerController = new RoomUserManagerController(activity);
        followCallBack = callBack;
    }

    private void initDialog() {
        // Built with the plain builder, so the dialog has no title, message or buttons of its own;
        // all content comes from the layout set below.
        mAlertDialog = new AlertDialog.Builder(_activity).create();
        mAlertDialog.setOnDismissListener(this);
        // Back and outside touches both cancel the dialog, and Android dismisses a dialog after
        // cancelling it, so every close path reaches onDismiss.
        mAlertDialog.setCanceledOnTouchOutside(true);
        mAlertDialog.setCancelable(true);
        mAlertDialog.show();
        Window window = mAlertDialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        // The layout is set on the window after show, and initUI relies on the views it provides.
        window.setContentView(AppResources.LayoutRes.dialog_userinfo);
    }


    private void initUI(Window window) {
        rel_root = (FrameLayout) window.findViewById(AppResources.IdRes.rel_root);
        txt_send = (TextView) window.findViewById(AppResources.IdRes.txt_send);
        _img_fan = (ImageView) window.findViewById(AppResources.IdRes.ripple_hint_img);
        _txt_fan = (TextView) window.findViewById(AppResources.IdRes.ripple_hint_text);
        _rippleButton = (RippleButton) window.findViewById(AppResources.IdRes.ripple_layout_btn);
        txt_gain = (TextView) window.findViewById(AppResources.IdRes.txt_gain);
        txt_fans = (TextView) window.findViewById(AppResources.IdRes.txt_fans);
        txt_follows = (TextView) window.findViewById(AppResources.IdRes.txt_follows);
        txt_gain_hint = (TextView) window.findViewById(AppResources.IdRes.txt_gain_hint);
        txt_fans_hint = (TextView) window.findViewById(AppResources.IdRes.txt_fans_hint);
        txt_follows_hint = (TextView) window.findViewById(AppResources.IdRes.txt_follows_hint);
        txt_send_hint = (TextView) window.findViewById(AppResources.IdRes.txt_send_hint);
        _img_send_gold = (ImageView) window.findViewById(AppResources.IdRes.gold2);
        _img_gain_gold = (ImageView) window.findViewById(AppResources.IdRes.gold1);
        img_close = (ImageView) window.findViewById(AppResources.IdRes.img_close);
        btn_reply = (Button) window.findViewById(AppResources.IdRes.btn_reply);
        btn_goto_home = (Button) window.findViewById(AppResources.IdRes.btn_goto_home);
        img_user_avatar = (ImageView) window.findViewById(AppResources.IdRes.img_user_avatar);
        _reportOrManager = (TextView) window.findViewById(AppResources.IdRes.tv_report);
        // Starts hidden on every construction; onDismiss hides it again.
        _reportOrManager.setVisibility(View.INVISIBLE);
        img_balance_icon = (ImageView) window.findViewById(AppResources.IdRes.img_balance_icon);
        loadView = window.findViewById(AppResources.IdRes.loading_image);
        initLoadingViewAnimate();
        // The ripple layout is looked up again for the controller, so _rippleButton and the
        // controller refer to the same view.
        _rippleBtnController = new RippleBtnController(window.findViewById(AppResources.IdRes.ripple_layout_btn));
        // These controller fields are assigned before init is called; the normal and loading hints
        // use the same follow string.
        _rippleBtnController._normalBtnBackGround = AppResources.DrawableRes.dialog_usr_info_btn_selector;
        _rippleBtnController._text_normal_hint = AppResources.StringRes.sixin_follow;
        _rippleBtnController._text_loading_hint = AppResources.StringRes.sixin_follow;
        _rippleBtnController.init();
        _rippleBtnController.showNormalHint(true);
    }

    private void initLoadingViewAnimate() {
        // Starts an endless rotation on the loading view; onDismiss clears it.
        AnimationUtils.showViewRotateInfinite(loadView);
    }


    /**
     * 隐藏管理
     */
    public void hideManagerLayout() {
        if (_managerController != null) {
            _managerController.hideManagerLayout();
        }
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        Logger.info("DialogBaseUserInfo", "onDismiss");
        // After dismissal _activity is null, so any later code in this class or a subclass that
        // uses it must check for null.
        _activity = null;
        if (loadView != null) {
            loadView.clearAnimation();
        }
        if (_managerController != null) {
            // The controller is created once per instance in initParam, so this release runs on
            // the same controller that hideManagerLayout uses.
            _managerController.release();
        }
        if (_reportOrManager != null) {
            // Returns the report or manage label to the hidden state that initUI gives it.
            _reportOrManager.setVisibility(View.INVISIBLE);
        }
    }
}
