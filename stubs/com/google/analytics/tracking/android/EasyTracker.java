package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for Google Analytics v3's EasyTracker: analytics are not rebuilt, so activity starts
 * and stops are accepted and sent nowhere.
 */
public class EasyTracker {

    private static final EasyTracker INSTANCE = new EasyTracker();

    public static EasyTracker getInstance(Context context) {
        return INSTANCE;
    }

    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }
}
