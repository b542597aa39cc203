/*
 * Runs the main screen of the app: a toolbar, a navigation drawer, a sponsor banner and a sector
 * dropdown in the action bar, all filled from the local database. Drawer choices either start an
 * activity, run a MenuAction, or stack a section fragment in R.id.container. Intent extras can
 * open exhibitor, agenda or conversation fragments in the same container. DataLoadTask syncs the
 * database off the main thread, once from onCreate or on every onResume depending on
 * Config.ACTUALIZA_ON_RESUME. When it finishes, it reloads sponsors, empty sectors, Config.app and
 * the menu options. The sponsor rotation timer is cancelled in onStop and scheduled again through
 * loadSponsor in onRestart.
 */
package es.rentador.interihotelmallorca;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import es.rentador.interihotelmallorca.images.ImageLoader;
import es.rentador.interihotelmallorca.gcm.GcmRegistration;
import es.rentador.interihotelmallorca.model.App;
import es.rentador.interihotelmallorca.model.AppSponsor;
import es.rentador.interihotelmallorca.model.DatabaseHelper;
import es.rentador.interihotelmallorca.model.Sector;
import es.rentador.interihotelmallorca.networking.ConversationFragment;
import es.rentador.interihotelmallorca.networking.ParticipantListFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The OnNavigationListener side receives picks from the sector dropdown built in
 * populateSectorList; the DrawerCallbacks side receives drawer picks in onDrawerItemSelected.
 */
