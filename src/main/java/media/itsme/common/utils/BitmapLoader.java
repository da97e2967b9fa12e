/*
 * Static helpers around BitmapFactory that turn an OutOfMemoryError into null. BitmapFactory
 * already returns null for input it cannot decode, so callers must check for null in both cases.
 */
package media.itsme.common.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap decoding that returns null instead of failing on a bad file or too little memory.
 */
public class BitmapLoader {

    public static Bitmap decodeBitmap(Resources res, int resId) {
        try {
            return BitmapFactory.decodeResource(res, resId);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public static Bitmap decodeFile(String path) {
        try {
            return BitmapFactory.decodeFile(path);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public static Bitmap loadBitmap(String path) {
        return decodeFile(path);
    }

    /** The bitmap scaled to width x height (filtered); the same bitmap when already that size. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        // A null bitmap or a size of zero or less comes back as it is, so a caller may get an
        // unscaled bitmap. A bitmap already at the target size is returned without a new
        // allocation.
        if (bitmap == null || width <= 0 || height <= 0
                || (bitmap.getWidth() == width && bitmap.getHeight() == height)) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
