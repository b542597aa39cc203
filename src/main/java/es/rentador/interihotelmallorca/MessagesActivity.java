/*
 * Reads every Notificacion row, newest first, and shows each one as a two-line list item: the
 * title on top, the date and message below. titles feeds the adapter. texts is built in the same
 * loop, and getView reads it at the same position.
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
import es.rentador.interihotelmallorca.model.Notificacion;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/** The messages sent to the app's users, newest first. */
public class MessagesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        DatabaseHelper db = new DatabaseHelper(this);
        db.getDatabase();
        // Day/month/year with a 24-hour time, in the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        List<String> titles = new ArrayList<String>();
        final List<String> texts = new ArrayList<String>();
        for (Notificacion n : db.queryList(Notificacion.class, "", " order by Fecha desc")) {
            titles.add(n.Titulo);
            texts.add(format.format(n.Fecha) + "\n" + n.Mensaje);
        }

        ListView list = (ListView) findViewById(R.id.list);
        list.setEmptyView(findViewById(R.id.empty));
        // simple_list_item_2 holds two TextViews. Passing text1 tells ArrayAdapter where to put
        // each title.
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_2, android.R.id.text1, titles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text2)).setText(texts.get(position));
                return view;
            }
        });
    }
}
