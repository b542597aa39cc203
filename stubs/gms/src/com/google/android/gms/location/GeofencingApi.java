// Stand-in for Google Play Services (the real library is not available here): the geofencing API.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Geofencing API. The stand-in keeps the geofences added with each PendingIntent; enter(Context)
 * plays the device's location service and reports that the device entered them.
 */
public class GeofencingApi {
    private static final Map<PendingIntent, List<Geofence>> registrations = new LinkedHashMap<>();

    /** Adds the request's geofences (replacing any with the same request id), reported to intent. */
    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent intent) {
        if (!client.isConnected()) {
            return new PendingResult<>(new Status(Status.NOT_CONNECTED));
        }
        synchronized (registrations) {
            for (Geofence geofence : request.getGeofences()) {
                removeId(geofence.getRequestId());
            }
            List<Geofence> list = registrations.get(intent);
            if (list == null) {
                list = new ArrayList<>();
                registrations.put(intent, list);
            }
            // The request's initial trigger is ignored, so nothing fires when the device is
            // already inside, unlike Play Services. Only enter(Context) sends transitions.
            list.addAll(request.getGeofences());
        }
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    /** Removes the geofences registered with this intent. */
    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent intent) {
        if (!client.isConnected()) {
            return new PendingResult<>(new Status(Status.NOT_CONNECTED));
        }
        synchronized (registrations) {
            registrations.remove(intent);
        }
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    private static void removeId(String requestId) {
        Iterator<List<Geofence>> lists = registrations.values().iterator();
        while (lists.hasNext()) {
            List<Geofence> list = lists.next();
            for (Iterator<Geofence> it = list.iterator(); it.hasNext(); ) {
                String id = it.next().getRequestId();
                if (id == null ? requestId == null : id.equals(requestId)) {
                    it.remove();
                }
            }
            if (list.isEmpty()) {
                lists.remove();
            }
        }
    }

    /** Test hook: the geofences registered now, in the order they were added. */
    public static List<Geofence> registered() {
        List<Geofence> all = new ArrayList<>();
        synchronized (registrations) {
            for (List<Geofence> list : registrations.values()) {
                all.addAll(list);
            }
        }
        return all;
    }

    /**
     * Stands in for the location service seeing the device enter: each PendingIntent with an
     * unexpired geofence watched for entering is sent with GEOFENCE_TRANSITION_ENTER. A cancelled
     * PendingIntent loses its geofences.
     */
    public static void enter(Context context) {
        long now = System.currentTimeMillis();
        Map<PendingIntent, List<Geofence>> copy;
        synchronized (registrations) {
            copy = new LinkedHashMap<>(registrations);
        }
        for (Map.Entry<PendingIntent, List<Geofence>> entry : copy.entrySet()) {
            // Position and radius are never compared, so every watched intent fires. Exit and
            // dwell are never sent.
            boolean watched = false;
            for (Geofence geofence : entry.getValue()) {
                if ((geofence.transitionTypes & Geofence.GEOFENCE_TRANSITION_ENTER) != 0
                        && geofence.expirationTime > now) {
                    watched = true;
                }
            }
            if (!watched) {
                continue;
            }
            // Only the transition is filled in. The Play Services intent also carries the
            // triggering geofences and the location.
            Intent fillIn = new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION,
                    Geofence.GEOFENCE_TRANSITION_ENTER);
            try {
                entry.getKey().send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                synchronized (registrations) {
                    registrations.remove(entry.getKey());
                }
            }
        }
    }
}
