/*
 * Shows the floor plan image. ImageLoader loads it into the screen's ImageView from the App row's
 * URL, falling back to Config.URL_PLANO_IMAGEN.
 */
package es.rentador.interihotelmallorca;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import es.rentador.interihotelmallorca.images.ImageLoader;

/** The floor plan as one image: the App row's URLPlano, else Config.URL_PLANO_IMAGEN. */
public class FloorPlanImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_floor_plan_image);
        String url = Config.app.URLPlano;
        // Both null and empty count as missing, and either one falls back to the configured image.
        if (url == null || url.equals("")) url = Config.URL_PLANO_IMAGEN;
        new ImageLoader(this).display(url, (ImageView) findViewById(R.id.plan_image));
    }
}
