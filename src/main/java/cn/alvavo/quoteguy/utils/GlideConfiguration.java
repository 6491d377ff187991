/*
 * Glide module that sets global image options as Glide is built: decoding to full 32-bit
 * ARGB_8888, plus an LRU memory cache and an LRU bitmap pool sized for the device by
 * MemorySizeCalculator. It registers no extra components.
 */
package cn.alvavo.quoteguy.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.module.GlideModule;

    public class GlideConfiguration implements GlideModule {

        @Override
        public void applyOptions(Context context, GlideBuilder builder) {
            // Makes sure we use ARGB_8888
            MemorySizeCalculator calculator = new MemorySizeCalculator(context);
            // ARGB_8888 takes 4 bytes per pixel against 2 for RGB_565, so images keep alpha and
            // full colour at twice the memory. The cache and pool sizes are the calculator's
            // defaults for this device's screen and memory.
            builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888)
                    .setMemoryCache( new LruResourceCache( calculator.getMemoryCacheSize() ) )
                    .setBitmapPool( new LruBitmapPool( calculator.getBitmapPoolSize() ) );
    }
    public GlideConfiguration() {
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // nothing to do here
    }
    }
