/*
 * Shows the followed-lives list in a pull-to-refresh, push-to-load-more RecyclerView backed by
 * LiveFocusListAdapter. The view switches between loading, reload, empty and data states as the
 * adapter reports each load through OnLoadDataComplete. Pull refresh, the reload button and the
 * empty-view refresh all call adapter.update(), while push-up calls loadMore(). EventBus events
 * either update the list at once or set needsRefresh, which takes effect only when a caller
 * invokes checkUpdate(). The getSessionId() gap between creation and the first non-empty load is
 * kept for reportImpression().
 */
package media.itsme.common.fragment;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.braletro.tookkit.log.Logger;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import media.itsme.common.AppResources;
import media.itsme.common.adapter.LiveFocusListAdapter;
import media.itsme.common.adapter.base.SimpleRecyclerListAdapter;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.event.EnterRoomEvent;
import media.itsme.common.fragment.base.FragmentRecyclerViewSlide;
import media.itsme.common.model.LiveItemModel;
import media.itsme.common.playlist.PlaylistManager;
import media.itsme.common.proto.ProtocolUtils;
import media.itsme.common.widget.view.ListViewFooter;
import media.itsme.common.widget.view.SuperSwipeRefreshLayout;
import media.itsme.common.widget.view.recyclerview.FlyRecyclerView;

public class MainHallFragmentFocus extends FragmentRecyclerViewSlide implements SimpleRecyclerListAdapter.LoadDataCompleteListener, SuperSwipeRefreshLayout.OnPullRefreshListener, SuperSwipeRefreshLayout.OnPushLoadMoreListener {
    ListViewFooter footer;
    protected SuperSwipeRefreshLayout swipeRefreshLayout;
    protected LiveFocusListAdapter adapter;
    /**
     * Read once when the fragment object is built; it is both the baseline for loadDuration and
     * the session id passed with the impression event.
     */
    private long sessionIdAtStart = ProtocolUtils.getSessionId();
    /**
     * Stays 0 until the first successful non-empty load and is then never overwritten, so later
     * refreshes do not change the reported time.
     */
    private long loadDuration = 0L;
    private int enterSource = 1;

