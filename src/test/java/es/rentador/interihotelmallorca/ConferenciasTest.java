/*
 * Drives the conference screens of the running app through Robolectric. Each test first sets
 * Config flags or edits the test server's Evento rows, then calls openConferences, so every change
 * to data or flags has to come before that call. The helpers reach the per-day or per-type
 * ViewPager, read which event ids each page lists, tap a row into the ConferenciaFragment detail,
 * and check toasts, dialogs, local database rows and server requests. Rating, comment and
 * questionnaire windows are set relative to the current time, and Config.GMT_OFFSET shifts the
 * event clock away from the device clock.
 */
package es.rentador.interihotelmallorca;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import es.rentador.interihotelmallorca.model.DatabaseHelper;
import es.rentador.interihotelmallorca.model.Evento;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Conferences by day or type, their detail, rating, comment, questionnaire, agenda and plan. */
public class ConferenciasTest extends AppTest {
    /**
     * One hour in milliseconds. Windows below are whole or half multiples of it from
     * System.currentTimeMillis(), so they hold whenever the suite runs.
     */
    private static final long HOUR = 3600000L;
    /**
     * Set by openConferences; every helper reads it, so the helpers only work after that call.
     */
    private MainActivity activity;

    /** Starts the app with the event's days set in UTC (so pages don't move with the machine's zone) and opens Conferencias. */
    private void openConferences() throws Exception {
        Config.FECHA_EVENTO = new Date(1524650400000L);      // 25 Apr 2018 10:00 UTC
        Config.FECHA_EVENTO_FIN = new Date(1524769200000L);  // 26 Apr 2018 19:00 UTC
        // Started only after the dates are set, so the app builds its day pages from them.
        activity = startMain();
        openOption(activity, activity.getString(R.string.opcion_conferencias));
    }

    private JSONObject evento(int id) throws Exception {
        // Rows sit in id order starting at 1, so id 2 is index 1. The JSONObject is the live row,
        // so put calls on it change what the server hands out, which is why tests edit rows before
        // openConferences.
        return server.table("Evento").getJSONObject(id - 1);
    }

    private static String date(long ms) {
        // Wraps milliseconds in the /Date(ms)/ form the Evento rows use; for example,
        // date(3600000) gives "/Date(3600000)/".
        return "/Date(" + ms + ")/";
    }

    private ViewPager pager() {
        return (ViewPager) activity.findViewById(R.id.pagerConferencias);
    }

    private ListView list(int position) {
        // Selecting the page and idling makes the pager create its fragment. instantiateItem then
        // returns that existing fragment, so the list read is the one on screen.
        pager().setCurrentItem(position);
        idle();
        Fragment page = (Fragment) ((FragmentStatePagerAdapter) pager().getAdapter()).instantiateItem(pager(), position);
        return (ListView) page.getView().findViewById(R.id.lvConferencias);
    }

