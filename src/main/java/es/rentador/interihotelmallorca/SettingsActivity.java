/*
 * Shows every Sector as a multiple-choice row, with names in the app language and the rows already
 * in SectorFavorito checked. Row i of the ListView is sectors.get(i), and both the initial
 * checking and save rely on that. save rewrites the favourites from the checked rows, sends their
 * ids to GcmRegistration and closes the screen.
 */
package es.rentador.interihotelmallorca;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import es.rentador.interihotelmallorca.gcm.GcmRegistration;
import es.rentador.interihotelmallorca.model.DatabaseHelper;
import es.rentador.interihotelmallorca.model.Sector;
import es.rentador.interihotelmallorca.model.SectorFavorito;

import java.util.ArrayList;
import java.util.List;

/**
 * The sectors the user wants notifications for. Saving replaces the SectorFavorito rows and
 * registers the device again with the chosen sector ids.
 */
public class SettingsActivity extends AppCompatActivity {
    DatabaseHelper db;
    List<Sector> sectors;
    ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        db = new DatabaseHelper(this);
        db.getDatabase();
        String idioma = AppUtils.getLanguage(this);
        // The sort column is "descripcion" plus the language code, e.g. "descripcionen" for "en".
        sectors = db.queryList(Sector.class, "  ", " order by descripcion" + idioma);
        List<String> names = new ArrayList<String>();
        for (Sector sector : sectors) {
            // Any language other than "ca" or "en" falls back to the Spanish description.
            if (idioma.equals("ca"))
                names.add(sector.DescripcionCa);
            else if (idioma.equals("en"))
                names.add(sector.DescripcionEn);
            else
                names.add(sector.DescripcionEs);
        }

        list = (ListView) findViewById(R.id.list);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
        List<Integer> favourites = db.queryColumn(Integer.class, "select IdSector from SectorFavorito");
        for (int i = 0; i < sectors.size(); i++) {
            // IdSector is boxed to Integer, so contains compares it by value against the stored
            // ids.
            list.setItemChecked(i, favourites.contains(sectors.get(i).IdSector));
        }

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    void save() {
        // All previous favourites are deleted first, so an unchecked row is dropped. With nothing
        // checked, the table ends empty and ids stays "".
        db.getDatabase().execSQL("delete from SectorFavorito");
        String ids = "";
        for (int i = 0; i < sectors.size(); i++) {
            if (list.isItemChecked(i)) {
                SectorFavorito favourite = new SectorFavorito();
                favourite.IdSector = sectors.get(i).IdSector;
                db.insert(favourite);
                // Builds a comma list with no leading comma: checked ids 3 and 7 give "3,7".
                ids = ids + (ids.equals("") ? "" : ",") + favourite.IdSector;
            }
        }
        Config.pideSectores = false;
        GcmRegistration.registerDevice(this, ids);
        finish();
    }
}
