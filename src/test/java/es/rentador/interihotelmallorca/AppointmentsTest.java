/*
 * Drives appointments with exhibitors end to end against the event server. The tests cover linking
 * an accreditation and then requesting a slot, opening My agenda from an idcita extra, refusing
 * bad requests, and building slots. Tests that need future slots call eventAhead, and every test
 * runs with GMT as the default zone, restored afterwards. Server state is set through server.table
 * and checked through server.received; local state is checked through DatabaseHelper queries.
 */
package es.rentador.interihotelmallorca;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import es.rentador.interihotelmallorca.model.Cita;
import es.rentador.interihotelmallorca.model.DatabaseHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Appointments with exhibitors (Config.AGENDA_EXPOSITORES). */
public class AppointmentsTest extends AppTest {
    /**
     * Milliseconds in a day, computed in long arithmetic so the product does not overflow.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private TimeZone zone;

    /** Slots are worked out on the device's clock and labelled in GMT; the tests run on a GMT device. */
    @Before
    public void onGmt() {
        zone = TimeZone.getDefault();
        // TimeZone.setDefault affects the whole JVM, so the zone is restored after each test, or
        // later tests would keep running on GMT.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
    }

    @After
    public void backToTheMachinesZone() {
        TimeZone.setDefault(zone);
    }

    /** The event moved to two days starting the day after tomorrow at 10:00 UTC, so its slots lie ahead. */
    private static void eventAhead() {
        // Integer division floors the current time to midnight UTC; e.g. at 15:00 on day N the
        // start is day N+2 at 10:00, and the end is one day and nine hours later, day N+3 at
        // 19:00.
        long start = (System.currentTimeMillis() / DAY + 2) * DAY + 10 * 60 * 60 * 1000L;
        Config.FECHA_EVENTO = new Date(start);
        Config.FECHA_EVENTO_FIN = new Date(start + DAY + 9 * 60 * 60 * 1000L);
    }

    private MainActivity startWithExhibitor(int id) throws Exception {
        // Enabled before the activity is built, so its screens start with appointments turned on.
        Config.AGENDA_EXPOSITORES = true;
        MainActivity activity = startMain();
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra(Config.PACKAGE + ".idexpositor", id);
        // Delivers the idexpositor extra to the running activity, as a new intent does; idle then
        // runs the posted fragment change.
        activity.onNewIntent(intent);
        idle();
        return activity;
    }

