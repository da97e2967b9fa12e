/*
 * Schedules and shows one-time guide tips in the live room: a share tip anchored to the share
 * button and a follow tip anchored to the follow button. shareGuideTip and followGuideTip read a
 * per-user preference flag and, if it is still set, post a delayed message to the private handler.
 * The handler then calls the matching show method, dismisses the share popup, or clears every tip.
 * The show methods place a custom toast through the room activity and post a clear message for
 * when it expires. gc cancels pending work and nulls the activity and handler, so the null checks
 * make later calls do nothing.
 */
package media.itsme.common.controllers.liveroom.guide;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import media.itsme.common.AppResources.DrawableRes;
import media.itsme.common.AppResources.IdRes;
import media.itsme.common.AppResources.LayoutRes;
import media.itsme.common.AppResources.StringRes;
import media.itsme.common.activity.base.ControllerBase;
import media.itsme.common.activity.room.RoomActivity;
import media.itsme.common.api.ApiToken;
import media.itsme.common.config.BuildConfig;
import media.itsme.common.popup.BasePopup;
import media.itsme.common.popup.ShareTipsPopup;
import media.itsme.common.utils.NetworkUtils;
import media.itsme.common.utils.PrefsUtils;

import com.braletro.tookkit.log.Logger;

public class RoomGuideToastController extends ControllerBase implements IRoomHelloGuide {

    private String TAG = "RoomCommonController";

    private RoomActivity activity;

    /**
     * Message that dismisses the share popup and cancels the activity's custom toast; the toast
     * show methods post it after their showTime.
     */
    private static final int MSG_CLEAR_ALL_TIP = 0;
    protected Handler _handler;

    /**
     * The share popup is hidden 10 s after it appears.
     */
    private static final int DELAY_HIDE_SHARE_TIP = 10000;
    /**
     * The share toast is scheduled 5 s after shareGuideTip.
     */
    private static final int DELAY_SHOW_SHARE_TIP = 5000;

    /**
     * The user id is appended to these keys, so each account keeps its own flag; a missing flag
     * reads as true, meaning the guide is still due.
     */
    private static final String KEY_ROOM_SHARE_GUIDE = "KEY_ROOM_SHARE_GUIDE";
    private static final String KEY_ROOM_FOLLOW_GUIDE = "KEY_ROOM_FOLLOW_GUIDE";

    /**
     * Non-null only while the share popup is open; its dismiss callback resets it to null.
     */
    private ShareTipsPopup _roomShareGuidePopup = null;

    public RoomGuideToastController(ControllerBase controller, RoomActivity act) {
        super(controller);
        activity = act;
        // A no-argument Handler binds to the Looper of the thread running the constructor, so
        // messages and the UI calls they trigger run on that thread.
        _handler = new HandlerGide();
    }

    /**
     * Posts the share toast 5 s later only if this user's share flag is still true; the flag is
     * cleared by the show method, not here, so calling this twice before it fires queues two
     * messages.
     */
    public void shareGuideTip() {
        if (activity != null && _handler != null) {
            boolean isGuide = (Boolean) PrefsUtils.get(activity.getApplicationContext(),
                    KEY_ROOM_SHARE_GUIDE + ApiToken.getInstance().getUserId(), true);
            if (isGuide) {
                _handler.sendEmptyMessageDelayed(MSG_SHARE_TIP_SHOW, DELAY_SHOW_SHARE_TIP);
            }
        }
    }

    public void followGuideTip() {
        if (activity != null && _handler != null) {
            boolean isGuide = (Boolean) PrefsUtils.get(activity.getApplicationContext(),
                    KEY_ROOM_FOLLOW_GUIDE + ApiToken.getInstance().getUserId(), true);
            if (isGuide) {
                // FOLLOW_SHOW_TIME is 15000 * 60 = 900000 ms, so the follow tip is first
                // considered 15 minutes after this call.
                _handler.sendEmptyMessageDelayed(MSG_FOLLOW_TIP_SHOW, FOLLOW_SHOW_TIME);
            }
        }
    }

    /**
     * No-op; this controller shows no hello guide.
     */
    @Override
    public void sayHello() {
    }

    @Override
    public void hideHello() {
    }

