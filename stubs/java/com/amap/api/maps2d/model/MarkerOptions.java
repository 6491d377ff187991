/* Stand-in for the AMap 2D map SDK's com.amap.api.maps2d.model.MarkerOptions (the served SDK contacts its maker's servers). */
package com.amap.api.maps2d.model;

public class MarkerOptions {

    private LatLng mPosition;
    private BitmapDescriptor mIcon;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    // null: the default marker
    public BitmapDescriptor getIcon() {
        return mIcon;
    }
}
