/*
 * Checks the app's Play Services use through classes that record what the app did: push
 * registration reaching the server's PushRegistraid endpoint with the favourite sectors, the venue
 * geofence and its removal once the venue is reached, and analytics hits in Tracker's shared list.
 * Tests change the database or Config, then call MiApp.onCreate again to rerun the app's start-up
 * code, and waitFor polls where the result arrives later.
 */
package es.rentador.interihotelmallorca;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingApi;

import es.rentador.interihotelmallorca.geofence.GeofenceTransitionsIntentService;
import es.rentador.interihotelmallorca.model.DatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push registration, geofencing, analytics, through the Play Services stand-in. */
public class PlayServicesTest extends AppTest {

    @Test
    public void resumingRegistersTheDeviceWithTheFavouriteSectors() throws Exception {
        MainActivity first = startMain();
        // Favourite sectors 1 and 3 in the local database; the registration must send them joined
        // as "1,3".
        new DatabaseHelper(first).getDatabase().execSQL("insert into sectorfavorito (idsector) values (?), (?)", new Object[] {1, 3});
        // The next start reads the synced settings: notifications by sector.
        ((MiApp) RuntimeEnvironment.getApplication()).onCreate();
        startMain();

        // Polls until the last PushRegistraid request carries "1,3". Earlier requests may not have
        // it, so only the last is checked, here and below.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                List<Map<String, String>> sent = server.received("PushRegistraid");
                return "1,3".equals(sent.get(sent.size() - 1).get("sectores"));
            }
        });
        List<Map<String, String>> sent = server.received("PushRegistraid");
        // The deviceid sent must be the registration id kept in the GCM preferences.
        String id = first.getSharedPreferences("GCM", Context.MODE_PRIVATE).getString("registration_id", "");
        assertEquals(id, sent.get(sent.size() - 1).get("deviceid"));
        assertEquals("android", sent.get(sent.size() - 1).get("plataforma"));
    }

    @Test
    public void enteringTheVenueIsRecordedAndTheNextStartRemovesTheGeofence() throws Exception {
        final MiApp app = (MiApp) RuntimeEnvironment.getApplication();
        startMain();
        // A start while the event lasts; the first start, without settings yet, had turned geofencing off.
        Config.TIENE_GEOFENCING = true;
        // 30 days ahead; the L makes the product a long, since 2,592,000,000 ms would overflow an
        // int.
        Config.FECHA_EVENTO_FIN = new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        app.onCreate();
        // One geofence, "Recinto", at the latitude of the App row.
        List<Geofence> geofences = GeofencingApi.registered();
        assertEquals(1, geofences.size());
        assertEquals("Recinto", geofences.get(0).getRequestId());
        assertEquals(server.table("App").getJSONObject(0).getDouble("Latitud"), geofences.get(0).latitude, 1e-9);

        GeofencingApi.enter(app);
        Intent transition = shadowOf(app).getNextStartedService();
        // Robolectric only records started services, so the transition intent is run by hand in
        // the intent service.
        Robolectric.buildService(GeofenceTransitionsIntentService.class, transition).create().startCommand(0, 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.getSharedPreferences(Config.PACKAGE, Context.MODE_PRIVATE).getBoolean("geofence_alcanzado", false);
            }
        });

        // A start after the venue has been reached registers no geofence.
        app.onCreate();
        assertTrue(GeofencingApi.registered().isEmpty());
    }

    @Test
    public void openingAnExhibitorRecordsItsEvent() throws Exception {
        MainActivity activity = startMain();
        openOption(activity, "Expositores");
        ListView list = ((ExpositorListFragment) ExpositoresTest.top(activity)).getListView();
        ExpositoresTest.tap(list, 2);

        // Two hits: the drawer opening Expositores, then the exhibitor at row 2, Sabores de
        // Mallorca.
        List<Map<String, String>> hits = Tracker.hits();
        assertEquals(2, hits.size());
        assertEquals("Drawer/Acceso/Expositores", hits.get(0).get("category") + "/" + hits.get(0).get("action") + "/" + hits.get(0).get("label"));
        assertEquals("Expositor/Acceso/Sabores de Mallorca", hits.get(1).get("category") + "/" + hits.get(1).get("action") + "/" + hits.get(1).get("label"));
        // Each hit carries the configured tracking id under tid.
        assertEquals(Config.ANALITYCS_ID, hits.get(1).get("tid"));
    }
}
