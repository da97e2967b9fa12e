/*
 * Hosts the content layer of the sliding menu and turns horizontal drags into changes of its own
 * scrollX. onInterceptTouchEvent decides from the down point and the first movement whether a drag
 * starts. onTouchEvent then moves the layer and, on release, picks open or closed from fling speed
 * or position. A Scroller animates the remaining distance through computeScroll, and
 * completeScroll reports the end to both listeners. The direction field decides which sign of
 * scrollX means open.
 */
package com.cydenex.slidingmenu;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * SlidingMenu 的上层: 放内容, 可被横向拖开露出下层菜单. 位置用 scrollX 表示:
 * 0 为关闭(内容在原处), 左菜单完全打开时为 -宽度.
 */
public class CustomViewAbove extends FrameLayout {

    public interface OnPageChangeListener {
        /**
         * @param position             scrollX / 宽度 (完全打开左菜单时为 -1)
         * @param positionOffset       偏移占宽度的比例
         * @param positionOffsetPixels scrollX % 宽度
         */
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);
    }

    interface OnStateListener {
        void onOpened();

        void onClosed();
    }

    /**
     * Both values are in dp and are converted to pixels once in the constructor. At density 2 this
     * gives a fling threshold of 800 px/s and a 96 px edge strip.
     */
    private static final int MIN_FLING_DP = 400;
    private static final int MARGIN_DP = 48;

    private final Scroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int marginWidth;
    private final List<View> ignoredViews = new ArrayList<>();
    private VelocityTracker velocityTracker;
    private OnPageChangeListener pageChangeListener;
    private OnStateListener stateListener;
    private boolean enabled = true;
    private int touchMode = SlidingMenu.TOUCHMODE_MARGIN;
    private int direction = 1;
    private boolean dragging;
    private boolean unableToDrag;
    private float downX;
    private float downY;
    private float lastX;
    /**
     * openTarget holds the end state chosen by the last settle. settling stays true until
     * completeScroll has reported it.
     */
    private boolean openTarget;
    private boolean settling;

    public CustomViewAbove(Context context) {
        super(context);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        float density = context.getResources().getDisplayMetrics().density;
        minFlingVelocity = (int) (MIN_FLING_DP * density);
        marginWidth = (int) (MARGIN_DP * density);
    }

    void setContent(View content) {
        removeAllViews();
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    void setOnPageChangeListener(OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    void setOnStateListener(OnStateListener listener) {
        stateListener = listener;
    }

    void setSlidingEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    void setTouchMode(int mode) {
        touchMode = mode;
    }

    /** 1: 菜单在左边, 向右拖打开; -1: 菜单在右边, 向左拖打开 */
    void setDirection(int direction) {
        this.direction = direction;
    }

    void addIgnoredView(View v) {
        if (!ignoredViews.contains(v)) {
            ignoredViews.add(v);
        }
    }

    void removeIgnoredView(View v) {
        ignoredViews.remove(v);
    }

    private boolean isInIgnoredView(MotionEvent ev) {
        int[] location = new int[2];
        for (View v : ignoredViews) {
            v.getLocationOnScreen(location);
            // Uses raw screen coordinates because ignored views can sit anywhere in the hierarchy.
            // A view not yet laid out has zero size and never matches.
            if (ev.getRawX() >= location[0] && ev.getRawX() < location[0] + v.getWidth()
                    && ev.getRawY() >= location[1] && ev.getRawY() < location[1] + v.getHeight()) {
                return true;
            }
        }
        return false;
    }

    private boolean canStartDrag(MotionEvent ev) {
        if (!enabled || touchMode == SlidingMenu.TOUCHMODE_NONE || isInIgnoredView(ev)) {
            return false;
        }
        if (touchMode == SlidingMenu.TOUCHMODE_MARGIN) {
            // In margin mode, only a down inside the edge strip on the menu side can start a drag.
            // With the menu on the left at density 2, x must be at most 96.
            return direction > 0 ? ev.getX() <= marginWidth : ev.getX() >= getWidth() - marginWidth;
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = false;
                unableToDrag = !canStartDrag(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && !unableToDrag) {
                    // Multiplying by direction makes dx positive only for a finger moving toward
                    // the opening side, so a move the other way never starts a drag here. A mostly
                    // vertical move past the slop marks the gesture undraggable until the next
                    // down, leaving it to child views.
                    float dx = (ev.getX() - downX) * direction;
                    float dy = Math.abs(ev.getY() - downY);
                    if (dx > touchSlop && dx > dy) {
                        startDrag(ev);
                    } else if (dy > touchSlop) {
                        unableToDrag = true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    private void startDrag(MotionEvent ev) {
        dragging = true;
        lastX = ev.getX();
        scroller.abortAnimation();
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.clear();
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // A down that reaches here was not taken by a child. Claiming it whenever a drag
                // is still possible makes the later moves arrive at this view.
                return onInterceptTouchEvent(ev) || !unableToDrag;
            }
            if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
                onInterceptTouchEvent(ev);
            }
            if (!dragging) {
                return !unableToDrag;
            }
        }
        // The tracker is non-null here because only startDrag sets dragging, and startDrag obtains
        // the tracker.
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float x = ev.getX();
                // A finger moving right gives a positive delta, which lowers scrollX and shifts
                // the content right. The clamp keeps the value between closed and fully open.
                scrollToClamped(getScrollX() - (int) (x - lastX));
                lastX = x;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getXVelocity() * direction;
                boolean open;
                if (Math.abs(velocity) > minFlingVelocity) {
                    open = velocity > 0;
                } else {
                    // A fling faster than minFlingVelocity decides by its sign. Otherwise the
                    // layer opens if more than half its width is exposed; at width 1000, a scrollX
                    // of -600 opens it.
                    open = Math.abs(getScrollX()) > getWidth() / 2;
                }
                dragging = false;
                smoothScrollTo(open);
                break;
        }
        return true;
    }

    private void scrollToClamped(int x) {
        // For direction 1 the open position is -width, so the range is [-width, 0]. For direction
        // -1 the range is [0, width].
        int open = -direction * getWidth();
        int min = Math.min(0, open);
        int max = Math.max(0, open);
        scrollTo(Math.max(min, Math.min(max, x)), 0);
    }

    private void smoothScrollTo(boolean open) {
        openTarget = open;
        settling = true;
        int target = open ? -direction * getWidth() : 0;
        int dx = target - getScrollX();
        if (dx == 0) {
            completeScroll();
            return;
        }
        // The duration is 200 ms plus up to 300 ms for a full width, capped at 600. Moving 500 px
        // on a 1000 px layer takes 350 ms. Math.max guards against a zero width.
        scroller.startScroll(getScrollX(), 0, dx, 0, Math.min(600, 200 + Math.abs(dx) * 300 / Math.max(1, getWidth())));
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        } else if (settling) {
            completeScroll();
        }
    }

    private void completeScroll() {
        settling = false;
        if (stateListener != null) {
            if (openTarget) {
                stateListener.onOpened();
            } else {
                stateListener.onClosed();
            }
        }
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(openTarget ? 0 : 1);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int width = getWidth();
        if (pageChangeListener != null && width > 0) {
            // Division truncates toward zero. A left menu half open at width 1000 (scrollX -500)
            // reports position 0, offset -0.5 and -500 pixels. Only a full open gives position -1.
            pageChangeListener.onPageScrolled(l / width, (float) (l % width) / width, l % width);
        }
    }
}
