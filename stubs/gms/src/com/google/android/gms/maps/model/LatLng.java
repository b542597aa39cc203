// Stand-in for Google Play Services (the real library is not available here): a map point.
package com.google.android.gms.maps.model;

/** A point: a = latitude, b = longitude, in degrees. */
public class LatLng {
    public final double a;
    public final double b;

    public LatLng(double latitude, double longitude) {
        this.a = latitude;
        this.b = longitude;
    }
}
