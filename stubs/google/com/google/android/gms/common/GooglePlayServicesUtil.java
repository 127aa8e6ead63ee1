// Stand-in for Google Play services' GooglePlayServicesUtil (not served here). Play services is a
// service of the device; here the stand-in in stubs/google is that service, so it is always there.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
