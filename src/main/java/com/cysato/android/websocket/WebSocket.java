package com.cysato.android.websocket;

import android.util.Log;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.PongFrame;
import org.java_websocket.handshake.ServerHandshake;

/**
 * An RFC 6455 client link for ws:// and wss:// URIs; the protocol is done by Java-WebSocket's
 * WebSocketClient. Such a client can't be opened twice, so every connect makes a new one.
 */
public class WebSocket {
	private static final String TAG = "com.cysato.android.websocket.WebSocket";

	private URI uri;
	private WebSocketEventHandler eventHandler;
	private volatile WebSocketClient client;

	public WebSocket(URI uri) {
		this.uri = uri;
	}

	public void setEventHandler(WebSocketEventHandler eventHandler) {
		this.eventHandler = eventHandler;
	}

	/**
	 * Opens the link and returns once the handshake is done; a link that can't be opened is
	 * reported by onClose and by the exception.
	 */
	public void connect() throws WebSocketException {
		client = new Client(uri);
		try {
			if (!client.connectBlocking()) {
				throw new WebSocketException("Could not connect to " + uri);
			}
		} catch (InterruptedException e) {
			throw new WebSocketException("Interrupted connecting to " + uri, e);
		}
	}

	public void send(String text) throws WebSocketException {
		try {
			client.send(text);
		} catch (WebsocketNotConnectedException e) {
			throw new WebSocketException("Not connected", e);
		}
	}

	public void sendPong(byte[] payload) throws WebSocketException {
		PongFrame pong = new PongFrame();
		pong.setPayload(ByteBuffer.wrap(payload));
		try {
			client.sendFrame(pong);
		} catch (WebsocketNotConnectedException e) {
			throw new WebSocketException("Not connected", e);
		}
	}

	/**
	 * Starts the closing handshake without waiting for it, so it may be called from onMessage;
	 * onClose follows when the link is closed.
	 */
	public void close() throws WebSocketException {
		WebSocketClient c = client;
		if (c != null) c.close();
	}

	public boolean isConnected() {
		WebSocketClient c = client;
		return c != null && c.isOpen();
	}

	private static byte[] bytes(Framedata frame) {
		ByteBuffer b = frame.getPayloadData();
		byte[] ret = new byte[b.remaining()];
		b.get(ret);
		return ret;
	}

	private class Client extends WebSocketClient {
		Client(URI uri) {
			super(uri);
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
			eventHandler.onOpen();
		}

		@Override
		public void onMessage(String text) {
			eventHandler.onMessage(new WebSocketMessage(text.getBytes(Charset.forName("UTF-8"))));
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
			eventHandler.onClose();
		}

		@Override
		public void onError(Exception e) {
			Log.v(TAG, "WebSocket error [" + e.getMessage() + "]", e);
		}

		// pings go to the handler, which answers them with sendPong
		@Override
		public void onWebsocketPing(org.java_websocket.WebSocket conn, Framedata frame) {
			eventHandler.onPing(new WebSocketMessage(bytes(frame)));
		}

		@Override
		public void onWebsocketPong(org.java_websocket.WebSocket conn, Framedata frame) {
			eventHandler.onPong(new WebSocketMessage(bytes(frame)));
		}
	}
}
