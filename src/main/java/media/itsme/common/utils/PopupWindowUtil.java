/*
 * Shows one full-screen system alert window holding a message with confirm and cancel buttons, and
 * removes it later. All state is static, so at most one popup exists at a time. show inflates the
 * view through createPopupView and adds it to the WindowManager, and hide removes it. The confirm
 * and cancel buttons call hide before the saved callback. The two dismiss flags are read only
 * while the view is built, so they must be set before show.
 */
package media.itsme.common.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.braletro.tookkit.log.Logger;

import media.itsme.common.AppResources;

public class PopupWindowUtil {
    /**
     * The view, WindowManager and callback from the latest show; hide relies on popupView and
     * windowManager still being set.
     */
    private static View popupView = null;
    private static WindowManager windowManager = null;
    private static Context appContext = null;
    // whether is it shown
    public static Boolean isShowing = false;
    // flag to close on touch outside
    public static Boolean dismissOnOutsideTouch = false;
    public static Boolean dismissOnBackKey = false;
    // callback
    private static PopupCallback callback = null;

    public static void show(Context context, String text, boolean ableCancel,
                            PopupCallback callBack) {
        try {
            // A second show while one is up is ignored, and its text and callback are dropped.
            if (isShowing) {
                Logger.print("WindowUtils", "return cause already shown");
                return;
            }
            callback = callBack;
            isShowing = true;

            // The WindowManager comes from the application context, so the window does not depend
            // on an Activity window token.
            appContext = context.getApplicationContext();
            windowManager = (WindowManager) appContext
                    .getSystemService(Context.WINDOW_SERVICE);

            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // A system alert window type, which needs the system alert window permission; without
            // it addView throws, and the catch below resets isShowing.
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            params.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
            params.format = PixelFormat.TRANSLUCENT;
            // The window fills the screen, so touches outside the inner popup still reach the root
            // view's touch listener.
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.CENTER;

            // The layout is inflated with the caller's context, not the application context kept
            // above.
            popupView = createPopupView(context, text, ableCancel);
            windowManager.addView(popupView, params);
            Logger.print("WindowUtils", "add view");
        } catch (Exception e) {
            e.printStackTrace();
            // Only isShowing is reset on failure; callback and popupView keep the values from this
            // attempt.
            isShowing = false;
        }
    }

    public static void hide() {

        Logger.print("WindowUtils", "hide " + isShowing + ", " + popupView);
        // Safe to call repeatedly: once isShowing is false, later calls only log.
        if (isShowing && popupView != null) {
            Logger.print("WindowUtils", "hidePopupWindow");
            windowManager.removeView(popupView);
            isShowing = false;
        }
    }

    private static View createPopupView(Context context, String message,
                                        boolean ableCancel) {
        Logger.print("WindowUtils", "setUp view");
        final View view = LayoutInflater.from(context).inflate(
                AppResources.LayoutRes.popupwindow, null);
        View btn_confirm = view.findViewById(AppResources.IdRes.btn_confirm);
        TextView v_message = (TextView) view
                .findViewById(AppResources.IdRes.txt_content);
        v_message.setText(message);
        // With ableCancel false, the cancel button and the vertical divider are hidden, leaving
        // only confirm.
        if (!ableCancel) {
            view.findViewById(AppResources.IdRes.btn_cancel).setVisibility(
                    View.GONE);
            view.findViewById(AppResources.IdRes.line_ver).setVisibility(
                    View.GONE);
        }
        // hide runs before the callback, so the callback can call show again at once.
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Logger.print("WindowUtils", "ok on click");
                hide();
                if (callback != null)
                    callback.clickConfirmButton();
            }
        });
        View btn_cancel = view.findViewById(AppResources.IdRes.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Logger.print("WindowUtils", "cancel on click");
                hide();
                if (callback != null)
                    callback.clickCancelButton();
            }
        });
        // The outside-touch check is set up only if dismissOnOutsideTouch was true when the view
        // was built.
        if (dismissOnOutsideTouch) {

            final View popupWindowView = (View) view
                    .findViewById(AppResources.IdRes.popup_window);

            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    Logger.print("WindowUtils", "onTouch");
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    Rect rect = new Rect();
                    // The popup's visible rect on screen is compared with the touch position in
                    // the root view.
                    popupWindowView.getGlobalVisibleRect(rect);
                    if (!rect.contains(x, y)) {
                        hide();
                    }
                    Logger.print("WindowUtils", "onTouch : " + x + ", " + y
                            + ", rect: " + rect);
                    // Returning false lets the touch go on to the views below, so a tap on the
                    // popup's buttons still works.
                    return false;
                }
            });
        }
        if (dismissOnBackKey) {
            view.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    boolean ret = false;
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            // The back key hides the popup without calling either callback method;
                            // since both key down and key up arrive here, the second hide is a
                            // no-op.
                            hide();
                            ret = true;
                            break;

                        default:
                            ret = false;
                            break;
                    }
                    return ret;
                }
            });
        }

        return view;
    }

    public interface PopupCallback {
        void clickConfirmButton();

        void clickCancelButton();
    }
}
