// Stand-in for the old GCM client's GCMRegistrar (com.google.android.gcm, never published to a
// registry). There is no push server here: register makes the registration id on the device, keeps
// it in the app's SharedPreferences and delivers it the way the real service does, as a
// REGISTRATION broadcast that GCMBroadcastReceiver hands to the app's GCMBaseIntentService.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }

    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8) throw new UnsupportedOperationException("GCM needs API level 8");
    }

    /** The registration id, or "" when the app is not registered. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString("regId", "");
    }

    public static void register(Context context, String... senderIds) {
        String regId = UUID.randomUUID().toString();
        prefs(context).edit().putString("regId", regId).commit();
        deliver(context, "registration_id", regId);
    }

    public static void unregister(Context context) {
        String regId = getRegistrationId(context);
        prefs(context).edit().remove("regId").commit();
        deliver(context, "unregistered", regId);
    }

    /** Whether the app has marked its own server as holding the registration id. */
    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean("onServer", false);
    }

    private static void deliver(Context context, String key, String value) {
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(key, value);
        context.sendBroadcast(intent);
    }
}
