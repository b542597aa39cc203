/*
 * Geofence state kept in static fields shared across the process. millisUntilEnd is computed once,
 * when the class is first used, is not recalculated afterwards, and is negative if the event has
 * already ended.
 */
package es.rentador.interihotelmallorca.geofence;

import com.google.android.gms.maps.model.LatLng;

import es.rentador.interihotelmallorca.Config;

import java.util.HashMap;
import java.util.Map;

/**
 * The places watched by geofences, keyed by request id (MiApp puts the venue, "Recinto"), and how
 * long they are watched: until the end of the event.
 */
public class GeofenceData {
    public static final Map<String, LatLng> locations = new HashMap<String, LatLng>();

    /** Milliseconds from now (when the class loads) until Config.FECHA_EVENTO_FIN. */
    public static long millisUntilEnd = Config.FECHA_EVENTO_FIN.getTime() - System.currentTimeMillis();
}
