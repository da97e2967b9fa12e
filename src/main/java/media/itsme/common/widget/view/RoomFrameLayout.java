/*
 * Wraps a Scroller that callers can start, query and abort. computeScroll is overridden with an
 * empty body, so this layout does not read the scroller's offsets itself. setState ignores its
 * argument.
 */
package media.itsme.common.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.Scroller;

public class RoomFrameLayout extends FrameLayout {

    private static final String TAG = RoomFrameLayout.class.getSimpleName();

    private Scroller _mScroller;

    public RoomFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        _mScroller = new Scroller(context);
    }

    @Override
    public void computeScroll() {
    }

    public boolean isScrollerFinished() {
        return _mScroller.isFinished();
    }

    /**
     * Aborts only while the scroller is running, so a finished scroller is left untouched.
     */
    public void abortAnimation() {
        if (!_mScroller.isFinished()) {
            _mScroller.abortAnimation();
        }
    }

    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        _mScroller.startScroll(startX, startY, dx, dy, duration);
    }

    public void setState(int state) {
    }

    /**
     * Integer state codes of the kind passed to setState.
     */
    public class State {
        public static final int DEFAULT = 0;
        public static final int UP = 1;
        public static final int DOWN = 2;
    }
}
