/*
 * Shows a user-related list in a SimpleListFragment, with the list kind chosen by an integer mode
 * from the launching intent. onCreate reads the UserInfoModel and the mode, sets the title from
 * the mode, builds a FansListAdapter for that user and mode, and adds the fragment to
 * fans_list_rl. A BaseEvent of type 118 calls onSlidingFinished, and onDestroy calls gc() on the
 * adapter.
 */
package media.itsme.common.activity.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.braletro.tookkit.log.Logger;

import media.itsme.common.AppResources;
import media.itsme.common.AppResources.ColorRes;
import media.itsme.common.AppResources.IdRes;
import media.itsme.common.AppResources.LayoutRes;
import media.itsme.common.activity.base.SlidingBaseUIActivity;
import media.itsme.common.adapter.FansListAdapter;
import media.itsme.common.decoration.SecondaryDecoration;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.fragment.user.SimpleListFragment;
import media.itsme.common.model.UserInfoModel;

public class FansListActivity extends SlidingBaseUIActivity {

	private FansListAdapter _adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.fans_list);
		Intent intent = getIntent();
		// The caller must pass a UserInfoModel extra, because the logging line below dereferences
		// it right away.
		UserInfoModel _userModel = intent.getParcelableExtra("UserInfoModel");
		// Mode defaults to -1 when the extra is absent. initUI then leaves the title untouched,
		// while the adapter still receives -1.
		int mode = intent.getIntExtra("FansListAdapter", -1);
		SimpleListFragment fragment = new SimpleListFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Logger.info("FansListActivity : description = ", _userModel.description + "  mode = " + mode);
		initUI(mode);
		_adapter = new FansListAdapter(_userModel,this,mode);
		fragment.itemDecoration = new SecondaryDecoration(this);
		fragment.setBackgroundRes(ColorRes.white);
		fragment.setAdapter(_adapter);
		ft.add(IdRes.fans_list_rl, fragment);
		ft.commit();

		registerEventBus();

	}
	
	private void initUI(int mode) {
		
		findViewById(AppResources.IdRes.back).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		TextView title = (TextView) findViewById(AppResources.IdRes.title);
		// Mode 0 titles the screen with the fans prefix and mode 1 with the manager list string.
		// Any other value keeps the layout's own title text.
		switch (mode) {
		case 0:
			title.setText(getString(AppResources.StringRes.userhome_fans_prefix));
			break;
		case 1:
			title.setText(getString(AppResources.StringRes.manager_list));
			break;
		default:
			break;
		}
	}
	
	public void onEventMainThread(BaseEvent event) {
		if (event.getType() == 118) {
			onSlidingFinished();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		_adapter.gc();
	}
}
