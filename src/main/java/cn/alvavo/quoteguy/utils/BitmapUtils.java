/*
 * Scales bitmaps down to a pixel budget and decodes drawable resources.
 */
package cn.alvavo.quoteguy.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 图片处理
 */
public class BitmapUtils {

    /**
     * 按比例缩小到像素数不超过 maxPixels
     */
    public static Bitmap compressBitmap(Bitmap bitmap, int maxPixels) {
        // The square root of the area ratio scales both sides equally: 4000x3000 (12,000,000 px)
        // with maxPixels 3,000,000 gives scale 0.5, which yields 2000x1500.
        double scale = Math.sqrt((double) maxPixels / (bitmap.getWidth() * bitmap.getHeight()));
        if (scale >= 1) {
            return bitmap;
        }
        // Each side is kept at least 1 px.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                Math.max(1, (int) (bitmap.getHeight() * scale)), true);
    }

    public static Bitmap getBitmap(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }
}
