/*
 * Stacks a menu layer under a CustomViewAbove content layer and forwards configuration to that
 * upper layer, which does all touch handling and scrolling. The upper layer's open and close
 * events pass through an internal relay to whichever public listeners are set at the time. Those
 * listeners can therefore be replaced or cleared at any point.
 */
package com.cydenex.slidingmenu;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 侧滑菜单: 下层是菜单(behind), 上层是内容({@link CustomViewAbove}). 拖开上层露出菜单,
 * 完全打开回调 {@link OnOpenedListener}, 弹回关闭回调 {@link OnClosedListener}.
 */
public class SlidingMenu extends FrameLayout {

    /** attachToActivity: 整个窗口(含标题栏)随之滑动 */
    public static final int SLIDING_WINDOW = 0;
    /** attachToActivity: 只有内容区域随之滑动 */
    public static final int SLIDING_CONTENT = 1;

    /**
     * setMode turns LEFT and RIGHT into the upper layer's direction, 1 and -1.
     */
    public static final int LEFT = 0;
    public static final int RIGHT = 1;

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout viewBehind;
    private final CustomViewAbove viewAbove;
    private OnOpenedListener openedListener;
    private OnClosedListener closedListener;

    public SlidingMenu(Context context) {
        super(context);
        viewBehind = new FrameLayout(context);
        viewAbove = new CustomViewAbove(context);
        // Order matters: later children draw on top, so the menu must be added before the content
        // layer that covers it.
        addView(viewBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(viewAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The relay reads the listener fields on each event, so a listener set later, or cleared
        // to null, takes effect at once.
        viewAbove.setOnStateListener(new CustomViewAbove.OnStateListener() {
            @Override
            public void onOpened() {
                if (openedListener != null) {
                    openedListener.onOpened();
                }
            }

            @Override
            public void onClosed() {
                if (closedListener != null) {
                    closedListener.onClosed();
                }
            }
        });
    }

    /**
     * 把 SlidingMenu 挂到 Activity 上: SLIDING_WINDOW 时取代 DecorView 的子View,
     * SLIDING_CONTENT 时取代 android.R.id.content 的内容. actionbarOverlay 为 true 时不为系统栏留边距.
     */
    public void attachToActivity(Activity activity, int slideStyle, boolean actionbarOverlay) {
        ViewGroup parent;
        View content;
        if (slideStyle == SLIDING_WINDOW) {
            parent = (ViewGroup) activity.getWindow().getDecorView();
            // Only child 0 of the container is moved into the content layer; any other children
            // stay where they are.
            content = parent.getChildAt(0);
        } else {
            parent = (ViewGroup) activity.findViewById(android.R.id.content);
            content = parent.getChildAt(0);
        }
        // A container with no child still receives the menu, with an empty content layer.
        if (content != null) {
            parent.removeView(content);
            setContent(content);
        }
        parent.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setFitsSystemWindows(!actionbarOverlay);
    }

    public void setContent(View view) {
        viewAbove.setContent(view);
    }

    public void setMenu(View view) {
        // Replaces any earlier menu, so only one menu view is held.
        viewBehind.removeAllViews();
        viewBehind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** LEFT 或 RIGHT: 菜单在哪一边 */
    public void setMode(int mode) {
        // Any mode other than RIGHT, including unknown values, is treated as LEFT.
        viewAbove.setDirection(mode == RIGHT ? -1 : 1);
    }

    /** TOUCHMODE_MARGIN: 只能从边缘拖; TOUCHMODE_FULLSCREEN: 任意位置; TOUCHMODE_NONE: 不能拖 */
    public void setTouchModeAbove(int mode) {
        // The value is stored as given. A value other than the three constants acts like
        // fullscreen, because canStartDrag tests only for NONE and MARGIN.
        viewAbove.setTouchMode(mode);
    }

    public void setSlidingEnabled(boolean enabled) {
        viewAbove.setSlidingEnabled(enabled);
    }

    /** 在这些View上开始的拖动不滑动菜单 */
    public void addIgnoredView(View v) {
        viewAbove.addIgnoredView(v);
    }

    public void removeIgnoredView(View v) {
        viewAbove.removeIgnoredView(v);
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        openedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        closedListener = listener;
    }

    public void setOnPageChangeListener(CustomViewAbove.OnPageChangeListener listener) {
        viewAbove.setOnPageChangeListener(listener);
    }
}
