/*
 * Logs the user in to networking. The button checks both fields and starts LoginTask, which does
 * the request, the parsing, the storage and the sync off the main thread. onPostExecute then
 * either closes the screen or re-enables the button and shows an error. Other screens read the
 * state written here: the perfil table, the saved preferences and the static Config fields.
 */
package es.rentador.interihotelmallorca.networking;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import es.rentador.interihotelmallorca.Config;
import es.rentador.interihotelmallorca.R;
import es.rentador.interihotelmallorca.WebService;
import es.rentador.interihotelmallorca.model.DatabaseHelper;
import es.rentador.interihotelmallorca.model.networking.Conversacion;
import es.rentador.interihotelmallorca.model.networking.Participante;
import es.rentador.interihotelmallorca.model.networking.Perfil;

/**
 * Networking login. On success the profile and the credentials are stored, the participant and
 * conversation tables are synced and the screen closes, returning to the one that opened it.
 */
public class LoginActivity extends AppCompatActivity {

	private EditText emailEdit;
	private EditText passwordEdit;
	private Button loginButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		emailEdit = (EditText) findViewById(R.id.txtLoginEmail);
		passwordEdit = (EditText) findViewById(R.id.txtLoginPassword);
		loginButton = (Button) findViewById(R.id.btnLoginAcceder);

		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = emailEdit.getText().toString().trim();
				// Only the email is trimmed; spaces in the password are sent as typed.
				String password = passwordEdit.getText().toString();
				if (email.equals("") || password.equals("")) {
					Toast.makeText(LoginActivity.this, R.string.netw_campos_obligatorios, Toast.LENGTH_LONG).show();
					return;
				}
				new LoginTask().execute(email, password);
			}
		});
	}

	/**
	 * Params: email, password. Everything up to the sync runs in the background; the result is
	 * true when the server accepted the credentials.
	 */
	class LoginTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			loginButton.setEnabled(false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String email = params[0];
			String password = params[1];
			String respuesta = WebService.request(Config.WS_NETW_LOGIN + "&email=" + Uri.encode(email) + "&password=" + Uri.encode(password));
			// A reply starting with error is a refused login; any other reply must parse as a
			// Perfil JSON object, or the login fails as well.
			if (respuesta.startsWith("error")) {
				return false;
			}
			Perfil perfil;
			try {
				perfil = DatabaseHelper.fromJson(Perfil.class, new JSONObject(respuesta));
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}

			DatabaseHelper database = new DatabaseHelper(LoginActivity.this);
			// The old rows are deleted first so that the table keeps a single profile after a new
			// login.
			database.getDatabase().execSQL("delete from perfil");
			database.insert(perfil);

			SharedPreferences sharedPref = getSharedPreferences(Config.PACKAGE, MODE_PRIVATE);
			// commit writes synchronously, which is acceptable here because this code runs on the
			// background thread.
			sharedPref.edit().putString("Email", email).putString("Password", password).commit();

			Config.email = email;
			Config.password = password;
			// For the multiRole test below: Roles "a|b" splits into two parts, so multiRole
			// becomes true, while a single role or an empty string gives one part.
			Config.roles = perfil.Roles;
			Config.ID_PERFIL_NETWORKING = perfil.IdPerfil;
			// Roles are pipe-separated, as MiApp reads them at start.
			Config.multiRole = Config.roles.split("\\|").length > 1;
			Config.actualizaEntidadesConLogin(LoginActivity.this);

			// Only the participant and conversation tables are synced here; they feed the
			// conversation screens and the area filter.
			for (DatabaseHelper.TableSync spec : DatabaseHelper.tableSpecs) {
				if (spec.table instanceof Participante || spec.table instanceof Conversacion) {
					database.syncTable(spec);
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			// On success the screen closes without a toast, and the button stays disabled because
			// the activity is finishing.
			if (ok) {
				finish();
			} else {
				loginButton.setEnabled(true);
				Toast.makeText(LoginActivity.this, R.string.netw_login_incorrecto, Toast.LENGTH_LONG).show();
			}
		}
	}
}
