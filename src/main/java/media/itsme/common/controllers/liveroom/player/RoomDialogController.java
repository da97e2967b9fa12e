/*
 * Owns the live room's dialogs: the host and viewer profile cards, the recharge prompt, the exit
 * confirmation, the live-finished dialog and the follow and notification prompts. Most dialogs are
 * built on first use and kept in fields. Later calls only re-show them when they are hidden, and
 * the recharge and follow prompts clear their field on dismiss so the next call builds them anew.
 * showLiveStatus builds a fresh DialogLiveFinish each time and, 500 ms later, lets stateUI read
 * and reset the tip state set through setState. Follow results from RelationController requests
 * are passed on to both profile dialogs through onFollow, onUnfollow and onRelation.
 */
package media.itsme.common.controllers.liveroom.player;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.Html;

import com.braletro.tookkit.log.Logger;

import de.greenrobot.event.EventBus;

import media.itsme.common.R;
import media.itsme.common.TurtleApplication;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.activity.base.ActivityBase;
import media.itsme.common.activity.base.ControllerBase;
import media.itsme.common.activity.recharge.MyUCoinActivity;
import media.itsme.common.controllers.NotifyController;
import media.itsme.common.controllers.relation.IFollowCallBack;
import media.itsme.common.controllers.relation.IRelationCallBack;
import media.itsme.common.controllers.relation.RelationController;
import media.itsme.common.dialog.DialogTips;
import media.itsme.common.dialog.DialogTipsVertical;
import media.itsme.common.dialog.room.DialogLiveFinish;
import media.itsme.common.dialog.room.DialogUserInfo;
import media.itsme.common.model.LiveItemModel;
import media.itsme.common.model.UserInfoModel;
import media.itsme.common.utils.PrefsUtils;
import media.itsme.common.utils.DateUtils;
import media.itsme.common.widget.AvatarViewHolder;

public class RoomDialogController extends ControllerBase {

    /**
     * Values for _state. stateUI picks which tip to show from them, and setState is the only
     * public way to set them.
     */
    public static final int LIVE_TIME_OUT = 3;

    public static final int PROHIBI_LIVE_ONE_DAY = 0;

    public static final int PROHIBI_LIVE_FOREVER = 1;

    public static final int PROHIBI_WHATCH_TIPS = 2;

    /**
     * Resting value of _state. It matches no case in stateUI, so no tip is shown; every handled
     * case resets _state back to it.
     */
    private static final int PROHIBI_DEFAULT = -100;

    /**
     * 主播信息
     */
    private DialogUserInfo hostDialogUserInfo;

    /**
     * 房间观众信息
     */
    private DialogUserInfo dialogUserInfo;
    /**
     * 充值的dialog
     */
    private DialogTips rechargeTips;

    private DialogTips exitRoomTips;

    /**
     * 直播结束的dialog
     */
    private DialogLiveFinish dialogLiveFinish;

    private DialogTips followTips;

    //消息通知提醒
    private DialogTipsVertical followNotifyTips;

    /**
     * Set only by the ActivityBase constructor. A controller built from a parent leaves it null,
     * and gc() clears it. The watch-tip and network-error texts in stateUI read it.
     */
    private Activity _activity;

    static final String TAG = "RoomDialogController";

    /**
     * Passed to each new DialogLiveFinish. In stateUI, 0 selects the streamer-side network-stop
     * text instead of the viewer text.
     */
    protected int _liveBroadcastMode = 0;


    public RoomDialogController(ActivityBase activity) {
        super(activity);
        _activity = activity;
    }

    public RoomDialogController(ControllerBase parent) {
        super(parent);
    }

    /**
     * 加载来源
     */
    private int from = 0;

    /**
     * Read only when showLiveStatus builds a DialogLiveFinish, so it must be set before that call
     * to take effect.
     */
    public void setFrom(int from) {
        this.from = from;
    }

    /**
     * @param mode 设置直播广播模式
     */
    public void setLiveBroadcastMode(int mode) {
        _liveBroadcastMode = mode;
    }

    @Override
    protected void gc() {
        // Only the two profile dialogs get onDestroy; the other dialog fields are just dropped.
        if (null != hostDialogUserInfo) {
            hostDialogUserInfo.onDestroy();
        }
        if (null != dialogUserInfo) {
            dialogUserInfo.onDestroy();
        }
        hostDialogUserInfo = null;
        dialogUserInfo = null;
        rechargeTips = null;
        exitRoomTips = null;
        dialogLiveFinish = null;
        followTips = null;
        _activity = null;
    }

