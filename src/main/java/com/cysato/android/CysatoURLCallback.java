/*
 * Passes URLs from "CysatoRemoteConnection.URL_NOTIFICATION" broadcasts to a listener. The
 * constructor registers the receiver on the given context, and shutdown unregisters it and drops
 * the context, so shutdown works only once.
 */
package com.cysato.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class CysatoURLCallback {
	private CysatoRemoteConnection.onURLReceivedListener callback;
	private BroadcastReceiver receiver;
	private Context context;
	CysatoURLCallback(final Context context, CysatoRemoteConnection.onURLReceivedListener callback) {
		this.callback = callback;
		this.context = context;
		IntentFilter intentFilter = new IntentFilter("CysatoRemoteConnection.URL_NOTIFICATION");
		this.receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
                // A true return from the listener marks the broadcast handled and aborts it, so
                // lower-priority receivers of an ordered broadcast miss it.
                if (CysatoURLCallback.this.callback != null && CysatoURLCallback.this.callback.onURLReceived(context, intent.getStringExtra("CysatoRemoteConnection.URL"))) {
                     setResultCode(Activity.RESULT_OK);
                     abortBroadcast();
                 }
			}
		};
		// On Android 13 and later, RECEIVER_NOT_EXPORTED keeps other apps from reaching this
		// receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		else context.registerReceiver(receiver, intentFilter);
	}
	public void shutdown() {
        context.unregisterReceiver(receiver);
        context = null;
    }
}
