package com.cysato.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import chatgateway.ChatGatewayStub;

import java.lang.reflect.Proxy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** CysatoRemoteConnection used straight from a host: its static calls (C7), capture path and listeners. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the SDK runs in any host app
public class CysatoRemoteConnectionCallsTest {

	/** A host that names the app and user and ignores every event. */
	static CysatoRemoteConnection connection(final String app, final String user) throws Exception {
		final JSONObject userData = new JSONObject().put("com.cysato.deviceid", user);
		return new CysatoRemoteConnection((CysatoRemoteConnection.Host) Proxy.newProxyInstance(
				CysatoRemoteConnection.Host.class.getClassLoader(), new Class<?>[] { CysatoRemoteConnection.Host.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getContext": return RuntimeEnvironment.getApplication();
					case "getAppId": return app;
					case "getUserData": return userData;
					case "getPlatform": return "android";
					case "getVersion": return "35";
					default: return null;
					}
				}));
	}

	static ChatMessage peerMessage(String sender, String to, String user) {
		ChatMessage m = new ChatMessage("c7-app", "c/s");
		m.type = "msg";
		m.sender = sender;
		m.to = to;
		m.user = user;
		m.body = sender + " to " + to;
		m.remoteId = "_";
		m.created = System.currentTimeMillis();
		m.queued = ChatMessage.NOT_QUEUED;
		return m;
	}

	@Test
	public void flushPeerMessagesRemovesThatPeersMessagesOfThatUser() {
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication(), "c7-app");
		db.open();
		db.saveMessage(peerMessage("bob", null, "me"));
		db.saveMessage(peerMessage("dev", "bob", "me"));
		db.saveMessage(peerMessage("carol", null, "me"));
		assertEquals(2, CysatoRemoteConnection.flushPeerMessages(RuntimeEnvironment.getApplication(), "c7-app", "bob", "me"));
		assertEquals(1, db.getNumberOfMessages());
		db.close();
	}

	@Test
	public void captureGivesTheLatestPath() throws Exception {
		CysatoRemoteConnection c = connection("c3-app", "c3-camera");
		c.setCapturePath("/pictures/cancelled.jpg");
		c.setCapturePath("/pictures/taken.jpg");
		assertEquals("/pictures/taken.jpg", c.getCapturePath());
		c.shutdown();
	}

	@Test
	public void binaryMessageReachesTheMessageListeners() throws Exception {
		ChatGatewayStub.start();
		final CysatoRemoteConnection c = connection("c5-app", "c5-binary");
		c.start();
		Waits.until("linked", c::connected);
		final byte[][] got = new byte[1][];
		c.addMessageListener(new CysatoRemoteConnection.MessageListener() {
			public void onTextMessageReceived(ChatMessage cm) { }
			public void onJSONMessageReceived(ChatMessage cm, Object source) { }
			public void onBinaryMessageReceived(ChatMessage cm, byte[] data) { got[0] = data; }
		});
		ChatGatewayStub.operator("c5-app", "Ann").binary("c5-binary", new byte[] { 1, 2, 3 });
		Waits.until("binary heard", () -> got[0] != null);
		assertArrayEquals(new byte[] { 1, 2, 3 }, got[0]);
		c.disconnect();
		c.shutdown();
	}
}
