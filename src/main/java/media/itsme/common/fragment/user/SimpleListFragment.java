/*
 * Shows a list backed by a SimpleRecyclerListAdapter inside a pull-to-refresh layout with a
 * load-more footer. The adapter and the options from setCanLoadMore, setCanRefresh,
 * setBackgroundRes and setEmptyHint are read only in initFragmentView, so they must be set before
 * the view is created. Pull, push and retry all call into the adapter. The adapter reports back
 * through OnLoadDataComplete, which ends the refresh spinners and picks the error, empty or data
 * overlay.
 */
package media.itsme.common.fragment.user;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import media.itsme.common.adapter.base.SimpleRecyclerListAdapter;
import media.itsme.common.R;
import media.itsme.common.fragment.base.FragmentLoad;
import media.itsme.common.utils.DensityUtil;
import media.itsme.common.widget.view.ListViewFooter;
import media.itsme.common.widget.view.SuperSwipeRefreshLayout;

/***
 * 带{@link SuperSwipeRefreshLayout}的RecyclerView列表Fragment，通过{@link #setAdapter}设置具体的Adapter，由{@link SimpleRecyclerListAdapter#update}加载数据
 *
 */
public class SimpleListFragment extends FragmentLoad implements
        SwipeRefreshLayout.OnRefreshListener, SimpleRecyclerListAdapter.LoadDataCompleteListener,
        SuperSwipeRefreshLayout.OnPullRefreshListener, SuperSwipeRefreshLayout.OnPushLoadMoreListener {

    protected SuperSwipeRefreshLayout refreshLayout;
    ListViewFooter footerView;
    protected SimpleRecyclerListAdapter adapter;
    protected boolean canLoadMore = true;
    protected boolean canRefresh = true;
    protected int backgroundRes = 0;
    protected String emptyHint = null;
    /**
     * Used as given when it is set before view creation, otherwise filled with a
     * DividerDecoration.
     */
    public RecyclerView.ItemDecoration itemDecoration;

    @Override
    protected View initFragmentView() {
        // Inflated without a parent, because the base class adds it to its content container.
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_list, null, false);
        //初始化RecyclerView
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        setupRecyclerView(recyclerView);
        //SwipeRefreshLayout
        refreshLayout = (SuperSwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnPullRefreshListener(this);
        refreshLayout.setOnPushLoadMoreListener(this);
        footerView = new ListViewFooter(getActivity());
        refreshLayout.setFooterView(footerView);
        refreshLayout.setCanReFresh(canRefresh);
        refreshLayout.setCanLoadMore(canLoadMore);
        // This works here because the base class assigns emptyView before it calls
        // initFragmentView.
        if (emptyHint != null) {
            setEmptyMessage(emptyHint);
        }
        // The loading overlay stays up until the adapter calls OnLoadDataComplete.
        showLoadingView();
        return rootView;
    }

    /**
     * 设置列表Adapter
     * @param adapter 列表Adapter
     */
    public void setAdapter(SimpleRecyclerListAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * 初始化RecyclerView，必须设置RecyclerView.Adapter
     */
    private void setupRecyclerView(RecyclerView recyclerView) {
        // Without an adapter, the RecyclerView gets no layout manager, adapter or decoration, and
        // no load starts.
        if (adapter != null) {
            if (itemDecoration == null) {
                itemDecoration = new DividerDecoration(getActivity());
            }
            recyclerView.addItemDecoration(itemDecoration);
            if (backgroundRes != 0) {
                recyclerView.setBackgroundResource(backgroundRes);
            }
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(adapter);
            // The listener is set before update, so the first load's completion reaches this
            // fragment.
            adapter.setLoadDataCompleteListener(this);
            adapter.enableFooter(recyclerView);
            adapter.addRecyclerViewTouchListener(recyclerView);
            // Starts the first load as soon as the view is built.
            adapter.update();
        }
    }

    @Override
    protected void reloadBtnClick() {
        showLoadingView();
        // Retry from the error overlay shows loading again and calls update once more.
        adapter.update();
    }

    /**
     * RefreshLayout回调
     */
    @Override
    public void onRefresh() {
        adapter.update();
    }

    @Override
    public void onPullDistance(int distance) {

    }

    @Override
    public void onPullEnable(boolean enable) {

    }

    /**
     * RefreshLayout 加载更多回调
     */
    @Override
    public void onLoadMore() {
        // The footer state is set before loadMore, and OnLoadDataComplete ends the push through
        // setLoadMoreFinish.
        footerView.setState(2);
        adapter.loadMore();
    }

    @Override
    public void onPushDistance(int distance) {

    }

    @Override
    public void onPushEnable(boolean enable) {
        // Sets the footer state whatever the enable value is.
        footerView.setState(1);
    }

    /**
     * Adapter 数据加载完成
     */
    @Override
    public void OnLoadDataComplete(SimpleRecyclerListAdapter adapter, Boolean bError) {
        // Both spinners are stopped, whichever action started the load.
        refreshLayout.setRefreshingFinish(false);
        refreshLayout.setLoadMoreFinish(false);
        if (bError) {
            showReloadView();
        } else {
            // An empty result shows the empty overlay, whose hint came from emptyHint.
            if (adapter.getItemCount() == 0) {
                showEmptyView();
            } else {
                showDataView();
            }
        }
        // Resets the adapter's loading flag after every completion, whether it succeeded or
        // failed.
        this.adapter._isLoading = false;
    }

    public void setCanLoadMore(boolean canLoadMore) {
        this.canLoadMore = canLoadMore;
    }

    public void setCanRefresh(boolean canReFresh) {
        this.canRefresh = canReFresh;
    }

    public void setBackgroundRes(int srcId) {
        backgroundRes = srcId;
    }

    public void setEmptyHint(String message) {
        emptyHint = message;
    }

    /**
     * RecyclerView线性分割线
     */
    private class DividerDecoration extends RecyclerView.ItemDecoration {

        private Drawable divider;
        private Context context;

        public DividerDecoration(Context context) {

            divider = context.getResources().getDrawable(R.drawable.list_item_divider);

            this.context = context;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int count = parent.getChildCount();

            // The divider spans from the left padding plus 5dp to the inner edge of the right
            // padding.
            int left = parent.getPaddingLeft() + DensityUtil.dpToPx(context, 5.0F);
            int right = parent.getWidth() - parent.getPaddingRight();

            for (int i = 0; i < count; i++) {

                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // Drawn in the gap that getItemOffsets reserves under each child. A child ending
                // at y=200 with no bottom margin and a 2px-tall divider gets bounds from 200 to
                // 202.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Reserves the divider's intrinsic height below every item, including the last one.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        }
    }

}
