/*
 * Builds and runs the full-screen end-of-live dialog shown to a viewer or to the broadcaster when
 * a live ends or playback fails. show() creates an AlertDialog, puts the layout into its window
 * and picks the watch or broadcaster variant in initMode. It then fills in the creator's avatar
 * and name, and starts updateStatus, which loads live statistics and retries on failure until the
 * dialog is dismissed. Follow state comes back from RelationController through the
 * IRelationCallBack methods, which restyle the follow button. mAlertDialog also serves as the
 * "still open" flag: dismiss() clears it, so late stats responses and pending retries are ignored.
 */
package media.itsme.common.dialog.room;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braletro.tookkit.log.Logger;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import media.itsme.common.AppResources;
import media.itsme.common.TurtleApplication;
import media.itsme.common.activity.base.ControllerBase;
import media.itsme.common.api.ApiClient;
import media.itsme.common.api.ImageUrls;
import media.itsme.common.controllers.liveroom.LiveRoomVideoController;
import media.itsme.common.controllers.relation.IRelationCallBack;
import media.itsme.common.controllers.relation.RelationController;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.model.LiveItemModel;
import media.itsme.common.proto.ProtocolUtils;
import media.itsme.common.utils.GaussianBlurHelper;
import media.itsme.common.utils.GlideLoadUtil;
import media.itsme.common.utils.ScreenUtils;
import media.itsme.common.utils.SnackbarUtil;
import media.itsme.common.widget.view.CircleImageView;

import org.json.JSONObject;

public class DialogLiveFinish implements View.OnClickListener, IRelationCallBack {
    static final String TAG = "DialogLiveFinish";
    /* 退出直播返回码 */
    public static final int DEFAULT = -1;
    /**
     * Codes for the why argument of show(); in watch mode VIDEO_PLAY_ERR swaps the title for the
     * connection-error text.
     */
    public static final int VIDEO_PLAY_ERR = 0;

    /**
     * Null until show() and again after dismiss(); the stats callback and the retry runnable check
     * it to know whether the dialog is still open.
     */
    private AlertDialog mAlertDialog;
    private Window _window;
    private LiveItemModel liveModel;
    private Context _context;
    private TextView _title, _tipsLive;
    private TextView _userNum, _myGain;
    private TextView _follow;
    private TextView txt_video_save_hint;
    private TextView txt_video_save_delete;

    private TextView _tvUserNumWatch;
    private RelativeLayout _relativeLayoutGoLive;
    private LinearLayout _linearLayoutWatch;
    private TextView _broadcastTime;

    /**
     * Fixed at construction: true lays out the viewer version (follow button, viewer count), false
     * the broadcaster version (earnings, save-video hint, broadcast time).
     */
    private boolean isWhatchMode = false;
    private RelationController relation;

    // 弹出原因 0:直播出错
    int why = DEFAULT;
    // 直播方式
    protected int liveBroadcastMode = 0;
    /**
     * 来源
     */
    private int from = 0;
    /**
     * Viewer count from the last stats response; it stays 0 until a response arrives, so
     * isWatcherLived is false before then.
     */
    private int _numWatcher = 0;

    // 异常状态时候接口请求重试次数
    private int errRetry = 0;