public class MainActivity extends DualPaneHost
        implements ActionBar.OnNavigationListener,
        NavigationDrawerFragment.DrawerCallbacks {

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment drawerFragment;
    
    /**
     * Used to store the last screen title. For use in {@link #updateTitle()}.
     */
    public CharSequence actionBarTitle;
    /**
     * Taken from MiApp.getTracker in onCreate; drawer events are only sent while it is non-null.
     */
    public com.google.android.gms.analytics.Tracker analyticsTracker;
    String languageCode = "es";
    /**
     * Set true in onCreate and onResume and false in onStop; being public and static, it can be
     * read without a reference to the activity.
     */
    public static boolean isActive = false;
    public static boolean isReady = false;
    DatabaseHelper database;
    ProgressBar progressSpinner;
    ImageView sponsorImage;
    ImageLoader imageLoader;
    Timer sponsorTimer;
    List<AppSponsor> sponsors;
    /**
     * Position in sponsors of the banner now shown; the rotation click listener reads it when
     * clicked, so a click opens the link of whichever sponsor is showing at that moment.
     */
    volatile int sponsorIndex = 0;
    /**
     * Becomes true after the first finished sync; onBackPressed only hides the spinner once it is
     * set.
     */
    boolean dataLoaded=false;
    /**
     * Reset to zero on back presses and on options item selections.
     */
    public static int counter = 0;
    /**
     * Hidden while a sync runs and shown again when it ends; both places check it for null.
     */
    private MenuItem refreshItem;
    DrawerLayout drawerLayout;
    /**
     * Index 0 of the dropdown is a label rather than a sector, so dropdown position p maps to
     * sectors.get(p - 1).
     */
    List<Sector> sectors;
    // Each tick of sponsorTimer runs this, through a new TimerTask each time the timer is created.
    Runnable sponsorRotationTask = new Runnable() {
        
        @Override
        public void run() {
            // Timer ticks arrive on the timer's own thread, and views may only be touched on the
            // UI thread.
            runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    // A sync may have emptied the sponsor table since the timer was scheduled:
                    // then there is nothing to rotate.
                    if (sponsors.size() == 0) return;
                    // Wraps around the list: with 3 sponsors, index 2 advances to (2+1)%3 = 0.
                    sponsorIndex=(sponsorIndex+1)%sponsors.size();
                    // The fade plays on the view while the next image is loaded into it; without
                    // fillAfter, the view is back at full opacity when the fade ends.
                    Animation fadeOutAnimation = new AlphaAnimation(1, 0);
                    fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
                    fadeOutAnimation.setDuration(500);
                    sponsorImage.startAnimation(fadeOutAnimation);
                    imageLoader.display(sponsors.get(sponsorIndex).Imagen, sponsorImage);
                    // The listener is replaced on every tick, and sponsors is looked up at click
                    // time rather than captured.
                    sponsorImage.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sponsors.get(sponsorIndex).Link));
                                startActivity(intent);
                            
                        }
                    });
                }
            });
        }
    };
    List<String> sectorNames;

    /**
     * Applies actionBarTitle, which setSectionTitle sets when a section fragment attaches;
     * onCreateOptionsMenu calls this only while the drawer is closed.
     */
    public void updateTitle()
    {
    	ActionBar actionBar;
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(actionBarTitle);
    }
    /**
     * position indexes Config.opcionesMenu; an option with a null fragmentClass does nothing
     * beyond the analytics event.
     */
    @Override
    public void onDrawerItemSelected(int position) {
        MenuOption op = Config.opcionesMenu.get(position);

        if (analyticsTracker != null) {
            analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Drawer")
                    .setAction("Acceso")
                    .setLabel(op.tag).build());
        }
        
        if (op.fragmentClass != null) {
            // Activity options are started as separate screens, so currentPosition and the
            // fragment stack stay as they were.
            if (Activity.class.isAssignableFrom(op.fragmentClass)) {
                Intent myIntent = new Intent(this, op.fragmentClass);
                startActivity(myIntent);
            } else if (MenuAction.class.isAssignableFrom(op.fragmentClass)) {
                // MenuAction options are created through their no-argument constructor and run
                // against this activity; creation failures are only printed.
                try {
                    ((MenuAction) (op.fragmentClass.newInstance())).execute(this);
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else {
                FragmentManager fm = getSupportFragmentManager();
                Fragment olderFragment = fm.findFragmentById(R.id.container);
    
                // Reselecting the option already shown (tags compared case-insensitively) does
                // nothing. The exception is when the shown fragment's class is VotacionFragment or
                // a supertype of it; then the section is built again.
                if (olderFragment != null && olderFragment.getTag() != null && (!olderFragment.getClass().isAssignableFrom(VotacionFragment.class)) && olderFragment.getTag().toLowerCase().equals(Config.opcionesMenu.get(position).tag.toLowerCase())){
                }
                else {
                    currentPosition = position;
                    // Removing an earlier fragment with the same tag keeps findFragmentByTag
                    // resolving to a single instance.
                    Fragment currentFragment = fm.findFragmentByTag(Config.opcionesMenu.get(position).tag);
                    if (currentFragment != null) {
                        fm.beginTransaction()
                                .remove(currentFragment).commit();
                    }
                    // newInstance expects a 1-based section number: drawer position 0 becomes
                    // section 1, which reads opcionesMenu.get(0) again.
                    Fragment fragment = SectionFragment.newInstance(position + 1);
                    // add, not replace, leaves the previous fragment underneath; the back stack
                    // entry named by the tag lets Back remove this one.
                    fm.beginTransaction().add(R.id.container, fragment, Config.opcionesMenu.get(position).tag)
                            .addToBackStack(Config.opcionesMenu.get(position).tag).commit();
                }
            }
        }
    }
    
    /**
     * Re-reads the sponsor table and sets the banner from it. Called from onCreate, onRestart and
     * after each sync. The sponsorTimer == null check keeps repeated calls from scheduling a
     * second rotation.
     */
    void loadSponsor() {
        // Blank where and order clauses, so every row is returned with no explicit order.
        sponsors = database.queryList(AppSponsor.class, " ", " ");
        if (sponsors.size() > 0) {
            // An empty image on the first sponsor leaves the banner, listener and timer untouched.
            if (!sponsors.get(0).Imagen.equals("")) {
                imageLoader.display(sponsors.get(0).Imagen, sponsorImage);
                sponsorImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sponsors.get(0).Link));
                        startActivity(intent);
                    }
                });
                // Rotation is only worth scheduling with at least two sponsors.
                if (sponsors.size() > 1) {
                    if (sponsorTimer == null) {
                        sponsorTimer = new Timer();
                        // Rotate the sponsor image every 4 seconds
                        sponsorTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                sponsorRotationTask.run();
                            }
                        }, 4000, 4000);
                    }
                }
            }
        }else{
            // The sponsor listeners read the list when clicked, and a sync may have emptied it.
            sponsorImage.setOnClickListener(null);
            // A null ImagenPatrocinador leaves the banner image as it was. The link is set even when the
            // image string is empty.
            if (Config.app.ImagenPatrocinador != null) {
                if (!Config.app.ImagenPatrocinador.equals("")) {
                    imageLoader.display(Config.app.ImagenPatrocinador, sponsorImage);
                }
                if (!Config.app.LinkPatrocinador.equals("")) {
                    sponsorImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.app.LinkPatrocinador));
                            startActivity(intent);
                        }
                    });
                }
            }
        }
    }
    /**
     * Order matters: the database and imageLoader must exist before loadSponsor and
     * populateSectorList query and display, and the container must be set before onNewIntent adds
     * fragments.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        isActive = true;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);

        database = new DatabaseHelper(this);
        // Opens the database before the first query below.
        database.getDatabase();
        sponsorImage = (ImageView) findViewById(R.id.imgSponsorInicio);
        sponsorImage.setVisibility(View.VISIBLE);
        imageLoader = new ImageLoader(this);
        loadSponsor();

        // Starts hidden; DataLoadTask.onPreExecute makes it visible again when a sync begins.
        progressSpinner.setVisibility(ProgressBar.INVISIBLE);
        // With ACTUALIZA_ON_RESUME true, onResume (which always follows onCreate) starts the sync
        // instead, so a cold start syncs only once.
        if (!Config.ACTUALIZA_ON_RESUME) {
            DataLoadTask task = new DataLoadTask();
            task.execute();
        }
        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        actionBarTitle = getTitle();
        
        // Set up the drawer.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerFragment.setUp(R.id.navigation_drawer, drawerLayout);
        analyticsTracker = ((MiApp) getApplication()).getTracker();
        populateSectorList();
        // Handles the launch intent's extras the same way as intents delivered later.
        onNewIntent(getIntent());
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While the drawer is open, neither the menu nor the title is touched.
        if (!drawerFragment.isDrawerOpen()) {
            getMenuInflater().inflate(R.menu.main, menu);
            updateTitle();
        }
        return false;
    }

    /**
     * Position 0 is the R.string.texto_sector entry and means sector id 0 for the exhibitor and
     * plan filters; for example, position 2 filters by sectors.get(1).IdSector. The participant
     * list gets the raw position.
     */
    @Override
    public boolean onNavigationItemSelected(int position, long itemId) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.container);
        if (fragment != null) {
            if (fragment.getClass().isAssignableFrom(ExpositorListFragment.class))
            
            {
                if (position != 0) {
                        ((ExpositorListFragment) fragment).search("", false, false, sectors.get(position - 1).IdSector);
                } else
                        ((ExpositorListFragment) fragment).search("", false, false, 0);
            }
            if (fragment.getClass().isAssignableFrom(PlanoFragment.class)) {
                ((PlanoFragment) fragment).filterBySector(position == 0 ? 0 : sectors.get(position - 1).IdSector);
                
            }
            if (fragment.getClass().isAssignableFrom(ParticipantListFragment.class)) {
                    ((ParticipantListFragment) fragment).filterParticipants(position, null);
            }
        }
        return true;
    }
    
    /**
     * Each extra is read under Config.PACKAGE plus a suffix, and a missing extra reads as 0,
     * meaning no target. The ids are handled independently, so one intent can open more than one
     * fragment.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int idExpositor = 0;
        int idCita = 0;
        int idConversacion = 0;
        int idConversacionActiva = 0;
        Bundle params = intent.getExtras();
        if (params != null) {
            idExpositor = params.getInt(Config.PACKAGE + ".idexpositor", 0);
            idCita = params.getInt(Config.PACKAGE + ".idcita", 0);
            idConversacion = params.getInt(Config.PACKAGE + ".idconversacion", 0);
            idConversacionActiva = params.getInt(Config.PACKAGE + ".idconversacionactiva", 0);
        }
        if (idExpositor != 0) {
            Fragment fragment;
            fragment = ExpositorViewPagerFragment.newInstance(this, idExpositor);
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().add(R.id.container, fragment, "expositor").addToBackStack("expositor").commit();
        }
        if (idCita != 0) {
            AgendaItemFragment fragment;
            fragment = AgendaItemFragment.newInstance(this, idCita);
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().add(R.id.container, fragment, "agenda").addToBackStack("agenda").commit();
        }
        if (idConversacion != 0) {
            FragmentManager fm = getSupportFragmentManager();
            Fragment currentFragment = fm.findFragmentById(R.id.container);
            // If the matching conversation is already on screen, it is reloaded in place instead
            // of stacking a duplicate.
            if (currentFragment != null && currentFragment.getTag().equals("conversacion") && ((ConversationFragment) currentFragment).conversationId == idConversacion) {
                ((ConversationFragment) currentFragment).loadConversation(idConversacion);
            } else {
                Fragment fragment;
                fragment = ConversationFragment.newInstance(idConversacion);
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction().add(R.id.container, fragment, "conversacion").addToBackStack("conversacion").commit();
            }
        }
        // The active-conversation id only refreshes a matching conversation already on screen; it
        // never opens a new one.
        if (idConversacionActiva != 0) {
            FragmentManager fm = getSupportFragmentManager();
            Fragment currentFragment = fm.findFragmentById(R.id.container);
            if (currentFragment != null && currentFragment.getTag().equals("conversacion") && ((ConversationFragment) currentFragment).conversationId == idConversacionActiva) {
                ((ConversationFragment) currentFragment).loadConversation(idConversacionActiva);
            }
        }
    }
    
    /**
     * A placeholder fragment containing a simple view.
     */
    public static class SectionFragment extends Fragment {
        
        /**
         * Returns a new instance of this fragment for the given section number.
         */
        public static Fragment newInstance(int sectionNumber) {
            Fragment fragment = null;
            // sectionNumber is 1-based, so section 1 reads option 0.
            MenuOption op = Config.opcionesMenu.get(sectionNumber - 1);
            try {
                // Without a URL, the option's own fragment class is instantiated. A URL starting
                // with http or file (any case) gives a VotacionFragment with true; any other URL
                // gives one with false.
                if (op.url == null || op.url.trim().equals("")) {
                    fragment = (Fragment) op.fragmentClass.newInstance();
                } else {
                    if (op.url.toLowerCase().startsWith("http") || op.url.toLowerCase().startsWith("file"))
                        fragment = VotacionFragment.newInstance(op.url, true, "", op.title);
                    else
                        fragment = VotacionFragment.newInstance(op.url, false, "", op.title);
                }
            } catch (java.lang.InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            Bundle args;
            // An option's own Bundle is reused as is, so the keys below are written into that
            // shared object on every call.
            if (op.arguments == null)
                args = new Bundle();
            else
                args = op.arguments;
            args.putInt("section_number", sectionNumber);
            args.putString("filtro", op.filter);
            args.putString("titulo", op.title);
            
            fragment.setArguments(args);
            return fragment;
        }
        
        public SectionFragment() {
        }
        
        @Override
        public void onAttach(Activity activity) {
            // Pushes this section's title to the host activity, which shows it on the next
            // updateTitle.
            super.onAttach(activity);
            ((MainActivity) activity).setSectionTitle(getArguments().getInt("section_number"));
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            TextView textView = (TextView) rootView.findViewById(R.id.section_label);
            textView.setText(Integer.toString(getArguments().getInt("section_number")));
            return rootView;
        }
    }
    
    public void setSectionTitle(int sectionNumber) {
        // Same 1-based mapping as SectionFragment.newInstance.
        MenuOption op = Config.opcionesMenu.get(sectionNumber - 1);
        actionBarTitle = op.title;
    }
    
    void populateSectorList() {
        String idioma = AppUtils.getLanguage(this);
        // The order column is built from the language code: "en" gives " order by descripcionen".
        sectors = database.queryList(Sector.class, "  ", " order by descripcion" + idioma);
        sectorNames = new ArrayList<>();
        sectorNames.clear();
        sectorNames.add(getString(R.string.texto_sector));
        for (Sector sector : sectors) {
            // Labels follow the language, with "ca" and "en" using their own column and any other
            // language falling back to the Spanish one.
            if (idioma.equals("ca"))
                sectorNames.add(sector.DescripcionCa);
            else if (idioma.equals("en"))
                sectorNames.add(sector.DescripcionEn);
            else
                sectorNames.add(sector.DescripcionEs);
        }
        Context context = getSupportActionBar().getThemedContext();
        ArrayAdapter<String> list = new ArrayAdapter<String>(context, R.layout.simple_dropdown_item_1line, sectorNames);
        // Registers this activity as the dropdown listener, so picks arrive in
        // onNavigationItemSelected.
        getSupportActionBar().setListNavigationCallbacks(list, this);
    }
    
    public void lockDrawer() {
        // With the indicator disabled, onOptionsItemSelected treats the home button as a
        // back-stack pop.
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }
    public void unlockDrawer() {
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }
    
    public void refreshData() {
        // A new task is needed on every refresh because an AsyncTask instance can only be executed
        // once.
        DataLoadTask task = new DataLoadTask();
        task.execute();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        counter =0;
        if (dataLoaded)
        {
            progressSpinner.setVisibility(View.GONE);
        }
        
        FragmentManager fm = getSupportFragmentManager();
        Fragment currentFragment = fm.findFragmentById(R.id.container);
        // When popping leaves the container empty or hidden, the activity finishes instead of
        // showing a blank screen.
        if (currentFragment == null || !currentFragment.isVisible()) {
            finish();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        counter =0;
        
        // Home acts as Up only while lockDrawer has disabled the drawer indicator.
        if (!this.drawerToggle.isDrawerIndicatorEnabled() && item.getItemId() == android.R.id.home) {
            FragmentManager fm = getSupportFragmentManager();
            fm.popBackStack();
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    
        isActive = true;
        if (Config.ACTUALIZA_ON_RESUME) {
            DataLoadTask task = new DataLoadTask();
            task.execute();
        }
        // Registers on every resume; with per-sector notifications, the favourite sector ids are
        // sent joined by commas, otherwise an empty string is sent.
        GcmRegistration.registerDevice(this, Config.notificacionPorSector ? database.queryJoined("select idsector from sectorfavorito", ",") : "");
    }
    
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop cancelled the sponsor rotation; loadSponsor schedules it again.
        loadSponsor();
    }
    
    @Override
    protected void onStop() {
       
        super.onStop();
        // Cleared here so code reading the static flag sees the screen as no longer in front.
        isActive = false;
        // The rotation timer would keep touching the views of a screen no longer shown, and keep
        // the activity alive after it is destroyed. onRestart starts it again.
        if (sponsorTimer != null) {
            sponsorTimer.cancel();
            sponsorTimer = null;
        }
    }
    
    /**
     * doInBackground runs syncAll off the UI thread; onPostExecute then runs onSyncFinished on the
     * UI thread, where views and Config may be updated.
     */
    class DataLoadTask extends AsyncTask<Void, Void, Void> {
        protected Void syncDatabase(Void... params) {
            database.syncAll();
            return null;
        }
        
        protected void onSyncFinished(Void result) {
            progressSpinner.setVisibility(View.GONE);
            dataLoaded = true;
            loadSponsor();
            // On a first start the sector dropdown was built from the empty table before this sync.
            if (sectors.size() == 0) populateSectorList();
            List<App> appList;
            // The first App row becomes Config.app and the menu options are rebuilt; if the table
            // is empty, the previous Config.app stays.
            appList = database.queryList(App.class, "", "");
            if (appList.size() > 0) {
                Config.app = appList.get(0);


                Config.cargaOpcionesMenu(MainActivity.this);
            }

            if (refreshItem != null) {
                refreshItem.setVisible(true);
            }
        }
        
        @Override
        protected void onPreExecute() {
            progressSpinner.setVisibility(ProgressBar.VISIBLE);
            if (refreshItem != null) {
                refreshItem.setVisible(false);
            }
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            return syncDatabase(params);
        }
        
        @Override
        protected void onPostExecute(Void result) {
            onSyncFinished(result);
        }
    }
    
}
