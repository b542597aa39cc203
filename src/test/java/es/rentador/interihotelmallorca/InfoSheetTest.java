/*
 * Checks that the Ficha screen lists the AppString texts of the device's language in a fixed
 * order, not in the order the rows arrive. The ficha helper reverses the server's AppString rows
 * before the main screen starts, opens the Ficha option and collects the text of every child under
 * llFichaEvento; the two tests run it under the es and en resource qualifiers.
 */
package es.rentador.interihotelmallorca;

import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The info sheet shows the ficha texts of the device's language, in their order. */
public class InfoSheetTest extends AppTest {

    /** Opens Ficha, with the server's rows in reverse order, and returns its texts: title, description, title... */
    private List<String> ficha() throws Exception {
        JSONArray rows = server.table("AppString");
        // Swaps pairs from both ends toward the middle, which reverses the table: with six rows i
        // and j meet after three swaps, and an empty or one-row table is left as it is.
        for (int i = 0, j = rows.length() - 1; i < j; i++, j--) {
            Object row = rows.get(i);
            rows.put(i, rows.get(j));
            rows.put(j, row);
        }
        MainActivity activity = startMain();
        openOption(activity, "Ficha");
        // Every child of llFichaEvento is cast to TextView, so any other kind of view there would
        // make the helper throw.
        ViewGroup content = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.llFichaEvento);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < content.getChildCount(); i++) {
            texts.add(((TextView) content.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    @Test
    @Config(qualifiers = "es")
    public void fichaShowsTheSpanishTexts() throws Exception {
        List<String> texts = ficha();
        // Six texts are three title/description pairs, so index 4 is the third title.
        assertEquals(6, texts.size());
        assertEquals(Arrays.asList("Fechas y horario", "Del 25 al 26 de abril de 2018, de 9:30 a 19:00.", "Lugar"), texts.subList(0, 3));
        assertEquals("Acceso", texts.get(4));
    }

    @Test
    @Config(qualifiers = "en")
    public void fichaShowsTheEnglishTextsWithAnEnglishLocale() throws Exception {
        List<String> texts = ficha();
        assertEquals(6, texts.size());
        assertEquals(Arrays.asList("Dates and times", "From 25 to 26 April 2018, 9:30 to 19:00.", "Venue"), texts.subList(0, 3));
        assertEquals("Admission", texts.get(4));
    }
}
