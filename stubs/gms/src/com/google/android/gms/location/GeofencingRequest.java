// Stand-in for Google Play Services (the real library is not available here): a request to add geofences.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Geofences to add and the transition to report at once if the device is already inside. */
public class GeofencingRequest {
    public static final int INITIAL_TRIGGER_ENTER = 1;

    private final List<Geofence> geofences;
    private final int initialTrigger;

    GeofencingRequest(List<Geofence> geofences, int initialTrigger) {
        this.geofences = Collections.unmodifiableList(new ArrayList<>(geofences));
        this.initialTrigger = initialTrigger;
    }

    public List<Geofence> getGeofences() {
        return geofences;
    }

    public int getInitialTrigger() {
        return initialTrigger;
    }

    /** Builder of a request. */
    public static class Builder {
        private final List<Geofence> geofences = new ArrayList<>();
        private int initialTrigger;

        /** The initial trigger (INITIAL_TRIGGER_* bits). */
        public Builder setInitialTrigger(int initialTrigger) {
            this.initialTrigger = initialTrigger;
            return this;
        }

        /** Adds these geofences to the request. */
        public Builder addGeofences(List<Geofence> geofences) {
            this.geofences.addAll(geofences);
            return this;
        }

        public GeofencingRequest build() {
            // This builds even with no geofences. Play Services' build throws
            // IllegalArgumentException in that case.
            return new GeofencingRequest(geofences, initialTrigger);
        }
    }
}
