// Stand-in for the app's web API (lotto-api.example, results-api.example, notify-api.example): JDK
// HTTP and HTTPS servers (ports 80 and 443, key target/stubs.p12) on the address that stubs/hosts
// gives those names (127.0.0.2), answering each URL at its scheme from what it is sent and from its
// data file stubs/lotto-api/lottoapi/data.json (draws and promotions). Saved sets and SMS codes are
// kept in memory while the JVM runs; the codes are made here and only "sent" by SMS (see sms).
package lottoapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LottoApiStub {
    static final String DATA = "stubs/lotto-api/lottoapi/data.json";

    final JSONObject data;
    final Map<String, List<JSONObject>> saved = new HashMap<>(); // uid -> saved sets, oldest first
    final Map<String, String> codes = new HashMap<>();           // phone number -> SMS code
    /** The SMS texts sent, by phone number: what the phone shows its user. */
    public static final Map<String, String> sms = new ConcurrentHashMap<>();

    LottoApiStub(JSONObject data) {
        this.data = data;
    }

    /** Starts the server once per JVM (a second call, from any class loader, does nothing). */
    public static void start() {
        if (System.getProperties().putIfAbsent("lottoapi.started", "yes") != null) return;
        try {
            LottoApiStub stub = new LottoApiStub(new JSONObject(
                    new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8)));
            InetAddress here = InetAddress.getByName("lotto-api.example");
            HttpServer server = HttpServer.create(new InetSocketAddress(here, 80), 0);
            server.createContext("/", stub::handle);
            server.start();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(new FileInputStream("target/stubs.p12"), "stubpass".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "stubpass".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(here, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", stub::handle);
            https.start();
        } catch (Exception e) {
            System.getProperties().remove("lottoapi.started");
            throw new IllegalStateException("lotto-api stand-in did not start", e);
        }
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) p.putAll(params(read(ex.getRequestBody())));
        String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":(80|443)$", "");
        String scheme = ex instanceof HttpsExchange ? "https://" : "http://";
        Object reply;
        try {
            switch (scheme + host + ex.getRequestURI().getPath()) {
                case "http://lotto-api.example/apiservice/fetchlotterlastresult.php": reply = lastResult(p); break;
                case "http://lotto-api.example/apiservice/fetchlotternotif.php": reply = lotterNotifs(p); break;
                case "https://notify-api.example/appapi/savelotternotif.php": reply = saveSet(p); break;
                case "http://results-api.example/apiservice/fetchnotifications.php": reply = promotions(p); break;
                case "https://results-api.example/apiservice/sms_send.php": reply = sendSms(p); break;
                case "https://results-api.example/apiservice/binary_sms_verified.php": reply = verifySms(p); break;
                default: reply = null;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = String.valueOf(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply == null ? 404 : 200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    JSONObject lastResult(Map<String, String> p) throws JSONException {
        JSONObject draw = latestDraw(p.get("company"));
        if (draw == null) return reply(-1, "No result yet for " + p.get("company"));
        return reply(1, draw.getString("numbers")).put("date", draw.getString("date"));
    }

    JSONObject saveSet(Map<String, String> p) throws JSONException {
        String uid = p.get("uid"), email = p.get("email"), phone = p.get("phone");
        List<JSONObject> sets = saved.get(uid);
        if (sets == null) saved.put(uid, sets = new ArrayList<>());
        boolean known = false;
        for (JSONObject s : sets)
            known |= s.getString("company").equals(p.get("company")) && s.getString("numbers").equals(p.get("numbers"));
        if (!known) sets.add(new JSONObject().put("company", p.get("company")).put("numbers", p.get("numbers"))
                .put("date", new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
        JSONObject r;
        if (!"EMAIL".equals(p.get("flag"))) r = reply(sets.size(), "Numbers saved for " + p.get("company"));
        else if (email == null || !email.contains("@")) r = reply(-1, "No email address to send the numbers to");
        else r = reply(sets.size(), "Numbers sent to " + email);
        // the banner invites users who gave no phone number yet
        return r.put("showBanner", phone == null || phone.isEmpty() || phone.equals("null") ? 1 : 0);
    }

    JSONArray lotterNotifs(Map<String, String> p) throws JSONException {
        JSONArray rows = new JSONArray();
        List<JSONObject> sets = saved.get(p.get("uid"));
        for (int i = sets == null ? -1 : sets.size() - 1; i >= 0; i--) {
            JSONObject set = sets.get(i);
            String company = set.getString("company");
            JSONObject draw = latestDraw(company);
            String msg2 = "No draw yet";
            if (draw != null) {
                List<String> drawn = Arrays.asList(draw.getString("numbers").split("\\s+"));
                int matches = 0;
                for (String n : set.getString("numbers").trim().split("\\s+")) if (drawn.contains(n)) matches++;
                msg2 = matches + " of your numbers in the draw of " + draw.getString("date") + ": " + draw.getString("numbers");
            }
            rows.put(new JSONObject().put("title", company).put("msg1", "Your numbers:" + set.getString("numbers"))
                    .put("msg2", msg2).put("link", draw == null ? "" : draw.getString("link"))
                    .put("date", set.getString("date")).put("lottername", company).put("banner", "0"));
        }
        return rows;
    }

    JSONArray promotions(Map<String, String> p) throws JSONException {
        JSONArray rows = new JSONArray(), all = data.getJSONArray("promotions");
        for (int i = 0; i < all.length(); i++) {
            JSONObject promo = all.getJSONObject(i);
            if (!promo.getString("country").equalsIgnoreCase(p.get("country"))) continue;
            JSONObject row = new JSONObject();
            for (String k : new String[]{"title", "msg1", "msg2", "link", "date", "banner"}) row.put(k, promo.getString(k));
            rows.put(row);
        }
        return rows;
    }

    JSONObject sendSms(Map<String, String> p) throws JSONException {
        String receiver = p.get("receiver"), code = String.valueOf(1000 + new Random().nextInt(9000));
        if (receiver == null || !receiver.matches("[0-9]{11,15}")) return reply(-1, "Invalid phone number");
        codes.put(receiver, code);
        sms.put(receiver, "Your access code: " + code);
        return reply(1, "An SMS with your access code was sent to +" + receiver);
    }

    JSONObject verifySms(Map<String, String> p) throws JSONException {
        String code = codes.get(p.get("phone"));
        if (code == null || !code.equals(p.get("code"))) return reply(-1, "The code does not match");
        return reply(1, "Your number +" + p.get("phone") + " is verified");
    }

    JSONObject latestDraw(String company) throws JSONException {
        JSONObject latest = null;
        JSONArray draws = data.getJSONArray("draws");
        for (int i = 0; i < draws.length(); i++) {
            JSONObject d = draws.getJSONObject(i);
            if (d.getString("company").equals(company)
                    && (latest == null || d.getString("date").compareTo(latest.getString("date")) > 0)) latest = d;
        }
        return latest;
    }

    static JSONObject reply(int id, String message) throws JSONException {
        return new JSONObject().put("id", id).put("message", message);
    }

    static Map<String, String> params(String s) throws IOException {
        Map<String, String> p = new HashMap<>();
        if (s == null || s.isEmpty()) return p;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            p.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        return p;
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
