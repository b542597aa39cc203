/*
 * Base activity that records, every time its content view is set, whether the layout includes the
 * detail pane, so hosted screens can read the flag.
 */
package es.rentador.interihotelmallorca;

import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the activities that host the app's screens: it knows whether the layout shows a
 * detail pane (R.id.fragmentFicha) beside the list, and holds the drawer toggle.
 */
public class DualPaneHost extends AppCompatActivity {
    public boolean dualPane = false;
    /** Set by NavigationDrawerFragment.setUp. */
    public ActionBarDrawerToggle drawerToggle;
    /** Drawer position of the section on screen. */
    public int currentPosition = 0;

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // onContentChanged runs after every setContentView, so the flag follows the current
        // layout. Before the first layout is set, it stays false.
        dualPane = findViewById(R.id.fragmentFicha) != null;
    }
}
