// Stand-in for the Google Maps Android API (Google Play services, not served by any registry): a plain
// map view with no tiles, where dragging moves the camera target. Only the members the app calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