    /**
     * 显示主播信息
     */
    public void showHostInfo(LiveItemModel live, ActivityBase activity, IFollowCallBack callBack) {
        Logger.debug("RoomDialogController", "showHostInfo'");
        // The first call builds the dialog, binds the host model and queries the host's details,
        // but does not call show() here. Later calls rebind the activity and model, query again
        // and show, unless the dialog is already on screen, in which case the call does nothing.
        if (null == hostDialogUserInfo) {
            hostDialogUserInfo = new DialogUserInfo(activity, live, callBack);
            hostDialogUserInfo.setUserInfoModel(live.liveCreator);
            hostDialogUserInfo.queryLiverInfo();
        } else {
            if (!hostDialogUserInfo.isShowing()) {
                hostDialogUserInfo.setActivity(activity);
                hostDialogUserInfo.setUserInfoModel(live.liveCreator);
                hostDialogUserInfo.queryLiverInfo();
                hostDialogUserInfo.show();
            }
        }
    }

    /**
     * 显示房间观众信息
     */
    public void showUserInfo(LiveItemModel live, ActivityBase activity, AvatarViewHolder avatar, IFollowCallBack callBack) {
        Logger.debug("RoomDialogController", "showUserInfo'");
        // Like showHostInfo but for a viewer: the model comes from the tapped avatar, and no query
        // is made. A call while the dialog is showing is ignored, so the displayed user does not
        // change.
        if (null == dialogUserInfo) {
            dialogUserInfo = new DialogUserInfo(activity, live, callBack);
            dialogUserInfo.setUserInfoModel(avatar.getUserInfoModel());
        } else {
            if (!dialogUserInfo.isShowing()) {
                dialogUserInfo.setActivity(activity);
                dialogUserInfo.setUserInfoModel(avatar.getUserInfoModel());
                dialogUserInfo.show();
            }
        }
    }

    public void hideManagerLayout() {
        // Does nothing until a viewer dialog has been built.
        if (null != dialogUserInfo) {
            dialogUserInfo.hideManagerLayout();
        }
    }

    /**
     * 显示充值提示的dialog
     */

