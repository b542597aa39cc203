// Stand-in for Google Play Services (the real library is not available here): an API to connect to.
package com.google.android.gms.common.api;

/** An API an API client can be built with (e.g. the location services). */
public class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
