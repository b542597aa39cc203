/*
 * Exercises the exhibitor list and the screens around it: alphabet index, search highlighting,
 * favourite and visited filters, sector filter, the exhibitor pager opened from a row or from an
 * idexpositor extra, and the product, news and activity lists. Each test sets Config flags or
 * edits the test server's tables before startMain, then reaches the lists through the container
 * fragment with the static helpers at the bottom. Those helpers lay a ListView out at a fixed size
 * so its rows exist as on screen, read texts and highlight spans, tap rows and route menu items
 * through the activity. They idle after each step so transactions and list updates have run before
 * the next assertion.
 */
package es.rentador.interihotelmallorca;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import es.rentador.interihotelmallorca.model.DatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Exhibitors, an exhibitor's pages, products, news and activities. */
public class ExpositoresTest extends AppTest {
    /**
     * The four exhibitors in the order the list shows them.
     */
    static final List<String> ALL = Arrays.asList("Balear Tech Solutions", "Hoteles del Mediterráneo", "Sabores de Mallorca", "Viajes Tramuntana");

    @Test
    public void expositoresListsSearchesAndOpensAnExhibitor() throws Exception {
        MainActivity activity = startMain();
        openOption(activity, "Expositores");
        ListView list = ((ExpositorListFragment) top(activity)).getListView();
        assertEquals(ALL, texts(list, R.id.lblExpositorRowNombre));
        // Every name starts with a different letter, so each row is its own section and the fourth
        // row is section 3.
        assertEquals(3, ((SectionIndexer) list.getAdapter()).getSectionForPosition(3));

        // A search narrows the rows, bolds the matched part and rebuilds the index from what
        // remains, here the single section S.
        searchView(activity, R.id.expo_action_search).setQuery("mallorca", false);
        assertEquals(Arrays.asList("Sabores de Mallorca"), texts(list, R.id.lblExpositorRowNombre));
        assertEquals(1, bold(list, R.id.lblExpositorRowNombre));
        assertEquals(Arrays.asList("S"), Arrays.asList(((SectionIndexer) list.getAdapter()).getSections()));

        tap(list, 0);
        ExhibitorDetailFragment detail = page(top(activity), ExhibitorDetailFragment.class);
        assertEquals("Sabores de Mallorca", ((TextView) detail.getView().findViewById(R.id.lblExpositorNombre)).getText().toString());
    }

