// Stand-in for Google Play Services (the real library is not available here): result callback.
package com.google.android.gms.common.api;

/** Receives the result of a pending call. */
public interface ResultCallback<R> {
    void onResult(R result);
}
