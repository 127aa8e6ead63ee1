package com.cysato.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the pushes delivered through Play services and hands them to
 * {@link CysatoPlayPushService}, holding a wake lock until the service calls completeWakefulIntent.
 */
public class CysatoPlayPushReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context.getPackageName(), CysatoPlayPushService.class.getName());
        startWakefulService(context, new Intent(intent).setComponent(comp));
    }
}
