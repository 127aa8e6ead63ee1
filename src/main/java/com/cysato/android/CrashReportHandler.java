/*
 * Turns a Throwable into a JSON crash report, writes it to a private app file named after TAG, and
 * uploads it on a background thread together with device and app properties. The constructor
 * remembers the previous default handler, loads or creates a persistent device id through
 * DbAdapter, and fills userData once for all later uploads. On a crash, uncaughtException builds
 * and saves the report, starts the upload, then hands off to the previous handler. The file is
 * deleted only when the server answers with result "ok", so run() or loadDebugReport() on a later
 * start resends anything left behind.
 */
package com.cysato.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The purpose of this class is to capture and report any outstanding errors that occurred during the last run.
 */
public class CrashReportHandler implements Thread.UncaughtExceptionHandler, Runnable {
	/**
	 * Handler that was the default when this object was built; uncaughtException chains to it and
	 * finalize restores it. It may be null.
	 */
	private Thread.UncaughtExceptionHandler mDefaultUEH = null;
	private Context mApp=null;
	/**
	 * Last report built by submit or read by loadDebugReport; done() drops it.
	 */
	private JSONObject debugReport;
	private String appId, deviceId;
	private JSONObject userData;
	private static final int MIN_VERSION = 1;
	/**
	 * Appended to the upload path as the report format version.
	 */
	private static final int MAX_VERSION = 1;
	
	/**
	 * Serves both as the log tag and as the name of the private file holding the pending report.
	 */
	private final static String TAG = "com.cysato.android.CrashReportHandler";

	public CrashReportHandler(Context app, String appId, String deviceId, String email) {
		mApp = app;
		this.appId = appId;
		mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		
		DbAdapter dbAdapter = new DbAdapter(mApp, appId);
		dbAdapter.open();
		loadDeviceInfo(dbAdapter);
		dbAdapter.close();
		
		userData = new JSONObject();
		// Any failure, such as getPackageInfo not finding the package, is swallowed, and userData
		// keeps only the keys put before it.
		try {
			userData.put("com.cysato.locale", mApp.getResources().getConfiguration().locale.getCountry());	       
			userData.put("com.cysato.model", Build.MODEL);
			userData.put("com.cysato.version", System.getProperty("os.version"));
			userData.put("com.cysato.version.incremental", String.valueOf(Build.VERSION.INCREMENTAL));       
			userData.put("com.cysato.api", Build.VERSION.SDK_INT);
			userData.put("com.cysato.devicename", Build.DEVICE);
			userData.put("com.cysato.product", Build.PRODUCT);
			// This is the caller's deviceId argument; the field loaded by loadDeviceInfo is posted
			// separately as "deviceid".
			if (deviceId != null) userData.put("com.cysato.deviceid", deviceId);
			if (email != null) userData.put("com.cysato.email", email);
			String pn = mApp.getPackageName();
			PackageInfo pinfo = mApp.getPackageManager().getPackageInfo(pn, PackageManager.GET_META_DATA);
			userData.put("com.cysato.versionName", pinfo.versionName);
			userData.put("com.cysato.versionCode", pinfo.versionCode);
		} catch (Exception e) {}
    }
	

	public void done() {
		debugReport = null;
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Restores the old handler only if this object is still the default, so a handler
		// installed later stays in place.
		if (Thread.getDefaultUncaughtExceptionHandler().equals(this)) {
			Thread.setDefaultUncaughtExceptionHandler(mDefaultUEH);
		}
		super.finalize();
	}

	/**
	 * Any exception partway through is swallowed, and the partly filled object is returned. Only
	 * the first level of cause is recorded.
	 */
	public JSONObject getDebugReport(Throwable e) {
		JSONObject info = new JSONObject();
		try {
			info.put("packageName", mApp.getPackageName());
			info.put("exception", e.toString());
			info.put("exceptionname", e.getClass().getName());
			String msg = e.getMessage();
			// The "{null}" placeholder keeps the key present even when there is no message.
			if (msg == null) msg = "{null}";
			info.put("exceptionmessage", msg);
			StackTraceElement[] t = e.getStackTrace();
			JSONArray jt = new JSONArray();
			if (t.length > 0) {
				for (int i = 0; i < t.length; i++) jt.put(t[i].toString());
			}
			info.put("exceptiontrace", jt);
			Throwable cause = e.getCause();
			if (cause != null) {
				// a cause is defined, so let's print it too.
				JSONArray jct = new JSONArray();
				info.put("cause", cause.toString());
				info.put("causename", cause.getClass().getName());
				msg = cause.getMessage();
				if (msg == null) msg = "{null}";
				info.put("causemessage", msg);
				StackTraceElement[] ct = cause.getStackTrace();
				for (int i = 0; i < ct.length; i++) jct.put(ct[i].toString());
				info.put("causetrace", jct);
			}

			Date currentDate = new Date();
			// The pattern joins date and time with underscores and appends the zone name;
			// "timestamp" holds the same instant in epoch milliseconds.
			SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy.MM.dd_HH.mm.ss_zzz");
			info.put("date", dateFormat.format(currentDate)); 	
			info.put("timestamp", currentDate.getTime()); 
		
			// Device type
			info.put("device", Build.FINGERPRINT);

			// Device vendor, looked up reflectively
			try {
				// A reflective lookup, so if the field is absent or unreadable, "make" is simply
				// left out.
				Field f = Build.class.getField("MANUFACTURER");
				info.put("make", f.get(null));
			} catch (SecurityException eie) {
			} catch (NoSuchFieldException eie) {
			} catch (IllegalArgumentException eie) {
			} catch (IllegalAccessException eie) {
			}
			
			info.put("model", Build.MODEL);
			info.put("product", Build.PRODUCT);
		} catch (Exception ignore) {
		}
		return info;
	}

