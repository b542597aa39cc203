// Stand-in for Google Play Services (the real library is not available here): cloud messaging.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

/**
 * Cloud messaging registration. The stand-in makes a random token the first time a sender is
 * registered on this installation and keeps it in the preferences file "gms_gcm".
 */
public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** This device's registration token for the senders; blocking, call it off the main thread. */
    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IOException("INVALID_SENDER");
        }
        for (String senderId : senderIds) {
            if (TextUtils.isEmpty(senderId)) {
                throw new IOException("INVALID_SENDER");
            }
        }
        SharedPreferences prefs = context.getSharedPreferences("gms_gcm", Context.MODE_PRIVATE);
        String key = "token:" + TextUtils.join(",", senderIds);
        String token = prefs.getString(key, null);
        if (token == null) {
            // The token is a local random UUID kept for each sender list. Real GCM gets the token
            // from its servers over the network.
            token = UUID.randomUUID().toString();
            prefs.edit().putString(key, token).commit();
        }
        return token;
    }
}
