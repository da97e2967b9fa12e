/*
 * A FrameLayout overlay that shows Logger messages of warning level or above in its first child, a
 * TextView inflated from the layout. Attaching it to a window makes it the static instance and
 * registers it as a Logger listener, and detaching undoes both. onLongClick calls the static hide,
 * which removes the instance through the WindowManager and so triggers the detach path.
 */
package com.braletro.tookkit.log;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.braletro.tookkit.ResIds;

/*
Log util viewer, it can be added to a window with WindowManager.
It only shows warning level and higher log messages.
 */

public class LogUtilView extends FrameLayout implements View.OnLongClickListener, Logger.LogListener {

    public LogUtilView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(ResIds.Layout.loglayout, this, true);
    }

    @Override
    public boolean onLongClick(View v) {
        hide();
        return true;
    }

    private static LogUtilView instance = null;
    /**
     * Created when the class loads, so log lines are appended on that thread's looper.
     */
    private static Handler h = new Handler();

    public static void hide() {
        if (instance != null) {
            Logger.info("LogUtilView", "hide");
            WindowManager wm = (WindowManager)instance.getContext().getSystemService(Context.WINDOW_SERVICE);
            // Removal leads to onDetachedFromWindow, which clears instance and unregisters the
            // listener.
            wm.removeView(instance);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Logger.info("LogUtilView", "onAttachedToWindow");
        instance = this;
        logView = (TextView) getChildAt(0);

        Logger.addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        Logger.removeListener(this);

        instance = null;
        logView = null;
        Logger.info("LogUtilView", "onDetachedFromWindow");
    }

    private TextView logView;

    @Override
    public void printLog(int level, String tag, String log) {
        // Example: Log.WARN is 5, so levels 5 and 6 pass and level 4 (INFO) is dropped.
        if (level >= Log.WARN && logView != null) {
            // %8s right-aligns the tag in eight characters, so "DNS" becomes five spaces then DNS.
            final String l = String.format("[%d]-[%8s]:%s\r\n", level, tag, log);
            h.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because a detach may clear logView before the posted append
                    // runs.
                    if (logView != null) {
                        logView.append(l);
                    }
                }
            });
        }
    }
}
