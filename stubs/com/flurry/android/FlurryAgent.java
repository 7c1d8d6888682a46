package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Flurry analytics SDK's FlurryAgent: sends nothing anywhere; events are only
 * written to the log.
 */
public class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    public static void logEvent(String eventId) {
        Log.d(TAG, "event: " + eventId);
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "session end");
    }
}
