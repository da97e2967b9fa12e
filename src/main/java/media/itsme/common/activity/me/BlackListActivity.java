/*
 * Shows the current user's blocked-user list in a list fragment and keeps it current through
 * EventBus. onCreate sets the layout, registers on the default bus, wires the title bar, then
 * builds a SimpleListFragment around a BlackListAdapter for the logged-in user and adds it to the
 * followers_rl container. While registered, a posted BlackListItemViewHolder makes the adapter
 * reload, and a BaseEvent of type 118 calls onSlidingFinished. onDestroy unregisters from the bus.
 */
package media.itsme.common.activity.me;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import media.itsme.common.AppResources.ColorRes;
import media.itsme.common.AppResources.IdRes;
import media.itsme.common.AppResources.LayoutRes;
import media.itsme.common.AppResources.StringRes;
import media.itsme.common.activity.base.SlidingBaseUIActivity;
import media.itsme.common.adapter.BlackListAdapter;
import media.itsme.common.api.ApiToken;
import media.itsme.common.decoration.SecondaryDecoration;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.fragment.user.SimpleListFragment;
import media.itsme.common.viewHolder.BlackListItemViewHolder;

public class BlackListActivity extends SlidingBaseUIActivity {

	/**
	 * Kept as a field so the event handler can reach the adapter built in initFragment; it stays
	 * null until initFragment runs.
	 */
	BlackListAdapter _adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.layout_activity_simplefragment_list);
		
		// Registered here on the default bus and unregistered in onDestroy; both onEventMainThread
		// methods receive events only between these two calls.
		EventBus.getDefault().register(this);
		
		initUI();
		initFragment();
	}
	
	private void initFragment() {
		SimpleListFragment fragment = new SimpleListFragment();
		_adapter = new BlackListAdapter(ApiToken.getUser());
		fragment.itemDecoration = new SecondaryDecoration(this);
		fragment.setBackgroundRes(ColorRes.white);
		// Pull-to-refresh is turned off; list reloads come from the event handler calling
		// _adapter.update().
		fragment.setCanRefresh(false);
		fragment.setAdapter(_adapter);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.show(fragment);
		ft.add(IdRes.followers_rl, fragment);
		ft.commit();
	}
	
	private void initUI() {

		findViewById(IdRes.back).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		TextView title = (TextView) findViewById(IdRes.title);
		title.setText(getString(StringRes.settings_balck_list));
	
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
	
	/**
	 * Any BlackListItemViewHolder posted on the default bus reloads the whole adapter; the posted
	 * holder itself is not read.
	 */
	public void onEventMainThread(BlackListItemViewHolder viewHolder) {
		_adapter.update();
	}
	
	public void onEventMainThread(BaseEvent event) {
		if (event.getType() == 118){
			onSlidingFinished();
		}
	}
}
