// Stand-in for Google Play Services (the real library is not available here): availability check.
package com.google.android.gms.common;

import android.content.Context;

/** Availability of Google Play Services on the device. */
public class GooglePlayServicesUtil {

    /** The stand-in is part of the app, so it is always there. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** Whether the user can fix the error (install, update or enable the services). */
    public static boolean isUserRecoverableError(int errorCode) {
        // The real check also counts SERVICE_INVALID as recoverable.
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }
}
