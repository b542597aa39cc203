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
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J7: conferences by day or type, their detail, rating, comment, questionnaire, agenda and plan. */
public class ConferenciasTest extends AppTest {
    private static final long HOUR = 3600000L;

    /** The event's days in UTC, so that the pages do not move with the machine's time zone. */
    private void eventDaysInUtc() {
        Config.FECHA_EVENTO = new Date(1524650400000L);      // 25 Apr 2018 10:00 UTC
        Config.FECHA_EVENTO_FIN = new Date(1524769200000L);  // 26 Apr 2018 19:00 UTC
    }

    private JSONObject evento(int id) throws Exception {
        return server.table("Evento").getJSONObject(id - 1);
    }

    private static String date(long ms) {
        return "/Date(" + ms + ")/";
    }

    private ViewPager pager(MainActivity activity) {
        return (ViewPager) activity.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.pagerConferencias);
    }

    private ListView page(MainActivity activity, int position) {
        ViewPager pager = pager(activity);
        pager.setCurrentItem(position);
        idle();
        Fragment page = (Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, position);
        return (ListView) page.getView().findViewById(R.id.lvConferencias);
    }

    private static List<Integer> ids(ListView list) {
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((Evento) list.getAdapter().getItem(i)).IdEvent);
        }
        return ids;
    }

    /** Taps the row of that page and returns the conference screen it opens. */
    private View open(MainActivity activity, int position, int row) {
        shadowOf(page(activity, position)).performItemClick(row);
        idle();
        Fragment detail = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(detail instanceof ConferenciaFragment);
        return detail.getView();
    }

    private static Menu menu(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void conferencesShowOnePagePerDayAndOpenWithTheirSpeakers() throws Exception {
        eventDaysInUtc();
        MainActivity activity = startMain();
        openOption(activity, activity.getString(R.string.opcion_conferencias));

        assertEquals(2, pager(activity).getAdapter().getCount());
        assertEquals(Arrays.asList(2, 3), ids(page(activity, 0)));
        assertEquals(Arrays.asList(4, 5), ids(page(activity, 1)));

        View detail = open(activity, 0, 0);
        assertEquals("Opening: the tourism ahead", ((TextView) detail.findViewById(R.id.lblFichaConferenciaNombre)).getText().toString());
        ListView speakers = (ListView) detail.findViewById(R.id.lvPonentes);
        assertEquals(1, speakers.getAdapter().getCount());
        assertEquals("Laura Martínez Vidal", ((TextView) speakers.getAdapter().getView(0, null, speakers).findViewById(R.id.lblPonenteNombre)).getText().toString());
    }

    @Test
    public void eventsFallOnTheirUtcDayTypesMakePagesAndSearchTakesQuotes() throws Exception {
        eventDaysInUtc();
        Config.TIENE_FILTRO_CONFERENCIAS = true;
        evento(3).put("FechaInicio", date(1524700740000L)).put("Nombre", "L'hotel sostenible");  // 25 Apr 23:59 UTC
        evento(4).put("FechaInicio", date(1524700800000L));                                     // 26 Apr 00:00 UTC
        MainActivity activity = startMain();
        openOption(activity, activity.getString(R.string.opcion_conferencias));

        assertEquals(Arrays.asList(2, 3), ids(page(activity, 0)));
        assertEquals(Arrays.asList(4, 5), ids(page(activity, 1)));

        ListView first = page(activity, 0);
        SearchView search = (SearchView) menu(activity).findItem(R.id.conferencias_action_search).getActionView();
        search.setQuery("l'hotel", false);
        assertEquals(Arrays.asList(3), ids(first));
        search.setQuery("", false);
        assertEquals(Arrays.asList(2, 3), ids(first));

        menu(activity).performIdentifierAction(R.id.conferencias_vp_tipo, 0);
        idle();
        assertEquals("MESA REDONDA", pager(activity).getAdapter().getPageTitle(0));
        assertEquals(Arrays.asList(3), ids(page(activity, 0)));
        assertEquals(Arrays.asList(2, 4, 5), ids(page(activity, 1)));
        assertEquals(activity.getString(R.string.por_tipo), menu(activity).findItem(R.id.conferencias_vp_tipo).getTitle().toString());

        menu(activity).performIdentifierAction(R.id.conferencias_vp_tipo, 0);
        idle();
        assertEquals(Arrays.asList(4, 5), ids(page(activity, 1)));
    }

    @Test
    public void aRatingInsideItsWindowReachesTheServerAndIsShownOnReturn() throws Exception {
        final MainActivity activity = startMain();
        openOption(activity, activity.getString(R.string.opcion_conferencias));
        View detail = open(activity, 0, 0);
        ((RatingBar) detail.findViewById(R.id.rtbConferencia)).setRating(4);
        View send = detail.findViewById(R.id.btnEnviaValoracionConferencia);

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        send.performClick();
        assertEquals(activity.getString(R.string.internet_requerido), toast());
        shadowOf(connectivity).setActiveNetworkInfo(online);

        // The server no longer knows the event: it answers "error...".
        JSONObject row = (JSONObject) server.table("Evento").remove(1);
        send.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getString(R.string.error_envio).equals(toast());
            }
        });
        DatabaseHelper db = new DatabaseHelper(activity);
        assertEquals(0, db.queryColumn(Integer.class, "select count(*) from valoracionevento").get(0).intValue());

        server.table("Evento").put(row);
        send.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getString(R.string.envio_correcto).equals(toast());
            }
        });
        assertEquals(2, server.received("EnviaValoracion").size());
        assertEquals("4", server.table("valoraciones").getJSONObject(0).getString("valor"));
        assertEquals("2", server.table("valoraciones").getJSONObject(0).getString("idRegistro"));

        activity.onBackPressed();
        idle();
        detail = open(activity, 0, 0);
        assertEquals(4f, ((RatingBar) detail.findViewById(R.id.rtbConferencia)).getRating(), 0f);
    }

    @Test
    public void ratingWindowOpensAndClosesOnTheEventClock() throws Exception {
        Config.GMT_OFFSET = HOUR;
        long now = System.currentTimeMillis();
        evento(3).put("ValoracionInicio", date(now + 2 * HOUR)).put("ValoracionFin", date(now + 5 * HOUR));
        evento(4).put("TieneValoracion", true).put("ValoracionInicio", date(now + HOUR / 2)).put("ValoracionFin", date(now + 5 * HOUR));
        evento(5).put("TieneValoracion", true).put("ValoracionFin", date(now + HOUR / 2)).put("ValoracionMedia", 3.46);
        eventDaysInUtc();
        MainActivity activity = startMain();
        openOption(activity, activity.getString(R.string.opcion_conferencias));

        View before = open(activity, 0, 1);
        assertTrue(((TextView) before.findViewById(R.id.lblValoraConferencia)).getText().toString().startsWith(activity.getString(R.string.valoracion_fecha_inicio)));
        assertTrue(((RatingBar) before.findViewById(R.id.rtbConferencia)).isIndicator());
        assertEquals(View.GONE, before.findViewById(R.id.btnEnviaValoracionConferencia).getVisibility());
        activity.onBackPressed();
        idle();

        View inside = open(activity, 1, 0);
        assertFalse(((RatingBar) inside.findViewById(R.id.rtbConferencia)).isIndicator());
        assertEquals(View.VISIBLE, inside.findViewById(R.id.btnEnviaValoracionConferencia).getVisibility());
        activity.onBackPressed();
        idle();

        View after = open(activity, 1, 1);
        assertEquals(activity.getString(R.string.valoracion_media), ((TextView) after.findViewById(R.id.lblValoraConferencia)).getText().toString());
        assertEquals(3.5f, ((RatingBar) after.findViewById(R.id.rtbConferencia)).getRating(), 0.001f);
        assertEquals(View.GONE, after.findViewById(R.id.btnEnviaValoracionConferencia).getVisibility());
    }

    @Test
    public void commentQuestionnaireAgendaAndPlanFromTheConference() throws Exception {
        Config.TIENE_BOTON_PLANO_CONFERENCIAS = true;
        long now = System.currentTimeMillis();
        evento(2).put("ComentariosInicio", date(now + HOUR / 2)).put("CuestionarioFin", date(now - HOUR / 2));
        final MainActivity activity = startMain();
        openOption(activity, activity.getString(R.string.opcion_conferencias));
        View detail = open(activity, 0, 0);

        // The explanation shows until it is accepted with "don't show again".
        Dialog explanation = ShadowDialog.getLatestDialog();
        assertTrue(explanation.isShowing());
        ((CheckBox) explanation.findViewById(R.id.chkExplicaConferenciasNoMostrar)).setChecked(true);
        explanation.findViewById(R.id.btnDialogoExplicaConferenciasAceptar).performClick();

        // Comments open half an hour from now on the device clock, already open on the event clock.
        Config.GMT_OFFSET = 0;
        menu(activity).performIdentifierAction(R.id.FichaConferenciaComentario, 0);
        assertEquals(activity.getString(R.string.comentarios_disponibles_hora), toast());
        Config.GMT_OFFSET = HOUR;
        menu(activity).performIdentifierAction(R.id.FichaConferenciaComentario, 0);
        final Dialog comment = ShadowDialog.getLatestDialog();
        assertTrue(comment instanceof ComentarioDialog);
        comment.findViewById(R.id.btnDialogoComentarioEnviar).performClick();
        assertEquals(activity.getString(R.string.dlg_comentario_vacio), toast());
        ((EditText) comment.findViewById(R.id.txtDialogoComentario)).setText("Muy útil, gracias & hasta pronto");
        comment.findViewById(R.id.btnDialogoComentarioEnviar).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !comment.isShowing();
            }
        });
        assertEquals(activity.getString(R.string.envio_correcto), toast());
        assertEquals(1, server.received("EnviaComentario").size());
        assertEquals("Muy útil, gracias & hasta pronto", server.table("comentarios").getJSONObject(0).getString("comentario"));

        // The questionnaire closed half an hour ago on the device clock; on an event clock an hour behind it is open.
        Config.GMT_OFFSET = 0;
        menu(activity).performIdentifierAction(R.id.FichaConferenciaVotacion, 0);
        assertEquals(activity.getString(R.string.votaciones_disponibles_hora), toast());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ConferenciaFragment);
        Config.GMT_OFFSET = -HOUR;
        menu(activity).performIdentifierAction(R.id.FichaConferenciaVotacion, 0);
        idle();
        Fragment questionnaire = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(questionnaire instanceof VotacionFragment);
        assertEquals(Config.app.URLVotacion, shadowOf((WebView) questionnaire.getView().findViewById(R.id.webVotacion)).getLastLoadedUrl());
        activity.onBackPressed();
        idle();

        // My agenda: accepting the dialog keeps the conference, deleting drops it.
        CheckBox agenda = (CheckBox) detail.findViewById(R.id.chkFichaConferenciaAgendado);
        agenda.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogoAceptar).performClick();
        DatabaseHelper db = new DatabaseHelper(activity);
        assertEquals(1, db.queryColumn(Integer.class, "select count(*) from miagenda where idevent=2").get(0).intValue());
        assertTrue(agenda.isChecked());

        menu(activity).performIdentifierAction(R.id.FichaConferenciaPlano, 0);
        idle();
        Fragment plan = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals("Auditorio", ((PlanoFragment) plan).planoView.nombreSeleccionado);

        activity.onBackPressed();
        activity.onBackPressed();
        idle();
        int dialogs = ShadowDialog.getShownDialogs().size();
        open(activity, 0, 0);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertTrue(((CheckBox) activity.getSupportFragmentManager().findFragmentById(R.id.container).getView()
                .findViewById(R.id.chkFichaConferenciaAgendado)).isChecked());
    }
}
