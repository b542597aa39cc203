// Stand-in for Google Play Services (the real library is not available here): a request to add geofences.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Geofences to add and the transition to report at once if the device is already inside. */
public class GeofencingRequest {
    private final List<d> geofences;
    private final int initialTrigger;

    GeofencingRequest(List<d> geofences, int initialTrigger) {
        this.geofences = Collections.unmodifiableList(new ArrayList<>(geofences));
        this.initialTrigger = initialTrigger;
    }

    public List<d> getGeofences() {
        return geofences;
    }

    public int getInitialTrigger() {
        return initialTrigger;
    }

    /** Builder of a request. */
    public static class a_2 {
        private final List<d> geofences = new ArrayList<>();
        private int initialTrigger;

        /** The initial trigger (GEOFENCE_TRANSITION_* bits of d). */
        public a_2 a(int initialTrigger) {
            this.initialTrigger = initialTrigger;
            return this;
        }

        /** Adds these geofences to the request. */
        public a_2 a(List<d> geofences) {
            this.geofences.addAll(geofences);
            return this;
        }

        public GeofencingRequest a() {
            return new GeofencingRequest(geofences, initialTrigger);
        }
    }
}
