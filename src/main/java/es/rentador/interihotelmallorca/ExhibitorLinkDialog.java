/*
 * Dialog that asks for an accreditation code and an email and checks them with the server.
 * onCreate fills the code from the caller and the email from saved preferences. The accept button
 * checks the input and the network, then LinkTask sends both values. On an "ok" reply,
 * onPostExecute saves them to preferences and Config, calls Config.actualizaEntidadesConLogin,
 * closes the dialog and notifies the listener. Any other reply keeps the dialog open.
 */
package es.rentador.interihotelmallorca;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Links the user's accreditation: the code and its email are checked with the server
 * (ValidaRentadorCode). Once accepted they are saved ("RentadorCode", "Email") and the
 * appointments start to sync.
 */
public class ExhibitorLinkDialog extends Dialog implements View.OnClickListener {
	private Context context;
	/**
	 * Only the starting text of the box. The value actually sent is whatever the box holds when
	 * the user accepts.
	 */
	private String code;
	private EditText codeInput, emailInput;
	private Button acceptButton, cancelButton;
	/**
	 * Optional. When it is null, nobody is told about a successful link.
	 */
	private OnExhibitorLinkedListener listener;

	/**
	 * @param code Prefills the accreditation code box.
	 */
	public ExhibitorLinkDialog(Context context, String code) {
		super(context);

		this.context = context;
		this.code = code;
	}

	public void setOnExhibitorLinkedListener(OnExhibitorLinkedListener l) {
		this.listener = l;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_vincular_acreditacion);

		codeInput = (EditText) findViewById(R.id.txtDialogoAcreditacionCodigo);
		emailInput = (EditText) findViewById(R.id.txtDialogoAcreditacionEmail);
		acceptButton = (Button) findViewById(R.id.btnDialogoAcreditacionAceptar);
		cancelButton = (Button) findViewById(R.id.btnDialogoAcreditacionCancelar);

		SharedPreferences preferences = context.getSharedPreferences(Config.PACKAGE, Context.MODE_PRIVATE);
		codeInput.setText(code);
		// The last saved email, or empty when none was saved. onPostExecute writes the same key.
		emailInput.setText(preferences.getString("Email", ""));

		acceptButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnDialogoAcreditacionAceptar: {
			// These local copies are trimmed, so a box holding only spaces counts as empty.
			String code = codeInput.getText().toString().trim();
			String email = emailInput.getText().toString().trim();
			if (code.equals("") || email.equals("")) {
				Toast.makeText(context, context.getString(R.string.dlg_codigo_email_requeridos), Toast.LENGTH_LONG).show();
				return;
			}
			if (!AppUtils.isNetworkAvailable(context)) {
				Toast.makeText(context, context.getString(R.string.internet_requerido), Toast.LENGTH_LONG).show();
				return;
			}
			// Stays disabled until the reply, so one tap sends one request. onPostExecute
			// re-enables it on failure.
			acceptButton.setEnabled(false);
			new LinkTask().execute(code, email);
		}
		break;

		case R.id.btnDialogoAcreditacionCancelar: {
			// cancel() also dismisses the dialog, and nothing is saved.
			cancel();
		}
		break;
		}
	}

	/**
	 * Params: code and email. The result is the server's reply, "ok" when the code has that email.
	 */
	class LinkTask extends AsyncTask<String, Void, String> {
		/**
		 * Filled in doInBackground and read in onPostExecute, which AsyncTask runs after it, so
		 * the values saved are exactly the ones sent.
		 */
		String code;
		String email;

		@Override
		protected String doInBackground(String... params) {
			code = params[0];
			email = params[1];
			// Both values are URL-encoded, so characters such as "+" or "@" in the email reach the
			// server intact.
			return WebService.request(Config.WS_VALIDA_XERIACODE + "?xeriacode=" + Uri.encode(code) + "&email=" + Uri.encode(email));
		}

		@Override
		protected void onPostExecute(String result) {
			// Only the exact text "ok" counts as success. Any other reply, an error text included,
			// is treated as a rejected code.
			if (result.equals("ok")) {
				SharedPreferences.Editor editor = context.getSharedPreferences(Config.PACKAGE, Context.MODE_PRIVATE).edit();
				editor.putString("RentadorCode", code);
				editor.putString("Email", email);
				// commit writes synchronously, so the new code is on disk before Config is
				// updated.
				editor.commit();
				Config.rentadorCode = code;
				Config.email = email;
				// Runs after Config holds the new code and email, so it sees the linked account.
				Config.actualizaEntidadesConLogin(context);
				dismiss();
				// Called last, after dismiss and after Config has changed, so
				// AccreditationActivity's showAccreditation reads the new values.
				if (listener != null) {
					listener.onExhibitorLinked();
				}
			} else {
				Toast.makeText(context, context.getString(R.string.dlg_codigo_no_valido), Toast.LENGTH_LONG).show();
				acceptButton.setEnabled(true);
			}
		}
	}

	public interface OnExhibitorLinkedListener {
		void onExhibitorLinked();
	}
}
