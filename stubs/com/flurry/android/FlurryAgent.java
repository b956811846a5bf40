package com.flurry.android;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for Flurry's FlurryAgent: analytics are not rebuilt, so events are accepted and sent
 * nowhere.
 */
public class FlurryAgent {

    public static void init(Context context, String apiKey) {
    }

    public static void logEvent(String eventId) {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
    }
}
