// Stand-in for Google Play Services (the real library is not available here): a map point.
package com.google.android.gms.maps.model;

/** A point: latitude and longitude, in degrees. */
public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Unlike Play Services, latitude is not clamped and longitude is not wrapped here.
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
