// Stand-in for the Google Maps Android API (Google Play services, not served by any registry): a plain
// map view with no tiles, where dragging moves the camera target. Only the members the app calls.
package com.google.android.gms.maps;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    final View view;
    final UiSettings uiSettings = new UiSettings();
    LatLng target = new LatLng(0, 0);
    float zoom = 2;
    int mapType = MAP_TYPE_NORMAL;
    boolean myLocationEnabled;
    OnCameraMoveListener cameraMoveListener;

    GoogleMap(Context context) {
        view = new View(context);
        view.setBackgroundColor(0xFFAAD3DF);
        view.setOnTouchListener(new View.OnTouchListener() {
            float lastX, lastY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // A 256-pixel world at zoom 0, twice as wide at each zoom level.
                    double degreesPerPixel = 360 / (256 * Math.pow(2, zoom));
                    target = new LatLng(target.latitude + (event.getY() - lastY) * degreesPerPixel,
                            target.longitude - (event.getX() - lastX) * degreesPerPixel);
                    if (cameraMoveListener != null) {
                        cameraMoveListener.onCameraMove();
                    }
                }
                lastX = event.getX();
                lastY = event.getY();
                return true;
            }
        });
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        if (update.zoom != null) {
            zoom = update.zoom;
        }
    }

    /** No animation: the camera goes straight to the update. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }
}
