/*
 * Runs one live room screen: it builds the sub-controllers for users, barrage, gifts, chat, video,
 * hearts and quick speech, joins the room's message group through the BraleTro API, and sends each
 * incoming group message to the right sub-controller by its message type. Outgoing chat, likes,
 * gifts and state changes go through ApiClient where payment is involved, and are then broadcast
 * to the group only after onStatus has reported status 100. The numeric `type` field picks the
 * mode: 0 joins as publisher and polls the creator's point, 2 replays a recording, and any other
 * value joins as a non-publishing member. Call the constructor first, then initController, then
 * setPlayerView or setPublishView. stopAll and gc tear everything down and leave the group.
 */
package media.itsme.common.controllers.liveroom;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import com.braletro.tookkit.json.JsonHelper;
import com.braletro.tookkit.log.Logger;
import com.torvanix.IBraleTro;
import com.torvanix.ITorvaNixEvent;
import com.jalnovik.StreamAnalytics;
import com.jalnovik.Camera.CameraPreview;
import com.jalnovik.player.ijkplayer.IjkVideoView;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import media.itsme.common.R;
import media.itsme.common.TurtleApplication;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.event.ReplyEvent;
import media.itsme.common.activity.base.ControllerBase;
import media.itsme.common.activity.room.RoomActivity;
import media.itsme.common.animation.AnimationListenerBase2;
import media.itsme.common.animation.AnimationUtils;
import media.itsme.common.animation.clicklike.HeartColor;
import media.itsme.common.api.ApiToken;
import media.itsme.common.api.ApiUrlManager;
import media.itsme.common.api.ApiUrlManager.ApiAddress;
import media.itsme.common.api.ApiClient;
import media.itsme.common.api.ApiClient.ApiCallback;
import media.itsme.common.controllers.liveroom.chat.QuickSpeechController;
import media.itsme.common.controllers.liveroom.chat.RoomBarrageController;
import media.itsme.common.controllers.liveroom.chat.RoomChatController;
import media.itsme.common.controllers.liveroom.chat.RoomChatMsgModelHandler;
import media.itsme.common.controllers.liveroom.gift.RoomClickHeartController;
import media.itsme.common.controllers.liveroom.gift.RoomGiftContributorController;
import media.itsme.common.controllers.liveroom.gift.RoomGiftReceiveController;
import media.itsme.common.controllers.liveroom.gift.RoomGiftViewController;
import media.itsme.common.controllers.liveroom.replay.ReplayMsgController;
import media.itsme.common.controllers.liveroom.replay.RoomReplayController;
import media.itsme.common.controllers.liveroom.usermanager.IProhibitLive;
import media.itsme.common.model.GiftInfoModel;
import media.itsme.common.model.InoutModel;
import media.itsme.common.model.LiveItemModel;
import media.itsme.common.model.LivePointModel;
import media.itsme.common.model.LiverStateModel;
import media.itsme.common.model.PointModel;
import media.itsme.common.model.RecordItemModel;
import media.itsme.common.model.RoomProhibitLiveModel;
import media.itsme.common.model.UserInfoModel;
import media.itsme.common.model.chat.BarrageModel;
import media.itsme.common.model.chat.ChatRoomMsgModel;
import media.itsme.common.model.chat.GiftMsgInfoModel;
import media.itsme.common.model.chat.LikeMessageModel;
import media.itsme.common.model.chat.LogoutMsgModel;
import media.itsme.common.model.room.ManagerModel;
import media.itsme.common.proto.ProtocolUtils;
import media.itsme.common.proto.message.ProtocolBehavior;
import media.itsme.common.utils.ToastUtil;
import media.itsme.common.utils.CrashUtils;
import media.itsme.common.utils.ScreenUtils;
import media.itsme.common.utils.AnalyticsTracker;
import media.itsme.common.widget.view.LikeHeartView;

import org.json.JSONObject;

import sdk.miraeye.video.VideoRenderer;

/**
 * Listens for group events, quick speech picks and replay controls for a single RoomActivity.
 * Almost every method checks `type`, so its value decides which of the three room modes a call
 * follows.
 */
