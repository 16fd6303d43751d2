package com.parse;

/** Parse.initialize runs once per class loader; Robolectric keeps one for all tests. */
public final class ParseReset {
    public static void destroy() {
        // the command cache's teardown fails under Robolectric; it holds nothing between tests
        Parse.eventuallyQueue = null;
        Parse.destroy();
    }
}
