// Stand-in for the Crashlytics crash-reporting service: reports go to the device log instead.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    /** Writes a caught exception with its stack trace to the log. */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "Caught exception", throwable);
    }
}
