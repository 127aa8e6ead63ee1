package com.cysato.android.websocket;

/**
 * Events of a WebSocket link, called on the link's own thread.
 */
public interface WebSocketEventHandler {
	// the handshake is done and the link is open
	public void onOpen();

	// a text message arrived
	public void onMessage(WebSocketMessage message);

	// the link closed (once for each connect)
	public void onClose();

	// the server sent a ping; answer it with WebSocket.sendPong
	public void onPing(WebSocketMessage message);

	public void onPong(WebSocketMessage message);
}
