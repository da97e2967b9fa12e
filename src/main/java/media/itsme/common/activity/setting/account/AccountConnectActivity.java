/*
 * Hosts the account connection screen: a list fragment backed by AccountAdapter, plus an EventBus
 * handler that starts platform logins, shows progress and toasts, and records statistics. onCreate
 * builds the fragment and adapter before registering for events, so the adapter already exists
 * when a success event calls update on it. Each login-start event sets startTime and a stats type.
 * The later success or failure event sends type, result and elapsed value through
 * saveConnectProto, under the sessionId read at creation. Platform results arriving in
 * onActivityResult are handed to LoginController, and onDestroy detaches the adapter and
 * unregisters from the bus.
 */
package media.itsme.common.activity.setting.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import media.itsme.common.AppResources;
import media.itsme.common.activity.base.SlidingBaseUIActivity;
import media.itsme.common.adapter.AccountAdapter;
import media.itsme.common.decoration.SecondaryDecoration;
import media.itsme.common.dialog.account.IProgressConnect;
import media.itsme.common.dialog.account.ProgressConnect;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.fragment.user.SimpleListFragment;
import media.itsme.common.platformauth.PlatformTokenHandler;
import media.itsme.common.proto.ProtocolUtils;
import media.itsme.common.proto.message.ProtocolBehavior;
import media.itsme.common.utils.LoginController;
import media.itsme.common.utils.ToastUtil;
import com.braletro.tookkit.log.Logger;

