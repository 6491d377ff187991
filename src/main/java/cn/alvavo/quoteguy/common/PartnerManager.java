/*
 * Singleton that fronts the analytics SDK (MobclickAgent) and the AMap location client. The
 * analytics methods pass straight through. getLocationClient creates one client on the application
 * context and returns that same client until onDestroyAMapLocationClient stops it, destroys it and
 * clears the field; the next call then creates a new one.
 */
package cn.alvavo.quoteguy.common;

import android.app.Activity;
import android.content.Context;

import com.amap.api.location.AMapLocationClient;
import com.umeng.analytics.MobclickAgent;

/**
 * 第三方服务：统计/推送与高德定位
 */
public class PartnerManager {

    private static final PartnerManager instance = new PartnerManager();

    private AMapLocationClient mLocationClient;

    public static PartnerManager getInstance() {
        return instance;
    }

    public void initUmeng(Context context) {
        // Uses the application context so the SDK does not keep an activity.
        MobclickAgent.init(context.getApplicationContext());
    }

    public void umengEvent(Context context, String eventId) {
        MobclickAgent.onEvent(context, eventId);
    }

    public void umengOnResume(Activity activity) {
        MobclickAgent.onResume(activity);
    }

    public void umengOnPause(Activity activity) {
        MobclickAgent.onPause(activity);
    }

    public void umengOnPageStart(String pageName) {
        MobclickAgent.onPageStart(pageName);
    }

    public void umengOnPageEnd(String pageName) {
        MobclickAgent.onPageEnd(pageName);
    }

    // Called on Volley's thread while building request parameters.
    public String getPushAgentRegistrationId(Context context) {
        return MobclickAgent.getRegistrationId(context);
    }

    // The listener and startLocation() are set on separate calls, so the same client is kept until destroyed.
    public AMapLocationClient getLocationClient(Context context) {
        if (mLocationClient == null) {
            // Built on the application context, so one client can outlive the activity that asked
            // for it.
            mLocationClient = new AMapLocationClient(context.getApplicationContext());
        }
        return mLocationClient;
    }

    public void onDestroyAMapLocationClient() {
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
            // Clearing the field makes the next getLocationClient build a new client rather than
            // return the destroyed one.
            mLocationClient = null;
        }
    }
}
