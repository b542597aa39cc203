/*
 * Dialog that sends a comment about one event. onClick checks that the trimmed text is not empty
 * and that a network is up, disables the send button and starts ComentarioTask with a URL carrying
 * the event id, the device id and the encoded text. onPostExecute runs on the main thread and
 * shows the outcome. It then either re-enables the button for a retry or closes the dialog.
 */
package es.rentador.interihotelmallorca;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Sends the user's comment on a conference (EnviaComentario), signed with this device's push
 * registration id.
 */
public class ComentarioDialog extends Dialog implements View.OnClickListener {
	/**
	 * Kept for toasts, preferences and strings, because the task finishes after onClick has
	 * returned.
	 */
	private Context context;
	private int idEvent;
	private EditText commentInput;
	private Button sendButton;

	public ComentarioDialog(Context context, int idEvent) {
		super(context);

		this.context = context;
		this.idEvent = idEvent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_comentario);

		commentInput = (EditText) findViewById(R.id.txtDialogoComentario);
		sendButton = (Button) findViewById(R.id.btnDialogoComentarioEnviar);
		sendButton.setOnClickListener(this);
	}

	public void onClick(View v) {
		// Trimmed, so a comment made only of spaces counts as empty.
		String comment = commentInput.getText().toString().trim();
		if (comment.equals("")) {
			Toast.makeText(context, context.getString(R.string.dlg_comentario_vacio), Toast.LENGTH_LONG).show();
			return;
		}
		if (!AppUtils.isNetworkAvailable(context)) {
			Toast.makeText(context, context.getString(R.string.internet_requerido), Toast.LENGTH_LONG).show();
			return;
		}
		// The device id is the one GcmRegistration stored, empty when there is none.
		String deviceid = context.getSharedPreferences("GCM", Context.MODE_PRIVATE).getString("registration_id", "");
		// Stays disabled until the reply arrives, so further taps cannot start a second send.
		sendButton.setEnabled(false);
		// Uri.encode escapes the comment, so spaces, "&" or "=" in it cannot break the query
		// string.
		new ComentarioTask().execute(Config.WS_ENVIA_COMENTARIO + "?tabla=event&idRegistro=" + idEvent
				+ "&deviceid=" + deviceid + "&comentario=" + Uri.encode(comment));
	}

	class ComentarioTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			return WebService.request(urls[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			// A reply starting with "err" counts as a failure, as for ratings.
			if (result.startsWith("err")) {
				Toast.makeText(context, context.getString(R.string.error_envio), Toast.LENGTH_LONG).show();
				// Re-enabled so the user can try again with the same text.
				sendButton.setEnabled(true);
			} else {
				Toast.makeText(context, context.getString(R.string.envio_correcto), Toast.LENGTH_SHORT).show();
				// The dialog is dismissed only on success, so a comment that failed stays in the
				// box.
				dismiss();
			}
		}
	}
}
