// Stand-in for the old GCM client's GCMBaseIntentService (com.google.android.gcm): an IntentService
// that hands the intents GCMBroadcastReceiver passes on to the subclass: a registration result to
// onRegistered / onUnregistered / onError, a push to onMessage (or onDeletedMessages).
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    /** The sender ids to register with; a subclass without constructor ids names them here. */
    protected String[] getSenderIds(Context context) {
        throw new IllegalStateException("no sender ids");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected void onDeletedMessages(Context context, int total) {
    }

    /** Whether a registration that failed for a passing reason may be tried again. */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
            if (intent.hasExtra("error")) onError(this, intent.getStringExtra("error"));
            else if (intent.hasExtra("unregistered")) onUnregistered(this, intent.getStringExtra("unregistered"));
            else onRegistered(this, intent.getStringExtra("registration_id"));
        } else if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
            onDeletedMessages(this, Integer.parseInt(intent.getStringExtra("total_deleted")));
        } else {
            onMessage(this, intent);
        }
    }
}
