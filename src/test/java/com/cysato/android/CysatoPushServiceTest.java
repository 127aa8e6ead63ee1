/*
 * Robolectric tests of CysatoPushService, the GCMRegistrar-based push path: registration, the
 * token broadcast and hand-off, unregistration, and notifications from pushes. runStartedService
 * delivers pending broadcasts by idling the main looper, runs the last CysatoPushService start the
 * receivers made, and clears the started list so the next call sees only new starts. Unlike the
 * Play service test, passthrough text here does not replace the counted text.
 */
package com.cysato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the SDK runs in any host app
public class CysatoPushServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The static token is cleared so no test sees one kept in memory from another.
        CysatoPushService.gcmId = null;
    }

    /** Delivers the broadcasts sent so far and runs CysatoPushService on what the receiver started. */
    private Intent runStartedService() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = null;
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            // Only the last matching start is kept and run.
            if (CysatoPushService.class.getName().equals(i.getComponent().getClassName())) started = i;
        }
        Robolectric.buildIntentService(CysatoPushService.class, started).create().handleIntent();
        // Clearing the recorded starts keeps a later call from running this intent again.
        shadowOf(app).clearStartedServices();
        return started;
    }

    private String lastToken() {
        Intent last = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (CysatoPushService.CYSATO_ACTION_PUSH_TOKEN.equals(i.getAction())) last = i;
        return last.getStringExtra(Intent.EXTRA_TEXT);
    }

    private CharSequence push(String count, String message) {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("count", count).putExtra("message", message));
        runStartedService();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().trim();
    }

    @Test
    public void setupKeepsBroadcastsAndHandsOnTheTokenAndTeardownUnregisters() {
        assertTrue(CysatoPushService.setup(app));
        // setup's registration answer reaches the receiver as a broadcast; running the service it
        // starts stores and hands on the token.
        runStartedService();
        // GCMRegistrar's stored registration id is the reference every other holder of the token
        // must match.
        String token = GCMRegistrar.getRegistrationId(app);
        assertEquals(token, CysatoPushService.getGCMID());
        assertEquals(token, lastToken());
        assertEquals(token, ReflectionHelpers.getStaticField(CysatoCore.class, "gcmId"));
        assertEquals(token, ReflectionHelpers.getStaticField(CysatoChatView.class, "gcmId"));

        // the next start takes the kept token
        CysatoPushService.gcmId = null;
        shadowOf(app).clearBroadcastIntents();
        // The second setup broadcasts the kept token at once, without running the service again.
        assertTrue(CysatoPushService.setup(app));
        assertEquals(token, lastToken());

        assertTrue(CysatoPushService.teardown(app));
        // Teardown starts the service with the old token in its "unregistered" extra, after which
        // GCMRegistrar no longer holds it.
        assertEquals(token, runStartedService().getStringExtra("unregistered"));
        assertEquals("", GCMRegistrar.getRegistrationId(app));
    }

    @Test
    public void pushShowsNotificationOpeningTheTarget() {
        // all the defaults, in an app that may not vibrate
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.applicationInfo.metaData.putString("cysato_notification_settings", "DEFAULT_ALL");
        // VIBRATE is dropped from the requested permissions, so the defaults must leave vibration
        // off.
        info.requestedPermissions = Arrays.stream(info.requestedPermissions).filter(p -> !android.Manifest.permission.VIBRATE.equals(p)).toArray(String[]::new);
        assertEquals("You have 3 new messages", push("3", "hi"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().get(0).defaults & Notification.DEFAULT_VIBRATE);
        // The content intent's saved intent is what the notification opens.
        Intent target = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(CysatoNotificationTargetActivity.class.getName(), target.getComponent().getClassName());
        assertEquals(3, target.getIntExtra("count", 0));
        // a later push opens the target with its own count
        push("5", "hi");
        assertEquals(5, shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent().getIntExtra("count", 0));
    }

    @Test
    public void singleMessagePassthroughKeepsTheCountedText() {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("cysato_notification_text_single", "{{passthrough}}");
        // Even with "{{passthrough}}" set, count 1 still gives the counted text rather than the
        // pushed message.
        assertEquals("You have 1 new messages", push("1", "Your numbers came up"));
    }
}
