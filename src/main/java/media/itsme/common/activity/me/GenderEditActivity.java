/*
 * Lets the logged-in user pick male or female and save the choice. initUI highlights the gender
 * cached in ApiToken, and the two layouts toggle newGender. The save button calls updateGender,
 * which finishes at once when nothing changed, or else sends updateProfile and shows a cancelable
 * loading dialog. onUpdateGender then clears the dialog and the request. On success it writes the
 * gender into the cached user, posts BaseEvent 103 and finishes; on error it shows a toast and
 * stays open.
 */
package media.itsme.common.activity.me;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braletro.tookkit.log.Logger;

import de.greenrobot.event.EventBus;

import media.itsme.common.AppResources;
import media.itsme.common.AppResources.DrawableRes;
import media.itsme.common.AppResources.IdRes;
import media.itsme.common.AppResources.LayoutRes;
import media.itsme.common.AppResources.StringRes;
import media.itsme.common.activity.base.SlidingBaseUIActivity;
import media.itsme.common.api.ApiClient;
import media.itsme.common.api.ApiClient.ApiCallback;
import media.itsme.common.api.ApiClient.ApiRequestHandle;
import media.itsme.common.api.ApiToken;
import media.itsme.common.event.BaseEvent;

import org.json.JSONObject;

public class GenderEditActivity extends SlidingBaseUIActivity implements View.OnClickListener {

	/**
	 * Gender codes as set by changeGender are 1 for male and 0 for female. newGender is the
	 * pending choice and oldGender the cached value when the screen opened.
	 */
	protected int newGender;
	protected int oldGender;
	
	/**
	 * Handle of the in-flight update, kept so that cancelling the dialog can cancel the request;
	 * null when no request is pending.
	 */
	protected ApiRequestHandle request;
	ProgressDialog loadingDialog;
	
	protected RelativeLayout gender_layout_male;
	protected RelativeLayout gender_layout_female;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.user_info_edit_gender);
		
		initUI();
		
		registerEventBus();
	}
	
	public void onEventMainThread(BaseEvent event){
		if (event.getType() == 118){
			onSlidingFinished();
		}
	}
	
	private void initUI() {
		
		findViewById(AppResources.IdRes.back).setOnClickListener(this);
		
		TextView tv_title = (TextView) findViewById(AppResources.IdRes.title);
		tv_title.setText(getString(StringRes.userhome_update_gender));
		
		Button rbtn = (Button) findViewById(AppResources.IdRes.rbtn);
		rbtn.setVisibility(View.VISIBLE);
		rbtn.setText(getString(StringRes.global_save));
		rbtn.setOnClickListener(this);
		
		gender_layout_male = (RelativeLayout) viewById(IdRes.gender_layout_male);
		gender_layout_female = (RelativeLayout) viewById(IdRes.gender_layout_female);
		gender_layout_male.setOnClickListener(this);
		gender_layout_female.setOnClickListener(this);
		
		oldGender = ApiToken.getUser().gender;
		// Any cached value other than 0 is shown as male. For example, oldGender 2 preselects male
		// and sets newGender to 1, so saving sends 1 because 1 differs from 2.
		if (oldGender == 0){
			changeGender(false);
		}else{
			changeGender(true);
		}
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == IdRes.back){
			finish();
		}else if(viewId == IdRes.rbtn){
			updateGender();
		}else if(viewId == IdRes.gender_layout_male){
			changeGender(true);
		}else if(viewId == IdRes.gender_layout_female){
			changeGender(false);
		}
	}
	
	private void changeGender(boolean isMale){
		if (isMale){
			gender_layout_female.setBackgroundResource(DrawableRes.gender_edit_bg_normal);
			gender_layout_male.setBackgroundResource(DrawableRes.gender_edit_bg_select);
			newGender = 1;
		}else{
			gender_layout_female.setBackgroundResource(DrawableRes.gender_edit_bg_select);
			gender_layout_male.setBackgroundResource(DrawableRes.gender_edit_bg_normal);
			newGender = 0;
		}
	}

	
	protected void updateGender() {
		// Saving an unchanged choice closes the screen without a network call.
		if (newGender == oldGender){
			finish();
		}else{
			request = ApiClient.updateProfile(null,
					null,
					newGender,
					new ApiCallback() {

				@Override
				public void onResponse(JSONObject obj) {
					onUpdateGender(obj);
				}

				@Override
				public void onErrorResponse(int code, String msg) {
					onUpdateGender(null);
				}
			});

			// The dialog is cancelable. Backing out of it cancels the request and clears both
			// fields, so a later callback finds loadingDialog null and skips the dismiss.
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
	
	protected void onUpdateGender(JSONObject obj) {
		// A result that arrives after the activity began finishing is ignored, so no toast is
		// shown and the cache is not written.
		if (!isFinishing()) {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
			request = null;
			// Error callbacks pass null and land here. The request was already cleared above, so
			// the user can press save again.
			if (obj == null) {
				Toast.makeText(this, "error,retry again...", Toast.LENGTH_SHORT)
				.show();
			} else {
				// The cached user is updated before event 103 is posted, so listeners read the new
				// gender.
				ApiToken.getUser().gender = newGender;
				EventBus.getDefault().post(new BaseEvent(103));
				finish();
			}
		}
	}
}