    public void showShareGuideToastTip() {
        if (activity != null && _handler != null) {
            // Only one custom toast tip is shown at a time, so any current one is cancelled before
            // the new one is built.
            activity.cancelCustormerToastTip();
            Context applicationContext = activity.getApplicationContext();
            ApiToken.getInstance();
            // The flag is written false before showing, so a later shareGuideTip for this user
            // schedules nothing.
            PrefsUtils.put(applicationContext, KEY_ROOM_SHARE_GUIDE + ApiToken.getUserId(), false);
            View view = activity.findViewById(IdRes.img_shareroom);

            View root_layout = LayoutInflater.from(activity.getApplicationContext())
                    .inflate(LayoutRes.room_share_guide_layout, null);


            View bg_layout = root_layout.findViewById(IdRes.bg_layout);
            bg_layout.setBackgroundResource(DrawableRes.bg_down_arrow_message_toast_left);
            TextView txt_message = (TextView) root_layout.findViewById(IdRes.txt_message);
            txt_message.setText(activity.getResources().getString(StringRes.str_click_to_share));

            // The detached layout is measured here so its width can be read before it is placed.
            root_layout.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            root_layout.getMeasuredHeight();
            int rootWidth = root_layout.getMeasuredWidth();
            if (BuildConfig.isDebug) {
                Logger.debug(TAG, "getWidth=" + view.getWidth() + ";getLeft=" + view.getLeft() + ";getRight=" + view.getRight()
                        + ";getBottom=" + view.getBottom() + ";rootWidth=" + rootWidth);
            }

            int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            // Example: share button right edge 300 px, rootWidth 200, 10 dp = 30 px at 3x density,
            // so x = 300 + 100 - 30 = 370; y is the button's bottom plus 15 dp.
            int x = view.getRight() + rootWidth / 2 - NetworkUtils.dip2px(activity.getApplicationContext(), 10);
            int y = view.getBottom()
                    + NetworkUtils.dip2px(activity.getApplicationContext(), 15);
            int delay = 5000;
            int showTime = 10000;
            activity.createCustormerToastTip(root_layout, gravity, x, y, delay, showTime);
            // Clears the toast, and any share popup, once the 10 s showTime has passed.
            _handler.sendEmptyMessageDelayed(MSG_CLEAR_ALL_TIP, showTime);
        }
    }

    /**
     * Popup variant of the share guide: it also clears the share flag, then anchors a
     * ShareTipsPopup above the share button.
     */
    public void showShareGuideTip() {
        if (activity != null && _handler != null) {
            Context applicationContext = activity.getApplicationContext();
            ApiToken.getInstance();
            PrefsUtils.put(applicationContext, KEY_ROOM_SHARE_GUIDE + ApiToken.getUserId(), false);
            View view = activity.findViewById(IdRes.img_shareroom);
            _roomShareGuidePopup = new ShareTipsPopup(activity);
            // Outside taps cannot close the popup, so it closes through the hide or clear message,
            // hideShareGuideTip, or gc.
            _roomShareGuidePopup.setDismissOutsideEnabled(false);

            _roomShareGuidePopup.setDismissCallback(new BasePopup.DismissListener() {
                @Override
                public void onDismiss() {
                    // Nulling the field lets the handler's null checks skip a popup that was
                    // already dismissed.
                    _roomShareGuidePopup = null;
                }
            });

            _roomShareGuidePopup.showAboveAnchor(view);
            // Auto-hides the popup after DELAY_HIDE_SHARE_TIP, 10 s.
            _handler.sendEmptyMessageDelayed(MSG_SHARE_TIP_HIDE, DELAY_HIDE_SHARE_TIP);
        }
    }

    private int showFollowCount = 0; //已提示的关注的次数

