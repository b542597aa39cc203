/*
 * Runs the push registration on an AsyncTask so the blocking GCM and HTTP calls stay off the
 * caller's thread. The token is stored before the server is told, so it is kept even when the
 * server call fails.
 */
package es.rentador.interihotelmallorca.gcm;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import es.rentador.interihotelmallorca.Config;
import es.rentador.interihotelmallorca.WebService;

import java.io.IOException;

/**
 * Registers the device for push notifications and tells the server its id and the sectors whose
 * notifications it wants.
 */
public class GcmRegistration {
    static final String TAG = "GcmRegistration";

    /**
     * Runs in the background: gets the registration id, keeps it in the "GCM" preferences under
     * "registration_id" and sends it with the sectors, e.g. "3,7" ("" for all). A failure is only
     * logged.
     */
    public static void registerDevice(Context context, String sectors) {
        // The task holds only the application context, so it does not reference the calling
        // activity, which SettingsActivity finishes right after this call.
        final Context appContext = context.getApplicationContext();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String token = GoogleCloudMessaging.getInstance(appContext).register(Config.GCM_SENDER_ID);
                    appContext.getSharedPreferences("GCM", Context.MODE_PRIVATE).edit()
                            .putString("registration_id", token).commit();
                    // The token is URL-encoded, but sectors is appended as given, so it must be a
                    // comma list of ids or empty.
                    String reply = WebService.request(Config.WS_CGM_REGISTRA_ID + "?deviceid=" + Uri.encode(token)
                            + "&sectores=" + sectors + "&plataforma=android");
                    // request already turns an empty reply into "error" text, so this one check
                    // covers both server and network failures.
                    if (reply.startsWith("error")) {
                        Log.e(TAG, "Registration not sent: " + reply);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Registration failed", e);
                }
                return null;
            }
        }.execute();
    }
}
