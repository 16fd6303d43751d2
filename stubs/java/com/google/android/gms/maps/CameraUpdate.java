// Stand-in for the Google Maps Android API (Google Play services, not served by any registry): a plain
// map view with no tiles, where dragging moves the camera target. Only the members the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera change: a new target, a new zoom, or both (null leaves that part as it is). */
public final class CameraUpdate {
    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
