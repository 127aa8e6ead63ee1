/*
 * Checked exception for link failures, with an optional cause carrying the underlying error.
 */
package com.cysato.android.websocket;

public class WebSocketException extends Exception {
	public WebSocketException(String message) {
		super(message);
	}

	public WebSocketException(String message, Throwable cause) {
		super(message, cause);
	}
}
