/* Stand-in for the AMap 2D map SDK's com.amap.api.maps2d.CameraUpdate (the served SDK contacts its maker's servers). */
package com.amap.api.maps2d;

import com.amap.api.maps2d.model.LatLng;

public class CameraUpdate {

    final LatLng target;
    final Float zoom; // null keeps the current zoom

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
