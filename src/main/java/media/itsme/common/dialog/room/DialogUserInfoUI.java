/*
 * Drives the room user-info dialog built by DialogBaseUserInfo. It switches the follow button
 * between its followed and unfollowed looks. It swaps the counter views with a loading view. It
 * sets the manage/report button from the role state that the room user manager controller reports.
 * Those role callbacks arrive only after initListern has registered this dialog with
 * _managerController. The views, the activity and the controllers all come from the base class.
 */
package media.itsme.common.dialog.room;

import android.view.View;

import com.braletro.tookkit.log.Logger;

import media.itsme.common.AppResources;
import media.itsme.common.activity.base.ActivityBase;
import media.itsme.common.config.BuildConfig;
import media.itsme.common.controllers.liveroom.usermanager.RoomUserManagerController;
import media.itsme.common.controllers.relation.IFollowCallBack;
import media.itsme.common.model.LiveItemModel;

/**
 * Displays Liveroom userinfo
 */
public class DialogUserInfoUI extends DialogBaseUserInfo implements RoomUserManagerController.IManagerListern
{
	private static final String TAG = "DialogUserInfoUI";

	public DialogUserInfoUI(ActivityBase activity, LiveItemModel m, IFollowCallBack callBack)
	{
		super(activity, m, callBack);
	}


	@Override
	protected void initListern()
	{
		super.initListern();
		// This runs after the base setup, so the manager controller's state callbacks are
		// delivered to onMangerState on this dialog.
		_managerController.setListern(this);
	}

	/**
	 * Restores the unfollowed look: the ripple hint shows again and the label reads sixin_follow
	 * in white. Nothing changes once the activity is gone.
	 */
	protected void onUnFollowUI()
	{
		Logger.debug(TAG, "%s onUnFollowUI", "RelationController");

		if (_activity != null )
		{
			if ( _rippleBtnController != null )
			{
				_rippleBtnController.showNormalHint(true);
			}

			String notFollowString = _activity.getResources().getString(
					AppResources.StringRes.sixin_follow);

			_txt_fan.setText(notFollowString);
			_txt_fan.setTextColor(_activity.getResources().getColor(
					AppResources.Color2.white));

		}

	}

	/**
	 * Maps a role state to the manage/report button; the debug logs call 0 to 5 HOST, ADMIN,
	 * NORMAL, REPORT, HOST_BOTTOM_ITEM and ADMIN_BOTTOM_ITEM. States 0 and 1 both show
	 * global_manage, 2 shows room_roomuser_manage, 3 opens the report dialog, 4 and 5 only log,
	 * and any other value changes nothing.
	 */
	@Override
	public void onMangerState(int state) {
		// Without the button or the activity no state is applied, so even state 3 does not open
		// the report dialog here.
		if(_reportOrManager == null || _activity == null) {
			return;
		}

		switch (state) {
		case 0:
			if (BuildConfig.isDebug)
				Logger.debug(TAG, "onMangerState:state = HOST");
			
			if(_reportOrManager != null) {
				_reportOrManager.setText(_activity.getString(AppResources.StringRes.global_manage));
				_reportOrManager.setVisibility(View.VISIBLE);
			}
			break;
		case 1:
			if (BuildConfig.isDebug)
				Logger.debug(TAG, "onMangerState:state = ADMIN");
			
			if ( _reportOrManager != null )
			{
				_reportOrManager.setText(_activity.getString(AppResources.StringRes.global_manage));
				_reportOrManager.setVisibility(View.VISIBLE);
			}
			
			break;
		case 2:
			if (BuildConfig.isDebug)
				Logger.debug(TAG, "onMangerState:state = NORMAL");
			
			if ( _reportOrManager != null )
			{
				_reportOrManager.setText(_activity.getString(AppResources.StringRes.room_roomuser_manage));
				_reportOrManager.setVisibility(View.VISIBLE);
			}
			
			break;
		case 3:
			if (BuildConfig.isDebug)
				Logger.debug(TAG, "onMangerState:state = REPORT");

			report.showDialog();
			
			break;
		case 4:
			if (BuildConfig.isDebug)
				Logger.debug(TAG, "onMangerState:state = HOST_BOTTOM_ITEM");
			break;
		case 5:
			if (BuildConfig.isDebug)
				Logger.debug(TAG, "onMangerState:state = ADMIN_BOTTOM_ITEM");
			break;
		}
	}

	/**
	 * Switches the follow button to its followed look: followed background,
	 * userhome_already_followed text in gray and the success icon.
	 */
	protected void onFollowUI()
	{

		Logger.debug(TAG, "%s onFollowUI", "RelationController");

		if (_activity != null )
		{
			_rippleBtnController.showNormalHint(true);

			_rippleButton.setBackgroundResource(AppResources.DrawableRes.dialog_usr_info_btn_fanned);
			_txt_fan.setText(_activity.getResources().getString(
					AppResources.StringRes.userhome_already_followed));
			_txt_fan.setTextColor(_activity.getResources().getColor(
					AppResources.Color2.gray3));
			_img_fan.setImageResource(AppResources.DrawableRes.icon_success);

		}

	}


	/**
	 * Shows 0 in all four counters.
	 */
	protected void resetTxt()
	{
		String userinfoFollows = "0",
				fans = "0",
				gains = "0",
				sends = "0";
		txt_follows.setText(userinfoFollows);
		txt_fans.setText(fans);
		txt_send.setText(gains);
		txt_gain.setText(sends);
	}

	/**
	 * true shows the counters, their hints and both gold icons, then hides the loading view and
	 * stops its animation; false does the reverse. INVISIBLE keeps each view's space, so the
	 * layout does not shift while loading.
	 */
	protected void setInfoVisible(boolean b) {
		if (b) {
			txt_fans.setVisibility(View.VISIBLE);
			txt_follows.setVisibility(View.VISIBLE);
			txt_gain.setVisibility(View.VISIBLE);
			txt_send.setVisibility(View.VISIBLE);
			txt_fans_hint.setVisibility(View.VISIBLE);
			txt_follows_hint.setVisibility(View.VISIBLE);
			txt_gain_hint.setVisibility(View.VISIBLE);
			txt_send_hint.setVisibility(View.VISIBLE);
			_img_send_gold.setVisibility(View.VISIBLE);
			_img_gain_gold.setVisibility(View.VISIBLE);
			loadView.setVisibility(View.INVISIBLE);
			loadView.clearAnimation();
		}
		else {
			txt_fans.setVisibility(View.INVISIBLE);
			txt_follows.setVisibility(View.INVISIBLE);
			txt_gain.setVisibility(View.INVISIBLE);
			txt_send.setVisibility(View.INVISIBLE);
			txt_fans_hint.setVisibility(View.INVISIBLE);
			txt_follows_hint.setVisibility(View.INVISIBLE);
			txt_gain_hint.setVisibility(View.INVISIBLE);
			txt_send_hint.setVisibility(View.INVISIBLE);
			_img_send_gold.setVisibility(View.INVISIBLE);
			_img_gain_gold.setVisibility(View.INVISIBLE);
			loadView.setVisibility(View.VISIBLE);
		}
	}
}
