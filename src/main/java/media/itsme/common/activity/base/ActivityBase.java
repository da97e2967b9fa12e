/*
 * Base activity for the app's screens. It sends a screen-view hit and records a start time on
 * creation, and on resume it finishes any screen outside the login and launch set while the API
 * token is empty. setContentView gates subclass setup: onInitActivity runs only after a normal
 * launch, otherwise control moves to LaunchActivity. Child controllers added through
 * addActivityController are released in onDestroy, together with the EventBus registration and any
 * pending custom toast. Permission requests keep a single PermissionRequester, which
 * onRequestPermissionsResult consults before falling back to the superclass.
 */
package media.itsme.common.activity.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import media.itsme.common.event.BaseEvent;
import media.itsme.common.activity.LaunchActivity;
import media.itsme.common.activity.room.CreateLiveRoomActivity;
import media.itsme.common.api.ApiToken;
import media.itsme.common.AppResources;
import media.itsme.common.config.BuildConfig;
import media.itsme.common.controllers.DialogTipsController;
import media.itsme.common.dialog.DialogTips;
import media.itsme.common.proto.ProtocolClient;
import media.itsme.common.proto.ProtocolUtils;
import media.itsme.common.proto.message.ProtocolBehavior;
import media.itsme.common.proto.message.StaticsProtobuf;
import media.itsme.common.utils.AnalyticsTracker;
import media.itsme.common.utils.Analytics;
import media.itsme.common.utils.GiftDownloader;
import media.itsme.common.utils.PermissionRequester;
import media.itsme.common.utils.PopupWindowUtil;
import media.itsme.common.utils.ScreenUtils;
import media.itsme.common.utils.ToastUtil;
import com.braletro.tookkit.MainHandler;
import com.braletro.tookkit.log.Logger;

public abstract class ActivityBase extends AppCompatActivity{
	public final static String TAG = "ActivityBase";

	//子controllers
	protected List<ControllerBase> _activityControllers;




	/**
	 * onResume compares these suffixes with endsWith against the fully qualified class name. A
	 * subclass can reassign them because they are protected and not final.
	 */
	protected String ignore_LaunchActivity = "LaunchActivity";
	protected String ignore_LoginByEmailActivity = "LoginByEmailActivity";
	protected String ignore_LoginActivity = "LoginActivity";
	protected String ignore_SignUpActivity = "SignUpActivity";
	protected String ignore_WebViewActivity = "WebViewActivity";
	protected String ignore_ForgetPassActivity = "ForgetPassActivity";
	protected String ignore_ResetPassActivity = "ResetPassActivity";

	/**
	 * Set only while a request is pending. Each callback nulls it, so later permission results go
	 * straight to the superclass.
	 */
	private PermissionRequester mPermisionRequest;
	private DialogTipsController _dialogTipsController;

	//Toasttip
	private ToastUtil.ToastTimerTask _toastTask;

	/**
	 * Epoch milliseconds from System.currentTimeMillis, set in onCreate and onDestroy.
	 */
	protected long _startStatisticsTime = 0;
	protected long _endStatisticsTime = 0;

	protected long _startWatchTime = 0;
	protected long _endWatchTime = 0;
	/**
	 * A new Timer is created for each custom toast. cancelCustormerToastTip cancels it and clears
	 * it.
	 */
	private Timer _timer = null;
	public long _sessionId = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.info(TAG, "onCreate," +this.getClass().getName());
		ScreenUtils.init(getWindowManager());


		// This runs right after super.onCreate, before a subclass's own onCreate body continues.
		// An overriding getScreenName must therefore not depend on state that the subclass sets
		// later in onCreate.
		sendScreenHit();

