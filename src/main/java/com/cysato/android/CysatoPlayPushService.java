package com.cysato.android;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class CysatoPlayPushService extends IntentService {
    private static final String TAG = "CysatoPlayPushService";
    protected static String gcmId = null;

    private int icon;
    private int notificationId;
    private String appName;

    private String messageTemplate;
    private String singleMessageTemplate;
    private String[] intentFlags;
    private String[] notificationSettings;
    private Class targetComponent;
    private String[] senderIds;
    private boolean initialized;

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public CysatoPlayPushService(String name) {
        super(name);
        initialized = false;
        messageTemplate = null;
    }

    public CysatoPlayPushService() {
        super("Cysato Play Push Service");
    }


    /**
     * When no settings are configured the defaults are auto-cancel, lights and sound, plus vibrate
     * only if VIBRATE is granted. Unknown setting names are silently skipped. DEFAULT_ALL gets
     * the same permission check as DEFAULT_VIBRATE for its vibration.
     */
    private void applyNotificationSettings(Notification n) {
        PackageManager pm = getPackageManager();
        if(notificationSettings != null) {
            for(int i=0,len=notificationSettings.length;i<len;i++) {
                if("FLAG_AUTO_CANCEL".equals(notificationSettings[i])) {
                    n.flags |= Notification.FLAG_AUTO_CANCEL;
                } else if("FLAG_INSISTENT".equals(notificationSettings[i])) {
                    n.flags |= Notification.FLAG_INSISTENT;
                } else if("FLAG_NO_CLEAR".equals(notificationSettings[i])) {
                    n.flags |= Notification.FLAG_NO_CLEAR;
                } else if("FLAG_FOREGROUND_SERVICE".equals(notificationSettings[i])) {
                    n.flags |= Notification.FLAG_FOREGROUND_SERVICE;
                } else if("FLAG_ONGOING_EVENT".equals(notificationSettings[i])) {
                    n.flags |= Notification.FLAG_ONGOING_EVENT;
                } else if("FLAG_ONLY_ALERT_ONCE".equals(notificationSettings[i])) {
                    n.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
                } else if("FLAG_SHOW_LIGHTS".equals(notificationSettings[i])) {
                    n.flags |= Notification.FLAG_SHOW_LIGHTS;
                } else if("FLAG_NO_CLEAR".equals(notificationSettings[i])) {
                    n.flags |= Notification.FLAG_NO_CLEAR;
                } else if("DEFAULT_VIBRATE".equals(notificationSettings[i])) {
                    // Vibration is only requested when the app holds the VIBRATE permission.
                    if(pm.checkPermission(android.Manifest.permission.VIBRATE, getPackageName())== PackageManager.PERMISSION_GRANTED) {
                        n.defaults |= Notification.DEFAULT_VIBRATE;
                    }
                } else if("DEFAULT_ALL".equals(notificationSettings[i])) {
                    n.defaults |= (pm.checkPermission(android.Manifest.permission.VIBRATE, getPackageName())== PackageManager.PERMISSION_GRANTED) ? Notification.DEFAULT_ALL : (Notification.DEFAULT_ALL & ~Notification.DEFAULT_VIBRATE);
                } else if("DEFAULT_SOUND".equals(notificationSettings[i])) {
                    n.defaults |= Notification.DEFAULT_SOUND;
                } else if("DEFAULT_LIGHTS".equals(notificationSettings[i])) {
                    n.defaults |= Notification.DEFAULT_LIGHTS;
                }
            }
        } else {
            n.flags |= Notification.FLAG_AUTO_CANCEL;
            n.defaults |= Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND;
            if(pm.checkPermission(android.Manifest.permission.VIBRATE, getPackageName())== PackageManager.PERMISSION_GRANTED) {
                n.defaults |= Notification.DEFAULT_VIBRATE;
            }
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK available.
     */
    public static boolean checkPlayServices(Context ctx) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static String getGCMID() { return gcmId; }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     *
     * @return registration ID, or null if there is no existing
     * registration ID for the current app version.
     */
    private static String getRegistrationId(Context context) {
        DbAdapter db = new DbAdapter(context,"");
        db.open();
        String registrationId = db.getProperty("pushtoken");
        if (registrationId == null) {
            db.close();
            return null;
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        String storedVersion = db.getProperty("appversion");
        int currentVersion = getAppVersion(context);
        // A stored token is only reused if it was saved under the current versionCode. A missing
        // version, or an upgrade from 12 to 13, forces re-registration. A non-numeric stored value
        // makes parseInt throw.
        if (storedVersion == null || Integer.parseInt(storedVersion) != currentVersion) {
            db.close();
            return null;
        }
        db.close();
        return registrationId;
    }

    private void initialize(Context ctx) {
        initialized = true;
        try {
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(ctx.getPackageName(),PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            this.icon = ai.icon;
            // The label resource id doubles as the notification id, so every notify() call reuses
            // one id and updates a single notification rather than stacking new ones.
            this.notificationId = ai.labelRes;
            // Without a label resource the id falls back to a random non-negative int, chosen once
            // per service instance, so each notification from this instance replaces the previous
            // one.
            if(notificationId == 0) notificationId = (int)Math.rint(Math.random() * Integer.MAX_VALUE);
            this.appName = ai.loadLabel(pm).toString();

            // get the sender id
            Object attValue = bundle.get("cysato_push_sender_ids");
            // The sender ids may be a literal string or, when the manifest value is an Integer, a
            // string resource id. Either way the result is split on commas and the spaces around
            // them, so "123, 456" gives "123" and "456". A missing key makes attValue null and the
            // call throws, which the catch turns into a configuration error.
            senderIds = (Integer.class.isInstance(attValue)) ? ctx.getString((Integer) attValue).trim().split("\\s*,\\s*") : attValue.toString().trim().split("\\s*,\\s*");

            // intent flags
            this.intentFlags = null;
            if(bundle.containsKey("cysato_notification_intent_flags")) {
                attValue = bundle.get("cysato_notification_intent_flags");
                intentFlags = (Integer.class.isInstance(attValue)) ? ctx.getString((Integer) attValue).trim().split(",") : attValue.toString().trim().split(",");
                for(int i=0,len=intentFlags.length;i<len;i++) intentFlags[i] = intentFlags[i].trim();
            }

            // notification settings
            this.notificationSettings = null;
            if(bundle.containsKey("cysato_notification_settings")) {
                attValue = bundle.get("cysato_notification_settings");
                notificationSettings = (Integer.class.isInstance(attValue)) ? ctx.getString((Integer) attValue).trim().split(",") : attValue.toString().trim().split(",");
                for(int i = 0, len = notificationSettings.length; i < len ; i++) notificationSettings[i] = notificationSettings[i].trim();
            }

            // notification title
            if(bundle.containsKey("cysato_notification_title")) {
                attValue = bundle.get("cysato_notification_title");
                appName = (Integer.class.isInstance(attValue)) ? ctx.getString((Integer) attValue): attValue.toString().trim();
            }

            // notification text
            if(bundle.containsKey("cysato_notification_text")) {
                attValue = bundle.get("cysato_notification_text");
                messageTemplate = (Integer.class.isInstance(attValue)) ? ctx.getString((Integer) attValue) : attValue.toString().trim();
            }

            // notification text singular
            if(bundle.containsKey("cysato_notification_text_single")) {
                attValue = bundle.get("cysato_notification_text_single");
                singleMessageTemplate = (Integer.class.isInstance(attValue)) ? ctx.getString((Integer) attValue) : attValue.toString().trim();
            }

            // icon
            if(bundle.containsKey("cysato_notification_icon")) icon = bundle.getInt("cysato_notification_icon");

            // notification target
            if(bundle.containsKey("cysato_notification_target")) {
                attValue = bundle.get("cysato_notification_target");
                // The target must be a fully qualified class name; an unknown name throws
                // ClassNotFoundException, which becomes the configuration RuntimeException below.
                targetComponent = Class.forName((Integer.class.isInstance(attValue)) ? ctx.getString((Integer) attValue) : attValue.toString().trim());
            } else {
                targetComponent = CysatoNotificationTargetActivity.class;
            }
        } catch(Exception e) {
            // The message and stack trace are folded into the exception text so the cause is
            // visible even where only the message is shown.
            StringWriter sw = new StringWriter(512);
            PrintWriter pw = new PrintWriter(sw);
            pw.write(String.valueOf(e.getMessage()));
            pw.write("\n");
            e.printStackTrace(pw);
            throw new RuntimeException("Unable to load push notification configuration data ["+sw.toString()+"]: please make sure all the required attributes are defined in AndroidManifest.xml.",e);
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * On success stores the registration ID and the app versionCode in the
     * local database and broadcasts the token; on failure broadcasts the error.
     */
    private static void registerInBackground(final Context context, final GoogleCloudMessaging gcm, final String senderId) {
        // Registration runs off the main thread because gcm.register blocks on network I/O.
        // onPostExecute then runs on the main thread, where the token is stored and broadcast.
        new AsyncTask<Void, Void, String[]>() {
            @Override
            protected String[] doInBackground(Void... params) {
                String errMsg = null;
                String regid = null;
                try {
                    // An explicit sender id takes precedence; otherwise all comma-separated ids
                    // from the manifest metadata are registered together.
                    if (senderId != null) {
                        regid = gcm.register(new String[]{senderId});
                    } else {
                        // supplied in metadata
                        PackageManager pm = context.getPackageManager();
                        ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
                        Bundle bundle = ai.metaData;

                        // get the sender id
                        Object attValue = bundle.get("cysato_push_sender_ids");
                        String[] senderIds = (Integer.class.isInstance(attValue)) ? context.getString((Integer) attValue).trim().split("\\s*,\\s*") : attValue.toString().trim().split("\\s*,\\s*");
                        regid = gcm.register(senderIds);
                    }
                } catch (Exception ex) {
                    // Any failure, including missing metadata, is reported as an error broadcast
                    // instead of being thrown.
                    errMsg = "Error :" + ex.getMessage();
                }
                return new String[]{errMsg,regid};
            }

            @Override
            protected void onPostExecute(String[] result) {
                // result[0] holds the error text and result[1] the token; exactly one is expected
                // to be non-null.
                if (result[1] != null) {
                    String regid = result[1];
                    // Persist the regID - no need to register again.
                    storeRegistrationId(context, regid);
                    setGCMID(regid);
                    Intent i = new Intent();
                    // Restricting the broadcast to this package keeps the token from reaching
                    // receivers in other apps.
                    i.setPackage(context.getPackageName());
                    i.setAction(CYSATO_ACTION_PUSH_TOKEN);
                    i.putExtra(Intent.EXTRA_TEXT, regid);
                    context.sendBroadcast(i);
                } else {
                    Intent i = new Intent();
                    i.setPackage(context.getPackageName());
                    i.setAction(CYSATO_ACTION_PUSH_TOKEN_ERROR);
                    i.putExtra(Intent.EXTRA_TEXT, result[0]);
                    context.sendBroadcast(i);
                }
            }
        }.execute(null, null, null);
    }

    /**
     * The token is pushed into the other components so each of them holds the same value.
     */
    protected static void setGCMID(String val) {
        gcmId = val;
        CysatoCore.setGCMID(gcmId);
        CysatoChatView.setGCMID(gcmId);
    }

    /**
     * Unknown flag names are ignored. With no configured flags the intent gets only
     * FLAG_ACTIVITY_NEW_TASK, set with setFlags, which replaces any flags already present.
     */
    private void setIntentFlags(Intent intent) {
        if(this.intentFlags != null) {
            for(int i=0,len=intentFlags.length;i<len;i++) {
                if("FLAG_ACTIVITY_CLEAR_TOP".equals(intentFlags[i])) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                else if("FLAG_ACTIVITY_SINGLE_TOP".equals(intentFlags[i])) intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                else if("FLAG_ACTIVITY_NEW_TASK".equals(intentFlags[i])) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                else if("FLAG_ACTIVITY_REORDER_TO_FRONT".equals(intentFlags[i])) intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                else if("FLAG_ACTIVITY_PREVIOUS_IS_TOP".equals(intentFlags[i])) intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                else if("FLAG_ACTIVITY_NO_HISTORY".equals(intentFlags[i])) intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                else if("FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET".equals(intentFlags[i])) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                else if("FLAG_RECEIVER_REGISTERED_ONLY".equals(intentFlags[i])) intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            }
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    }

    /**
     * Initialize the registration setup for version 2.2 and up
     */
    public static boolean setup(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            // GCM requires SDK version 8 (Android 2.2) or better.
            Log.v(context.getPackageName()+"/"+TAG, "This Android version does not support push notifications using Google Cloud Messaging.");
            return false;
        }
        // don't enable if the SDK already has a GCMID
        if (CysatoPlayPushService.getGCMID() != null) return true;

        // enable the service
        if (CysatoPlayPushService.checkPlayServices(context)) {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            String regid = CysatoPlayPushService.getRegistrationId(context);

            // With no reusable stored token, registration happens asynchronously and the result
            // arrives later as a broadcast; true only means setup started.
            if (regid == null) {
                registerInBackground(context, gcm, null);
            } else {
                setGCMID(regid);
                Intent i = new Intent();
                i.setPackage(context.getPackageName());
                i.setAction(CYSATO_ACTION_PUSH_TOKEN);
                i.putExtra(Intent.EXTRA_TEXT, regid);
                context.sendBroadcast(i);
            }
            return true;
        } else {
            Log.v(context.getPackageName()+"/"+TAG, "This Android version does not have the Play Services APK installed.");
            return false;
        }
    }

    /**
     * Initialize the registration setup for version 2.2 and up
     */
    public static boolean setup(Context context,String senderId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            // GCM requires SDK version 8 (Android 2.2) or better.
            Log.v(context.getPackageName()+"/"+TAG, "This Android version does not support push notifications using Google Cloud Messaging.");
            return false;
        }
        // don't enable if the SDK already has a GCMID
        if (CysatoPlayPushService.getGCMID() != null) return true;

        // enable the service
        if (CysatoPlayPushService.checkPlayServices(context)) {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            String regid = CysatoPlayPushService.getRegistrationId(context);

            // Same flow as the metadata-based setup, except that the given sender id is used for
            // registration.
            if (regid == null) {
                registerInBackground(context, gcm, senderId);
            } else {
                setGCMID(regid);
                Intent i = new Intent();
                i.setPackage(context.getPackageName());
                i.setAction(CYSATO_ACTION_PUSH_TOKEN);
                i.putExtra(Intent.EXTRA_TEXT, regid);
                context.sendBroadcast(i);
            }
            return true;
        } else {
            Log.v(context.getPackageName()+"/"+TAG, "This Android version does not have the Play Services APK installed.");
            return false;
        }
    }

    private void showNotification(NotificationManager nm,CharSequence text,CharSequence title,Intent targetIntent) {
        Notification notification = new Notification();
        if(icon != 0) notification.icon = icon;

        // Define the notification settings.
        notification.tickerText = text;

        // The PendingIntent to launch the target activity if the user selects the notification.
        notification.when = System.currentTimeMillis();
        // An existing PendingIntent for an equal intent is reused with this intent's extras (count).
        PendingIntent pi = PendingIntent.getActivity(this, 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The text is wrapped in a paragraph and parsed as HTML, so markup in the pushed message
        // or template is rendered rather than shown literally.
        notification.setLatestEventInfo(this, title, Html.fromHtml("<p>"+text+"</p>"), pi);

        // Apply the notification settings.
        this.applyNotificationSettings(notification);

        // Go for the notify!
        nm.notify(notificationId, notification);
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * local database.
     *
     * @param context application's context.
     * @param regid registration ID
     */
    private static void storeRegistrationId(Context context, String regid) {
        DbAdapter db = new DbAdapter(context,"");
        db.open();
        // The version is saved with the token so getRegistrationId can discard it after an app
        // upgrade.
        db.saveProperty("pushtoken",regid);
        db.saveProperty("appversion",String.valueOf(getAppVersion(context)));
        db.close();
    }

    /**
     * Remove Google Cloud Messaging
     */
    public static boolean teardown(Context context) {
        // An unregister failure is ignored and still reports true; a missing Play Services install
        // also returns true without unregistering.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            if (CysatoPlayPushService.checkPlayServices(context)) {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                try {
                    gcm.unregister();
                    // the token is dead: the next setup registers again
                    DbAdapter db = new DbAdapter(context,"");
                    db.open();
                    db.deleteProperty("pushtoken");
                    db.close();
                    gcmId = null;
                } catch(IOException e) {
                    // do nothing
                }
            }
            return true;
        } else {
            // GCM requires SDK version 8 (Android 2.2) or better.
            Log.v(context.getPackageName()+"/"+TAG, "This Android version does not support push notifications using Google Cloud Messaging.");
            return false;
        }
    }

    public static final String CYSATO_ACTION_PUSH_TOKEN = "CysatoPushService.PUSH_TOKEN";
    public static final String CYSATO_ACTION_PUSH_TOKEN_ERROR = "CysatoPushService.PUSH_TOKEN_ERROR";


    /**
     * Shows a notification for an incoming push message that carries a count and a message.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Configuration is read once per service instance; the flag is set at the start of
        // initialize, so a failed load is not retried on a later intent.
        if(!initialized) initialize(this);
        // find if it has the right fields
        if(intent.hasExtra("count") && intent.hasExtra("message")) {
            String msg = intent.getStringExtra("message");
            // Count arrives as a string extra; a non-numeric value throws NumberFormatException
            // out of the handler.
            int count = Integer.parseInt(intent.getStringExtra("count"));
            Intent targetIntent = new Intent(this,targetComponent);
            targetIntent.putExtra("count",count);
            this.setIntentFlags(targetIntent);
            if(count == 1 && singleMessageTemplate != null) {
                if("{{passthrough}}".equals(singleMessageTemplate)) {
                    // passthrough: keep the pushed message
                } else {
                    msg = singleMessageTemplate;
                }
            } else if(messageTemplate != null) {
                if("{{passthrough}}".equals(messageTemplate)) {
                    // passthrough: keep the pushed message
                } else {
                    // Example: the template "{{count}} new messages" with count 3 becomes "3 new
                    // messages".
                    msg = messageTemplate.replace("{{count}}",String.valueOf(count));
                }
            }
            // reconnect the service to cysato to avoid issues
            CysatoRemoteConnection.reconnectChat(this);
            
            this.showNotification((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE),msg,this.appName,targetIntent);
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        CysatoPlayPushReceiver.completeWakefulIntent(intent);
    }

}
