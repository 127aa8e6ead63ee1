/*
 * Starts CysatoCore activities for "c2-app" in peer mode and in feed mode. chat() puts the device,
 * name and optional peer into the intent and adds the feed flag. It builds with setup, so the
 * whole start-up runs. The peer test checks each side asks for the other and that text from one
 * lands in the other's list. The feed test checks a view is gone and that operator text still
 * shows.
 */
package com.cysato.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import chatgateway.ChatGatewayStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// the SDK runs in whatever host app calls it: a plain Application here
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CysatoCorePeerFeedTest {

	static CysatoCore chat(String user, String name, String peer, boolean feed) {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), CysatoCore.class)
				.putExtra(CysatoCore.KEY_APPID, "c2-app").putExtra(CysatoCore.KEY_DEVICEID, user)
				.putExtra(CysatoCore.KEY_NAME, name);
		if (peer != null) in.putExtra(CysatoCore.KEY_PEER, peer);
		// The feed flag is passed as the string "1", not as a boolean extra.
		if (feed) in.putExtra(CysatoCore.KEY_FEED_MODE, "1");
		return Robolectric.buildActivity(CysatoCore.class, in).setup().get();
	}

	@Test
	public void peersSeeEachOtherAndTalk() throws Exception {
		ChatGatewayStub.start();
		final CysatoCore alice = chat("alice", "Alice", "bob", false);
		final CysatoCore bob = chat("bob", "Bob", "alice", false);
		// Each peer request names the other device and carries an empty token.
		Waits.until("both asked for their peer", () -> ChatGatewayStub.sent("alice").contains("{\"type\":\"peer\",\"peer\":\"bob\",\"token\":\"\"}")
				&& ChatGatewayStub.sent("bob").contains("{\"type\":\"peer\",\"peer\":\"alice\",\"token\":\"\"}"));
		// Alice's notice must read exactly "Bob is available.", with Bob's display name.
		Waits.until("bob shown available", () -> ((TextView) alice.findViewById(102)).getText().toString().equals("Bob is available."));

		((EditText) alice.findViewById(107)).setText("Hi Bob");
		((Button) alice.findViewById(100)).performClick();
		final ListView list = bob.findViewById(android.R.id.list);
		Waits.until("bob got it", () -> Waits.rows(list).contains("Alice: Hi Bob"));
	}

	@Test
	public void feedModeOnlyReceives() throws Exception {
		ChatGatewayStub.start();
		final CysatoCore feed = chat("reader", "Reader", null, true);
		// Checked straight after setup, without waiting for the link.
		assertEquals(View.GONE, feed.findViewById(101).getVisibility());
		final ListView list = feed.findViewById(android.R.id.list);
		// Any message from the reader shows its link is open before the operator speaks to it.
		Waits.until("linked", () -> !ChatGatewayStub.sent("reader").isEmpty());
		ChatGatewayStub.operator("c2-app", "News").say("reader", "Today's news");
		Waits.until("news shown", () -> Waits.rows(list).contains("News: Today's news"));
	}
}
