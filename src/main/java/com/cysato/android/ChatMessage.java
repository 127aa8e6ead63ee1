package com.cysato.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that holds one chat message, as stored by DbAdapter and passed to the listeners.
 */
public class ChatMessage {
	// values of queued: waiting for an upload, or not
	public static final Integer QUEUED = Integer.valueOf(1);
	public static final Integer NOT_QUEUED = Integer.valueOf(0);

	// the row id, null until the message is stored
	public Long id;

	// creation, update and display times in milliseconds
	public Long created, updated, displayed;

	// QUEUED or NOT_QUEUED
	public Integer queued;

	public String type, subtype, context, remoteId, sender, from, body, to, app, session, user, callbackId;

	// extra values of the message (file, url, size, ...)
	public JSONObject attributes;

	// the JSON the message was received as
	public JSONObject source;

	public ChatMessage(String app) {
		this(app, null);
	}

	public ChatMessage(String app, String session) {
		this.app = app;
		this.session = session;
		this.attributes = new JSONObject();
	}

	public void setAttribute(String name, Object value) {
		try {
			attributes.put(name, value);
		} catch (JSONException e) {
		}
	}

	public String getFrom() {
		return from;
	}

	public String getBody() {
		return body;
	}

	public String getSender() {
		return sender;
	}
}
