/*
 * Shows the live streams for one hashtag. initView reads the HASH_TAG and FROM extras, strips '#',
 * wires pull refresh and a start-live button, attaches a LiveHashTagAdapter to the recycler view,
 * starts its search and shows a progress dialog. The adapter reports each finished load through
 * OnLoadDataComplete, which ends the refresh, drops the dialog and switches between the list and
 * the empty layout. A pull refresh repeats the search for the same tag, and the start-live button
 * posts an EnterRoomEvent for the playlist's first live item.
 */
package media.itsme.common.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import media.itsme.common.AppResources;
import media.itsme.common.activity.base.SlidingBaseUIActivity;
import media.itsme.common.adapter.LiveHashTagAdapter;
import media.itsme.common.adapter.base.SimpleRecyclerListAdapter;
import media.itsme.common.dialog.progress.DialogForProgress;
import media.itsme.common.event.EnterRoomEvent;
import media.itsme.common.model.EnumTypeModel;
import media.itsme.common.model.LiveItemModel;
import media.itsme.common.playlist.PlaylistManager;
import media.itsme.common.widget.view.SuperSwipeRefreshLayout;
import media.itsme.common.widget.view.recyclerview.FlyRecyclerView;
import media.itsme.common.widget.view.recyclerview.ObservableScrollViewCallbacks;
import media.itsme.common.widget.view.recyclerview.ScrollState;

public class LiveHashTagActivity extends SlidingBaseUIActivity implements SimpleRecyclerListAdapter.LoadDataCompleteListener, SuperSwipeRefreshLayout.OnPullRefreshListener{

	protected SuperSwipeRefreshLayout _swipeRefreshLayout;

	private DialogForProgress _dialogForProgress;
	private LiveHashTagAdapter _adapter;
	protected FlyRecyclerView mFlyRecyclerView;
	private ObservableScrollViewCallbacks _scrollCallback;
	/**
	 * Tag with '#' removed; used for the title and for every search.
	 */
	private String _hashTag = "";
	/**
	 * Entry source index passed on in EnterRoomEvent; it defaults to the HASHTAG index when the
	 * extra is missing, while HashTagActivity sends WORLD_HOT_TAG.
	 */
	private int _from = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutRes.activity_live_hashtag);
		// Must run before initView, which hands _scrollCallback to the recycler view; in the other
		// order null would be passed.
		initScrollCallback();
		initView();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(_adapter != null){
			_adapter.release();
		}
		_adapter = null;
		if(_dialogForProgress != null){
			_dialogForProgress.dismissLoadingDialog();
		}
		_dialogForProgress = null;

	}

	private void initView(){

		_hashTag = getIntent().getStringExtra("HASH_TAG");
		_from = getIntent().getIntExtra("FROM", EnumTypeModel.EnterRoomSourceType.HASHTAG.getIndex());
		if(!TextUtils.isEmpty(_hashTag)){
			// replace removes every '#', not only a leading one: "#music" becomes "music" and
			// "a#b#" becomes "ab".
			_hashTag = _hashTag.replace("#", "");
		}
		((TextView)findViewById(AppResources.IdRes.title)).setText("" + _hashTag);

		_swipeRefreshLayout = (SuperSwipeRefreshLayout)findViewById(AppResources.IdRes.swipeRefreshLayout);
		_swipeRefreshLayout.setOnPullRefreshListener(this);
		_swipeRefreshLayout.setCanReFresh(true);

		findViewById(AppResources.IdRes.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(AppResources.IdRes.btn_start_live).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LiveItemModel item = PlaylistManager.getInstance().getFirstLiveItem();
				if(item != null){
					// Posts only when the playlist has a first item; the 1 is stored as the
					// event's type2 and _from as its from.
					EventBus.getDefault().post(new EnterRoomEvent(item, 1, _from));
				}
			}
		});
		_adapter = new LiveHashTagAdapter();
		_adapter.setLoadDataCompleteListener(this);
		mFlyRecyclerView = (FlyRecyclerView)findViewById(AppResources.IdRes.recyclerView);
		mFlyRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		mFlyRecyclerView.setAdapter(_adapter);
		mFlyRecyclerView.setScrollViewCallbacks(_scrollCallback);
		// Starts the first load; the result comes back through OnLoadDataComplete.
		_adapter.search(_hashTag);


		_dialogForProgress = new DialogForProgress(this);

		_dialogForProgress.setOnCancelListener(new android.content.DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog){
				if(_dialogForProgress != null){
					_dialogForProgress.dismissLoadingDialog();
				}
			}
		});

		_dialogForProgress.showLoadingDialog();

	}

	private void initScrollCallback(){
		_scrollCallback = new ObservableScrollViewCallbacks()
		{

			@Override
			public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging){
			}

			@Override
			public void onDownMotionEvent(){

			}

			@Override
			public void onUpOrCancelMotionEvent(ScrollState scrollState){

			}


		};
	}

	@Override
	public void onRefresh() {
		// A pull refresh reruns the whole search for the same tag.
		if(_adapter != null){
			_adapter.search(_hashTag);
		}
	}

	@Override
	public void onPullDistance(int distance) {
	}

	@Override
	public void onPullEnable(boolean enable) {
	}

	/**
	 * Called by the adapter after each load. An error with no items shows the empty layout and
	 * hides the list; an error with items leaves the screen as it is; a success hides the empty
	 * layout and shows the list.
	 */
	@Override
	public void OnLoadDataComplete(SimpleRecyclerListAdapter adapter, Boolean bError)
	{
		_swipeRefreshLayout.setRefreshingFinish(false);
		_swipeRefreshLayout.setLoadMoreFinish(false);
		if(  _dialogForProgress != null){
			_dialogForProgress.dismissLoadingDialog();
		}
		// Set to null after the first completion, so later refreshes never touch a dialog.
		_dialogForProgress = null;

		if(bError){
			if(_adapter.hasNoItems())
			{
				findViewById(AppResources.IdRes.layout_empty).setVisibility(View.VISIBLE);
				TextView tvEmpty = ((TextView)findViewById(AppResources.IdRes.empty_hint_text));
				// Literal backslash-n sequences in the string resource are turned into real line
				// breaks.
				String emptyText = getResources().getString(AppResources.StringRes.following_more).replace("\\n", "\n");
				if (tvEmpty != null)
				{
					tvEmpty.setText(emptyText);
				}
				mFlyRecyclerView.setVisibility(View.GONE);
			}

			return;
		}

		findViewById(AppResources.IdRes.layout_empty).setVisibility(View.GONE);
		mFlyRecyclerView.setVisibility(View.VISIBLE);
	}
}
