/*
 * Wraps an Android PopupWindow with a content view, a background, a size and touch settings, which
 * prepareWindow applies together before a show. Content is given through setContentView, either as
 * a view or as an inflated layout. prepareWindow then checks the content, runs the onBeforeShow
 * hook and configures the window. The outsideTouchable flag drives both the touch interceptor's
 * handling of outside taps and the touchable, focusable and outside-touchable settings.
 */
package media.itsme.common.popup;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class BasePopupWindow {
    protected final Context context;
    protected PopupWindow popupWindow;
    protected WindowManager windowManager;
    protected Drawable background = null;
    protected View contentView;
    protected boolean outsideTouchable = true;


    public BasePopupWindow(Context contex) {
        context = contex;
        popupWindow = new PopupWindow(context);
        // Outside touches are always consumed here, and they dismiss the window only while
        // outsideTouchable is true. Every other event returns false, so the popup handles it
        // normally.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    if (outsideTouchable) {
                        popupWindow.dismiss();
                    }
                    return true;
                }
                return false;
            }
        });

        windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }


    protected void onDismiss() {
    }

    protected void onBeforeShow() {
    }


    protected void prepareWindow() {
        if (contentView == null) {
            // Every show path calls this first, so showing without a content view fails at once
            // with this exception.
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }
        onBeforeShow();
        if (background == null) {
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        } else {
            popupWindow.setBackgroundDrawable(background);
        }
        // The size is reset to WRAP_CONTENT on every show, which undoes any width a previous show
        // set.
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // When outsideTouchable is false, the window also stops taking touches and focus, not only
        // outside dismissal.
        popupWindow.setTouchable(outsideTouchable);
        popupWindow.setFocusable(outsideTouchable);
        popupWindow.setOutsideTouchable(outsideTouchable);
        popupWindow.setContentView(contentView);
    }


    public void setContentView(View root) {
        contentView = root;
        popupWindow.setContentView(root);
    }

    /**
     * Sets the content view on PopupWindow.
     *
     * @param layoutResID the layout resource ID to be inflated and set as the content view.
     */
    public void setContentView(int layoutResID) {
        LayoutInflater inflator =
                (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent means the layout root's own layout parameters are not
        // applied.
        setContentView(inflator.inflate(layoutResID, null));
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        popupWindow.setOnDismissListener(listener);
    }


    public void dismiss() {
        popupWindow.dismiss();
    }

    /**
     * Sets whether the PopupWindow is dismissable while touching outside of the popup.
     *
     * @param dismissOutsideEable If true, this PopupWindow is dismissable when touching outside of the popup window.
     */
    public void setDismissOutsideEnabled(boolean dismissOutsideEable) {
        outsideTouchable = dismissOutsideEable;

        // Focusable is left as it is here and only follows the flag at the next prepareWindow.
        if (popupWindow != null) {
            popupWindow.setOutsideTouchable(outsideTouchable);
            popupWindow.setTouchable(outsideTouchable);
        }
    }
}
