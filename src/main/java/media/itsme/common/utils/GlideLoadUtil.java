/*
 * Loads images into an ImageView with Glide, caching on disk with DiskCacheStrategy.ALL. The
 * String overload first maps the value through ImageUrls.getUrl, while the Uri overloads pass the
 * Uri straight to Glide, with or without a placeholder. Exceptions and OutOfMemoryError are caught
 * and printed, so a failed load request never reaches the caller.
 */
package media.itsme.common.utils;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import media.itsme.common.api.ImageUrls;

/**
 * Glide图片加载工具
 */
public class GlideLoadUtil {

    /**
     * 加载图片
     *
     * @param mContext           Context
     * @param imageView          ImageView
     * @param DrawablePlaceholder 默认加载图资源
     */
    public static void loadImageToImageView(Context mContext,
                                            ImageView imageView,
                                            String imgUrl,
                                            int DrawablePlaceholder) {
        try {
            // ImageUrls.getUrl turns the stored image value into the URL Glide loads; the
            // placeholder drawable shows until the image arrives.
            Glide.with(mContext).load(ImageUrls.getUrl(imgUrl)).diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(DrawablePlaceholder).into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
            // After an OutOfMemoryError, a garbage collection is requested and the load is not
            // retried.
            System.gc();
        }
    }
    public static void loadImageToImageView(Context mContext,
                                            ImageView imageView,
                                            Uri imgUrl,
                                            int DrawablePlaceholder) {
        try {
            Glide.with(mContext).load(imgUrl).diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(DrawablePlaceholder).into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
            System.gc();
        }
    }
    public static void loadImageToImageView(Context mContext,
                                            ImageView imageView,
                                            Uri imgUrl) {
        try {
            // With no placeholder, the ImageView keeps its current content until the load
            // completes.
            Glide.with(mContext).load(imgUrl).diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
            System.gc();
        }
    }
}
