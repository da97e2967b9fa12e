/*
 * Shows short or long toasts through one shared, lazily built Toast whose look is set once in
 * createToast. That look is a centered white 16sp message on a rounded, semi-transparent black
 * background. Each show call reuses the shared toast, replacing the text of any toast already
 * visible, and cancel2 drops it so the next call builds a fresh one. ToastTimerTask keeps
 * re-showing a given toast for a set time until it is cancelled.
 */
package media.itsme.common.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.TimerTask;

import media.itsme.common.AppResources;

public class ToastUtil {
    /**
     * Created by ensureToast with the first non-null context passed in, and kept until cancel2.
     */
    private static Toast toast;

    /**
     * Returns true when the shared toast exists, whether just created or already there; a null
     * context with no toast yet gives false.
     */
    private static boolean ensureToast(Context ctx) {
        if (toast == null && ctx != null) {
            toast = createToast(ctx);
        }
        return toast != null;
    }

    public static void cancel2() {
        if (toast != null) {
            toast.cancel();
        }
        // Cleared even when it was already null, so the next show call recreates it with its own
        // context.
        toast = null;
    }

    public static Toast showShort(Context ctx, String rs) {
        if (ensureToast(ctx) && !isBlank(rs) && ctx != null) {
            try {
                // Setting text on the reused toast replaces the message at once, even while it is
                // on screen.
                toast.setText(rs);
                // Passing null leaves the message view untouched; setIcon adds a drawable only
                // when given one.
                setIcon(null);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The toast is returned even if showing it threw.
            return toast;
        } else {
            return null;
        }
    }

    public static Toast showShort(Context ctx, int rs) {
        // A resource id of 0 is treated like a blank string, and nothing is shown.
        if (ensureToast(ctx) && rs != 0 && ctx != null) {
            try {
                toast.setText(rs);
                setIcon(null);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.show();
                // Unlike the String overload, this one returns null when showing throws.
                return toast;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static Toast showLong(Context ctx, String rs) {
        if (ensureToast(ctx) && !isBlank(rs) && ctx != null) {
            try {
                toast.setText(rs);
                setIcon(null);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return toast;
        } else {
            return null;
        }
    }

    public static Toast showLong(Context ctx, int rs) {
        if (ensureToast(ctx) && rs != 0 && ctx != null) {
            try {
                toast.setText(rs);
                setIcon(null);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return toast;

        }
        return null;
    }

    private static void setIcon(Drawable drawable) {
        // toast must already exist, because its view is read without a null check.
        TextView tv = (TextView) toast.getView().findViewById(android.R.id.message);
        if (drawable != null && tv != null) {
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tv.setCompoundDrawables(drawable, null, null, null);
        }
    }

    /**
     * Builds a long-duration, centered toast: the outer view is made transparent, and the message
     * TextView gets the visible styling. dp sizes are converted to pixels with DensityUtil.
     */
    public static Toast createToast(Context ctx) {
        Toast toast;
        if (ctx != null) {
            //初始化
            toast = Toast.makeText(ctx, "", Toast.LENGTH_LONG);
            //设置中央显示
            toast.setGravity(Gravity.CENTER, 0, 0);
            //获取toast原来的View
            View v = toast.getView();
            //设置背景为透明色
            v.setBackgroundResource(AppResources.Color2.transparent_color);
            //获取toast中原来的Message
            TextView tv = (TextView) v.findViewById(android.R.id.message);
            //设置字体大小和颜色
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
            tv.setTextColor(Color.WHITE);
            //设置对齐方式
            tv.setGravity(Gravity.CENTER);

            //设置message的背景色
            GradientDrawable bgShape = new GradientDrawable();
            // A black background at partial alpha, with 3dp rounded corners.
            bgShape.setColor(Color.parseColor("#CC000000"));
            bgShape.setCornerRadius(DensityUtil.dpToPx(ctx, 3.0f));
            tv.setBackgroundDrawable(bgShape);
            // Padding is 18dp left and right and 8dp top and bottom; 7dp separates a compound icon
            // from the text.
            tv.setPadding(DensityUtil.dpToPx(ctx, 18.0f), DensityUtil.dpToPx(ctx, 8.0f), DensityUtil.dpToPx(ctx, 18.0f), DensityUtil.dpToPx(ctx, 8.0f));
            //设置小图标与字体间距离
            tv.setCompoundDrawablePadding(DensityUtil.dpToPx(ctx, 7.0f));
        } else {
            toast = null;
        }
        return toast;
    }

    public static boolean isBlank(String str) {
        // Null, empty and whitespace-only strings count as blank, so no toast is shown for them.
        return null == str ? true : TextUtils.isEmpty(str.trim());
    }

    public static Toast createEmptyToast(Context ctx) {
        return new Toast(ctx);
    }


    /**
     * Keeps a toast visible longer than Toast allows by calling show over and over for showTime
     * ms, 3000 by default. A null toast ends run at once.
     */
    public static class ToastTimerTask extends TimerTask {

        Toast toast = null;

        int showTime = 3000;
        boolean cancelled = false;

        public ToastTimerTask(Toast toast, int showTime) {
            this.toast = toast;
            this.showTime = showTime;
        }

        @Override
        public boolean cancel() {
            if (!cancelled) {
                super.cancel();
                cancelled = true;
            }
            return true;
        }

        @Override
        public void run() {
            long firstTime = System.currentTimeMillis();
            // A busy loop that calls show on each pass with no pause, until showTime ms have
            // passed since run began.
            while (System.currentTimeMillis() - firstTime < showTime) {
                if (toast != null) {
                    if (cancelled) {
                        toast.cancel();
                        break;
                    } else {
                        toast.show();
                    }
                } else {
                    break;
                }
            }
        }
    }
}
