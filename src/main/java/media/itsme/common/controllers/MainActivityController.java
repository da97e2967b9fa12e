/*
 * Drives the home screen. The constructor subscribes to EventBus and starts one-shot startup work:
 * a pending camera-permission prompt, a gold-reward dialog, hourly-throttled deposit and ranking
 * checks, and a delayed quick-speech fetch. Bus events route to the room or profile screens,
 * logout, permission dialogs or an IM login attempt. The IM SDK then reports back through onStatus
 * and onMessage, which turn gateway messages into notifications, stream protocol settings or
 * further bus events. _imLoginState guards against overlapping logins, and asynchronous callbacks
 * test _mainActivity for null so they do nothing after teardown.
 */
package media.itsme.common.controllers;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.braletro.tookkit.MainHandler;
import com.braletro.tookkit.json.JsonHelper;
import com.braletro.tookkit.log.Logger;
import com.torvanix.IBraleTro;
import com.torvanix.IBraleTroEvent;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import media.itsme.common.AppResources;
import media.itsme.common.TurtleApplication;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.event.EnterRoomEvent;
import media.itsme.common.activity.base.ControllerBase;
import media.itsme.common.activity.home.MainActivity;
import media.itsme.common.activity.login.LoginActivity;
import media.itsme.common.activity.me.UserInfoActivity;
import media.itsme.common.activity.room.RoomActivity;
import media.itsme.common.api.ApiClient;
import media.itsme.common.api.ApiToken;
import media.itsme.common.api.ApiUrlManager;
import media.itsme.common.config.BuildConfig;
import media.itsme.common.dialog.DialogScore;
import media.itsme.common.dialog.DialogTips;
import media.itsme.common.dialog.MergeDialogTips;
import media.itsme.common.model.LiveItemModel;
import media.itsme.common.model.OutPushMsgModel;
import media.itsme.common.model.UserInfoModel;
import media.itsme.common.playlist.GiftCache;
import media.itsme.common.playlist.PlaylistManager;
import media.itsme.common.proto.ProtocolClient;
import media.itsme.common.proto.ProtocolUtils;
import media.itsme.common.proto.message.StaticsProtobuf;
import media.itsme.common.streamrouter.StreamServerRouter;
import media.itsme.common.utils.LocationHelper;
import media.itsme.common.utils.NetworkUtils;
import media.itsme.common.utils.PrefsUtils;
import media.itsme.common.utils.ToastUtil;
import media.itsme.common.widget.view.FlyBirNotification;
import media.itsme.common.widget.view.notification.NotificationController;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home-screen controller. It registers on EventBus in the constructor, logs in to the IM gateway
 * through the BraleTro API, and runs hourly server checks. gc() must be called to unregister it and
 * release the activity.
 */
public class MainActivityController extends ControllerBase implements IBraleTroEvent {

	/**
	 * IM login states held in _imLoginState. Only LOGINED and LOGINING make tryConnectIM return
	 * early, so LOGINOUT and LOGIN_FAILED both allow a new attempt.
	 */
	private static final int STATE_LOGINED = 0;
	private static final int STATE_LOGINOUT = 1;
	private static final int STATE_LOGINING = 2;
	private static final int STATE_LOGIN_FAILED = 3;

	public final String TAG = "MainActivityController";

	/**
	 * Starts at construction time, so a login failure within the first minute does not reload the
	 * API addresses. onStatus advances it each time it issues a reload.
	 */
	private long _lastTryApiReload = System.currentTimeMillis();
	private int _imLoginState = STATE_LOGINOUT;
	private MainActivity _mainActivity;
	/**
	 * Static, so it outlives this controller. It is set when a room is entered, read by gateway
	 * type 12 and by the click report, and cleared in gc().
	 */
	public static LiveItemModel itemModel = null;
	private DialogTips dialogTips = null;
	private MergeDialogTips mergeDialogTips = null;
    private DialogTipsController dialogTipsController;
	/**
	 * Captured once in the constructor. Both hourly checks compare against it and save this same
	 * value as their last-check time, so a slow response still records the start time.
	 */
	private long _nowTime;
	/**
	 * Remaining attempts for the ranking check. Each error decrements it and nothing resets it, so
	 * one controller makes at most three requests: 3 to 2 retries, 2 to 1 retries, 1 to 0 stops.
	 */
	private int _rankFanAreaRepeatCount = 3;

