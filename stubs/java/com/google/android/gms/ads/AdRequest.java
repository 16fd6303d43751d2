// Stand-in for AdMob (an ad service, not served by any registry): the banner stays empty and no ad
// is requested. Only the members the app calls.
package com.google.android.gms.ads;

public final class AdRequest {
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
