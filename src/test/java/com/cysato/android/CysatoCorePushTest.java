/*
 * Checks what CysatoCore does with URLs and JSON an operator pushes through ChatGatewayStub.
 * Without a host listener, the URL is listed and toasted. Once five seconds of main-looper time
 * have passed, a view intent for it has been started. A JSON set action changes the action bar
 * title. With a listener registered through CysatoRemoteConnection.onURLReceived that returns
 * true, the URL reaches the listener and no activity is started.
 */
package com.cysato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import chatgateway.ChatGatewayStub;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

// the SDK runs in whatever host app calls it: a plain Application here
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CysatoCorePushTest {

	/**
	 * Starts the stub and waits for the linked state, so callers can push to the device at once.
	 */
	static CysatoCore chat(String user) throws Exception {
		ChatGatewayStub.start();
		Intent in = new Intent(RuntimeEnvironment.getApplication(), CysatoCore.class)
				.putExtra(CysatoCore.KEY_APPID, "c5-app").putExtra(CysatoCore.KEY_DEVICEID, user);
		final CysatoCore chat = Robolectric.buildActivity(CysatoCore.class, in).setup().get();
		Waits.until("linked", () -> chat.findViewById(100).isEnabled());
		return chat;
	}

	@Test
	public void pushedUrlIsAnnouncedThenOpenedAndJsonSetsTheTitle() throws Exception {
		final CysatoCore chat = chat("c5-user");
		ChatGatewayStub.Operator op = ChatGatewayStub.operator("c5-app", "Ann");
		op.url("c5-user", "https://offers.example/today");
		final ListView list = chat.findViewById(android.R.id.list);
		// The list line puts the operator's name in square brackets; the toast ends with three
		// dots.
		Waits.until("url shown", () -> Waits.rows(list).contains("[Ann] Opening https://offers.example/today")
				&& "Opening https://offers.example/today...".equals(ShadowToast.getTextOfLatestToast()));
		// Five seconds of main-looper time pass before the started activity is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Intent browse = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("https://offers.example/today", browse.getDataString());

		// The JSON names the title and gives its new value; the action bar title must follow.
		op.json("c5-user", "{\"action\":\"set\",\"name\":\"title\",\"value\":\"Today's offers\"}");
		Waits.until("title set", () -> "Today's offers".equals(String.valueOf(chat.getActionBar().getTitle())));
	}

	@Test
	public void pushedUrlGoesToTheHostsListener() throws Exception {
		// A one-slot array, so the anonymous listener can write the URL the test reads.
		final String[] got = new String[1];
		CysatoRemoteConnection.onURLReceived(RuntimeEnvironment.getApplication(), new CysatoRemoteConnection.onURLReceivedListener() {
			public boolean onURLReceived(Context context, String url) {
				got[0] = url;
				return true;
			}
		});
		// the listener takes the chat's own broadcasts only: its receiver is not open to other apps
		ShadowApplication.Wrapper urls = null;
		// Scans the application's registered receivers for one filtering the chat's URL action; if
		// several match, the last one wins.
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			if (w.intentFilter.hasAction(CysatoRemoteConnection.CYSATO_ACTION_URL_NOTIFICATION)) urls = w;
		assertEquals(Context.RECEIVER_NOT_EXPORTED, urls.flags);
		final CysatoCore chat = chat("c5-host");
		ChatGatewayStub.operator("c5-app", "Ann").url("c5-host", "https://offers.example/mine");
		Waits.until("listener called", () -> "https://offers.example/mine".equals(got[0]));
		// After the same five seconds that opened the URL in the first test, no activity has been
		// started here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(shadowOf(chat).getNextStartedActivity());
	}
}
