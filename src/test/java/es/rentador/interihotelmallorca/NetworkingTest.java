/*
 * Tests the networking screens: login, the participant list with its filters and search,
 * conversations and the profile. startNetworking sets TIENE_NETWORKING and TIENE_PERFIL before the
 * main screen starts; the login helper taps an option, fills in the login screen that option
 * starts, waits for that screen to finish and taps the option again, returning the fragment then
 * shown in container. names reads each participant row's name label, and tests that send data read
 * server.received to see what reached the server, waiting wherever the reply comes back
 * asynchronously.
 */
package es.rentador.interihotelmallorca;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.Spinner;
import android.widget.TextView;

import es.rentador.interihotelmallorca.model.networking.Valores;
import es.rentador.interihotelmallorca.networking.ConversationFragment;
import es.rentador.interihotelmallorca.networking.ConversationsActivity;
import es.rentador.interihotelmallorca.networking.LoginActivity;
import es.rentador.interihotelmallorca.networking.ParticipantListFragment;
import es.rentador.interihotelmallorca.networking.ProfileFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Networking (Config.TIENE_NETWORKING, TIENE_PERFIL). */
public class NetworkingTest extends AppTest {

    private MainActivity startNetworking() throws Exception {
        // Both flags are set before startMain, so the first start already has the networking
        // options.
        Config.TIENE_NETWORKING = true;
        Config.TIENE_PERFIL = true;
        return startMain();
    }

    /** Types the credentials into the login screen and taps the button. */
    private static LoginActivity login(Intent intent, String email, String password) {
        // A null intent, as in the empty-field test, builds the login screen without a starting
        // intent.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.txtLoginEmail)).setText(email);
        ((EditText) login.findViewById(R.id.txtLoginPassword)).setText(password);
        login.findViewById(R.id.btnLoginAcceder).performClick();
        return login;
    }

