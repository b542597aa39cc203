/*
 * Drives MainActivity through start-up, the data sync and the navigation drawer. The tests compare
 * the drawer with Config.opcionesMenu, follow the sponsor banner's image, tap and timer across
 * pause, stop, restart and resume, check that the synced App settings reach Config when the
 * application is created again, check that a second sync asks only for rows newer than the stored
 * ones, and check which options replace the page and which start another activity. After
 * refreshData the tests wait for the progress spinner to turn GONE before reading results.
 */
package es.rentador.interihotelmallorca;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import es.rentador.interihotelmallorca.model.DatabaseHelper;
import es.rentador.interihotelmallorca.model.Evento;
import es.rentador.interihotelmallorca.model.Expositor;
import es.rentador.interihotelmallorca.model.Sector;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, sync and drawer. */
public class MainActivityTest extends AppTest {

    @Test
    public void startShowsTheEnabledOptionsAndTheSponsorBanner() throws Exception {
        final MainActivity activity = startMain();

        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        // Expected tags in drawer order; the third comes from a string resource rather than a
        // literal, so it follows the app's resources.
        List<String> expected = Arrays.asList("Inicio", "Ficha", activity.getString(R.string.opcion_conferencias), "Ponentes",
                "Expositores", "Redes", "MiAgenda", "Plano", "Mensajes", "Docs", "Configuracion");
        assertEquals(expected.size(), drawer.getAdapter().getCount());
        // Each position is checked twice: the tag stored in Config.opcionesMenu, and the text of
        // the adapter's row view, which must equal that option's title.
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i), Config.opcionesMenu.get(i).tag);
            View row = drawer.getAdapter().getView(i, null, drawer);
            assertEquals(Config.opcionesMenu.get(i).title, ((TextView) row).getText().toString());
        }

        final ImageView sponsor = (ImageView) activity.findViewById(R.id.imgSponsorInicio);
        // The banner image arrives asynchronously, so the test polls until the ImageView holds a
        // BitmapDrawable before tapping it.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return sponsor.getDrawable() instanceof BitmapDrawable;
            }
        });
        sponsor.performClick();
        // The tap must start a view intent whose data is the first sponsor's link.
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://www.sponsor-uno.example/", link.getDataString());
    }

    @Test
    public void sponsorRotationStopsWithTheScreenAndOutlivesAnEmptiedSponsorTable() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        final View spinner = activity.findViewById(R.id.progress_spinner);
        // setup returns before the sync ends, so dataLoaded is polled; once loaded, the two
        // sponsors in the data make a rotation timer exist.
        waitFor(() -> activity.dataLoaded);
        assertNotNull(activity.sponsorTimer);  // two sponsors rotate
        // Pausing and stopping must clear sponsorTimer and restarting and resuming must create it
        // again, so the rotation does not keep running while the screen is hidden.
        controller.pause().stop();
        assertNull(activity.sponsorTimer);
        controller.restart().resume();
        assertNotNull(activity.sponsorTimer);
        // Resuming starts another sync, which has to end before the sponsor table is changed, or
        // that sync could still store the old rows.
        waitFor(() -> spinner.getVisibility() == View.GONE);  // the sync of onResume

        // A sync empties the sponsor table; then the timer ticks and the banner is tapped.
        server.table("AppSponsor").remove(1);
        // Index 1 is removed before index 0 because removing 0 first would shift the second row
        // down to 0 and leave index 1 out of range.
        server.table("AppSponsor").remove(0);
        activity.refreshData();
        waitFor(() -> spinner.getVisibility() == View.GONE);
        // Running the rotation task by hand and then idling simulates a timer tick after the table
        // emptied; the later tap must start no activity.
        activity.sponsorRotationTask.run();
        idle();
        activity.findViewById(R.id.imgSponsorInicio).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void nextStartReadsTheSyncedSettings() throws Exception {
        startMain();
        // Config.app is replaced by an empty App so that IdApp 1 below can come only from
        // MiApp.onCreate reading back what the first start synced.
        Config.app = new es.rentador.interihotelmallorca.model.App();

        ((MiApp) RuntimeEnvironment.getApplication()).onCreate();

        assertEquals(1, Config.app.IdApp);
        assertTrue(Config.agendaActiva);
        assertTrue(Config.notificacionPorSector);
        assertTrue(Config.pideSectores);
        assertTrue(Config.inscripcionURL.startsWith("https://"));
    }

    @Test
    public void syncFillsTheTablesAndThenAsksOnlyForNewerRows() throws Exception {
        final MainActivity activity = startMain();
        DatabaseHelper db = new DatabaseHelper(activity);
        // After the first sync every Expositor and Evento row on the server is stored locally.
        assertEquals(server.table("Expositor").length(), db.queryList(Expositor.class, "", "").size());
        assertEquals(server.table("Evento").length(), db.queryList(Evento.class, "", "").size());
        // The weather request carries the city from the ciudad string resource, and the stored
        // Meteo ids come back as 1 and 2 in id order.
        assertEquals(activity.getString(R.string.ciudad), server.received("DameWeather").get(0).get("ciudad"));
        assertEquals(Arrays.asList(1, 2), db.queryColumn(Integer.class, "select IdMeteo from Meteo order by IdMeteo"));
        // Largest stored modification time of the exhibitors, in milliseconds; the next sync must
        // send exactly this value as its f parameter.
        long newest = db.queryColumn(Long.class, "select max(FechaModificacion) from expositor").get(0);

        // The first exhibitor is renamed and stamped 1000 ms after newest, so a sync asking only
        // for rows after newest still returns it.
        JSONObject row = server.table("Expositor").getJSONObject(0);
        row.put("NombreComercial", "Renamed");
        row.put("FechaModificacion", "/Date(" + (newest + 1000) + ")/");
        server.table("Sector").getJSONObject(0).put("DescripcionEs", "Sector renombrado");
        // The sync leaves out Sector's last field.
        for (DatabaseHelper.TableSync spec : DatabaseHelper.tableSpecs) {
            if (spec.table instanceof Sector) spec.excludedColumns = Arrays.asList("DescripcionCa");
        }
        final View spinner = activity.findViewById(R.id.progress_spinner);
        activity.refreshData();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return spinner.getVisibility() == View.GONE;
            }
        });

        List<Map<String, String>> asked = server.received("DameExpositores");
        // The first DameExpositores request sends f as 0 and the second sends the stored maximum.
        assertEquals("0", asked.get(0).get("f"));
        assertEquals(Long.toString(newest), asked.get(1).get("f"));
        // The row count stays the same, so the changed exhibitor was updated in place rather than
        // stored a second time.
        assertEquals(server.table("Expositor").length(), db.queryList(Expositor.class, "", "").size());
        assertEquals("Renamed", db.queryList(Expositor.class, " where idexpositor=?", "", row.getString("IdExpositor")).get(0).NombreComercial);
        assertEquals(server.table("Sector").length(), db.queryList(Sector.class, "", "").size());
        assertEquals("Sector renombrado", db.queryList(Sector.class, " where idsector=1", "").get(0).DescripcionEs);
    }

    @Test
    public void drawerOpensPagesScreensAndActivities() throws Exception {
        Config.TIENE_COMITE = true;
        MainActivity activity = startMain();

        // Comite is in the drawer because TIENE_COMITE was set before startMain; it and
        // Expositores replace the fragment in container, while Mensajes starts MessagesActivity.
        openOption(activity, "Comite");
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(page instanceof VotacionFragment);

        openOption(activity, "Expositores");
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ExpositorListFragment);

        openOption(activity, "Mensajes");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(MessagesActivity.class.getName(), started.getComponent().getClassName());
    }
}
