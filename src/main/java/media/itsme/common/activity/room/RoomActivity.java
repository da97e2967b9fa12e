/*
 * Runs a live room screen in one of three modes, chosen by an intent extra. Mode 0 publishes the
 * user's own camera stream, mode 1 plays another user's live stream, and any other value (2 from
 * the intent) plays a replay. onInitActivity builds the room through createRoom, which picks the
 * model, binds views and click handlers, then wires the dialog, report, share and act controllers
 * around a fresh LiveRoomViewController. After that, most work arrives as EventBus BaseEvent posts
 * handled in onEventMainThread, which switches loading and video views, updates counters and
 * forwards report data to RoomReportController. trigerDisplayLayout tracks the single open bottom
 * panel in _curLayout, and onDestroy saves the final reports before clearing controllers and view
 * fields.
 */
package media.itsme.common.activity.room;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braletro.tookkit.log.Logger;
import com.jalnovik.StreamAnalytics;
import com.jalnovik.player.ijkplayer.IjkVideoView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import media.itsme.common.R;
import media.itsme.common.TurtleApplication;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.event.ReplyEvent;
import media.itsme.common.event.TypeEvent;
import media.itsme.common.activity.base.ActivityBase;
import media.itsme.common.activity.me.FansListActivity;
import media.itsme.common.activity.recharge.MyUCoinActivity;
import media.itsme.common.animation.AnimationUtils;
import media.itsme.common.api.ApiClient;
import media.itsme.common.api.ApiToken;
import media.itsme.common.api.ImageUrls;
import media.itsme.common.config.BuildConfig;
import media.itsme.common.controllers.MainActivityController;
import media.itsme.common.controllers.NotifyController;
import media.itsme.common.controllers.liveroom.ActController;
import media.itsme.common.controllers.liveroom.LiveRoomViewController;
import media.itsme.common.controllers.liveroom.RoomReportController;
import media.itsme.common.controllers.liveroom.ShareController;
import media.itsme.common.controllers.liveroom.guide.RoomGuideControl;
import media.itsme.common.controllers.liveroom.guide.RoomGuideToastController;
import media.itsme.common.controllers.liveroom.player.RoomDialogController;
import media.itsme.common.controllers.liveroom.usermanager.IProhibitLive;
import media.itsme.common.controllers.liveroom.usermanager.IUserManager;
import media.itsme.common.controllers.relation.IFollowCallBack;
import media.itsme.common.controllers.relation.IRelationCallBack;
import media.itsme.common.popup.BasePopup;
import media.itsme.common.popup.CameraSettingPopup;
import media.itsme.common.decoration.DividerItemDecoration;
import media.itsme.common.dialog.room.DialogLiveFinish;
import media.itsme.common.dialog.room.DialogShare;
import media.itsme.common.model.EnumTypeModel;
import media.itsme.common.model.GiftInfoModel;
import media.itsme.common.model.InoutModel;
import media.itsme.common.model.LiveItemModel;
import media.itsme.common.model.RecordItemModel;
import media.itsme.common.model.UserInfoModel;
import media.itsme.common.model.chat.ChatRoomMsgModel;
import media.itsme.common.playlist.PlaylistManager;
import media.itsme.common.proto.ProtocolUtils;
import media.itsme.common.proto.message.ProtocolBehavior;
import media.itsme.common.utils.Analytics;
import media.itsme.common.utils.AnalyticsTracker;
import media.itsme.common.utils.CrashUtils;
import media.itsme.common.utils.GaussianBlurHelper;
import media.itsme.common.utils.GiftDownloader;
import media.itsme.common.utils.GlideLoadUtil;
import media.itsme.common.utils.GlobalState;
import media.itsme.common.utils.NetworkUtils;
import media.itsme.common.utils.PrefsUtils;
import media.itsme.common.utils.RoomMonitor;
import media.itsme.common.utils.SoftKeyboardHelper;
import media.itsme.common.utils.SpecialUserChecker;
import media.itsme.common.utils.StringUtils;
import media.itsme.common.utils.ToastUtil;
import media.itsme.common.widget.AvatarViewHolder;
import media.itsme.common.widget.view.CircleImageView;
import media.itsme.common.widget.view.GiftSendCircleView;

import org.json.JSONObject;

import sdk.miraeye.video.VideoRenderer;

/**
 * 直播Activity
 */
public class RoomActivity extends ActivityBase implements View.OnTouchListener, IProhibitLive, IUserManager, IFollowCallBack, IRelationCallBack, InoutModel.InoutResult, SoftKeyboardHelper.OnSoftKeyboardStateListener {

  public static final String TAG = "RoomActivity";
  /**
   * Intent extra keys read by initData. A missing mode extra defaults to 1 (watch) and a missing
   * camera id to 1; source and position default to 0, and the source value is also copied into
   * moduleId.
   */
  public static final String LIVE_BROADCAST_MODE_KEY = "LIVE_MODE_KEY";
  public static final String LIVE_BROADCAST_FROM_KEY = "LIVE_FROM_KEY";
  public static final String LIVE_BROADCAST_POSITION_KEY = "LIVE_POSITION_KEY";
  public static final String LIVE_BROADCAST_CAMERAID_KEY = "LIVE_CAMERA_ID_KEY";
  /**
   * Set to this in onInitActivity and cleared in onDestroy. It is the Context for recharge tips,
   * the wealth screen and the score-dialog prefs, so those paths need onInitActivity to have run.
   */
  private Activity _activity;
  private View _root_user;
  private CameraSettingPopup cameraSettingPopup;
  /**
   * Rebuilt on every onInitActivity after the old one is removed. Many click and event handlers
   * call it without a null check, so they rely on the room having been initialised.
   */
  private RoomDialogController _dialogController;
  private EditText _edittextChat;
  private Button btn_send_gift;
  private Button btn_send_Chat;
  private GiftSendCircleView send_circle_view;
  /**
   * Shows the creator's point total as plain digits. The 108 and 126 event handlers read it back
   * with Integer.valueOf, so every value written here must stay a parseable integer; initUI starts
   * it at "0".
   */
  private TextView txt_gold_count;
  private TextView txt_usernum;
  private TextView nickname;
  private LinearLayout room_ticket_cantainer;
  private ImageView _image_Animate;
  private ImageView _image_bg;
  private CircleImageView _image_portrait;
  private TextView _text_loading;
  /**
   * Taken once in onCreate and handed to the report and share controllers. Those controllers are
   * created only once, so a room switch keeps the same session id.
   */
  private long sessionId = 0;
  private int from = 0;

  protected GiftInfoModel _giftSelected;
  protected LiveItemModel _liveItemModel;
  protected LiveRoomViewController _roomController;
  /**
   * Which bottom panel is open; Normal means none. Only trigerDisplayLayout assigns it, and back,
   * background tap and keyboard close all read it to decide whether to close a panel first.
   */
  protected RoomLayout _curLayout = RoomLayout.Normal;
  /**
   * 0 = own broadcast, 1 = watching live, any other value = replay. Set only from the intent in
   * initData, so a room switch through event 231 keeps the old value even though it plays the new
   * room in watch mode.
   */
  protected int _liveBroadcastMode = 0;
  /**
   * Passed to the dialog controller when it shows exit or status dialogs. initMode sets it to true
   * for mode 1 and replay, and it stays false while broadcasting.
   */
  private boolean isLiveWatchMode = false;
  private int cameraId = 1;
  int state;

  private long startTime = 0;

  private RoomGesture _roomGesture;
  private RoomReportController _roomReportController;
  private ShareController _shareController;

  private ActController _actController;

  // 点赞点击
  private int clickLikeCount = 0;

  /**
   * Exit code reported by saveBroadcaseOutProtocolData. Example: the close button in watch mode
   * sets "1", back sets "2", a room switch resets it to "0", and the 214 handler can set "3", "4",
   * "5" or a value from the event param.
   */
  private String exitResult = "0";
  private int position = 0;
  private int moduleId = 0;

  /**
   * Also sent as the "from" field of the follow report when onFollow succeeds for the creator.
   */
  private int fromFollow = 0; // 0直播间关注, 1头像关注

  private DialogShare shareDialog;

  /**
   * Created in onInitActivity. showInputPanel registers this activity as its listener and
   * onSoftKeyboardClosed unregisters it, so keyboard callbacks only arrive while the chat panel is
   * being used.
   */
  protected SoftKeyboardHelper _softKeyboardStateHelper;

  private BatteryReceiver _batteryReceiver;

