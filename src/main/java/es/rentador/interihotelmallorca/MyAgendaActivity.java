/*
 * Lists the user's saved agenda entries in a two-line list. Each MiAgenda row, read earliest
 * first, is turned into a display name from either the Expositor or the Evento table, plus a
 * formatted time. Both lists are filled in the same order, so position i of names and position i
 * of times belong to the same entry, and getView pairs them by position.
 */
package es.rentador.interihotelmallorca;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import es.rentador.interihotelmallorca.model.DatabaseHelper;
import es.rentador.interihotelmallorca.model.MiAgenda;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/** The user's own agenda: the exhibitors and conferences saved with a time, earliest first. */
public class MyAgendaActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_agenda);
        DatabaseHelper db = new DatabaseHelper(this);
        db.getDatabase();
        // FechaHora holds the local calendar time the user picked, so it is shown in the default zone.
        SimpleDateFormat format = new SimpleDateFormat("dd MMM HH:mm");
        List<String> names = new ArrayList<String>();
        final List<String> times = new ArrayList<String>();
        for (MiAgenda entry : db.queryList(MiAgenda.class, "", " order by FechaHora")) {
            // An entry with a nonzero IdExpositor names an exhibitor. Otherwise its IdEvent is
            // used, and the conference name takes the English column for "en" and the default
            // column for any other language.
            List<String> name = entry.IdExpositor != 0
                    ? db.queryColumn(String.class, "select NombreComercial from Expositor where IdExpositor=?", Integer.toString(entry.IdExpositor))
                    : db.queryColumn(String.class, "select " + (Config.idioma.equals("en") ? "NombreEn" : "Nombre") + " from Evento where IdEvent=?", Integer.toString(entry.IdEvent));
            // When no row matches, the query gives an empty list and a blank name is added, so
            // names and times stay aligned.
            names.add(name.isEmpty() ? "" : name.get(0));
            times.add(format.format(entry.FechaHora));
        }

        ListView list = (ListView) findViewById(R.id.list);
        list.setEmptyView(findViewById(R.id.empty));
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_2, android.R.id.text1, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter puts the name in text1; the second line is filled here from
                // times at the same position.
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text2)).setText(times.get(position));
                return view;
            }
        });
    }
}
