/*
 * Builds a list of the social networks whose TIENE_ flag is on in Config, in a fixed order, and
 * opens the tapped one's URL with an ACTION_VIEW intent.
 */
package es.rentador.interihotelmallorca;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/** The social networks that are on in Config; a tap opens the network's page. */
public class SocialNetworksActivity extends AppCompatActivity {
    /**
     * names and urls are parallel lists. add appends to both, so a row's adapter index is also the
     * index of its URL.
     */
    final List<String> names = new ArrayList<String>();
    final List<String> urls = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_networks);
        if (Config.TIENE_FACEBOOK) add("Facebook", Config.URL_FACEBOOK);
        if (Config.TIENE_TWITTER) add("Twitter", Config.URL_TWITTER);
        if (Config.TIENE_LINKEDIN) add("LinkedIn", Config.URL_LINKEDIN);
        if (Config.TIENE_INSTAGRAM) add("Instagram", Config.URL_INSTAGRAM);

        ListView list = (ListView) findViewById(R.id.list);
        list.setEmptyView(findViewById(R.id.empty));
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The URL at the same position is parsed and handed to whatever app handles it.
                // With no flag on, the empty view shows and there is no row to tap.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urls.get(position))));
            }
        });
    }

    void add(String name, String url) {
        names.add(name);
        urls.add(url);
    }
}
