/*
 * Has no layout. onCreate clears the login state, reloads Config's data and finishes at once.
 */
package es.rentador.interihotelmallorca;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import es.rentador.interihotelmallorca.model.DatabaseHelper;

/**
 * Forgets the saved accreditation and networking credentials and the networking profile, so the
 * tables that need them stop syncing and networking asks for the login again, and returns at once.
 */
public class LogoutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // commit writes synchronously, so the credentials are gone from disk before Config is
        // cleared.
        getSharedPreferences(Config.PACKAGE, MODE_PRIVATE).edit()
                .remove("RentadorCode").remove("Email").remove("Password").commit();
        Config.rentadorCode = "";
        Config.email = "";
        Config.password = "";
        // Deletes every row of perfil, and the next line resets the profile id to match.
        new DatabaseHelper(this).getDatabase().execSQL("delete from perfil");
        Config.ID_PERFIL_NETWORKING = 0;
        // Runs after Config has been cleared, so it works with the empty credentials.
        Config.cargaEntidades(this);
        Toast.makeText(this, R.string.menu_desconectado, Toast.LENGTH_SHORT).show();
        finish();
    }
}
