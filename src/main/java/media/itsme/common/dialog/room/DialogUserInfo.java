/*
 * Drives the in-room user card: fills it for a chosen user, fetches gold/points and follow counts,
 * keeps the follow button in step with follow state, and routes taps to closing, the user's home
 * page, reporting, or follow and unfollow. setUserInfoModel starts each fill: it resets the card,
 * creates a DialogReport for that user and queries RoomUserData, whose answers arrive in onInout
 * and onNumrelations. The info area is shown only after both answers have arrived. Follow state
 * comes from onRelation, onFollow, onUnfollow and follower-update events on EventBus; the
 * constructor registers for those events and onDestroy unregisters.
 */
package media.itsme.common.dialog.room;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.braletro.tookkit.log.Logger;

import de.greenrobot.event.EventBus;

import media.itsme.common.AppResources;
import media.itsme.common.activity.base.ActivityBase;
import media.itsme.common.activity.me.UserInfoActivity;
import media.itsme.common.api.ApiClient;
import media.itsme.common.api.ApiToken;
import media.itsme.common.config.BuildConfig;
import media.itsme.common.controllers.RippleBtnController;
import media.itsme.common.controllers.relation.IFollowCallBack;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.model.LiveItemModel;
import media.itsme.common.model.UserInfoModel;
import media.itsme.common.proto.message.ProtocolBehavior;
import media.itsme.common.utils.FriendUtil;
import media.itsme.common.utils.SnackbarUtil;

import org.json.JSONObject;

