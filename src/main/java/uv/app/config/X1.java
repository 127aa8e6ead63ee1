/*
 * Holds shared static state, the parameter names and a form-post helper for web requests.
 * performPostCall joins the map entries as form-encoded key=value pairs separated by &, in the
 * HashMap's iteration order. It writes them as the POST body, then reads the whole reply.
 */
package uv.app.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's settings and the signed-in user's session, shared as static fields. The KEY_ names are
 * both request parameters and LCONGNTER_PREF keys.
 */
public class X1 {

	public static final String APPNAME = "MegaMillion";

	public static final String KEY_APPNAME = "app";
	public static final String KEY_COUNTRY = "country";
	public static final String KEY_FNAME = "fname";
	public static final String KEY_LNAME = "lname";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_PHONE = "phone";
	public static final String KEY_RECEIVER = "receiver";
	public static final String KEY_CODE = "code";
	public static final String KEY_VERIFIED = "verified";

	public static int UID;
	public static String FNAME, LNAME, EMAIL, PHONE, COUNTRY;
	public static String RECEIVER_NUM, CODE;
	public static int VERIFIED;
	public static int badge_count;
	/**
	 * Stays null until some caller assigns a list.
	 */
	public static ArrayList<NotifBean> arrNotifications;

	/**
	 * Posts the params form-encoded (a null value is sent empty) and returns the reply body.
	 */
	public static String performPostCall(String requestURL, HashMap<String, String> postDataParams) throws IOException {
		StringBuilder data = new StringBuilder();
		for (Map.Entry<String, String> entry : postDataParams.entrySet()) {
			// Example: {code="1 2", phone=null} gives code=1+2&phone=, in whatever order the
			// HashMap yields; a space encodes as +.
			if (data.length() > 0) data.append("&");
			data.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=");
			data.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(requestURL).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream os = conn.getOutputStream();
		os.write(data.toString().getBytes("UTF-8"));
		os.close();

		// getInputStream throws IOException for an HTTP error status, so error replies reach the
		// caller as an exception. readLine drops line breaks, so a multi-line reply comes back
		// joined into one line.
		BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
		StringBuilder response = new StringBuilder();
		String line;
		while ((line = br.readLine()) != null) response.append(line);
		br.close();
		conn.disconnect();
		return response.toString();
	}
}
