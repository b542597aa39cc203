// Stand-in for Google Play Services (the real library is not available here): a geofence transition.
package com.google.android.gms.location;

import android.content.Intent;

/** The geofence transition an intent from the location service carries. */
public class GeofencingEvent {
    /** Intent extra (int) holding the transition, a Geofence.GEOFENCE_TRANSITION_* value. */
    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";

    private final int transition;

    private GeofencingEvent(int transition) {
        this.transition = transition;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1));
    }

    /** True when the intent carries no transition. */
    public boolean hasError() {
        // An error here is only a missing transition extra. Play Services reads a separate error
        // code.
        return transition == -1;
    }

    public int getGeofenceTransition() {
        return transition;
    }
}