    public void showrechargeTips(final Activity activity) {
        Logger.debug("RoomDialogController", "showrechargeTips'");
        // The dialog cannot be cancelled by back or an outside touch, so it closes only through a
        // button. Its dismiss listener nulls the field, so each dismissed prompt is rebuilt on the
        // next call.
        if (rechargeTips == null) {
            rechargeTips = new DialogTips(activity);
            rechargeTips.setContent(activity.getResources().getString(R.string.dialog_recharge_hint));
            rechargeTips.registerCallBack(new DialogTips.IDialogTipCallBack() {
                @Override
                public void clickYesButton() {
                    if (activity != null) {
                        Intent myintent = new Intent(activity, MyUCoinActivity.class);
                        // Opens the coin page tagged with source 2 and then dismisses the prompt;
                        // the cancel button has no handler here.
                        myintent.putExtra(MyUCoinActivity.KEY_FROM, 2);
                        activity.startActivity(myintent);
                    }
                    rechargeTips.dismiss();
                }
                @Override
                public void clickCancelButton() {
                }
            });
            rechargeTips.setCancelable(false);
            rechargeTips.setCanceledOnTouchOutside(false);
            rechargeTips.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (rechargeTips != null) {
                        rechargeTips = null;
                    }
                }
            });
            rechargeTips.show();
        } else {
            if (!rechargeTips.isShowing()) {
                rechargeTips.show();
            }
        }
    }

    /**
     * 显示退出提示
     *
     * @param isLiveWatchMode
     * @param live
     */
    public void showExitTips(
            final Activity activity,
            final boolean isLiveWatchMode,
            final LiveItemModel live,
            final ILiveStatus callBack,
            final DialogLiveFinish.OnSaveLiveEndProtocolDatasListener protocolDatasListener) {

        // The dialog is built once and reused, so its button handler keeps the activity, mode,
        // live item and callbacks from the first call; later arguments are not used while
        // exitRoomTips stays set.
        if (null == exitRoomTips) {
            exitRoomTips = new DialogTips(activity);
            exitRoomTips.registerCallBack(new DialogTips.IDialogTipCallBack() {
                @Override
                public void clickYesButton() {
                    Logger.debug("RoomDialogController", "clickYesButton；" + " isLiveWatchMode->" + isLiveWatchMode);
                    // A viewer leaving posts BaseEvent(220). A streamer leaving opens the
                    // live-finished dialog directly, with no network-error text and a reason of
                    // -1, and then records LIVE_MODE_PUSH_LAST as false.
                    if(isLiveWatchMode){
                        EventBus.getDefault().post(new BaseEvent(220));
                    } else {
                        boolean live_mode_push = false;
                        showLiveStatus(activity, isLiveWatchMode, live_mode_push,
                                live, -1, callBack, protocolDatasListener);
                        PrefsUtils.put(activity.getApplicationContext(), "LIVE_MODE_PUSH_LAST", false);
                    }
                }
                @Override
                public void clickCancelButton() {
                }
            });
            exitRoomTips.show();
        } else if (!exitRoomTips.isShowing()) {
            exitRoomTips.show();
        }
    }

    /**
     * 有观众在线
     */
    public boolean isWatcherLived() {
        // Returns false when no live-finished dialog exists; otherwise the answer comes from that
        // dialog.
        boolean isLived = false;
        if (null != dialogLiveFinish) {
            isLived = dialogLiveFinish.isWatcherLived();
        }
        return isLived;
    }

    /**
     * 显示直播结束的dialog
     */
    public void showLiveStatus(
            final Activity activity,
            final boolean isLiveWatchMode,
            boolean isShowNetErr,
            LiveItemModel live,
            int why,
            final ILiveStatus callBack,
            final DialogLiveFinish.OnSaveLiveEndProtocolDatasListener protocolDatasListener) {

        // stopAll runs before the activity check, so playback stops even when the activity is
        // finishing and no dialog is shown. The callBack must not be null here, although onCancel
        // below checks for null.
        callBack.stopAll();
        if (null != activity && !activity.isFinishing()) {

            // A new dialog replaces any earlier one in the field each time; an earlier dialog is
            // not dismissed here.
            dialogLiveFinish = new DialogLiveFinish(isLiveWatchMode, this);
            //保存协议数据接口设置
            dialogLiveFinish.setProtocolDatasListener(protocolDatasListener);

            dialogLiveFinish.setFrom(from);
            dialogLiveFinish.setLiveBroadcastMode(_liveBroadcastMode);
            dialogLiveFinish.show(activity, live, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the finish dialog releases the room through the callback and
                    // drops the field, so isWatcherLived returns false afterwards.
                    if (null != callBack) {
                        callBack.release();
                    }
                    if (dialogLiveFinish != null) {
                        dialogLiveFinish.dismiss();
                        dialogLiveFinish = null;
                    }
                }
            }, why);
            if (isShowNetErr) {
                dialogLiveFinish.showNetErr(activity);
            }
            // 延迟显示状态提示
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    stateUI(activity);
                }
            };
            handler.postDelayed(runnable, 500);
        }
    }


    private int _state = PROHIBI_DEFAULT;

    /**
     * 设置下次显示的提示状态
     *
     * @param state
     */
    public void setState(int state) {
        // The value is read once, 500 ms after the next showLiveStatus, and then reset; it must be
        // set before that delay ends or the tip is skipped.
        this._state = state;
    }

    // 根据状态显示违规、停播或断网提示
    private void stateUI(final Activity activity) {
        Logger.debug("RoomDialogController", "stateUI:state-->%d", _state);
        final StringBuilder sb = new StringBuilder();
        // Built on every call, even for the cases that never show it.
        final DialogTips dialogTips = new DialogTips(activity);
        switch (_state) {
            case PROHIBI_LIVE_ONE_DAY: {
                // _state is reset first in each case, so a tip shows once per setState. The
                // one-day ban text joins three strings with blank lines through Html.fromHtml, and
                // the cancel button is hidden so only OK remains.
                _state = PROHIBI_DEFAULT;
                Logger.debug("RoomDialogController", "PROHIBI_LIVE_ONE_DAY");
                String str = "<a >" + activity.getResources().getString(R.string.str_lllegal_live) + "</a><br/><br/><a >" +
                        activity.getResources().getString(R.string.str_no_live_one_day) + "</a><br/><br/><a >" +
                        activity.getResources().getString(R.string.str_warning_forever) + "</a></br>";

                sb.append(Html.fromHtml(str));
                dialogTips.hideCancelBtn();
                dialogTips.setContent(sb);
                dialogTips.registerCallBack(new DialogTips.IDialogTipCallBack() {
                    @Override
                    public void clickYesButton() {
                        dialogTips.dismiss();
                    }
                    @Override
                    public void clickCancelButton() {
                    }
                });
                dialogTips.show();
            }
            break;
            case PROHIBI_LIVE_FOREVER: {
                // Same layout as the one-day case, with two strings instead of three.
                _state = PROHIBI_DEFAULT;
                Logger.debug("RoomDialogController", "PROHIBI_LIVE_FOREVER");
                String str = "<a >" + activity.getResources().getString(R.string.str_lllegal_live) + "</a><br/><br/><a >" +
                        activity.getResources().getString(R.string.str_no_live_forever) + "</a></br>";
                sb.append(Html.fromHtml(str));
                dialogTips.hideCancelBtn();
                dialogTips.setContent(sb);
                dialogTips.registerCallBack(new DialogTips.IDialogTipCallBack() {
                    @Override
                    public void clickYesButton() {
                        dialogTips.dismiss();
                    }
                    @Override
                    public void clickCancelButton() {
                    }
                });
                dialogTips.show();
            }
            break;
            case PROHIBI_WHATCH_TIPS:
                _state = PROHIBI_DEFAULT;
                // Goes through _activity, so nothing is shown when the controller was built from a
                // parent controller or after gc().
                if (null != dialogLiveFinish && null != _activity) {
                    dialogLiveFinish.showLiverTips(_activity.getString(R.string.str_tips_live_stop));
                }
                break;
            case LIVE_TIME_OUT: {
                _state = PROHIBI_DEFAULT;
                // The viewer text comes from the application's resources. With _liveBroadcastMode
                // 0 and an activity present, it is replaced by the streamer text; for example,
                // mode 1 keeps the viewer text.
                String netErr = TurtleApplication.getInstance().getResources().getString(R.string.err_net_room_stop_watch);
                if (0 == _liveBroadcastMode && null != _activity) {
                    netErr = _activity.getResources().getString(R.string.err_net_room_stop_live);
                }
                if (null != dialogLiveFinish && null != _activity) {
                    dialogLiveFinish.showNetErr(_activity, netErr);
                }
            }
            break;
        }
    }

    public void dismissLiveStatus() {
        // Dismisses and drops the current finish dialog; safe to call when none exists.
        if (null != dialogLiveFinish) {
            dialogLiveFinish.dismiss();
            dialogLiveFinish = null;
        }
    }

    public void showFollowTips(final Activity activity, final UserInfoModel userModel, final IRelationCallBack callBack) {

        Logger.debug("RoomDialogController", "shosFollowTips'");
        // The prompt appears only while KEY_ROOM_FIRST_FOLLOW is true (the default). The flag is
        // set to false right after the first show, so later calls follow directly.
        boolean isFirst = (Boolean) PrefsUtils.get(activity, "KEY_ROOM_FIRST_FOLLOW", true);
        if (isFirst) {
            if (null == followTips) {
                followTips = new DialogTips(activity);
                followTips.setContent(activity.getResources().getString(R.string.dialog_follow_hint));
                followTips.setPosBtnText(activity.getResources().getString(R.string.allow));
                followTips.setPosCancelBtnText(activity.getResources().getString(R.string.unallow));

                // Yes dismisses the prompt and turns notifications on with 1; cancel turns them
                // off with 0.
                followTips.registerCallBack(new DialogTips.IDialogTipCallBack() {
                    @Override
                    public void clickYesButton() {
                        followTips.dismiss();
                        new NotifyController().modifyNotifySwitch(1);
                    }

                    @Override
                    public void clickCancelButton() {
                        new NotifyController().modifyNotifySwitch(0);
                    }
                });

                followTips.setCancelable(false);
                followTips.setCanceledOnTouchOutside(false);
                // Whichever button closes the prompt, the dismiss listener clears the field and
                // then sends the follow request, so the follow always waits until the prompt is
                // gone.
                followTips.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (null != followTips) {
                            followTips = null;
                        }
                        follow(userModel, callBack);
                    }
                });
                followTips.show();
                PrefsUtils.put(activity, "KEY_ROOM_FIRST_FOLLOW", false);
            } else if (!followTips.isShowing()) {
                followTips.show();
            }
        } else {
            follow(userModel, callBack);
        }
    }

    //消息通知提醒
    public void showFollowNotifyTips(final Activity activity, final UserInfoModel userModel, final IRelationCallBack callBack) {
        // Skipped when the user chose "no remind" or was already prompted today. For example, a
        // prompt on one day stores that day's yyyy-MM-dd string, so a second follow on the same
        // day goes straight to follow(), while the next day differs and prompts again.
        boolean isRemind = (boolean) PrefsUtils.get(activity, "KEY_ROOM_NOTIFY_REMIND", false);
        String day = DateUtils.formatCurrentTime("yyyy-MM-dd");
        String saveDay = (String) PrefsUtils.get(TurtleApplication.getInstance(), "KEY_ROOM_NOTIFY_REMIND_DAY", "");
        Logger.debug("RoomDialogController", "showFollowNotifyTips'  isRemind:" + isRemind + "; saveDay:" + saveDay + "; today:" + day);
        /**
         * 提醒规则:未选择不再提醒时，每天最多提醒一次
         */
        if (isRemind || day.equals(saveDay)) {
            follow(userModel, callBack);
            return;
        }

        // Unlike showFollowTips, the follow request is sent only from the dismiss listener, after
        // any of the three buttons closes the dialog. The no-remind button stores a flag that
        // bypasses the prompt from then on.
        if (null == followNotifyTips) {
            followNotifyTips = new DialogTipsVertical(activity);
            followNotifyTips.setContent(activity.getResources().getString(R.string.pushswitch_guide));
            followNotifyTips.setCancelable(false);
            followNotifyTips.setCanceledOnTouchOutside(false);

            followNotifyTips.setPosBtnText(activity.getResources().getString(R.string.allow));
            followNotifyTips.setPosCancelBtnText(activity.getResources().getString(R.string.unallow));

            followNotifyTips.registerCallBack(new DialogTipsVertical.IDialogTipCallBack() {
                @Override
                public void clickYesButton() {
                    new NotifyController().modifyNotifySwitch(1);
                }

                @Override
                public void clickCancelButton() {
                    new NotifyController().modifyNotifySwitch(0);
                }

                @Override
                public void clickNoRemindButton() {
                    PrefsUtils.put(activity, "KEY_ROOM_NOTIFY_REMIND", true);
                }
            });

            followNotifyTips.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (null != followNotifyTips) {
                        followNotifyTips = null;
                    }
                    follow(userModel, callBack);
                }
            });
            followNotifyTips.show();
        } else if (!followNotifyTips.isShowing()) {
            followNotifyTips.show();
        }
        // Today's date is stored whenever the prompt was built or re-shown, which limits the
        // prompt to once per day.
        PrefsUtils.put(TurtleApplication.getInstance(), "KEY_ROOM_NOTIFY_REMIND_DAY", day);
    }

    public void onFollow(boolean successfully) {
        Logger.debug("RoomDialogController", "follow->onFollow->successfully=" + successfully
                + "; hostDialogUserInfo=" + hostDialogUserInfo + "; dialogUserInfo=" + dialogUserInfo);
        // Passes the result on to whichever profile dialogs exist, so both the host card and the
        // viewer card update their follow state.
        if (null != hostDialogUserInfo) {
            hostDialogUserInfo.onFollow(successfully);
        }
        if (null != dialogUserInfo) {
            dialogUserInfo.onFollow(successfully);
        }
    }

    public void onUnfollow(boolean successfully) {
        Logger.debug("RoomDialogController", "follow->onUnfollow->successfully=" + successfully);
        if (null != hostDialogUserInfo) {
            hostDialogUserInfo.onUnfollow(successfully);
        }
        if (null != dialogUserInfo) {
            dialogUserInfo.onUnfollow(successfully);
        }
    }

    public void onRelation(boolean isFaned) {
        if (null != hostDialogUserInfo) {
            hostDialogUserInfo.onRelation(isFaned);
        }
        if (null != dialogUserInfo) {
            dialogUserInfo.onRelation(isFaned);
        }
    }

    public void follow(final UserInfoModel userModel, IRelationCallBack callBack) {
        // Each request uses a new RelationController with this controller as its parent and the
        // caller's callback.
        RelationController relationController = new RelationController(callBack, this);
        relationController.follow(userModel);
    }

    public void unfollow(final UserInfoModel userModel, IRelationCallBack callBack) {
        RelationController relationController = new RelationController(callBack, this);
        relationController.unfollow(userModel);
    }

    public void getRelation(final UserInfoModel userModel, IRelationCallBack callBack) {
        RelationController relationController = new RelationController(callBack, this);
        relationController.getRelation(userModel);
    }

    /**
     * Room hooks for the live-finished flow: stopAll runs at the start of showLiveStatus, and
     * release runs when the finish dialog is cancelled.
     */
    public interface ILiveStatus {
        void stopAll();

        void release();
    }
}
