/*
 * Tests each screen reached from a drawer option after the first sync. main reloads the drawer
 * options from the Config flags each test sets beforehand and starts the main screen; open taps an
 * option, asserts that the started intent names the expected activity class and builds that
 * activity from it; row reads one text view from a fresh list row. Several tests change server
 * tables or insert local rows before opening a screen, and some rebuild the screen after changing
 * Config.idioma or a flag to reach the other branch.
 */
package es.rentador.interihotelmallorca;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import es.rentador.interihotelmallorca.model.DatabaseHelper;
import es.rentador.interihotelmallorca.model.Evento;
import es.rentador.interihotelmallorca.model.Expositor;
import es.rentador.interihotelmallorca.model.MiAgenda;
import es.rentador.interihotelmallorca.model.SectorFavorito;
import es.rentador.interihotelmallorca.model.networking.Perfil;
import es.rentador.interihotelmallorca.networking.LoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The menu's own screens, each opened from its drawer option after the sync. */
public class MenuScreensTest extends AppTest {

    /** Starts the main screen with the options Config now switches on, and waits for the sync. */
    private MainActivity main() throws Exception {
        // Flags set earlier in the test, such as TIENE_ACREDITACION or PLANO_IMAGEN, only add
        // their options once the menu options are loaded again here.
        Config.cargaOpcionesMenu(RuntimeEnvironment.getApplication());
        return startMain();
    }

