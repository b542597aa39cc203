// Stand-in for Google Play Services (the real library is not available here): connection outcome.
package com.google.android.gms.common;

/** Outcome of connecting an API client. */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    /** The client was built without any API to connect to. */
    public static final int API_UNAVAILABLE = 16;

    private final int errorCode;

    /**
     * Code only; the real class also carries a resolution PendingIntent.
     */
    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
