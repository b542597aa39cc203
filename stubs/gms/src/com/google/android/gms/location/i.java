// Stand-in for Google Play Services (the real library is not available here): location services.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/** LocationServices: the API to build a client with, and the geofencing API. */
public class i {
    public static final Api a = new Api("LocationServices.API");
    public static final GeofencingApi c = new GeofencingApi();
}
