/*
 * Converts dp to pixels; dip2px is the same call under another name. Example: 10 dp at density
 * 2.75 gives 27.5, which rounds to 28.
 */
package media.itsme.common.utils;

import android.content.Context;

/**
 * dp to pixel conversion with the display density, rounded to the nearest pixel.
 */
public class DensityUtil {

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int dip2px(Context context, float dp) {
        return dpToPx(context, dp);
    }
}
