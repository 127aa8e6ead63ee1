/*
 * The chat gateway stand-in's websocket link (ws://connect.chatgateway.example:<port>/link/client/2,
 * the "gateway" that connect hands out), on Java-WebSocket's WebSocketServer. Every text frame a
 * device sends is stored (ChatGatewayStub.sent). What it answers:
 *   {"type":"init","auth":a}  -> {"type":"stat","value":"connected","session":..}, then
 *                                {"type":"stat","value":"operatoronline"|"operatoroffline"} and the
 *                                messages kept for the device; an unknown auth gets "unavailable".
 *   {"type":"peer","peer":p[,"token":t]} -> both devices get {"type":"stat","value":"visible","peer","name"}
 *                                when both are linked ("invisible" when one goes).
 *   {"type":"msg","body":b[,"as":..][,"to":p]} -> with "to", relayed to that device as
 *                                {"type":"msg","from":name,"body","as","rid","sender":user,"stamp"};
 *                                without, it is for the operator (ChatGatewayStub.sent).
 *   {"type":"queue","body":id,"as":..} -> {"type":"queue","rid","use":id,"url","auth","date"}: an
 *                                upload slot in FileStore (PUT with that Authorization, then GET).
 *   {"type":"update","category":"userdata","key":k,"value":v} -> sets k in the device's user data.
 *   {"type":"shutdown"} -> the link is closed. {"type":"pong"} answers the operator's ping.
 */
package chatgateway;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

class GatewayLink extends WebSocketServer {
	final CountDownLatch started = new CountDownLatch(1);

	GatewayLink(InetAddress here) { super(new InetSocketAddress(here, 0)); }

	static GatewayLink open(InetAddress here) throws InterruptedException {
		GatewayLink l = new GatewayLink(here);
		l.setReuseAddr(true);
		l.start();
		l.started.await();
		return l;
	}

	String url() { return "ws://connect.chatgateway.example:" + getPort() + "/link/client/2"; }

	@Override public void onStart() { started.countDown(); }
	@Override public void onOpen(WebSocket ws, ClientHandshake h) { }
	@Override public void onError(WebSocket ws, Exception e) { e.printStackTrace(); }

	@Override public void onClose(WebSocket ws, int code, String reason, boolean remote) {
		ChatGatewayStub.Device d = ws.getAttachment();
		synchronized (ChatGatewayStub.class) {
			if (d == null || d.link != ws) return;
			d.link = null;
			ChatGatewayStub.visibility(d, false);
		}
	}

	@Override public void onMessage(WebSocket ws, String text) {
		try {
			JSONObject m = new JSONObject(text);
			String type = m.optString("type");
			synchronized (ChatGatewayStub.class) {
				ChatGatewayStub.Device d = ws.getAttachment();
				if ("init".equals(type)) {
					d = ChatGatewayStub.init(ws, m.optString("auth", null));
					if (d == null) {
						ws.send(ChatGatewayStub.stat("unavailable").toString());
						ws.close();
						return;
					}
					ws.setAttachment(d);
				}
				if (d == null) return;
				d.sent.add(text);
				if ("peer".equals(type)) {
					d.peer = m.getString("peer");
					ChatGatewayStub.visibility(d, true);
				} else if ("msg".equals(type) && m.has("to")) {
					ChatGatewayStub.deliver(m.getString("to"), ChatGatewayStub.with(new JSONObject(), "type", "msg",
							"from", d.name(), "body", m.get("body"), "as", m.opt("as"), "sender", d.user));
				} else if ("queue".equals(type)) {
					String auth = UUID.randomUUID().toString();
					SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
					f.setTimeZone(TimeZone.getTimeZone("GMT"));
					ws.send(ChatGatewayStub.with(new JSONObject(), "type", "queue", "rid", UUID.randomUUID().toString(),
							"use", m.get("body"), "url", ChatGatewayStub.files.slot(auth), "auth", auth,
							"date", f.format(new Date())).toString());
				} else if ("update".equals(type) && "userdata".equals(m.optString("category"))) {
					d.userdata.put(m.getString("key"), m.get("value"));
				} else if ("shutdown".equals(type)) {
					ws.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