    /** Opens the option, logs in as Ana on the login screen it asks for, and opens the option again. */
    private Fragment loginAsAna(MainActivity activity, String option) throws Exception {
        // With nobody logged in the first tap starts LoginActivity, whose intent is handed on to
        // the login screen.
        openOption(activity, option);
        final LoginActivity login = login(shadowOf(activity).getNextStartedActivity(), "ana@example.com", "ana2018");
        // The login screen finishes only after the server's reply, so the wait ends once login has
        // gone through.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        // Tapped again after login, the option shows its fragment, which is returned.
        openOption(activity, option);
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // One new row view per adapter position, with no view to reuse.
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.lblParticipanteNombre)).getText().toString());
        }
        return names;
    }

    @Test
    public void participantsAskForLoginThenListEveryone() throws Exception {
        MainActivity activity = startNetworking();
        Fragment participants = loginAsAna(activity, "Participantes");
        // The first tap leaves a need_login toast; after login the profile id 11 and the e-mail
        // are stored in Config and in the preferences.
        assertEquals(activity.getString(R.string.need_login), ShadowToast.getTextOfLatestToast());
        assertEquals(11, Config.ID_PERFIL_NETWORKING);
        assertEquals("ana@example.com", activity.getSharedPreferences(Config.PACKAGE, Context.MODE_PRIVATE).getString("Email", ""));
        ListView list = (ListView) participants.getView().findViewById(R.id.lvParticipantes);
        assertEquals(Arrays.asList("Ana García", "Bruno Serra", "Carla Vidal"), names(list));
        // The adapter is also a SectionIndexer: positions 0 and 2 map to sections 0 and 2.
        SectionIndexer index = (SectionIndexer) list.getAdapter();
        assertEquals(0, index.getSectionForPosition(0));
        assertEquals(2, index.getSectionForPosition(2));
    }

    @Test
    public void conversationShowsTheMessagesAndSendsOne() throws Exception {
        final MainActivity activity = startNetworking();
        Fragment participants = loginAsAna(activity, "Participantes");
        ListView list = (ListView) participants.getView().findViewById(R.id.lvParticipantes);
        // The conversation button of the row at position 1 opens the conversation with that
        // participant, whose id 2 the send below carries.
        list.getAdapter().getView(1, null, list).findViewById(R.id.btnParticipanteIRaConversacion).performClick();
        idle();
        final ConversationFragment conversation = (ConversationFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        final ListView messages = (ListView) conversation.getView().findViewById(R.id.lvConversacion);
        // Two stored messages; the second's author label shows the other participant's full name.
        assertEquals(2, messages.getAdapter().getCount());
        TextView author = (TextView) messages.getAdapter().getView(1, null, messages).findViewById(R.id.lblConversacionAutor);
        assertEquals("Bruno Serra", author.getText().toString());

        ((EditText) conversation.getView().findViewById(R.id.txtConversacionMensaje)).setText("Perfecto, nos vemos a las 12:00");
        // Sending is asynchronous: the list grows to three once the server has taken the message,
        // and the EnviaMensaje request carries the receiver id 2 and the text.
        conversation.getView().findViewById(R.id.btnConversacionEnviar).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return messages.getAdapter().getCount() == 3;
            }
        });
        Map<String, String> sent = server.received("EnviaMensaje").get(0);
        assertEquals("2", sent.get("id"));
        assertEquals("Perfecto, nos vemos a las 12:00", sent.get("mensaje"));
        TextView mine = (TextView) messages.getAdapter().getView(2, null, messages).findViewById(R.id.lblConversacionAutor);
        // The message just sent is labelled with netw_yo rather than with the sender's own name.
        assertEquals(activity.getString(R.string.netw_yo), mine.getText().toString());

        // A reply from participant 2 to 1 is added to the server's mensajes table with the current
        // time, so the next sync sees it as new.
        server.table("mensajes").put(new JSONObject().put("IdConversacion", 10).put("IdEmisor", 2).put("IdReceptor", 1)
                .put("Mensaje", "Hecho").put("Fecha", "/Date(" + System.currentTimeMillis() + ")/"));
        activity.refreshData();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The third DameConversaciones request belongs to this refresh; waiting also for
                // the spinner to hide means its reply has been stored.
                return server.received("DameConversaciones").size() == 3 && activity.progressSpinner.getVisibility() == View.GONE;
            }
        });
        // onNewIntent with idconversacionactiva set to 2, the id of the open conversation, reloads
        // it, and the list then shows the synced reply as a fourth message.
        Intent reply = new Intent(activity, MainActivity.class);
        reply.putExtra(Config.PACKAGE + ".idconversacionactiva", 2);
        activity.onNewIntent(reply);
        assertEquals(4, messages.getAdapter().getCount());
    }

    @Test
    public void conversationsListOpensOneInTheMainScreen() throws Exception {
        MainActivity activity = startNetworking();
        loginAsAna(activity, "Participantes");
        openOption(activity, "Conversaciones");
        // ConversationsActivity is built from the intent the option started and lists the single
        // conversation.
        ConversationsActivity conversations = Robolectric.buildActivity(ConversationsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView list = (ListView) conversations.findViewById(R.id.lvConversaciones);
        assertEquals(1, list.getAdapter().getCount());
        // Tapping the row starts an intent back to the main screen; handing it to onNewIntent and
        // idling must show a ConversationFragment with conversationId 2.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent open = shadowOf(conversations).getNextStartedActivity();
        activity.onNewIntent(open);
        idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof ConversationFragment);
        assertEquals(2, ((ConversationFragment) shown).conversationId);
    }

    @Test
    public void profileSendsNewInterests() throws Exception {
        final MainActivity activity = startNetworking();
        ProfileFragment profile = (ProfileFragment) loginAsAna(activity, "Perfil");
        // After login the latest toast is error_carga_perfil while the name label still shows the
        // user's name; the test expects both.
        assertEquals(activity.getString(R.string.error_carga_perfil), ShadowToast.getTextOfLatestToast());
        assertEquals("Ana García", ((TextView) profile.getView().findViewById(R.id.lblPerfilNombre)).getText().toString());
        ((EditText) profile.getView().findViewById(R.id.txtPerfilIntereses)).setText("Cadenas hoteleras y agencias");
        // Saving leaves the profile page once the server has accepted the change, and the new
        // interests are then in the server's first usuarios row.
        profile.getView().findViewById(R.id.btnPerfilGuardar).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ProfileFragment);
            }
        });
        assertEquals("Cadenas hoteleras y agencias", server.table("usuarios").getJSONObject(0).getString("DescripcionIntereses"));
    }

    @Test
    public void loginRefusesAnEmptyFieldAndAWrongPassword() throws Exception {
        // An empty password is refused on the device with netw_campos_obligatorios, and no login
        // request is sent.
        final LoginActivity login = login(null, "ana@example.com", "");
        assertEquals(login.getString(R.string.netw_campos_obligatorios), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.received("login").size());

        ((EditText) login.findViewById(R.id.txtLoginPassword)).setText("bruno2018");
        login.findViewById(R.id.btnLoginAcceder).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.getString(R.string.netw_login_incorrecto).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(login.isFinishing());
        assertTrue(login.findViewById(R.id.btnLoginAcceder).isEnabled());
        assertEquals(0, Config.ID_PERFIL_NETWORKING);
        assertEquals("", login.getSharedPreferences(Config.PACKAGE, Context.MODE_PRIVATE).getString("Password", ""));
    }

    @Test
    public void participantsCombineTheGroupAndAreaFiltersAndSearchEveryone() throws Exception {
        // TIENE_FILTRO_PARTICIPANTES shows the group labels above the list and an area spinner in
        // the toolbar.
        Config.TIENE_FILTRO_PARTICIPANTES = true;
        MainActivity activity = startNetworking();
        View screen = loginAsAna(activity, "Participantes").getView();
        ListView list = (ListView) screen.findViewById(R.id.lvParticipantes);
        // The CIM and SIMA labels are shown and FORO is hidden.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lblCIM).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.lblFORO).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lblSIMA).getVisibility());
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        Spinner areas = null;
        // The area spinner is found as a Spinner child of the toolbar; if there were several, the
        // last one would be kept.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof Spinner) {
                areas = (Spinner) toolbar.getChildAt(i);
            }
        }
        assertEquals(View.VISIBLE, areas.getVisibility());
        // Four entries, with position 0 clearing the area filter, as the call with 0 below shows.
        assertEquals(4, areas.getAdapter().getCount());

        // The filters combine: the SIMA group leaves two names, the Alimentación area then leaves
        // one, and tapping SIMA again turns the group filter off so the area alone leaves two.
        screen.findViewById(R.id.lblSIMA).performClick();
        assertEquals(Arrays.asList("Ana García", "Carla Vidal"), names(list));
        // The spinner position is taken as Alimentación's index in
        // LISTA_VALORES_AREAS_INTERES_IDIOMA, so the spinner's entries have to keep that list's
        // order.
        activity.onNavigationItemSelected(Valores.LISTA_VALORES_AREAS_INTERES_IDIOMA.indexOf("Alimentación"), 0);
        assertEquals(Arrays.asList("Carla Vidal"), names(list));
        screen.findViewById(R.id.lblSIMA).performClick();
        assertEquals(Arrays.asList("Bruno Serra", "Carla Vidal"), names(list));
        activity.onNavigationItemSelected(0, 0);
        assertEquals(3, list.getAdapter().getCount());

        // With both filters cleared, searching mallorca leaves one participant, whose company text
        // carries bold markup, as toHtml's b tag shows.
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.participantes_action_search).getActionView();
        search.setQuery("mallorca", false);
        assertEquals(Arrays.asList("Carla Vidal"), names(list));
        TextView empresa = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.lblParticipanteEmpresa);
        assertTrue(Html.toHtml((Spanned) empresa.getText()).contains("<b>"));
    }

    @Test
    public void profileUploadsANewPhotoAndStaysOnAnErrorReply() throws Exception {
        final MainActivity activity = startNetworking();
        ProfileFragment profile = (ProfileFragment) loginAsAna(activity, "Perfil");
        // Tapping the photo opens a dialog; its positive button starts the camera for a result
        // with ACTION_IMAGE_CAPTURE.
        profile.getView().findViewById(R.id.imgPerfilFoto).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera's reply carries a 40x40 ARGB bitmap in the data extra, the key
        // ACTION_IMAGE_CAPTURE uses for its thumbnail, and is delivered with RESULT_OK.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, photo);

        // Changing the password on the server makes the save fail with error_actualizando, and the
        // profile page stays shown.
        server.table("usuarios").getJSONObject(0).put("password", "cambiada");
        profile.getView().findViewById(R.id.btnPerfilGuardar).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getString(R.string.error_actualizando).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ProfileFragment);

        // Restoring the password lets the second save succeed and leave the page.
        server.table("usuarios").getJSONObject(0).put("password", "ana2018");
        profile.getView().findViewById(R.id.btnPerfilGuardar).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ProfileFragment);
            }
        });
        // Both saves uploaded the photo; the second upload's imagen must be a positive number, and
        // the unchanged interests were never sent.
        List<Map<String, String>> uploads = server.received("SubeFotoUsuario");
        assertTrue(Integer.parseInt(uploads.get(1).get("imagen")) > 0);
        assertEquals(0, server.received("ActualizaInteresesPerfil").size());

        // Reopening Perfil shows the interests held in the server's usuarios row.
        openOption(activity, "Perfil");
        View again = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals("Busco cadenas hoteleras para nuestro sistema de reservas.",
                ((TextView) again.findViewById(R.id.txtPerfilIntereses)).getText().toString());
    }
}
