/*
 * Shows one conversation from the local database and sends new messages through the web service.
 * onCreate reads the participant id from the arguments, onCreateView opens the database and
 * onActivityCreated wires the button and loads the list, and each step needs the one before it.
 * SendTask posts the text; on an ok reply it resyncs only the Conversacion table and reloads, so a
 * sent message appears once the server's copy is stored.
 */
package es.rentador.interihotelmallorca.networking;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import es.rentador.interihotelmallorca.Config;
import es.rentador.interihotelmallorca.MainActivity;
import es.rentador.interihotelmallorca.R;
import es.rentador.interihotelmallorca.WebService;
import es.rentador.interihotelmallorca.model.DatabaseHelper;
import es.rentador.interihotelmallorca.model.networking.Conversacion;
import es.rentador.interihotelmallorca.model.networking.Participante;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * The messages exchanged with one participant (conversationId = their IdParticipante, which the
 * conversacion rows hold as IdContacto), and a box to send a new one.
 */
public class ConversationFragment extends Fragment {

	/**
	 * Public so that loadConversation can switch participants; onCreate overwrites it from the
	 * arguments, which survive a rebuild.
	 */
	public int conversationId;
	/**
	 * Set by loadConversation and used both as the action-bar title and as the author of received
	 * messages; it stays empty when the participant is not stored.
	 */
	private String participantName = "";
	private ListView listView;
	private EditText messageEdit;
	private Button sendButton;
	private DatabaseHelper database;

	public static ConversationFragment newInstance(int id) {
		ConversationFragment fragment = new ConversationFragment();
		Bundle args = new Bundle();
		args.putInt("id", id);
		fragment.setArguments(args);
		fragment.conversationId = id;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A rebuilt fragment comes back through the empty constructor, so the id must be read from
		// the arguments, not taken from newInstance.
		conversationId = getArguments().getInt("id");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_conversacion, container, false);
		listView = (ListView) view.findViewById(R.id.lvConversacion);
		messageEdit = (EditText) view.findViewById(R.id.txtConversacionMensaje);
		sendButton = (Button) view.findViewById(R.id.btnConversacionEnviar);
		database = new DatabaseHelper(getActivity());
		database.getDatabase();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = messageEdit.getText().toString().trim();
				// The text is trimmed first, so a message of only spaces is refused here and never
				// reaches the server.
				if (text.equals("")) {
					Toast.makeText(getActivity(), R.string.netw_mensaje_vacio, Toast.LENGTH_LONG).show();
					return;
				}
				// onPreExecute disables the button, so a second tap cannot start a duplicate send
				// while one is running.
				new SendTask().execute(text);
			}
		});
		// Runs after onCreateView has set listView and database, which loadConversation needs.
		loadConversation(conversationId);
	}

	/** Shows the stored messages with participant id, oldest first. */
	public void loadConversation(int id) {
		conversationId = id;
		// An unknown id leaves the name empty instead of failing, and any stored messages are
		// still listed.
		List<Participante> participantes = database.queryList(Participante.class, " where idparticipante=?", "", Integer.toString(id));
		participantName = participantes.size() > 0 ? participantes.get(0).Nombre : "";
		// Sorted by Fecha ascending, so the newest message is at the bottom.
		List<Conversacion> mensajes = database.queryList(Conversacion.class, " where idcontacto=?", " order by Fecha ", Integer.toString(id));
		listView.setAdapter(new MessageAdapter(getActivity(), mensajes));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears the items that other screens added and switches the action bar to a plain title
		// showing the participant's name.
		menu.clear();
		((MainActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
		((MainActivity) getActivity()).getSupportActionBar().setTitle(participantName);
	}

	/** One row per message: who wrote it (the user when Enviado), its time and its text. */
	class MessageAdapter extends ArrayAdapter<Conversacion> {
		/**
		 * The formatter uses the device's default time zone; e.g. a message at 14:05 on 3 May
		 * shows as 03/05 14:05.
		 */
		private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM HH:mm");

		public MessageAdapter(Context context, List<Conversacion> objects) {
			super(context, R.layout.row_conversacion, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				row = getActivity().getLayoutInflater().inflate(R.layout.row_conversacion, parent, false);
			}
			Conversacion mensaje = getItem(position);
			((TextView) row.findViewById(R.id.lblConversacionAutor)).setText(mensaje.Enviado ? getString(R.string.netw_yo) : participantName);
			((TextView) row.findViewById(R.id.lblConversacionFecha)).setText(sdf.format(mensaje.Fecha));
			((TextView) row.findViewById(R.id.lblConversacionMensaje)).setText(mensaje.Mensaje);
			return row;
		}
	}

	/** Sends the text to the current participant; on "ok" resyncs the conversations and reloads. */
	class SendTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			// onPostExecute enables it again whether the send worked or not.
			sendButton.setEnabled(false);
		}

		@Override
		protected String doInBackground(String... params) {
			// Each part is passed through Uri.encode, so slashes, spaces or ampersands in a
			// message or in the credentials cannot break the URL.
			String respuesta = WebService.request(Config.WS_NETW_ENVIA_MENSAJE + "/" + Uri.encode(Config.email) + "/" + Uri.encode(Config.password)
					+ "?id=" + conversationId + "&mensaje=" + Uri.encode(params[0]));
			// Only the reply ok, ignoring surrounding whitespace, counts as sent; any other text
			// is an error.
			if (respuesta.trim().equals("ok")) {
				// The resync still runs on the background thread, so the reload in onPostExecute
				// reads the server's copy of the new message.
				for (DatabaseHelper.TableSync spec : DatabaseHelper.tableSpecs) {
					if (spec.table instanceof Conversacion) {
						database.syncTable(spec);
					}
				}
			}
			return respuesta;
		}

		@Override
		protected void onPostExecute(String respuesta) {
			sendButton.setEnabled(true);
			// Uses the same test as doInBackground: the box is cleared only when the message was
			// accepted, and after a failure the text stays for another try.
			if (respuesta.trim().equals("ok")) {
				messageEdit.setText("");
				loadConversation(conversationId);
			} else {
				Toast.makeText(getActivity(), R.string.error_envio, Toast.LENGTH_LONG).show();
			}
		}
	}
}