    /** The conferences that page lists. */
    private List<Integer> page(int position) {
        ListView list = list(position);
        List<Integer> ids = new ArrayList<Integer>();
        // Reads IdEvent item by item, so the asserts check order as well as membership.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((Evento) list.getAdapter().getItem(i)).IdEvent);
        }
        return ids;
    }

    /** Taps the row of that page and returns the conference screen it opens. */
    private View open(int position, int row) {
        // The click goes through the list's item listener; idle lets the resulting fragment
        // transaction run before the container is read.
        shadowOf(list(position)).performItemClick(row);
        idle();
        Fragment detail = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(detail instanceof ConferenciaFragment);
        return detail.getView();
    }

    private void back() {
        activity.onBackPressed();
        idle();
    }

    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private boolean toasted(int message) {
        // Only the most recent toast is compared, so each check has to follow its own action
        // directly.
        return activity.getString(message).equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void conferencesShowOnePagePerDayAndOpenWithTheirSpeakers() throws Exception {
        openConferences();
        // Two pages because the Config dates span two UTC days: events 2 and 3 fall on the first,
        // 4 and 5 on the second.
        assertEquals(2, pager().getAdapter().getCount());
        assertEquals(Arrays.asList(2, 3), page(0));
        assertEquals(Arrays.asList(4, 5), page(1));

        // Left and shown again, so its view is made again on the same fragment.
        Fragment pages = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        activity.getSupportFragmentManager().beginTransaction().detach(pages).commit();
        idle();
        activity.getSupportFragmentManager().beginTransaction().attach(pages).commit();
        idle();
        assertEquals(2, pager().getAdapter().getCount());

        View detail = open(0, 0);
        assertEquals("Opening: the tourism ahead", text(detail, R.id.lblFichaConferenciaNombre));
        ListView speakers = (ListView) detail.findViewById(R.id.lvPonentes);
        assertEquals(1, speakers.getAdapter().getCount());
        assertEquals("Laura Martínez Vidal", text(speakers.getAdapter().getView(0, null, speakers), R.id.lblPonenteNombre));

        // Rebuilt by the system (rotation, restart), the screen shows the same conference.
        View again = rebuilt(activity, activity.getSupportFragmentManager().findFragmentById(R.id.container)).getView();
        assertEquals("Opening: the tourism ahead", text(again, R.id.lblFichaConferenciaNombre));
    }

    @Test
    public void eventsFallOnTheirUtcDayTypesMakePagesAndSearchTakesQuotes() throws Exception {
        Config.TIENE_FILTRO_CONFERENCIAS = true;
        // Event 3 starts in the first day's last minute and event 4 at the second day's first
        // instant, so splitting days in any other zone would move one of them.
        evento(3).put("FechaInicio", date(1524700740000L)).put("Nombre", "L'hotel sostenible");  // 25 Apr 23:59 UTC
        evento(4).put("FechaInicio", date(1524700800000L));                                     // 26 Apr 00:00 UTC
        openConferences();
        assertEquals(Arrays.asList(4, 5), page(1));
        assertEquals(Arrays.asList(2, 3), page(0));

        SearchView search = (SearchView) menu().findItem(R.id.conferencias_action_search).getActionView();
        // A lower-case query with a quote against "L'hotel sostenible": the match ignores case,
        // the quote does not break the search, and only event 3 stays on the first day.
        search.setQuery("l'hotel", false);
        assertEquals(Arrays.asList(3), page(0));

        // Switches the pager from days to types; the first title is MESA REDONDA, which holds only
        // event 3.
        menu().performIdentifierAction(R.id.conferencias_vp_tipo, 0);
        idle();
        assertEquals("MESA REDONDA", pager().getAdapter().getPageTitle(0));
        assertEquals(Arrays.asList(3), page(0));
        assertEquals(Arrays.asList(2, 4, 5), page(1));
        assertEquals(activity.getString(R.string.por_tipo), menu().findItem(R.id.conferencias_vp_tipo).getTitle().toString());
        // A second tap returns to days, where the second page again lists 4 and 5.
        menu().performIdentifierAction(R.id.conferencias_vp_tipo, 0);
        idle();
        assertEquals(Arrays.asList(4, 5), page(1));
    }

    @Test
    public void aRatingInsideItsWindowReachesTheServerAndIsShownOnReturn() throws Exception {
        openConferences();
        View detail = open(0, 0);
        ((RatingBar) detail.findViewById(R.id.rtbConferencia)).setRating(4);
        View send = detail.findViewById(R.id.btnEnviaValoracionConferencia);

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the send stops before any request, and the toast is shown at
        // once, so no waitFor is needed.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        send.performClick();
        assertTrue(toasted(R.string.internet_requerido));
        shadowOf(connectivity).setActiveNetworkInfo(online);

        // The server no longer knows the event: it answers "error...".
        JSONObject row = (JSONObject) server.table("Evento").remove(1);
        send.performClick();
        waitFor(() -> toasted(R.string.error_envio));
        DatabaseHelper db = new DatabaseHelper(activity);
        assertEquals(0, db.queryColumn(Integer.class, "select count(*) from valoracionevento").get(0).intValue());

        // put appends, so the row returns at the end of the array and evento(2) would no longer
        // reach it by index.
        server.table("Evento").put(row);
        send.performClick();
        waitFor(() -> toasted(R.string.envio_correcto));
        // The rejected send and this one reached the server; the offline tap sent nothing.
        assertEquals(2, server.received("EnviaValoracion").size());
        assertEquals("2", server.table("valoraciones").getJSONObject(0).getString("idRegistro"));
        assertEquals("4", server.table("valoraciones").getJSONObject(0).getString("valor"));

        back();
        assertEquals(4f, ((RatingBar) open(0, 0).findViewById(R.id.rtbConferencia)).getRating(), 0f);
    }

    @Test
    public void ratingWindowOpensAndClosesOnTheEventClock() throws Exception {
        // The event clock runs one hour ahead of the device clock for all windows below.
        Config.GMT_OFFSET = HOUR;
        long now = System.currentTimeMillis();
        // Event 3 (first page, second row) opens in two hours on the device clock, still one hour
        // away on the event clock, so it shows the opening notice and no send button.
        evento(3).put("ValoracionInicio", date(now + 2 * HOUR)).put("ValoracionFin", date(now + 5 * HOUR));
        // Event 4 opens in half an hour on the device clock, which was half an hour ago on the
        // event clock, so it can be rated now.
        evento(4).put("TieneValoracion", true).put("ValoracionInicio", date(now + HOUR / 2)).put("ValoracionFin", date(now + 5 * HOUR));
        // Event 5 closed half an hour ago on the event clock. The closed screen shows the mean
        // 3.46, which the bar draws as 3.5, the nearest half star.
        evento(5).put("TieneValoracion", true).put("ValoracionFin", date(now + HOUR / 2)).put("ValoracionMedia", 3.46);
        openConferences();

        View before = open(0, 1);
        assertTrue(text(before, R.id.lblValoraConferencia).startsWith(activity.getString(R.string.valoracion_fecha_inicio)));
        assertEquals(View.GONE, before.findViewById(R.id.btnEnviaValoracionConferencia).getVisibility());
        back();

        View inside = open(1, 0);
        assertEquals(View.VISIBLE, inside.findViewById(R.id.btnEnviaValoracionConferencia).getVisibility());
        back();

        View after = open(1, 1);
        assertEquals(activity.getString(R.string.valoracion_media), text(after, R.id.lblValoraConferencia));
        assertEquals(3.5f, ((RatingBar) after.findViewById(R.id.rtbConferencia)).getRating(), 0.001f);
        assertEquals(View.GONE, after.findViewById(R.id.btnEnviaValoracionConferencia).getVisibility());
    }

    @Test
    public void commentQuestionnaireAgendaAndPlanFromTheConference() throws Exception {
        Config.TIENE_BOTON_PLANO_CONFERENCIAS = true;
        long now = System.currentTimeMillis();
        // Comments on event 2 open half an hour ahead and its questionnaire closed half an hour
        // ago, both on the device clock.
        evento(2).put("ComentariosInicio", date(now + HOUR / 2)).put("CuestionarioFin", date(now - HOUR / 2));
        openConferences();
        View detail = open(0, 0);

        // The first opening shows an explanation; ticking its box before accepting keeps it from
        // returning, which is checked at the end.
        Dialog explanation = ShadowDialog.getLatestDialog();
        assertTrue(explanation.isShowing());
        ((CheckBox) explanation.findViewById(R.id.chkExplicaConferenciasNoMostrar)).setChecked(true);
        explanation.findViewById(R.id.btnDialogoExplicaConferenciasAceptar).performClick();

        // Comments open half an hour from now on the device clock, and are open on an event clock an hour ahead.
        Config.GMT_OFFSET = 0;
        menu().performIdentifierAction(R.id.FichaConferenciaComentario, 0);
        assertTrue(toasted(R.string.comentarios_disponibles_hora));
        Config.GMT_OFFSET = HOUR;
        menu().performIdentifierAction(R.id.FichaConferenciaComentario, 0);
        Dialog comment = ShadowDialog.getLatestDialog();
        assertTrue(comment instanceof ComentarioDialog);
        comment.findViewById(R.id.btnDialogoComentarioEnviar).performClick();
        // An empty comment is refused with a toast, and the dialog stays open.
        assertTrue(toasted(R.string.dlg_comentario_vacio));
        ((EditText) comment.findViewById(R.id.txtDialogoComentario)).setText("Muy útil, gracias & hasta pronto");
        comment.findViewById(R.id.btnDialogoComentarioEnviar).performClick();
        // Sending is asynchronous; the dialog closes once the server has answered.
        waitFor(() -> !comment.isShowing());
        assertTrue(toasted(R.string.envio_correcto));
        assertEquals(1, server.received("EnviaComentario").size());
        // The accented letters and the ampersand reach the server unchanged.
        assertEquals("Muy útil, gracias & hasta pronto", server.table("comentarios").getJSONObject(0).getString("comentario"));

        // The questionnaire closed half an hour ago on the device clock, and is open on an event clock an hour behind.
        Config.GMT_OFFSET = 0;
        menu().performIdentifierAction(R.id.FichaConferenciaVotacion, 0);
        assertTrue(toasted(R.string.votaciones_disponibles_hora));
        Config.GMT_OFFSET = -HOUR;
        menu().performIdentifierAction(R.id.FichaConferenciaVotacion, 0);
        idle();
        Fragment questionnaire = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(Config.app.URLVotacion, shadowOf((WebView) questionnaire.getView().findViewById(R.id.webVotacion)).getLastLoadedUrl());
        back();

        CheckBox agenda = (CheckBox) detail.findViewById(R.id.chkFichaConferenciaAgendado);
        agenda.performClick();
        // Accepting stores the conference in miagenda under its event id.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogoAceptar).performClick();
        DatabaseHelper db = new DatabaseHelper(activity);
        assertEquals(1, db.queryColumn(Integer.class, "select count(*) from miagenda where idevent=2").get(0).intValue());

        menu().performIdentifierAction(R.id.FichaConferenciaPlano, 0);
        idle();
        // The plan opens with the conference's room selected.
        assertEquals("Auditorio", ((PlanoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).planoView.nombreSeleccionado);
        back();
        // The first back leaves the plan; this one leaves the detail for the pages.
        back();

        // Reopened: no explanation again, and it is in my agenda.
        int dialogs = ShadowDialog.getShownDialogs().size();
        assertTrue(((CheckBox) open(0, 0).findViewById(R.id.chkFichaConferenciaAgendado)).isChecked());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }
}
