package media.itsme.common.widget.view.recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * 可观察滚动的 RecyclerView: 把滚动距离、按下、抬起(及本次拖动的方向)通知给回调,
 * 用于随滚动隐藏/显示顶部栏与底部tab.
 */
public class FlyRecyclerView extends RecyclerView {

    private ObservableScrollViewCallbacks callbacks;
    private final List<ObservableScrollViewCallbacks> callbackCollection = new ArrayList<>();
    private int prevScrollY;
    private boolean dragging;
    private boolean firstScroll;

    public FlyRecyclerView(Context context) {
        super(context);
    }

    public FlyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** 设置主回调(只有一个), 与 add 加入的回调同时生效 */
    public void setScrollViewCallbacks(ObservableScrollViewCallbacks listener) {
        callbacks = listener;
    }

    public void addScrollViewCallbacks(ObservableScrollViewCallbacks listener) {
        if (listener != null && !callbackCollection.contains(listener)) {
            callbackCollection.add(listener);
        }
    }

    public void removeScrollViewCallbacks(ObservableScrollViewCallbacks listener) {
        callbackCollection.remove(listener);
    }

    private List<ObservableScrollViewCallbacks> allCallbacks() {
        List<ObservableScrollViewCallbacks> all = new ArrayList<>();
        if (callbacks != null) {
            all.add(callbacks);
        }
        all.addAll(callbackCollection);
        return all;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        int scrollY = computeVerticalScrollOffset();
        for (ObservableScrollViewCallbacks c : allCallbacks()) {
            c.onScrollChanged(scrollY, firstScroll, dragging);
        }
        firstScroll = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dragging = true;
            firstScroll = true;
            prevScrollY = computeVerticalScrollOffset();
            for (ObservableScrollViewCallbacks c : allCallbacks()) {
                c.onDownMotionEvent();
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            int scrollY = computeVerticalScrollOffset();
            ScrollState state = ScrollState.STOP;
            if (scrollY > prevScrollY) {
                state = ScrollState.UP;
            } else if (scrollY < prevScrollY) {
                state = ScrollState.DOWN;
            }
            dispatchOnUpOrCancelMotionEvent(state);
        }
        return super.onTouchEvent(ev);
    }

    /** 通知所有回调一次拖动结束及其方向 */
    public void dispatchOnUpOrCancelMotionEvent(ScrollState scrollState) {
        for (ObservableScrollViewCallbacks c : allCallbacks()) {
            c.onUpOrCancelMotionEvent(scrollState);
        }
    }
}
