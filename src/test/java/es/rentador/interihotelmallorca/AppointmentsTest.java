package es.rentador.interihotelmallorca;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import es.rentador.interihotelmallorca.model.Cita;
import es.rentador.interihotelmallorca.model.DatabaseHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J6 appointments with exhibitors (Config.AGENDA_EXPOSITORES). */
public class AppointmentsTest extends AppTest {
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /** The event moved to two days starting the day after tomorrow at 10:00 UTC, so its slots lie ahead. */
    private static void eventAhead() {
        long start = (System.currentTimeMillis() / DAY + 2) * DAY + 10 * 60 * 60 * 1000L;
        Config.FECHA_EVENTO = new Date(start);
        Config.FECHA_EVENTO_FIN = new Date(start + DAY + 9 * 60 * 60 * 1000L);
    }

    private MainActivity startWithExhibitor(int id) throws Exception {
        Config.AGENDA_EXPOSITORES = true;
        MainActivity activity = startMain();
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra(Config.PACKAGE + ".idexpositor", id);
        activity.onNewIntent(intent);
        idle();
        return activity;
    }

    @Test
    public void linkTheAccreditationThenRequestASlotThatShowsPendingInMyAgenda() throws Exception {
        eventAhead();
        final MainActivity activity = startWithExhibitor(1);
        final CheckBox box = (CheckBox) activity.findViewById(R.id.chkExpositorFichaAgendado);
        box.performClick();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        final Dialog link = ShadowDialog.getLatestDialog();
        assertTrue(link instanceof ExhibitorLinkDialog);
        ((EditText) link.findViewById(R.id.txtDialogoAcreditacionCodigo)).setText("RC-1001");
        ((EditText) link.findViewById(R.id.txtDialogoAcreditacionEmail)).setText("visitante@example.com");
        link.findViewById(R.id.btnDialogoAcreditacionAceptar).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AppointmentDialog;
            }
        });
        assertEquals("RC-1001", Config.rentadorCode);

        final Dialog request = ShadowDialog.getLatestDialog();
        ((EditText) request.findViewById(R.id.txtDialogoAgendaNotas)).setText("Demostración del sistema de reservas");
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
        assertEquals(activity.getString(R.string.pendiente), estado.getText().toString());
    }
}