    @Test
    public void linkTheAccreditationThenRequestASlotThatShowsPendingInMyAgenda() throws Exception {
        eventAhead();
        final MainActivity activity = startWithExhibitor(1);
        final CheckBox box = (CheckBox) activity.findViewById(R.id.chkExpositorFichaAgendado);
        // With no accreditation linked, ticking the box first offers to link one, and the positive
        // button opens the link dialog.
        box.performClick();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        final Dialog link = ShadowDialog.getLatestDialog();
        assertTrue(link instanceof ExhibitorLinkDialog);
        ((EditText) link.findViewById(R.id.txtDialogoAcreditacionCodigo)).setText("RC-1002");
        ((EditText) link.findViewById(R.id.txtDialogoAcreditacionEmail)).setText("visitante@example.com");
        // RC-1002 must be rejected: the toast appears, the dialog stays open and rentadorCode
        // stays empty.
        link.findViewById(R.id.btnDialogoAcreditacionAceptar).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getString(R.string.dlg_codigo_no_valido).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(link.isShowing());
        assertEquals("", Config.rentadorCode);
        ((EditText) link.findViewById(R.id.txtDialogoAcreditacionCodigo)).setText("RC-1001");
        // The valid code is saved in preferences, and the flow goes straight on to the slot
        // request dialog.
        link.findViewById(R.id.btnDialogoAcreditacionAceptar).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AppointmentDialog;
            }
        });
        assertEquals("RC-1001", activity.getSharedPreferences(Config.PACKAGE, Context.MODE_PRIVATE).getString("RentadorCode", ""));

        final Dialog request = ShadowDialog.getLatestDialog();
        ((EditText) request.findViewById(R.id.txtDialogoAgendaNotas)).setText("Demostración del sistema de reservas");
        // After the request is accepted, the box is ticked, one PideCita call is recorded for
        // account 1, and the saved Cita starts at the horainicio that was sent.
        request.findViewById(R.id.btnDialogoAgendaAceptar).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !request.isShowing();
            }
        });
        assertTrue(box.isChecked());
        Map<String, String> asked = server.received("PideCita").get(0);
        assertEquals("1", asked.get("idcuenta"));
        List<Cita> saved = new DatabaseHelper(activity).queryList(Cita.class, "", "");
        assertEquals(1, saved.size());
        assertEquals(Long.parseLong(asked.get("horainicio")), saved.get(0).Inicio.getTime());

        openOption(activity, "MiAgenda");
        Fragment agenda = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(agenda instanceof AgendaItemFragment);
        ListView list = (ListView) agenda.getView().findViewById(R.id.lvAgendaExpositores);
        assertEquals(1, list.getAdapter().getCount());
        TextView estado = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.lblAgendaExpositoresEstado);
        // A new request is listed as pending in My agenda.
        assertEquals(activity.getString(R.string.pendiente), estado.getText().toString());
    }

    @Test
    public void idcitaOpensMyAgendaOnTheAppointmentsDayBlinkingAndATapOpensTheExhibitor() throws Exception {
        Config.AGENDA_EXPOSITORES = true;
        // Cita 7 falls on day one, and citas 8 and 9 on day two, an hour apart. Opening idcita 9
        // must show two day pages, select page 1 and list 8 then 9, with only 9 blinking.
        long second = Config.FECHA_EVENTO.getTime() + DAY;
        server.table("Cita").put(cita(7, 2, Config.FECHA_EVENTO.getTime(), 1));
        server.table("Cita").put(cita(8, 3, second, 1));
        server.table("Cita").put(cita(9, 4, second + 3600000, 2));
        // Credentials are put in Config and cargaEntidades runs before startMain, so the app
        // starts with them already set.
        Config.rentadorCode = "RC-1001";
        Config.email = "visitante@example.com";
        Config.cargaEntidades(RuntimeEnvironment.getApplication());
        MainActivity activity = startMain();

        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra(Config.PACKAGE + ".idcita", 9);
        activity.onNewIntent(intent);
        idle();

        AgendaItemFragment agenda = (AgendaItemFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        ViewPager pager = agenda.viewPager;
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, 1);
        ListView list = (ListView) page.getView().findViewById(R.id.lvAgendaExpositores);
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 (cita 8) has no animation and row 1 (cita 9) has one; state 2 is shown as
        // rejected.
        assertNull(list.getAdapter().getView(0, null, list).findViewById(R.id.lblAgendaExpositoresHorario).getAnimation());
        View row = list.getAdapter().getView(1, null, list);
        assertNotNull(row.findViewById(R.id.lblAgendaExpositoresHorario).getAnimation());
        assertEquals(activity.getString(R.string.rechazada), ((TextView) row.findViewById(R.id.lblAgendaExpositoresEstado)).getText().toString());
        // The pager and its tab strip must both have a plain colour background.
        assertTrue(pager.getBackground() instanceof ColorDrawable);
        assertTrue(agenda.getView().findViewById(R.id.pager_tab_stripAgenda).getBackground() instanceof ColorDrawable);

        assertEquals(activity.getString(R.string.opcion_mi_agenda), activity.getSupportActionBar().getTitle());
        SearchView search = ExpositoresTest.searchView(activity, R.id.conferencias_action_search);
        // The search matches an appointment's notes as well as the exhibitor's name: "cita 8"
        // finds exhibitor 3's row, "tramuntana" finds exhibitor 4's, and one name is shown in
        // bold.
        search.setQuery("cita 8", false);
        assertEquals(Arrays.asList("Sabores de Mallorca"), ExpositoresTest.texts(list, R.id.lblAgendaExpositoresNombreExpositor));
        search.setQuery("tramuntana", false);
        assertEquals(Arrays.asList("Viajes Tramuntana"), ExpositoresTest.texts(list, R.id.lblAgendaExpositoresNombreExpositor));
        assertEquals(1, ExpositoresTest.bold(list, R.id.lblAgendaExpositoresNombreExpositor));

        // After the tramuntana filter only cita 9 is left at position 0, so the click opens its
        // exhibitor and the title changes to match.
        list.performItemClick(row, 0, 0);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ExpositorViewPagerFragment);
        assertEquals("Viajes Tramuntana", activity.getSupportActionBar().getTitle());
    }

    /**
     * Builds a Cita as the server sends it: times in /Date(ms)/ form, a 30-minute length (1800000
     * ms) and notes ending in the id, which the search test relies on.
     */
    private static JSONObject cita(int id, int expositor, long inicio, int estado) throws Exception {
        return new JSONObject().put("IdCita", id).put("IdCuentaDestino", expositor).put("Inicio", "/Date(" + inicio + ")/")
                .put("Fin", "/Date(" + (inicio + 1800000) + ")/").put("Estado", estado).put("Notas", "Notas de la cita " + id)
                .put("NotasComunicacion", "").put("xeriacode", "RC-1001");
    }

    @Test
    public void requestRefusesAPastSlotShortNotesAndAServerError() throws Exception {
        Config.rentadorCode = "RC-1001";
        Config.email = "visitante@example.com";
        final MainActivity activity = startWithExhibitor(1);
        CheckBox box = (CheckBox) activity.findViewById(R.id.chkExpositorFichaAgendado);
        // Before eventAhead the event's slots lie in the past, so Accept is refused with
        // fecha_menor_ahora, and cancelling leaves the box unticked.
        box.performClick();
        Dialog request = ShadowDialog.getLatestDialog();
        ((EditText) request.findViewById(R.id.txtDialogoAgendaNotas)).setText("Demostración del sistema de reservas");
        request.findViewById(R.id.btnDialogoAgendaAceptar).performClick();
        assertEquals(activity.getString(R.string.fecha_menor_ahora), ShadowToast.getTextOfLatestToast());
        request.cancel();
        idle();
        assertFalse(box.isChecked());

        eventAhead();
        box.performClick();
        request = ShadowDialog.getLatestDialog();
        EditText notes = (EditText) request.findViewById(R.id.txtDialogoAgendaNotas);
        // Notes are trimmed before the length check: "  Reunión   " becomes 7 characters, under
        // the minimum of 10, so nothing is sent.
        notes.setText("  Reunión   ");
        request.findViewById(R.id.btnDialogoAgendaAceptar).performClick();
        assertEquals(activity.getString(R.string.introduzca_n_caracteres, 10), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.received("PideCita").size());

        // With the accreditation's email changed on the server, the request fails: the error toast
        // shows, the dialog and its button stay usable, and no Cita is saved.
        server.table("acreditaciones").getJSONObject(0).put("email", "otra@example.com");
        notes.setText("Demostración del sistema de reservas");
        final View accept = request.findViewById(R.id.btnDialogoAgendaAceptar);
        accept.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getString(R.string.error_peticion_cita).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(request.isShowing());
        assertTrue(accept.isEnabled());
        assertEquals(0, new DatabaseHelper(activity).queryList(Cita.class, "", "").size());
    }

    @Test
    public void slotsFollowTheIntervalEndEarlierOnTheLastDayAndAreColouredByState() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Config.FECHA_EVENTO_FIN = utc("2018-04-26 12:00");
        // buildSlots is called directly, without showing the dialog; FECHA_EVENTO_FIN is set first
        // because it bounds the last day.
        AppointmentDialog dialog = new AppointmentDialog(context, 1);
        Date desde = utc("2018-04-25 09:00"), hasta = utc("2018-04-26 18:00");
        List<Cita> citas = new ArrayList<Cita>();
        for (int estado = 0; estado < 3; estado++) {
            Cita cita = new Cita();
            // Three appointments 90 minutes apart, with states 0, 1 and 2 at 10:30, 12:00 and
            // 13:30.
            cita.Inicio = new Date(utc("2018-04-25 10:30").getTime() + estado * 90 * 60000L);
            cita.Estado = estado;
            citas.add(cita);
        }

        // First day with a 90-minute interval: six slots from 09:00 to 16:30, the last one ending
        // at hasta's 18:00.
        List<AppointmentDialog.TimeSlot> first = dialog.buildSlots(utc("2018-04-25 10:00"), citas, desde, hasta, 90);
        assertEquals(Arrays.asList("09:00", "10:30", "12:00", "13:30", "15:00", "16:30"), times(first));
        // Expected colours of the first four slots, index for index: 09:00 has no appointment, and
        // 10:30, 12:00 and 13:30 hold states 0, 1 and 2.
        int[] colours = {R.color.CitaAceptada, R.color.CitaPendiente, R.color.CitaRechazada, R.color.CitaAceptada};
        for (int i = 0; i < colours.length; i++) {
            assertEquals(context.getResources().getColor(colours[i]), first.get(i).color);
        }
        // Last day with no appointments and a 60-minute interval: the slots stop at 11:00, the
        // last one that ends by FECHA_EVENTO_FIN at 12:00.
        List<AppointmentDialog.TimeSlot> last = dialog.buildSlots(utc("2018-04-26 10:00"), new ArrayList<Cita>(), desde, hasta, 60);
        assertEquals(Arrays.asList("09:00", "10:00", "11:00"), times(last));
    }

    private static Date utc(String time) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Parsed in UTC so the fixtures do not depend on the default zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(time);
    }

    private static List<String> times(List<AppointmentDialog.TimeSlot> slots) {
        List<String> times = new ArrayList<String>();
        for (AppointmentDialog.TimeSlot slot : slots) {
            times.add(slot.time);
        }
        return times;
    }
}
