/*
 * Lists every Doc row by name and opens the tapped row's URL with ACTION_VIEW, letting the system
 * choose the app. names is built from docs in the same order, so a list position indexes straight
 * back into docs.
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

import es.rentador.interihotelmallorca.model.DatabaseHelper;
import es.rentador.interihotelmallorca.model.Doc;

import java.util.ArrayList;
import java.util.List;

/** The event's documents; a tap opens the document's URL. */
public class DocumentsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_documents);
        DatabaseHelper db = new DatabaseHelper(this);
        db.getDatabase();
        // The where and order clauses are empty, so all rows arrive in the database's own order.
        final List<Doc> docs = db.queryList(Doc.class, "", "");
        List<String> names = new ArrayList<String>();
        for (Doc doc : docs) {
            names.add(doc.Nombre);
        }

        ListView list = (ListView) findViewById(R.id.list);
        // Shown in place of the list when there are no documents.
        list.setEmptyView(findViewById(R.id.empty));
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // docs is final so that the listener can read it. Positions match because the
                // adapter holds names in the same order as docs.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(docs.get(position).Url)));
            }
        });
    }
}
