/*
 * Screen width in pixels, and the status bar height read from the platform's status_bar_height
 * dimension resource.
 */
package cn.alvavo.quoteguy.utils;

import android.content.Context;

/**
 * 屏幕尺寸工具
 */
public class ScreenExtUtils {

    public static int getScreenWidthPx(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 状态栏高度(px)，系统未提供时为0
     */
    public static int getStatusBarHeight(Context context) {
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource does not exist, which gives a height of 0.
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }
}