public class DialogUserInfo extends DialogUserInfoUI implements
		View.OnClickListener, RippleBtnController.RippleBtnListener, IReport, IRoomUserData {
    private final static String TAG = "DialogUserInfo";
    /**
     * Set by onInout and onNumrelations; both must be true before setInfoVisible(true), and
     * setUserInfoModel clears them for each new user.
     */
    private boolean inout_receive = false;
	private boolean numRelation_receive = false;


	/**
	 * Time in ms of the last handled follower-update event, used by the 2-second throttle.
	 */
	private long oldTimeFollowerUpdate = 0;
	/**
	 * Field initializers run after the super constructor, so _activity here is whatever
	 * DialogUserInfoUI has set by then.
	 */
	protected RoomUserData dataGetter = new RoomUserData(this, _activity);


	public DialogUserInfo(ActivityBase activity,
			LiveItemModel liveItemModel, IFollowCallBack followCallBack) {
		super(activity, liveItemModel, followCallBack);
		// Must be paired with onDestroy(), which unregisters; until then the bus keeps a reference
		// to this card.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void initListern() {
		super.initListern();
		img_close.setOnClickListener(this);
		_rippleBtnController.setRippleBtnListener(this);
		_reportOrManager.setOnClickListener(this);
		// The report/manage entry starts hidden.
		_reportOrManager.setVisibility(View.INVISIBLE);
		mAlertDialog.getWindow().findViewById(AppResources.IdRes.btn_private_chat).setOnClickListener(this);
		img_user_avatar.setOnClickListener(this);
		btn_goto_home.setOnClickListener(this);
		btn_reply.setOnClickListener(this);
	}

	public void onDestroy() {
		_rippleBtnController.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onReport(boolean isReported) {
		if (BuildConfig.isDebug) Logger.log(TAG, "onReport = " + isReported);
		// Only a successful report shows a message, and only while the activity is not finishing;
		// a failed report shows nothing.
		if (isReported) {
			if (BuildConfig.isDebug) Logger.log(TAG, "isReported");
			if (_activity != null && !_activity.isFinishing()) {
				SnackbarUtil.showSnackbar(_activity, _activity.getResources().getString(AppResources.StringRes.str_report_successful));
			}
		}
	}

	public void onRelation(boolean isFaned) {
		Logger.log(TAG, "%s, isFaned = %s" ,"RelationController", isFaned);
		if (isFaned) {
			onFollowUI();
		} else {
			onUnFollowUI();
		}
	}

	public void onFollow(boolean successfully) {
		onFollowUI();
	}

	public void onUnfollow(boolean successfully) {
	    onUnFollowUI();
	}

	/**
	 * Handles event type 701 on the main thread. Events within 2000 ms of the last handled one are
	 * dropped: handled at 1000, dropped at 2500, handled at 3000, since 3000 - 1000 is not under
	 * 2000. The timestamp is updated before the user check, so an event for another user also
	 * starts the window.
	 */
	public void onEventMainThread(BaseEvent event){
		if(event.getType() == 701){
			Logger.log(TAG, "EVENT_FOLLOWERS_UPDATA");
			long now = System.currentTimeMillis();
			if(now - oldTimeFollowerUpdate < 2000)
				return;
			oldTimeFollowerUpdate = now;
			Logger.log(TAG, "EVENT_FOLLOWERS_UPDATA %s ", "time to update");
			UserInfoModel user = (UserInfoModel)(event.getParam());
			if(user != null && user.id == userModel.id){
				if (FriendUtil.isFriendOrFollowing(user)){
					onFollowUI();
				}else{
					onUnFollowUI();
				}
			}
		}
	}
	public void setActivity(Activity activity){
		_activity = activity;
	}

	public boolean isShowing(){
		return  mAlertDialog.isShowing();
	}

	/**
	 * Each show resets the manager controller.
	 */
	public void show() {
		mAlertDialog.show();
		_managerController.reset();
	}

	@Override
	public void onInout(String gold, String point) {
		inout_receive = true;
		txt_send.setText(gold);
		txt_gain.setText(point);
		if (inout_receive && numRelation_receive) {
			setInfoVisible(true);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Close, private chat and reply only close the card here.
		if (id == AppResources.IdRes.img_close) {
			dismiss();
		} else if (id == AppResources.IdRes.btn_private_chat) {
			dismiss();
		} else if (id == AppResources.IdRes.btn_reply) {
			dismiss();
		} else if (id == AppResources.IdRes.btn_goto_home) {
			gotoHome();
		} else if (id == AppResources.IdRes.img_user_avatar) {
			gotoHome();
			ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_ROOM_CARD_HEAD_CLICK);
		} else if (id == AppResources.IdRes.tv_report) {
			_managerController.doManger(report);
			dismiss();
		}
	}

	/**
	 * 去用户的主页
	 */
	protected void gotoHome() {
		// Without an activity nothing happens; the card's current userModel is sent as the
		// "UserInfoModel" extra.
		if (this._activity != null) {
			Intent intent = new Intent(_activity, UserInfoActivity.class);
			UserInfoModel um = userModel;
			intent.putExtra("UserInfoModel", um);
			_activity.startActivity(intent);
		}
	}

	/**
	 * Call before show(): hides the info area, resets texts and flags, then starts both data
	 * queries and the follow-state query. The previous user's figures stay hidden until both new
	 * answers arrive.
	 */
	public void setUserInfoModel(UserInfoModel userInfoModel) {
		setInfoVisible(false);
		resetTxt();
		numRelation_receive = false;
		inout_receive = false;
		userModel = userInfoModel;
		// A new DialogReport for each user, tied to this live's id and this user's id.
		this.report = new DialogReport(this, _activity, _liveItemModel.id,
				String.valueOf(userModel.id));
		mUserInfoViewHolder.attach(rel_root);
		mUserInfoViewHolder.setUserInfo(userInfoModel);

		dataGetter.queryInout(userInfoModel.id);
		dataGetter.queryNumrelations(userInfoModel.id);
		this.followCallBack.getRelation(userInfoModel);
		_managerController.checkHost(_liveItemModel, userInfoModel);

		checkSelf();
	}
	
	public void queryLiverInfo(){
		// Refreshes userModel in place from the response's "user" object and redraws the card; a
		// missing object or an error leaves the card as it was.
		ApiClient.getUserInfo(userModel.id, new ApiClient.ApiCallback() {
			@Override
			public void onResponse(JSONObject response) {
				if ( response != null){
					JSONObject userObj = response.optJSONObject("user");
					if(userObj != null){
						userModel.updateFromJson(userObj);
						mUserInfoViewHolder.setUserInfo(userModel);
					}
				}
			}
			@Override
			public void onErrorResponse(int statusCode, String exceptionMessage) {
				
			}
		});
	}
	private void checkSelf() {
		// On the current user's own card the follow button is removed and the report entry hidden.
		if (userModel.id == ApiToken.getCurrentUser().id) {
			_rippleButton.setVisibility(View.GONE);
			_reportOrManager.setVisibility(View.INVISIBLE);
		}
	}

	public void dismiss() {
		mAlertDialog.dismiss();
	}

	@Override
	public void onNumrelations(String userinfoFollows, String followers) {
		numRelation_receive = true;
		txt_follows.setText(userinfoFollows);
		txt_fans.setText(followers);
		if (inout_receive && numRelation_receive) {
			setInfoVisible(true);
		}
	}

	@Override
	public void onNormalHint() {

	}

	@Override
	public void onLoadingHint() {

	}

	@Override
	public void onErrorHint() {

	}

	/**
	 * Shows the loading hint only when the label reads the follow text. The label then decides the
	 * action: the already-followed text unfollows, any other text follows. Needs _activity;
	 * without a followCallBack nothing is sent or logged, though the loading hint may already be
	 * showing.
	 */
	@Override
	public void rippleBtnClick(View v) {
		if (_activity != null) {
			if (this._txt_fan.getText().toString()
					.equals(_activity.getResources().getString(AppResources.StringRes.sixin_follow))) {
				_rippleBtnController.showLoadingHint();
			}
			if ((followCallBack == null)) {
				return;
			}
	
			String strAlreadyFollowed = v.getContext().getResources()
					.getString(AppResources.StringRes.userhome_already_followed);
			if (strAlreadyFollowed.equals(_txt_fan.getText().toString())) {
				followCallBack.unFollow(userModel);
			} else {
				followCallBack.follow(userModel);
			}
			ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_ROOM_CARD_FOLLOW_CLICK);
		}

	}
}
