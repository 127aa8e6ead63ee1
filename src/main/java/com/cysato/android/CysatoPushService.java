package com.cysato.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

/**
 * A service for handling incoming GCM messages from Cysato servers.
 * 
 * This is a concrete class for handling Google Cloud Messaging services
 * provided by the Cysato servers. It is configured through the following
 * meta-data entries in the &lt;application&gt; section of AndroidManifest.xml:
 * 
 * <pre>
	&lt;meta-data android:name="cysato_push_sender_ids" android:value="YOUR_SENDER_ID" /&gt;
	&lt;meta-data android:name="cysato_notification_title" android:value="My App" /&gt;
	&lt;meta-data android:name="cysato_notification_text" android:value="You have {{count}} new messages" /&gt;
 * 
 * </pre>
 * 
 * 
 * Note: the sender_id is a comma seperate list of Google Cloud Messaging
 * notification identifiers.
 */
public class CysatoPushService extends GCMBaseIntentService {
	private static final String TAG = "CysatoPushService";
	protected static String gcmId = null;

	public static final String CYSATO_ACTION_PUSH_TOKEN_ERROR = "CysatoPushService.PUSH_TOKEN_ERROR";
	public static final String CYSATO_ACTION_PUSH_TOKEN = "CysatoPushService.PUSH_TOKEN";
	private String appName;
	private boolean initialized = false;
	private Class targetComponent;
	private int icon;
	private String messageTemplate = null;
	private String singleMessageTemplate;
	private String[] notificationSettings;
	private String[] intentFlags;
	private String[] senderIds;
	private int notificationId;

	private void applyNotificationSettings(Notification n) {
		PackageManager p =  getPackageManager();
		if (notificationSettings != null) {
			for(String x : notificationSettings) {
				if ("FLAG_AUTO_CANCEL".equals(x)) {
					n.flags |= Notification.FLAG_AUTO_CANCEL;
				} else if ("FLAG_INSISTENT".equals(x)) {
					n.flags |= Notification.FLAG_INSISTENT;
				} else if ("FLAG_NO_CLEAR".equals(x)) {
					n.flags |= Notification.FLAG_NO_CLEAR;
				} else if ("FLAG_FOREGROUND_SERVICE".equals(x)) {
					n.flags |= Notification.FLAG_FOREGROUND_SERVICE;
				} else if ("FLAG_ONGOING_EVENT".equals(x)) {
					n.flags |= Notification.FLAG_ONGOING_EVENT;
				} else if ("FLAG_ONLY_ALERT_ONCE".equals(x)) {
					n.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
				} else if ("FLAG_SHOW_LIGHTS".equals(x)) {
					n.flags |= Notification.FLAG_SHOW_LIGHTS;
				} else if ("FLAG_NO_CLEAR".equals(x)) {
					n.flags |= Notification.FLAG_NO_CLEAR;
				} else if ("DEFAULT_VIBRATE".equals(x)) {
					// check for permission...
					if (p.checkPermission("android.permission.VIBRATE", getPackageName()) == PackageManager.PERMISSION_GRANTED) {
						n.defaults |= Notification.DEFAULT_VIBRATE;
					}
				} else if ("DEFAULT_ALL".equals(x)) {
					n.defaults |= (p.checkPermission("android.permission.VIBRATE", getPackageName()) == PackageManager.PERMISSION_GRANTED) ? Notification.DEFAULT_ALL : (Notification.DEFAULT_ALL & ~Notification.DEFAULT_VIBRATE);
				} else if ("DEFAULT_SOUND".equals(x)) {
					n.defaults |= Notification.DEFAULT_SOUND;
				} else if ("DEFAULT_LIGHTS".equals(x)) {
					n.defaults |= Notification.DEFAULT_LIGHTS;
				}
			}
		} else {
			n.flags |= Notification.FLAG_AUTO_CANCEL;
			n.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
			// check for permission...
			if (p.checkPermission("android.permission.VIBRATE", getPackageName()) == PackageManager.PERMISSION_GRANTED) {
				n.defaults |= Notification.DEFAULT_VIBRATE;
			}
		}
	}

	/**
	 * Retrieves the Google Cloud Messaging ID.
	 * 
	 * NOTE: only valid after {@link com.cysato.android.CysatoPushService.setup}
	 * has completed.
	 * 
	 * @return the Google Cloud Messaging ID.
	 */
	public static String getGCMID() {
		return gcmId;
	}

