/* Stand-in for the AMap 2D map SDK's com.amap.api.maps2d.model.Marker (the served SDK contacts its maker's servers). */
package com.amap.api.maps2d.model;

public class Marker {

    private final MarkerOptions mOptions;
    private Object mObject;

    public Marker(MarkerOptions options) {
        mOptions = options;
    }

    public MarkerOptions getOptions() {
        return mOptions;
    }

    public void setObject(Object object) {
        mObject = object;
    }

    public Object getObject() {
        return mObject;
    }
}
