/*
 * Lets the logged-in user edit and save their nickname. initUI fills the edit box with the cached
 * nick. Save calls updateNick, which closes at once when the text is unchanged and sends nothing
 * when it is blank. Otherwise it sends the trimmed nick and shows a cancelable loading dialog. On
 * success, onUpdateNickRet re-fetches the user, refreshes and saves the cached user, sets the
 * crash reporter's user name and id, posts BaseEvent 103 and finishes. On failure it shows a toast
 * and stays open.
 */
package media.itsme.common.activity.me;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.braletro.tookkit.log.Logger;

import de.greenrobot.event.EventBus;

import media.itsme.common.AppResources;
import media.itsme.common.AppResources.IdRes;
import media.itsme.common.AppResources.LayoutRes;
import media.itsme.common.AppResources.StringRes;
import media.itsme.common.activity.base.SlidingBaseUIActivity;
import media.itsme.common.api.ApiClient;
import media.itsme.common.api.ApiClient.ApiCallback;
import media.itsme.common.api.ApiClient.ApiRequestHandle;
import media.itsme.common.api.ApiToken;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.utils.CrashUtils;
import media.itsme.common.utils.StringUtils;
import media.itsme.common.widget.view.BraleTroEditText;

import org.json.JSONObject;

public class NickNameEditActivity extends SlidingBaseUIActivity implements
		View.OnClickListener {

	protected String newNick;
	protected String oldNick;
	
	protected ApiRequestHandle request;
	ProgressDialog loadingDialog;
	
	BraleTroEditText nickName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.user_info_edit_nick_name);
		
		initUI();
		
		registerEventBus();
	}
	
	private void initUI() {

		nickName = (BraleTroEditText) viewById(IdRes.nickname);
		
		findViewById(AppResources.IdRes.back).setOnClickListener(this);
		
		TextView tv_title = (TextView) findViewById(AppResources.IdRes.title);
		tv_title.setText(getString(StringRes.userhome_update_nickname));
		
		Button rbtn = (Button) findViewById(AppResources.IdRes.rbtn);
		rbtn.setVisibility(View.VISIBLE);
		rbtn.setText(getString(StringRes.global_save));
		rbtn.setOnClickListener(this);
		
		oldNick = ApiToken.getUser().nick;
		nickName.setText(oldNick);
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == IdRes.back){
			finish();
		}else if(viewId == IdRes.rbtn){
			updateNick();
		}
	}

	protected void updateNick() {
		// The raw text is compared with oldNick before trimming. With oldNick "Ann" and input "Ann
		// ", the strings differ, so "Ann" is sent even though it equals the old nick.
		newNick = nickName.getText().toString();
		hideKeyboard();
		if(newNick.compareTo(oldNick) == 0){
			finish();
		}else if(!StringUtils.isBlank(newNick)) {
			newNick = newNick.trim();
			request = ApiClient.updateNickname(newNick,
					null,
					new ApiCallback() {

				@Override
				public void onResponse(JSONObject obj) {
					onUpdateNickRet(obj);
				}

				@Override
				public void onErrorResponse(int code, String msg) {
					onUpdateNickRet(null);
				}
			});

			// Cancelling the dialog cancels the pending update and clears both fields, so a later
			// result finds no dialog to dismiss.
			loadingDialog = ProgressDialog.show(this, null, "loading...", true, true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							Logger.debug("SlidingBaseUIActivity", "onCancel..");
							if (request != null) {
								request.cancel();
								request = null;
							}
							loadingDialog = null;
						}
					});
		}
	}
	
	protected void onUpdateNickRet(JSONObject obj) {
		// Results that arrive after the screen began finishing are dropped.
		if (!isFinishing()) {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
			request = null;
			if (obj == null) {
				Toast.makeText(this, "error,retry again...", Toast.LENGTH_SHORT)
				.show();
			} else {
				// A successful update is followed by a fresh fetch of the user, and the screen
				// closes only after that fetch returns a user object.
				ApiClient.getUserInfo(ApiToken.getUid(), 
						new ApiCallback() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						if (null != jsonObject) {
							Logger.debug("SlidingBaseUIActivity", "ClientApi.info,self:"+jsonObject.toString());
							// When dm_error is 5, BaseEvent 104 is posted instead of finishing. A
							// missing dm_error reads as -1 and takes the normal path.
							if (jsonObject.optInt("dm_error", -1) == 5){
								Logger.warn("SlidingBaseUIActivity", "ClientApi.info,user maybe deleted,goto relogin");
								EventBus.getDefault().post(new BaseEvent(104));
							}else{
								// Without a user object, or when the fetch fails, nothing more
								// happens and the screen stays open with the dialog already
								// closed.
								if (null != jsonObject.optJSONObject("user")) {
									jsonObject = jsonObject.optJSONObject("user");
									ApiToken.getUser().updateFromJson(jsonObject);
									// save() runs after updateFromJson, so it stores the refreshed
									// fields before event 103 is posted.
									ApiToken.getInstance().save();
									CrashUtils.setUserName(ApiToken.getUser().nick);
									CrashUtils.setUserId(ApiToken.getUser().id);
									EventBus.getDefault().post(new BaseEvent(103));
									finish();
								}
							}
						}
					}

					@Override
					public void onErrorResponse(int statusCode, String errorMessage) {
					}
				});
			}
		}
	}
	
	public void onEventMainThread(BaseEvent event){
		if (event.getType() == 118){
			onSlidingFinished();
		}
	}
}
