/*
 * Shows the signed-in user's profile summary from ApiToken.getUser() and opens a separate editor
 * activity for portrait, nickname, signature or gender. updateUI fills in the signature, avatar,
 * gender icon and verified badge. It runs in onCreate and again whenever event type 103 or 105
 * arrives on the EventBus. The nickname is written in onResume instead, so it is read again each
 * time an editor closes and this screen returns. SignEditActivity posts event 103 after a
 * successful save, which refreshes the signature here.
 */
package media.itsme.common.activity.me;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import media.itsme.common.AppResources;
import media.itsme.common.activity.base.SlidingBaseUIActivity;
import media.itsme.common.api.ApiToken;
import media.itsme.common.api.ImageUrls;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.model.UserInfoModel;
import media.itsme.common.utils.GlideLoadUtil;
import media.itsme.common.widget.view.CircleImageView;

public class UserInfoEditActivity extends SlidingBaseUIActivity implements View.OnClickListener {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutRes.user_info_edit);

		initListener();
		updateUI();
		registerEventBus();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Set on every resume rather than in updateUI, so a nickname changed in
		// NickNameEditActivity shows here without any event.
		TextView txt_nick = (TextView) findViewById(AppResources.IdRes.txt_nick);
		txt_nick.setText(ApiToken.getUser().nick);
	}

	private void updateUI() {
		UserInfoModel user = ApiToken.getUser();

		String portrait = user.portrait;
		String sign = user.description;

		TextView tv_sign = (TextView) findViewById(AppResources.IdRes.txt_description);
		tv_sign.setText(sign);

		CircleImageView sdv_portrait = (CircleImageView) findViewById(AppResources.IdRes.user_portrait);
        // An empty portrait leaves whatever image the layout defines; otherwise Glide loads the
        // avatar URL with default_head as its placeholder.
        if (!TextUtils.isEmpty(portrait)) {
			GlideLoadUtil.loadImageToImageView(this, sdv_portrait, ImageUrls.getAvatarUrl(portrait), AppResources.DrawableRes.default_head);
		}

		ImageView gender = (ImageView) findViewById(AppResources.IdRes.img_right_gender);
        // Only 0 selects the female icon; any other value, including one that was never set, shows
        // the male icon.
        if (user.gender == 0) {
			gender.setImageResource(AppResources.DrawableRes.global_female);
		} else {
			gender.setImageResource(AppResources.DrawableRes.global_male);
		}
		if (user.verified == 0) { //0:未认证； 1:认证
			findViewById(AppResources.IdRes.img_user_type1).setVisibility(View.GONE);
		} else {
			findViewById(AppResources.IdRes.img_user_type1).setVisibility(View.VISIBLE);
		}
	}

	private void initListener() {
		findViewById(AppResources.IdRes.portrait_edit).setOnClickListener(this);
		findViewById(AppResources.IdRes.nickname_edit).setOnClickListener(this);
		findViewById(AppResources.IdRes.description_edit).setOnClickListener(this);
		findViewById(AppResources.IdRes.gender_edit).setOnClickListener(this);
		findViewById(AppResources.IdRes.back).setOnClickListener(this);

		TextView tv = (TextView) findViewById(AppResources.IdRes.title);
		tv.setText(getString(AppResources.StringRes.userhome_edit_info));
	}

	@Override
	public void onClick(View view) {
		// Each editor is started with startActivity and no result; changes come back through the
		// cached user, onResume and the EventBus events.
		int id = view.getId();
		if (id == AppResources.IdRes.portrait_edit) {
			Intent intent = new Intent(this, ProtraitEditActivity.class);
			startActivity(intent);
		} else if (id == AppResources.IdRes.nickname_edit) {
			Intent intent = new Intent(this, NickNameEditActivity.class);
			startActivity(intent);
		} else if (id == AppResources.IdRes.description_edit) {
			Intent intent = new Intent(this, SignEditActivity.class);
			startActivity(intent);
		} else if (id == AppResources.IdRes.back) {
			finish();
		} else if (id == AppResources.IdRes.gender_edit) {
			Intent intent = new Intent(this, GenderEditActivity.class);
			startActivity(intent);
		}

	}

	/**
	 * Event types 103 and 105 both redraw the cached profile through updateUI, type 118 calls
	 * onSlidingFinished, and all other types are ignored.
	 */
	public void onEventMainThread(BaseEvent event) {
		int nEventType = event.getType();

		switch (nEventType) {
			case 103:
			case 105: {
				updateUI();

			}

			break;
			case 118: {
				onSlidingFinished();

			}
			break;
		}
	}
}
