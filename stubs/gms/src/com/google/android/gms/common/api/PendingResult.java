// Stand-in for Google Play Services (the real library is not available here): result of a call.
package com.google.android.gms.common.api;

/** The result of a call; the stand-in finishes every call at once, so the result is known. */
public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /** Hands the result to the callback right away. */
    public void setResultCallback(ResultCallback<R> callback) {
        // The callback runs at once here. Play Services delivers it later through a handler.
        callback.onResult(result);
    }
}
