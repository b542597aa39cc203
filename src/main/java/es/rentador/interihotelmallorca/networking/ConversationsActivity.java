/*
 * Lists one row per contact, showing the latest message, with the newest conversation first;
 * contacts in conversacioneliminada are skipped. Names come from a map built once from all stored
 * participants. A tap hands IdContacto back to MainActivity and closes this screen.
 */
package es.rentador.interihotelmallorca.networking;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import es.rentador.interihotelmallorca.Config;
import es.rentador.interihotelmallorca.MainActivity;
import es.rentador.interihotelmallorca.R;
import es.rentador.interihotelmallorca.model.DatabaseHelper;
import es.rentador.interihotelmallorca.model.networking.Conversacion;
import es.rentador.interihotelmallorca.model.networking.Participante;

import java.util.HashMap;
import java.util.List;

/**
 * The user's conversations, one per participant with the last message, newest first. A tap opens
 * the conversation in MainActivity through the idconversacion extra.
 */
public class ConversationsActivity extends AppCompatActivity {

	private ListView listView;
	private DatabaseHelper database;
	private List<Conversacion> conversaciones;
	/**
	 * Maps IdParticipante to Nombre so that rows need no query of their own.
	 */
	private HashMap<Integer, String> nombres = new HashMap<Integer, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conversaciones);
		listView = (ListView) findViewById(R.id.lvConversaciones);
		listView.setEmptyView(findViewById(R.id.lblConversacionesVacio));
		database = new DatabaseHelper(this);
		database.getDatabase();

		for (Participante p : database.queryList(Participante.class, "", "")) {
			nombres.put(p.IdParticipante, p.Nombre);
		}
		// SQLite takes the bare columns of a max() aggregate from the row holding the maximum, so
		// each group gives its last message.
		conversaciones = database.queryRows("select _id, IdConversacion, IdContacto, Enviado, Mensaje, max(Fecha) as Fecha from conversacion"
				+ " where IdContacto not in (select IdContacto from conversacioneliminada)"
				+ " group by IdContacto order by max(Fecha) desc", Conversacion.class);

		// Reuses the two-line system row: super.getView fills text1 from toString, and the code
		// then replaces it with the name and puts the message in text2.
		listView.setAdapter(new ArrayAdapter<Conversacion>(this, android.R.layout.simple_list_item_2, android.R.id.text1, conversaciones) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				Conversacion c = getItem(position);
				// A contact with no stored participant shows an empty name instead of null.
				String nombre = nombres.get(c.IdContacto);
				((TextView) row.findViewById(android.R.id.text1)).setText(nombre == null ? "" : nombre);
				((TextView) row.findViewById(android.R.id.text2)).setText(c.Mensaje);
				return row;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ConversationsActivity.this, MainActivity.class);
				// Sends the contact id, not IdConversacion, because conversations are keyed by
				// participant here.
				intent.putExtra(Config.PACKAGE + ".idconversacion", conversaciones.get(position).IdContacto);
				// CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity, which then gets
				// the extra through onNewIntent; finish takes this list off the back stack.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			}
		});
	}
}
