/*
 * Runs the screen where a user readies a live broadcast and shows a camera preview. On start it
 * asks the server, through a retrying request, whether a live slot exists; the start button stays
 * disabled until a usable answer arrives. The preview camera is opened in onResume, bound to the
 * surface once that surface exists, and released on pause, surface loss and destroy. When the user
 * starts, the activity copies title, city, camera id and protocol into shared state, fills the
 * tracking map, finishes, and posts an EnterRoomEvent on the handler so another screen takes over.
 */
package media.itsme.common.activity.room;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.braletro.tookkit.log.Logger;
import com.jalnovik.CameraUtils;
import com.jalnovik.Camera.compat.CameraWrapper;
import com.jalnovik.StreamConfig;

import de.greenrobot.event.EventBus;

import java.util.List;

import media.itsme.common.R;
import media.itsme.common.activity.WebViewActivity;
import media.itsme.common.activity.base.ActivityBase;
import media.itsme.common.activity.base.ControllerBase;
import media.itsme.common.api.ApiClient;
import media.itsme.common.api.ApiToken;
import media.itsme.common.config.BuildConfig;
import media.itsme.common.controllers.CreateLiveRoomController;
import media.itsme.common.controllers.CreateLiveRoomHashTagController;
import media.itsme.common.controllers.liveroom.player.VideoPublisher;
import media.itsme.common.dialog.DialogTips;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.event.EnterRoomEvent;
import media.itsme.common.model.EnumTypeModel;
import media.itsme.common.model.LiveItemModel;
import media.itsme.common.proto.ProtocolUtils;
import media.itsme.common.proto.message.ProtocolBehavior;
import media.itsme.common.share.ShareHelper;
import media.itsme.common.utils.GlobalState;
import media.itsme.common.utils.LocationHelper;
import media.itsme.common.utils.NetworkUtils;
import media.itsme.common.utils.PrefsUtils;
import media.itsme.common.utils.ToastUtil;
import media.itsme.common.widget.view.BraleTroEditText;

import org.json.JSONObject;

/**
 * Ties together the server pre-check, the camera preview, share toggles and the location toggle,
 * and hands the prepared room to the next screen through the event bus.
 */
public class CreateLiveRoomActivity extends ActivityBase {

    public static final String TAG = "CreateLiveRoomActivity";

    /**
     * Created in onCreate and set to null in onDestroy; it supplies the session id, activity
     * results and the Facebook and Twitter switches read at start time.
     */
    private CreateLiveRoomController controller;

    /**
     * Used at start time to turn the typed title into the "title_tag" tracking value.
     */
    CreateLiveRoomHashTagController hashTagController;

    private Handler _handler;

    /**
     * Room being prepared: the pre-check fills id, group and room_id, and onLiveBeginBtn fills
     * name and city before the room is passed on in the EnterRoomEvent.
     */
    protected LiveItemModel _live;

    private TextView btn_start_live;

    private LocationSwitchControl locationSwitchControl;

    private BraleTroEditText roomName;

    /**
     * Set to null whenever the camera is handed off or the surface goes away; onResume builds a
     * fresh loader when it finds null.
     */
    private CameraLoader mCamera;

    private SurfaceView mSurfaceView;

    //获取直播间是否可用，默认不可
    private int canBroadcastCode = -1;

    /**
     * Guard flags that let each share button act once per visible period; onPause clears them so a
     * tap works again after returning from a share flow.
     */
    private boolean isSharingFB = false;
    private boolean isSharingTwitter = false;
    /**
     * Read once in onCreate and then used for every event saved through saveLiveCreateEventDatas
     * and passed to the controller.
     */
    private long sessionId = 0l;

