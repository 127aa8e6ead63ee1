/*
 * The chat gateway stand-in's file store: a small HTTP/1.1 server over TLS (target/stubs.p12) on
 * its own port, https://connect.chatgateway.example:<port>/files/<name>. It reads requests by hand
 * (URLClient.executePut2 writes its PUT by hand).
 *   PUT  /files/<name>?upload=<id> (the slot's URL) with the slot's Authorization -> stored, 200
 *        (403 for a wrong or used slot, or without the slot's query)
 *   GET  /files/<name>[?..] -> what was put, with its Content-Type, or 404
 */
package chatgateway;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLContext;

class FileStore implements Runnable {
	final ServerSocket server;
	final Map<String, String> slots = new HashMap<String, String>();
	final Map<String, byte[]> data = new HashMap<String, byte[]>();
	final Map<String, String> types = new HashMap<String, String>();

	FileStore(ServerSocket s) { server = s; }

	static FileStore open(SSLContext ssl, InetAddress here) throws Exception {
		FileStore f = new FileStore(ssl.getServerSocketFactory().createServerSocket(0, 50, here));
		Thread t = new Thread(f, "chat-gateway files");
		t.setDaemon(true);
		t.start();
		return f;
	}

	String url(String name) { return "https://connect.chatgateway.example:" + server.getLocalPort() + "/files/" + name; }

	/** A new upload slot that a PUT with Authorization auth fills; returns its URL. */
	synchronized String slot(String auth) {
		String name = UUID.randomUUID().toString() + "?upload=" + UUID.randomUUID();
		slots.put("/files/" + name, auth);
		return url(name);
	}

	synchronized String put(byte[] bytes, String type) {
		String name = UUID.randomUUID().toString();
		data.put("/files/" + name, bytes);
		types.put("/files/" + name, type);
		return url(name);
	}

	synchronized byte[] get(String url) {
		return data.get(url.substring(url.indexOf("/files/")).split("\\?")[0]);
	}

	public void run() {
		while (true) {
			try {
				final Socket s = server.accept();
				new Thread(new Runnable() { public void run() { serve(s); } }).start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	void serve(Socket s) {
		try {
			InputStream in = s.getInputStream();
			String[] request = line(in).split(" ");
			Map<String, String> headers = new HashMap<String, String>();
			for (String h; !(h = line(in)).isEmpty(); ) {
				int i = h.indexOf(':');
				if (i > 0) headers.put(h.substring(0, i).trim().toLowerCase(), h.substring(i + 1).trim());
			}
			String path = request[1].split("\\?")[0];
			int code = 404;
			byte[] body = new byte[0];
			String type = "text/plain";
			synchronized (this) {
				if ("PUT".equals(request[0])) {
					byte[] b = new byte[Integer.parseInt(headers.get("content-length"))];
					for (int n = 0, r; n < b.length && (r = in.read(b, n, b.length - n)) > 0; n += r) { }
					String auth = slots.get(request[1]);
					code = auth != null && auth.equals(headers.get("authorization")) ? 200 : 403;
					if (code == 200) {
						slots.remove(request[1]);
						data.put(path, b);
						types.put(path, headers.containsKey("content-type") ? headers.get("content-type") : "application/octet-stream");
					}
				} else if ("GET".equals(request[0]) && data.containsKey(path)) {
					code = 200;
					body = data.get(path);
					type = types.get(path);
				}
			}
			OutputStream out = s.getOutputStream();
			out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : code == 403 ? " Forbidden" : " Not Found")
					+ "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
					+ "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
			out.write(body);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { s.close(); } catch (Exception e) { }
		}
	}

	/** One request line, ended by \n or \r\n. */
	static String line(InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1 && c != '\n'; ) if (c != '\r') b.write(c);
		return new String(b.toByteArray(), "UTF-8");
	}
}