	private void initialize(Context context) {
		initialized = true;
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = appInfo.metaData;
			icon = appInfo.icon;
			notificationId = appInfo.labelRes;
			if (notificationId == 0) {
				notificationId = (int)Math.rint(Math.random()*Integer.MAX_VALUE);
			}
	
			appName = appInfo.loadLabel(pm).toString();

			Object o;
			// this can be a string resource id or a plain string.
			o = metaData.get("cysato_push_sender_ids");
			if (Integer.class.isInstance(o)) {
				senderIds = context.getString(((Integer)o).intValue()).trim().split("\\s*,\\s*");
			} else {
				senderIds = o.toString().trim().split("\\s*,\\s*");
			}

			intentFlags = null;
			if (metaData.containsKey("cysato_notification_intent_flags")) {
				o = metaData.get("cysato_notification_intent_flags");
				if (Integer.class.isInstance(o)) {
					intentFlags = context.getString(((Integer)o).intValue()).trim().split(",");
				} else {
					intentFlags = o.toString().trim().split(",");
				}
				
				int n = intentFlags.length;
				
				for(int i = 0; i < n; i++) {
					intentFlags[i] = intentFlags[i].trim();
				}
			}
			
			notificationSettings = null;
			if (metaData.containsKey("cysato_notification_settings")) {
				o = metaData.get("cysato_notification_settings");
				if (Integer.class.isInstance(o)) {
					notificationSettings = context.getString(((Integer)o).intValue()).trim().split(",");
				} else {
					notificationSettings = o.toString().trim().split(",");
				}
				
				int n = notificationSettings.length;
				for(int i = 0; i < n; i++) {
					notificationSettings[i] = notificationSettings[i].trim();
				}
			}
			
			if (metaData.containsKey("cysato_notification_title")) {
				o = metaData.get("cysato_notification_title");
				if (Integer.class.isInstance(o)) {
					appName = context.getString(((Integer)o).intValue());
				} else {
					appName = o.toString().trim();
				}
			}
	
			if (metaData.containsKey("cysato_notification_text")) {
				o = metaData.get("cysato_notification_text");
				if (Integer.class.isInstance(o)) {
					messageTemplate = context.getString(((Integer)o).intValue());
				} else {
					messageTemplate = o.toString().trim();
				}
			}
	
			if (metaData.containsKey("cysato_notification_text_single")) {
				o = metaData.get("cysato_notification_text_single");
				if (Integer.class.isInstance(o)) {
					singleMessageTemplate = context.getString(((Integer)o).intValue());
				} else {
					singleMessageTemplate = o.toString().trim();
				}
			}
	
			if (metaData.containsKey("cysato_notification_icon")) {
				icon = metaData.getInt("cysato_notification_icon");
			}
	
			if (metaData.containsKey("cysato_notification_target")) {
				// need to look up this class...
				o = metaData.get("cysato_notification_target");
				if (Integer.class.isInstance(o)) {
					targetComponent = Class.forName(context.getString(((Integer)o).intValue()));
				} else {
					targetComponent = Class.forName(o.toString().trim());
				}
			} else {
				targetComponent = CysatoNotificationTargetActivity.class;
			}
		} catch (Exception e) {
			Log.v(TAG, "Exception in CysatoPushService:" + e.getMessage(), e);
		}
	}

	protected static void setGCMID(String id) {
		gcmId = id;
		// set for all of the other classes as well.
		CysatoCore.setGCMID(id);
		CysatoChatView.setGCMID(id);
	}

	private void setIntentFlags(Intent i) {
		if (intentFlags != null) {
			int n = intentFlags.length;
			for(int ixFlags = 0; ixFlags < n; ixFlags++) {
				if ("FLAG_ACTIVITY_CLEAR_TOP".equals(intentFlags[ixFlags])) {
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				} else if ("FLAG_ACTIVITY_SINGLE_TOP".equals(intentFlags[ixFlags])) {
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				} else if ("FLAG_ACTIVITY_NEW_TASK".equals(intentFlags[ixFlags])) {
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				} else if ("FLAG_ACTIVITY_REORDER_TO_FRONT".equals(intentFlags[ixFlags])) {
					i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				} else if ("FLAG_ACTIVITY_PREVIOUS_IS_TOP".equals(intentFlags[ixFlags])) {
					i.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				} else if ("FLAG_ACTIVITY_NO_HISTORY".equals(intentFlags[ixFlags])) {
					i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				} else if ("FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET".equals(intentFlags[ixFlags])) {
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				} else if ("FLAG_RECEIVER_REGISTERED_ONLY".equals(intentFlags[ixFlags])) {
					i.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
				}
			}
		} else {
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
	}
	
    /**
     * Registers this app with the GCM service on the Android device, using the
     * sender IDs from the cysato_push_sender_ids meta-data entry. If the app is
     * already registered, the registration ID is broadcast as a push token.
     * 
     * @return true if Google Cloud Messaging is supported, false otherwise.
     */
    public static boolean setup(Context context) {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			GCMRegistrar.checkDevice(context);
			final String regId = GCMRegistrar.getRegistrationId(context);
			if (regId.equals("")) {
		    	try {
					// need to look at the list of identifiers and pass them in.
					PackageManager pm = context.getPackageManager();
					ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
					Bundle metaData = appInfo.metaData;
					String ids;
					Object o;
					o = metaData.get("cysato_push_sender_ids");
					if (Integer.class.isInstance(o)) {
						ids = context.getString(((Integer)o).intValue()).trim();
					} else {
						ids = o.toString().trim();
					}
					GCMRegistrar.register(context, ids.split("\\s*,\\s*"));
				} catch (Exception e) {
					Log.v(TAG, "Unable to load push notification sender IDs from AndroidManifest.xml: please make sure the \"push_sender_id\" metadata entry is present.", e);
					throw new RuntimeException("Unable to load push notification sender IDs from AndroidManifest.xml: please make sure the \"push_sender_id\" metadata entry is present.", e);
				}
			} else {
				gcmId = regId;
				CysatoCore.setGCMID(gcmId);
				CysatoChatView.setGCMID(gcmId);
				
				final Intent in = new Intent();
				in.setPackage(context.getPackageName());
				in.setAction(CYSATO_ACTION_PUSH_TOKEN);
				in.putExtra(Intent.EXTRA_TEXT, regId);
				context.sendBroadcast(in);
	    	}
			return true;
    	} else {
    		Log.v(context.getPackageName() + "/" + TAG, "This Android version does not support push notifications using Google Cloud Messaging.");
    		return false;
    	}
	}

    /**
     * Registers this app with the GCM service on the Android device, using the
     * given sender ID. If the app is already registered, the registration ID is
     * broadcast as a push token.
     * 
     * @return true if Google Cloud Messaging is supported, false otherwise.
     */
    public static boolean setup(Context context, String senderIdList) {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
    		GCMRegistrar.checkDevice(context);
        	final String regId = GCMRegistrar.getRegistrationId(context);
        	if (regId.equals("")) {
        		GCMRegistrar.register(context, senderIdList);
        	} else {
        		gcmId = regId;
        		CysatoCore.setGCMID(gcmId);
   	   			CysatoChatView.setGCMID(gcmId);
        		
				final Intent in = new Intent();
				in.setPackage(context.getPackageName());
				in.setAction(CYSATO_ACTION_PUSH_TOKEN);
				in.putExtra(Intent.EXTRA_TEXT, regId);
				context.sendBroadcast(in);
        	}
    		return true;
    	} else {
    		Log.v(context.getPackageName() + "/" + TAG, "This Android version does not support push notifications using Google Cloud Messaging.");
    		return false;
    	}
	}

    private void showNotification(NotificationManager nm, CharSequence tickerText, CharSequence appName, Intent targetIntent) {
		// Instantiate the Notification:
		Notification notification = new Notification();
		if (icon != 0) {
			notification.icon = icon;
		}
		notification.tickerText = tickerText;
		notification.when = System.currentTimeMillis();

        // This just lets the user select this notification from the status bar.  Select and you'll be taken to the targetIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(this, appName, Html.fromHtml("<p>" + tickerText + "</p>"), contentIntent);
        
        // apply the configured flags and defaults
        applyNotificationSettings(notification);
        
		nm.notify(notificationId, notification);
    }

    /**
     * Removes this app from the GCM service.
     * 
     * This must only be called if this is used to unregister this application
     * with Cysato for push notification messages using GCM.
     */
    public static boolean teardown(Context context) {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
    		GCMRegistrar.unregister(context);
    		return true;
    	} else {
    		Log.v(context.getPackageName() + "/" + TAG, "This Android version does not support push notifications using Google Cloud Messaging.");
    		return false;
    	}
	}

	@Override
	protected String[] getSenderIds(Context context) {
		if (!initialized) initialize(context);
		return senderIds;
	}

	/**
	 * Override this method to return the intent to handle your notification.
	 * @param count the number of messages that have arrived.
	 * @return the intent to handle the notification. Returns null by default to use the default intent.
	 */
	protected Intent getTargetIntent(int count) {
		return null;
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		if (!initialized) initialize(context);
	}

	@Override
	public void onError(Context context, String id) {
		if (!initialized) initialize(context);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		if (!initialized) initialize(context);
		if (intent.hasExtra("count") && intent.hasExtra("message")) {
			String message = intent.getStringExtra("message");
			int count = Integer.parseInt(intent.getStringExtra("count"));
			Intent targetIntent = getTargetIntent(count);
			if (targetIntent == null) {
				targetIntent = new Intent(context, targetComponent);
				targetIntent.putExtra("count", count);
				setIntentFlags(targetIntent);
			}
			// determine the text.
			if (messageTemplate != null && !"{{passthrough}}".equals(messageTemplate)) {
				message = messageTemplate.replace("{{count}}", String.valueOf(count));
			}
			if (count == 1 && singleMessageTemplate != null) {
				if ("{{passthrough}}".equals(singleMessageTemplate)) {
					message = message;
				} else {
					message = singleMessageTemplate;
				}
			}
			// show the notification
			showNotification((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE), message, appName, targetIntent);
			CysatoRemoteConnection.reconnectChat(this);
		}
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		if (!initialized) initialize(context);
		return super.onRecoverableError(context, errorId);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		if (!initialized) initialize(context);
		setGCMID(registrationId);
		// broadcast the new push token.
		final Intent in = new Intent();
		in.setPackage(getPackageName());
		in.setAction(CYSATO_ACTION_PUSH_TOKEN);
		in.putExtra(Intent.EXTRA_TEXT, registrationId);
		sendBroadcast(in);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!initialized) initialize(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		if (!initialized) initialize(context);
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			setGCMID("<flush>");
		}
	}

}
