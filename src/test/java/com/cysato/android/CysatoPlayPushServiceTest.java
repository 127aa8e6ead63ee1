/*
 * Robolectric tests of CysatoPlayPushService, the Play services push path. setup registers with
 * GoogleCloudMessaging for the sender ids in the manifest, broadcasts the token under
 * CYSATO_ACTION_PUSH_TOKEN and hands it to CysatoCore and CysatoChatView; teardown unregisters. A
 * push is simulated by broadcasting the c2dm RECEIVE intent, idling the main looper so the
 * receiver starts the service, and then running that service by hand. Manifest meta-data set
 * through the shadow package info chooses the notification defaults and text.
 */
package com.cysato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the SDK runs in any host app
public class CysatoPlayPushServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // gcmId is static and outlives each test, so it is cleared to make every test start with
        // no token held in memory.
        CysatoPlayPushService.gcmId = null;
        // AsyncTasks run inline on the calling thread, so work setup hands to one is finished when
        // setup returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private String lastToken() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = null;
        // The last matching broadcast wins, so this reports the most recent token; with none sent,
        // last stays null and the call throws.
        for (Intent i : sent) if (CysatoPlayPushService.CYSATO_ACTION_PUSH_TOKEN.equals(i.getAction())) last = i;
        return last.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Broadcasts a push as Play services delivers it and runs the service the receiver started. */
    private Notification push(String count, String message) {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("count", count).putExtra("message", message));
        // Idling delivers the broadcast to the receiver; Robolectric only records the services it
        // starts, hence the loop that runs them.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            if (CysatoPlayPushService.class.getName().equals(started.getComponent().getClassName())) {
                // handleIntent runs the service's intent handling synchronously, so the
                // notification is posted before the next line.
                Robolectric.buildIntentService(CysatoPlayPushService.class, started).create().handleIntent();
            }
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) reads the first notification the manager holds.
        return shadowOf(nm).getAllNotifications().get(0);
    }

    @Test
    public void setupKeepsBroadcastsAndHandsOnTheTokenAndTeardownUnregisters() throws Exception {
        // the manifest may list several sender ids
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("cysato_push_sender_ids", "123456789012, 210987654321");
        // The sender ids are a comma list with a space after the comma, and setup reports success
        // with true.
        assertTrue(CysatoPlayPushService.setup(app));
        // Idling lets the registration result and token broadcast posted to the main looper run.
        shadowOf(Looper.getMainLooper()).idle();
        String token = CysatoPlayPushService.getGCMID();
        assertEquals(token, lastToken());
        // Reflection reads the private static gcmId fields, showing setup passed the same token to
        // the core and to the chat view.
        assertEquals(token, ReflectionHelpers.getStaticField(CysatoCore.class, "gcmId"));
        assertEquals(token, ReflectionHelpers.getStaticField(CysatoChatView.class, "gcmId"));

        // the next start takes the kept token
        CysatoPlayPushService.gcmId = null;
        shadowOf(app).clearBroadcastIntents();
        // No looper idle is needed here: with gcmId cleared, setup still broadcasts the earlier
        // token at once, so it was kept outside the static field.
        assertTrue(CysatoPlayPushService.setup(app));
        assertEquals(token, lastToken());

        assertTrue(CysatoPlayPushService.teardown(app));
        // Registering directly afterwards yields a different token, which shows teardown dropped
        // the old registration.
        assertNotEquals(token, GoogleCloudMessaging.getInstance(app).register("123456789012"));
        // and a setup after it registers again
        assertTrue(CysatoPlayPushService.setup(app));
        shadowOf(Looper.getMainLooper()).idle();
        // The setup after teardown broadcasts a fresh token rather than the kept one.
        assertNotEquals(token, lastToken());
    }

    @Test
    public void pushShowsNotificationOpeningTheTargetWhichOpensTheLauncher() {
        // all the defaults, in an app that may not vibrate
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.applicationInfo.metaData.putString("cysato_notification_settings", "DEFAULT_ALL");
        // VIBRATE is removed from the requested permissions, so DEFAULT_ALL must not turn
        // vibration on.
        info.requestedPermissions = Arrays.stream(info.requestedPermissions).filter(p -> !android.Manifest.permission.VIBRATE.equals(p)).toArray(String[]::new);
        Notification n = push("3", "hi");
        // Count "3" gives "You have 3 new messages"; the pushed "hi" is not shown, and trim
        // ignores padding around the text.
        assertEquals("You have 3 new messages", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().trim());
        assertEquals(0, n.defaults & Notification.DEFAULT_VIBRATE);
        // The wake lock taken while handling the push is released by the time the service returns.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        Intent target = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(CysatoNotificationTargetActivity.class.getName(), target.getComponent().getClassName());
        assertEquals(3, target.getIntExtra("count", 0));
        CysatoNotificationTargetActivity activity = Robolectric.buildActivity(CysatoNotificationTargetActivity.class, target).create().get();
        // The target activity forwards to this activity and then finishes itself.
        assertEquals("caltavel.results.LotterActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void singleMessagePassthroughKeepsThePushedText() {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("cysato_notification_text_single", "{{passthrough}}");
        // With "{{passthrough}}" as the single-message text and count 1, the pushed message is
        // shown as it came.
        Notification n = push("1", "Your numbers came up");
        assertEquals("Your numbers came up", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().trim());
    }
}
