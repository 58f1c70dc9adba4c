// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics): reports go to the log only.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        // Only writes a warning to the log, whereas Crashlytics records the exception as a
        // non-fatal report.
        Log.w("Crashlytics", "Non-fatal exception", throwable);
    }
}
