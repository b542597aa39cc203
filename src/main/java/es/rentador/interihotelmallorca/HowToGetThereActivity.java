/*
 * Shows the venue's latitude and longitude from Config.app and opens that point in a maps app.
 */
package es.rentador.interihotelmallorca;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

/** The venue's position from the App row, and a button that opens it in a maps app. */
public class HowToGetThereActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to_get_there);
        // Built once and captured by the listener. Example: 1.5 and 2.25 give "1.5,2.25".
        final String position = Config.app.Latitud + "," + Config.app.Longitud;
        ((TextView) findViewById(R.id.coordinates)).setText(
                getString(R.string.menu_coordenadas, String.valueOf(Config.app.Latitud), String.valueOf(Config.app.Longitud)));
        findViewById(R.id.open_map).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A geo URI whose query repeats the same point, so the maps app searches for and
                // marks that point rather than only centring on it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + position + "?q=" + position)));
            }
        });
    }
}