    /**
     * Registers for bus events before the controllers exist, so a close event can arrive as soon
     * as the page shows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_go_live_on);

        registerEventBus();
        controller = new CreateLiveRoomController(CreateLiveRoomActivity.this);
        hashTagController = new CreateLiveRoomHashTagController(CreateLiveRoomActivity.this);

        sessionId = ProtocolUtils.getSessionId();
        controller.setSessionId(sessionId);
        ProtocolBehavior.addPageShow(ProtocolBehavior.PAGE_CREATELIVE_SHOW);
    }

    /**
     * The handler must exist before the location control and the pre-check request are set up,
     * because both post delayed work on it.
     */
    @Override
    protected void onInitActivity() {
        super.onInitActivity();

        _handler = new Handler();

        locationSwitchControl = new LocationSwitchControl((ImageView) viewById(R.id.location_switch), (TextView) viewById(R.id.tv_location), this);
        locationSwitchControl.init();

        btn_start_live = (TextView) viewById(R.id.btn_start_live);

        TextView rule = (TextView) findViewById(R.id.tv_rules);
        rule.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        // The creator is set here for sharing that happens before start and set again in
        // onLiveBeginBtn in case the user changed in between.
        _live = new LiveItemModel();
        _live.liveCreator = ApiToken.getUser();

        initListener();
        // Starts the polling loop that keeps asking the server until onPreLive enables the start
        // button.
        requestLiveBroadcast();

        // Only attaches the surface callback; the camera itself is opened later in onResume.
        launchCamera();
        GlobalState.pageCount ++;

        saveLiveCreateEventDatas(ProtocolUtils.LIVE_EDICT);
    }

    /**
     * Saves a tracking event tagged with this page's session id and no extra data.
     */
    private void saveLiveCreateEventDatas(String actionStr){
        ProtocolUtils.saveCommonProtocolEventsData(sessionId, actionStr, null);
    }

