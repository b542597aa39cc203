/*
 * Gives every Robolectric test a running event server and an app reset to its first-start state.
 * Before the first test it snapshots every non-final public static Config field. Before each test
 * it starts the server on the port from a system property, defaulting to 18080. After each test it
 * stops the server, drops the shared database and restores the snapshot. The helpers drive the
 * main thread: idle runs posted work, waitFor polls a condition, and startMain, openOption and
 * rebuilt are built on them.
 */
package es.rentador.interihotelmallorca;

import android.os.Looper;
import android.support.v4.app.Fragment;

import com.google.android.gms.analytics.Tracker;

import es.rentador.interihotelmallorca.model.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.EventServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests. The app starts as Android starts it (Robolectric creates MiApp from the
 * manifest); each test has the event server stand-in with its data fresh, and afterwards the
 * app's static state goes back to what a first start leaves.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Static, so the snapshot is taken only once, at the first test, before any test has changed
     * Config.
     */
    private static Map<Field, Object> configAtStart;
    protected EventServer server;

    @Before
    public void startServer() throws Exception {
        if (configAtStart == null) {
            configAtStart = new HashMap<Field, Object>();
            for (Field field : es.rentador.interihotelmallorca.Config.class.getFields()) {
                // Final fields are skipped because set would throw on them; getFields returns only
                // public fields.
                if (!Modifier.isFinal(field.getModifiers())) {
                    configAtStart.put(field, field.get(null));
                }
            }
        }
        server = new EventServer(new File("stubs/server/data"));
        server.start(Integer.getInteger("standin.port", 18080));
    }

    @After
    public void resetApp() throws Exception {
        server.stop();
        // The next test's MiApp opens the database copied into its own data directory.
        DatabaseHelper.database.close();
        // The database is closed and nulled together, so no closed handle carries over into the
        // next test.
        DatabaseHelper.database = null;
        for (Map.Entry<Field, Object> entry : configAtStart.entrySet()) {
            entry.getKey().set(null, entry.getValue());
        }
        // Clears the recorded analytics hits so each test sees only its own.
        Tracker.hits().clear();
    }

    /** Starts the main screen and waits for the sync that its onResume begins. */
    protected MainActivity startMain() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.dataLoaded;
            }
        });
        return activity;
    }

    /** Opens the drawer option with that tag, as a tap on it does. */
    protected void openOption(MainActivity activity, String tag) {
        for (int i = 0; i < Config.opcionesMenu.size(); i++) {
            if (Config.opcionesMenu.get(i).tag.equals(tag)) {
                // Calls the same method a drawer tap reaches, by index in Config.opcionesMenu,
                // then runs posted work so the new fragment is shown.
                activity.onDrawerItemSelected(i);
                idle();
                return;
            }
        }
        fail("no drawer option " + tag);
    }

    /** That fragment as the system rebuilds it after a rotation or a restart (empty constructor, same arguments), shown in the container. */
    protected static Fragment rebuilt(MainActivity activity, Fragment fragment) {
        // instantiate uses the empty constructor and sets the arguments, so fields that only
        // newInstance set come back at their defaults.
        Fragment copy = Fragment.instantiate(activity, fragment.getClass().getName(), fragment.getArguments());
        activity.getSupportFragmentManager().beginTransaction().add(R.id.container, copy).commitNow();
        idle();
        return copy;
    }

    /** Runs what is posted to the main thread. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background tasks run, and the main thread handle their results, until the condition holds (30 s at most). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // 600 rounds of 50 ms make the 30 s limit; idle runs first in each round, so results
        // posted by background tasks are handled before the check.
        for (int i = 0; i < 600; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting");
    }
}
