// Stand-in for Google Play Services (the real library is not available here): location services.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/** The API to build a client with, and the geofencing API. */
public class LocationServices {
    public static final Api API = new Api("LocationServices.API");
    public static final GeofencingApi GeofencingApi = new GeofencingApi();
}
