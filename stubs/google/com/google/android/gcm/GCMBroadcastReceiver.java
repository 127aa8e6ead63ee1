// Stand-in for the old GCM client's GCMBroadcastReceiver (com.google.android.gcm): takes the
// REGISTRATION and RECEIVE intents and starts the app's GCMBaseIntentService subclass, the service
// of this package whose intent filter takes the same action.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;

public class GCMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent).setPackage(context.getPackageName());
        ServiceInfo info = context.getPackageManager().resolveService(service, 0).serviceInfo;
        context.startService(service.setClassName(info.packageName, info.name));
    }
}
