/*
 * Tests of CysatoRemoteConnection's static helpers against ChatGatewayStub and a local DbAdapter.
 * register answers through a broadcast on CYSATO_ACTION_REGISTRATION_RESULT carrying a boolean
 * extra of the same name, and the user data it sends is read back from the stub.
 * checkPendingMessages reports through a CysatoPendingMessageListener; the flush helpers are
 * checked against rows written straight into the database.
 */
package com.cysato.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import chatgateway.ChatGatewayStub;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// the SDK runs in whatever host app calls it: a plain Application here
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CysatoRemoteConnectionStaticTest {

	@Test
	public void registerThenCountWhatWasKeptForTheDevice() throws Exception {
		ChatGatewayStub.start();
		Application app = RuntimeEnvironment.getApplication();
		final Intent[] result = new Intent[1];
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) { result[0] = intent; }
		}, new IntentFilter(CysatoRemoteConnection.CYSATO_ACTION_REGISTRATION_RESULT));
		HashMap<String, String> data = new HashMap<String, String>();
		// The name given under KEY_NAME is stored at the gateway as "com.cysato.name", as asserted
		// below.
		data.put(CysatoCore.KEY_NAME, "Dora");
		CysatoRemoteConnection.register(app, "c7-app", "c7-user", "push-token", data);
		Waits.until("registered", () -> result[0] != null);
		assertEquals(true, result[0].getBooleanExtra(CysatoRemoteConnection.CYSATO_ACTION_REGISTRATION_RESULT, false));
		JSONObject user = new JSONObject(ChatGatewayStub.userdata("c7-user"));
		assertEquals("Dora", user.getString("com.cysato.name"));
		assertEquals("push-token", user.getString("com.cysato.token"));

		ChatGatewayStub.Operator op = ChatGatewayStub.operator("c7-app", "Ann");
		op.say("c7-user", "Your order has shipped");
		op.say("c7-user", "It arrives tomorrow");
		// -1 marks no answer yet and -2 a failed lookup, so a failure ends the wait and then fails
		// the assertion with -2.
		final int[] count = { -1 };
		CysatoRemoteConnection.checkPendingMessages(app, "c7-app", null, new CysatoPendingMessageListener() {
			public void pendingMessageCount(int n) { count[0] = n; }
			public void pendingMessageLookupFailed() { count[0] = -2; }
		});
		Waits.until("pending count", () -> count[0] != -1);
		// The two messages the operator said above give a count of 2.
		assertEquals(2, count[0]);
	}

	/**
	 * save writes a text message for "c7-app"; a sender equal to the app id marks a message from
	 * the operator.
	 */
	static void save(DbAdapter db, String sender, String to, String rid, String user) {
		ChatMessage m = new ChatMessage("c7-app");
		m.type = "msg";
		m.subtype = "text";
		m.sender = sender;
		m.to = to;
		m.remoteId = rid;
		m.user = user;
		m.body = "text";
		db.saveMessage(m);
	}

	@Test
	public void flushesDeleteOnlyTheirUsersConversation() {
		Application app = RuntimeEnvironment.getApplication();
		DbAdapter db = new DbAdapter(app, "c7-app");
		db.open();
		save(db, "c7-app", null, "r1", "u1"); // from the operator
		save(db, "dev", null, "_", "u1");     // to the operator
		save(db, "bob", null, "r2", "u1");    // from peer bob
		save(db, "dev", "bob", "_", "u1");    // to peer bob
		save(db, "c7-app", null, "r3", "u2"); // another user's
		db.close();
		// The peer flush removes u1's two messages with "bob", one in each direction.
		assertEquals(2, CysatoRemoteConnection.flushPeerMessages(app, "c7-app", "bob", "u1"));
		// The support flush removes u1's operator message and the device's own message to the
		// operator, leaving u2's row.
		assertEquals(2, CysatoRemoteConnection.flushSupportMessages(app, "c7-app", "u1"));
		db.open();
		// Only the other user's operator message remains.
		assertEquals(1, db.getNumberOfMessages());
		db.close();
	}
}