	public MainActivityController(MainActivity activity) {
		super(activity);
		Logger.debug(TAG, "MainActivityController()");
		_mainActivity = activity;
		// 这里是注册在 Activity 中，所以必须在 gc() 里面进行反注册，否则会有内存泄漏
		EventBus.getDefault().register(this);
		_nowTime = System.currentTimeMillis();

		// These all read _mainActivity, so they must run after it is assigned above.
		checkLivePushDialog();
		checkDeposit();
		checRankFanArea();
		initQuickSpeechDatas();
		showMergeVersionGoldDialog();
	}

	/**
	 * 检查是否需要弹框推流开播
	 */
	private void checkLivePushDialog() {
		// The flag is cleared before the dialog is built, so the prompt appears at most once per
		// saved flag, even if building or showing the dialog throws.
		boolean isPush = (boolean) PrefsUtils.get(_mainActivity.getApplicationContext(), "LIVE_MODE_PUSH_LAST", false);
		Logger.debug(TAG,"checkLivePushDialog->"+isPush);

		if (isPush){
			try {
				PrefsUtils.put(_mainActivity.getApplicationContext(), "LIVE_MODE_PUSH_LAST", false);
				dialogTips = new DialogTips(_mainActivity);
				dialogTips.setContent(_mainActivity.getResources().getString(AppResources.StringRes.str_back_live_message));
				dialogTips.setPosBtnText(_mainActivity.getResources().getString(AppResources.StringRes.confirm));
				dialogTips.setPosCancelBtnText(_mainActivity.getResources().getString(AppResources.StringRes.global_cancel));
				dialogTips.setCancelable(true);
				dialogTips.setCanceledOnTouchOutside(true);
				// Yes requests camera permission and then closes the dialog. Both buttons dismiss,
				// and the dismiss listener below then clears the field.
				dialogTips.registerCallBack(new DialogTips.IDialogTipCallBack() {
					@Override
					public void clickYesButton() {
						if(_mainActivity != null) {
							_mainActivity.requestForCameraPermission();
						}

						if (dialogTips != null) {
							dialogTips.dismiss();
						}
					}
					@Override
					public void clickCancelButton() {
						if (dialogTips != null) {
							dialogTips.dismiss();
						}
					}
				});
				// Clears the field after any dismissal, including back press or an outside touch,
				// so gc() does not dismiss the dialog again.
				dialogTips.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						if (dialogTips != null) {
							dialogTips = null;
						}
					}
				});

