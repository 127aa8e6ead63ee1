/*
 * Performs blocking HTTP GET, POST and PUT requests with a fixed User-Agent and 7500 ms connect
 * and read timeouts. Each method turns the outcome into one of four results: a body string, a live
 * stream, a body copied to a caller stream, or a success flag. Most methods open an
 * HttpURLConnection, send the request and treat only status 200 as success, then close streams and
 * disconnect in finally blocks through closeQuietly. The stream-returning methods instead leave
 * the body open for the caller. executePut2 writes HTTP/1.1 by hand over a plain or TLS socket and
 * reads the status line itself. trustCysatoHosts installs CysatoTrustManager in the default TLS
 * socket factory, which takes effect only for HTTPS connections and executePut2 calls made after
 * it runs.
 */
package com.cysato.android;

import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class URLClient {
    /**
     * Sent as the User-Agent header on every request and set once in the constructor. In the
     * HttpURLConnection methods, caller header maps are applied first, so this value replaces any
     * User-Agent entry they contain.
     */
    private String userAgent;

    /**
     * Reads the whole stream as UTF-8, one line at a time. readLine drops line terminators, so
     * "a\nb" comes back as "ab". Returns null when in is null; otherwise the stream is closed
     * through the reader, even when reading fails.
     */
    static String fromInputStream(InputStream in) throws IOException {
        String res = null;
        if (in != null) {
            BufferedReader r = null;
            try {
                r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) {
                    sb.append(line);
                }
                res = sb.toString();
            } finally {
                if (r != null) {
                    try {
                        r.close();
                    } catch (Throwable ignore) {
                    }
                }
            }
        }

        return res;
    }

    StringBuilder buildGetParameters(HashMap<String, Object> params) {
        StringBuilder out = new StringBuilder(20 * params.size());
        return out;
    }

    public URLClient(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Replaces the process-wide default socket factory, so every later HttpsURLConnection, and
     * executePut2, uses CysatoTrustManager. Any failure is only printed and leaves the previous
     * default in place.
     */
    static void trustCysatoHosts() {
        Log.v("URLClient", "------>Trusting all hosts");
        try {
            // Install the Cysato trust manager as the default for HTTPS connections
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[]{new CysatoTrustManager()}, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the platform's default X509 trust manager: server chains are logged, then judged by
     * that manager, so it accepts what the default would. The delegate is the first
     * X509TrustManager the factory gives for the default keystore. If there is none, or the
     * factory fails, defaultTrustManager stays null.
     */
    static class CysatoTrustManager implements X509TrustManager {
        private X509TrustManager defaultTrustManager = null;

        public CysatoTrustManager() {
            super();
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                TrustManager[] tms = factory.getTrustManagers();
                if(tms.length == 0) { return; }
                for(int i = 0; i < tms.length; i++) {
                    if(X509TrustManager.class.isInstance(tms[i])) {
                        defaultTrustManager = (X509TrustManager)tms[i];
                        Log.v("URLClient", "Set the default trust manager");
                        break;
                    }
                }
            } catch(NoSuchAlgorithmException naex) {
                // default algorithm not found
            } catch(KeyStoreException kex) {
                // could not initialize the keystore
            }
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            defaultTrustManager.checkClientTrusted(chain, authType);
        }

        /**
         * Logs one line per certificate, index 0 first, with the auth type and subject name,
         * before any check, so rejected chains are logged too. With no delegate, every chain is
         * refused rather than accepted.
         */
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // log the connection
            int numCerts = chain.length;
            for(int i = 0; i < numCerts; i++) {
                Log.v("URLClient", "["+authType+"/"+i+"] "+chain[i].getSubjectDN().getName());
            }
            // check with the default trust manager.
            if(defaultTrustManager == null) {
                throw new CertificateException("No default trust manager available");
            }
            defaultTrustManager.checkServerTrusted(chain, authType);
        }

        public X509Certificate[] getAcceptedIssuers() {
            return defaultTrustManager.getAcceptedIssuers();
        }
    }

    /**
     * Close errors of any kind, runtime ones included, are swallowed, so cleanup in finally blocks
     * never hides the request's own result or exception.
     */
    void closeQuietly(Closeable c) {
        if(c != null) { try { c.close(); } catch (Throwable t) { } }
    }

    /**
     * disconnect releases the connection; callers use it after the body stream has been closed.
     */
    void closeQuietly(HttpURLConnection c) {
        if(c != null) { try { c.disconnect(); } catch(Throwable t) { } }
    }

    /**
     * Same as the three-argument form, but no Content-Type is collected.
     */
    int executeGet(String endpoint, OutputStream out) throws IOException {
        return executeGet(endpoint,out,null);
    }

    /**
     * Copies a 200 body into out and closes out; for any other code out is left open and
     * untouched. IOExceptions raised while connecting or copying are swallowed and give code 0.
     */
    int executeGet(String endpoint, OutputStream out, JSONObject headersOut) throws IOException {
        // process the request
        int code = 0;
        // A malformed URL or a failure in openConnection is thrown to the caller, because these
        // run before the try; only later errors become code 0.
        URL url = new URL(endpoint);
        InputStream in = null;
        // connect and get the content.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setUseCaches(false); // do not use a cached copy
        conn.setConnectTimeout(7500);
        conn.setReadTimeout(7500);
        conn.setRequestProperty("User-Agent", userAgent);
        conn.setRequestMethod("GET");
        conn.setDoOutput(false);
        try {
            // getResponseCode sends the request and reads the status, so network failures and
            // timeouts surface here and are caught below.
            code = conn.getResponseCode();
            if(code == HttpURLConnection.HTTP_OK) {
                // Only on 200 is the Content-Type stored under the key format; a failed put is
                // ignored so it never stops the copy.
                if(headersOut != null) {
                    String contentType = conn.getHeaderField("Content-Type");
                    if(contentType != null) { try { headersOut.put("format", contentType); } catch (Exception ignore) { } }
                }
                in = conn.getInputStream();
                byte[] buffer = new byte[8192];
                int readLen = -1;
                // Copies in 8192-byte chunks until read reports end of stream.
                while((readLen = in.read(buffer)) > 0) {
                    out.write(buffer, 0, readLen);
                }
                in.close();
                out.flush();
                out.close();
            }
        } catch(IOException io) {
            code = 0;
        } finally {
            // On success in is already closed; a second close is harmless here because
            // closeQuietly swallows any error.
            closeQuietly(in);
            closeQuietly(conn);
        }
        return code;
    }

    /**
     * Returns the body only for status 200, otherwise null; no extra headers are sent and caching
     * is off.
     */
    String executeGet(String endpoint) throws IOException {
        return executeGetWithHeaders(endpoint, null);
    }

    String executeGet(String endpoint, HashMap<String, Object> params) throws IOException {
        // process the request
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            URL url = new URL(endpoint + buildGetParameters(params));
            // connect and get the content.
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(7500);
            conn.setReadTimeout(7500);
            conn.setRequestProperty("User-Agent", userAgent);
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.connect();
            // For statuses of 400 and above, getInputStream throws, so in stays null and the
            // status check below returns null; the body is read only for 200.
            try {
                in = conn.getInputStream();
            } catch (IOException ignore) {
                // we had a problem reading the error message
            }
            int code = conn.getResponseCode();
            if(code != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return fromInputStream(in);
        }finally {
            closeQuietly(in);
            closeQuietly(conn);
        }
    }

    /**
     * Returns the open body stream for status 200, and the caller must close it. The connection is
     * not disconnected here, so the stream stays readable after return. Any other status, or an
     * IOException, gives null.
     */
    InputStream executeGetForStream(String endpoint) throws IOException {
        // process the request
        URL url = new URL(endpoint);
        InputStream in = null;
        // connect and get the content.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(7500);
        conn.setReadTimeout(7500);
        conn.setRequestProperty("User-Agent", userAgent);
        conn.setRequestMethod("GET");
        conn.setDoOutput(false);
        try {
            int code = conn.getResponseCode();
            in = conn.getInputStream();
            if (code == HttpURLConnection.HTTP_OK) {
                return in;
            }
        } catch (IOException io) {
        }
        return null;
    }

    /**
     * Unlike executeGet(endpoint, params), this reads the body before checking the status, so a
     * non-200 response whose stream could be opened is still read before null is returned.
     */
    String executeGetWithHeaders(String endpoint, Map<String, String> headers) throws IOException {
        // process the request
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            URL url = new URL(endpoint);
            // connect and get the content.
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(7500);
            conn.setReadTimeout(7500);
            // Caller headers go first, so the User-Agent set next overrides any entry of that
            // name.
            if (headers != null) for (String k : headers.keySet()) {
                conn.setRequestProperty(k, headers.get(k));
            }
            conn.setRequestProperty("User-Agent", userAgent);
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setUseCaches(false);
            conn.connect();
            try {
                in = conn.getInputStream();
            } catch (IOException ignore) {
                // we had a problem reading the error message
            }
            int code = conn.getResponseCode();
            String s = fromInputStream(in);
            if (code == HttpURLConnection.HTTP_OK) {
                return s;
            }
            return null;
        }finally {
            closeQuietly(in);
            closeQuietly(conn);
        }
    }

    String executePost(String endpoint, String data) throws IOException {
        return executePost(endpoint,data,null);
    }

    /**
     * data must be non-null and is sent as UTF-8. The body is returned for status 200; any other
     * status gives null, and error bodies are left unread.
     */
    String executePost(String endpoint, String data, HashMap<String,String> headers) throws IOException {
        // process the request
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            URL url = new URL(endpoint);
            // connect and get the content.
            conn = (HttpURLConnection)url.openConnection();
            conn.setUseCaches(false); // do not use a cached copy
            conn.setConnectTimeout(7500);
            conn.setReadTimeout(7500);
            if(headers != null) for(String k : headers.keySet()) { conn.setRequestProperty(k, headers.get(k)); }
            conn.setRequestProperty("User-Agent", userAgent);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.connect();
            out = conn.getOutputStream();
            out.write(data.getBytes("UTF-8"));
            // getInputStream completes the request. For error statuses it throws, leaving in null,
            // and the status is then read on its own.
            try {
                in = conn.getInputStream();
            }catch(IOException ignore) {
            }
            int code = conn.getResponseCode();
            if(code != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return fromInputStream(in);
        }finally {
            closeQuietly(out);
            closeQuietly(conn);
        }
    }

    /**
     * On 200 the open response stream is returned, and the caller must close it; the connection
     * stays open for that. Other statuses, and IOExceptions while getting the response, disconnect
     * and give null. The request body stream is closed in every case.
     */
    InputStream executePostForStream(String endpoint, String data) throws IOException {
        // process the request
        OutputStream out = null;
        try {
            URL url = new URL(endpoint);
            // connect and get the content.
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setUseCaches(false); // do not use a cached copy
            conn.setConnectTimeout(7500);
            conn.setReadTimeout(7500);
            conn.setRequestProperty("User-Agent", userAgent);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.connect();
            out = conn.getOutputStream();
            out.write(data.getBytes("UTF-8"));
            try {
                InputStream in = conn.getInputStream();
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    closeQuietly(in);
                    closeQuietly(conn);
                    return null;
                }
                return in;
            } catch (IOException io) {
                closeQuietly(conn);
            }
            return null;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Streams the file through the socket-based executePut2 and closes the file afterwards,
     * whatever the outcome.
     */
    boolean executePut(String endpoint, HashMap<String,String> headers, File fileData) throws IOException {
        // The length comes from the file at call time.
        FileInputStream in = new FileInputStream(fileData);
        try {
            return executePut2(endpoint,headers,in, fileData.length());
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Uploads contentLength bytes from in and returns true only for status 200. Write errors are
     * logged, not thrown, so the status is still read. A failure there logs the error body and
     * leaves code at 0, which gives false.
     */
    boolean executePut(String endpoint, HashMap<String,String> headers, InputStream in, long contentLength) throws IOException {
        // process the request
        HttpURLConnection conn = null;
        OutputStream out = null;
        try {
            URL url = new URL(endpoint);
            // connect and get the content.
            conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(7500);
            conn.setReadTimeout(7500);
            conn.setRequestMethod("PUT");
            if(headers != null) for(String k : headers.keySet()) { conn.setRequestProperty(k, headers.get(k)); }
            conn.setRequestProperty("User-Agent",userAgent);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // Fixed-length mode sends Content-Length and streams without buffering the whole body.
            // The stream must then yield exactly contentLength bytes, and the value is cast to
            // int.
            conn.setFixedLengthStreamingMode((int)contentLength);
            try {
                out = conn.getOutputStream();
                byte[] buffer = new byte[8192];
                int readLen = -1;
                while((readLen = in.read(buffer))> 0) {
                    out.write(buffer,0,readLen);
                }
                in.close();
                out.flush();
            }catch(IOException io) {
                Log.v("URLClient", "Exception ["+io.getMessage()+"]", io);
            }
            int code = 0;
            try {
                code = conn.getResponseCode();
            } catch(IOException io) {
                Log.v("URLClient", "---->["+fromInputStream(conn.getErrorStream())+"]");
            }
            Log.v("URLClient", "---->["+code+"]["+conn.getResponseMessage()+"]");
            return (code == HttpURLConnection.HTTP_OK);
        } finally {
            closeQuietly(out);
            closeQuietly(conn);
        }
    }

    /**
     * Sends a PUT by writing HTTP/1.1 straight to a socket, using the default TLS socket factory
     * that trustCysatoHosts replaces. A URL without a port uses the scheme default: 443 for https,
     * 80 for http.
     */
    boolean executePut2(String endpoint, HashMap<String,String> headers, InputStream in, long contentLength) throws IOException {
        Socket conn = null;
        InputStream responseIn = null;
        OutputStream out = null;
        try {
            URL url = new URL(endpoint);
            // connect and get the content.
            if("https".equals(url.getProtocol())) {
                SSLSocket ssl = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(url.getHost(), url.getPort()!=-1?url.getPort():url.getDefaultPort());
                conn = ssl;
                ssl.setSoTimeout(7500);
                ssl.startHandshake();
                // A bare SSLSocket does not check the host name. So after the explicit handshake,
                // the default hostname verifier checks the session, and a mismatch aborts with
                // SSLPeerUnverifiedException before any request data is sent.
                if(!HttpsURLConnection.getDefaultHostnameVerifier().verify(url.getHost(), ssl.getSession())) {
                    throw new SSLPeerUnverifiedException("Hostname " + url.getHost() + " not verified");
                }
            }
            else { conn = new Socket(url.getHost(), url.getPort()!=-1?url.getPort():url.getDefaultPort()); }
            conn.setSoTimeout(7500);
            out = conn.getOutputStream();
            PrintWriter pw = new PrintWriter(out);
            pw.write("PUT ");
            // getFile gives the path plus query string, which becomes the request target.
            pw.write(url.getFile());
            pw.write(" HTTP/1.1\r\n");
            pw.write("Host: ");
            // The Host header carries only the host name, with no port.
            pw.write(url.getHost());
            pw.write("\r\n");
            pw.write("User-Agent: ");
            pw.write(userAgent);
            pw.write("\r\n");
            if (headers != null) for (String k : headers.keySet()) {
                pw.write(k);
                pw.write(": ");
                pw.write(headers.get(k));
                pw.write("\r\n");
            }
            pw.write("Content-Length: ");
            pw.write(String.valueOf(contentLength));
            pw.write("\r\n");
            pw.write("\r\n");
            // The header text must be flushed out of the PrintWriter before raw body bytes go to
            // the same stream; otherwise buffered headers could reach the socket after the body.
            pw.flush();
            try {
                byte[] buffer = new byte[8192];
                int readLen = -1;
                // Body errors are logged, and reading the response still goes ahead.
                while ((readLen = in.read(buffer)) > 0) {
                    out.write(buffer, 0, readLen);
                }
                in.close();
                out.flush();
            } catch (IOException io) {
                Log.v("URLClient", "Exception [" + io.getMessage() + "]", io);
            }
            responseIn = conn.getInputStream();
            LineNumberReader lnr = new LineNumberReader(new InputStreamReader(responseIn));
            String line = "";
            int code = -1;
            while ((line = lnr.readLine()) != null) {
                // Only a line starting with HTTP/1.1 200 counts as success. For example, "HTTP/1.1
                // 201 Created" or "HTTP/1.0 200 OK" leaves code at -1, and the method returns
                // false.
                if (line.startsWith("HTTP/1.1 200")) {
                    code = HttpURLConnection.HTTP_OK;
                    break;
                }
                Log.v("URLClient", "---->[" + fromInputStream(responseIn) + "]");
            }
            lnr.close();
            return (code == HttpURLConnection.HTTP_OK);
        } finally {
            closeQuietly(out);
            // The response stream and the socket are closed separately, so a failure closing one
            // does not skip the other.
            if(responseIn != null) { try { responseIn.close(); }catch(Exception ignore) { } }
            if(conn != null) {  try { conn.close(); }catch(Exception ignore) { } }
        }
    }
}
