// Stand-in for Google Play Services (the real library is not available here): result of a call.
package com.google.android.gms.common.api;

/** Result of an API call: a status code, 0 meaning success. */
public class Status {
    public static final int SUCCESS = 0;
    /** The call was made with a client that is not connected. */
    public static final int NOT_CONNECTED = 17;

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        // Only 0 counts as success here. Play Services also accepts negative codes.
        return statusCode == SUCCESS;
    }
}
