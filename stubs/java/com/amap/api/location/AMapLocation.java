/* Stand-in for the AMap location SDK's com.amap.api.location.AMapLocation (not served here): one position fix. */
package com.amap.api.location;

/**
 * A plain object in this stub, whereas the SDK's AMapLocation extends android.location.Location.
 */
public class AMapLocation {

    private final int errorCode;
    private final double latitude;
    private final double longitude;
    private final String city;

    AMapLocation(int errorCode, double latitude, double longitude, String city) {
        this.errorCode = errorCode;
        this.latitude = latitude;
        this.longitude = longitude;
        this.city = city;
    }

    // 0 = found
    public int getErrorCode() {
        return errorCode;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCity() {
        return city;
    }
}