    public void showFollowGuideToastTip() {
        if (activity != null && _handler != null) {
            View view = activity.findViewById(IdRes.img_follow);
            // A hidden follow button returns before the count is raised, so hidden calls do not
            // use up tries.
            if (view.getVisibility() == View.GONE) {
                return;
            }
            showFollowCount += 1;
            // Example: calls one and two raise the count to 1 and 2 and show the tip; call three
            // reaches 3, writes the follow flag false and shows nothing.
            if (showFollowCount >= 3) {
                Context applicationContext = activity.getApplicationContext();
                ApiToken.getInstance();
                PrefsUtils.put(applicationContext, KEY_ROOM_FOLLOW_GUIDE + ApiToken.getUserId(), false);
                return;
            }

            activity.cancelCustormerToastTip();
            View root_layout = LayoutInflater.from(activity.getApplicationContext())
                    .inflate(LayoutRes.tips_toast_layout, null);
            root_layout.setBackgroundResource(DrawableRes.bg_up_arrow_toast);
            int padding_left = NetworkUtils.dip2px(
					activity.getApplicationContext(), 10);
            int padding_top = NetworkUtils.dip2px(
					activity.getApplicationContext(), 10);
            int padding_button = NetworkUtils.dip2px(
					activity.getApplicationContext(), 5);
            root_layout.setPadding(padding_left, padding_top, padding_left,
                    padding_button);
            root_layout.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            root_layout.getMeasuredHeight();
            int rootWidth = root_layout.getMeasuredWidth();

            int[] loc = new int[2];
            // loc[0] is the follow button's x in screen coordinates.
            view.getLocationOnScreen(loc);

            if (BuildConfig.isDebug) {
                Logger.debug(TAG, "getWidth=" + view.getWidth() + ";getLeft=" + view.getLeft() + ";getRight=" + view.getRight()
                        + ";getBottom=" + view.getTop() + ";rootWidth=" + rootWidth + ";loc-x=" + loc[0]);
            }

            int gravity = Gravity.TOP | Gravity.LEFT;
            // Example: loc[0] = 600, rootWidth = 240, 25 dp = 75 px at 3x density, so x = 600 -
            // 120 - 75 = 405.
            int x = loc[0] - rootWidth / 2 - NetworkUtils.dip2px(
					activity.getApplicationContext(), 25);
            // y uses getTop and getHeight, which are relative to the button's parent, putting the
            // toast 10 dp below the button's bottom edge.
            int y = view.getTop() + view.getHeight() + NetworkUtils.dip2px(
					activity.getApplicationContext(), 10);
            int delay = 100;
            int showTime = 5000;

            TextView txt_message = (TextView) root_layout.findViewById(IdRes.txt_message);
            txt_message.setText(activity.getResources().getString(StringRes.tip_follow_anchor));

            activity.createCustormerToastTip(root_layout, gravity, x, y, delay, showTime);
            _handler.sendEmptyMessageDelayed(MSG_CLEAR_ALL_TIP, showTime);
        }
    }

    /**
     * Drops any pending share show or hide, then posts an immediate hide and clear so the popup
     * and toast close now; a scheduled follow tip stays queued.
     */
    public void hideShareGuideTip() {
        if (_handler != null) {
            _handler.removeMessages(MSG_SHARE_TIP_SHOW);
            _handler.removeMessages(MSG_SHARE_TIP_HIDE);
            _handler.sendEmptyMessage(MSG_SHARE_TIP_HIDE);
            _handler.sendEmptyMessage(MSG_CLEAR_ALL_TIP);
        }
    }

    /**
     * Message codes 0 to 3 must stay distinct because the handler switches on them.
     */
    private static final int MSG_SHARE_TIP_SHOW = 1;

    private static final int MSG_SHARE_TIP_HIDE = 2;

    private static final int MSG_FOLLOW_TIP_SHOW = 3;

    private static final int FOLLOW_SHOW_TIME = 15000 * 60;

    private class HandlerGide extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Any code not listed falls through the switch and is ignored.
            switch (msg.what) {
                case MSG_SHARE_TIP_SHOW:
                    showShareGuideToastTip();
                    break;

                case MSG_FOLLOW_TIP_SHOW:
                    showFollowGuideToastTip();
                    break;

                case MSG_SHARE_TIP_HIDE:
                    if (_roomShareGuidePopup != null) {
                        _roomShareGuidePopup.dismiss();
                    }
                    break;

                case MSG_CLEAR_ALL_TIP:
                    if (_roomShareGuidePopup != null) {
                        _roomShareGuidePopup.dismiss();
                    }

                    if (activity != null) {
                        activity.cancelCustormerToastTip();
                    }

                    break;
            }

        }

    }

    /**
     * Tears down the controller: pending show and hide messages are removed and a final clear is
     * posted before the handler reference is nulled.
     */
    @Override
    protected void gc() {
        if (_handler != null) {
            _handler.removeMessages(MSG_SHARE_TIP_SHOW);
            _handler.removeMessages(MSG_SHARE_TIP_HIDE);
            _handler.removeMessages(MSG_FOLLOW_TIP_SHOW);
            // The queued message keeps the handler object alive after _handler is nulled; by the
            // time it runs, activity is null, so only a popup still present is dismissed.
            _handler.sendEmptyMessage(MSG_CLEAR_ALL_TIP);
        }
        if (_roomShareGuidePopup != null) {
            _roomShareGuidePopup.dismiss();
        }

        // With activity and _handler null, every public method's guard makes it return without
        // effect.
        activity = null;
        _handler = null;
    }

}
