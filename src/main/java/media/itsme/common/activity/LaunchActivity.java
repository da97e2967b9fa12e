/*
 * Launch screen that waits for an auto-login result and then routes to the main page or the login
 * page. onCreate marks the token as launched, goes fullscreen, registers on the event bus, tries
 * auto-login and posts _waitLoginRunnable after 2000 ms. The runnable goes to MainActivity once
 * event 401 has set _isLogin, posts itself again every 2000 ms while auto-login was started, and
 * otherwise goes to LoginActivity. Each resume saves a START statistics event, and onDestroy
 * removes any pending runnable and unregisters from the bus.
 */
package media.itsme.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import com.braletro.tookkit.log.Logger;
import com.vk.sdk.util.VKUtil;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import media.itsme.common.activity.base.ActivityBase;
import media.itsme.common.activity.home.MainActivity;
import media.itsme.common.activity.login.LoginActivity;
import media.itsme.common.api.ApiToken;
import media.itsme.common.AppResources;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.proto.ProtocolUtils;
import media.itsme.common.proto.message.StaticsProtobuf;
import media.itsme.common.utils.AppInfoUtils;
import media.itsme.common.utils.Analytics;
import media.itsme.common.utils.LoginController;

/**
 * Launch screen that routes to the main page or the login page.
 */
public class LaunchActivity extends ActivityBase{
	public static final String TAG = "LaunchActivity";
	
	/**
	 * Session id captured in onCreate; initLoginPageProtocolData subtracts it from the current
	 * session id to fill the "time" value.
	 */
	private long startTime = 0;
	private Map<String, String> protoMap = new HashMap<String, String>();
	/**
	 * Set to true only by event 401 and read by the runnable on its next run.
	 */
	private boolean _isLogin = false;
	private Handler _handler = new Handler();
	/**
	 * Copied from the auto-login result; nothing in this class clears it, so the runnable keeps
	 * posting itself until the login event arrives or the activity is destroyed.
	 */
	private boolean _shouldWaitLogin = false;
	
	/**
	 * Example: auto-login starts and event 401 arrives 3000 ms after onCreate; the run at 2000 ms
	 * posts again, and the run at 4000 ms sees _isLogin and opens MainActivity.
	 */
	private Runnable _waitLoginRunnable = new Runnable(){
		@Override
		public void run(){
			if(_isLogin){
				gotoMainActivity();
			}else {
				if(_shouldWaitLogin){
					Logger.log("LaunchActivity", "_waitLoginRunnable,_shouldWaitLogin");
					_handler.postDelayed(_waitLoginRunnable, 2000);
				}else {
					gotoLoginActivity();
				}
			}
			
		}
	}; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ApiToken.getInstance().setLaunched(true);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                WindowManager.LayoutParams.FLAG_FULLSCREEN);  

		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutRes.launch_layout);
		// Registered before tryAutoLogin, so a login event posted during auto-login reaches
		// onEventMainThread.
		EventBus.getDefault().register(this);

        boolean canAutoLogin = tryAutoLogin();
        _shouldWaitLogin = canAutoLogin; 

 		_handler.postDelayed(_waitLoginRunnable, 2000);

		String sign = AppInfoUtils.getAppSignatureHash(this);
		// The certificate fingerprint and signature hash are only logged.
		String fingerprint[] = VKUtil.getCertificateFingerprint(this, getPackageName());
        Log.d("Fingerprint", "vk fingerprint[0]=" + fingerprint[0]+";   sing=" + sign);
		Logger.log(TAG,"app sign: "+sign);

		Analytics.getInstance().track("Launch app");
		startTime = ProtocolUtils.getSessionId();

	}

	@Override
	protected void onResume() {
		super.onResume();

        initLoginPageProtocolData();

	}

	private void initLoginPageProtocolData() {
		// Runs on every resume, so each resume saves another START event carrying the current
		// session id minus the one captured in onCreate.
		protoMap.put("time", (ProtocolUtils.getSessionId() - startTime) + "");
		protoMap.put("from", "1");
		protoMap.put("result", "1");

		List<StaticsProtobuf.EventParameter> list = ProtocolUtils.parseEventParameter(protoMap);
		StaticsProtobuf.Event event = ProtocolUtils.getEvent(ProtocolUtils.getSessionId(), ProtocolUtils.START, ProtocolUtils.getSessionId(), list);

		ProtocolUtils.saveEventToEventsData(event);
	}

	private void gotoLoginActivity() {
		// Launch LoginActivity
		Logger.log(TAG, "gotoLoginActivity");
		Intent intent = new Intent();
		intent.setClass(LaunchActivity.this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	private void gotoMainActivity(){
		Logger.log(TAG,"gotoMainActivity");
        Intent intent = new Intent();
        intent.setClass(LaunchActivity.this, MainActivity.class);
        // With CLEAR_TOP, an existing MainActivity in the task has the activities above it
        // removed; finish then takes this launch screen off the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        LaunchActivity.this.startActivity(intent);
        finish();
	}

	public void onEventMainThread(BaseEvent event){
		switch(event.getType()){
		// 401: login success
		case 401:
			Logger.log(TAG,"EVENT_LOGIN_SUCCESS recv");
			_isLogin = true;
			break;
		default:
			break;
		}
	}

	private boolean tryAutoLogin(){
		return LoginController.getInstance().autoLogin();
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Removing the runnable stops a pending run from starting an activity after this one is
		// destroyed.
		_handler.removeCallbacks(_waitLoginRunnable);
		EventBus.getDefault().unregister(this);
	}
}
