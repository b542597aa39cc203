package es.rentador.interihotelmallorca;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

/**
 * Forgets the saved accreditation and networking credentials, so the tables that need them stop
 * syncing, and returns at once.
 */
public class LogoutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSharedPreferences(Config.PACKAGE, MODE_PRIVATE).edit()
                .remove("RentadorCode").remove("Email").remove("Password").commit();
        Config.rentadorCode = "";
        Config.email = "";
        Config.password = "";
        Config.cargaEntidades(this);
        Toast.makeText(this, R.string.menu_desconectado, Toast.LENGTH_SHORT).show();
        finish();
    }
}
