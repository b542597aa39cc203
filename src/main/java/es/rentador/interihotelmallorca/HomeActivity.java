/*
 * Hosts the home page inside a VotacionFragment and chooses its URL by Config.ES_INICIO_WEB.
 */
package es.rentador.interihotelmallorca;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/** The Inicio page: Config.URL_HOME when the home is a web page, else the URL the App row gives. */
public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Runs only on a fresh start. After recreation, the FragmentManager restores the fragment
        // already added, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            String url = Config.ES_INICIO_WEB ? Config.URL_HOME : Config.app.URLInicio;
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.home_container, VotacionFragment.newInstance(url, true, "", getString(R.string.opcion_inicio)))
                    .commit();
        }
    }
}
