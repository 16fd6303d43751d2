// Stand-in for the Google Maps Android API (Google Play services, not served by any registry): a plain
// map view with no tiles, where dragging moves the camera target. Only the members the app calls.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    /** Nothing to load here; answers 0, the success code. */
    public static int initialize(Context context) {
        return 0;
    }
}
