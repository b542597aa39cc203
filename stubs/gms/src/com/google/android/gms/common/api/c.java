// Stand-in for Google Play Services (the real library is not available here): the API client.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * API client (GoogleApiClient). The services live in the app, so b() (connect) finishes at once:
 * the client is connected and the connection callbacks run, or, when no API was added, the
 * connection-failed listeners get a ConnectionResult.
 */
public class c {

    /** Connection callbacks. */
    public interface b {
        /** Connected. */
        void a(Bundle connectionHint);

        /** Connection suspended. */
        void a(int cause);
    }

    /** Connection-failed listener. */
    public interface c_2 {
        void a(ConnectionResult result);
    }

    /** Builder of the client. */
    public static class a_2 {
        private final List<b> callbacks = new ArrayList<>();
        private final List<c_2> failedListeners = new ArrayList<>();
        private final List<Api> apis = new ArrayList<>();

        /** The stand-in needs nothing from the context. */
        public a_2(Context context) {
        }

        public a_2 a(b callback) {
            callbacks.add(callback);
            return this;
        }

        public a_2 a(c_2 listener) {
            failedListeners.add(listener);
            return this;
        }

        public a_2 a(Api api) {
            apis.add(api);
            return this;
        }

        public c b() {
            return new c(callbacks, failedListeners, apis);
        }
    }

    private final List<b> callbacks;
    private final List<c_2> failedListeners;
    private final List<Api> apis;
    private boolean connected;

    c(List<b> callbacks, List<c_2> failedListeners, List<Api> apis) {
        this.callbacks = new ArrayList<>(callbacks);
        this.failedListeners = new ArrayList<>(failedListeners);
        this.apis = new ArrayList<>(apis);
    }

    /** Connects (nothing to do when already connected). */
    public void b() {
        if (connected) {
            return;
        }
        if (apis.isEmpty()) {
            for (c_2 listener : failedListeners) {
                listener.a(new ConnectionResult(ConnectionResult.API_UNAVAILABLE));
            }
            return;
        }
        connected = true;
        for (b callback : callbacks) {
            callback.a((Bundle) null);
        }
    }

    /** isConnected. */
    public boolean d() {
        return connected;
    }
}
