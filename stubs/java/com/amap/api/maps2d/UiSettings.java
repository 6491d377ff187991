/* Stand-in for the AMap 2D map SDK's com.amap.api.maps2d.UiSettings (the served SDK contacts its maker's servers). */
package com.amap.api.maps2d;

public class UiSettings {

    public void setZoomControlsEnabled(boolean enabled) {
        // The stand-in map draws no zoom controls, so they are always off.
    }
}