				dialogTips.show();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 合并版送金币弹框
	 */
	private void showMergeVersionGoldDialog() {
		Logger.debug(TAG, "showMergeVersionGoldDialog getLoginGold="+ApiToken.getInstance().getLoginGold());
		// The reward amount stored on the token fills both the message text and the count view. A
		// value of zero or less shows nothing.
		if (ApiToken.getInstance().getLoginGold() > 0) {
			mergeDialogTips = new MergeDialogTips(_mainActivity);
			mergeDialogTips.setContent(_mainActivity.getResources().getString(AppResources.StringRes.home_alert_reward100, ApiToken.getInstance().getLoginGold()));
			mergeDialogTips.setPosBtnText(_mainActivity.getResources().getString(AppResources.StringRes.confirm));

			// The view is inflated with no parent and added under the message to display the gold
			// count.
			View view = LayoutInflater.from(_mainActivity.getApplicationContext()).inflate(AppResources.LayoutRes.layout_diamonds, null);
			TextView txt_gold_count = ((TextView) view.findViewById(AppResources.IdRes.txt_gold_count));
			txt_gold_count.setText(String.valueOf(ApiToken.getInstance().getLoginGold()));
			mergeDialogTips.addOtherViewBelowContent(view);
			mergeDialogTips.hideCancelBtn();
			mergeDialogTips.registerCallBack(new MergeDialogTips.IDialogTipCallBack() {
				@Override
				public void clickYesButton() {
					if (mergeDialogTips != null) {
						mergeDialogTips.dismiss();
					}
				}

				@Override
				public void clickCancelButton() {
					if (mergeDialogTips != null) {
						mergeDialogTips.dismiss();
					}
				}
			});
			mergeDialogTips.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					if (mergeDialogTips != null) {
						mergeDialogTips = null;
					}
				}
			});

			mergeDialogTips.show();
			// Reset to zero once shown, so a later controller does not show the same reward again.
			ApiToken.getInstance().setLoginGold(0);
		}
	}

	/**
	 * EventBus订阅消息
	 * 
	 * @param baseEvent
	 *            刷新页面事件
	 */
	public void onEventMainThread(BaseEvent baseEvent) {
		// Each case casts the param to a different type, so the sender must post the matching
		// model for that event type.
		switch (baseEvent.getType()) {
			case 201:
				if (!NetworkUtils.isNetworkConnected(_mainActivity
						.getApplicationContext())) {
					Logger.severe(TAG, "无网络!!!!");
					ToastUtil.showShort(_mainActivity.getApplicationContext(),
							AppResources.StringRes.network_no_avaliable);
				} else {
					itemModel = (LiveItemModel) baseEvent.getParam();
					Intent intent = new Intent(_mainActivity, RoomActivity.class);
					// Type 201 events are cast to EnterRoomEvent. type2 becomes the live mode,
					// from becomes the source module, and index becomes the camera id extra. count
					// is used only as the position in the click report.
					int room_type = ((EnterRoomEvent)baseEvent).type2;
					int pos = ((EnterRoomEvent)baseEvent).from;
					int position = ((EnterRoomEvent)baseEvent).count;
					int flag = ((EnterRoomEvent)baseEvent).index;
					intent.putExtra("LIVE_MODE_KEY", room_type);
					intent.putExtra("LIVE_FROM_KEY", pos);
					intent.putExtra("LIVE_CAMERA_ID_KEY", flag);
					// The model is passed as its string form, not as a serialized object.
					intent.putExtra("LiveItemModel", itemModel.toString());
					_mainActivity.startActivity(intent);
					_mainActivity.cancelCustormerToastTip();
					PlaylistManager.getInstance().syncCurrentIndex();
					//上报流量统计
					reportClickProtocolData(room_type,pos,position);

				}
				break;
			case 102:
				UserInfoModel user = (UserInfoModel) baseEvent.getParam();
				Intent userHome = new Intent(_mainActivity, UserInfoActivity.class);
				userHome.putExtra("UserInfoModel", user);
				_mainActivity.startActivity(userHome);
				break;
			// Any of these three event types triggers a login attempt. tryConnectIM itself ignores
			// calls while the user is logged in or logging in.
			case 1:
			case 3:
			case 401:
				tryConnectIM();
				break;
			case 104: {
				// The token is cleared before the login screen opens, and then the home screen
				// finishes.
				ApiToken.getInstance().logout();
				_mainActivity.startActivity(new Intent(_mainActivity, LoginActivity.class));
				_mainActivity.finish();
				break;
			}
			case 120:
				onNoPermission(baseEvent);
				break;
			case 121:
				Logger.debug(TAG, "EVENT_SHOW_SCORE");
				// The score dialog shows only in debug builds and closes itself after 5000 ms.
				if (BuildConfig.isDebug) {
					final DialogScore dialogScore = new DialogScore(_mainActivity, AppResources.StyleRes.dialog_exit);
					dialogScore.show();
					MainHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							dialogScore.dismiss();
						}
					}, 5000);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 无权限检测
	 */
	private void onNoPermission(BaseEvent baseEvent) {
		if (BuildConfig.isDebug) {
			Logger.debug(TAG, "EVENT_NO_PERMISSION_LIVE->getParam=" + baseEvent.getParam());
		}
		//显示无权限的提示
		if (dialogTipsController == null){
            dialogTipsController = new DialogTipsController(_mainActivity);
        }

        // Defaults to 1 when the event has no param. A non-null param must be an Integer.
        int type = 1;
        if (baseEvent.getParam() != null){
            type = (Integer) baseEvent.getParam();
        }
        dialogTipsController.showPermissionsDialogTips(_mainActivity, type, new DialogTips.IDialogTipCallBack() {
            @Override
            public void clickYesButton() {
                // Yes opens the system settings screen. Cancel does nothing.
                Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                _mainActivity.startActivity(intent);
            }

            @Override
            public void clickCancelButton() {
            }
        });
	}

	/**
	 * Starts a token login on the IM API only when every check below passes: not already logged in
	 * or logging in, the app service bound, API addresses loaded with an IM address, and a
	 * non-empty token. A failed check returns without changing the state, so a later event can
	 * retry.
	 */
	public void tryConnectIM() {
		if (_imLoginState == STATE_LOGINED || _imLoginState == STATE_LOGINING) {
			Logger.info(TAG, "tryConnectIM, logined or logining,ingore...");
			return;
		}
		if (!TurtleApplication.getInstance().isServiceBound()) {
			Logger.info(TAG, "tryConnectIM, app service not start...");
			return;
		}
		if (!ApiUrlManager.getInstance().isReady() || !ApiUrlManager.getInstance().hasImAddress()) {
			Logger.info(TAG, "tryConnectIM, ApiUrls not ready...");
			return;
		}
		Logger.info(TAG, "im begin loginByToken");
		String token = ApiToken.getToken();
		if (TextUtils.isEmpty(token)) {
			Logger.info(TAG, "tryConnectIM, token not ready...");
			return;
		}
		// Set before calling the SDK so that events arriving during the login are ignored.
		// onStatus later moves it on.
		_imLoginState = STATE_LOGINING;
		IBraleTro api = TurtleApplication.getInstance().getBraleTro();
		ApiUrlManager.ApiAddress addr = ApiUrlManager.getInstance().getImAddress();
		// With no address, the API keeps whatever host and port it already had.
		if (addr != null) {
			api.setAddr(addr.host, addr.port);
		}
		// Registering this controller routes status and message callbacks back to onStatus and
		// onMessage.
		api.setEvent(this);
		api.loginByToken(token);
	}

	/**
	 * Dispatches a gateway payload by its numeric type and ignores unknown types. Case 2 has no
	 * catch of its own, so its exceptions are caught in onMessage.
	 */
	private void onGatewayMessage(int type, String data) {
		switch (type) {
			case 2: {
				Logger.info(TAG, "TYPE_BROAD_CAST; " + data);
				NotificationController notifycontrol = new NotificationController(
						_mainActivity);
				notifycontrol.onGatewayMessage(type, data);
				break;
			}
			case 11: {
				Logger.info(TAG, "TYPE_BROAD_CAST; " + data);
				try {
					// The payload holds a live item plus action and text. Action 0 calls
					// notifyBroadCastMessage, 1 calls notifyBroadCast, and other values show
					// nothing. Items that fail to parse are skipped.
					JSONObject obj = new JSONObject(data);
					LiveItemModel liveModel = LiveItemModel.fromJson(obj);
					if (liveModel != null) {
						int action = obj.getInt("action");
						String txt = obj.getString("text");

						FlyBirNotification fbn = new FlyBirNotification(_mainActivity);
						if (action == 0) {
							fbn.notifyBroadCastMessage(liveModel, txt);
						} else if (action == 1) {
							fbn.notifyBroadCast(liveModel, txt);
						}
					}
				} catch (Exception e) {
					Logger.error(TAG, "onMessage", e);
				}
				break;
			}
			case 3: {
				if (data != null) {
					JSONObject obj;
					try {
						obj = new JSONObject(data);
						int bid = obj.getInt("uid");
						// Applies only when uid is this user's id or -1. Otherwise this break
						// leaves the switch without changing anything.
						if (bid != ApiToken.getUserInfo().id && bid != -1) {
							break;
						}
						JSONArray arr = obj.getJSONArray("proto");
						// An empty proto array leaves the current protocols unchanged.
						if (arr.length() > 0) {
							String[] protocols = new String[arr.length()];
							for (int i = 0; i < arr.length(); i++) {
								protocols[i] = arr.getString(i);
							}
							StreamServerRouter.getInstance().setProtocols(protocols);
						}
					} catch (Exception e) {
						Logger.error(TAG, "onGatewayMessage->TYPE_FORCE_PLAY_PROTOCOL", e);
					}
				}
				break;
			}
			case 12: {
				Logger.info(TAG, "TYPE_BROAD_CAST; " + data);
				try {
					// Forwarded as event type 38 with the text, but only while a room model is
					// set.
					if (itemModel != null) {
						JSONObject jsonObject = new JSONObject(data);
						String text = jsonObject.getString("text");
						EventBus.getDefault().post(new BaseEvent(38,text));
					}else {
						Logger.info(TAG, "没有人在开播....");
					}

				} catch (Exception e) {
					Logger.error(TAG, "onMessage", e);
				}
				break;
			}
		}
	}

	@Override
	public void onStatus(int status) {
		Logger.info(TAG, "onStatus:%d", status);
		// Status 100 marks the login done. Status 206 asks for the window permission and leaves
		// the login state as it is. Any other value counts as a failure.
		if (100 == status) {
			_imLoginState = STATE_LOGINED;
		} else if(206 == status){
			if(_mainActivity != null) {
				_mainActivity.requestForWindowPermission();
			}
		}else {
			_imLoginState = STATE_LOGIN_FAILED;
			// 登录失败时，最多每分钟重新加载一次接口地址
			if (System.currentTimeMillis() - _lastTryApiReload > 60 * 1000) {
				ApiUrlManager.getInstance().reload();
				_lastTryApiReload = System.currentTimeMillis();
			}
		}

	}

	@Override
	public void onMessage(String message) {
		Logger.info(TAG, "onMessage:%s", message);
		if (message != null) {
			// Messages that do not parse into the outer model are dropped with a warning. The
			// inner msg string becomes the payload for its type.
			OutPushMsgModel model = JsonHelper.objectFromJsonString(message, OutPushMsgModel.class);
			if (model == null) {
				Logger.warn(TAG, "onMessage,MessageOnModel null");
				return;
			}
			
			int type = model.getType();
			String msg = model.getMsg();
			
			try {
				// Catching here stops a bad payload in one handler from escaping into the SDK
				// callback.
				onGatewayMessage(type, msg);
			} catch (Exception e) {
				Logger.error(TAG, "onMessage", e);
			}
		}
		
		
	}

	@Override
	public void onSDKLog(String log) {
		Logger.info(TAG, "onSDKLog:%s", log);
	}
	
	
	@Override
	public void gc() {
		Logger.debug(TAG, "gc");
		EventBus.getDefault().unregister(this);	//反注册
		// Leaves the IM session before the activity reference is dropped.
		IBraleTro api = TurtleApplication.getInstance().getBraleTro();
		if (api != null) {
			api.leave();
		}
		// Frees Glide's in-memory image cache.
		Glide.get(TurtleApplication.getInstance().getApplicationContext()).clearMemory();
		
		if (dialogTips != null) {
			dialogTips.dismiss();
			dialogTips = null;
		}
		
		try {
			// Cancels all of this app's notifications. A failure is only printed, so the rest of
			// the teardown still runs.
			NotificationManager manager = (NotificationManager) _mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancelAll();
		}catch (Exception e){
			e.printStackTrace();
		}

		// API responses that arrive after this point see a null activity and skip their work.
		_mainActivity = null;
		itemModel = null;
		ApiToken.getInstance().setMainActive(false);
	}

	/**
	 * 直播广场点击事件统计上报
	 */
	private void reportClickProtocolData(int type, int from, int position) {
		try {
			Logger.debug(TAG,"reportClickProtocolData type="+type+" from="+from+"; position="+position);
			// Skips the report when no room model is set or the controller has been released.
			if (itemModel == null || _mainActivity == null) {
				return;
			}
			Map<String, String> params = new HashMap<String, String>();
			params.put("net", NetworkUtils.getNetworkType(TurtleApplication.getInstance().getApplicationContext()) + "");//网络
			// Live mode 2 reports broadcast_type 0, and every other mode reports 1.
			params.put("broadcast_type", "0");//直播类型
			if (type != 2){
				params.put("broadcast_type", "1");
			}
			params.put("module_id", from + "");//模块
			params.put("position_id", position + "");//位置
			params.put("broadcast_id", itemModel.id + "");//直播id
			params.put("host_id", itemModel.liveCreator.id + "");//开播者id
			params.put("people", itemModel.online_users + "");//在线人数
			params.put("location", LocationHelper.getInstance().getLocation() + "");//地理位置

			// Wraps the params into one click event tied to the activity's session id and a
			// protocol session id, then posts it with no callback.
			StaticsProtobuf.EventsData eventsData = ProtocolUtils.getEventsData(ProtocolUtils.getEvent(_mainActivity._sessionId, ProtocolUtils.CLICK_BROADCAST, ProtocolUtils.getSessionId(), ProtocolUtils.parseEventParameter(params)));

			ProtocolClient.sendPostRequest(ProtocolClient.EVENTS_DATA, eventsData, null);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 检测是否要开启第三方充值入口
	 */
	private void checkDeposit() {
		if (_mainActivity == null || _mainActivity.isFinishing()){
			return;
		}
		//上次保存的第三方充值入口检测时间
		long localCheckTime = (long) PrefsUtils.get(_mainActivity.getApplicationContext(), "KEY_RECHARGE_CHECK_DEPOSIT_LAST_TIME", 0L);
		Log.i("checkTime","上次保存的第三方充值入口检测时间："+ localCheckTime);
		String channelName = TurtleApplication.getInstance().getChannelName();

		// Runs only for the channel whose name equals the googlepay string resource.
		if (channelName.equals(_mainActivity.getResources().getString(AppResources.StringRes.googlepay))) {// 仅 googlepay 渠道检测
			// The limit is 3,600,000 ms. A saved time 3,000,000 ms before _nowTime sends no
			// request, and one 3,700,000 ms before sends one.
			if (_nowTime - localCheckTime > (60 * 60 * 1000)) {//每小时check一次，
				Map<String, String> params = new HashMap<>();
				params.put("platform", "android");
				params.put("app", _mainActivity.getPackageName());
				ApiClient.checkDeposit(params, new ApiClient.ApiCallback() {
					@Override
					public void onResponse(JSONObject response) {
						if (BuildConfig.isDebug) {
							Logger.debug(TAG, "checkDeposit->" + response);
						}
						if (_mainActivity != null && !_mainActivity.isFinishing() && response != null) {
							// Only a zero dm_error stores the access flag and the check time. An
							// error keeps the old time, so the next start checks again.
							int error = response.optInt("dm_error", 0);
							if (error == 0) {
								int status = response.optInt("access", 0);
								//本地存储第三方充值通道入口检测结果
								PrefsUtils.put(_mainActivity.getApplicationContext(), "KEY_RECHARGE_CHECK_DEPOSIT_VALUE", status);
								//本地存储第三方充值通道入口检测时间
								PrefsUtils.put(_mainActivity.getApplicationContext(), "KEY_RECHARGE_CHECK_DEPOSIT_LAST_TIME", _nowTime);
								Log.i("checkTime","本次保存的第三方充值入口检测时间："+ _nowTime);
							}
						}

					}
					@Override
					public void onErrorResponse(int httpCode, String errorCode) {
					}
				});

			}
		}
	}

	/**
	 * 检测是否要开启排行榜
	 */
	private void checRankFanArea() {
		if (_mainActivity == null || _mainActivity.isFinishing()){
			return;
		}
		//本地保存的 上次检测时间
		long localCheckTime = (long) PrefsUtils.get(_mainActivity.getApplicationContext(), "KEY_TOP_LIST_LAST_TIME", 0L);
		Log.i("checkTime", "上次保存的榜单入口检测时间：" + localCheckTime);
		// A saved time of 0, meaning never checked, always passes this one-hour test.
		if (_nowTime - localCheckTime > (60 * 60 * 1000)) {//每小时check一次，
			ApiClient.getTopListStatus(new ApiClient.ApiCallback() {
				@Override
				public void onResponse(JSONObject response) {

					if (BuildConfig.isDebug) {
						Logger.debug(TAG, "checRrankFanArea->" + response);
					}
					if (_mainActivity != null && !_mainActivity.isFinishing() && response != null) {
						int error = response.optInt("dm_error", 0);
						// Any non-zero dm_error turns the ranking entry off. Either way the time
						// is saved, so the next check waits an hour.
						if (error == 0) {
							PrefsUtils.put(TurtleApplication.getInstance(), "KEY_TOP_LIST_OPEN", true);
							_mainActivity.setToprankViewVisibility(true);
						}else {
							PrefsUtils.put(TurtleApplication.getInstance(), "KEY_TOP_LIST_OPEN", false);
							_mainActivity.setToprankViewVisibility(false);
						}
						//本地存储 榜单控制接口检测时间
						PrefsUtils.put(TurtleApplication.getInstance(), "KEY_TOP_LIST_LAST_TIME", _nowTime);
						Log.i("checkTime", "本次保存的榜单入口检测时间：" + _nowTime);
					}
				}
				@Override
				public void onErrorResponse(int httpCode, String errorCode) {
					//失败了检测三次
					_rankFanAreaRepeatCount--;
					if (_rankFanAreaRepeatCount > 0){
						checRankFanArea();
					}
				}
			});
		}
	}

	/**
	 * 延迟加载快捷发言数据到本地
	 */
	private void initQuickSpeechDatas() {
		// Runs 1000 ms after construction, with no check on whether the activity is still alive.
		MainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Map maps = new HashMap();
				ApiClient.getQuickSpeech(maps, new ApiClient.ApiCallback() {

					@Override
					public void onResponse(JSONObject response) {
						if (BuildConfig.isDebug) {
							Logger.debug(TAG, "initQuickSpeechDatas response=" + response);
						}
						// Only a dm_error of 0 replaces the cached JSON. A missing field reads as
						// -1 and is ignored.
						int errorCode = response.optInt("dm_error", -1);
						if (errorCode == 0) {
							GiftCache.jsonThree = response;
						}
					}

					@Override
					public void onErrorResponse(int httpCode, String errorCode) {
					}
				});


			}
		}, 1000);
		
	}

}
