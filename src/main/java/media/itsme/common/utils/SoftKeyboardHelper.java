package media.itsme.common.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;

/**
 * This class allows to observe when soft keyboard is shown and when is hidden
 */
public class SoftKeyboardHelper implements ViewTreeObserver.OnGlobalLayoutListener {

    private static final String TAG = SoftKeyboardHelper.class.getSimpleName();

    /**
     * Callback listener
     */
    public interface OnSoftKeyboardStateListener {
        /**
         * Called when soft keyboard is opened
         *
         * @param keyboardHeightInPx height of keyboard in pixels
         */
        void onSoftKeyboardOpened(int keyboardHeightInPx);

        /**
         * Called when soft keyboard is closed
         */
        void onSoftKeyboardClosed();
    }

    private final Object lock = new Object();
    private final View rootView;
    private int keyboardHeight;
    private OnSoftKeyboardStateListener listener;
    /**
     * Open state is remembered so that each open or close is reported once per change, not on
     * every layout pass.
     */
    private boolean isKeyboardOpened;
    private Context context;

    /**
     * Default constructor
     *
     * @param activityRootView root view of activity
     */
    public SoftKeyboardHelper(final View activityRootView, Context context) {
        this(activityRootView, false, context);
    }

    /**
     * Pass true if the keyboard is already up when observing starts. Otherwise the first layout
     * with the keyboard up reports an open.
     */
    public SoftKeyboardHelper(final View activityRootView, boolean isSoftKeyboardOpened, Context context) {
        rootView = activityRootView;
        isKeyboardOpened = isSoftKeyboardOpened;
        this.context = context;
    }

    @Override
    public void onGlobalLayout() {

        final Rect r = new Rect();
        //r will be populated with the coordinates of your view that area still visible.
        rootView.getWindowVisibleDisplayFrame(r);

        // This is the height hidden below the visible frame. For example, a 1920 px root with a
        // visible bottom of 1100 gives 820, which is read as a keyboard.
        int heightDiff = rootView.getRootView().getHeight() - r.bottom;
        // Opening needs more than 200 px and closing needs less than 200 px, so a difference of
        // exactly 200 changes nothing.
        if (!isKeyboardOpened && heightDiff > 200) { // if more than 200 pixels, its probably a keyboard...
            isKeyboardOpened = true;
            // Without hardware menu and back keys, the on-screen navigation bar is counted in
            // heightDiff, so its height is taken off. For example, 820 - 96 reports 724.
            if(hasNavigationBar()) {
                Log.v(TAG,"有导航栏");
                Resources resources = context.getResources();
                // Looks up the platform dimen navigation_bar_height by name.
                int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
                int height = resources.getDimensionPixelSize(resourceId);
                heightDiff = heightDiff - height;
            }
            notifyKeyboardOpened(heightDiff);
        } else if (isKeyboardOpened && heightDiff < 200) {
            isKeyboardOpened = false;
            notifyKeyboardClosed();
        }
    }

    /**
     * Register the listener
     */
    public void registerListener(final OnSoftKeyboardStateListener listener) {
        // Only one listener is held, so registering replaces the previous one.
        this.listener = listener;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * The argument is ignored. Whatever listener is held is cleared, and layout observing stops.
     */
    public void unregisterListener(final OnSoftKeyboardStateListener listener) {
        this.listener = null;
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    private void notifyKeyboardOpened(int keyboardHeightInPx) {
        this.keyboardHeight = keyboardHeightInPx;
        if (listener != null) {
            listener.onSoftKeyboardOpened(keyboardHeightInPx);
        }
    }

    private void notifyKeyboardClosed() {
        if (listener != null) {
            listener.onSoftKeyboardClosed();
        }
    }

    private boolean hasNavigationBar() {
        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        return !hasMenuKey && !hasBackKey;
    }
}