public class AccountConnectActivity extends SlidingBaseUIActivity implements
		View.OnClickListener {

	private IProgressConnect _progress;
	private AccountAdapter _adapter;

	// 用于协议统计
	private long startTime = 0;
	/**
	 * Read once in onCreate, and every stats record sent from this screen is filed under it.
	 */
	private long sessionId = 0;
	/**
	 * Which path started the current attempt: 1 for 705 (Facebook), 2 for 706 (VK), 3 for 702, 4
	 * for 707 (Twitter); it stays 0 if a result event arrives with no start event before it.
	 */
	private int type = 0;
	/**
	 * Defaults to "1" and is replaced only by the failure event's parameter text.
	 */
	private String result = "1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutRes.layout_activity_simplefragment_list);
		_progress = new ProgressConnect(this);
		sessionId = ProtocolUtils.getSessionId();
		initFragment();
		initListern();
		registerEventBus();
		ProtocolBehavior.addPageShow(ProtocolBehavior.PAGE_CONNECT_ACCOUNT_SHOW);
	}

	private void initListern() {
		findViewById(AppResources.IdRes.back).setOnClickListener(this);
	}

	// Handles the account connecting events by their type code
	public void onEventMainThread(BaseEvent event) {
		// Codes not tested below fall through every branch and are ignored.
		int eventType = event.getType();
		// 702 shows loading, starts stat timing with type 3 and toasts the parameter; the cast
		// means the poster must send a String, or a ClassCastException is thrown.
		if (eventType == 702) {
			_progress.loading(AppResources.StringRes.loading_text);
			startTime = ProtocolUtils.getSessionId();
			type = 3;
			ToastUtil.showShort(this, (String) event.getParam());
		} else if (eventType == 703) {
			_progress.success();
			// On 703 the bound account list is refreshed from the server, stats are recorded, and
			// BaseEvent(103) is posted for other subscribers.
			_adapter.update();
			saveConnectProto();
			Logger.log("SlidingBaseUIActivity", "EVENT_ACCOUNT_CONNECTING_SUCCEED onEventMainThread = " + event.getParam());
			EventBus.getDefault().post(new BaseEvent(103));

		} else if (eventType == 704) {
			_progress.fail();
			// The failure parameter becomes both the stats result and the long toast text; a null
			// parameter gives the text "null".
			result =  "" + event.getParam();
			saveConnectProto();
			ToastUtil.showLong(this, result);
			Logger.log("SlidingBaseUIActivity", "EVENT_ACCOUNT_CONNECTING_FAIL onEventMainThread = " + event.getParam());
		} else if (705 == eventType) {
			startTime = ProtocolUtils.getSessionId();
			type = 1;
			_progress.loading(AppResources.StringRes.loading_text);
			// Each platform branch installs a new PlatformTokenHandler around the shared progress
			// dialog and sets login mode 1 before starting the login, so both are in place when
			// the platform answers.
			LoginController.getInstance().setPlatformListener(
					new PlatformTokenHandler(_progress));
			LoginController.getInstance().setLoginMode(1);
			LoginController.getInstance().loginWithFacebook(this);
		}else if (707 == eventType) {
			startTime = ProtocolUtils.getSessionId();
			type = 4;
			_progress.loading(AppResources.StringRes.loading_text);
			LoginController.getInstance().setPlatformListener(
					new PlatformTokenHandler(_progress));
			LoginController.getInstance().setLoginMode(1);
			LoginController.getInstance().loginWithTwitter(this);
		}else if (706 == eventType) {
			startTime = ProtocolUtils.getSessionId();
			type = 2;
			_progress.loading(AppResources.StringRes.loading_text);
			LoginController.getInstance().setPlatformListener(
					new PlatformTokenHandler(_progress));
			LoginController.getInstance().setLoginMode(1);
			LoginController.getInstance().loginWithVK(this);
		} else if (708 == eventType) {
			// 708 only switches the progress text to the unlinking message; closing it is left to
			// later events.
			_progress.loading(AppResources.StringRes.str_un_connecting);
		} else if (eventType == 710) {
			Logger.log("TAG_DEBUG_ACCOUNT_CONNECTED", "EVENT_EMPTY_EMAIL");
			// Codes 710 to 713 only report input problems as short toasts and log lines; no
			// progress or stats state changes.
			ToastUtil.showShort(this,getResources().getString(		
					AppResources.StringRes.email_empty));
		} else if (eventType == 711) {
			ToastUtil.showShort(this,getResources().getString(		
					AppResources.StringRes.email_incorrect));
			Logger.log("TAG_DEBUG_ACCOUNT_CONNECTED", "EVENT_EMAIL_ERR");
		}  else if (eventType == 712) {
			ToastUtil.showShort(this,getResources().getString(		
					AppResources.StringRes.pass_empty));
			Logger.log("TAG_DEBUG_ACCOUNT_CONNECTED", "EVENT_PASS_EMPTY");
		}  else if (eventType == 713) {
			Logger.log("TAG_DEBUG_ACCOUNT_CONNECTED", "EVENT_PASS_LENGTH_ERR");
			ToastUtil.showShort(this,getResources().getString(		
					AppResources.StringRes.pass_length_incorrect));
		}
	}
	
	private void saveConnectProto() {
		Map<String, String> map =new HashMap<String, String>();
		map.put("type", type+"");
		map.put("result", result+"");
		// The difference between the getSessionId() value read now and the one stored in
		// startTime; if no start event ran, startTime is 0 and the raw value is sent.
		map.put("time", (ProtocolUtils.getSessionId() - startTime)+"");

		ProtocolUtils.saveCommonProtocolEventsData(sessionId,
				ProtocolUtils.ACCOUNT_CONNECT, map);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Every result is forwarded whatever its requestCode, leaving LoginController to pick out
		// the ones it started.
		LoginController.getInstance()
				.handleActivityResult(requestCode, resultCode, data);
	}

	private void initFragment() {
		SimpleListFragment fragment = new SimpleListFragment();
		_adapter = new AccountAdapter(fragment, this);
		// Decoration, background, refresh flag and adapter are set before the transaction commits,
		// so they are ready when the fragment builds its views.
		fragment.itemDecoration = new SecondaryDecoration(this);
		fragment.setBackgroundRes(AppResources.Color2.white);
		fragment.setCanRefresh(false);
		fragment.setAdapter(_adapter);
		FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
		ft.show(fragment);
		ft.add(AppResources.IdRes.followers_rl, fragment);
		ft.commit();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == AppResources.IdRes.back) {
			this.finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// gc marks the adapter destroyed so a late getConnectedAccounts response is dropped;
		// unregistering stops further events from reaching this finished activity.
		_adapter.gc();
		this.unregisterEventBus();
	}
}
