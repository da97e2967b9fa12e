/*
 * Lists the current user's replays in a RecyclerView backed by ReplayAdapter, with pull-to-refresh
 * and push-to-load-more from SuperSwipeRefreshLayout. A loading, reload or empty overlay is shown,
 * or none when there is data. OnLoadDataComplete picks the overlay after each adapter load and
 * also ends the refresh and load-more indicators. The empty overlay is itself a refresh layout, so
 * it can be pulled to reload, and it offers a start-live button. EventBus events can reload the
 * list, remove a row by position or end the sliding screen.
 */
package media.itsme.common.activity.me;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import media.itsme.common.event.BaseEvent;
import media.itsme.common.activity.base.SlidingBaseUIActivity;
import media.itsme.common.adapter.ReplayAdapter;
import media.itsme.common.adapter.base.SimpleRecyclerListAdapter;
import media.itsme.common.animation.AnimationUtils;
import media.itsme.common.api.ApiToken;
import media.itsme.common.AppResources;
import media.itsme.common.decoration.SecondaryDecoration;
import media.itsme.common.widget.view.ListViewFooter;
import media.itsme.common.widget.view.SuperSwipeRefreshLayout;

public class ReplayActivity extends SlidingBaseUIActivity implements SimpleRecyclerListAdapter.LoadDataCompleteListener,SuperSwipeRefreshLayout.OnPullRefreshListener,SuperSwipeRefreshLayout.OnPushLoadMoreListener{
    protected ReplayAdapter _adapter;
    private View loadView;
    private View reloadView;
    private SuperSwipeRefreshLayout emptyView;
    private View btnStartLive;
    /**
     * Footer shown during push-to-load-more; its state is set to 2 when loading starts and to 1
     * when push becomes enabled.
     */
    ListViewFooter listViewFooter;
    protected SuperSwipeRefreshLayout _swipeRefreshLayout;

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.replay_layout);
        findViewById(AppResources.IdRes.back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        TextView tv = (TextView) findViewById(AppResources.IdRes.title);
        tv.setText(getString(AppResources.StringRes.record));
        
        // Overlay views must be bound before setupRecyclerview, because it calls showLoadingView
        // at once.
        initDefaultView();

        RecyclerView  recyclerView =(RecyclerView) findViewById(AppResources.IdRes.recyclerView);
        setupRecyclerview(recyclerView);
        
        _swipeRefreshLayout = (SuperSwipeRefreshLayout)findViewById(AppResources.IdRes.swipeRefreshLayout);
        _swipeRefreshLayout.setOnPullRefreshListener(this);
        _swipeRefreshLayout.setOnPushLoadMoreListener(this);
        _swipeRefreshLayout.setTargetScrollWithLayout(true);

        listViewFooter = new ListViewFooter(this);
        _swipeRefreshLayout.setFooterView(listViewFooter);
        _swipeRefreshLayout.setCanReFresh(true);
        _swipeRefreshLayout.setCanLoadMore(true);
        

        
        registerEventBus();
    }
    
    private void initDefaultView(){
    	reloadView = findViewById(AppResources.IdRes.loading_fail_container);
    	emptyView = (SuperSwipeRefreshLayout) findViewById(AppResources.IdRes.loading_empty_container);
    	loadView = findViewById(AppResources.IdRes.loading_container);
    	// Shows the spinner first; OnLoadDataComplete replaces it once the reload finishes.
    	reloadView.findViewById(AppResources.IdRes.text_reload).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showLoadingView();
				_adapter.update();
			}
		});
    	
    	
		// Spins the loading image for as long as the overlay exists.
		AnimationUtils.showViewRotateInfinite(loadView.findViewById(AppResources.IdRes.loading_image));
        // Pulling the empty view reloads too, so an empty list can be refreshed without the main
        // list.
        emptyView.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
			
			@Override
			public void onRefresh() {
				_adapter.update();
			}

			@Override
			public void onPullDistance(int distance) {
				
			}

			@Override
			public void onPullEnable(boolean enable) {
				
			}
		});


        ((TextView)(emptyView.findViewById(AppResources.IdRes.empty_hint))).setText(AppResources.StringRes.str_no_replay);
        ((TextView)(emptyView.findViewById(AppResources.IdRes.empty_hint_text))).setText(AppResources.StringRes.str_no_replay_tip);
        btnStartLive = emptyView.findViewById(AppResources.IdRes.btn_start_live);
        // The hint text and start-live button are made visible explicitly for this screen.
        emptyView.findViewById(AppResources.IdRes.empty_hint_text).setVisibility(View.VISIBLE);
        emptyView.findViewById(AppResources.IdRes.btn_start_live).setVisibility(View.VISIBLE);
        btnStartLive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Starting a live stream first goes through the inherited camera-permission
                // request.
                requestForCameraPermission();
            }
        });
        

    }
    
    protected void showLoadingView(){
    	emptyView.setVisibility(View.GONE);
    	reloadView.setVisibility(View.GONE);
    	loadView.setVisibility(View.VISIBLE);
    }
    
    protected void showEmptyView(){
    	emptyView.setVisibility(View.VISIBLE);
    	reloadView.setVisibility(View.GONE);
    	loadView.setVisibility(View.GONE);
        // Also ends any refresh started from the empty view itself, since that refresh finishes
        // here.
        emptyView.setRefreshingFinish(false);

    }
    
    protected void showDataView(){
    	emptyView.setVisibility(View.GONE);
    	reloadView.setVisibility(View.GONE);
    	loadView.setVisibility(View.GONE);
    }
    
    protected void showReloadView(){
    	emptyView.setVisibility(View.GONE);
    	reloadView.setVisibility(View.VISIBLE);
    	loadView.setVisibility(View.GONE);
    }

	/**
	 * 118 ends the sliding screen, 116 reloads the list, and 119 removes the row whose position is
	 * the event's Integer parameter; a null parameter would fail when unboxed.
	 */
	public void onEventMainThread(final BaseEvent event) {
		int eventType=event.getType();
		if(eventType == 118){
    		onSlidingFinished();
    	}else if(eventType==116){
			_adapter.update();
		}else if(eventType==119){
			int position=(Integer) event.getParam();
			_adapter.remove(position);
		}
    }
    
    private void setupRecyclerview(RecyclerView  recyclerView) {
    	// The loading overlay covers the list until the first load reports back.
    	showLoadingView();
    	_adapter = new ReplayAdapter(this, ApiToken.getUser());
    	// The listener is set before update so that the first load reaches OnLoadDataComplete.
    	_adapter.setLoadDataCompleteListener(this);
    	
    	LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(mLayoutManager);
        // use default item animation
        recyclerView.addItemDecoration(new SecondaryDecoration(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(_adapter);

        // Touch handling is attached after setAdapter so that it works on the configured view.
        _adapter.addRecyclerViewTouchListener(recyclerView);

        _adapter.update();
    }

	@Override
	public void onRefresh() {
		_adapter.update();
		
	}

	@Override
	public void onPullDistance(int distance) {
		
	}

	@Override
	public void onPullEnable(boolean enable) {

	}

	@Override
	public void onLoadMore() {
		// Moves the footer to its loading state before asking the adapter for the next page.
		listViewFooter.setState(2);
        _adapter.loadMore();
		
	}

	@Override
	public void onPushDistance(int distance) {

	}

	@Override
	public void onPushEnable(boolean enable) {
        // Resets the footer state whenever push enablement changes, whatever the flag's value.
        listViewFooter.setState(1);
	}

	@Override
	public void OnLoadDataComplete(SimpleRecyclerListAdapter adapter, Boolean bError) {
        if (bError)  
        	showReloadView();
        else if(adapter.getItemCount() == 0)  
        	showEmptyView();
        else
        	showDataView();
        
        _swipeRefreshLayout.setRefreshingFinish(false);
        _swipeRefreshLayout.setLoadMoreFinish(false);

		
	}
	@Override
    protected void onDestroy() {
        // No extra cleanup; all teardown is left to the base class.
        super.onDestroy();
    }
	
}
