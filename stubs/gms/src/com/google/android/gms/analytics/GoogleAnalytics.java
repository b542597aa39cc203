// Stand-in for Google Play Services (the real library is not available here): analytics entry point.
package com.google.android.gms.analytics;

import android.content.Context;

/** Analytics entry point: hands out trackers. */
public class GoogleAnalytics {
    private static final GoogleAnalytics instance = new GoogleAnalytics();

    /**
     * Ignores context; the real library initialises from it.
     */
    public static GoogleAnalytics getInstance(Context context) {
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