    /** Taps the drawer option and builds the screen it starts. */
    private <T extends Activity> T open(MainActivity main, String tag, Class<T> screen) {
        openOption(main, tag);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // Tapping an option only records the started intent, so the screen is built from that
        // intent and run through setup before it is returned.
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    private static String row(ListView list, int position, int textId) {
        // Asks the adapter for a new row view at position, with no view to reuse, and returns the
        // text of the view textId inside it.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
    }

    @Test
    public void homeShowsTheInicioPage() throws Exception {
        HomeActivity home = open(main(), "Inicio", HomeActivity.class);
        WebView page = (WebView) home.findViewById(R.id.webVotacion);
        // Without ES_INICIO_WEB the page loads the URLInicio value of the synced App row.
        assertEquals(server.table("App").getJSONObject(0).getString("URLInicio"), shadowOf(page).getLastLoadedUrl());

        // With ES_INICIO_WEB the page loads Config.URL_HOME, a packaged asset: the part after
        // android_asset/ is its path inside the assets, read whole with the \A delimiter to check
        // that it contains the event's name.
        Config.ES_INICIO_WEB = true;
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(Config.URL_HOME, shadowOf((WebView) home.findViewById(R.id.webVotacion)).getLastLoadedUrl());
        String html = new Scanner(home.getAssets().open(Config.URL_HOME.split("android_asset/")[1]), "UTF-8").useDelimiter("\\A").next();
        assertTrue(html.contains(home.getString(R.string.evento_nombre)));
    }

    @Test
    public void socialNetworksListTheOnesSwitchedOnAndOpenTheTappedOne() throws Exception {
        SocialNetworksActivity screen = open(main(), "Redes", SocialNetworksActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.list);
        // LinkedIn being off leaves three networks, and Instagram is the third, at position 2.
        assertEquals(3, list.getAdapter().getCount()); // LinkedIn is off
        assertEquals("Instagram", list.getAdapter().getItem(2));

        // No row view is passed, so the position alone must select Config.URL_INSTAGRAM.
        list.performItemClick(null, 2, 2);
        assertEquals(Config.URL_INSTAGRAM, shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void myAgendaShowsTheSavedExhibitorsAndConferencesEarliestFirst() throws Exception {
        MainActivity main = main();
        DatabaseHelper db = new DatabaseHelper(main);
        Expositor exhibitor = db.queryList(Expositor.class, "", "").get(0);
        Evento event = db.queryList(Evento.class, "", "").get(0);
        MiAgenda entry = new MiAgenda();
        entry.IdExpositor = exhibitor.IdExpositor;
        // The deprecated Date constructor counts years from 1900 and months from 0; the exhibitor
        // entry is one day after the conference entry, so the conference must be listed first.
        entry.FechaHora = new Date(118, 3, 26, 10, 30);
        db.insert(entry);
        entry = new MiAgenda();
        entry.IdEvent = event.IdEvent;
        entry.FechaHora = new Date(118, 3, 25, 12, 0);
        db.insert(entry);

        // The list chooses the event's name field by Config.idioma: Nombre under es here, and
        // NombreEn under en in the rebuild below.
        Config.idioma = "es";
        ListView list = (ListView) open(main, "MiAgenda", MyAgendaActivity.class).findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(event.Nombre, row(list, 0, android.R.id.text1));
        // The second line of a row ends with the entry's time of day: 12:00 for the conference,
        // 10:30 for the exhibitor.
        assertTrue(row(list, 0, android.R.id.text2).endsWith("12:00"));
        assertEquals(exhibitor.NombreComercial, row(list, 1, android.R.id.text1));
        assertTrue(row(list, 1, android.R.id.text2).endsWith("10:30"));

        Config.idioma = "en";
        // Rebuilt without an intent after switching to en, so the list is filled again in that
        // language.
        list = (ListView) Robolectric.buildActivity(MyAgendaActivity.class).setup().get().findViewById(R.id.list);
        assertEquals(event.NombreEn, row(list, 0, android.R.id.text1));
    }

    @Test
    public void messagesShowTheNotificationsNewestFirst() throws Exception {
        ListView list = (ListView) open(main(), "Mensajes", MessagesActivity.class).findViewById(R.id.list);
        // Three notifications, newest first: the newest at position 0 and the oldest at position
        // 2.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Bienvenidos", row(list, 0, android.R.id.text1));
        assertTrue(row(list, 0, android.R.id.text2).endsWith("La feria abre sus puertas a las 9:30."));
        assertEquals("Acreditaciones abiertas", row(list, 2, android.R.id.text1));
    }

    @Test
    public void documentsListTheDocsAndOpenTheTappedOne() throws Exception {
        DocumentsActivity screen = open(main(), "Docs", DocumentsActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.list);
        // The second document is used so that a mismatch between list position and server row
        // would show.
        JSONObject doc = server.table("Doc").getJSONObject(1);
        assertEquals(server.table("Doc").length(), list.getAdapter().getCount());
        assertEquals(doc.getString("Nombre"), list.getAdapter().getItem(1));

        // Tapping position 1 must start a view intent for that document's Url.
        list.performItemClick(null, 1, 1);
        assertEquals(doc.getString("Url"), shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void settingsSaveTheTickedSectorsAndRegisterWithThem() throws Exception {
        MainActivity main = main();
        DatabaseHelper db = new DatabaseHelper(main);
        SectorFavorito favourite = new SectorFavorito();
        // Sector 1 is saved as a favourite beforehand, so it must be ticked when the settings
        // screen opens.
        favourite.IdSector = 1;
        db.insert(favourite);

        final SettingsActivity screen = open(main, "Configuracion", SettingsActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.list);
        // English names, alphabetical: Food (3), Technology (1), Tourism (2).
        assertEquals(Arrays.asList(false, true, false), Arrays.asList(list.isItemChecked(0), list.isItemChecked(1), list.isItemChecked(2)));
        // Ticks Food and Tourism and unticks Technology, changing the saved set from sector 1 to
        // sectors 3 and 2.
        list.setItemChecked(0, true);
        list.setItemChecked(1, false);
        list.setItemChecked(2, true);
        screen.findViewById(R.id.save).performClick();

        // The ids are saved in list order, Food (3) then Tourism (2), and sector 1's row is gone.
        assertEquals(Arrays.asList(3, 2), db.queryColumn(Integer.class, "select IdSector from SectorFavorito"));
        assertTrue(screen.isFinishing());
        // Registration runs after the screen has finished, so the test waits until the latest
        // PushRegistraid request sends sectores as 3,2, comma-joined in list order.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                List<Map<String, String>> sent = server.received("PushRegistraid");
                return !sent.isEmpty() && "3,2".equals(sent.get(sent.size() - 1).get("sectores"));
            }
        });
    }

    @Test
    public void accreditationLinksACodeThroughTheDialog() throws Exception {
        Config.TIENE_ACREDITACION = true;
        final AccreditationActivity screen = open(main(), "Acreditacion", AccreditationActivity.class);
        final TextView text = (TextView) screen.findViewById(R.id.accreditation_text);
        // With no code linked yet the screen shows the menu_sin_acreditacion text.
        assertEquals(screen.getString(R.string.menu_sin_acreditacion), text.getText().toString());

        screen.findViewById(R.id.link_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtDialogoAcreditacionCodigo)).setText("RC-1001");
        ((EditText) dialog.findViewById(R.id.txtDialogoAcreditacionEmail)).setText("visitante@example.com");
        // Accepting sends the code and e-mail and updates the text asynchronously, so the test
        // waits for the code to appear before checking the e-mail and the saved RentadorCode
        // preference.
        dialog.findViewById(R.id.btnDialogoAcreditacionAceptar).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.getText().toString().contains("RC-1001");
            }
        });
        assertTrue(text.getText().toString().contains("visitante@example.com"));
        assertEquals("RC-1001", screen.getSharedPreferences(Config.PACKAGE, Context.MODE_PRIVATE).getString("RentadorCode", ""));
    }

    @Test
    public void floorPlanImageShowsThePlanFromTheAppSettings() throws Exception {
        Config.PLANO_IMAGEN = true;
        // URLPlano is pointed at a png path so the image screen has a plan to download.
        server.table("App").getJSONObject(0).put("URLPlano", "http://services.eventapp.example/content/plano/plano.png");
        // With PLANO_IMAGEN set, Plano must open FloorPlanImageActivity.
        FloorPlanImageActivity screen = open(main(), "Plano", FloorPlanImageActivity.class);
        final ImageView image = (ImageView) screen.findViewById(R.id.plan_image);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The stand-in's images are 64 px wide; the placeholder shown meanwhile is not.
                return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 64;
            }
        });
    }

    @Test
    public void howToGetThereOpensTheVenueAsAGeoLink() throws Exception {
        Config.TIENE_COMO_LLEGAR_MENU = true;
        HowToGetThereActivity screen = open(main(), "ComoLlegar", HowToGetThereActivity.class);
        screen.findViewById(R.id.open_map).performClick();
        // The geo URI carries the same latitude and longitude twice, as the map position and as
        // the q query that marks the point.
        assertEquals("geo:39.5696,2.6502?q=39.5696,2.6502", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void logoutForgetsTheSavedCredentialsAndProfileAndStopsTheirSync() throws Exception {
        // TIENE_DESCONECTAR adds the Desconectar option; TIENE_NETWORKING makes the sync fetch the
        // networking data.
        Config.TIENE_DESCONECTAR = true;
        Config.TIENE_NETWORKING = true;
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences(Config.PACKAGE, Context.MODE_PRIVATE);
        // Credentials are stored both in the preferences and in the Config fields, and
        // cargaEntidades is reloaded before the first sync, which is expected to ask for DameCitas
        // exactly once.
        preferences.edit().putString("RentadorCode", "RC-1001").putString("Email", "ana@example.com").putString("Password", "ana2018").commit();
        Config.rentadorCode = "RC-1001";
        Config.email = "ana@example.com";
        Config.password = "ana2018";
        Config.cargaEntidades(RuntimeEnvironment.getApplication());
        MainActivity main = main();
        assertEquals(1, server.received("DameCitas").size());
        Perfil perfil = new Perfil();
        // A local profile row whose id 11 matches ID_PERFIL_NETWORKING, so its removal by logout
        // can be checked.
        perfil.IdPerfil = 11;
        new DatabaseHelper(main).insert(perfil);
        Config.ID_PERFIL_NETWORKING = 11;

        LogoutActivity screen = open(main, "Desconectar", LogoutActivity.class);
        // LogoutActivity does its work as it is created and finishes at once; afterwards the three
        // keys are absent from the preferences and the three Config fields are empty strings.
        assertTrue(screen.isFinishing());
        assertTrue(Collections.disjoint(Arrays.asList("RentadorCode", "Email", "Password"), preferences.getAll().keySet()));
        assertEquals(Arrays.asList("", "", ""), Arrays.asList(Config.rentadorCode, Config.email, Config.password));

        final View spinner = main.findViewById(R.id.progress_spinner);
        // A further sync must ask for neither DameCitas nor DameParticipantes again, as both
        // counts stay at 1, and the local Perfil table must be empty.
        main.refreshData();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return spinner.getVisibility() == View.GONE;
            }
        });
        assertEquals(1, server.received("DameCitas").size());
        assertEquals(1, server.received("DameParticipantes").size());
        assertTrue(new DatabaseHelper(main).queryList(Perfil.class, "", "").isEmpty());
        // With no credentials left, Participantes starts LoginActivity instead of showing the
        // list.
        openOption(main, "Participantes");
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
