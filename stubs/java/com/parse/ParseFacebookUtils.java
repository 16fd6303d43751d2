// Stand-in for Parse's Facebook sign-in utilities (a sign-in service): the app only initializes
// them at start and never signs in through Facebook, so there is nothing to set up.
package com.parse;

import android.content.Context;

public final class ParseFacebookUtils {
    public static void initialize(Context context) {
    }
}