    @Test
    public void idexpositorExtraShowsTheExhibitorItsProductsAndLogo() throws Exception {
        startMain();
        // A second activity is built with the exhibitor id extra, which opens that exhibitor's
        // pager directly instead of the list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(Config.PACKAGE + ".idexpositor", 1);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Data loads in the background, so fragments are read only after dataLoaded turns true.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.dataLoaded;
            }
        });
        Fragment pager = top(activity);
        ExhibitorDetailFragment detail = page(pager, ExhibitorDetailFragment.class);
        assertEquals("Balear Tech Solutions", ((TextView) detail.getView().findViewById(R.id.lblExpositorNombre)).getText().toString());
        assertEquals("www.balear-tech.example", ((TextView) detail.getView().findViewById(R.id.lblExpositorWeb)).getText().toString());

        ViewPager viewPager = (ViewPager) pager.getView().findViewById(R.id.pagerExpositor);
        // The pager only creates pages near the current one, so it moves to products and then to
        // the logo before page() looks for them.
        viewPager.setCurrentItem(1);
        idle();
        assertEquals(Arrays.asList("BTS Energy", "BTS Cloud"), texts(page(pager, ProductosFragment.class).getListView(), R.id.lblProductoMarca));

        viewPager.setCurrentItem(2);
        idle();
        final ImageView logo = (ImageView) page(pager, ImageDetailFragment.class).getView().findViewById(R.id.imageView);
        // The logo arrives in the background; the view holds a BitmapDrawable only after it has
        // loaded.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return logo.getDrawable() instanceof BitmapDrawable;
            }
        });

        // Rebuilt by the system (rotation, restart), each page shows the same exhibitor.
        assertEquals("Balear Tech Solutions", ((TextView) page(rebuilt(activity, pager), ExhibitorDetailFragment.class).getView().findViewById(R.id.lblExpositorNombre)).getText().toString());
        // The pager and each page are rebuilt on their own, and each copy must show exhibitor 1
        // again: its name, its two products and its logo.
        assertEquals("Balear Tech Solutions", ((TextView) rebuilt(activity, detail).getView().findViewById(R.id.lblExpositorNombre)).getText().toString());
        assertEquals(Arrays.asList("BTS Energy", "BTS Cloud"), texts(((ProductosFragment) rebuilt(activity, page(pager, ProductosFragment.class))).getListView(), R.id.lblProductoMarca));
        final ImageView again = (ImageView) rebuilt(activity, page(pager, ImageDetailFragment.class)).getView().findViewById(R.id.imageView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return again.getDrawable() instanceof BitmapDrawable;
            }
        });
    }

    @Test
    public void detailBoxesFollowTheRowAndMyAgendaKeepsTheChosenDayAndTime() throws Exception {
        MainActivity activity = startMain();
        openOption(activity, "Expositores");
        ListView list = ((ExpositorListFragment) top(activity)).getListView();
        // The row is taken before the tap so the same view can be checked after the detail changes
        // it.
        View row = row(list, 1);
        tap(list, 1);
        View detail = page(top(activity), ExhibitorDetailFragment.class).getView();

        detail.findViewById(R.id.chkExpositorFichaFavorito).performClick();
        // Ticking favourite on the detail also ticks the row left behind in the list.
        assertTrue(((CheckBox) row.findViewById(R.id.chkExpositorFavorito)).isChecked());
        DatabaseHelper db = new DatabaseHelper(activity);
        // Row 1 is exhibitor id 2.
        assertEquals("2", db.queryJoined("select idexpositor from expositorfavorito", ","));

        CheckBox agenda = (CheckBox) detail.findViewById(R.id.chkExpositorFichaAgendado);
        agenda.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spnDialogoDias)).setSelection(1);
        ((TimePicker) dialog.findViewById(R.id.tpDialogoHora)).setCurrentHour(10);
        ((TimePicker) dialog.findViewById(R.id.tpDialogoHora)).setCurrentMinute(30);
        dialog.findViewById(R.id.btnDialogoAceptar).performClick();
        // The deprecated Date constructor counts years from 1900 and months from zero in the
        // machine's zone, so the stored value is the chosen day at 10:30 local time.
        assertEquals(Arrays.asList(new Date(118, 3, 26, 10, 30, 0).getTime()), db.queryColumn(Long.class, "select fechahora from miagenda where idexpositor=2"));
        assertTrue(agenda.isChecked());
    }

    @Test
    public void searchEscapesAQuoteHighlightsNameAndStandAndAnEmptyResultKeepsTheList() throws Exception {
        // Renames the fourth exhibitor, the last row, so its name carries a quote.
        server.table("Expositor").getJSONObject(3).put("NombreComercial", "Ca'n Tramuntana");
        MainActivity activity = startMain();
        openOption(activity, "Expositores");
        ListView list = ((ExpositorListFragment) top(activity)).getListView();
        SearchView search = searchView(activity, R.id.expo_action_search);

        search.setQuery("ca'n", false);
        assertEquals(Arrays.asList("Ca'n Tramuntana"), texts(list, R.id.lblExpositorRowNombre));
        assertEquals(1, bold(list, R.id.lblExpositorRowNombre));

        // The search also matches the stand, and then the stand text carries the highlight.
        search.setQuery("c1-c2", false);
        assertEquals(Arrays.asList("Ca'n Tramuntana"), texts(list, R.id.lblExpositorRowNombre));
        assertEquals(1, bold(list, R.id.lblExpositorRowStand));

        // A search with no match only toasts and leaves the previous results on screen.
        search.setQuery("ninguno", false);
        assertEquals(activity.getString(R.string.noSehanEncontradoExpositores), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Ca'n Tramuntana"), texts(list, R.id.lblExpositorRowNombre));
    }

    @Test
    public void favouriteAndVisitedFiltersCombine() throws Exception {
        MainActivity activity = startMain();
        openOption(activity, "Expositores");
        ListView list = ((ExpositorListFragment) top(activity)).getListView();
        // Row 2 becomes favourite and visited; row 0 becomes visited only.
        row(list, 2).findViewById(R.id.chkExpositorFavorito).performClick();
        row(list, 2).findViewById(R.id.chkExpositorVisitado).performClick();
        row(list, 0).findViewById(R.id.chkExpositorVisitado).performClick();

        // Each tap turns its filter on or off, and active filters combine. Favourites alone or
        // with visited give row 2, visited alone gives rows 0 and 2, and none gives all four.
        select(activity, R.id.lisexpo_favoritas);
        assertEquals(Arrays.asList("Sabores de Mallorca"), texts(list, R.id.lblExpositorRowNombre));
        select(activity, R.id.lisexpo_visitados);
        assertEquals(Arrays.asList("Sabores de Mallorca"), texts(list, R.id.lblExpositorRowNombre));
        select(activity, R.id.lisexpo_favoritas);
        assertEquals(Arrays.asList("Balear Tech Solutions", "Sabores de Mallorca"), texts(list, R.id.lblExpositorRowNombre));
        select(activity, R.id.lisexpo_visitados);
        assertEquals(ALL, texts(list, R.id.lblExpositorRowNombre));
    }

    @Test
    public void sectorFilterListsTheSectorsExhibitorsWithItsFeaturedFirst() throws Exception {
        Config.TIENE_FILTRO_SECTOR_EXPOSITORES = true;
        // Makes exhibitor 2, Hoteles del Mediterráneo, the featured one.
        server.table("ExpositorDestacado").getJSONObject(0).put("IdExpositorDestacado", 2);
        startMain();
        // The next start fills the dropdown from the synced sectors: prompt, Food, Technology, Tourism.
        MainActivity activity = startMain();
        openOption(activity, "Expositores");
        ListView list = ((ExpositorListFragment) top(activity)).getListView();
        // Technology is index 2 because index 0 is the prompt.
        assertEquals("Technology", activity.sectorNames.get(2));

        activity.onNavigationItemSelected(2, 2);
        // The featured exhibitor comes first in every sector it belongs to.
        assertEquals(Arrays.asList("Hoteles del Mediterráneo", "Balear Tech Solutions"), texts(list, R.id.lblExpositorRowNombre));
        activity.onNavigationItemSelected(3, 3);
        assertEquals(Arrays.asList("Hoteles del Mediterráneo", "Viajes Tramuntana"), texts(list, R.id.lblExpositorRowNombre));
        // Index 0, the prompt, clears the sector filter.
        activity.onNavigationItemSelected(0, 0);
        assertEquals(ALL, texts(list, R.id.lblExpositorRowNombre));
    }

    @Test
    public void productosListsFiltersByTypeSearchesAndOpensTheExhibitor() throws Exception {
        Config.TIENE_PRODUCTOS = true;
        Config.TIENE_FILTRO_TIPO_PRODUCTO = true;
        MainActivity activity = startMain();
        openOption(activity, "Expositores");
        openOption(activity, activity.getString(R.string.opcion_productos));
        ListView list = (ListView) top(activity).getView().findViewById(R.id.lvProductos);
        // With no filter the list holds every product the server sends.
        assertEquals(server.table("Producto").length(), list.getAdapter().getCount());

        select(activity, R.id.productos_tipo);
        assertEquals(Arrays.asList("BTS Energy", "Oli de Sóller", "Tramuntana Trails"), texts(list, R.id.lblProductoMarca));
        SearchView search = searchView(activity, R.id.producto_action_search);
        // The search is applied on top of the chosen type.
        search.setQuery("olive", false);
        assertEquals(Arrays.asList("Oli de Sóller"), texts(list, R.id.lblProductoMarca));
        // The next type, new, keeps the search term; closing the search keeps the type.
        select(activity, R.id.productos_tipo);
        assertEquals(Arrays.asList("Oli de Sóller"), texts(list, R.id.lblProductoMarca));
        // Clearing and closing the search leaves only the type filter, so the list widens to that
        // type's three products.
        search.setQuery("", false);
        search.setIconified(true);
        assertEquals(Arrays.asList("BTS Cloud", "Oli de Sóller", "Tramuntana Trails"), texts(list, R.id.lblProductoMarca));

        // Row 1 is Oli de Sóller, a product of Sabores de Mallorca.
        tap(list, 1);
        View detail = page(top(activity), ExhibitorDetailFragment.class).getView();
        assertEquals("Sabores de Mallorca", ((TextView) detail.findViewById(R.id.lblExpositorNombre)).getText().toString());

        // Back to the products, then back to the exhibitors: the drawer is there again.
        activity.onBackPressed();
        activity.onBackPressed();
        idle();
        assertTrue(top(activity) instanceof ExpositorListFragment);
        assertTrue(activity.drawerToggle.isDrawerIndicatorEnabled());
    }

    @Test
    public void newsAndActivitiesListTheExhibitorsItemsAndOpenTheExhibitor() throws Exception {
        Config.TIENE_NOTICIAS = true;
        Config.TIENE_ACTIVIDADES = true;
        Config.cargaEntidades(RuntimeEnvironment.getApplication());
        MainActivity activity = startMain();
        openOption(activity, "Noticias");
        ListView news = ((ExpositorListFragment) top(activity)).getListView();
        assertEquals(Arrays.asList("Offers for professionals", "New BTS Cloud release"), texts(news, R.id.lblNoticiaTitulo));
        // News use the exhibitor list's search item; "bts" keeps only the item that mentions it.
        searchView(activity, R.id.expo_action_search).setQuery("bts", false);
        assertEquals(Arrays.asList("New BTS Cloud release"), texts(news, R.id.lblNoticiaTitulo));
        // A news item that belongs to an exhibitor opens that exhibitor.
        tap(news, 0);
        View detail = page(top(activity), ExhibitorDetailFragment.class).getView();
        assertEquals("Balear Tech Solutions", ((TextView) detail.findViewById(R.id.lblExpositorNombre)).getText().toString());

        openOption(activity, "Actividades");
        ListView activities = ((ExpositorListFragment) top(activity)).getListView();
        assertEquals(Arrays.asList("Olive oil tasting", "Routes presentation"), texts(activities, R.id.lblActividadTitulo));
        // The schedule column shows the activity's start as day, short month and time.
        assertEquals("25 Apr 12:00", ((TextView) row(activities, 0).findViewById(R.id.lblActividadHorario)).getText().toString());
    }

    @Test
    public void officialNewsOpenTheirLinkAndOfficialActivitiesListEveryActivity() throws Exception {
        Config.TIENE_NOTICIAS = true;
        Config.NOTICIAS_OFICIAL = true;
        Config.TIENE_ACTIVIDADES = true;
        Config.ACTIVIDADES_OFICIAL = true;
        Config.TIENE_FILTRO_SECTOR_EXPOSITORES = true;
        Config.cargaEntidades(RuntimeEnvironment.getApplication());
        startMain();
        // As in the sector test, the second start is the one whose dropdown holds the synced
        // sectors.
        MainActivity activity = startMain();
        openOption(activity, "Noticias");
        ListView news = ((ExpositorListFragment) top(activity)).getListView();
        // The organiser's news have no exhibitor, so a sector chosen in the dropdown leaves them all.
        activity.onNavigationItemSelected(2, 2);
        assertEquals(Arrays.asList("Official programme published"), texts(news, R.id.lblNoticiaTitulo));
        // An official news item opens its link in another activity instead of an exhibitor screen.
        tap(news, 0);
        assertEquals("https://www.eventapp.example/noticias/programa-2018", shadowOf(activity).getNextStartedActivity().getDataString());

        openOption(activity, "Agenda");
        ExpositorListFragment agenda = (ExpositorListFragment) top(activity);
        // The official agenda lists every activity the server sends.
        assertEquals(server.table("Actividad").length(), agenda.getListView().getAdapter().getCount());
        tap(agenda.getListView(), 0);
        // Tapping an activity here leaves the same screen on top.
        assertEquals(agenda, top(activity));
    }

    static Fragment top(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The pager's page of that class. */
    static <T extends Fragment> T page(Fragment pager, Class<T> type) {
        // Only fragments the pager has already created are searched, and the first of the class is
        // returned.
        for (Fragment fragment : pager.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        // The failure names the class, so it shows which page was never created.
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** The list's row at that position as the screen shows it. */
    static View row(ListView list, int position) {
        // idle applies pending adapter changes first. The fixed 480 by 4000 measure and layout
        // then make the list create its child views, which a list that was never laid out does not
        // have.
        idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // Children are counted from the first visible row, so the position is shifted by it; a row
        // beyond the 4000 px would give null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The highlighted stretches of that view in the list's first row. */
    static int bold(ListView list, int id) {
        CharSequence text = ((TextView) row(list, 0).findViewById(id)).getText();
        // Plain text with no spans counts 0; otherwise each StyleSpan is one highlighted stretch.
        return text instanceof Spanned ? ((Spanned) text).getSpans(0, text.length(), StyleSpan.class).length : 0;
    }

    static void tap(ListView list, int position) {
        // The laid-out row and the adapter's id give the listener the same arguments a real tap
        // does; idle lets the resulting fragment change finish.
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
        idle();
    }

    /** The text of that view in every row. */
    static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds a fresh view for each position without layout, so rows off screen are
            // included, in adapter order.
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return texts;
    }

    static MenuItem menuItem(MainActivity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    static SearchView searchView(MainActivity activity, int id) {
        return (SearchView) MenuItemCompat.getActionView(menuItem(activity, id));
    }

    /** Taps the action bar item, which goes to the activity and then to the screens. */
    static void select(MainActivity activity, int id) {
        // FEATURE_OPTIONS_PANEL sends the call down the menu-item path; idle lets the list refresh
        // before the caller reads it.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(activity, id));
        idle();
    }
}
