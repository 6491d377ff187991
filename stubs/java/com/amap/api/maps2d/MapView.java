/*
 * Stand-in for the AMap 2D map SDK's com.amap.api.maps2d.MapView (the served SDK contacts its maker's servers).
 * No tiles: it draws the markers on a plain background, placed around the camera centre by a linear
 * projection by zoom (256 px per 360 degrees at zoom 0), and a tap on one goes to the marker click listener.
 */
package com.amap.api.maps2d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;

public class MapView extends FrameLayout {

    private final AMap mMap = new AMap(this);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(0xFFF2EFE9);
        mPaint.setColor(Color.RED);
        mDensity = getResources().getDisplayMetrics().density;
    }

    public AMap getMap() {
        return mMap;
    }

    // No tiles, sensors or state of its own: nothing to start, stop or keep.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
    }

    // The marker's bounds on screen: the icon's bottom centre (or a 20dp default pin's) sits on its position.
    private RectF bounds(Marker marker) {
        LatLng p = marker.getOptions().getPosition();
        float scale = (float) (256 * Math.pow(2, mMap.zoom) / 360) * mDensity;
        float x = getWidth() / 2f + (float) (p.longitude - mMap.centre.longitude) * scale;
        // Latitude is scaled like longitude, unlike the real map's Web Mercator tiles, so markers
        // far apart in latitude sit differently than on a device.
        float y = getHeight() / 2f - (float) (p.latitude - mMap.centre.latitude) * scale;
        BitmapDescriptor icon = marker.getOptions().getIcon();
        float w = icon == null ? 20 * mDensity : icon.getBitmap(getResources()).getWidth();
        float h = icon == null ? 20 * mDensity : icon.getBitmap(getResources()).getHeight();
        return new RectF(x - w / 2, y - h, x + w / 2, y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Marker marker : mMap.markers) {
            RectF r = bounds(marker);
            BitmapDescriptor icon = marker.getOptions().getIcon();
            if (icon == null) {
                canvas.drawCircle(r.centerX(), r.centerY(), r.width() / 2, mPaint);
            } else {
                canvas.drawBitmap(icon.getBitmap(getResources()), r.left, r.top, null);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && mMap.markerClickListener != null) {
            // The topmost (last added) marker under the finger gets the tap.
            for (int i = mMap.markers.size() - 1; i >= 0; i--) {
                if (bounds(mMap.markers.get(i)).contains(event.getX(), event.getY())) {
                    mMap.markerClickListener.onMarkerClick(mMap.markers.get(i));
                    break;
                }
            }
        }
        return true;
    }
}