    @Override
    protected View initFragmentView() {
        View view = LayoutInflater.from(getActivity()).inflate(AppResources.LayoutRes.layout_list_refresh, null, false);
        recyclerView = (FlyRecyclerView) view.findViewById(AppResources.IdRes.recyclerView);
        setupRecyclerView(recyclerView);
        recyclerView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed, so the RecyclerView keeps its
                // normal scrolling.
                return false;
            }
        });

        swipeRefreshLayout = (SuperSwipeRefreshLayout) view.findViewById(AppResources.IdRes.swipeRefreshLayout);
        swipeRefreshLayout.setOnPullRefreshListener(this);
        swipeRefreshLayout.setOnPushLoadMoreListener(this);
        swipeRefreshLayout.setCanReFresh(true);

        footer = new ListViewFooter(getActivity());
        swipeRefreshLayout.setFooterView(footer);
        swipeRefreshLayout.setCanLoadMore(true);
        // Registered here and unregistered in onDestroy, so onEventMainThread receives events only
        // between the two calls.
        EventBus.getDefault().register(this);
        // The loading view stays up until OnLoadDataComplete picks the reload, empty or data view.
        showLoadingView();
        super.initFragmentView();
        return view;
    }

    long lastUpdateTime = 0L;
    boolean needsRefresh = false;
    public void onEventMainThread(BaseEvent event) {
        int type = event.getType();
        // Type 130 reloads the list immediately, while type 701 only marks it stale.
        if (type == 130) {
            Logger.debug("MainHallFragmentFocus", "EVENT_PEOPLE_FANED_PUBLIC_VIDEO");
            adapter.update();
        } else if (type == 701) {
            Logger.debug("MainHallFragmentFocus", "EVENT_FOLLOWERS_UPDATA");
            long now = System.currentTimeMillis();
            // lastUpdateTime starts at 0, so the first 701 event always passes; after one at 10000
            // ms, another at 11500 ms is ignored (1500 < 2000) and one at 12000 ms passes.
            if (now - lastUpdateTime >= 2000) {
                lastUpdateTime = now;
                Logger.debug("MainHallFragmentFocus", "EVENT_FOLLOWERS_UPDATA %s ", "time to update");
                // Nothing is reloaded here; the flag waits for checkUpdate().
                needsRefresh = true;
            }
        }
    }

    public void checkUpdate() {
        if (needsRefresh) {
            Logger.debug("MainHallFragmentFocus", "checkUpdate is ok!");
            // Cleared before updating, so repeated checkUpdate() calls trigger at most one reload
            // per flagged event window.
            needsRefresh = false;
            adapter.update();
        }
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        adapter = new LiveFocusListAdapter();
        adapter.setLoadDataCompleteListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        adapter.addRecyclerViewTouchListener(recyclerView);
        adapter.update();
    }

    @Override
    protected void reloadBtnClick() {
        showLoadingView();
        adapter.update();
    }

    @Override
    public void OnLoadDataComplete(SimpleRecyclerListAdapter adapter, Boolean bError) {
        // An error wins over an empty result, and only a non-empty success counts toward
        // loadDuration.
        if (bError) {
            showReloadView();
        } else if (adapter.getItemCount() == 0) {
            showEmptyView();
        } else {
            if (loadDuration == 0L) {
                // For example, a start id of 1000 and a current id of 1350 give 350.
                loadDuration = ProtocolUtils.getSessionId() - sessionIdAtStart;
            }
            showDataView();
        }
        // Both indicators are cleared whatever the outcome, because this callback serves refresh
        // and load-more alike.
        swipeRefreshLayout.setRefreshingFinish(false);
        swipeRefreshLayout.setLoadMoreFinish(false);
    }

    public void reportImpression() {
        //report follow list impression
        Map<String, String> protoMap = new HashMap<String, String>();
        protoMap.put("module_id", "" + ProtocolUtils.module_id_follow);
        protoMap.put("result", "0");
        protoMap.put("time", "" + loadDuration);
        // result stays "0" when no non-empty load has finished, so the event then carries time "0"
        // and result "0"; with 350 it carries time "350" and result "1".
        if (loadDuration > 0) {
            protoMap.put("result", "1");
        }
        ProtocolUtils.saveCommonProtocolEventsData(sessionIdAtStart, ProtocolUtils.MODULE_IMPR, protoMap);

    }

    @Override
    public void onRefresh() {
        adapter.update();
    }

    @Override
    public void onPullDistance(int distance) {
    }

    @Override
    protected String getScreenName() {
        return "关注";
    }

    public void scrollToTop() {
        // Only tells the top bar the scroll offset is 0; the list itself is not moved.
        topBar.onScrollChanged(0, false, false);
    }

    @Override
    public void onPullEnable(boolean enable) {
    }

    @Override
    protected void emptyViewRefresh() {
        adapter.update();
    }

    @Override
    public void onLoadMore() {
        // The footer state is set before loadMore starts, and OnLoadDataComplete ends the
        // load-more state once data arrives.
        footer.setState(2);
        adapter.loadMore();
    }

    @Override
    public void onPushDistance(int distance) {
    }

    @Override
    public void onPushEnable(boolean enable) {
        footer.setState(1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 显示空页
     */
    @Override
    public void showEmptyView() {
        TextView emptyHint = (TextView) emptyView.findViewById(AppResources.IdRes.empty_hint);
        TextView emptyHintText = (TextView) emptyView.findViewById(AppResources.IdRes.empty_hint_text);
        TextView goLive = (TextView) emptyView.findViewById(AppResources.IdRes.btn_start_live);

        emptyHintText.setVisibility(View.VISIBLE);
        goLive.setVisibility(View.VISIBLE);
        emptyHint.setText(AppResources.StringRes.no_following);

        String followMoreHintText = "";
        if (getActivity() != null && isAdded()) {
            // getResources() needs the fragment attached, hence the guard; literal backslash-n
            // sequences in the string become real line breaks.
            followMoreHintText = getResources().getString(AppResources.StringRes.following_more).replace("\\n", "\n");
        }
        emptyHintText.setText(followMoreHintText);
        goLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts from the first live item in the shared playlist; with none available the
                // button does nothing.
                LiveItemModel model = PlaylistManager.getInstance().getFirstLiveItem();
                if (model != null) {
                    EventBus.getDefault().post(new EnterRoomEvent(model, 1, enterSource));
                }
            }
        });

        super.showEmptyView();
    }

}
