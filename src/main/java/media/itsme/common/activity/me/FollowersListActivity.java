/*
 * Shows the accounts a given user follows, using a SimpleListFragment backed by a
 * FollowListAdapter. onCreate sets the layout and wires the back button and title. It then takes
 * the UserInfoModel from the intent and hands it to the adapter before adding the fragment to
 * followers_rl. The fragment gets an empty-list hint, and a BaseEvent of type 118 calls
 * onSlidingFinished.
 */
package media.itsme.common.activity.me;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import media.itsme.common.AppResources;
import media.itsme.common.AppResources.ColorRes;
import media.itsme.common.AppResources.IdRes;
import media.itsme.common.AppResources.LayoutRes;
import media.itsme.common.activity.base.SlidingBaseUIActivity;
import media.itsme.common.adapter.FollowListAdapter;
import media.itsme.common.decoration.SecondaryDecoration;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.fragment.user.SimpleListFragment;
import media.itsme.common.model.UserInfoModel;

public class FollowersListActivity extends SlidingBaseUIActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.layout_activity_simplefragment_list);
		
		initUI();
		
		// Read from the UserInfoModel extra and passed to FollowListAdapter as it is, with no null
		// check here.
		UserInfoModel userModel = getIntent().getParcelableExtra("UserInfoModel");
		initFragment(userModel);
		
		
		registerEventBus();

	}
	
	private void initFragment(UserInfoModel user) {
		SimpleListFragment fragment = new SimpleListFragment();
		// Hint text the fragment can show when the adapter has no rows.
		fragment.setEmptyHint(getString(AppResources.StringRes.follow_empty_hint));
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		FollowListAdapter adapter = new FollowListAdapter(user,this);
		fragment.itemDecoration = new SecondaryDecoration(this);
		fragment.setBackgroundRes(ColorRes.white);
		fragment.setAdapter(adapter);
		ft.add(IdRes.followers_rl, fragment);
		ft.commit();
	}
	
	/**
	 * Sets up only the title bar: the back button closes the screen and the title shows the
	 * followings string.
	 */
	private void initUI() {
		
		findViewById(AppResources.IdRes.back).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		TextView title = (TextView) findViewById(AppResources.IdRes.title);
		title.setText(getString(AppResources.StringRes.userhome_followings));
	}
	
	public void onEventMainThread(BaseEvent event) {
		if (event.getType() == 118){
			onSlidingFinished();
		}
	}

	
}
