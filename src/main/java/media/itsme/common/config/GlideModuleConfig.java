/*
 * Configures Glide for the app through the GlideModule hooks. applyOptions sets RGB_565 decoding,
 * a memory cache and a bitmap pool each 1.2 times the sizes MemorySizeCalculator picks for the
 * device, and a 250 MB disk cache in a directory under FileUtils.getStorageDir().
 */
package media.itsme.common.config;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;

import com.braletro.tookkit.log.Logger;

import media.itsme.common.utils.FileUtils;

public class GlideModuleConfig implements com.bumptech.glide.module.GlideModule {

    /**
     * Computed once per module instance, before applyOptions reads it.
     */
    String DEFAULT_DISK_CACHE_DIR = FileUtils.getStorageDir() + "itsme/cache";

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {

        // RGB_565 uses 2 bytes per pixel instead of the 4 used by ARGB_8888, and it has no alpha
        // channel.
        builder.setDecodeFormat(DecodeFormat.PREFER_RGB_565);

        MemorySizeCalculator calculator = new MemorySizeCalculator(context);
        int defaultMemoryCacheSize = calculator.getMemoryCacheSize();
        int defaultBitmapPoolSize = calculator.getBitmapPoolSize();

        // The cast truncates toward zero. For example, a computed 20,000,000-byte cache becomes
        // 24,000,000 bytes.
        int customMemoryCacheSize = (int) (1.2 * defaultMemoryCacheSize);
        int customBitmapPoolSize = (int) (1.2 * defaultBitmapPoolSize);

        builder.setMemoryCache(new LruResourceCache(customMemoryCacheSize));
        builder.setBitmapPool(new LruBitmapPool(customBitmapPoolSize));

        int cacheMegaBytes = 250;
        // 1024 * 1024 * 250 = 262,144,000 bytes.
        int diskCacheSize = 1024 * 1024 * cacheMegaBytes;

        builder.setDiskCache(new DiskLruCacheFactory(DEFAULT_DISK_CACHE_DIR, diskCacheSize));

        Logger.log("GlideModuleConfig", "applyOptions customMemoryCacheSize=" + customMemoryCacheSize + "; customBitmapPoolSize=" + customBitmapPoolSize);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // This module adds no components of its own; it only clears the memory caches.
        glide.clearMemory();
    }
}
