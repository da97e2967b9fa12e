/*
 * Blurs a bitmap with repeated box blurs. blur reads the pixels into an int array, runs three
 * passes of boxBlur over rows and then columns, and writes the result back into the bitmap.
 */
package media.itsme.common.utils;

import android.graphics.Bitmap;

public class BlurUtils {

    /**
     * Blurs with three passes of a box blur of the given radius each way, which comes close to a
     * Gaussian blur. With canReuseInBitmap a mutable input is blurred in place; otherwise a copy
     * is. Returns null for a radius below 1.
     */
    public static Bitmap blur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
        if (radius < 1) {
            return null;
        }
        // An immutable input is always copied, because setPixels needs a mutable bitmap. The copy
        // is forced to ARGB_8888.
        Bitmap bitmap = canReuseInBitmap && sentBitmap.isMutable()
                ? sentBitmap : sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pix = new int[w * h];
        int[] tmp = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 3; pass++) {
            // Rows are lines of w pixels with step 1, each line starting w further on. Columns are
            // lines of h pixels with step w, each line starting 1 further on. Row output goes into
            // tmp and column output back into pix, so pix holds the result after every pass.
            boxBlur(pix, tmp, w, h, radius, 1, w);   // rows
            boxBlur(tmp, pix, h, w, radius, w, 1);   // columns
        }
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * One box-blur pass along lines of length len (step apart inside a line, lineStep between
     * lines), with edge pixels repeated past the ends.
     */
    private static void boxBlur(int[] src, int[] dst, int len, int lines, int r, int step, int lineStep) {
        // Example: r = 2 gives div = 5, so each output pixel averages five pixels.
        int div = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int a = 0, red = 0, g = 0, b = 0;
            // This fills the window centred on index 0. Indexes below 0 clamp to the first pixel,
            // so with r = 2 the first pixel is counted three times.
            for (int k = -r; k <= r; k++) {
                int p = src[base + clamp(k, len) * step];
                a += p >>> 24;
                red += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < len; i++) {
                // Each channel sum is at most div × 255, so the quotient is 0 to 255 and the
                // shifts never spill into a neighbouring channel. After pixel i is written, the
                // window slides: pixel i + r + 1 enters and pixel i - r leaves.
                dst[base + i * step] = ((a / div) << 24) | ((red / div) << 16) | ((g / div) << 8) | (b / div);
                int in = src[base + clamp(i + r + 1, len) * step];
                int out = src[base + clamp(i - r, len) * step];
                a += (in >>> 24) - (out >>> 24);
                red += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }
}
