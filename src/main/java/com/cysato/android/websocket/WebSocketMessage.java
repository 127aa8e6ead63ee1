package com.cysato.android.websocket;

import java.nio.charset.Charset;

/**
 * The payload of one received message or control frame.
 */
public class WebSocketMessage {
	private byte[] message;

	public WebSocketMessage(byte[] message) {
		this.message = message;
	}

	public byte[] getMessage() {
		return message;
	}

	public String getText() {
		return new String(message, Charset.forName("UTF-8"));
	}
}
