package media.itsme.common.widget.view.recyclerview;

import android.view.View;

/**
 * 随列表滚动隐藏/显示的栏: 内容往下看时移出屏幕, 往回滚或回到顶部时移回.
 * type 0 为顶部栏(向上移出), 1 为底部栏(向下移出).
 */
public class ObservableBar implements ObservableScrollViewCallbacks {

    private final View bar;
    private final FlyRecyclerView recyclerView;
    private final int type;
    private int lastScrollY;
    private boolean shown = true;

    public ObservableBar(View bar, FlyRecyclerView recyclerView, int type) {
        this.bar = bar;
        this.recyclerView = recyclerView;
        this.type = type;
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        if (scrollY <= 0 || scrollY < lastScrollY) {
            show(true);
        } else if (scrollY > lastScrollY && dragging) {
            show(false);
        }
        lastScrollY = scrollY;
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            show(false);
        } else if (scrollState == ScrollState.DOWN) {
            show(true);
        }
    }

    private void show(boolean show) {
        if (bar == null || show == shown) {
            return;
        }
        // 列表在顶部时栏一直显示
        if (!show && recyclerView != null && !recyclerView.canScrollVertically(-1)) {
            return;
        }
        shown = show;
        float hidden = type == 0 ? -bar.getHeight() : bar.getHeight();
        bar.animate().translationY(show ? 0 : hidden).start();
    }
}
