/*
 * Shows whether an accreditation is linked and lets the user link one through ExhibitorLinkDialog.
 * onCreate fills the text once. After a successful link, the dialog's listener calls
 * showAccreditation again, and by then Config.rentadorCode and Config.email already hold the new
 * values.
 */
package es.rentador.interihotelmallorca;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

/** The accreditation linked to the app, if any, and a button to link one. */
public class AccreditationActivity extends AppCompatActivity {
    TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accreditation);
        text = (TextView) findViewById(R.id.accreditation_text);
        showAccreditation();
        findViewById(R.id.link_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens with the current code already in its box, which is empty when
                // nothing is linked yet.
                ExhibitorLinkDialog dlg = new ExhibitorLinkDialog(AccreditationActivity.this, Config.rentadorCode);
                dlg.setTitle(getString(R.string.asociar_acreditacion));
                dlg.setOnExhibitorLinkedListener(new ExhibitorLinkDialog.OnExhibitorLinkedListener() {
                    @Override
                    public void onExhibitorLinked() {
                        showAccreditation();
                    }
                });
                dlg.show();
            }
        });
    }

    /**
     * Reads Config on every call, so it always shows the latest link. An empty code gives the "no
     * accreditation" text; any other code is shown together with its email.
     */
    void showAccreditation() {
        if (Config.rentadorCode.equals(""))
            text.setText(R.string.menu_sin_acreditacion);
        else
            text.setText(getString(R.string.menu_acreditacion_asociada, Config.rentadorCode, Config.email));
    }
}
