/*
 * Crops a bitmap to its centre square, scales it to the requested size and masks it to a circle.
 */
package media.itsme.common.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

public class CircleBitmapUtils {

    /**
     * A size x size bitmap holding the centre square of the source, scaled, inside a circle;
     * outside the circle is transparent.
     */
    public static Bitmap toCircleBitmap(Bitmap source, int size) {
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // The circle is drawn first as the destination; SRC_IN then keeps source pixels only where
        // the circle is opaque.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Example: a 300 × 200 source gives side 200, left 50 and top 0, so the crop runs from x
        // 50 to x 250.
        int side = Math.min(source.getWidth(), source.getHeight());
        int left = (source.getWidth() - side) / 2;
        int top = (source.getHeight() - side) / 2;
        // The crop is scaled to size × size, smoothed by the paint's bitmap filtering.
        canvas.drawBitmap(source, new Rect(left, top, left + side, top + side), new Rect(0, 0, size, size), paint);
        return out;
    }
}