	/**
	 * Lines are joined without separators before parsing. Passing the file to send lets a
	 * successful upload delete it.
	 */
	public void loadDebugReport() {
		File f = mApp.getFileStreamPath(TAG);
		if (f.exists()) {
	        StringBuilder json = new StringBuilder(2048);
			try {
		        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
		        String line = null;
		        try {
		            while ((line = reader.readLine()) != null) json.append(line);
		        } finally {
		            reader.close();
		        }
				Log.v(TAG, "-->[" + json + "]");
				JSONTokener parsed = new JSONTokener(json.toString());
				debugReport = (JSONObject) parsed.nextValue();
				send(debugReport, f);
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} catch (JSONException jse) {
			}
		}
	}
	
	void loadDeviceInfo(DbAdapter dbAdapter) {
    	deviceId = dbAdapter.getProperty("com.cysato.android.KEY_DEVICEID");
    	// The first run stores a random UUID; later runs reuse the stored one, so the id stays
    	// stable across restarts.
    	if (deviceId == null) {
    		deviceId = UUID.randomUUID().toString();
    		dbAdapter.saveProperty("com.cysato.android.KEY_DEVICEID", deviceId);
    	}
	}

	/**
	 * Lets the check for a leftover report run on a caller-chosen thread; send still starts its
	 * own thread.
	 */
	public void run() {
		loadDebugReport();
	}
	
	protected void saveDebugReport(JSONObject report) {
		try {
            // Overwrites rather than appends, so only the most recent report is kept pending.
            FileOutputStream fos = mApp.openFileOutput(TAG, Context.MODE_PRIVATE);
            try {
                fos.write(report.toString().getBytes());
            } finally {
                fos.close();
            }
            // Sent only after the file is closed, so a successful reply deletes the complete file.
            send(report, mApp.getFileStreamPath(TAG));
        } catch (IOException ioe) {
        }
	}
	/* Posted fields:
	 * -- appid <appid>
	 * -- deviceid <deviceid>
	 * -- platform =android
	 * -- version - sdk api version
	 * -- userdata = user data as JSON
	 * -- crashdata = JSON object of the crash report
	 */
	public void send(final JSONObject cd, final File f) {
		// The caller does not wait. If the process ends before the upload finishes, the file
		// remains for the next run.
		new Thread(new Runnable() {
			public void run() {
				try {
					StringBuilder postData = new StringBuilder(2048);
					// The one-argument encode uses the platform default charset; for example, a
					// space becomes "+".
					postData.append("appid=").append(URLEncoder.encode(appId));
					postData.append("&deviceid=").append(URLEncoder.encode(deviceId));
					postData.append("&platform=").append(URLEncoder.encode("android"));
					postData.append("&version=").append(URLEncoder.encode(String.valueOf(Build.VERSION.SDK_INT)));
					postData.append("&userdata=").append(URLEncoder.encode(userData.toString()));
					postData.append("&crashdata=").append(URLEncoder.encode(cd.toString()));
					StringBuilder ua = new StringBuilder(1024);
					ua.append("Android Cysato 1.0; ");
					ua.append("OS Version: ").append(System.getProperty("os.version")).append("(").append(Build.VERSION.INCREMENTAL).append(");");	    	
					ua.append("OS API Level: ").append(Build.VERSION.SDK_INT); 
					ua.append(";Device: ").append(Build.DEVICE);
					ua.append("; Model: ").append(Build.MODEL);
					ua.append(" (").append(Build.PRODUCT).append(")");

					URLClient ulc = new URLClient(ua.toString());
					String rstr = ulc.executePost("https://connect.crashreports.example/report/crash/" + MAX_VERSION, postData.toString());


					// A null reply leaves the file in place for a retry.
					if (rstr != null) {
							JSONTokener parsed = new JSONTokener(rstr);
							// check out the result
							JSONObject jo = (JSONObject) parsed.nextValue();
							if (jo.has("result")) {
								String result = jo.getString("result");
								// Only the exact string "ok" deletes the file; any other result,
								// or a parse failure, keeps it.
								if ("ok".equals(result)) {
									// sent file, remove.
									f.delete();
								}
							}
					}
				} catch (Exception e) {
					// Errors are only logged at verbose level, never rethrown.
					Log.v(TAG, "Exception submitting report:" + e.getMessage(), e);
				}
			}
		}).start();
	}

	/**
	 * Can also be called for caught exceptions; saveDebugReport both writes the report and starts
	 * the upload.
	 */
	public void submit(Throwable ex) {
		debugReport = getDebugReport(ex);
		saveDebugReport(debugReport);
	}

	public void uncaughtException(Thread t, Throwable e) {
		// The report is saved and its upload started before delegating, since the previous handler
		// may end the process.
		submit(e);
		if (mDefaultUEH != null) {
			mDefaultUEH.uncaughtException(t, e);
		}
	}
}
