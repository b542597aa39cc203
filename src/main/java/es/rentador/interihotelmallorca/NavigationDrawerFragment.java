/*
 * Builds the drawer's option list and wires it into the host activity's DrawerLayout and action
 * bar. onCreateView creates the adapter over Config.opcionesMenu. The host must then call setUp
 * with the drawer's view id and layout, because the click listener and isDrawerOpen rely on the
 * fields set there. The host has to be both a DualPaneHost, which owns the toggle created here,
 * and a DrawerCallbacks, which receives the tapped position.
 */
package es.rentador.interihotelmallorca;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The navigation drawer: it lists Config.opcionesMenu, position for position, and hands the
 * tapped position to the activity, which must implement DrawerCallbacks.
 */
public class NavigationDrawerFragment extends Fragment {

    public interface DrawerCallbacks {
        void onDrawerItemSelected(int position);
    }

    /**
     * Set only by setUp and null before it; isDrawerOpen checks for that, but the click listener
     * does not.
     */
    private DrawerLayout drawerLayout;
    private View drawerView;
    /**
     * Created in onCreateView. onDrawerOpened calls notifyDataSetChanged on it, so the rows are
     * rebuilt from Config.opcionesMenu each time the drawer opens.
     */
    private ArrayAdapter<MenuOption> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the drawer toggle see the home button (onOptionsItemSelected below).
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        adapter = new ArrayAdapter<MenuOption>(getActivity(), R.layout.row_drawer, Config.opcionesMenu) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                MenuOption option = getItem(position);
                // Rows are recycled, so every attribute is set again for each position. Left
                // padding is 16 dp for level 0 and 40 dp for level 1, and the other sides keep the
                // row's values.
                TextView row = (TextView) (convertView != null ? convertView
                        : getActivity().getLayoutInflater().inflate(R.layout.row_drawer, parent, false));
                row.setText(option.title);
                row.setCompoundDrawablesWithIntrinsicBounds(option.icon, 0, 0, 0);
                // Options of level 1 are indented under the one before them.
                row.setPadding(AppUtils.dpToPx(getActivity(), 16 + 24 * option.level), row.getPaddingTop(),
                        row.getPaddingRight(), row.getPaddingBottom());
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position passed on is the index into Config.opcionesMenu, since the adapter
                // shows that list unfiltered.
                drawerLayout.closeDrawer(drawerView);
                ((DrawerCallbacks) getActivity()).onDrawerItemSelected(position);
            }
        });
        return listView;
    }

    /**
     * Joins the drawer to the activity: the toggle in the action bar (kept in
     * DualPaneHost.drawerToggle) and, with Config.ABRIR_DRAWER_SIEMPRE, the drawer open at start.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
        // fragmentId is the id of the drawer's own view in the activity layout; openDrawer,
        // closeDrawer and isDrawerOpen all act on that view.
        drawerView = getActivity().findViewById(fragmentId);
        ActionBar actionBar = ((DualPaneHost) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        DualPaneHost host = (DualPaneHost) getActivity();
        // The toggle is kept on the host, where onOptionsItemSelected reads it back, so that
        // method assumes setUp has run.
        host.drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                // The options are reloaded after each sync (Config.cargaOpcionesMenu).
                adapter.notifyDataSetChanged();
            }
        };
        drawerLayout.addDrawerListener(host.drawerToggle);
        // Syncing after the listener is added makes the indicator match the drawer's current
        // state.
        host.drawerToggle.syncState();
        if (Config.ABRIR_DRAWER_SIEMPRE) {
            drawerLayout.openDrawer(drawerView);
        }
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle opens or closes the drawer on the home button while its indicator is on.
        return ((DualPaneHost) getActivity()).drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