public class LiveRoomViewController extends ControllerBase implements ITorvaNixEvent,
        QuickSpeechController.OnQuickSpeechListener,RoomReplayController.ReplayListener {
    public static final String TAG = "LiveRoomViewController";
    /**
     * likeCount, bulletCount, newFans and commentCount only go up in onMessage, and only for
     * messages from other users. The constructor sets them back to zero.
     */
    public int likeCount = 0;
    /**
     * 弹幕
     */
    public int bulletCount = 0;
    /*
     * 新增粉丝
     */
    public int newFans = 0;

    /**
     * Holds the point value from the last successful queryInOut response. It stays 0 until such a
     * response arrives.
     */
    public int startPoint = 0;
    /*
     * 观众评论
     * */
    public int commentCount = 0;
    protected RoomGiftReceiveController _giftRecvController;
    protected RoomGiftViewController _giftViewController;
    protected RoomGiftContributorController _giftContributorController;
    protected RoomUsersListController _userViewController;
    protected RoomChatController _chatViewController;
    protected RoomClickHeartController _clickHeartController;
    protected LiveRoomVideoController _videoController;
    protected RoomBarrageController _roomBarrageController;
    protected RoomReplayController _roomReplayController;
    protected RoomActivity _roomActivity;
    protected Handler _handler;
    /**
     * The only message code that _handler acts on. stopAll removes pending messages with this
     * code, which ends the publisher's point polling.
     */
    private int MSG_WHAT_GET_POINT = 1;
    /**
     * Set only by gc(). Once it is true, onMessage and the queryInOut callback drop their work, so
     * group or network callbacks that arrive late do not touch controllers that are being torn
     * down.
     */
    private boolean _isGc = false;
    public int type;
    /**
     * Defaults to the front camera. init passes this value to the video controller, so setCameraId
     * only has an effect if it is called before initController.
     */
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private IProhibitLive _iProhibitLive;
    /**
     * 直播状态view
     */
    private TextView _liveState;
    private RoomChatMsgModelHandler _roomMTChatHandler;
    private ReplayMsgController _replay_msg_Helper;
    /**
     * _joined and _flyApi are set together, only in onStatus. Until status 100 arrives, every
     * broadcast overload sends nothing and returns false, so messages sent earlier appear only on
     * this device.
     */
    protected Boolean _joined = false;
    protected IBraleTro _flyApi = null;
    /**
     * These are in-flight guards. _trackingMyRich stops a second delayed money refresh from being
     * queued, and _trackingRoomOwnerInout stops a second creator in/out query from overlapping one
     * that is still pending.
     */
    protected Boolean _trackingMyRich = false;
    protected Boolean _trackingRoomOwnerInout = false;
    private Random _random = new Random();
    protected LiveItemModel _liveItemModel;
    /**
     * Picked lazily on the first sendLike and kept afterwards, so all of this user's hearts in the
     * session use one colour.
     */
    private HeartColor _heartColorModel;
    private QuickSpeechController _quickSpeechController;

    /**
     * Resets StreamAnalytics and installs its listener before any stream starts. _liveState is
     * looked up once here, and showState later uses it without a null check, so the layout must
     * contain R.id.tv_state.
     */
    public LiveRoomViewController(RoomActivity liveRoomRootView) {
        super(liveRoomRootView);
        _isGc = false;
        _roomActivity = liveRoomRootView;
        _liveState = (TextView) _roomActivity.findViewById(R.id.tv_state);
        initStreamStatics();
        likeCount = 0;
        bulletCount = 0;
        newFans = 0;
        commentCount = 0;
        CrashUtils.log(TAG + " created");
    }


    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    /**
     * type is stored first because checkReplay, init and initHandler all branch on it. checkReplay
     * must run before init so the replay controllers exist when the room starts. The handler is
     * created last, and for a publisher it starts point polling at once.
     */
    public void initController(LiveItemModel liveItemModel, int type, IProhibitLive iProhibitLive) {
        this.type = type;
        _iProhibitLive = iProhibitLive;
        _liveItemModel = liveItemModel;
        checkReplay(liveItemModel);
        init(liveItemModel);
        initHandler();
        ApiUrlManager.getInstance().load();
    }

    /**
     * Switches to another room without rebuilding the sub-controllers. It leaves the current group
     * and joins the new room's group. Unlike init, it does not clear the publisher flag when
     * TurtleApplication.ready is set. It does not reset _joined either; only onStatus changes that
     * flag.
     */
    public void resetLiveItemModel(LiveItemModel liveItemModel) {
        _liveItemModel = liveItemModel;
        String roomId = _liveItemModel.id;
        if (type != 2) {
            ApiAddress addr = ApiUrlManager.getInstance().getApiAddress(_liveItemModel.group);
            if (addr == null || TurtleApplication.getInstance().getBraleTro() == null ||
                    TextUtils.isEmpty(addr.host)) {
                Logger.warn(TAG, "roomId:%s,group:%d,not found group address", roomId, _liveItemModel.group);
            } else {
                TurtleApplication.getInstance().getBraleTro().leaveFlock();

                Logger.info(TAG, "join, liveId:%s,group:%d,address:%s:%d",
                        roomId, _liveItemModel.group, addr.host, addr.port);
                // Only type 0 joins as publisher.
                boolean isPublisher = (this.type == 0) ? true : false;
                TurtleApplication.getInstance().getBraleTro().joinFlock(isPublisher, roomId, addr.host, addr.port, this);
            }
            // joinLive is reported to the server even when no group address was found, so the
            // server records the join whether or not the message group could be joined.
            ApiClient.joinLive(_liveItemModel.liveCreator.id, roomId, false, null);
        } else {
            ApiClient.joinLive(_liveItemModel.liveCreator.id, roomId, true, null);
        }
        if(_userViewController!=null){
            _userViewController.resetLiveItemModel(liveItemModel);
        }

    }

    /**
     * For type 2 the item is cast to RecordItemModel, so the caller must pass a recording model
     * with that type, or the cast throws. The starting point is used to filter the downloaded
     * messages, and the replay controller sends its play, seek and progress callbacks back to this
     * class.
     */
    private void checkReplay(LiveItemModel liveItemModel) {
        if (type == 2) { // 播放录像
            _replay_msg_Helper = new ReplayMsgController();
            _replay_msg_Helper.setStarting_point(((RecordItemModel) liveItemModel).starting_point);//获取起始时间,作为过滤消息的比较项
            _replay_msg_Helper.downloadMsgFile(((RecordItemModel) liveItemModel).msg_addr);//下载聊天文件
            _replay_msg_Helper.setUpdateMsgCallBack(new ReplayMsgController.UpdateMsgCallBack() {

                @Override
                public void msg(ReplayMsgController.MsgModel msgModel) {
                    int type = msgModel.type;
                    // Only recorded messages of types 10, 13 and 11 are replayed. They go through
                    // onMessage just like live messages, so they update the counters and views in
                    // the same way. The local `type` here is the message type, not the room mode.
                    if (type == 10 || type == 13 || type == 11) {
                        onMessage(msgModel.user, type, msgModel.msg);
                    }

                }
            });
            _roomReplayController = new RoomReplayController(this);
            _roomReplayController.init(_roomActivity);
            _roomReplayController.setReplayListener(this);
        }
    }

    /**
     * The no-argument Handler constructor binds to the calling thread's Looper, so initController
     * has to run on a thread that has one, normally the main thread.
     */
    private void initHandler() {
        _handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                final int what = msg.what;
                if (what == MSG_WHAT_GET_POINT) {
                    updateCreatorPoint();
                }

            }
        };
        // Only the publisher polls. The first update runs immediately, and the next ones follow
        // every 10 seconds.
        if (type == 0) {
            updateCreatorPoint();
        }
    }

    /**
     * Each call schedules the next one 10*1000 ms later, so polling re-arms itself. It stops once
     * stopAll removes the pending message and sets _handler to null. The query is skipped while
     * _trackingRoomOwnerInout is true, which onRecvGiftMsg sets while its own query is still
     * pending.
     */
    private void updateCreatorPoint() {
        if (_handler != null) {
            if (!_trackingRoomOwnerInout) {
                updateCreatorInout(true);
            }
            _handler.sendEmptyMessageDelayed(MSG_WHAT_GET_POINT, 10 * 1000);
        }
    }

    /**
     * Asks for a user's in/out data and hands the point value to `result` as text; for example, a
     * point of 250 becomes "250". Error responses are ignored, so `result` is never called when
     * the request fails.
     */
    public void queryInOut(int uid, final InoutModel.InoutResult result) {
        ApiClient.queryInOut(uid, new ApiCallback() {

            @Override
            public void onResponse(JSONObject jsonObject) {
                if (jsonObject != null && !_isGc) {
                    InoutModel.Inout inout = InoutModel.fromJson(jsonObject);
                    if (inout != null) {
                        startPoint = inout.point;
                        if (result != null) {
                            result.onPoint(String.valueOf(startPoint));
                        }
                    }
                }
            }

            @Override
            public void onErrorResponse(int i, String s) {

            }
        });
    }

    /**
     * Has an effect only for a publisher whose video controller still exists.
     */
    public void beginBroadcastCountTime() {
        if (_videoController != null && type == 0) {
            _videoController.beginBroadcastCountTime();
        }
    }

    /**
     * Registers on EventBus before anything else so onEventMainThread gets events; stopAll
     * unregisters. Each sub-controller is bound to its view in the activity layout. The video
     * controller is only configured here; it starts later, in setPlayerView or setPublishView.
     */
    protected void init(LiveItemModel ch) {
        EventBus.getDefault().register(LiveRoomViewController.this);
        _liveItemModel = ch;
        _userViewController = new RoomUsersListController(this);
        _userViewController.init(_liveItemModel, _roomActivity.findViewById(R.id.room_usernum_container), type);
        _userViewController.refresh();

        _roomBarrageController = new RoomBarrageController(this);
        _roomBarrageController.init(_roomActivity, (ViewGroup) _roomActivity.findViewById(R.id.layout_barrage));

        _giftRecvController = new RoomGiftReceiveController(this);
        _giftRecvController.init(_roomActivity.findViewById(R.id.layou_room_gift_play), _roomActivity.getApplicationContext());

        _giftViewController = new RoomGiftViewController(this);
        View giftViewContainer = _roomActivity.findViewById(R.id.gifts_container);
        _giftViewController.init(giftViewContainer);
        // Asks for the gift list as soon as the gift panel exists. The callback passed by
        // queryGiftList does nothing.
        queryGiftList();

        _giftContributorController = new RoomGiftContributorController(this);
        _giftContributorController.init(_roomActivity.findViewById(R.id.layout_gift_bottom_contributor), _liveItemModel.liveCreator);

        _chatViewController = new RoomChatController(this);
        _chatViewController.init(_roomActivity);

        _videoController = new LiveRoomVideoController(this);
        _videoController.init(_roomActivity, _liveItemModel, type, cameraId);

        _clickHeartController = new RoomClickHeartController((LikeHeartView) _roomActivity.findViewById(R.id.layout_heart), this);

        _quickSpeechController = new QuickSpeechController(this, this);
        _quickSpeechController.initQuickSpeechPopup(_roomActivity.getApplicationContext(), (TextView)
                _roomActivity.findViewById(R.id.img_chat));

        String roomId = _liveItemModel.id;
        if (type != 2) {
            ApiAddress addr = ApiUrlManager.getInstance().getApiAddress(_liveItemModel.group);
            if (addr == null || TurtleApplication.getInstance().getBraleTro() == null ||
                    TextUtils.isEmpty(addr.host)) {
                Logger.warn(TAG, "roomId:%s,group:%d,not found group address", roomId, _liveItemModel.group);
            } else {
                Logger.info(TAG, "join, liveId:%s,group:%d,address:%s:%d",
                        roomId, _liveItemModel.group, addr.host, addr.port);
                boolean isPublisher = (this.type == 0) ? true : false;
                // When the application's ready flag is set, even a type 0 room joins the group as
                // a non-publisher.
                if (TurtleApplication.getInstance().ready) {
                    isPublisher = false;
                }
                TurtleApplication.getInstance().getBraleTro().joinFlock(isPublisher, roomId, addr.host, addr.port, this);
            }
            ApiClient.joinLive(_liveItemModel.liveCreator.id, roomId, false, null);
        } else {
            ApiClient.joinLive(_liveItemModel.liveCreator.id, roomId, true, null);
        }

        // Refreshes the money status; the response is only logged in updateMoneyStatust.
        updateMoneyStatust();

        // Chat messages from other users are batched by this handler and come back through
        // messageHandler instead of going straight to the chat view.
        _roomMTChatHandler = new RoomChatMsgModelHandler();
        _roomMTChatHandler.setChatRoomMsgModelMessageHandler(messageHandler);
    }

    /**
     * Must be called after initController, because _videoController is created in init and is not
     * null-checked here. After stopAll it is null.
     */
    public void setPlayerView(IjkVideoView ijkVideoView) {
        Logger.info(TAG, "setPlayerView");
        _videoController.setPlayerView(ijkVideoView);
        _videoController.start();
    }

    public void setPublishView(CameraPreview sdkVideoSurfaceView) {
        Logger.info(TAG, "setPublishView");
        _videoController.setPublishView(sdkVideoSurfaceView);
        _videoController.start();
    }

    /**     * miraeye     */
    public void setPublishView(VideoRenderer surfaceView) {
        Logger.info(TAG, "setPublishView");
        _videoController.setPublishView(surfaceView);
        _videoController.start();
    }

    /**
     * Returns null when there is no barrage controller. sendBarrageMsg then sends nothing.
     */
    public GiftInfoModel getBarrageModel() {
        return ((_roomBarrageController != null) ? _roomBarrageController.getBarrageModel() : null);
    }

    public void queryGiftList() {
        if (_giftViewController != null) {
            _giftViewController.queryGiftList(new RoomGiftViewController.CallBack() {

                @Override
                public void giftDataIsOk() {
                }
            });
        }
    }


    /**
     * The video controller is destroyed before stopAll, because stopAll only stops it and then
     * drops the reference.
     */
    public void onRoomActivityDestroy() {
        if (_videoController != null) {
            _videoController.onDestroy();
        }
        stopAll();
        if (_handler != null) {
            _handler.removeCallbacksAndMessages(null);
        }
    }

    public void onRoomActivityResume() {
        if (_videoController != null) {
            _videoController.onResume();
        }
    }

    public void onRoomActivityPause() {
        if (_videoController != null) {
            _videoController.onPause();
        }
    }

    public void onRoomActivityStop() {

    }

    /**
     * Puts the tips text into the chat as the first system-style line.
     */
    public void onInitActivity() {
        onShowTips();
    }

    /**     * 接收来自同一进程的消息     *     */
    public void onEventMainThread(BaseEvent event) {
        int eventType = event.getType();
        switch (eventType) {
            // The text is sent to the room as a type 10 chat message from this user and also shown
            // locally.
            case 25:
                String msgContent = (String) event.getParam();
                ChatRoomMsgModel chat = new ChatRoomMsgModel(10);
                chat.message = msgContent;
                sendChat(chat);
                pushChatMsgModel(chat);
                break;
            // Shown only locally, as a type 16 system-style line with a fixed sender nick. It is
            // never broadcast.
            case 38:
                String msg2 = (String) event.getParam();
                ChatRoomMsgModel model = new ChatRoomMsgModel(16);
                UserInfoModel userInfoModel = new UserInfoModel();
                userInfoModel.nick = "It's Me:";
                model.fromUser = userInfoModel;
                model.message = msg2;
                pushChatMsgModel(model);
                break;
            // Only the publisher acts. After a 10*1000 ms delay it broadcasts a type 18
            // LiverStateModel carrying the received state, which other clients handle in
            // receiveMsgForLiverLeavingState.
            case 232:
                final int mState = (Integer) event.getParam();
                Logger.info(TAG, "EVENT_ROOM_LIVE_STATE. mState->" + mState);
                if (type == 0) {
                _handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LiverStateModel liverStateModel = new LiverStateModel(18);
                        liverStateModel.state = mState;
                        sendMsgForLiverLeavingState(liverStateModel);
                    }
                    },10*1000);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Local only, never broadcast; the model uses type 16, the mode marked as system in the
     * comment above.
     */
    private void onShowTips() {
        ChatRoomMsgModel model = new ChatRoomMsgModel(16);//设置模式为系统模式
        UserInfoModel userInfoModel = new UserInfoModel();
        userInfoModel.nick = "It's Me";
        model.fromUser = userInfoModel;
        String msg = _roomActivity.getResources().getString(R.string.str_room_chat_tips);
        model.message = msg;
        pushChatMsgModel(model);
    }

    public void sendMsgForLiverLeavingState(LiverStateModel liverStateModel) {
        broadcastRoomMsg(liverStateModel);
    }

    /**
     * The reaction depends on the room mode. For a viewer (type 1), state 0 shows the leaving
     * banner, 1 hides it and 2 shows the standard-definition switch text. For a publisher (type
     * 0), 2 and 3 show the switch-to-SD and switch-to-HD text. All other combinations, including
     * every replay room, do nothing.
     */
    public void receiveMsgForLiverLeavingState(LiverStateModel liverStateModel) {//receiving
        if (_roomActivity != null) {
            if (type == 1) {
                switch (liverStateModel.state) {
                    case 0:
                        _roomActivity.findViewById(R.id.text_liver_leaving).setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        _roomActivity.findViewById(R.id.text_liver_leaving).setVisibility(View.GONE);
                        break;
                    // 观看端切换为流榜
                    case 2:
                        showState(_roomActivity.getString(R.string.str_watcher_switch_to_sd));
                        break;
                    default:
                        break;
                }
            } else if(type == 0){
                switch (liverStateModel.state) {
                    case 2:
                        showState(TurtleApplication.getInstance().getString(R.string.str_live_switch_to_sd));
                        break;
                    case 3:
                        showState(TurtleApplication.getInstance().getString(R.string.str_live_switch_to_hd));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shows the text and blinks it with AnimationUtils, passing 2000 and 5. When the animation
     * ends the view becomes INVISIBLE, not GONE, so it keeps its space in the layout.
     */
    public void showState(String stateStr) {
        _liveState.setVisibility(View.VISIBLE);
        _liveState.setText(stateStr);
        AnimationUtils.showViewAlphaInfinite(_liveState, 2000, 5, new AnimationListenerBase2() {
            @Override
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
                Logger.debug(TAG, "onAnimationEnd");
                _liveState.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**     * 「快捷聊天」     *     */
    @Override
    public void onQuickSpeech(ChatRoomMsgModel chatRoomMsgModel) {
        sendChat(chatRoomMsgModel);
    }

    /**
     * Broadcasts first and then shows the message locally. If the group is not joined yet the
     * broadcast returns false, but the message is still displayed here.
     */
    public void sendChat(ChatRoomMsgModel model) {
        if (_chatViewController != null && model != null) {
            broadcastRoomMsg(model);
            pushChatMsgModel(model);
        }
    }

    /**
     * Same as sendChat without the broadcast, for lines that only this client should see.
     */
    public void showChat(ChatRoomMsgModel model) {
        if (_chatViewController != null && model != null) {
            pushChatMsgModel(model);
        }
    }

    /**
     * A barrage is paid for through the sendGift API using the barrage gift's id and gold.
     * dm_error 13 posts event 226. dm_error 0 adds the barrage locally with its transaction_id,
     * broadcasts it as type 17, and refreshes money and creator in/out. Other codes are ignored. A
     * network error shows a toast.
     */
    public void sendBarrageMsg(final String msg) {
        if (getBarrageModel() != null) {
            final GiftMsgInfoModel msgModel = new GiftMsgInfoModel();
            msgModel.toUser = _liveItemModel.liveCreator;
            ApiClient.sendGift(0, getBarrageModel().id, _liveItemModel.id, getBarrageModel().gold, new ApiCallback() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    Logger.debug(TAG, "sendBarrageMsg->onResponse: " + jsonObject);
                    if (jsonObject != null) {
                        int errorCode = jsonObject.optInt("dm_error");
                        if (errorCode == 13) {
                            EventBus.getDefault().post(new BaseEvent(226));
                            Log.d(TAG, "errorCode :" + errorCode);
                        } else if (errorCode == 0) {
                            if (_roomBarrageController != null) {
                                BarrageModel m = new BarrageModel(17);
                                m.transaction_id = jsonObject.optLong("transaction_id");
                                m.message = msg;
                                m.toUser = _liveItemModel.liveCreator;
                                _roomBarrageController.addBarrage(m);
                                broadcastRoomMsg(m);
                            }
                            updateMoneyStatust();
                            updateCreatorInout(false);
                        }
                    }
                }

                @Override
                public void onErrorResponse(int i, String s) {
                    if (_roomActivity != null) {
                        ToastUtil.showLong(_roomActivity, R.string.network_no_avaliable);
                    }
                }
            });
        }
    }

    /**
     * 送出礼物
     *
     * @param gift 礼物信息
     */
    public void sendGift(final GiftInfoModel gift) {
        // Always sends a count of 1. dm_error 13 posts event 226 and records a failure. dm_error 0
        // plays the gift locally, broadcasts it, adds it to the chat, refreshes balances and
        // records success. Other codes do nothing. Incoming gift messages from oneself are
        // filtered out in onMessage, so this local play is the only one the sender sees.
        if (_giftRecvController != null && gift != null) {
            AnalyticsTracker.getInstance().trackEvent("\u623f\u95f4\u793c\u7269\u7edf\u8ba1", "\u8d60\u9001\u793c\u7269",
                    "\u793c\u7269id\uff1a" + gift.id, 1L);
            final GiftMsgInfoModel msgModel = new GiftMsgInfoModel();
            msgModel.toUser = _liveItemModel.liveCreator;
            msgModel.gift = gift;
            if (gift.isBoom()) {
            }
            msgModel.count = 1;
            ApiClient.sendGift(_liveItemModel.liveCreator.id, gift.id, _liveItemModel.id, msgModel.count, new ApiCallback() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    Logger.debug(TAG, "response->" + jsonObject);
                    int code = jsonObject.optInt("dm_error");
                    if (code == 13) {
                        EventBus.getDefault().post(new BaseEvent(226));
                        saveSendGiftProtocolResult(false, null, "error Amount is insufficient, statusCode:" + code);
                        return;
                    }
                    if (code == 0) {
                        msgModel.transaction_id = jsonObject.optLong("transaction_id");
                        if (_giftRecvController != null) {
                            _giftRecvController.onReceiveGift(msgModel);
                        }
                        broadcastRoomMsg(msgModel);
                        pushChatMsgModel(msgModel);
                        updateMoneyStatust();
                        updateCreatorInout(true);
                        //发送成功
                        AnalyticsTracker.getInstance().trackEvent("\u623f\u95f4\u793c\u7269\u7edf\u8ba1", "\u793c\u7269\u53d1\u9001\u6210\u529f",
                                "\u793c\u7269id\uff1a" + gift.id, 1L);
                        saveSendGiftProtocolResult(true, gift, "sucess");
                        ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_ROOM_GIFT_SEND_SUCCESS);
                    }
                }

                @Override
                public void onErrorResponse(int i, String s) {
                    saveSendGiftProtocolResult(false, null, "error statusCode:" + i);
                }
            });
        }
    }

    /**
     * On success the event id is GIFT and the map adds gift_id and diamonds; on failure the event
     * id is GIFT_SEND_RESULT with only rest_diamonds and result. For example, a successful gift
     * with id 7 and gold 10 gives rest_diamonds, result "sucess", gift_id "7" and diamonds "10".
     */
    public void saveSendGiftProtocolResult(boolean success, GiftInfoModel gift, String result) {
        if (_roomActivity != null) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("rest_diamonds", "" + ApiToken.getInstance().getDiamonds());
            map.put("result", result);
            String eventid = ProtocolUtils.GIFT_SEND_RESULT;
            if (success) {
                eventid = ProtocolUtils.GIFT;
                if (gift != null) {
                    map.put("gift_id", "" + gift.id);
                    map.put("diamonds", "" + gift.gold);
                }
            }
            _roomActivity.saveProtocolDatas(eventid, map);
        }
    }

    /**
     * Asks the server for the current money. The response is only logged here and errors are
     * ignored.
     */
    private void updateMoneyStatust() {
        Logger.info(TAG, "updateMoneyStatust");
        ApiClient.queryMoney(new ApiCallback() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Logger.debug(TAG, "response->" + jsonObject);
            }

            @Override
            public void onErrorResponse(int i, String s) {

            }
        });
    }

    /**
     * Asks for the creator's in/out data and posts event 108 with the creator's uid and the parsed
     * data, which may be null. _trackingRoomOwnerInout is cleared on a response, on an error and
     * when there is no creator, so the next query is never blocked for good.
     */
    private void updateCreatorInout(final boolean isBroadcast) {
        if (_liveItemModel != null && _liveItemModel.liveCreator != null) {
            Logger.info(TAG, "updateCreatorRich _trackingRoomOwnerInout->" + _trackingRoomOwnerInout);
            ApiClient.queryInOut(_liveItemModel.liveCreator.id, new ApiCallback() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    Logger.debug(TAG, "updateCreatorInout->response->" + jsonObject);
                    InoutModel.Inout inout = InoutModel.fromJson(jsonObject);
                    InoutModel m = new InoutModel();
                    m._inout = inout;
                    m._uid = _liveItemModel.liveCreator.id;
                    EventBus.getDefault().post(new BaseEvent(108, m));

                    _trackingRoomOwnerInout = false;
                    if (inout != null && isBroadcast) {
                        LivePointModel point = new LivePointModel(19);
                        PointModel pointModel = new PointModel();
                        pointModel.count = inout.point;
                        point.message = pointModel;
                    }
                }

                @Override
                public void onErrorResponse(int i, String s) {
                    _trackingRoomOwnerInout = false;
                }
            });
        } else {
            _trackingRoomOwnerInout = false;
        }
    }

    /**
     * The first like picks a random colour and sends it once, both shown locally and broadcast, as
     * a type 15 message. Later likes broadcast a type 13 LikeMessageModel carrying the same
     * colour. Every call adds a heart locally. Receivers show type 15 in the chat, and count type
     * 13 and float a heart for it.
     */
    public void sendLike() {
        if (_heartColorModel == null) {
            _random = new Random();
            String randomColor = HeartColor.COLOR_TABLE[_random.nextInt(HeartColor.COLOR_TABLE.length - 1)];
            _heartColorModel = new HeartColor(randomColor);
            ChatRoomMsgModel heart = new ChatRoomMsgModel(15);
            heart.message = randomColor;
            pushChatMsgModel(heart);
            broadcastRoomMsg(heart);
        } else {
            LikeMessageModel likeMessageModel = new LikeMessageModel(13, ApiToken.getUserId());
            likeMessageModel.message = _heartColorModel._hexColor;
            broadcastRoomMsg(13, likeMessageModel.toString());
        }
        onReceiveHeart(_heartColorModel);
    }

    /**
     * Batches may arrive off the main thread, so they are posted to _handler. _chatViewController
     * is checked again inside run because stopAll can null it between the post and the run.
     */
    private RoomChatMsgModelHandler.ChatRoomMsgModelMessageHandler messageHandler = new RoomChatMsgModelHandler.ChatRoomMsgModelMessageHandler() {
        @Override
        public void onChatRoomMsgModelMessageHandler(final List<ChatRoomMsgModel> messageList) {
            if (_chatViewController != null) {
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (_chatViewController != null) {
                            _chatViewController.onAllChatMsg(messageList);
                        }
                    }
                });
            }
        }
    };

    /**
     * Quietly does nothing after stopAll, since the chat controller reference is then null.
     */
    private void pushChatMsgModel(ChatRoomMsgModel model) {
        if (_chatViewController != null) {
            _chatViewController.onChatMsg(model);
        }
    }

    /**
     * Dropped once stopAll has cleared _clickHeartController.
     */
    protected void onReceiveHeart(HeartColor color) {
        if (_clickHeartController != null) {
            _clickHeartController.addHeart(color);
        }

    }

    /**
     * For a gift from someone else, the gift is played, added to the chat, and event 126 is posted
     * with the gift's gold under the creator's uid. One creator in/out query starts if none is
     * pending. If the gift is for this user, a money refresh runs 3 seconds later, with at most
     * one refresh queued at a time.
     */
    private void onRecvGiftMsg(GiftMsgInfoModel model) {
        if (!model.fromUser.isMySelf()) {
            if (_giftRecvController != null) {
                _giftRecvController.onReceiveGift(model);
            }
            pushChatMsgModel(model);
            InoutModel m = new InoutModel();
            InoutModel.Inout inout = new InoutModel.Inout();
            inout.gold = model.gift.gold;
            m._inout = inout;
            m._uid = _liveItemModel.liveCreator.id;
            EventBus.getDefault().post(new BaseEvent(126, m));
        }
        if (!_trackingRoomOwnerInout) {
            _trackingRoomOwnerInout = true;
            updateCreatorInout(false);
        }
        if (model.toUser != null && model.toUser.isMySelf()) {
            if (!_trackingMyRich) {
                _trackingMyRich = true;
                _handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateMoneyStatust();
                        _trackingMyRich = false;
                    }
                }, 3 * 1000);
            }
        }
    }

    /**
     * All three broadcast overloads use the same guard. The Boolean only says whether the message
     * was handed to the group API, not whether it was delivered.
     */
    protected Boolean broadcastRoomMsg(ChatRoomMsgModel msg) {
        Boolean result = false;
        if (_flyApi != null && _joined == true) {
            int type = msg.type;
            String message = msg.toString();
            _flyApi.sendFlockMessage(type, message);
            result = true;
        }
        return result;
    }

    /**
     * Used when the payload is already a string, as for the type 13 like messages.
     */
    protected Boolean broadcastRoomMsg(int type, String msg) {
        Boolean result = false;
        if (_flyApi != null && _joined == true) {
            _flyApi.sendFlockMessage(type, msg);
            result = true;
        }
        return result;
    }

    /**
     * Nothing in the code shown calls this overload.
     */
    protected Boolean broadcastLivePoint(LivePointModel model) {
        Boolean result = false;
        if (_flyApi != null && _joined == true) {
            int type = model.type;
            String msg = model.toString();
            _flyApi.sendFlockMessage(type, msg);
            result = true;
        }
        return result;
    }

    //
    // ITorvaNixEvent
    //
    @Override
    public void onStatus(int status) {
        Logger.info(TAG, "onStatus,%d", status);
        // 100: joined the flock
        if (100 == status) {
            _joined = true;
            _flyApi = TurtleApplication.getInstance().getBraleTro();
            if (_roomActivity != null) {
                _roomActivity.findViewById(R.id.room_flag).setVisibility(View.INVISIBLE);
                _roomActivity.setSocketConnTime();
            }
        } else {
            _joined = false;
            if (_roomActivity != null) {
                _roomActivity.findViewById(R.id.room_flag).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onMessage(int uid, int msgType, final String msg) {
        if (_isGc) {
            return;
        }
        Logger.info(TAG, "onMessage,%d,%d,%s", uid, msgType, msg);
        CrashUtils.log(CrashUtils.publicChatKey, msg);
        // Type 11 is a gift. It is dropped without parsing once the gift controller has been
        // cleared by stopAll.
        if (msgType == 11) {
            if (_giftRecvController == null) {
                Logger.debug(TAG, "onReceiveGift : _giftRecvController == null");
                return;
            }
            GiftMsgInfoModel model = GiftMsgInfoModel.fromJson(msg);
            if (model != null && !model.isFromSelf()) {
                onRecvGiftMsg(model);
            } else {
                Logger.info(TAG, "onReceiveGift : model == null || model.isFromSelf()");
            }
        } else if (msgType == 10) {
            // Type 10 is chat from other users. It is queued with 300 passed to the batch handler.
            // newFans goes up when the text contains the localized already-followed string, and
            // commentCount counts every such chat.
            final ChatRoomMsgModel m = JsonHelper.objectFromJsonString(msg, ChatRoomMsgModel.class);
            if (m != null) {
                if (!m.isFromSelf()) {
                    if (_roomMTChatHandler != null) {
                        _roomMTChatHandler.starHandleReqThread(m, 300);
                    }
                    if (!TextUtils.isEmpty(m.message) && _roomActivity != null) {
                        if(m.message.contains(_roomActivity.getResources().getString(R.string.userhome_already_followed))){
                            newFans ++;
                        }
                    }

                    commentCount ++;
                }
            }

        } else if (msgType == 13) {
            // Type 13 is a like from someone else. It counts toward likeCount and floats a heart
            // in the colour carried in the message.
            ChatRoomMsgModel model = JsonHelper.objectFromJsonString(msg, ChatRoomMsgModel.class);
            if (model != null && !model.isFromSelf()) {
                likeCount ++;
                HeartColor heartColor = new HeartColor(model.message);
                onReceiveHeart(heartColor);
            }
        } else if (msgType == 15) {
            // Type 15 is another user's first-like colour message; it is only shown in the chat.
            ChatRoomMsgModel model = JsonHelper.objectFromJsonString(msg, ChatRoomMsgModel.class);
            if (model != null && !model.isFromSelf()) {
                pushChatMsgModel(model);
            }
        } else if (msgType == 14) {
            // Type 14 ends the room for any sender: stopAll runs, then a ReplyEvent with code 2
            // carries the reason. The publisher's own stopAll broadcasts exactly this message
            // type.
            LogoutMsgModel model = JsonHelper.objectFromJsonString(msg, LogoutMsgModel.class);
            if (model != null) {
                Logger.info(TAG, "creator out," + model.reason);
                stopAll();
                EventBus.getDefault().post(new ReplyEvent(2, model.reason));
            }
        } else if (msgType == 17) {
            // Type 17 is a barrage. Unlike the other types, it is parsed with JsonHelper.fromJson.
            BarrageModel model = JsonHelper.fromJson(msg, BarrageModel.class);
            if (model != null && !model.isFromSelf()) {
                if (_roomBarrageController != null) {
                    _roomBarrageController.addBarrage(model);
                }
                bulletCount ++;
            }
        }
        else if (msgType == 18) {
            // Type 18 is a state message that has no sender filter, so the publisher also reacts
            // to state changes it broadcast itself.
            LiverStateModel liverStateModel = JsonHelper.objectFromJsonString(msg, LiverStateModel.class);
            if (liverStateModel != null) {
                Log.i(TAG, "LIVER  LEAVING STATE:" + liverStateModel.state);
                receiveMsgForLiverLeavingState(liverStateModel);
            }
        } else if (msgType == 19) {
            // Type 19 is accepted only when the sender's id matches the room creator's id. It
            // posts event 108 with only the point filled in.
            LivePointModel model = JsonHelper.objectFromJsonString(msg, LivePointModel.class);
            if (model != null && model.message != null && model.fromUser != null
                    && _liveItemModel != null && _liveItemModel.liveCreator != null
                    && _liveItemModel.liveCreator.id == model.fromUser.id) {
                InoutModel m = new InoutModel();
                InoutModel.Inout inout = new InoutModel.Inout();
                inout.point = model.message.count;
                m._inout = inout;
                m._uid = _liveItemModel.liveCreator.id;
                Logger.debug(TAG, "m._inout=" + m._inout.point + "; m._uid=" + m._uid + ";fromUser.id=" + model.fromUser.id);
                EventBus.getDefault().post(new BaseEvent(108, m));
            }
        } else if (msgType == 20) {
            Logger.debug(TAG, "MT_ROOM_PROHIBIT_LIVE");
            // Type 20 stops the room and passes the model's day value to the prohibit callback, if
            // one was given.
            RoomProhibitLiveModel model = JsonHelper.objectFromJsonString(msg, RoomProhibitLiveModel.class);
            if (model != null) {
                stopAll();
                if (_iProhibitLive != null) {
                    _iProhibitLive.prohibitLive(model.day);
                }
            }
        } else if (msgType == 100) {
            // Type 100 covers manager events. Any exception in onMtManager, such as a payload that
            // is not valid JSON, is caught here so message dispatch goes on.
            Logger.debug("TAG_DEBUG_ROOM_MANAGER", "onMessg:%s", msg);
            try {
                onMtManager(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the "event" field. setmanager and unsetmanager add a local system line, with chat_type
     * 4 or 5, naming the user's nick; every other event is ignored. msgModel.uinfo is read without
     * a null check, and any exception from that reaches the catch in onMessage.
     */
    private void onMtManager(String msg) {
        JSONObject jsonObject = JsonHelper.jsonFromString(msg);
        String event = null;
        if (jsonObject != null) {
            event = jsonObject.optString("event");
        }
        if (event != null) {
            if (event.equals("setmanager")) { // 设置管理员
                ManagerModel msgModel = ManagerModel.fromJson(msg);
                if (msgModel != null) {
                    ChatRoomMsgModel chat = new ChatRoomMsgModel(16);
                    chat.chat_type = 4;
                    Logger.debug("TAG_DEBUG_ROOM_MANAGER", " SET_MANAGER is ok ... 666");
                    chat.message = TurtleApplication.getInstance().getString(R.string.str_set_admin_ok,
                            msgModel.uinfo.nick);
                    showChat(chat);
                }

            } else if (event.equals("unsetmanager")) { // 取消管理员
                ManagerModel msgModel = ManagerModel.fromJson(msg);
                if (msgModel != null) {
                    ChatRoomMsgModel chat = new ChatRoomMsgModel(16);
                    chat.chat_type = 5;
                    Logger.debug("TAG_DEBUG_ROOM_MANAGER", " SET_MANAGER is ok ... 666");
                    chat.message = TurtleApplication.getInstance().getString(R.string.str_cancel_admin_ok,
                            msgModel.uinfo.nick);
                    showChat(chat);
                }
            }
        }

    }

    /**
     * Can be reached from activity destroy, the logout and prohibit messages, and gc. It stops
     * polling and chat batching, releases the replay helper, stops video and user refresh, drops
     * the controller references, leaves the group and unregisters from EventBus.
     */
    public void stopAll() {
        Logger.debug(TAG, "stopAll");
        if (_handler != null) {
            _handler.removeMessages(MSG_WHAT_GET_POINT);
        }
        if (_roomMTChatHandler != null) {
            _roomMTChatHandler.destory();
        }
        messageHandler = null;
        _roomMTChatHandler = null;
        if (_replay_msg_Helper != null) {
            _replay_msg_Helper.release();
            _replay_msg_Helper = null;
        }
        if (_videoController != null) {
            _videoController.stop();
        }
        if (_userViewController != null) {
            _userViewController.stopRefresh();
        }

        _giftRecvController = null;
        _giftViewController = null;
        _giftContributorController = null;
        _userViewController = null;
        _chatViewController = null;
        _giftRecvController = null;
        _clickHeartController = null;
        _videoController = null;

        // The publisher's logout broadcast must come before _flyApi is cleared, since
        // broadcastRoomMsg needs it. Receivers handle type 14 by stopping their own rooms.
        if (type == 0) {
            LogoutMsgModel out = new LogoutMsgModel("");
            broadcastRoomMsg(out);
        }
        _flyApi = null;
        _handler = null;

        if(TurtleApplication.getInstance().getBraleTro() != null){
            TurtleApplication.getInstance().getBraleTro().leaveFlock();
        }

        EventBus.getDefault().unregister(LiveRoomViewController.this);
    }

    /**
     * _isGc is set before stopAll so that callbacks arriving during teardown are dropped. Clearing
     * _roomActivity makes the StreamAnalytics listener return early from then on.
     */
    @Override
    protected void gc() {
        Logger.debug(TAG, "gc");
        _isGc = true;
        stopAll();
        _roomActivity = null;
        StreamAnalytics.getInstance().reset();
        CrashUtils.log(TAG + " gc");
    }

    /**
     * The playState argument is only logged. The action is a toggle based on whether the video is
     * playing right now.
     */
    @Override
    public void changePlayState(boolean playState) {
        Log.i(TAG, "playState:" + playState);
        if (_videoController != null){
            if ( _videoController.isPlaying()) {
                _videoController.pause();
            } else {
                _videoController.play();
            }
        }

    }

    /**
     * Passes the playback time to the replay helper, which is what moves recorded messages forward
     * during replay.
     */
    @Override
    public void onProgressChanged(long time) {
        Log.i(TAG, "onProgressChanged:" + time);
        if (_replay_msg_Helper != null) { // 在这修改播放的时间
            _replay_msg_Helper.setCurrentTime(time);
        }

    }

    /**
     * 拖动回播
     */
    @Override
    public void onDragSeekbar(long time) {
        if (_videoController != null) {
            _videoController.seekToPos(time);
        }

        if (_replay_msg_Helper != null) {//在这修改播放的时间
            _replay_msg_Helper.resetPosition();
        }
    }



    @Override
    public void finish() {
        Log.i(TAG, "finish:");
    }

    /**
     * Lets the activity release the heart view while the controller still exists; it does nothing
     * after stopAll.
     */
    public void releaseLikeHeartView() {
        if (_clickHeartController != null) {
            _clickHeartController.releaseLikeHeartView();
        }
    }

    /**
     * Only stops the batching thread; the handler object stays referenced until stopAll.
     */
    public void clearChatMsg() {
        if(_roomMTChatHandler != null) {
            _roomMTChatHandler.stopHandleReqThread();
        }
    }

    /**
     * Does nothing once stopAll has cleared the contributor controller.
     */
    public void giftContributorToTop() {
        if (_giftContributorController != null) {
            _giftContributorController.scrollToTop();
        }
    }

    /**
     * StreamAnalytics is a single shared instance, so resetting it here and in gc means only one
     * room's stream data is kept at a time. A connect is reported as "publish" for type 0 and
     * "play" otherwise, and a bitrate change as "bitrate". Reports are skipped when the activity
     * is gone or finishing, or when no URL is returned.
     */
    private void initStreamStatics() {
        StreamAnalytics.getInstance().reset();
        StreamAnalytics.getInstance().setScreenInfo(ScreenUtils.getScreenInfo());
        StreamAnalytics.getInstance().setListener(new StreamAnalytics.StreamListener() {
            @Override
            public void onQueryStream(String url, int slap, int errorCode) {
                Logger.info(TAG, "onQueryStream,slap:%d,err:%d,url:%s", slap, errorCode, url);
            }

            @Override
            public void onConnectStream(String url, int duration) {
                if (_roomActivity == null || _roomActivity.isFinishing()) {
                    return;
                }
                String action = "play";
                if (LiveRoomViewController.this.type == 0) {
                    action = "publish";
                }
                String streamAnalyticsApiUrl = StreamAnalytics.getInstance().getStreamUrl("1.7.9", action);
                if (streamAnalyticsApiUrl != null) {
                    ApiClient.reportStream(streamAnalyticsApiUrl, true);
                }
                Logger.info(TAG, "onConnectStream:%s", streamAnalyticsApiUrl);
            }

            @Override
            public void onBitrateChanged(int lastBitrate, int newBitrate) {
                if (_roomActivity == null || _roomActivity.isFinishing()) {
                    return;
                }
                String streamAnalyticsApiUrl = StreamAnalytics.getInstance().getStreamUrl("1.7.9", "bitrate");
                if (streamAnalyticsApiUrl != null) {
                    ApiClient.reportStream(streamAnalyticsApiUrl, true);
                }
                Logger.info(TAG, "onBitrateChanged:%s", streamAnalyticsApiUrl);
            }

        });
    }

    /**
     * Does nothing once stopAll has cleared the gift receive controller.
     */
    public void releasePlayGiftSurfaceView() {
        if (_giftRecvController != null) {
            _giftRecvController.releaseGiftSurfaceView();
        }
    }


}
