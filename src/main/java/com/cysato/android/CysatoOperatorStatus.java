/*
 * Posts the app id to the gateway's status endpoint with a user agent built from device and OS
 * details, then reads the boolean "online" field of the JSON reply. A null reply goes to onError
 * with its own message. Any exception also goes to onError, including one from a reply that is not
 * a JSON object or lacks "online". Otherwise the answer goes to onOperatorStatus.
 */
package com.cysato.android;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Asks the chat gateway whether an operator of the app is online. Run it on a background thread;
 * the listener is called on that thread.
 */
public class CysatoOperatorStatus implements Runnable {
	private String appId;
	private CysatoOperatorStatusListener listener;

	public CysatoOperatorStatus(String appId, CysatoOperatorStatusListener listener) {
		this.appId = appId;
		this.listener = listener;
	}

	public void run() {
		try {
			StringBuilder ua = new StringBuilder(1024);
			ua.append("Android Cysato 1.0; ");
			ua.append("OS Version: ").append(System.getProperty("os.version")).append("(").append(android.os.Build.VERSION.INCREMENTAL).append(");");
			ua.append("OS API Level: ").append(android.os.Build.VERSION.SDK_INT);
			ua.append(";Device: ").append(android.os.Build.DEVICE);
			ua.append("; Model: ").append(android.os.Build.MODEL);
			ua.append(" (").append(android.os.Build.PRODUCT).append(")");
			URLClient client = new URLClient(ua.toString());
			String ret = client.executePost("https://api.chatgateway.example/operator/status/2", "appid=" + URLEncoder.encode(appId));
			if(ret == null) {
				listener.onError("No operator status", null);
				return;
			}
			// The cast throws ClassCastException when the reply is a JSON array or a bare value,
			// and the catch below reports it.
			JSONObject jo = (JSONObject) new JSONTokener(ret).nextValue();
			listener.onOperatorStatus(jo.getBoolean("online"));
		} catch(Exception e) {
			listener.onError("Exception checking the operator status [" + e.getMessage() + "]", e);
		}
	}

	public interface CysatoOperatorStatusListener {
		public void onOperatorStatus(boolean operatorOnline);

		public void onError(String message, Exception ex);
	}
}
