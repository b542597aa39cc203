/*
 * Checks the speakers screen against the server's Contacto data: the list order, a speaker's card
 * with the photo fetched through DameFotoContacto and two conferences, the card and an event's
 * speaker list rebuilt by the system, and the toolbar search. names reads NombreCompleto from
 * whatever the list's adapter holds at that moment, so after a query it gives only the matching
 * speakers.
 */
package es.rentador.interihotelmallorca;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import es.rentador.interihotelmallorca.model.Contacto;
import es.rentador.interihotelmallorca.model.Evento;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The speakers' list and search, and a speaker's card with photo and conferences. */
public class PonentesTest extends AppTest {

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Contacto) list.getAdapter().getItem(i)).NombreCompleto);
        }
        return names;
    }

    private static ListView speakers(MainActivity activity) {
        // The lvPonentes list of the fragment in the container, so the speakers screen must be
        // showing.
        return (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.lvPonentes);
    }

    @Test
    public void speakersListAndOpenWithPhotoAndConferences() throws Exception {
        MainActivity activity = startMain();
        openOption(activity, "Ponentes");

        ListView list = speakers(activity);
        assertEquals(Arrays.asList("Sophie Bennett", "Laura Martínez Vidal", "Pere Oliver Santandreu"), names(list));

        // Row 1 is Laura Martínez Vidal; idle lets her card replace the list.
        shadowOf(list).performItemClick(1);
        idle();
        Fragment card = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(card instanceof FichaPonenteFragment);
        final View view = card.getView();
        assertEquals("Laura Martínez Vidal", ((TextView) view.findViewById(R.id.lblFichaPonenteNombre)).getText().toString());
        // The photo arrives later; waitFor polls until the ImageView holds a BitmapDrawable.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ImageView) view.findViewById(R.id.imgFichaPonenteFoto)).getDrawable() instanceof BitmapDrawable;
            }
        });
        // The photo request names contact 1 as idc.
        assertEquals("1", server.received("DameFotoContacto").get(0).get("idc"));

        ListView conferences = (ListView) view.findViewById(R.id.lvConferencias);
        // Her two conferences, events 2 and 3, in that order.
        assertEquals(2, conferences.getAdapter().getCount());
        assertEquals(2, ((Evento) conferences.getAdapter().getItem(0)).IdEvent);
        assertEquals(3, ((Evento) conferences.getAdapter().getItem(1)).IdEvent);

        // Rebuilt by the system (rotation, restart), the card keeps its speaker and a conference's list its speakers.
        assertEquals("Laura Martínez Vidal", ((TextView) rebuilt(activity, card).getView().findViewById(R.id.lblFichaPonenteNombre)).getText().toString());
        // The speaker list for event 2 must, once rebuilt, still show only that event's speaker.
        ListView ofEvent = (ListView) rebuilt(activity, PonentesFragment.newInstance(2)).getView().findViewById(R.id.lvPonentes);
        assertEquals(Arrays.asList("Laura Martínez Vidal"), names(ofEvent));
    }

    @Test
    public void searchMatchesNameCompanyOrNotesAndTakesQuotes() throws Exception {
        // Copies the third Contacto row through its JSON text and adds it as contact 5 with an
        // apostrophe in the name, so that a quote in the query is tested.
        JSONObject speaker = new JSONObject(server.table("Contacto").getJSONObject(2).toString());
        speaker.put("IdContacto", 5).put("NombreCompleto", "Siobhan O'Neil").put("Apellidos", "O'Neil").put("Empresa", "Dublin Tourism");
        server.table("Contacto").put(speaker);
        MainActivity activity = startMain();
        openOption(activity, "Ponentes");
        ListView list = speakers(activity);
        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.ponentes_action_search).getActionView();

        // The lower-case query with an apostrophe finds O'Neil, so matching ignores case and the
        // quote does not break it.
        search.setQuery("o'neil", false);
        assertEquals(Arrays.asList("Siobhan O'Neil"), names(list));

        // "tech" matches Pere Oliver Santandreu's company. Below, the match in the company text
        // must be one bold StyleSpan over "Tech", in the text's own case.
        search.setQuery("tech", false);
        assertEquals(Arrays.asList("Pere Oliver Santandreu"), names(list));
        TextView company = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.lblPonenteEmpresa);
        Spanned text = (Spanned) company.getText();
        StyleSpan[] bold = text.getSpans(0, text.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals("Tech", text.subSequence(text.getSpanStart(bold[0]), text.getSpanEnd(bold[0])).toString());

        // Matches no speaker's name but finds Laura through another field.
        search.setQuery("mediterráneo", false);
        assertEquals(Arrays.asList("Laura Martínez Vidal"), names(list));

        // An empty query shows all four speakers, the added one included.
        search.setQuery("", false);
        assertEquals(4, list.getAdapter().getCount());
    }
}
