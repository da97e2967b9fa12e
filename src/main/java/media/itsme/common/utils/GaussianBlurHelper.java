/*
 * Loads an image from a Uri into a Bitmap through Glide, shrinks and blurs it with BlurUtils, and
 * puts the result in an ImageView, optionally telling a listener whether the blur step produced a
 * bitmap. blurImage starts the asynchronous load and counts calls, while blurBitmap does the
 * downscale and blur and falls back to the unblurred bitmap on any failure. The blur radius and
 * the shrink factor are shared static settings.
 */
package media.itsme.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.braletro.tookkit.log.Logger;

import media.itsme.common.TurtleApplication;

public class GaussianBlurHelper {

    private static int blurRadius = 25;
    private static int downSampleRatio = 4;
    private static int blurCount = 0;

    public static void blurImage(Context context, final ImageView imageView, Uri imageUri) {
        blurImage(context, imageView, imageUri, null);
    }

    public static void blurImage(Context context, final ImageView imageView, Uri imageUri, final BlurImageListener blurImageListener) {
        // The call count is stored as a custom crash-report key and is updated on every call,
        // before the load finishes.
        blurCount++;
        // The load is bound to the application context, not the passed context, so it is not tied
        // to a screen's lifecycle.
        Glide.with(TurtleApplication.getInstance().getApplicationContext())
                .load(imageUri)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        final Bitmap originalBitmap = resource;
                        Bitmap blurredBmp = blurBitmap(originalBitmap, blurImageListener);
                        imageView.setImageBitmap(blurredBmp);
                    }

                });
        CrashUtils.setCustomKey("GausBlurImageHelper_blurImage_count",""+blurCount);
    }

    private static Bitmap blurBitmap(Bitmap bitmap, BlurImageListener blurImageListener) {
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();
        // Downscaling by 4 turns a 1000x800 image into a 250x200 bitmap, so the blur runs on a
        // sixteenth of the pixels. A side shorter than 4 yields 0, createBitmap throws, and the
        // original comes back with no listener call.
        int scaledWidth = originalWidth / downSampleRatio;
        int scaledHeight = originalHeight / downSampleRatio;
        try {
            Bitmap bmp = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            // Scaling the canvas by the same factor draws the whole original into the small
            // bitmap, and the filter flag smooths the reduction.
            canvas.scale(1.0f / downSampleRatio, 1.0f / downSampleRatio);
            Paint paint = new Paint();
            paint.setFlags(Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(bitmap, 0, 0, paint);
            bmp = BlurUtils.blur(bmp, blurRadius, true);
            if (bmp != null) {
                bitmap = bmp;
                if (blurImageListener != null) {
                    blurImageListener.onBlurImage(true);
                }

            } else {
                if (blurImageListener != null) {
                    blurImageListener.onBlurImage(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError error) {
            Logger.debug("GausBlurImageHelper", "OutOfMemoryError:");
            System.gc();
        }
        return bitmap;
    }

    public interface BlurImageListener {
        void onBlurImage(boolean result);
    }
}
