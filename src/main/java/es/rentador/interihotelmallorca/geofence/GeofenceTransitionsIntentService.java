/*
 * Handles each geofence event on the IntentService worker thread. Only an enter transition changes
 * anything; exits and dwells are ignored.
 */
package es.rentador.interihotelmallorca.geofence;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import es.rentador.interihotelmallorca.Config;

/**
 * Receives the geofence transitions. Entering the venue is recorded as "geofence_alcanzado", so
 * that MiApp removes the geofence at the next start instead of adding it again.
 */
public class GeofenceTransitionsIntentService extends IntentService {
    static final String TAG = "Geofencing";

    public GeofenceTransitionsIntentService() {
        super("GeofenceTransitionsIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // An errored event carries no usable transition, so it is logged and dropped.
        if (event.hasError()) {
            Log.e(TAG, "Geofencing event with error");
            return;
        }
        if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER) {
            // commit writes synchronously, so the flag is stored before the handler returns. The
            // Config field updates the running process at the same time.
            getSharedPreferences(Config.PACKAGE, Context.MODE_PRIVATE).edit()
                    .putBoolean("geofence_alcanzado", true).commit();
            Config.GEOFENCE_ALCANZADO = true;
        }
    }
}
