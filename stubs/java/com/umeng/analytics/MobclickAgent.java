/*
 * Stand-in for the analytics and push service (Umeng analytics and push SDKs, not served here).
 * It only writes each record to the log; nothing is kept or sent, and there is no push registration.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    public static void init(Context context) {
        Log.i(TAG, "init");
    }

    public static void onEvent(Context context, String eventId) {
        Log.i(TAG, "event " + eventId);
    }

    public static void onResume(Context context) {
        Log.i(TAG, "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.i(TAG, "pause " + context.getClass().getSimpleName());
    }

    public static void onPageStart(String pageName) {
        Log.i(TAG, "page start " + pageName);
    }

    public static void onPageEnd(String pageName) {
        Log.i(TAG, "page end " + pageName);
    }

    // No push registration here, so there is no device token.
    public static String getRegistrationId(Context context) {
        return "";
    }
}