		_startStatisticsTime = System.currentTimeMillis();
	}

	@Override
	protected void onResume() {
		super.onResume();

		String activityName = this.getClass().getName();
		Logger.info(TAG, "onResume->"+activityName);

		// token为空，并且非主要Activity，则关闭页面
		if(TextUtils.isEmpty(ApiToken.getToken())){
			// For example, "media.itsme.common.activity.LaunchActivity" ends with
			// "LaunchActivity", so that screen stays open without a token. Any other name is
			// finished.
			if(!activityName.endsWith(ignore_LaunchActivity) &&
					!activityName.endsWith(ignore_LoginByEmailActivity) &&
					!activityName.endsWith(ignore_LoginActivity) &&
					!activityName.endsWith(ignore_SignUpActivity) &&
					!activityName.endsWith(ignore_WebViewActivity) &&
					!activityName.endsWith(ignore_ForgetPassActivity) &&
					!activityName.endsWith(ignore_ResetPassActivity)){
				finish();
			}
		}

	}

	@Override
	protected void onDestroy() {

		// super.onDestroy runs first and the cleanup follows. Exceptions are printed, and an
		// OutOfMemoryError only triggers System.gc.
		try {
			super.onDestroy();

			_endStatisticsTime = System.currentTimeMillis();




			if (this._activityControllers != null) {
				for (int i = 0; i < this._activityControllers.size(); i++) {
					// Each child is released with internal_gc. The list is then cleared and set to
					// null, so a later addActivityController starts a fresh list.
					ControllerBase child = (ControllerBase)this._activityControllers.get(i);
					child.internal_gc();
				}

				this._activityControllers.clear(); // 释放内纯
				this._activityControllers = null;
			}
			unregisterEventBus();

			Analytics.getInstance().flush();

		}catch (Exception e){
			e.printStackTrace();
		}catch (OutOfMemoryError e1){
			System.gc();
		}
		// This sits outside the try, so the toast and timer are cancelled even if the cleanup
		// above threw.
		cancelCustormerToastTip();

	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);

		// When the launch was not normal, onInitActivity is skipped and the activity finishes
		// after starting LaunchActivity. Subclass setup placed in onInitActivity therefore never
		// runs in that case.
		boolean  normalLaunch = ApiToken.getInstance().isNormalLaunch();
		if(normalLaunch) {
			// 初化化要初始时的内容
			onInitActivity();
		}else{
			Logger.warn(TAG, "[%s]should goto lanuch activity",getClass().getName());
			gotoLaunchActivity();
		}
	}


	/**
	 * 子类如需要初始化，需重写本函数
	 *
	 */
	protected void onInitActivity()
	{
		Logger.debug(TAG, "onInitActivity");
	}

	/**
	 * This flag makes repeated register and unregister calls harmless, so EventBus never sees a
	 * duplicate registration or the removal of a non-subscriber.
	 */
	protected Boolean isRegisterEventBus = false;
	/**
	 * 注册eventbus
	 */
	protected void registerEventBus(){
		if(!isRegisterEventBus){
			isRegisterEventBus = true;
			EventBus.getDefault().register(this);
		}
	}

	/**
	 * 取消注册eventbus
	 */
	protected void unregisterEventBus(){
		if(isRegisterEventBus){
			EventBus.getDefault().unregister(this);
			isRegisterEventBus = false;
		}
	}

	/**
	 * The handler looks the method up by name on each click. getMethod finds only public methods,
	 * inherited ones included, that take a single View. For example, connnectUI(id, "onSend")
	 * calls public void onSend(View v). A missing view or a failing lookup is logged and never
	 * thrown.
	 */
	protected void connnectUI(int viewId, final  String methodName) {
		View view = findViewById(viewId);
		if(view == null)
		{
			Log.e(TAG, "connnectUI["+methodName+"] failed");
		}
		else
		{

			view.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					try {
						Class<?> obj = ActivityBase.this.getClass();
						Method method = obj.getMethod(methodName, View.class);
						method.invoke(ActivityBase.this, v);
					} catch (Exception e) {
						Logger.error(TAG, methodName, e);
					}
				}
			});
		}
	}




	/**
	 * This is an unchecked cast, so a wrong target type fails with ClassCastException where the
	 * caller uses the result.
	 */
	protected <T> T viewById(int viewId) {
		return (T) findViewById(viewId);
	}


	protected void hideKeyboard()
	{

		// The keyboard is hidden only when some view has focus, because the window token comes
		// from that view.
		View vv = getCurrentFocus();
		if (vv != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(vv.getWindowToken(), 0);
		}
	}




	/**
	 * 添加全局的子Contoller<br/>
	 * 设计思想:当页面更复杂时，把页面内的功能与关联view排除出来，成为一个子Controller, 利于解耦<br/>
	 * 触发时机: 子Contoller相关的指针指向释放前，一定要传给Activity并由Activity进行回收<br/>
	 * @param child
	 */
	protected void addActivityController(ControllerBase child) {
		if (_activityControllers == null) {
			_activityControllers = new ArrayList<>();
		}
		_activityControllers.add(child);
	}

	/**
	 * Matches by identity (==). Only the first match is removed and released, and a child that is
	 * not in the list is ignored.
	 */
	protected void removeActivityController(ControllerBase child) {
		if (_activityControllers != null) {
			for (int i = 0; i < this._activityControllers.size(); i++) {
				if (_activityControllers.get(i) == child) {
					_activityControllers.remove(i);
					child.internal_gc();
					return;
				}
			}
		}
	}


    public void requestForCameraPermission()
    {
        mPermisionRequest = new PermissionRequester();
        // Camera and audio are requested together. CreateLiveRoomActivity opens only when the
        // request is granted, and the requester is cleared either way.
        mPermisionRequest.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA,android.Manifest.permission.RECORD_AUDIO}, new PermissionRequester.PermissionCallback() {
            @Override
            public void onPermissionRequest(boolean grantPerm) {
                if(grantPerm) {
                    Intent intent = new Intent(ActivityBase.this, CreateLiveRoomActivity.class);
                    ActivityBase.this.startActivity(intent);
                }
                mPermisionRequest = null;
            }
        });

    }

	public void requestForSDCardPermission()
	{
		mPermisionRequest = new PermissionRequester();
		mPermisionRequest.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionRequester.PermissionCallback() {
			@Override
			public void onPermissionRequest(boolean grantPerm) {
				if(grantPerm) {
					// setInApp is called before loadGiftData, and only after storage access is
					// granted.
					GiftDownloader.getInstance().setInApp(true);
					GiftDownloader.getInstance().loadGiftData();
				}
				mPermisionRequest = null;
			}
		});

	}

	public void requestForWindowPermission()
	{
		mPermisionRequest = new PermissionRequester();
		mPermisionRequest.requestPermissions(this, new String[]{android.Manifest.permission.SYSTEM_ALERT_WINDOW}, new PermissionRequester.PermissionCallback() {
			@Override
			public void onPermissionRequest(boolean grantPerm) {
				// A granted request shows the popup version of the tick-off notice, and a denied
				// one falls back to the dialog. Both confirm buttons log out the same way.
				if(grantPerm) {
					showWindowTickOff();
				}else{
					showDialogTickOff();
				}
				mPermisionRequest = null;
			}
		});

	}
	/**
	 * The default returns null, so sendScreenHit sends nothing unless a subclass overrides this.
	 */
	protected String getScreenName(){return null;}

	protected void sendScreenHit()
	{
		String title = getScreenName();

		if(!TextUtils.isEmpty(title)){
			AnalyticsTracker.getInstance().sendScreenView(title);
		}
	}

	 protected void gotoLaunchActivity(){
		 Logger.debug(TAG,"goto launch activity..");
		 Intent intent = new Intent();
		 intent.setClass(this, LaunchActivity.class);
		 // With FLAG_ACTIVITY_CLEAR_TOP, if LaunchActivity is already in the task, the activities
		 // above it are removed. This activity also finishes itself.
		 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		 startActivity(intent);
		 finish();
	 }

	@Override
	public void onRequestPermissionsResult(int requestCode,
										String[] permissions,
										int[] grantResults) {
		if(mPermisionRequest != null)
		{
			// A false return means the requester did not handle this result, so it goes to the
			// superclass.
			if(!mPermisionRequest.onRequestPermissionsResult(requestCode,permissions,grantResults))
			{
				super.onRequestPermissionsResult(requestCode,permissions,grantResults);
			}
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}


	public void showWindowTickOff(){
		Logger.info(TAG, "showWindowTickOff");
		PopupWindowUtil.show(this, getResources().getString(AppResources.StringRes.tick_off), false,
				new PopupWindowUtil.PopupCallback() {
					@Override
					public void clickConfirmButton() {
						// Clears the app token and the Facebook login session, then posts events
						// 118 and 104 in that order.
						ApiToken.getInstance().logout();
						LoginManager.getInstance().logOut();
						EventBus.getDefault().post(new BaseEvent(118));
						EventBus.getDefault().post(new BaseEvent(104));
					}

					@Override
					public void clickCancelButton() {

					}
				});

	}

	public void showDialogTickOff(){
		Logger.info(TAG, "showDialogTickOff");
		// The dialog controller is created lazily on first use and reused after that.
		if(_dialogTipsController == null){
			_dialogTipsController = new DialogTipsController(this);
		}

		_dialogTipsController.showTickOffDialog(this, getResources().getString(AppResources.StringRes.tick_off), new DialogTips.IDialogTipCallBack() {
			@Override
			public void clickYesButton() {
				ApiToken.getInstance().logout();
				LoginManager.getInstance().logOut();
				EventBus.getDefault().post(new BaseEvent(118));
				EventBus.getDefault().post(new BaseEvent(104));
			}

			@Override
			public void clickCancelButton() {

			}
		});
	}


	public void createCustormerToastTip(String message, int gravity, int xOffset, int yOffset, final int delay, int showTime){
		if(_toastTask != null){
			_toastTask.cancel();
		}
		// Inflates the tip layout, sets the message text, then hands the view to the View
		// overload.
		View view = LayoutInflater.from(getApplicationContext()).inflate(AppResources.LayoutRes.tips_toast_layout,null,false);
		TextView txt_message = (TextView)view.findViewById(AppResources.IdRes.txt_message);
		txt_message.setText(message);
		createCustormerToastTip(view,gravity,xOffset,yOffset,delay,showTime);

	}



	public void createCustormerToastTip(View view, int gravity, int xOffset, int yOffset, final int delay, int showTime){

		// Any pending tip is cancelled first, so at most one task is held in _toastTask.
		if(_toastTask != null){
			_toastTask.cancel();
		}

		Toast toast = ToastUtil.createEmptyToast(getApplicationContext());
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setGravity(gravity, xOffset, yOffset);


		// The task shows the toast for showTime. The Timer starts it after delay milliseconds.
		_toastTask = new ToastUtil.ToastTimerTask(toast,showTime);

		_timer = new Timer();
		MainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// Checking both fields matters because cancelCustormerToastTip may null them
					// before this posted Runnable runs.
					if(_timer!= null && _toastTask != null){
						_timer.schedule(_toastTask, delay);
					}
				}catch (Exception e){
					e.printStackTrace();
				}

			}
		});
		//监听点击事件
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the toast view cancels whichever task is stored in _toastTask at that
				// moment.
				_toastTask.cancel();
			}
		});
	}

	public  void cancelCustormerToastTip(){
		if(_timer != null){
			_timer.cancel();
		}

		if(_toastTask != null) {
			_toastTask.cancel();
		}
		// Both fields are cleared so that a later call, or the posted scheduling Runnable, sees no
		// timer.
		_timer = null;
		_toastTask = null;
	}


	//post Protocol statistics
	public void postProtocolData(){

		try {
			// The behavior map and the page-show map are each sent as a single event keyed by the
			// session id. The cached events data and each cached user action are then posted
			// separately. Any exception stops the remaining sends without being reported.
			if(ProtocolBehavior.getBehaviorMap()!= null && !ProtocolBehavior.getBehaviorMap().isEmpty()) {
				StaticsProtobuf.Event event = ProtocolUtils.getEvent(ProtocolUtils.getSessionId(), ProtocolBehavior.EVENT_BEHAVIOR, ProtocolUtils.getSessionId()
						, ProtocolUtils.parseEventParameterFromMap(ProtocolBehavior.getBehaviorMap()));
				ProtocolClient.sendPostRequest(ProtocolClient.EVENTS_DATA, ProtocolUtils.getEventsData(event), null);
			}

			if(ProtocolBehavior.getPageShowMap()!= null && !ProtocolBehavior.getPageShowMap().isEmpty()){
				StaticsProtobuf.Event  event = ProtocolUtils.getEvent(ProtocolUtils.getSessionId(), ProtocolBehavior.EVENT_PAGE_SHOW,ProtocolUtils.getSessionId()
						, ProtocolUtils.parseEventParameterFromMap(ProtocolBehavior.getPageShowMap()));
				ProtocolClient.sendPostRequest(ProtocolClient.EVENTS_DATA, ProtocolUtils.getEventsData(event), null);
			}



			StaticsProtobuf.EventsData eventsData = ProtocolUtils.getEventsDataCache();

			// The payloads are logged only in debug builds.
			if(BuildConfig.isDebug) {
				Logger.info(TAG, "postProtocolData->eventsData=" + eventsData);
			}
			if(eventsData != null) {
				ProtocolClient.sendPostRequest(ProtocolClient.EVENTS_DATA, eventsData, null);
			}

			List<StaticsProtobuf.UserActionData> datas = ProtocolUtils.getUserActionDatasCache();
			if(BuildConfig.isDebug) {
				Logger.info(TAG, "postProtocolData->UserActionData=" + datas);
			}
			if(datas != null && !datas.isEmpty()){
				for (StaticsProtobuf.UserActionData data : datas) {
					ProtocolClient.sendPostRequest(ProtocolClient.USER_ACTION_DATA, data, null);
				}
			}

		}catch (Exception e){

		}

	}
}
