/*
 * Stand-in for the chat SDK's servers (connect.chatgateway.example, api.chatgateway.example,
 * connect.crashreports.example, api.cysato.com), run in-process by tests (start()): an HTTPS server
 * on port 443 of the address those names resolve to (stubs/hosts: 127.0.0.1) with target/stubs.p12
 * as key store, the websocket link (GatewayLink) and the file store for uploads and downloads
 * (FileStore). It relays and stores what it is sent; tests drive its operator side (Operator).
 *
 * HTTPS, form-encoded POSTs (URLClient.executePost):
 *   POST /connect/client/2   appid, deviceid, platform, version, userdata, group
 *        -> {"auth":..,"gateway":"ws://connect.chatgateway.example:<port>/link/client/2","defaults":{..}}
 *           or {"err":"disabled"} for an app id given to disable()
 *   POST /pending/2          appid, deviceid -> {"count":n}, the messages kept for that device while away
 *   POST /operator/status/2  appid -> {"online":true|false}, whether the app's operator is online
 *   POST /report/crash/1     appid, deviceid, platform, version, userdata, crashdata -> stored, {"result":"ok"}
 *   GET  /lightningdesk/load?app=&id=      -> {"data":{"title","url","baseurl","content"}}, 404 when absent
 *   POST /lightningdesk/search  app, query, limit, offset
 *        -> {"count","start","suggestions":[{"value","data":{"id","url","body","baseurl","plain"}}]}
 *   Help-desk articles come from stubs/chat-gateway/articles.json (a JSON array of id, title, url,
 *   baseurl, content); a search matches when each word of the query is in the title or the text.
 *
 * The link (JSON text frames), see GatewayLink. Messages to a device carry a fresh "rid", "from"
 * (a name), "sender" (the app id for operator messages, the sending device's user for a peer's)
 * and "stamp" (RFC 3339). A device is named by its deviceid or its user (userdata
 * "com.cysato.deviceid", else the deviceid).
 *
 * Robolectric leaves this package to the JVM's class loader (org.robolectric.packagesToNotAcquire in
 * surefire's argLine), so every sandbox shares one stand-in; hence its calls take and give only
 * java.* types (JSON as text).
 */
package chatgateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatGatewayStub {

	/** A device as it connected: its ids, user data, link and what it sent. */
	static class Device {
		String app, id, user, peer;
		JSONObject userdata;
		org.java_websocket.WebSocket link;
		List<String> sent = new ArrayList<String>();
		String name() { return userdata.optString("com.cysato.name", user); }
	}

	static final Map<String, Device> devices = new HashMap<String, Device>(); // by user
	static final Map<String, String> auths = new HashMap<String, String>();
	static final Map<String, List<JSONObject>> kept = new HashMap<String, List<JSONObject>>();
	static final Set<String> online = new HashSet<String>();
	static final Set<String> disabled = new HashSet<String>();
	static final Map<String, JSONObject> defaults = new HashMap<String, JSONObject>();
	static final List<String> crashes = new ArrayList<String>();
	static SSLContext ssl;
	static GatewayLink link;
	static FileStore files;

	/** Starts the servers once; later calls do nothing. */
	public static synchronized void start() {
		if (ssl != null) return;
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(new FileInputStream("target/stubs.p12"), "stubpass".toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, "stubpass".toCharArray());
			SSLContext c = SSLContext.getInstance("TLS");
			c.init(kmf.getKeyManagers(), null, null);
			InetAddress here = InetAddress.getByName("connect.chatgateway.example");
			HttpsServer https = HttpsServer.create(new InetSocketAddress(here, 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(c));
			https.createContext("/", ChatGatewayStub::handle);
			https.setExecutor(Executors.newCachedThreadPool());
			https.start();
			link = GatewayLink.open(here);
			files = FileStore.open(c, here);
			ssl = c;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// ---- the operator side and what tests read

	/** The operator of an app, named name in "from", "operator" and presence messages. */
	public static Operator operator(String app, String name) { return new Operator(app, name); }

	public static class Operator {
		final String app, name;
		Operator(String app, String name) { this.app = app; this.name = name; }

		public void online() { presence(app, true); }
		public void offline() { presence(app, false); }
		public void accept(String to) { deliver(to, stat("accepted", "operator", name)); }
		public void typing(String to, boolean state) { deliver(to, stat("typing", "operator", name, "state", state)); }
		public void say(String to, String text) { deliver(to, msg("text", text)); }
		public void picture(String to, String url, long size, String thumb, long thumbsize) {
			deliver(to, with(msg("image", url), "url", url, "size", size, "thumb", thumb, "thumbsize", thumbsize));
		}
		public void audio(String to, String url, long size, String format, String duration) {
			deliver(to, with(msg("audio", url), "url", url, "size", size, "format", format, "duration", duration));
		}
		/** Pushes a URL message (type "url"). */
		public void url(String to, String url) { deliver(to, with(msg("text", url), "type", "url")); }
		/** A json message; body is JSON text, e.g. {"action":"set","name":"title","value":"..."}. */
		public void json(String to, String body) { deliver(to, with(msg("json", null), "body", parse(body))); }
		public void binary(String to, byte[] data) { deliver(to, msg("binary", Base64.getEncoder().encodeToString(data))); }
		public void ping(String to) { deliver(to, with(new JSONObject(), "type", "ping")); }

		JSONObject msg(String as, String body) {
			return with(new JSONObject(), "type", "msg", "from", name, "body", body, "sender", app, "as", "text".equals(as) ? null : as);
		}
	}

	/** The JSON texts that a device (deviceid or user) sent over the link, oldest first. */
	public static synchronized List<String> sent(String device) {
		Device d = find(device);
		return d == null ? new ArrayList<String>() : new ArrayList<String>(d.sent);
	}

	/** A device's user data as connected, with its later "update"s applied; null if unknown. */
	public static synchronized String userdata(String device) {
		Device d = find(device);
		return d == null ? null : d.userdata.toString();
	}

	/** The crash reports posted, each the posted fields as a JSON object's text. */
	public static synchronized List<String> crashReports() { return new ArrayList<String>(crashes); }

	/** Stores a file for the operator to send; returns the URL it is served at. */
	public static String put(byte[] data, String type) { return files.put(data, type); }

	/** What was put at url (a device's upload or put()), or null. */
	public static byte[] file(String url) { return files.get(url); }

	/** Makes connect answer {"err":"disabled"} for the app. */
	public static synchronized void disable(String app) { disabled.add(app); }

	/** The "defaults" object that connect hands to the app's devices (JSON text). */
	public static synchronized void defaults(String app, String json) { defaults.put(app, parse(json)); }

	// ---- the link's side

	static synchronized Device find(String device) {
		Device d = devices.get(device);
		if (d != null) return d;
		for (Device o : devices.values()) if (device.equals(o.id)) d = o;
		return d;
	}

	static JSONObject stat(String value, Object... more) { return with(with(new JSONObject(), more), "type", "stat", "value", value); }

	static JSONObject parse(String json) {
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/** Puts the name/value pairs kv into o (a null value leaves the name out); returns o. */
	static JSONObject with(JSONObject o, Object... kv) {
		try {
			for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return o;
	}

	/** Sends m to a device now if its link is up, or keeps it for the device's next link. */
	static synchronized void deliver(String to, JSONObject m) {
		if (!"ping".equals(m.optString("type")) && !"stat".equals(m.optString("type"))) {
			with(m, "rid", UUID.randomUUID().toString(), "stamp", stamp());
		}
		Device d = find(to);
		if (d != null && d.link != null && d.link.isOpen()) d.link.send(m.toString());
		else if ("msg".equals(m.optString("type")) || "url".equals(m.optString("type"))) {
			if (!kept.containsKey(to)) kept.put(to, new ArrayList<JSONObject>());
			kept.get(to).add(m);
		}
	}

	static String stamp() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}

	static synchronized void presence(String app, boolean on) {
		if (on) online.add(app); else online.remove(app);
		for (Device d : devices.values()) {
			if (app.equals(d.app)) deliver(d.user, stat(on ? "operatoronline" : "operatoroffline"));
		}
	}

	/** The device's link is up: answer init, tell it the operator's state, hand over what was kept. */
	static synchronized Device init(org.java_websocket.WebSocket ws, String auth) {
		Device d = auth == null ? null : devices.get(auths.remove(auth));
		if (d == null) return null;
		d.link = ws;
		ws.send(stat("connected", "session", UUID.randomUUID().toString()).toString());
		ws.send(stat(online.contains(d.app) ? "operatoronline" : "operatoroffline").toString());
		for (String k : new String[] { d.id, d.user }) {
			List<JSONObject> l = kept.remove(k);
			if (l != null) for (JSONObject m : l) ws.send(m.toString());
		}
		return d;
	}

	/** Tells a device and its peer that each other is (in)visible, when both links are up. */
	static synchronized void visibility(Device d, boolean visible) {
		for (Device o : devices.values()) {
			if (o.link == null || !o.link.isOpen() || o == d) continue;
			if (d.user.equals(o.peer)) deliver(o.user, stat(visible ? "visible" : "invisible", "peer", d.user, "name", d.name()));
			if (visible && o.user.equals(d.peer)) deliver(d.user, stat("visible", "peer", o.user, "name", o.name()));
		}
	}

	// ---- HTTPS

	static void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> f = form(ex.getRequestURI().getRawQuery());
			if ("POST".equals(ex.getRequestMethod())) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				InputStream in = ex.getRequestBody();
				for (int c; (c = in.read()) != -1; ) b.write(c);
				f.putAll(form(new String(b.toByteArray(), "UTF-8")));
			}
			JSONObject r = answer(path, f);
			byte[] out = r == null ? new byte[0] : r.toString().getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", "application/json");
			ex.sendResponseHeaders(r == null ? 404 : 200, out.length == 0 ? -1 : out.length);
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	static Map<String, String> form(String s) throws Exception {
		Map<String, String> m = new HashMap<String, String>();
		if (s != null) for (String p : s.split("&")) {
			int i = p.indexOf('=');
			if (i > 0) m.put(URLDecoder.decode(p.substring(0, i), "UTF-8"), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
		}
		return m;
	}

	static synchronized JSONObject answer(String path, Map<String, String> f) throws Exception {
		String app = f.get("appid");
		if ("/connect/client/2".equals(path)) {
			if (disabled.contains(app)) return new JSONObject().put("err", "disabled");
			Device d = new Device();
			d.app = app;
			d.id = f.get("deviceid");
			d.userdata = new JSONObject(f.containsKey("userdata") ? f.get("userdata") : "{}");
			d.user = d.userdata.optString("com.cysato.deviceid", d.id);
			Device old = devices.put(d.user, d);
			if (old != null) { d.sent = old.sent; d.link = old.link; }
			String auth = UUID.randomUUID().toString();
			auths.put(auth, d.user);
			JSONObject def = defaults.containsKey(app) ? defaults.get(app) : new JSONObject();
			return new JSONObject().put("auth", auth).put("gateway", link.url()).put("defaults", def);
		} else if ("/pending/2".equals(path)) {
			int n = count(f.get("deviceid"));
			for (Device d : devices.values()) if (d.id.equals(f.get("deviceid")) && !d.user.equals(d.id)) n += count(d.user);
			return new JSONObject().put("count", n);
		} else if ("/operator/status/2".equals(path)) {
			return new JSONObject().put("online", online.contains(app));
		} else if ("/report/crash/1".equals(path)) {
			crashes.add(new JSONObject(f).toString());
			return new JSONObject().put("result", "ok");
		} else if ("/lightningdesk/load".equals(path)) {
			for (JSONObject a : articles()) {
				if (a.getString("id").equals(f.get("id").trim())) return new JSONObject().put("data", a);
			}
			return null;
		} else if ("/lightningdesk/search".equals(path)) {
			return search(f);
		}
		return null;
	}

	static int count(String key) {
		return kept.containsKey(key) ? kept.get(key).size() : 0;
	}

	static List<JSONObject> articles() throws Exception {
		JSONArray a = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/chat-gateway/articles.json")), "UTF-8"));
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
		return l;
	}

	static JSONObject search(Map<String, String> f) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		String[] words = f.get("query").toLowerCase().trim().split("\\s+");
		for (JSONObject a : articles()) {
			String plain = a.getString("content").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
			String text = (a.getString("title") + " " + plain).toLowerCase();
			boolean all = true;
			for (String w : words) all &= text.contains(w);
			if (all) found.add(new JSONObject().put("value", a.getString("title")).put("data", new JSONObject()
					.put("id", a.getString("id")).put("url", a.getString("url")).put("body", a.getString("content"))
					.put("baseurl", a.getString("baseurl")).put("plain", plain)));
		}
		int offset = f.containsKey("offset") ? Integer.parseInt(f.get("offset")) : 0;
		int limit = f.containsKey("limit") ? Integer.parseInt(f.get("limit")) : found.size();
		JSONArray page = new JSONArray();
		for (int i = offset; i < found.size() && i < offset + limit; i++) page.put(found.get(i));
		return new JSONObject().put("count", found.size()).put("start", offset).put("suggestions", page);
	}
}
