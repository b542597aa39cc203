// Stand-in for Google Play Services (the real library is not available here): analytics tracker.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Sends hits for one tracking id; the stand-in records them instead of uploading them. */
public class Tracker {
    private static final List<Map<String, String>> hits = new ArrayList<>();

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /** Records the hit with the tracking id under "tid". */
    public void send(Map<String, String> hit) {
        // Kept in memory only; the real tracker queues hits for upload, id under "&tid".
        Map<String, String> recorded = new HashMap<>(hit);
        recorded.put("tid", trackingId);
        synchronized (hits) {
            hits.add(recorded);
        }
    }

    /** Test hook: every hit sent so far, oldest first (the live list; a test may clear it). */
    public static List<Map<String, String>> hits() {
        return hits;
    }
}