    /**
     * The relation controller gets this object as its callback, so follow-state answers arrive in
     * onRelation, onFollow and onUnfollow.
     */
    public DialogLiveFinish(boolean isLiveWatchMode, ControllerBase controllerBase) {
        isWhatchMode = isLiveWatchMode;
        relation = new RelationController(this, controllerBase);
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public void setLiveBroadcastMode(int liveBroadcastMode) {
        this.liveBroadcastMode = liveBroadcastMode;
    }

    /**
     * Only logs, and only once show() has set the context; the activity argument is not used.
     */
    public void showNetErr(Activity activity) {
        if (_context != null) {
            Logger.log(TAG, "showNetErr");
        }
    }

    /**
     * Shows the message in the dialog window's own snackbar container, so it appears over the
     * full-screen dialog; does nothing before show() has set the window.
     */
    public void showNetErr(Activity activity, String errMsg) {
        if (_context != null && _window != null) {
            Logger.log(TAG, "showNetErr");
            ViewGroup viewGroup = (ViewGroup) _window.findViewById(AppResources.IdRes.snackbar);

            SnackbarUtil.showSnackbarInView(viewGroup, activity, errMsg);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The follow button gets this listener only after onRelation has reported that the user is
        // not following.
        if (id == AppResources.IdRes.btn_follow) {
            follow();
        } else if (id == AppResources.IdRes.btn_finish) {
            dismiss();
            EventBus.getDefault().post(new BaseEvent(220));
        } else if (id == AppResources.IdRes.video_save_delete) {
            EventBus.getDefault().post(new BaseEvent(117));
        }
    }


    /**
     * Switches the button to the followed style and removes its listener, so another tap cannot
     * send a second follow.
     */
    @Override
    public void onFollow(boolean successfully) {
        Logger.log(TAG,"%s, updateFollowUI", "RelationController");
        _follow.setText(AppResources.StringRes.userhome_already_followed);
        _follow.setBackgroundResource(AppResources.DrawableRes.dialog_room_btn_bg_white);
        _follow.setTextColor(_context.getResources().getColor(AppResources.Color2.cell_item_sign));
        _follow.setOnClickListener(null);
    }


    @Override
    public void onUnfollow(boolean successfully) {
        Logger.log(TAG,"%s, updateUnfollowUI", "RelationController");
    }

    /**
     * Answer to the getRelation call made in initUserInfo: if already following, the button shows
     * the followed style with no listener; otherwise it becomes clickable and leads to follow().
     */
    @Override
    public void onRelation(boolean isFaned) {
        if(isFaned){
            _follow.setText(AppResources.StringRes.userhome_already_followed);
            _follow.setBackgroundResource(AppResources.DrawableRes.dialog_room_btn_bg_white);
            _follow.setTextColor(_follow.getContext().getResources().getColor(AppResources.Color2.cell_item_sign));
            _follow.setOnClickListener(null);
        }else{
            _follow.setOnClickListener(this);
        }

    }

    /**
     * Releases the relation controller first, so later follow taps do nothing because follow()
     * checks for null. Clearing mAlertDialog then stops pending stats retries and ignores late
     * responses.
     */
    public void dismiss() {
        if (relation != null) {
            relation.gc();
            relation = null;
        }

        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    /**
     * Must run after show(), which sets _tipsLive and _window; the tip takes the place of the
     * broadcast-time row.
     */
    public void showLiverTips(String str){
        _tipsLive.setVisibility(View.VISIBLE);
        _tipsLive.setText(str);
        _window.findViewById(AppResources.IdRes.layout_broadcast_time).setVisibility(View.GONE);
    }

    /**
     * Order matters: the dialog is shown before its window takes the custom layout, the views are
     * looked up before initMode and initUserInfo use them, and updateStatus runs last so its
     * callback finds the text views set. The window is stretched to ScreenUtils' screen size. A
     * non-null listener runs when the dialog is cancelled.
     */
    public void show(Context context, LiveItemModel live, DialogInterface.OnCancelListener listener, int why) {
        _context = context;
        liveModel = live;

        mAlertDialog = new AlertDialog.Builder(context).create();
        mAlertDialog.setCancelable(true);
        if (listener != null) {
            mAlertDialog.setOnCancelListener(listener);
        }

        mAlertDialog.show();
        _window = mAlertDialog.getWindow();
        _window.setContentView(AppResources.LayoutRes.live_finish);
        _window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        _window.setBackgroundDrawableResource(android.R.color.background_dark);
        WindowManager.LayoutParams lp = _window.getAttributes();
        lp.width = ScreenUtils.screenWidth;
        lp.height = ScreenUtils.screenHeight;
        _window.setAttributes(lp);

        _tipsLive   = (TextView)_window.findViewById(AppResources.IdRes.tv_tips_live);
        _title      = (TextView) _window.findViewById(AppResources.IdRes.txt_title);
        _userNum    = (TextView) _window.findViewById(AppResources.IdRes.txt_users_num);
        _myGain     = (TextView) _window.findViewById(AppResources.IdRes.txt_my_gain);
        _follow     = (TextView) _window.findViewById(AppResources.IdRes.btn_follow);
        
        txt_video_save_hint   = (TextView) _window.findViewById(AppResources.IdRes.video_save_hint);
        txt_video_save_delete = (TextView) _window.findViewById(AppResources.IdRes.video_save_delete);

        _tvUserNumWatch         = (TextView) _window.findViewById(AppResources.IdRes.txt_users_num_watch);
        _linearLayoutWatch      = (LinearLayout) _window.findViewById(AppResources.IdRes.linear_watch);
        _relativeLayoutGoLive   = (RelativeLayout) _window.findViewById(AppResources.IdRes.rel_go_live);
        _broadcastTime          = (TextView) _window.findViewById(AppResources.IdRes.text_broadcast_time);

        initMode(why);
        initUserInfo(_window);

        txt_video_save_delete.setOnClickListener(this);
        _window.findViewById(AppResources.IdRes.btn_finish).setOnClickListener(this);

        updateStatus();
        // Kept for the stats callback, which passes it to the protocol listener as the in/out room
        // type.
        this.why = why;
    }

    /**
     * In watch mode the title changes only when why is VIDEO_PLAY_ERR (0); with DEFAULT (-1) the
     * layout's own title stays. Earnings, save-video and broadcast-time parts are hidden there.
     */
    private void initMode(int why) {
        if (isWhatchMode) {
            if (why == VIDEO_PLAY_ERR) {
                _title.setText(TurtleApplication.getInstance()
                        .getString(AppResources.StringRes.str_connect_err));
            }

            _linearLayoutWatch.setVisibility(View.VISIBLE);
            _relativeLayoutGoLive.setVisibility(View.GONE);
            _tvUserNumWatch.setVisibility(View.VISIBLE);
            _follow.setVisibility(View.VISIBLE);
            _myGain.setVisibility(View.INVISIBLE);
            txt_video_save_hint.setVisibility(View.GONE);
            txt_video_save_delete.setVisibility(View.GONE);
            _window.findViewById(AppResources.IdRes.layout_video_save).setVisibility(View.GONE);
            _window.findViewById(AppResources.IdRes.layout_broadcast_time).setVisibility(View.GONE);

        } else {
            _linearLayoutWatch.setVisibility(View.GONE);
            _relativeLayoutGoLive.setVisibility(View.VISIBLE);
            _follow.setVisibility(View.GONE);

            // If the recording needs saving, the second hint is shown and the delete button stays;
            // otherwise the plain hint is shown and delete is hidden.
            if (LiveRoomVideoController.isNeedToSave()) {
                txt_video_save_hint.setText(TurtleApplication.getInstance()
                        .getString(AppResources.StringRes.room_video_save_text_hint2));
            } else {
                txt_video_save_hint.setText(TurtleApplication.getInstance()
                        .getString(AppResources.StringRes.room_video_save_text_hint));
                txt_video_save_delete.setVisibility(View.GONE);
            }
            _broadcastTime.setText(LiveRoomVideoController.getBroadcastTime());
        }

    }

    /**
     * 初始化用户信息 主播头像、名字
     */
    protected void initUserInfo(Window window) {

        // The portrait URI may be null; then the blurred background is skipped, but the avatar
        // load still runs with default_head as its placeholder.
        Uri uri = ImageUrls.getImageUri(liveModel.liveCreator.portrait);

        if (uri != null) {
            ImageView imageView = (ImageView) window.findViewById(AppResources.IdRes.bg_live_finish);
            GaussianBlurHelper.blurImage(window.getContext(), imageView, uri);
        }
        CircleImageView headimage = (CircleImageView) window.findViewById(AppResources.IdRes.avatar);
        GlideLoadUtil.loadImageToImageView(window.getContext(), headimage, uri, AppResources.DrawableRes.default_head);


        TextView userName = (TextView) window.findViewById(AppResources.IdRes.txt_username);

        userName.setText(liveModel.liveCreator.nick);

        // Starts the follow-state query; its answer arrives through onRelation, which decides
        // whether the follow button is clickable.
        relation.getRelation(liveModel.liveCreator);
    }

    /**
     * Sends the follow request, then records an analytics event with host id, source (from),
     * broadcast id and type. Any exception is printed and swallowed, so it does not escape the
     * click handler.
     */
    private void follow() {
        try {
            if (relation != null) {
                relation.follow(liveModel.liveCreator);
                if (liveModel != null) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("host_id", "" + liveModel.liveCreator.id);
                    map.put("from", "" + from);
                    map.put("broadcast_id", "" + liveModel.id);
                    //直播类型
                    map.put("broadcast_type", "1");
                    // Modes 0 and 1 report broadcast_type "1"; any other mode, for example 2,
                    // overwrites it with "0".
                    if (liveBroadcastMode == 0 || liveBroadcastMode == 1) {
                        map.put("broadcast_type", "1");
                    } else {
                        map.put("broadcast_type", "0");
                    }

                    ProtocolUtils.saveCommonProtocolEventsData(ProtocolUtils.pageSessionId,
                            ProtocolUtils.BROADCAST_END_FOLLOW, map);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void unfollow() {
        if (relation != null) relation.unfollow(liveModel.liveCreator);
    }

    /**
     * True only above 100 viewers: 101 gives true, 100 gives false.
     */
    public boolean isWatcherLived() {
        return _numWatcher > 100;
    }

    /**
     * Fetches viewer and gold totals for this live. On each failure it schedules itself again
     * after errRetry seconds: the first failure waits 1000 ms, the second 2000 ms, the third 3000
     * ms. The count keeps growing across calls, and retries stop once dismiss() has cleared
     * mAlertDialog.
     */
    private void updateStatus() {
        ApiClient.getLiveStats(liveModel.id, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                // Responses that arrive after dismiss() are ignored.
                if (mAlertDialog != null) {
                    // optInt yields 0 for a missing key, so an incomplete response shows 0.
                    int viewd_num = response.optInt("viewd_num");
                    int gold_num = response.optInt("gold_num");

                    _numWatcher = viewd_num;

                    _userNum.setText(String.valueOf(viewd_num));
                    _tvUserNumWatch.setText(String.valueOf(viewd_num));
                    _myGain.setText(String.valueOf(gold_num));
                    // 保存gold 到 protocolData
                    if (protocolDatasListener != null) {
                        protocolDatasListener.onSaveLiveEndProtocolDatas(gold_num, viewd_num, why);
                    }
                }
            }

            @Override
            public void onErrorResponse(int statusCode, String exceptionMessage) {
                // 异常状态的时候继续进行请求
                errRetry++;
                // The Handler uses the calling thread's looper; the delayed run checks again that
                // the dialog is open before retrying.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mAlertDialog != null) {
                            updateStatus();
                        }
                    }
                }, errRetry * 1000);
            }
        });
    }

    // 保存直播间结束界面获取到的数据
    public interface OnSaveLiveEndProtocolDatasListener {
        /**
         * gold and peopleNumber come from the stats response; inOutRoomType is the why code that
         * was given to show().
         */
        void onSaveLiveEndProtocolDatas(int gold, int peopleNumber, int inOutRoomType);
    }

    /**
     * Optional; when it is unset, the stats are only displayed.
     */
    private OnSaveLiveEndProtocolDatasListener protocolDatasListener;

    public void setProtocolDatasListener(OnSaveLiveEndProtocolDatasListener protocolDatasListener) {
        this.protocolDatasListener = protocolDatasListener;
    }
}