    private void launchCamera() {

        mSurfaceView = (SurfaceView) findViewById(R.id.preview_surface);
        SurfaceHolder holder = mSurfaceView.getHolder();
        // The surface and the camera can be ready in either order: this callback binds the preview
        // if the camera is already open, and CameraLoader.onResume binds it if the holder was
        // stored first.
        holder.addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Logger.verbose(TAG, "surfaceCreated");
                if (mCamera != null) {
                    mCamera.setPreviewHolder(holder);
                    mCamera.startPreview();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            // Losing the surface releases the camera and drops the loader, so the next onResume
            // opens a new one from scratch.
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Logger.verbose(TAG, "surfaceDestroyed");
                if (mCamera != null) {
                    mCamera.onPause();
                    mCamera = null;
                }
            }
        });
    }

    /**
     * Opens the camera whenever the page becomes visible. If the camera cannot be opened, the
     * preview is hidden, the activity finishes and a BaseEvent(120, 1) is posted once; the
     * isFinishing check keeps repeated resumes from posting it again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Logger.verbose(TAG, "onResume");

        // A loader kept over a pause still holds its surface holder, so reopening it can restart
        // the preview without waiting for a new surface callback.
        if (mCamera == null) {
            mCamera = new CameraLoader(this);
        }

        if (mCamera != null) {
            if (mCamera.onResume()) {
                if (mSurfaceView != null) {
                    mSurfaceView.setVisibility(View.VISIBLE);
                }
            } else {
                Logger.warn(TAG, "mCamera.onResume() false");
                if (mSurfaceView != null) {
                    mSurfaceView.setVisibility(View.GONE);
                }

                if (!isFinishing()) {
                    finish();
                    EventBus.getDefault().post(new BaseEvent(120, 1));
                }
            }
        }
    }

    /**
     * Releases the camera but keeps the loader, so another app or screen can use the camera while
     * this one is hidden.
     */
    @Override
    protected void onPause() {
        Logger.verbose(TAG, "onPause");
        isSharingFB = false;
        isSharingTwitter = false;
        if (mCamera != null) {
            mCamera.onPause();
        }

        super.onPause();
    }

    /**
     * Stops all pending handler work, releases the camera and tears down both controllers.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clearing both the handler queue and the request runnable stops the pre-check loop; the
        // callbacks test _requestRunnable and _handler for null, so a response that arrives later
        // does not post a retry.
        if (_handler != null) {
            _handler.removeCallbacksAndMessages(null);
            _handler.removeCallbacks(_requestRunnable);
        }

        if (mCamera != null) {
            mCamera.onPause();
            mCamera = null;
        }

        _handler = null;
        _requestRunnable = null;

        // The controllers are cleared last; any method that touches controller after this point
        // would throw a NullPointerException.
        controller.onDestory();
        controller = null;

        hashTagController.onDestory();
        hashTagController = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the controller, which owns the flows started from this page.
        controller.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Bus callback on the main thread: event type 118 closes this page, and all other types are
     * ignored.
     */
    public void onEventMainThread(BaseEvent event) {
        switch (event.getType()) {
            case 118:
                finish();
                break;
        }
    }

    /**
     * The start button begins disabled with its disabled artwork; activeLiveBt is the only place
     * that enables it.
     */
    protected void initListener() {

        btn_start_live.setEnabled(false);
        btn_start_live.setBackgroundResource(R.drawable.live_icon_onlivebtn_dis);

        // Each view id is bound to a public method of this activity by name, so renaming those
        // methods breaks the binding.
        connnectUI(R.id.img_close, "onCloseBtn");
        connnectUI(R.id.btn_start_live, "onLiveBeginBtn");
        connnectUI(R.id.img_camera, "changeCamera");
        connnectUI(R.id.root, "onClickBg");
        connnectUI(R.id.facebook_icon, "onShareFacebook");
        connnectUI(R.id.twitter_icon, "onShareTwitter");
        connnectUI(R.id.location_switch, "onLocationSwitch");
        //连接官方规则页面
        connnectUI(R.id.tv_rules, "onRules");

        // The protocol picker is optional in the layout; when present its choice is copied into
        // VideoPublisher.PROTOCOL at start.
        Spinner protocol = (Spinner) findViewById(R.id.spinnerProtocol);
        if (protocol != null) {
            protocol.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"rtmp", "akamai-rtmp"}));
        }
    }

    /**
     * Handles the pre-check reply by its dm_error value. A value of 0 stores the live id, group
     * and room id and enables start. A value of 50 stores the reply's code in canBroadcastCode and
     * still enables start, so onLiveBeginBtn can show the matching dialog. Every other value, 51
     * to 53 included, schedules another request one second later.
     */
    private void onPreLive(JSONObject obj) {
        if (obj == null) {
            return;
        }
        // optInt returns 0 when dm_error is missing, so a reply without that key is handled as a
        // success.
        int result = obj.optInt("dm_error");
        switch (result) {
            case 0:
                _live.id = obj.optString("liveid");
                _live.group = obj.optInt("group");
                _live.room_id = obj.optInt("roomid");
                activeLiveBt();
                break;
            case 50:
                //在此检查登陆者是否满足直播条件
                int code = obj.optInt("code");
                canBroadcastCode = code;
                activeLiveBt();
                break;
            case 51:
            case 52:
            case 53:
                if (_handler != null && _requestRunnable != null) {
                    _handler.postDelayed(_requestRunnable, 1000);
                }
                break;
            default:
                if (_handler != null && _requestRunnable != null) {
                    _handler.postDelayed(_requestRunnable, 1000);
                }
                break;
        }
    }

    /**
     * Hides the loading indicator and makes the start button usable; it is called on both answers
     * that allow the user to go on.
     */
    private void activeLiveBt() {
        findViewById(R.id.loading).setVisibility(View.GONE);
        btn_start_live.setEnabled(true);
        btn_start_live.setText(getString(R.string.live_start));
        btn_start_live.setBackgroundResource(R.drawable.bg_create_room_bt);
    }

    /**
     * request for liveid group
     */
    protected Runnable _requestRunnable;

    /**
     * Builds the pre-check runnable and runs it at once. Network errors and unhandled replies post
     * it again after 1000 ms, so it keeps polling until a usable answer arrives or onDestroy sets
     * _requestRunnable to null.
     */
    protected void requestLiveBroadcast() {
        _requestRunnable = new Runnable() {
            @Override
            public void run() {
                // A run queued just before onDestroy exits here instead of sending another
                // request.
                if (_requestRunnable == null) {
                    return;
                }

                ApiClient.requestPreLive(new ApiClient.ApiCallback() {
                    @Override
                    public void onResponse(JSONObject object) {
                        // Replies that come after the page started finishing are dropped, so they
                        // never touch views or reschedule.
                        if (object != null && !isFinishing()) {
                            Logger.debug(TAG, "preLive = %s", object.toString());
                            onPreLive(object);
                        }
                    }

                    @Override
                    public void onErrorResponse(int statuCode, String error) {
                        // An error retries after one second as long as the page still owns the
                        // runnable and the handler.
                        if (_requestRunnable != null) {
                            if (_handler != null) {
                                _handler.postDelayed(_requestRunnable, 1000);
                            }
                        }
                    }
                });
            }
        };

        _handler.post(_requestRunnable);
    }

    public void onCloseBtn(View view) {
        saveLiveCreateEventDatas(ProtocolUtils.LIVE_CLOSE);
        ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_CREATELIVE_CLOSE_CLICK);
        finish();
    }

    /**
     * The back key records the same close event as the close button, then follows the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            saveLiveCreateEventDatas(ProtocolUtils.LIVE_CLOSE);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Kept in the activity rather than in CameraLoader, so the selection outlives the loader being
     * rebuilt. It is also passed as the EnterRoomEvent index. The preview starts on the front
     * camera (id 1), as the room expects, where there is one.
     */
    private int mCurrentCameraId = Camera.getNumberOfCameras() > 1 ? 1 : 0;

    /**
     * Switching is done inside the loader, which updates mCurrentCameraId. With no loader the tap
     * is only recorded.
     */
    public void changeCamera(View view) {
        if (mCamera != null) {
            mCamera.switchCamera();
        }
        ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_CREATELIVE_CAMERA_CLICK);
    }

    public void onClickBg(View view) {
        hideKeyboard();
    }

    /**
     * Set by the share buttons but overwritten in onLiveBeginBtn from the controller's switches,
     * so the controller decides auto-sharing.
     */
    private boolean sharefb = false;
    private boolean sharetwitter = false;

    /**
     * Shares right away only when the pre-check has already given the room an id; before that, the
     * tap still sets sharefb.
     */
    public void onShareFacebook(View view) {
        if (!isSharingFB) {
            isSharingFB = true;
            if (!TextUtils.isEmpty(_live.id)) {
                ShareHelper.shareToFacebook(this, _live);
            }
            sharefb = true;
        }
    }

    public void onShareTwitter(View view) {
        if (!isSharingTwitter) {
            isSharingTwitter = true;
            if (!TextUtils.isEmpty(_live.id)) {
                ShareHelper.shareToTwitter(this, _live);
            }
            sharetwitter = true;
        }
    }

    /**
     * Toggles the location switch and records the tap; the debug log is written only in debug
     * builds.
     */
    public void onLocationSwitch(View view) {
        if (BuildConfig.isDebug) {
            Logger.debug(TAG, "%s onLocationSwitch", "TAG_LOCATION_SWITCH");
        }
        locationSwitchControl.switchStatuse();
        ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_CREATELIVE_LOCATION_CLICK);
    }

    /**
     * 连接到官方规则页面
     */
    public void onRules(View view) {
        // The "ABOUT_RULES" extra picks which page WebViewActivity shows.
        Intent rule = new Intent(CreateLiveRoomActivity.this, WebViewActivity.class);
        rule.putExtra("KEY", "ABOUT_RULES");
        startActivity(rule);
    }

    /**
     * Starts the broadcast. It first checks the network, then the code stored by onPreLive: 412,
     * 413 and 414 each show a one-button dialog and return without starting. Otherwise it hands
     * off the camera, copies the form into _live, finishes the page and posts the EnterRoomEvent.
     */
    public void onLiveBeginBtn(View view) {
        if (!NetworkUtils.isNetworkConnected(this)) {
            Logger.error(TAG, "无网络!!!!");
            ToastUtil.showShort(getApplicationContext(), R.string.network_no_avaliable);
            return;
        }
        // canBroadcastCode starts at -1 and changes only when the pre-check answers with dm_error
        // 50, so these dialogs appear only after such a reply.
        if (canBroadcastCode == 412) {
            final DialogTips dialogTips = new DialogTips(CreateLiveRoomActivity.this);
            dialogTips.hideCancelBtn();
            dialogTips.setContent(getResources().getString(R.string.level_limit));
            dialogTips.setPosBtnText(getResources().getString(R.string.can_not_broadcast_btn_hint));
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
            return;
        } else if (canBroadcastCode == 413) {
            // An underlined tappable line placed under the dialog text that opens the same rules
            // page as the rules link.
            TextView textView = new TextView(CreateLiveRoomActivity.this);
            textView.setText(getResources().getString(R.string.one_day_limit_broadcast_hint3));
            //设置下划线
            textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //跳转到规则网页
                    Intent rule = new Intent(CreateLiveRoomActivity.this, WebViewActivity.class);
                    rule.putExtra("KEY", "ABOUT_RULES");
                    startActivity(rule);
                }
            });

            // Html.fromHtml turns the markup into text with the br tags as line breaks; appending
            // it to the builder keeps only its characters.
            StringBuilder stringBuilder = new StringBuilder();
            String content = "<a >" + getResources().getString(R.string.one_day_limit_broadcast_hint1) + "</a>" + "<br/>" +
                    "<br/>" +
                    "<a >" + getResources().getString(R.string.one_day_limit_broadcast_hint2) + "</a>" + "</br>";

            stringBuilder.append(Html.fromHtml(content));

            final DialogTips dialogTips = new DialogTips(CreateLiveRoomActivity.this);
            dialogTips.hideCancelBtn();
            dialogTips.setContent(stringBuilder);
            dialogTips.setPosBtnText(getResources().getString(R.string.can_not_broadcast_btn_hint));
            dialogTips.addOtherViewBelowContent(textView);

            dialogTips.registerCallBack(new DialogTips.IDialogTipCallBack() {
                        @Override
                        public void clickYesButton() {
                            dialogTips.dismiss();
                        }

                        @Override
                        public void clickCancelButton() {
                        }
                    }
            );
            dialogTips.show();
            return;
        } else if (canBroadcastCode == 414) {
            // Same one-button dialog as the other limit cases, with the text for this code.
            final DialogTips dialogTips = new DialogTips(CreateLiveRoomActivity.this);
            dialogTips.hideCancelBtn();
            dialogTips.setPosBtnText(getResources().getString(R.string.can_not_broadcast_btn_hint));
            dialogTips.setContent(getResources().getString(R.string.forever_limit_broadcast_hint));
            dialogTips.registerCallBack(new DialogTips.IDialogTipCallBack() {
                        @Override
                        public void clickYesButton() {
                            dialogTips.dismiss();
                        }

                        @Override
                        public void clickCancelButton() {
                        }
                    }
            );
            dialogTips.show();
            return;
        }

        // The button is disabled until the pre-check succeeds, so taps during loading end here.
        if (!btn_start_live.isEnabled()) {
            return;
        }

        // Disabling at once stops a second tap from starting twice while the page is closing.
        btn_start_live.setEnabled(false);

        // getSelectedItem is read without a null check; the adapter always holds two entries, so a
        // selection exists.
        Spinner protocol = (Spinner) findViewById(R.id.spinnerProtocol);
        if (protocol != null) {
            String p = protocol.getSelectedItem().toString();
            VideoPublisher.PROTOCOL = p;
        }

        // The chosen camera id is stored for the stream setup before the camera is released, so
        // the next screen can open the same device.
        if (mCamera != null) {
            StreamConfig.cameraId = mCamera.getCameraId();
            mCamera.onPause();
            mCamera = null;
        }

        // Title and city are read at this moment, so edits made before the tap are what get sent.
        _live.liveCreator = ApiToken.getUser();
        roomName = (BraleTroEditText) viewById(R.id.edit_roomname);
        _live.name = roomName.getText().toString();
        _live.city = LocationHelper.getInstance().getLocation();
        hideKeyboard();

        // finish only schedules the close; the rest of this method still runs, and controller
        // stays set until onDestroy runs later.
        finish();

        // Shares and the tracking map follow the controller's switches rather than the button
        // taps.
        sharefb = controller.isFacebookOn();
        sharetwitter = controller.isTwitterOn();
        initLiveStartMap();

        // The event is posted on the handler instead of directly, so it is delivered after this
        // click handler returns.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                EnterRoomEvent event = new EnterRoomEvent(_live, 0, EnumTypeModel.EnterRoomSourceType.UNKNOW.getIndex());
                event.index = mCurrentCameraId;
                EventBus.getDefault().post(event);
            }
        });

        // Auto-sharing needs the room id from the pre-check; with an empty id nothing is shared
        // even if a switch is on.
        if (!TextUtils.isEmpty(_live.id) && (sharefb || sharetwitter)) {
            ShareHelper.autoShareLive(_live, sharefb, sharetwitter);
        }

        ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_CREATELIVE_START_CLICK);
    }

    /**
     * Fills the shared liveStartMap with what the user chose. "share" is "1" for Facebook only,
     * "2" for Twitter only, "1&2" for both and empty for neither. "location" is "-1" when the
     * switch is off or location is unavailable, "0" when it is on and available but the city is
     * empty, and "1" when a city is known. "title" is "0" or "1" depending on whether a name was
     * typed.
     */
    private void initLiveStartMap() {
        String share = "";
        if (sharefb) {
            share = "1";
        }
        if (sharetwitter) {
            if (TextUtils.isEmpty(share)) {
                share = "2";
            } else {
                share += "&2";
            }
        }
        //cameraid
        ProtocolUtils.liveStartMap.put("camera", "0");
        //share
        ProtocolUtils.liveStartMap.put("share", share);
        // The location entry is written only when the control exists, so a missing control leaves
        // any earlier value in the shared map.
        if (locationSwitchControl != null) {
            //location
            if (locationSwitchControl.isLocationOn && LocationHelper.getInstance().getLocationAvailable()) {
                if (TextUtils.isEmpty(LocationHelper.getInstance().getLocation())) {
                    ProtocolUtils.liveStartMap.put("location", "0");
                } else {
                    ProtocolUtils.liveStartMap.put("location", "1");
                }
            } else {
                ProtocolUtils.liveStartMap.put("location", "-1");
            }
        }
        //title
        if (TextUtils.isEmpty(_live.name)) {
            // With no title there are no tags, so "title_tag" is set to an empty string.
            ProtocolUtils.liveStartMap.put("title", "0");
            ProtocolUtils.liveStartMap.put("title_tag", "");
        } else {
            ProtocolUtils.liveStartMap.put("title", "1");
            ProtocolUtils.liveStartMap.put("title_tag", (hashTagController.selectTags(_live.name)) + "");
        }
        //time
        ProtocolUtils.liveStartMap.put("time", ProtocolUtils.getSessionId() + "");
    }

    @Override
    protected String getScreenName() {
        return "开播准备";
    }

    /**
     * Drives the location toggle: it reads the saved choice, shows a label for two seconds, and
     * saves each change under "KEY_LOCATION_SWITCH".
     */
    class LocationSwitchControl extends ControllerBase {
        public boolean isLocationOn;

        private ImageView location_switch;

        private TextView tv_location;

        private ActivityBase activityBase;

        public LocationSwitchControl(ImageView location_switch, TextView tv_location, ActivityBase activityBase) {
            super(activityBase);

            this.location_switch = location_switch;
            this.tv_location = tv_location;
            this.activityBase = activityBase;
        }

        /**
         * The preference defaults to true, so location is on for a user who has never used the
         * toggle.
         */
        public void init() {
            isLocationOn = (boolean) PrefsUtils.getPrefs(activityBase, "KEY_LOCATION_SWITCH", true);
            if (isLocationOn) {
                onOnLocation();
            } else {
                onOffLocation();
            }
        }

        /**
         * The label is hidden with INVISIBLE rather than GONE after 2000 ms, so the layout does
         * not shift; the null check lets the delayed hide do nothing after gc has cleared the
         * view.
         */
        void onOffLocation() {
            tv_location.setVisibility(View.VISIBLE);
            tv_location.setText(activityBase.getString(R.string.str_go_live_location_off));
            location_switch.setImageResource(R.drawable.location_off);

            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (tv_location != null) {
                        tv_location.setVisibility(View.INVISIBLE);
                    }
                }
            }, 2000);
        }

        void onOnLocation() {
            tv_location.setVisibility(View.VISIBLE);
            tv_location.setText(activityBase.getString(R.string.str_go_live_location_on));
            location_switch.setImageResource(R.drawable.location_on);

            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (tv_location != null) {
                        tv_location.setVisibility(View.INVISIBLE);
                    }
                }
            }, 2000);
        }

        /**
         * Flips the flag, saves it first, then updates the icon and label to match.
         */
        public void switchStatuse() {
            if (isLocationOn) {
                isLocationOn = false;
                PrefsUtils.savePrefs(activityBase, "KEY_LOCATION_SWITCH", isLocationOn);
                onOffLocation();
            } else {
                isLocationOn = true;
                PrefsUtils.savePrefs(activityBase, "KEY_LOCATION_SWITCH", isLocationOn);
                onOnLocation();
            }
        }

        /**
         * Drops the view and activity references that this control holds.
         */
        @Override
        protected void gc() {
            activityBase = null;
            tv_location = null;
            location_switch = null;
        }
    }

    /**
     * Owns the android.hardware.Camera used for the preview: it opens the device chosen by
     * mCurrentCameraId, configures focus, size and orientation, and remembers the last surface
     * holder so it can rebind after a reopen or a switch.
     */
    private class CameraLoader {

        private Camera mCameraInstance;

        private SurfaceHolder mSurfaceHolder;

        private CameraWrapper mCameraHelper;

        public CameraLoader(Context context) {
            mCameraHelper = new CameraWrapper(context);
        }

        /**
         * Returns false when the camera could not be opened; onResume then closes the page.
         */
        public boolean onResume() {
            Logger.verbose(TAG, "CameraLoader,onResume");

            boolean setUpCamera = setUpCamera(mCurrentCameraId);
            if (setUpCamera && mSurfaceHolder != null) {
                setPreviewHolder(mSurfaceHolder);
                startPreview();
            }
            return setUpCamera;
        }

        /**
         * Release is the whole pause step; the stored holder is kept so onResume can rebind it.
         */
        public void onPause() {
            Logger.verbose(TAG, "CameraLoader,onPause");
            releaseCamera();
        }

        /**
         * The holder is stored only after setPreviewDisplay succeeds; on an exception the previous
         * holder is kept and the error is logged.
         */
        public void setPreviewHolder(SurfaceHolder holder) {
            if (mCameraInstance != null) {
                try {
                    Logger.verbose(TAG, "CameraLoader,setPreviewHolder");
                    mCameraInstance.setPreviewDisplay(holder);
                    mSurfaceHolder = holder;
                } catch (Exception e) {
                    Logger.exception(TAG, "setPreviewHolder", e);
                }
            }
        }

        public void startPreview() {
            try {
                Logger.verbose(TAG, "startPreview");
                if (mCameraInstance != null) {
                    mCameraInstance.startPreview();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Releases the current device before opening the next one. The id cycles through the list:
         * with two cameras, id 1 becomes (1 + 1) % 2 = 0 and id 0 becomes 1.
         */
        public void switchCamera() {
            Logger.verbose(TAG, "switchCamera");

            releaseCamera();
            // The new id is written to the activity field, so the choice outlasts this loader and
            // is the index sent with EnterRoomEvent.
            mCurrentCameraId = (mCurrentCameraId + 1) % mCameraHelper.getCameraCount();
            boolean setUpCamera = setUpCamera(mCurrentCameraId);
            if (setUpCamera && mSurfaceHolder != null) {
                setPreviewHolder(mSurfaceHolder);
                try {
                    mCameraInstance.startPreview();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public int getCameraId() {
            return mCurrentCameraId;
        }

        /**
         * Opens the device and sets it up; it returns false only when opening fails.
         */
        private boolean setUpCamera(int id) {
            Logger.verbose(TAG, "setUpCamera:" + id);

            mCameraInstance = getCameraInstance(id);
            if (mCameraInstance == null) {
                Logger.verbose(TAG, "getCameraInstance:" + id + ",failed");
                return false;
            }

            // Auto focus is set only when the device lists it; getSupportedFocusModes may return
            // null, so that is checked first.
            Camera.Parameters params = mCameraInstance.getParameters();
            List<String> supportedFocusModes = params.getSupportedFocusModes();
            if (supportedFocusModes != null) {
                if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            }
            Logger.verbose(TAG, "previewFormat:" + params.getPreviewFormat());

            // Asks CameraUtils for the supported preview size that best fits a 640 by 480 target.
            Camera.Size previewSize = CameraUtils.getOptimalPreviewSize(mCameraInstance, 640, 480);

            params.setPreviewSize(previewSize.width, previewSize.height);

            mCameraInstance.setParameters(params);

            // Orientation combines the sensor angle from the device info with the current display
            // rotation so the preview shows upright.
            CameraWrapper.CameraInfo info = new CameraWrapper.CameraInfo();
            mCameraHelper.getCameraInfo(mCurrentCameraId, info);
            int activity_rataion = getWindowManager().getDefaultDisplay().getRotation();
            int rotation = CameraUtils.getDisplayRotation(mCurrentCameraId, info.orientation, activity_rataion);
            mCameraInstance.setDisplayOrientation(rotation);
            Logger.verbose(TAG, "setDisplayOrientation:%d,(%d-%d)", rotation, info.orientation, activity_rataion);

            return true;
        }

        /**
         * Wraps openCamera so that a device that is busy or missing gives null, which the caller
         * treats as failure.
         */
        private Camera getCameraInstance(int id) {
            Camera c = null;
            try {
                c = mCameraHelper.openCamera(id);
            } catch (Exception e) {
                Logger.exception(TAG, "getCameraInstance", e);
            }

            return c;
        }

        /**
         * Runs only when a device is held, so calling it twice is harmless.
         */
        private void releaseCamera() {
            if (mCameraInstance != null) {
                Logger.verbose(TAG, "releaseCamera");
                // The frame callback is removed and the preview stopped before release, and the
                // field is cleared so later calls see no device.
                mCameraInstance.setPreviewCallback(null);
                mCameraInstance.stopPreview();
                mCameraInstance.release();
                mCameraInstance = null;
            }
        }
    }
}
