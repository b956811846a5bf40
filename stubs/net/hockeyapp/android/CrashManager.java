package net.hockeyapp.android;

import android.content.Context;

/**
 * Stand-in for HockeyApp's CrashManager: crash reporting is not rebuilt, so register looks for no
 * crash reports and sends nothing.
 */
public class CrashManager {

    public static void register(Context context, String appIdentifier, CrashManagerListener listener) {
    }
}
