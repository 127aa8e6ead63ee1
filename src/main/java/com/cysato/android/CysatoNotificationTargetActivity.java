package com.cysato.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * The default target of the push notification (it gets the "count" extra): opens the app's launch
 * activity and finishes.
 */
public class CysatoNotificationTargetActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
        finish();
    }
}