  /**
   * Receives battery broadcasts and passes every level reading to both the start-level and
   * consumption setters of the report controller. A missing level extra reads as 0 and a missing
   * scale as 100; scale is only logged.
   */
  public class BatteryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
        int level = intent.getIntExtra("level", 0);
        int scale = intent.getIntExtra("scale", 100);
        Logger.info(TAG, "level=" + level + ";scale=" + scale);
        // The battery broadcast is sticky, so a reading can arrive right after registration in
        // onCreate, before onInitActivity creates the report controller. Readings without a
        // controller are only logged.
        if (_roomReportController != null) {
          _roomReportController.setBatteryLevelStart(level);
          _roomReportController.consumptionBattery(level);
        }
      }
    }
  }

  /**
   * Sets up what lasts for the whole activity, across room switches: the in-room gift-download
   * flag, the room monitor, the page session id and the battery receiver. The room itself is built
   * later in onInitActivity.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Paired with setInRoom(false) followed by loadGiftData in onDestroy.
    GiftDownloader.getInstance().setInRoom(true);
    Logger.info(TAG, "onCreate");
    CrashUtils.log(TAG + " onCreate");
    setContentView(R.layout.layout_live_room);
    RoomMonitor.get(getApplicationContext()).start();

    AnalyticsTracker.getInstance().track("房间界面", "房间页面", "PV/UUID", 1);

    // One session id per activity. It is also stored in ProtocolUtils.pageSessionId, so other
    // reporters tag their data with the same page session.
    sessionId = ProtocolUtils.getSessionId();
    ProtocolUtils.pageSessionId = sessionId;

    // 获取推送状态开关
    if (ApiToken.getInstance().getFollowStatus() == -1) {
      // A follow status of -1 triggers a fetch here. onFollowImgClick later compares that status
      // with 1 to choose between the notify-tips dialog and a direct follow.
      NotifyController notifyController = new NotifyController();
      notifyController.getNotifyStatus();
    }
    // 注册电量广播
    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    // Registered once here and unregistered as the last step of onDestroy. That call is the only
    // unregister, so the two must stay paired.
    _batteryReceiver = new BatteryReceiver();
    registerReceiver(_batteryReceiver, intentFilter);
  }

  /**
   * InoutResult callback for the queryInOut call in initActivity. It reports the value and writes
   * it unchanged into the gold counter, replacing whatever the inout events showed before.
   */
  @Override
  public void onPoint(String point) {
    if (_roomReportController != null) {
      _roomReportController.reportPoint(point, 1);
    }
    txt_gold_count.setVisibility(View.VISIBLE);
    txt_gold_count.setText(point + "");
  }

  @Override
  public void banTalked() {

  }

  /**
   * Maps a ban length to a dialog state. Day 1 gives state 0 in mode 0 and state 2 in mode 1; day
   * -1 gives state 1 in mode 0 and state 2 in mode 1. Any other day or mode keeps the previous
   * state, and the status dialog is shown in every case with why = -1 and no end-report listener.
   */
  @Override
  public void prohibitLive(int day) {
    switch (day) {
      case 1:
        if (_liveBroadcastMode == 0) {
          Logger.info(TAG, "封 一天");
          _dialogController.setState(0);
        } else if (_liveBroadcastMode == 1) {
          Logger.info(TAG, "ONE_DAY 被停止");
          _dialogController.setState(2);
        }
        break;
      case -1:
        if (_liveBroadcastMode == 0) {
          Logger.info(TAG, "封 永久");
          _dialogController.setState(1);
        } else if (_liveBroadcastMode == 1) {
          Logger.info(TAG, "FOREVER 被停止");
          _dialogController.setState(2);
        }
        break;
    }

    boolean isShowNetErr = false;
    _dialogController.showLiveStatus(this, isLiveWatchMode, isShowNetErr, _liveItemModel, -1,
            new ILiveStatusWrap(), null);

  }

  /**
   * Builds or rebuilds the room. The previous dialog controller and keyboard listener are torn
   * down first, so running this again does not leave a stale controller or a second registration
   * behind.
   */
  @Override
  protected void onInitActivity() {
    super.onInitActivity();

    // Room start time and the like counter restart with each build.
    startTime = System.currentTimeMillis();
    clickLikeCount = 0;

    Logger.info(TAG, "onInitActivity");

    if (_dialogController != null) {
      removeActivityController(_dialogController);
      _dialogController = null;
    }

    // 界面初始化时，移除_softKeyboardStateHelper注册
    if (_softKeyboardStateHelper != null) {
      _softKeyboardStateHelper.unregisterListener(this);
      _softKeyboardStateHelper = null;
    }

    _dialogController = new RoomDialogController(this);
    _roomGesture = new RoomGesture();
    _roomGesture.attach(this);
    _activity = this;
    _softKeyboardStateHelper = new SoftKeyboardHelper(getWindow().getDecorView(), RoomActivity.this);

    // Cleared so that, in mode 0, the end of the countdown shows the connecting view unless a
    // video-start event (212 with 0) arrives during the countdown.
    _isVideoShow = false;

    // createRoom runs before registerEventBus, so the views and controllers it builds exist before
    // onEventMainThread can receive anything.
    createRoom();

    registerEventBus();

    RecyclerView demoRecyclerView = (RecyclerView) findViewById(R.id.listview_users);
    demoRecyclerView.addItemDecoration(new DividerItemDecoration(TurtleApplication.getInstance(), 0));
    RecyclerView chat = (RecyclerView) findViewById(R.id.listview_public_chat);
    chat.addItemDecoration(new DividerItemDecoration(TurtleApplication.getInstance(), 1));
  }

  /**
   * Shared by the first build and by a room switch (event 231). Order matters: initData picks the
   * model, initUI binds the view fields that initListener and initActivity use, and initActivity
   * needs a non-null model. Mode 0 starts the go-live countdown straight away; other modes run the
   * loading spinner until video arrives.
   */
  private void createRoom() {
    // 初始化数据
    initData();
    initUI();
    initListener();
    initActivity();

    if (_liveBroadcastMode == 0) {
      //初始化好就直接显示动画
      showBroadcastAnimate();
    } else {
      startLoadingAnimation();
    }

  }

  /**
   * Does nothing while no model is known; getLiveStatus calls it again once the server returns
   * one. The room controller is always rebuilt, while the report, share and act controllers are
   * created only once and afterwards just re-initialised with the current mode, module and
   * position.
   */
  private void initActivity() {
    if (_liveItemModel != null) {
      initPopup();
      initDialog();
      if (_roomController != null) {
        removeActivityController(_roomController);
        _roomController = null;
      }
      _roomController = new LiveRoomViewController(this);
      // The camera id must be set before initMode, which starts publishing in mode 0.
      _roomController.setCameraId(cameraId);

      if (_roomReportController == null) {
        _roomReportController = new RoomReportController(this, sessionId);
      }
      _roomReportController.initController(_liveBroadcastMode, moduleId, position);

      if (_shareController == null) {
        _shareController = new ShareController(this, _liveBroadcastMode, sessionId);
      }
      _shareController.init(moduleId, position);

      if (_actController == null) {
        _actController = new ActController(this, _liveItemModel);
      }


      // Type 0 marks the start of a room; exit paths pass 1. queryNumrelations only acts in mode
      // 0.
      queryNumrelations(0);

      // initMode runs initController on the room controller, so it must come before queryInOut and
      // onInitActivity on that controller.
      initMode();
      _roomController.queryInOut(_liveItemModel.liveCreator.id, this);

      _roomController.onInitActivity();

      _dialogController.getRelation(_liveItemModel.liveCreator, this);

      _dialogController.setLiveBroadcastMode(_liveBroadcastMode);

      // Points the follow callbacks at the creator. onFollow, onUnfollow and onRelation only
      // change the follow button when this id equals the creator's id.
      _followUserId = _liveItemModel.liveCreator.id;

      // The blurred portrait fills the background until onVideoShow hides it, and
      // onConnecting(true) shows it again.
      GaussianBlurHelper.blurImage(this, _image_bg, ImageUrls.toUri(_liveItemModel.liveCreator.portrait));
      GlideLoadUtil.loadImageToImageView(this, _image_portrait,
              ImageUrls.getUrl(_liveItemModel.liveCreator.portrait, ImageUrls.SIZE_MEDIUM),
              R.drawable.default_head);
      nickname.setText(_liveItemModel.liveCreator.nick);
      txt_usernum.setVisibility(View.VISIBLE);
      // Start value from the model; the 211 event later replaces it with live counts.
      txt_usernum.setText(StringUtils.formatCount(_liveItemModel.online_users));
    }
  }

  /**
   * Two paths. A first build reads mode, source, position, camera and model from the intent. On a
   * switch, where event 231 has already stored the new model, it closes out the old room's reports
   * with exit result "0" and takes the position from the playlist with module id 2. In mode 2 the
   * model is parsed as a RecordItemModel. If parsing returns null, a non-zero "UId" extra starts
   * an async lookup, and the room stays unbuilt until that returns.
   */
  private void initData() {
    if (!_isSwitchWatch) {
      int liveBroadcastMode = getIntent().getIntExtra(LIVE_BROADCAST_MODE_KEY, 1);
      _liveBroadcastMode = liveBroadcastMode;
      from = getIntent().getIntExtra(LIVE_BROADCAST_FROM_KEY, 0);
      position = getIntent().getIntExtra(LIVE_BROADCAST_POSITION_KEY, 0);

      moduleId = from;
      cameraId = getIntent().getIntExtra(LIVE_BROADCAST_CAMERAID_KEY, 1);
      LiveItemModel liveModel;
      if (liveBroadcastMode != 2) {
        liveModel = LiveItemModel.fromIntent(getIntent());
      } else { // 重播的模型为RecordItemModel
        liveModel = RecordItemModel.fromIntent(getIntent());
      }
      if (liveModel != null) {
        _liveItemModel = liveModel;
        MainActivityController.itemModel = _liveItemModel;
      } else {
        int uid = getIntent().getIntExtra("UId", 0);
        if (uid != 0) {
          getLiveStatus(uid);
        }
      }
    } else {
      // These reports run before initActivity re-initialises the report controller, so they still
      // describe the room being left.
      saveLikeCountProtocolDatas();
      exitResult = "0";
      saveBroadcaseOutProtocolData(exitResult);
      position = PlaylistManager.getInstance().getCurIndex();
      moduleId = 2;
    }
  }

  /**
   * Looks up the live for a uid. On success it fills the model, publishes it to
   * MainActivityController, reruns initActivity and posts a ReplyEvent when the status is not 1 (a
   * missing status reads as 0). On error it calls itself again at once, so it keeps retrying until
   * a response arrives or the activity is finishing.
   */
  private void getLiveStatus(int uid) {
    ApiClient.getLiveInfo(uid, new ApiClient.ApiCallback() {
      @Override
      public void onResponse(final JSONObject response) {
        if (BuildConfig.isDebug) {
          Logger.info(TAG, "isLive->response=" + response);
        }
        // Responses that arrive after finish() are dropped, so a closed room is never rebuilt.
        if (response != null && !isFinishing()) {
          JSONObject jsonObject = response.optJSONObject("live");
          if (jsonObject != null) {
            _liveItemModel = LiveItemModel.fromJson(jsonObject);
            MainActivityController.itemModel = _liveItemModel;
            initActivity();
            int status = jsonObject.optInt("status", 0);
            if (status != 1) {
              EventBus.getDefault().post(new ReplyEvent(0));
            }
          }
        }
      }

      @Override
      public void onErrorResponse(int statusCode, String exceptionMessage) {
        if (!isFinishing()) {
          getLiveStatus(uid);
        }
      }
    });
  }

  // 统计
  private void getStatistics() {
    if (_liveBroadcastMode == 1) { // 直播
      AnalyticsTracker.getInstance().track("首页界面", "普通用户直播", "" + ApiToken.getUserId(), 1);
    } else if (_liveBroadcastMode == 2) { // 回放
      AnalyticsTracker.getInstance().track("首页界面", "普通用户回放", "" + ApiToken.getUserId(), 1);
    }
  }

  /**
   * Set by event 231 just before createRoom. initData reads it to take the switch path, and
   * initMode clears it, so it holds only during one rebuild.
   */
  private boolean _isSwitchWatch = false;

  /**
   * A switch always enters watch mode, whatever the intent's mode, and leaves isLiveWatchMode
   * unchanged. Otherwise mode 0 broadcasts, mode 1 watches, and any other value replays.
   */
  private void initMode() {
    if (_isSwitchWatch) {
      _isSwitchWatch = false;
      initLiveWatchMode();
    } else {
      if (_liveBroadcastMode == 0) {
        initLiveBroadcastMode();
      } else if (_liveBroadcastMode == 1) {
        isLiveWatchMode = true;
        initLiveWatchMode();
      } else {
        isLiveWatchMode = true;
        initReplayMode();
      }
    }
  }

  /**
   * Posts BaseEvent(121) only while the KEY_SCORE_DIALOG pref is still true, and sets it to false
   * when posting. Mode 0 needs the dialog controller to report isWatcherLived. Mode 1 needs the
   * watch to exceed 3000 × 10000 = 30,000,000 ms, measured from _startWatchTime set in
   * initLiveWatchMode.
   */
  private void checkScoreDialog() {
    boolean isFirstShow = true;
    isFirstShow = (Boolean) PrefsUtils.get(_activity, "KEY_SCORE_DIALOG", isFirstShow);
    if (_liveBroadcastMode == 0) { // 直播
      if (_dialogController != null && _dialogController.isWatcherLived() && isFirstShow) {
        PrefsUtils.put(_activity, "KEY_SCORE_DIALOG", false);
        EventBus.getDefault().post(new BaseEvent(121));
      }
    } else if (_liveBroadcastMode == 1) { // 观看
      _endWatchTime = System.currentTimeMillis();
      if (_endWatchTime - _startWatchTime > 3000 * 10000L && isFirstShow) {
        PrefsUtils.put(_activity, "KEY_SCORE_DIALOG", false);
        EventBus.getDefault().post(new BaseEvent(121));
      }
    }
  }

  /**
   * Stops the loading animations while the views are still referenced, then drops every bound view
   * so the destroyed activity's views are no longer held through these fields.
   */
  private void unbindUI() {
    stopLoadingAnimation();
    _root_user = null;
    _edittextChat = null;
    btn_send_gift = null;
    btn_send_Chat = null;
    send_circle_view = null;
    txt_gold_count = null;
    txt_usernum = null;
    nickname = null;
    room_ticket_cantainer = null;
    _image_Animate = null;
    _image_bg = null;
    _image_portrait = null;
    _text_loading = null;
    toggleButton = null;
    toggleLayout = null;
    toggle_Hint = null;
  }

  @Override
  protected void onDestroy() {
    // The reports below are saved while _roomReportController is still set. Each save method is a
    // no-op once it is null, so these calls must stay above the point where the fields are
    // cleared. The score check reads the finish dialog, which super.onDestroy releases.
    checkScoreDialog();
    super.onDestroy();

    // Open popups and dialogs are closed before their owner goes away.
    if (shareDialog != null)
      shareDialog.dismiss();
    shareDialog = null;
    if (cameraSettingPopup != null) {
      cameraSettingPopup.dismiss();
    }
    cameraSettingPopup = null;
    // The callback is cleared so a late circle-view event cannot call back into the destroyed
    // activity.
    if (send_circle_view != null) {
      send_circle_view.setCallBack(null);
      send_circle_view = null;
    }
    saveLikeCountProtocolDatas();
    saveBroadcaseOutProtocolData(exitResult);

    // Detaches the gesture handler that onInitActivity attached.
    if (_roomGesture != null) {
      _roomGesture.deatch();
      _roomGesture = null;
    }

    // The room controller releases the like and gift surfaces before its own destroy hook runs.
    if (_roomController != null) {
      // 释放点赞资源
      _roomController.releaseLikeHeartView();
      // 释放礼物资源
      _roomController.releasePlayGiftSurfaceView();
      _roomController.onRoomActivityDestroy();
    }
    if (_roomReportController != null) {
      _roomReportController.release();
    }
    _shareController = null;
    _roomController = null;
    protocolDatasListener = null;
    _dialogController = null;
    _roomReportController = null;
    // The static current-room model is cleared, so other screens stop seeing this room.
    MainActivityController.itemModel = null;

    if (_softKeyboardStateHelper != null) {
      _softKeyboardStateHelper.unregisterListener(this);
      _softKeyboardStateHelper = null;
    }

    if (_dialogController != null) {
      _dialogController.dismissLiveStatus();
    }
    _dialogController = null;

    RoomMonitor.get(getApplicationContext()).stop();
    // Tells other subscribers the room has closed; this class is still registered at this point.
    EventBus.getDefault().post(new BaseEvent(110));
    _activity = null;

    unbindUI();
    // The in-room flag is cleared before loadGiftData is called, mirroring setInRoom(true) in
    // onCreate.
    GiftDownloader.getInstance().setInRoom(false);
    Log.i("GiftDownload", "RoomActivity setOutRoom");
    GiftDownloader.getInstance().loadGiftData();
    CrashUtils.log(TAG + " onDestroy");
    unregisterReceiver(_batteryReceiver);
  }

  /**
   * Like the other save helpers below, this returns quietly when no report controller exists.
   */
  private void saveLikeCountProtocolDatas() {
    if (_roomReportController != null) {
      _roomReportController.saveLikeCountProtocolDatas(clickLikeCount);
    }
  }

  /**
   * Reports the room controller's current bullet and comment counters along with which input mode
   * was used.
   */
  private void saveCommentProtocolDatas(boolean isbullet) {
    if (_roomReportController != null && _roomController != null) {
      _roomReportController.saveCommentProtocolDatas(isbullet, _roomController.bulletCount, _roomController.commentCount);
    }
  }

  public void saveProtocolDatas(String eventId, Map<String, String> map) {
    if (_roomReportController != null) {
      _roomReportController.saveProtocolDatas(eventId, map);
    }
  }

  /**
   * Hides the soft keyboard so it does not stay open over whatever screen comes next.
   */
  @Override
  protected void onPause() {
    super.onPause();
    if (_roomController != null) {
      _roomController.onRoomActivityPause();
    }
    hideKeyboard();
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (_roomController != null) {
      _roomController.onRoomActivityStop();
    }
  }


  /**
   * Guide tips need a guide controller. The follow guide also needs a non-broadcast mode and
   * GlobalState.isActive.
   */
  @Override
  protected void onResume() {
    super.onResume();
    if (_roomGuideController != null) {
      _roomGuideController.shareGuideTip(); // 分享引导
      if (_liveBroadcastMode != 0 && GlobalState.isActive) {
        _roomGuideController.followGuideTip(); // 关注引导
      }
    }
  }

  /**
   * Results are passed to the share controller so it can finish share flows that it started with
   * startActivityForResult-style SDKs.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Log.i(TAG, "facebook onActivityResult ->requestCode:" + requestCode + "; resultCode:" + resultCode + "; data:" +
            data);
    if (_shareController != null) {
      _shareController.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Restarts the mode's start animation once the window is attached: the countdown in mode 0, and
   * otherwise the same fade and rotate loop as startLoadingAnimation.
   */
  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (_liveBroadcastMode == 0) {
      showBroadcastAnimate();
    } else {

      AnimationUtils.showViewAlphaInfinite(_text_loading, 2000);
      AnimationUtils.showViewRotateInfinite(_image_Animate, 3000);
    }
  }


  // 切换房间手势
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    Logger.debug(TAG, "onTouch");

    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      // 隐藏软键盘
      hideKeyboard();
    }

    if (_liveBroadcastMode == 1 && _roomGesture != null) {
      _roomGesture.setIsSwitchRoom(true);
    }
    if (_roomGesture != null) {
      _roomGesture.onTouch(v, event);
    }

    return false;
  }

  /**
   * Builds the two-page guide inside vp_guide. Only initLiveWatchMode calls it, and only on the
   * first watch according to the KEY_ROOM_FIRST_ENTER pref.
   */
  private void guide() {
    List<View> views = new ArrayList<>();
    View view1 = LayoutInflater.from(this).inflate(R.layout.layout_guide_top_title, null);
    View view2 = LayoutInflater.from(this).inflate(R.layout.layout_guide_bottom_title, null);
    views.add(view1);
    views.add(view2);
    RoomGuideControl roomGuideControl = new RoomGuideControl((ViewPager) viewById(R.id.vp_guide), views);
  }


  // 点击返回键
  @Override
  public void onBackPressed() {
    if (_curLayout != RoomLayout.Normal) {
      Logger.debug(TAG, "onBackPressed,hide circle btn");
      EventBus.getDefault().post(new BaseEvent(202));
      if (send_circle_view != null)
        send_circle_view.hide();

    } else if (findViewById(R.id.layout_userinfo_manager).getVisibility() == View.VISIBLE) {
      Logger.debug(TAG, "onBackPressed, hideManagerLayoutn");
      if (_dialogController != null) {
        _dialogController.hideManagerLayout();
      }
    } else {
      if (_liveBroadcastMode == 0) {
        if (_dialogController != null) {
          Logger.debug(TAG, "onBackPressed, showExitTips");
          queryNumrelations(1);
          _dialogController.showExitTips(this, isLiveWatchMode, _liveItemModel, new ILiveStatusWrap(),
                  protocolDatasListener);
        } else {
          EventBus.getDefault().post(new BaseEvent(220));
          exitResult = "2";
        }
      } else {
        EventBus.getDefault().post(new BaseEvent(220));
        exitResult = "2";
      }
    }
  }

  /**
   * Only used while broadcasting; it expects the report controller and model that initActivity
   * sets up.
   */
  private void queryNumrelations(int type) {
    if (_liveBroadcastMode == 0) { // 自己直播
      _roomReportController.queryNumrelations(_liveItemModel.liveCreator.id, type);
    }
  }

  /**
   * 绑定界面事件
   */
  private void initListener() {
    connnectUI(R.id.ly_wealth, "onGoToWealth");
    connnectUI(R.id.img_shutdown, "onCloseBtnClick");
    connnectUI(R.id.img_gift, "onGiftBtnClick");
    connnectUI(R.id.img_shareroom, "onShare");
    connnectUI(R.id.img_camera, "onCameraSetting");
    connnectUI(R.id.img_chat, "onRoomChatBtnClick");
    connnectUI(R.id.iv_im_chat, "onImChat");
    connnectUI(R.id.fram_room_root, "onBackgroundClick");
    connnectUI(R.id.btn_send_gift, "onSendGiftBtnClick");
    connnectUI(R.id.room_userinfo_linear, "onShowUserInfo");
    connnectUI(R.id.btn_send, "onSendMsg");
    connnectUI(R.id.room_ticket_cantainer, "onShowGiftContributorActivity");
    connnectUI(R.id.root_user, "onRoot");
    // The toggle image and its surrounding layout both switch barrage mode.
    connnectUI(R.id.togglebtn_Barrage, "onBarrageBtnClick");
    connnectUI(R.id.togglebtn_Barrage_layout, "onBarrageBtnClick");
    connnectUI(R.id.img_follow, "onFollowImgClick");
    connnectUI(R.id.onlive_guide_02, "onliveGuide02");
    connnectUI(R.id.onlive_guide_01, "onliveGuide01");

    // The same root also has onBackgroundClick as its click handler; onTouch returns false so both
    // run.
    findViewById(R.id.fram_room_root).setOnTouchListener(this);

    _edittextChat.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Enter closes the panel through event 202 and sends as plain chat. It returns false, so
        // the key event still reaches the default handling.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
          EventBus.getDefault().post(new BaseEvent(202));
          onSendChatMsg(v);
        }
        return false;
      }
    });

    _edittextChat.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      // The send button looks active only while the text has non-blank content.
      @Override
      public void afterTextChanged(Editable s) {
        String text = s.toString();
        if (!StringUtils.isBlank(text)) {
          btn_send_Chat.setBackgroundResource(R.drawable.bg_btn_room_send);
        } else {
          btn_send_Chat.setBackgroundResource(R.drawable.bg_btn_room_chat_send_invalid);
        }
      }
    });

    // A null click listener still makes these bars clickable, so taps on them are consumed and do
    // not fall through to the root, where they would send a like.
    findViewById(R.id.room_bottom_bar).setOnClickListener(null);

    findViewById(R.id.liner_gift_foot).setOnClickListener(null);

  }

  /**
   * Camera popup changes are posted as events 221, 222 and 237; only the beauty event carries the
   * new value.
   */
  private CameraSettingPopup.CameraSettingListener _cameraSettingLitener = new CameraSettingPopup.CameraSettingListener() {
    @Override
    public void onOverTurnStateChange(boolean isOverTurn) {
      EventBus.getDefault().post(new BaseEvent(221));
    }

    @Override
    public void onShanGuangSateChange(boolean isShanGuang) {
      EventBus.getDefault().post(new BaseEvent(222));
    }

    @Override
    public void onBeautySateChange(boolean isBeauty) {
      EventBus.getDefault().post(new BaseEvent(237, Boolean.valueOf(isBeauty)));
    }
  };

  private void initPopup() {
    cameraSettingPopup = new CameraSettingPopup(this);
    cameraSettingPopup.setDismissCallback(new BasePopup.DismissListener() {
      @Override
      public void onDismiss() {
        Logger.info(TAG, "cameraSettingPopup : onDismiss");
      }
    });

    cameraSettingPopup.setCameraSettingListener(_cameraSettingLitener);
  }

  /**
   * 分享弹框监听
   */
  private DialogShare.IDialogShareCallBack dialogShareCallBack = new DialogShare.IDialogShareCallBack() {
    @Override
    public void onShare(int shareType) {
      shareDialog.dismiss();
      if (_liveItemModel == null || TextUtils.isEmpty(_liveItemModel.id))
        return;
      Map<String, String> map = new HashMap<>();
      map.put("share_type", "0");
      map.put("login_type", "" + ApiToken.LoginType.getIndex(ApiToken.getInstance().getLoginType()));
      map.put("result", "-1");

      if (shareType == DialogShare.SHARE_FACEBOOK) {
        _shareController.shareLiveWithFacebook();
        map.put("share_type", "1");
      } else if (shareType == DialogShare.SHARE_TWITTER) {
        _shareController.shareLiveWithTwitter();
        map.put("share_type", "2");
      } else if (shareType == DialogShare.SHARE_VK) {
        _shareController.shareLiveWithVk();
        map.put("share_type", "3");
      } else if (shareType == DialogShare.SHARE_LINE) {
        _shareController.shareLiveWithLine();
        map.put("share_type", "4");
      } else if (shareType == DialogShare.SHARE_KAKAO) {
        _shareController.shareKakaoLink();
        map.put("share_type", "5");
      }
      ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_ROOM_SHARE_ITEM_CLICK);
    }
  };

  /**
   * A new share dialog is built on each initActivity, so onShare works only once a model is known.
   */
  private void initDialog() {
    shareDialog = new DialogShare(this);
    shareDialog.setCallBack(dialogShareCallBack);
  }

  /**
   * Binds the view fields that the handlers use. Barrage hints stay disabled (count -1) unless the
   * KEY_NEW_USER_BARRAGE_HINT pref is stored as true; a missing pref reads as false.
   */
  private void initUI() {
    _root_user = (View) viewById(R.id.root_user);
    _edittextChat = (EditText) viewById(R.id.edittext_chat);
    btn_send_gift = (Button) viewById(R.id.btn_send_gift);
    btn_send_Chat = (Button) viewById(R.id.btn_send);
    send_circle_view = (GiftSendCircleView) viewById(R.id.send_circle_view);
    txt_gold_count = (TextView) viewById(R.id.txt_gold_count);
    txt_usernum = (TextView) viewById(R.id.txt_usernum);
    nickname = (TextView) viewById(R.id.nickname);
    room_ticket_cantainer = (LinearLayout) viewById(R.id.room_ticket_cantainer);
    _image_Animate = (ImageView) viewById(R.id.animate_image);
    _image_bg = (ImageView) viewById(R.id.iv_chat_room_bg);
    _image_portrait = (CircleImageView) viewById(R.id.room_portrait);
    _text_loading = (TextView) viewById(R.id.text_loading);
    toggleButton = (ImageView) findViewById(R.id.togglebtn_Barrage);
    toggleLayout = (RelativeLayout) findViewById(R.id.togglebtn_Barrage_layout);
    toggle_Hint = (TextView) findViewById(R.id.togglebtn_on_hint);

    txt_gold_count.setVisibility(View.VISIBLE);
    txt_gold_count.setText("0");

    findViewById(R.id.img_follow).setVisibility(View.VISIBLE); // 房间关注

    // 仅特殊用户显示 root_user
    if (SpecialUserChecker.isSpecialUser(ApiToken.getUserInfo()))
      _root_user.setVisibility(View.VISIBLE);
    else
      _root_user.setVisibility(View.GONE);

    if (!(Boolean) PrefsUtils.get(this,
            "KEY_NEW_USER_BARRAGE_HINT",
            false)) {
      trigger_barrage_hint_count = -1;
    }
  }

  /**
   * The loading text fades over 2000 ms while the image rotates with a 3000 ms period, both
   * without end, until stopLoadingAnimation clears them.
   */
  private void startLoadingAnimation() {
    AnimationUtils.showViewAlphaInfinite(_text_loading, 2000);
    AnimationUtils.showViewRotateInfinite(_image_Animate, 3000);
  }

  private void stopLoadingAnimation() {
    if (_image_Animate != null) {
      _image_Animate.clearAnimation();
    }
    if (_text_loading != null) {
      _text_loading.clearAnimation();
    }
  }

  /**
   * The go-live countdown. The ring waits 1000 ms, then spins 1000 ms; repeatCount 2 makes three
   * spins, and the offset is dropped on repeats, so the sequence takes about 4000 ms. If video
   * arrived during the countdown, the end shows it and starts the broadcast timer; otherwise it
   * shows the connecting view. _isAnimateFinish lets the 212 handler act directly afterwards.
   */
  private void showBroadcastAnimate() {
    findViewById(R.id.layout_loading_container).setVisibility(View.GONE);

    findViewById(R.id.golive_bg_container).setVisibility(View.VISIBLE);
    final ImageView golive_rotation = (ImageView) findViewById(R.id.golive_rotation);
    final ImageView golive_num = (ImageView) findViewById(R.id.golive_num);

    final RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation
            .RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    rotateAnimation.setDuration(1000);
    rotateAnimation.setStartOffset(1000);
    rotateAnimation.setInterpolator(new LinearInterpolator());
    rotateAnimation.setRepeatMode(Animation.RESTART);
    rotateAnimation.setRepeatCount(2);
    rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        if (_isVideoShow) {
          findViewById(R.id.golive_bg_container).setVisibility(View.GONE);
          onVideoShow();
          if (_roomController != null) {
            _roomController.beginBroadcastCountTime();
          }
        } else {
          findViewById(R.id.golive_bg_container).setVisibility(View.GONE);
          onConnecting(true);
        }
        _isAnimateFinish = true;
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
        // Only the first spin waits; removing the offset keeps later repeats back to back.
        rotateAnimation.setStartOffset(0);
        num++;
        if (num == 1) {
          golive_num.setImageResource(R.drawable.golive_2);
        } else if (num == 2) {
          golive_num.setImageResource(R.drawable.golive_1);
        }
      }
    });

    golive_rotation.startAnimation(rotateAnimation);
  }

  /**
   * Counts countdown repeats: 1 shows the golive_2 image and 2 shows golive_1.
   */
  int num = 0;

  /**
   * Mode 0 asks for confirmation through the exit dialog; other modes post 220, which stops
   * playback and finishes, with exit result "1".
   */
  public void onCloseBtnClick(View view) {
    Logger.info(TAG, "onCloseBtnClick");
    if (_liveBroadcastMode == 0) {
      queryNumrelations(1);
      _dialogController.showExitTips(this, isLiveWatchMode, _liveItemModel, new ILiveStatusWrap(),
              protocolDatasListener);
    } else {
      EventBus.getDefault().post(new BaseEvent(220));
      exitResult = "1";
    }
    AnalyticsTracker.getInstance().track("房间界面",
            "关闭", "" + ApiToken.getUserId(), 1);
  }

  /**
   * Opens the recharge screen with KEY_FROM 1.
   */
  public void onGoToWealth(View view) {
    // MyUCoinActivity
    Intent intent = new Intent(_activity, MyUCoinActivity.class);
    intent.putExtra(MyUCoinActivity.KEY_FROM, 1);
    startActivity(intent);
    AnalyticsTracker.getInstance().track("房间界面",
            "充值", "" + ApiToken.getUserId(), 1);
  }

  /**
   * Closes any panel via 202, then counts a like only when the viewer is not the creator. Each
   * like is reported with the running total, and the gesture state is reset when no panel is shown
   * and no fling is in progress.
   */
  public void onBackgroundClick(View view) {
    Logger.debug(TAG, "onBackgroundClick _roomGesture.isShow:" + _roomGesture.isShow);
    EventBus.getDefault().post(new BaseEvent(202));
    if (_liveItemModel != null && _liveItemModel.liveCreator.id != ApiToken.getUserId()) {
      _roomController.sendLike();
      send_circle_view.hide();
      clickLikeCount++;

      if (_roomReportController != null) {
        _roomReportController.reportLike(clickLikeCount);
      }
      if (!_roomGesture.isShow && !_roomGesture._isFlingUpOrDown) {
        _roomGesture.resetFling();
      }
      ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_ROOM_LIKE_CLICK);
    }
  }

  /**
   * Blank text is ignored. Without a barrage model nothing is sent, and a balance of 0 or less
   * opens recharge tips. The field is cleared only when the barrage is actually sent.
   */
  public void sendBarrage() {
    String str = _edittextChat.getText().toString();
    if (!StringUtils.isBlank(str)) {
      if (_roomController.getBarrageModel() == null) {
        Log.i(TAG, "_barrageModel is null");
      } else if (ApiToken.getInstance().getDiamonds() <= 0) {
        if (_dialogController != null) {
          _dialogController.showrechargeTips(_activity);
        }
      } else {
        _edittextChat.setText("");
        _roomController.sendBarrageMsg(str);
        saveCommentProtocolDatas(_isSendBarrage);
        ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_ROOM_BARRAGE_CLICK);
      }
    }
  }

  // 发送礼物
  public void onSendGiftBtnClick(View view) {
    if (_giftSelected != null) {
      Map<String, String> map = new HashMap<String, String>();
      map.put("rest_diamonds", "" + ApiToken.getInstance().getDiamonds());
      map.put("gift_id", "" + _giftSelected.id);
      map.put("gift_diamonds", "" + _giftSelected.gold);
      map.put("sufficient", "0");
      if (ApiToken.getInstance().getDiamonds() == _giftSelected.gold) {
        map.put("sufficient", "1");
      } else if (ApiToken.getInstance().getDiamonds() > _giftSelected.gold) {
        map.put("sufficient", "2");
      }
      saveProtocolDatas(ProtocolUtils.GIFT_SEND, map);

      if (ApiToken.getInstance().getDiamonds() < _giftSelected.gold) {
        if (_dialogController != null) {
          _dialogController.showrechargeTips(_activity);
        }
      } else {
        _roomController.sendGift(_giftSelected);
        if (_giftSelected.type == EnumTypeModel.GiftPlayType.FULL_SCREEN.getIndex() ||
                _giftSelected.type == EnumTypeModel.GiftPlayType.FULL_SCREEN_WHIT_HEAD.getIndex()) {
          trigerDisplayLayout(RoomLayout.Normal);
        } else if (_giftSelected.isBoom() && btn_send_gift != null) {
          btn_send_gift.setVisibility(View.INVISIBLE);
          send_circle_view.setMax(GiftSendCircleView.MAX_VALUE);
          send_circle_view.setListern(new GiftSendCircleView.Listerner() {
            @Override
            public void end() {
              if (btn_send_gift != null)
                btn_send_gift.setVisibility(View.VISIBLE);
            }
          });
          send_circle_view.setCallBack(new GiftSendCircleView.CircleViewCallBack() {
            @Override
            public void onSending() {

            }

            @Override
            public void onSendEnd() {
              send_circle_view.hide();
              btn_send_gift.setVisibility(View.VISIBLE);
            }

            // Re-sends whatever gift is selected at that moment, which can differ from the gift
            // that opened the circle view. A full-screen gift also closes the circle and the
            // panel.
            @Override
            public void onReSend() {
              if (_giftSelected != null) {
                _roomController.sendGift(_giftSelected);
                if (_giftSelected.type == EnumTypeModel.GiftPlayType.FULL_SCREEN.getIndex() || _giftSelected.type
                        == EnumTypeModel.GiftPlayType.FULL_SCREEN_WHIT_HEAD.getIndex()) {
                  send_circle_view.hide();
                  trigerDisplayLayout(RoomLayout.Normal);
                }
                ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_ROOM_GIFT_SEND_CONTINUE_CLICK);
              }
            }
          });
          send_circle_view.show();
        }
        ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_ROOM_GIFT_SEND_CLICK);
      }
    }
  }

  // 显示用户信息
  public void onShowUserInfo(View view) {
    // fromFollow is set to 1 so a follow made from this dialog is reported as coming from the
    // avatar.
    if (_liveItemModel != null) {
      _dialogController.showHostInfo(_liveItemModel, this, this);
      fromFollow = 1;
      // 统计-头像
      ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_ROOM_HEAD_CLICK);
    }
  }

  /**
   * 发送公频消息
   *
   * @param view
   */

  public void onSendChatMsg(View view) {
    String str = new String(_edittextChat.getText().toString());
    if (TextUtils.isEmpty(str) || str.trim().length() == 0 || str.equals("")) {
      _edittextChat.setText("");
    } else {
      ChatRoomMsgModel msg;
      _edittextChat.setText("");
      msg = new ChatRoomMsgModel(10);
      msg.message = str.trim();

      _roomController.sendChat(msg);
      AnalyticsTracker.getInstance().track("房间界面",
              "发言成功", "" + ApiToken.getUserId(), 1);
      saveCommentProtocolDatas(_isSendBarrage);
      ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_ROOM_COMMENT_CLICK);
    }
  }

  /**
   * Chooses between barrage and chat in onSendMsg. onBarrageBtnClick toggles it and limits the
   * input to 15 characters for barrage and 60 for chat.
   */
  private boolean _isSendBarrage = false;
  /**
   * -1 turns the barrage hint off for good. Otherwise it counts chat sends outside mode 0: sends 1
   * and 2 raise it to 1 and 2, and send 3 shows the hint, sets -1 and stores the pref as false.
   */
  int trigger_barrage_hint_count = 0;

  /**
   * Sending a barrage also turns the hint off, since the user already knows the feature.
   */
  public void onSendMsg(View view) {
    if (_isSendBarrage) {
      sendBarrage();

      if (trigger_barrage_hint_count != -1) {
        trigger_barrage_hint_count = -1;
        PrefsUtils.put(this, "KEY_NEW_USER_BARRAGE_HINT", false);
      }
    } else {
      if (_liveBroadcastMode != 0) {
        if (trigger_barrage_hint_count != -1) {
          if (trigger_barrage_hint_count >= 2) {
            toggleHintAniamte(getResources().getString(R.string.tip_send_danmu));
            trigger_barrage_hint_count = -1;
            PrefsUtils.put(this, "KEY_NEW_USER_BARRAGE_HINT", false);
          } else {
            trigger_barrage_hint_count++;
          }
        }
      }
      onSendChatMsg(view);
    }
  }

  private ImageView toggleButton;
  private RelativeLayout toggleLayout;
  private TextView toggle_Hint;

  /**
   * New length filters replace the old ones; they limit new edits and do not trim text already in
   * the field.
   */
  public void onBarrageBtnClick(View view) {

    if (_isSendBarrage) {
      _isSendBarrage = false;
      _edittextChat.setHint(R.string.room_chat_edittext_hint);
      _edittextChat.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});

    } else {
      _isSendBarrage = true;
      _edittextChat.setHint(R.string.room_chat_edittext_hint_barrage);
      _edittextChat.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
    }

    toggleBtnAnimate(_isSendBarrage);

  }

  /**
   * The hint text appears only when barrage is switched on.
   */
  private void toggleBtnAnimate(boolean on) {

    if (on) {
      toggleButton.setImageResource(R.drawable.bullet_switch_on);
      toggleLayout.setBackground(getResources().getDrawable(R.drawable.toggle_btn_bg_on));
      toggleHintAniamte(getResources().getString(R.string.room_barrage_on_hint));
    } else {
      toggleButton.setImageResource(R.drawable.bullet_switch_off);
      toggleLayout.setBackground(getResources().getDrawable(R.drawable.toggle_btn_bg_off));
    }

  }

  /**
   * The alpha animation goes from 1 to 1, so it acts as a 2000 ms timer: the hint is shown at the
   * start and hidden at the end.
   */
  private void toggleHintAniamte(String str) {
    if (str != null) {
      toggle_Hint.setText(str);
    }

    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(toggle_Hint, View.ALPHA, 1, 1);

    objectAnimator.setDuration(2000);
    objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

    objectAnimator.addListener(new Animator.AnimatorListener() {

      @Override
      public void onAnimationStart(Animator animation) {
        toggle_Hint.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationRepeat(Animator animation) {

      }

      @Override
      public void onAnimationEnd(Animator animation) {
        toggle_Hint.setVisibility(View.GONE);
      }

      @Override
      public void onAnimationCancel(Animator animation) {

      }
    });

    objectAnimator.start();
  }

  /**
   * Dismisses the first-time contributor guide overlay together with its shadow.
   */
  public void onliveGuide02(View view) {
    findViewById(R.id.onlive_guide_02).setVisibility(View.GONE);
    findViewById(R.id.shadow_bg1).setVisibility(View.GONE);
  }

  /**
   * Dismisses the first-time gift guide overlay together with its shadow.
   */
  public void onliveGuide01(View view) {
    findViewById(R.id.onlive_guide_01).setVisibility(View.GONE);
    findViewById(R.id.shadow_bg1).setVisibility(View.GONE);
  }

  /**
   * A follow status other than 1 opens the notify tips dialog first; status 1 follows directly.
   * fromFollow 0 marks the follow as made from the room button.
   */
  public void onFollowImgClick(View view) {
    if (ApiToken.getInstance().getFollowStatus() != 1) {
      _dialogController.showFollowNotifyTips(this, _liveItemModel.liveCreator, this);
    } else {
      _dialogController.follow(_liveItemModel.liveCreator, this);
    }
    AnalyticsTracker.getInstance().track("房间界面",
            "关注主播", "" + ApiToken.getUserId(), 1);
    fromFollow = 0;
    // 统计-关注
    ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_ROOM_FOLLOW_CLICK);
  }

  // 显示分享弹框
  public void onShare(View view) {
    shareDialog.show();
    AnalyticsTracker.getInstance().track("房间界面",
            "分享", "" + ApiToken.getUserId(), 1);
    saveProtocolDatas(ProtocolUtils.SHARE_CLICK, null);
    ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_ROOM_SHARE_CLICK);
  }

  /**
   * Opens the contributor panel; closing it moves the contributor list to the top.
   */
  public void onShowGiftContributorActivity(View view) {
    trigerDisplayLayout(RoomLayout.GiftContributor);
    AnalyticsTracker.getInstance().track("房间界面",
            "Super fans", "" + ApiToken.getUserId(), 1);
    ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_ROOM_CONTRIBUTOR_CLICK);
  }

  /**
   * Only special users see root_user. It sets the room controller's type to 0 and opens the exit
   * dialog as a non-watch session, without the end-report listener.
   */
  public void onRoot(View view) {
    Logger.info(TAG, "onRoot");
    _roomController.type = 0;
    boolean isWatchMode = false;
    _dialogController.showExitTips(this, isWatchMode, _liveItemModel, new ILiveStatusWrap(), null);
  }

  // 显示礼物框界面
  public void onGiftBtnClick(View view) {
    if (_roomController != null) {
      trigerDisplayLayout(RoomLayout.GiftSelect);

      AnalyticsTracker.getInstance().track("房间礼物统计",
              "礼物", "" + ApiToken.getUserId(), 1);
      Map<String, String> map = new HashMap<String, String>();
      map.put("rest_diamonds", "" + ApiToken.getInstance().getDiamonds());
      saveProtocolDatas(ProtocolUtils.GIFTBOX_CLICK, map);

      //统计-礼物盒
      ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_ROOM_GIFT_CLICK);
    }

  }

  public void showGiftLayout() {
    trigerDisplayLayout(RoomLayout.GiftSelect);
  }

  public void onRoomChatBtnClick(View view) {
    trigerDisplayLayout(RoomLayout.SendRoomChat);
    AnalyticsTracker.getInstance().track("房间界面",
            "发言", "" + ApiToken.getUserId(), 1);
  }

  public void onImChat(View view) {
  }

  /**
   * The popup is created in initActivity and shown above the camera button.
   */
  public void onCameraSetting(View view) {
    cameraSettingPopup.showAboveAnchor(view);
  }

  /**
   * greenrobot EventBus calls this on the main thread for every BaseEvent posted after
   * registerEventBus; it dispatches on getType().
   */
  public void onEventMainThread(final BaseEvent event) {
    int eventType = event.getType();
    // Closes any open panel.
    if (eventType == 202) {
      if (_curLayout != RoomLayout.Normal) {
        trigerDisplayLayout(RoomLayout.Normal);
      }
    } else if (eventType == 235) {
      UserInfoModel userModel = (UserInfoModel) event.getParam();
      ChatRoomMsgModel msg_set_admin = new ChatRoomMsgModel(10);
      msg_set_admin.chat_type = 4;
      if (userModel != null) {
        Logger.info("TAG_DEBUG_ROOM_MANAGER", "set admin is ok ... 666");
        msg_set_admin.message = getString(R.string.str_set_admin_ok, userModel.nick);
      } else {
        Logger.info("TAG_DEBUG_ROOM_MANAGER", "set admin is fali ... 555");
        msg_set_admin.message = getString(R.string.str_set_admin_fail);
      }
      _roomController.showChat(msg_set_admin);
    } else if (eventType == 234) {
      UserInfoModel userModel = (UserInfoModel) event.getParam();
      ChatRoomMsgModel msg_ban_talk = new ChatRoomMsgModel(10);
      msg_ban_talk.chat_type = 3;
      if (userModel != null) {
        Logger.info("TAG_DEBUG_ROOM_MANAGER", "set bantalk is ok ... 666");
        msg_ban_talk.message = getString(R.string.str_ban_talk_ok, userModel.nick);
      } else {
        Logger.info("TAG_DEBUG_ROOM_MANAGER", "set bantalk is fali ... 555");
        msg_ban_talk.message = getString(R.string.str_ban_talk_fail);
      }
      _roomController.showChat(msg_ban_talk);
    } else if (eventType == 236) {
      UserInfoModel userModel = (UserInfoModel) event.getParam();
      ChatRoomMsgModel msg_cancel = new ChatRoomMsgModel(10);
      msg_cancel.chat_type = 5;
      if (userModel != null) {
        Logger.info("TAG_DEBUG_ROOM_MANAGER", "set cancel admin is ok ... 666");
        msg_cancel.message = getString(R.string.str_cancel_admin_ok, userModel.nick);
      } else {
        Logger.info("TAG_DEBUG_ROOM_MANAGER", "set cancel admin is fali ... 555");
        msg_cancel.message = getString(R.string.str_cancel_admin_fail);
      }
      _roomController.showChat(msg_cancel);
    } else if (eventType == 233) {
      Logger.info(TAG, "EVENT_ROOM_MANAGER_LIST");

      Intent intent = new Intent(this, FansListActivity.class);
      Bundle bundle = new Bundle();
      bundle.putParcelable("UserInfoModel", _liveItemModel.liveCreator);
      bundle.putInt("FansListAdapter", 1);
      intent.putExtras(bundle);
      startActivity(intent);
    } else if (eventType == 205) {
      Logger.info(TAG, "EVENT_ROOM_GIFT_SELECTED");
      GiftInfoModel gift = (GiftInfoModel) event.getParam();
      _giftSelected = gift;
      btn_send_gift.setEnabled(gift != null);
    } else if (eventType == 210) {
      AvatarViewHolder avatar = (AvatarViewHolder) event.getParam();
      _dialogController.showUserInfo(_liveItemModel, this, avatar, this);
      NetworkUtils.dismissLoading(this);
    } else if (eventType == 211) {
      String total = (String) event.getParam();
      Logger.infoFormat(TAG, "EVENT_SHOW_VIEWER_COUNT : total = %s", total);
      if (_liveBroadcastMode == 0 || _liveBroadcastMode == 1) {
        txt_usernum.setText(StringUtils.formatCount(Integer.parseInt(total)));
      } else {
        txt_usernum.setText(getResources().getString(R.string.record));
      }
      txt_usernum.setVisibility(View.VISIBLE);
    } else if (eventType == 220) {
      if (event instanceof TypeEvent) {
        int type = ((TypeEvent) event).type3;
        if (type == 0) {
          if (_roomController != null) {
            _roomController.stopAll();
          }
          return;
        }
      }
      if (_roomController != null) {
        _roomController.stopAll();
      }
      finish();
    } else if (eventType == 231) {
      _isSwitchWatch = true;
      _liveItemModel = (LiveItemModel) event.getParam();
      MainActivityController.itemModel = _liveItemModel;
      createRoom();
      if (_roomController != null){
        _roomController.clearChatMsg();
      }
      onConnecting(true);
    } else if (eventType == 212) {
      int f = (Integer) event.getParam();
      if (f == 0 && _isAnimateFinish) {
        if (_roomController != null) {
          _roomController.beginBroadcastCountTime();
        }
      }
      if (f == 0) {
        if (_liveBroadcastMode == 0) { // 直播
          if (_isAnimateFinish) { // 如果动画完成
            onVideoShow();
          } else {
            _isVideoShow = true;
          }
          saveLiveStartProtocolData(true, "1");
        } else {
          onVideoShow();
        }
      } else if (f == 2) {
        saveLiveStartProtocolData(false, "0");
      } else if (f == 6) {
        if (_roomReportController != null) {
          _roomReportController.bufferEnd();
        }
        onVideoShow();
      } else if (f == 5) {
        if (_roomReportController != null) {
          _roomReportController.bufferStart();
        }
        onConnecting(false);
      } else {
        onConnecting(true);
      }
    } else if (eventType == 213) {
      onVideoState(event);
    } else if (eventType == 214) {
      boolean isShowNetErr = false;
      int why = -1;
      if (event instanceof ReplyEvent) {
        int type = ((ReplyEvent) event).type4;
        switch (type) {
          case 0:
            isShowNetErr = false;
            if (_liveBroadcastMode == 1) {
              why = -1;
              saveBroadcaseInProtocolData(false, "2");
              exitResult = "4";
            }
            break;
          case 1:
            if (_liveBroadcastMode == 1) {
              why = -1;
              saveBroadcaseInProtocolData(false, "2");
              exitResult = "5";
            }
            break;
          case 2:
            isShowNetErr = false;
            exitResult = "" + String.valueOf((Object) event.getParam());
            break;
          case 3:
            isShowNetErr = false;
            if (_liveBroadcastMode == 0) {
              saveLiveStartProtocolData(false, "0");
            } else {
              saveBroadcaseInProtocolData(false, "0");
              exitResult = "3";
            }
            if (_liveBroadcastMode == 1) {
              why = 0;
            }
            _dialogController.setState(3);
            break;
          default:
            break;
        }
      }

      queryNumrelations(1);

      _dialogController.showLiveStatus(this, isLiveWatchMode, isShowNetErr, _liveItemModel, why,
              new ILiveStatusWrap(), protocolDatasListener);
    } else if (eventType == 107) {
      TextView rich_count = (TextView) viewById(R.id.rich_count);
      rich_count.setText("" + ApiToken.getInstance().getDiamonds());
    } else if (eventType == 108) {
      InoutModel m = (InoutModel) event.getParam();
      if (m != null && m._inout != null) {
        if (_roomReportController != null) {
          _roomReportController.reportPoint("" + m._inout.point, 1);
        }
        int oldCount = Integer.valueOf(txt_gold_count.getText().toString());

        Logger.debug(TAG, "onEventMainThread->EVENT_UPDATE_USER_INOUT.."
                + "oldCount=" + oldCount + "; point=" + m._inout.point);
        if (m._uid == _liveItemModel.liveCreator.id
                && oldCount < m._inout.point) { // 更新最新值
          txt_gold_count.setText("" + m._inout.point);
        }
      }
    } else if (eventType == 126) {
      InoutModel m = (InoutModel) event.getParam();
      if (m != null && m._inout != null) {
        int oldCount = Integer.valueOf(txt_gold_count.getText().toString());
        int total = oldCount + m._inout.point;
        if (_roomReportController != null) {
          _roomReportController.reportPoint("" + total, 1);
        }
        Logger.debug(TAG, "onEventMainThread->EVENT_UPDATE_USER_INOUT_ADD.."
                + "total=" + oldCount + "; added point=" + m._inout.point);
        if (m._uid == _liveItemModel.liveCreator.id) {
          txt_gold_count.setText("" + total);
        }
      }
    } else if (eventType == 226) {
      _dialogController.showrechargeTips(_activity);
      send_circle_view.hide();
      btn_send_gift.setVisibility(View.VISIBLE);
    } else if (eventType == 117) {
      ApiClient.deleteReplay(_liveItemModel.id, new ApiClient.ApiCallback() {
        @Override
        public void onResponse(JSONObject response) {
          Log.i("deleteReplay", response.toString());
          EventBus.getDefault().post(new BaseEvent(116));
          ToastUtil.showLong(RoomActivity.this, getResources().getString(R.string.str_delete_replay));
        }

        @Override
        public void onErrorResponse(int statusCode, String exceptionMessage) {
        }
      });
    } else if (eventType == 118) {
      _roomController.stopAll();
      MainActivityController.itemModel = null;
      finish();
    } else if (eventType == 709) {
      ToastUtil.showLong(this, R.string.str_no_set_admin);
    } else if (eventType == 125) {
      if (_shareController != null) {
        _shareController.showAutoShareGoldTips();
      }
    }
  }

  private void saveBroadcaseInProtocolData(boolean liveSuccess, String result) {
    if (_roomReportController != null) {
      _roomReportController.saveBroadcaseInProtocolData(liveSuccess, result);
    }
  }

  private void saveBroadcaseOutProtocolData(String result) {
    if (_roomReportController != null) {
      _roomReportController.saveBroadcaseOutProtocolData(result);
    }
  }

  private void saveLiveStartProtocolData(boolean liveSuccess, String result) {
    if (_roomReportController != null) {
      _roomReportController.saveLiveStartProtocolData(liveSuccess, result);
    }
  }

  /**
   * Given to the exit and status dialogs so they can report end-of-live data; onDestroy drops it.
   */
  DialogLiveFinish.OnSaveLiveEndProtocolDatasListener protocolDatasListener = new DialogLiveFinish
          .OnSaveLiveEndProtocolDatasListener() {
    @Override
    public void onSaveLiveEndProtocolDatas(int gold_num, int view_num, int type) {
      saveLiveEndProtocolData(gold_num, view_num, type);
    }
  };

  private RoomGuideToastController _roomGuideController;

  /**
   * Needs both controllers. It merges the dialog's gold, view and type values with the room
   * controller's like, comment, bullet, new-fan and start-point counters.
   */
  private void saveLiveEndProtocolData(int gold_num, int view_num, int type) {
    if (_roomReportController != null && _roomController != null) {
      _roomReportController.saveLiveEndProtocolData(gold_num, view_num, type, _roomController.likeCount,
              _roomController.commentCount, _roomController.bulletCount, _roomController.newFans,
              _roomController.startPoint);
    }
  }


  /**
   * Lets other classes record the socket connection time in this room's report.
   */
  public void setSocketConnTime() {
    if (_roomReportController != null) {
      _roomReportController.setSocketConnTime();
    }
  }

  public void hideShareGuideTip() {
    if (_roomGuideController != null) {
      _roomGuideController.hideShareGuideTip();
    }
  }

  private long _roomStartTimeMillis = System.currentTimeMillis();

  /**
   * On state 0 it logs query and load durations, bucketed as whole seconds plus one (for example,
   * 2500 ms gives "3s" and 0 ms gives "1s"), bumps the global counters and reports a successful
   * entry. It then shows video and checks the live id; states 5 and 6 bracket buffering.
   */
  private void onVideoState(BaseEvent event) {
    int state = (Integer) event.getParam();
    if (state == 0) {
      String queryName = StreamAnalytics.getInstance().getQueryName();
      if (queryName != null) {
        long time = StreamAnalytics.getInstance().getQueryDuration();
        String label = "视频查询";
        AnalyticsTracker.getInstance().track("视频统计", queryName, label, time);
        int seconds = (int) (time / 1000L) + 1;
        AnalyticsTracker.getInstance().trackCount("视频统计", label + seconds + "s", queryName, 1L);
      }
      String loadName = StreamAnalytics.getInstance().getLoadName();
      if (loadName != null) {
        String label = "视频加载";
        long time = StreamAnalytics.getInstance().getLoadDuration();
        AnalyticsTracker.getInstance().track("视频统计", loadName, label, time);
        int seconds = (int) (time / 1000L) + 1;
        AnalyticsTracker.getInstance().trackCount("视频统计", label + seconds + "s", loadName, 1L);
      }
      GlobalState.lastSelectedIndex++;
      saveBroadcaseInProtocolData(true, "1");
      GlobalState.count++;
    }
    if (state == 0) { // 开始
      onVideoShow();
      isLive(); // 查询主播是否直播
    } else if (state == 5) { //加载
      onConnecting(false);
      if (_roomReportController != null) {
        _roomReportController.bufferStart();
      }
    } else if (state == 6) { // 加载结束
      if (_roomReportController != null) {
        _roomReportController.bufferEnd();
      }
      onVideoShow();
    }
  }

  /**
   * 开播动画是否完成
   */
  private boolean _isAnimateFinish = false;

  /**
   * 视频加载完毕
   */
  private void onVideoShow() {
    Logger.debug(TAG, "onVideoShow");
    _isVideoShow = true;
    stopLoadingAnimation();

    findViewById(R.id.room_bg_root_view).setVisibility(View.INVISIBLE);
    findViewById(R.id.connect_flag).setVisibility(View.INVISIBLE);
    findViewById(R.id.video_frame).setVisibility(View.VISIBLE);

    // 隐藏占位图
    _image_bg.setVisibility(View.INVISIBLE);
  }

  /**
   * The opposite of onVideoShow. A true argument shows the blurred portrait; buffering passes
   * false, so the placeholder stays hidden.
   */
  private void onConnecting(boolean showbg) {
    Logger.debug(TAG, "onConnecting,showbg:" + showbg);
    _isVideoShow = false;

    findViewById(R.id.room_bg_root_view).setVisibility(View.VISIBLE);
    findViewById(R.id.layout_loading_container).setVisibility(View.VISIBLE);
    findViewById(R.id.connect_flag).setVisibility(View.VISIBLE);

    _image_bg.setVisibility(showbg ? View.VISIBLE : View.INVISIBLE);

    startLoadingAnimation();
  }

  /**
   * After playback starts, it asks the server for the creator's current live. If the id differs,
   * the model id is updated and the room controller is reset with it; errors are ignored.
   */
  private void isLive() {
    // 房间是否在直播
    if (_liveItemModel != null) {
      if (_liveItemModel.liveCreator != null)
        ApiClient.getLiveInfo(_liveItemModel.liveCreator.id, new ApiClient.ApiCallback() {
          @Override
          public void onResponse(JSONObject response) {
            if (BuildConfig.isDebug) {
              Logger.info(TAG, "isLive->response=" + response);
            }
            if (response != null) {
              JSONObject jsonObject = response.optJSONObject("live");
              if (jsonObject != null) {
                if (_liveItemModel != null) {
                  String liveid = jsonObject.optString("id");
                  Logger.info(TAG, "isLive->liveid=" + liveid);
                  if (!liveid.equals(_liveItemModel.id)) { // liveid 变化时更新
                    _liveItemModel.id = liveid;
                    MainActivityController.itemModel = _liveItemModel;
                    if (_roomController != null) {
                      _roomController.resetLiveItemModel(_liveItemModel);
                    }
                  }
                }
              }
            }
          }

          @Override
          public void onErrorResponse(int statusCode, String exceptionMessage) {

          }
        });
    }
  }

  private boolean _isVideoShow = false;

  enum RoomLayout {
    Normal, GiftSelect, GiftContributor, SendRoomChat,
  }


  /**
   * Only Normal-to-panel and panel-to-Normal moves are allowed. A move between two panels is
   * logged as an error and ignored, so callers must close first. Panels slide over 200 ms, and the
   * gift and contributor panels show a one-time guide driven by prefs.
   */
  protected void trigerDisplayLayout(RoomLayout l) {
    if (_curLayout == l) {
      return;
    }

    final int mSec = 200;

    if (_curLayout == RoomLayout.Normal) {
      if (l == RoomLayout.GiftSelect) {
        Boolean firstEnter = (Boolean) PrefsUtils.get(this, "KEY_ROOM_FIRST_CLICK_GIFT", true);
        if (firstEnter) {
          PrefsUtils.put(this, "KEY_ROOM_FIRST_CLICK_GIFT", false);
          findViewById(R.id.onlive_guide_01).setVisibility(View.VISIBLE);
          findViewById(R.id.shadow_bg1).setVisibility(View.VISIBLE);
        }
        // The gift list is queried every time the panel opens.
        _roomController.queryGiftList(); // 礼物界面

        View giftView = findViewById(R.id.gifts_container);
        AnimationUtils.showFromBottom(giftView, mSec, null);

        findViewById(R.id.room_bottom_bar).setVisibility(View.INVISIBLE);
        findViewById(R.id.chat_container).setVisibility(View.INVISIBLE);
        _curLayout = l;
      }else if (l == RoomLayout.SendRoomChat) {
        findViewById(R.id.room_bottom_bar).setVisibility(View.INVISIBLE);
        findViewById(R.id.chat_toolbar).setVisibility(View.VISIBLE);
        findViewById(R.id.room_usernum_container).setVisibility(View.INVISIBLE);
        findViewById(R.id.room_ticket_cantainer).setVisibility(View.INVISIBLE);
        // Showing the keyboard also registers the keyboard listener, whose close callback returns
        // the layout to Normal.
        showInputPanel(_edittextChat);
        _curLayout = l;
      } else if (l == RoomLayout.GiftContributor) {
        Boolean firstEnter = (Boolean) PrefsUtils.get(this, "KEY_ROOM_FIRST_CLICK_CONTRIBUTOR", true);
        if (firstEnter) {
          PrefsUtils.put(this, "KEY_ROOM_FIRST_CLICK_CONTRIBUTOR", false);
          findViewById(R.id.onlive_guide_02).setVisibility(View.VISIBLE);
          findViewById(R.id.shadow_bg1).setVisibility(View.VISIBLE);
        }

        AnimationUtils.showFromBottom(findViewById(R.id.layout_gift_bottom_contributor), mSec, null);
        findViewById(R.id.room_bottom_bar).setVisibility(View.INVISIBLE);

        findViewById(R.id.chat_container).setVisibility(View.INVISIBLE);
        _curLayout = l;
      } else {
        Logger.error("RoomActivity", "trigerDisplayLayout1 error: " + _curLayout + "->" + l);
      }
    } else if (l == RoomLayout.Normal) {
      if (_curLayout == RoomLayout.GiftSelect ) {
        findViewById(R.id.onlive_guide_01).setVisibility(View.GONE);
        findViewById(R.id.shadow_bg1).setVisibility(View.GONE);

        View giftView = findViewById(R.id.gifts_container);

        // The bottom bar and chat return only when the slide-out ends, while _curLayout changes at
        // once.
        AnimationUtils.hideToBottom(giftView, mSec, new AnimationUtils.AnimaitonComplete() {
          @Override
          public void onComplete(View v) {

            findViewById(R.id.room_bottom_bar).setVisibility(View.VISIBLE);

            findViewById(R.id.chat_container).setVisibility(View.VISIBLE);
          }
        });
        _curLayout = l;
      } else if (_curLayout == RoomLayout.SendRoomChat) {
        hideInputPanel(_edittextChat);
        findViewById(R.id.room_bottom_bar).setVisibility(View.VISIBLE);
        findViewById(R.id.chat_toolbar).setVisibility(View.INVISIBLE);
        findViewById(R.id.room_usernum_container).setVisibility(View.VISIBLE);
        findViewById(R.id.room_ticket_cantainer).setVisibility(View.VISIBLE);
        _curLayout = l;
      } else if (_curLayout == RoomLayout.GiftContributor) {
        findViewById(R.id.onlive_guide_02).setVisibility(View.GONE);
        findViewById(R.id.shadow_bg1).setVisibility(View.GONE);

        AnimationUtils.hideToBottom(findViewById(R.id.layout_gift_bottom_contributor), mSec,
                new AnimationUtils.AnimaitonComplete() {
                  @Override
                  public void onComplete(View v) {
                    findViewById(R.id.room_ticket_cantainer).setVisibility(View.VISIBLE);
                    findViewById(R.id.room_bottom_bar).setVisibility(View.VISIBLE);
                    findViewById(R.id.chat_container).setVisibility(View.VISIBLE);
                    _roomController.giftContributorToTop();
                  }
                });
        _curLayout = l;
      } else {
        Logger.error("RoomActivity", "trigerDisplayLayout3 error: " + _curLayout + "->" + l);
      }

    } else {
      Logger.error("RoomActivity", "trigerDisplayLayout2 error: " + _curLayout + "->" + l);
    }

  }

  /**
   * 显示评论输入框
   */
  public void showInputPanel(EditText editor) {
    editor.requestFocus();
    editor.setCursorVisible(true);
    _softKeyboardStateHelper.registerListener(this);
    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    inputManager.showSoftInput(editor, InputMethodManager.SHOW_FORCED);
  }

  /**
   * 隐藏输入法
   */
  public void hideInputPanel(EditText editor) {
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
  }

  /**
   * Lifts the chat views by the keyboard height and the gift and barrage areas by part of it. For
   * example, 900 px moves the hint, toolbar and chat by -900, gifts by -450 and barrage by -600.
   */
  @Override
  public void onSoftKeyboardOpened(int keyboardHeightInPx) {
    Logger.infoFormat(TAG, "keyboardHeightInPx = %d", keyboardHeightInPx);
    android.support.v4.view.ViewCompat.setTranslationY(findViewById(R.id.togglebtn_on_hint), -keyboardHeightInPx);
    android.support.v4.view.ViewCompat.setTranslationY(findViewById(R.id.chat_toolbar), -keyboardHeightInPx);
    android.support.v4.view.ViewCompat.setTranslationY(findViewById(R.id.chat_container), -keyboardHeightInPx);
    android.support.v4.view.ViewCompat.setTranslationY(findViewById(R.id.linear_gift), -keyboardHeightInPx / 2);
    android.support.v4.view.ViewCompat.setTranslationY(findViewById(R.id.layout_barrage), -keyboardHeightInPx * 2 / 3);

  }

  @Override
  public void onSoftKeyboardClosed() {
    android.support.v4.view.ViewCompat.setTranslationY(findViewById(R.id.togglebtn_on_hint), 0);
    android.support.v4.view.ViewCompat.setTranslationY(findViewById(R.id.chat_toolbar), 0);
    android.support.v4.view.ViewCompat.setTranslationY(findViewById(R.id.chat_container), 0);
    android.support.v4.view.ViewCompat.setTranslationY(findViewById(R.id.linear_gift), 0);
    android.support.v4.view.ViewCompat.setTranslationY(findViewById(R.id.layout_barrage), 0);

    _softKeyboardStateHelper.unregisterListener(this);

    trigerDisplayLayout(RoomLayout.Normal);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Publishing setup. The renderer becomes the publish view, the camera button replaces the gift
   * button with zero margins (the copied params keep only width and height), follow and barrage
   * controls are hidden, and the LIVE_MODE_PUSH_LAST pref is set.
   */
  void initLiveBroadcastMode() {
    findViewById(R.id.video_frame).setVisibility(View.VISIBLE);
    VideoRenderer render = (VideoRenderer) findViewById(R.id.video_render);
    render.setVisibility(View.VISIBLE);
    _roomController.initController(_liveItemModel, 0, this);
    _roomController.setPublishView(render);
    ImageView cameraView = (ImageView) findViewById(R.id.img_camera);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cameraView.getLayoutParams());
    lp.setMargins(0, 0, 0, 0);
    cameraView.setLayoutParams(lp);
    findViewById(R.id.img_gift).setVisibility(View.GONE);
    cameraView.setVisibility(View.VISIBLE);
    findViewById(R.id.img_follow).setVisibility(View.GONE);
    findViewById(R.id.togglebtn_Barrage_layout).setVisibility(View.GONE);
    PrefsUtils.put(getApplicationContext(), "LIVE_MODE_PUSH_LAST", true);
    AnalyticsTracker.getInstance().trackBroadcast("直播间", "开播", _liveItemModel.liveCreator.nick, 1L);
  }

  /**
   * Playback setup for live watching. The watch start time feeds checkScoreDialog, the first watch
   * shows the guide, and the act controller starts.
   */
  void initLiveWatchMode() {
    _startWatchTime = System.currentTimeMillis();
    IjkVideoView videoView = (IjkVideoView) findViewById(R.id.video_play_view);
    videoView.setVisibility(View.VISIBLE);
    _roomController.initController(_liveItemModel, 1, this);
    _roomController.setPlayerView(videoView);
    findViewById(R.id.img_gift).setVisibility(View.VISIBLE);
    findViewById(R.id.img_camera).setVisibility(View.GONE);
    boolean isFirstWatch = (Boolean) PrefsUtils.get(this, "KEY_ROOM_FIRST_ENTER", true);
    if (isFirstWatch) {
      // 首次观看显示引导
      PrefsUtils.put(this, "KEY_ROOM_FIRST_ENTER", false);
      guide();
    }
    Analytics.getInstance().track("Watch live broadcast");
    AnalyticsTracker.getInstance().trackWatch("直播数据", "进入直播", "" + _liveItemModel.liveCreator.id, 1L);
    // Negative values are reset to 0 before counting, so previousIndex is at least 1 after this.
    if (GlobalState.lastSelectedIndex < 0) {
      GlobalState.lastSelectedIndex = 0;
    }
    if (GlobalState.previousIndex < 0) {
      GlobalState.previousIndex = 0;
    }
    GlobalState.previousIndex++;
    _actController.initAct();
  }

  /**
   * Playback setup for replays. The chat button is hidden and the seek bar, pause button and time
   * labels are shown.
   */
  void initReplayMode() {
    IjkVideoView videoView = (IjkVideoView) findViewById(R.id.video_play_view);
    videoView.setVisibility(View.VISIBLE);
    _roomController.initController(_liveItemModel, 2, this);
    _roomController.setPlayerView(videoView);
    findViewById(R.id.img_gift).setVisibility(View.VISIBLE);
    findViewById(R.id.img_camera).setVisibility(View.GONE);
    findViewById(R.id.img_chat).setVisibility(View.GONE);
    findViewById(R.id.seekbar).setVisibility(View.VISIBLE);
    findViewById(R.id.img_pause).setVisibility(View.VISIBLE);
    findViewById(R.id.current_play_time).setVisibility(View.VISIBLE);
    findViewById(R.id.total_play_time).setVisibility(View.VISIBLE);
    Analytics.getInstance().track("Watch replay");
  }

  @Override
  protected String getScreenName() {
    return "直播间";
  }

  /**
   * These three record the target user so the matching callback can tell whether the creator is
   * affected.
   */
  @Override
  public void follow(UserInfoModel userModel) {
    if (_dialogController != null) {
      _followUserId = userModel.id;
      _dialogController.follow(userModel, this);
    }
  }

  @Override
  public void unFollow(UserInfoModel userModel) {
    if (_dialogController != null) {
      _followUserId = userModel.id;
      _dialogController.unfollow(userModel, this);
    }
  }

  @Override
  public void getRelation(UserInfoModel userModel) {
    if (_dialogController != null) {
      _followUserId = userModel.id;
      _dialogController.getRelation(userModel, this);
    }
  }

  private int _followUserId = 0;

  /**
   * When following the creator succeeds outside mode 0, it hides the follow button, sends a type-1
   * chat line made of the followed text plus the nick, reports the follow with fromFollow, and
   * turns off the recommend hint and this user's share-guide pref.
   */
  @Override
  public void onFollow(boolean successfully) {
    Logger.info(TAG, "follow->onFollow->successfully=" + successfully);
    if (_dialogController != null) {
      _dialogController.onFollow(successfully);

      if (successfully) {
        if (_followUserId == _liveItemModel.liveCreator.id
                && _liveBroadcastMode != 0) { // 关注当前主播后, 需要向公屏发送关注消息
          findViewById(R.id.img_follow).setVisibility(View.GONE);
          ChatRoomMsgModel msg_send_follow = new ChatRoomMsgModel(10);
          msg_send_follow.chat_type = 1;

          msg_send_follow.message = getResources().getString(R.string.userhome_already_followed) + _liveItemModel.liveCreator.nick;
          _roomController.sendChat(msg_send_follow);
          if (_roomReportController != null) {
            Map<String, String> map = new HashMap<>();
            map.put("from", "" + fromFollow);
            _roomReportController.saveProtocolDatas(ProtocolUtils.FOLLOW, map);
          }

          PrefsUtils.put(this, "KEY_NEW_USER_RECOMEND_HINT", false);
          PrefsUtils.put(getApplicationContext(), "KEY_ROOM_SHARE_GUIDE" + ApiToken.getInstance().getUserId(), false);
        }
      }
    }
  }

  /**
   * A successful unfollow of the creator outside mode 0 shows the follow button again.
   */
  @Override
  public void onUnfollow(boolean successfully) {
    Logger.info(TAG, "follow->onUnfollow->successfully=" + successfully);
    if (_dialogController != null) {
      _dialogController.onUnfollow(successfully);
      if (successfully) {
        if (_followUserId == _liveItemModel.liveCreator.id
                && _liveBroadcastMode != 0) { // 观看模式下同步关注按钮
          findViewById(R.id.img_follow).setVisibility(View.VISIBLE);
        }
      }
    }
  }

  /**
   * When the user already follows the creator, the follow button is hidden in every mode and the
   * recommend hint is turned off.
   */
  @Override
  public void onRelation(boolean isFaned) {
    Logger.info(TAG, "follow->onRelation->isFaned=" + isFaned);

    if (_dialogController != null) {
      _dialogController.onRelation(isFaned);
      if (isFaned) {
        if (_followUserId == _liveItemModel.liveCreator.id) {
          findViewById(R.id.img_follow).setVisibility(View.GONE);
          PrefsUtils.put(this, "KEY_NEW_USER_RECOMEND_HINT", false);
        }
      }
    }
  }


  /**
   * Hooks the dialog controller calls from exit and status dialogs: stopAll stops the room
   * controller, and release clears the static model and finishes. A new instance is passed with
   * each dialog.
   */
  class ILiveStatusWrap implements RoomDialogController.ILiveStatus {
    @Override
    public void stopAll() {
      if (_roomController != null) {
        _roomController.stopAll();
      }
    }

    @Override
    public void release() {
      MainActivityController.itemModel = null;
      finish();
    }
  }
}
