/* Stand-in for the AMap 2D map SDK's com.amap.api.maps2d.AMap (the served SDK contacts its maker's servers): markers and a camera. */
package com.amap.api.maps2d;

import android.view.View;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    final List<Marker> markers = new ArrayList<Marker>();
    LatLng centre = new LatLng(39.90923, 116.397428); // AMap's default camera (Beijing)
    float zoom = 10;
    OnMarkerClickListener markerClickListener;
    private final View mView;

    AMap(View view) {
        mView = view;
    }

    /**
     * Returns a new object each call whose zoom setter is ignored, while the SDK's map shows zoom
     * controls until they are disabled.
     */
    public UiSettings getUiSettings() {
        return new UiSettings();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        mView.invalidate();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        centre = update.target;
        if (update.zoom != null) {
            zoom = update.zoom;
        }
        mView.invalidate();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }
}
