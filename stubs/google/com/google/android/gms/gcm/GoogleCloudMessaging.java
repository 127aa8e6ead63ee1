// Stand-in for Google Play services' GoogleCloudMessaging (not served here). There is no push server
// here: register makes the token on the device and keeps it in the app's SharedPreferences until
// unregister drops it; like the service, it refuses a sender id that is not a project number.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final SharedPreferences prefs;

    private GoogleCloudMessaging(Context context) {
        prefs = context.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE);
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /** Returns the app's token, made on the first call after install or unregister. */
    public String register(String... senderIds) throws IOException {
        for (String id : senderIds) if (!id.matches("[0-9]+")) throw new IOException("INVALID_SENDER");
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }

    public void unregister() throws IOException {
        prefs.edit().remove("token").commit();
    }
}
