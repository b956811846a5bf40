package com.google.analytics.tracking.android;

/**
 * Stand-in for Google Analytics v3's Log: hands messages on to android.util.Log.
 */
public class Log {

    private static final String TAG = "GoogleAnalytics";

    public static void i(String message) {
        android.util.Log.i(TAG, message);
    }
}
