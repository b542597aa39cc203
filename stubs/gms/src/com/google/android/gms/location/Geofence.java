// Stand-in for Google Play Services (the real library is not available here): a geofence.
package com.google.android.gms.location;

/** A geofence: a circle around a point, watched for the given transitions until it expires. */
public class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;

    public final String requestId;
    public final double latitude;
    public final double longitude;
    public final float radiusMeters;
    /** Time (epoch ms) when it stops being watched; Long.MAX_VALUE for never. */
    public final long expirationTime;
    public final int transitionTypes;

    Geofence(String requestId, double latitude, double longitude, float radiusMeters,
            long expirationTime, int transitionTypes) {
        this.requestId = requestId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radiusMeters = radiusMeters;
        this.expirationTime = expirationTime;
        this.transitionTypes = transitionTypes;
    }

    public String getRequestId() {
        return requestId;
    }

    /** Builder of a geofence. */
    public static class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radiusMeters;
        private long durationMillis = -1;
        private int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        /** The circle: centre and radius in metres. */
        public Builder setCircularRegion(double latitude, double longitude, float radiusMeters) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radiusMeters = radiusMeters;
            return this;
        }

        /** How long from now it is watched; a negative duration never expires. */
        public Builder setExpirationDuration(long durationMillis) {
            this.durationMillis = durationMillis;
            return this;
        }

        /** The transitions to report (GEOFENCE_TRANSITION_* bits). */
        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Geofence build() {
            // Nothing is checked here, and an unset duration never expires. Play Services' build
            // throws IllegalArgumentException when the request id, region, transitions or
            // expiration are unset.
            long expirationTime = durationMillis < 0 ? Long.MAX_VALUE
                    : System.currentTimeMillis() + durationMillis;
            return new Geofence(requestId, latitude, longitude, radiusMeters, expirationTime, transitionTypes);
        }
    }
}
