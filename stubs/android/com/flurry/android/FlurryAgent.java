/*
 * Stand-in for Flurry analytics (not served here): events are written to the log.
 */
package com.flurry.android;

import android.util.Log;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void logEvent(String eventName) {
        Log.i("FlurryAgent", "event: " + eventName);
    }
}
