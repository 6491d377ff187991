/*
 * Stand-in for the AMap location SDK's com.amap.api.location.AMapLocationClient (not served here).
 * The device's position is the system property "quoteguy.location" = "lat,lng,city" (e.g. "31.23,121.47,上海市");
 * with none set, the fix fails (error code 13: AMap's "no position available").
 */
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AMapLocationListener mListener;

    public AMapLocationClient(Context context) {
        // The position comes from the setting, so the context is not needed.
    }

    public void setLocationListener(AMapLocationListener listener) {
        mListener = listener;
    }

    // Delivers one fix on the main thread.
    public void startLocation() {
        // Unlike the real client, which by default keeps reporting fixes until stopped, this posts
        // one fix per call.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String setting = System.getProperty("quoteguy.location");
                AMapLocation location;
                if (setting == null) {
                    location = new AMapLocation(13, 0, 0, null);
                } else {
                    String[] parts = setting.split(",", 3);
                    location = new AMapLocation(0, Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()), parts[2].trim());
                }
                mListener.onLocationChanged(location);
            }
        });
    }

    public void stopLocation() {
        mHandler.removeCallbacksAndMessages(null);
    }

    public void onDestroy() {
        stopLocation();
        mListener = null;
    }
}
