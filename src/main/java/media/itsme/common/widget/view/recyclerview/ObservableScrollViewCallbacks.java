package media.itsme.common.widget.view.recyclerview;

/**
 * {@link FlyRecyclerView} 的滚动回调.
 */
public interface ObservableScrollViewCallbacks {

    /**
     * @param scrollY     当前纵向滚动距离
     * @param firstScroll 本次拖动后的第一次滚动
     * @param dragging    手指正在拖动
     */
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    void onDownMotionEvent();

    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
