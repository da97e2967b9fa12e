package media.itsme.common.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * 下拉刷新、上拉加载更多的容器. 第一个子View(列表或空白页)为目标: 目标到顶后继续下拉显示刷新圈,
 * 拉过阈值松手即回调 {@link OnPullRefreshListener#onRefresh()}; 目标到底后继续上拉露出 footer,
 * 拉够 footer 的高度松手即回调 {@link OnPushLoadMoreListener#onLoadMore()}.
 * 结束时调用 setRefreshingFinish(false) / setLoadMoreFinish(false) 复位.
 */
public class SuperSwipeRefreshLayout extends FrameLayout {

    public interface OnPullRefreshListener {
        void onRefresh();

        void onPullDistance(int distance);

        void onPullEnable(boolean enable);
    }

    public interface OnPushLoadMoreListener {
        void onLoadMore();

        void onPushDistance(int distance);

        void onPushEnable(boolean enable);
    }

    private static final float DRAG_RATE = 0.5f;
    private static final int MODE_NONE = 0;
    private static final int MODE_PULL = 1;
    private static final int MODE_PUSH = 2;

    private final int touchSlop;
    private final int refreshDistance;
    private final ProgressBar headerView;
    private View footerView;
    private OnPullRefreshListener pullRefreshListener;
    private OnPushLoadMoreListener pushLoadMoreListener;
    private boolean canRefresh = true;
    private boolean canLoadMore = true;
    private boolean targetScrollWithLayout = true;
    private boolean refreshing;
    private boolean loadingMore;
    private boolean pullEnable;
    private boolean pushEnable;
    private int mode = MODE_NONE;
    private float downY;

    public SuperSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SuperSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshDistance = (int) (64 * getResources().getDisplayMetrics().density);
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        headerView = new ProgressBar(context);
        headerView.setVisibility(View.GONE);
        addView(headerView, new LayoutParams(size, size, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    public void setOnPullRefreshListener(OnPullRefreshListener listener) {
        pullRefreshListener = listener;
    }

    public void setOnPushLoadMoreListener(OnPushLoadMoreListener listener) {
        pushLoadMoreListener = listener;
    }

    public void setFooterView(View footer) {
        if (footerView != null) {
            removeView(footerView);
        }
        footerView = footer;
        if (footer != null) {
            footer.setVisibility(View.INVISIBLE);
            addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
    }

    public void setCanReFresh(boolean canRefresh) {
        this.canRefresh = canRefresh;
    }

    public void setCanLoadMore(boolean canLoadMore) {
        this.canLoadMore = canLoadMore;
    }

    /** 下拉时目标是否随之下移(否则只有刷新圈移动) */
    public void setTargetScrollWithLayout(boolean targetScrollWithLayout) {
        this.targetScrollWithLayout = targetScrollWithLayout;
    }

    /** 设置刷新状态; false 结束刷新并复位 */
    public void setRefreshingFinish(boolean refreshing) {
        this.refreshing = refreshing;
        if (refreshing) {
            moveHeader(refreshDistance);
        } else if (mode != MODE_PULL) {
            moveHeader(0);
        }
    }

    /** 设置加载更多状态; false 结束加载并复位 */
    public void setLoadMoreFinish(boolean loadingMore) {
        this.loadingMore = loadingMore;
        if (!loadingMore && mode != MODE_PUSH) {
            moveFooter(0);
        }
    }

    private View getTarget() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != headerView && child != footerView) {
                return child;
            }
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            mode = MODE_NONE;
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mode == MODE_NONE) {
            mode = startMode(ev.getY() - downY);
        }
        return mode != MODE_NONE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                mode = MODE_NONE;
                return isEnabled() && (canRefresh || canLoadMore);
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if (mode == MODE_NONE) {
                    mode = startMode(dy);
                }
                if (mode == MODE_PULL) {
                    onPull(Math.max(0, (int) (dy * DRAG_RATE)));
                } else if (mode == MODE_PUSH) {
                    onPush(Math.max(0, (int) (-dy * DRAG_RATE)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int released = mode;
                mode = MODE_NONE;
                if (released == MODE_PULL) {
                    releasePull();
                } else if (released == MODE_PUSH) {
                    releasePush();
                }
                return true;
        }
        return true;
    }

    private int startMode(float dy) {
        View target = getTarget();
        if (!isEnabled() || target == null || refreshing || loadingMore || Math.abs(dy) < touchSlop) {
            return MODE_NONE;
        }
        if (dy > 0 && canRefresh && !target.canScrollVertically(-1)) {
            pullEnable = false;
            headerView.bringToFront();
            return MODE_PULL;
        }
        if (dy < 0 && canLoadMore && footerView != null && !target.canScrollVertically(1)) {
            pushEnable = false;
            return MODE_PUSH;
        }
        return MODE_NONE;
    }

    private void onPull(int distance) {
        distance = Math.min(distance, refreshDistance * 2);
        headerView.setVisibility(View.VISIBLE);
        headerView.setTranslationY(distance - headerView.getHeight());
        if (targetScrollWithLayout) {
            getTarget().setTranslationY(distance);
        }
        if (pullRefreshListener != null) {
            pullRefreshListener.onPullDistance(distance);
        }
        boolean enable = distance >= refreshDistance;
        if (enable != pullEnable) {
            pullEnable = enable;
            if (pullRefreshListener != null) {
                pullRefreshListener.onPullEnable(enable);
            }
        }
    }

    private void releasePull() {
        if (pullEnable) {
            refreshing = true;
            moveHeader(refreshDistance);
            if (pullRefreshListener != null) {
                pullRefreshListener.onRefresh();
            }
        } else {
            moveHeader(0);
        }
    }

    private void onPush(int distance) {
        int footerHeight = Math.max(footerView.getHeight(), touchSlop);
        distance = Math.min(distance, footerHeight * 2);
        footerView.setVisibility(View.VISIBLE);
        footerView.setTranslationY(Math.max(0, footerHeight - distance));
        getTarget().setTranslationY(-distance);
        if (pushLoadMoreListener != null) {
            pushLoadMoreListener.onPushDistance(distance);
        }
        boolean enable = distance >= footerHeight;
        if (enable != pushEnable) {
            pushEnable = enable;
            if (pushLoadMoreListener != null) {
                pushLoadMoreListener.onPushEnable(enable);
            }
        }
    }

    private void releasePush() {
        if (pushEnable) {
            loadingMore = true;
            moveFooter(footerView.getHeight());
            if (pushLoadMoreListener != null) {
                pushLoadMoreListener.onLoadMore();
            }
        } else {
            moveFooter(0);
        }
    }

    /** 刷新圈与目标移到下拉 distance 处; 0 时隐藏刷新圈 */
    private void moveHeader(final int distance) {
        View target = getTarget();
        if (target != null && targetScrollWithLayout) {
            target.animate().translationY(distance).start();
        }
        if (distance == 0) {
            headerView.setVisibility(View.GONE);
            headerView.setTranslationY(0);
        } else {
            headerView.setVisibility(View.VISIBLE);
            headerView.animate().translationY(distance - headerView.getHeight()).start();
        }
    }

    /** footer 与目标移到上拉 distance 处; 0 时隐藏 footer */
    private void moveFooter(int distance) {
        View target = getTarget();
        if (target != null) {
            target.animate().translationY(-distance).start();
        }
        if (footerView != null) {
            if (distance == 0) {
                footerView.setVisibility(View.INVISIBLE);
            }
            footerView.setTranslationY(0);
        }
    }
}
