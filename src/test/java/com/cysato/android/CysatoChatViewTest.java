/*
 * Checks CysatoChatView's listener callbacks, the user data it stores at the gateway, a picture
 * upload, handing its link across pause and resume, and the report for a disabled app. view()
 * wires every listener to append a short line to the shared events list. The tests wait on that
 * list or on ChatGatewayStub's records of what each device sent and stored. Sent and received
 * bodies carry a tag naming the thread their callback ran on, so assertions can demand the UI
 * thread.
 */
package com.cysato.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import chatgateway.ChatGatewayStub;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// the SDK runs in whatever host app calls it: a plain Application here
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CysatoChatViewTest {
	/**
	 * Synchronized because callbacks may come from other threads than the test's. JUnit makes a
	 * new instance per test method, so each test starts with an empty list.
	 */
	final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	static String thread() {
		// A thread without a looper gets null from myLooper, which also reads as "other thread".
		return Looper.myLooper() == Looper.getMainLooper() ? " (UI thread)" : " (other thread)";
	}

	/** A chat view in a host activity's layout, its listeners noting what they hear in events. */
	static int inits(String device) {
		// Counts outgoing messages of type init for the device, that is how many times it has
		// linked.
		int n = 0;
		for (String m : ChatGatewayStub.sent(device)) if (m.contains("\"type\":\"init\"")) n++;
		return n;
	}

	/**
	 * The view is configured but not started. onReconnecting records nothing, so reconnects leave
	 * no trace in events.
	 */
	CysatoChatView view(String app, String user) {
		Activity host = Waits.host();
		CysatoChatView view = new CysatoChatView(host);
		host.setContentView(view);
		view.setAppId(app);
		view.setUser(user);
		view.setStatusListener(new CysatoChatView.StatusListener() {
			public void onConnected() { events.add("connected"); }
			public void onDisconnected() { events.add("disconnected"); }
			public void onOperatorAccepted(String name) { events.add("accepted by " + name); }
			public void onOperatorOffline() { events.add("operator offline"); }
			public void onUserOffline(String u) { events.add("offline " + u); }
			public void onOperatorOnline() { events.add("operator online"); }
			public void onUserOnline(String u) { events.add("online " + u); }
			public void onMessageReceived(ChatMessage m) { events.add("received " + m.getBody() + thread()); }
			public void onMessageSent(ChatMessage m) { events.add("sent " + m.getBody() + thread()); }
		});
		view.setExtendedStatusListener(new CysatoChatView.ExtendedStatusListener() {
			public void onReconnecting() { }
			public void onTypingIndicator(boolean on, String to) { events.add("typing " + on + " " + to); }
		});
		view.setErrorListener(new CysatoChatView.ErrorListener() {
			public void onUserConnectionError() { events.add("user connection error"); }
			public void onDisabled() { events.add("disabled"); }
			public void onReconnectFailed() { events.add("reconnect failed"); }
			public void onAuthenticationFailed() { events.add("authentication failed"); }
		});
		view.setURLListener(new CysatoChatView.URLListener() {
			public boolean onURL(String url) {
				events.add("url " + url);
				return true;
			}
		});
		return view;
	}

	@Test
	public void embeddedChatTalksAndTellsItsListeners() throws Exception {
		ChatGatewayStub.start();
		CysatoChatView view = view("c6-app", "c6-user");
		view.setName("Carol");
		view.setCustomData("plan", "gold");
		view.start();
		// Name and custom data were set before start; they must show up in the stub's user data.
		Waits.until("connected", () -> events.contains("connected"));
		JSONObject user = new JSONObject(ChatGatewayStub.userdata("c6-user"));
		assertEquals("Carol", user.getString("com.cysato.name"));
		// Custom data is stored as a JSON string under its own key, not as a nested object.
		assertEquals("{\"plan\":\"gold\"}", user.getString("com.cysato.custom"));

		// The operator events and the text exchange follow one another without waits. containsAll
		// ignores order, so only that each one arrives is checked.
		ChatGatewayStub.Operator op = ChatGatewayStub.operator("c6-app", "Ann");
		op.online();
		op.accept("c6-user");
		op.typing("c6-user", true);
		view.sendMessage("Hello from the app");
		op.say("c6-user", "Hello Carol");
		op.url("c6-user", "https://help.example/entries/101");
		view.setEmail("carol@example.com");
		// The email set after start must also reach the user data, read afresh on each poll.
		Waits.until("listeners told", () -> events.containsAll(java.util.Arrays.asList("operator online", "accepted by Ann",
				"typing true Ann", "sent Hello from the app (UI thread)", "received Hello Carol (UI thread)", "url https://help.example/entries/101"))
				&& "carol@example.com".equals(new JSONObject(ChatGatewayStub.userdata("c6-user")).optString("com.cysato.email")));
	}

	@Test
	public void embeddedChatSendsAPictureAndKeepsItsLinkOverPauseAndResume() throws Exception {
		ChatGatewayStub.start();
		CysatoChatView view = view("c6-app", "c6-pic");
		view.start();
		Waits.until("connected", () -> events.contains("connected"));
		File f = new File(view.getContext().getCacheDir(), "photo.png");
		final byte[] photo = CysatoCorePictureTest.png(120, 0x33aa33);
		Files.write(f.toPath(), photo);
		view.sendMessage(f);
		// The bytes the stub stored for the image must equal the file's bytes exactly.
		assertArrayEquals(photo, ChatGatewayStub.file(Waits.sentFile("c6-pic", "image")));

		// the host activity is rebuilt: the old view hands its link to the new one
		Object state = view.pause();
		Waits.close(view);
		events.clear();
		CysatoChatView again = view("c6-app", "c6-pic");
		again.resume(state);
		// No wait here: events was cleared before the new view was built, so resume must report
		// connected before it returns, or get(0) throws.
		assertEquals("connected", events.get(0));
		// resuming a live link closes and opens it again, at once or on the view's 30 s retry
		final CysatoChatView resumed = again;
		// Either the second init is already sent, or the send button is disabled, meaning the
		// restart is under way.
		Waits.until("link restarting", () -> inits("c6-pic") == 2 || !resumed.getSendButton().isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		// After the retry window, two inits and an enabled send button together show the link came
		// back.
		Waits.until("linked again", () -> inits("c6-pic") == 2 && resumed.getSendButton().isEnabled());
		again.sendMessage("Still here");
		// The match is on the whole JSON string, so key order and body must be exactly these.
		Waits.until("sent over the kept link", () -> ChatGatewayStub.sent("c6-pic").contains("{\"type\":\"msg\",\"body\":\"Still here\"}"));
		again.destroy();
	}

	@Test
	public void disabledAppIsReportedToTheErrorListener() throws Exception {
		ChatGatewayStub.start();
		// The app is disabled before the view starts, so its first connect must end in onDisabled.
		ChatGatewayStub.disable("c6-off");
		view("c6-off", "c6-none").start();
		Waits.until("disabled", () -> events.contains("disabled"));
	}
}
