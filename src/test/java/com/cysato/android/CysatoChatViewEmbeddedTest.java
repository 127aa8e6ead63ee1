package com.cysato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import chatgateway.ChatGatewayStub;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** CysatoChatView embedded in a host's layout (C6), with the peer, picture and voice jobs it carries. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the SDK runs in any host app
public class CysatoChatViewEmbeddedTest {

	static CysatoChatView view(String user, String peer) {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		CysatoChatView v = new CysatoChatView(host);
		host.setContentView(v);
		v.setAppId("c6-app");
		v.setUser(user);
		if (peer != null) v.setPeer(peer);
		return v;
	}

	static CysatoChatView started(String user, String peer) throws Exception {
		ChatGatewayStub.start();
		final CysatoChatView v = view(user, peer);
		v.start();
		Waits.until("linked", () -> v.getSendButton().isEnabled());
		return v;
	}

	static int count(String device, String part) {
		int n = 0;
		for (String s : ChatGatewayStub.sent(device)) if (s.contains(part)) n++;
		return n;
	}

	static Button button(View v, String text) {
		if (v instanceof Button && text.equals(((Button) v).getText().toString())) return (Button) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Button b = button(((ViewGroup) v).getChildAt(i), text);
			if (b != null) return b;
		}
		return null;
	}

	@Test
	public void customDataGoesWithTheUserData() throws Exception {
		ChatGatewayStub.start();
		CysatoChatView v = view("c6-custom", null);
		v.setCustomData("plan", "gold");
		v.start();
		Waits.until("connected", () -> ChatGatewayStub.userdata("c6-custom") != null);
		assertEquals("{\"plan\":\"gold\"}", new JSONObject(ChatGatewayStub.userdata("c6-custom")).getString("com.cysato.custom"));
	}

	@Test
	public void statusListenerHearsMessagesOnTheUiThread() throws Exception {
		CysatoChatView v = started("c6-listen", null);
		final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
		v.setStatusListener((CysatoChatView.StatusListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { CysatoChatView.StatusListener.class }, (p, m, a) -> {
					heard.add(m.getName() + (Looper.getMainLooper().isCurrentThread() ? "" : " off the UI thread"));
					return null;
				}));
		v.sendMessage("Hello");
		ChatGatewayStub.operator("c6-app", "Ann").say("c6-listen", "Hi");
		Waits.until("both heard", () -> heard.toString().contains("onMessageSent") && heard.toString().contains("onMessageReceived"));
		assertFalse(heard.toString(), heard.toString().contains("off the UI thread"));
	}

	@Test
	public void voiceDialogStopsAtFiveMinutesAndClosesOnSend() throws Exception {
		CysatoChatView v = started("c6-voice", null);
		Dialog d = v.getAudioRecordingDialog();
		d.show();
		button(d.getWindow().getDecorView(), "Record").performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		Button send = button(d.getWindow().getDecorView(), "Send");
		assertTrue("recording stopped, preview shown", send.isShown());
		send.performClick();
		assertFalse(d.isShowing());
		Waits.until("voice message queued", () -> count("c6-voice", "\"type\":\"queue\"") == 1 && count("c6-voice", "\"as\":\"audio\"") == 1);
	}

	@Test
	public void deliveredPictureIsNotQueuedAgainOnTheNextConnect() throws Exception {
		CysatoChatView v = started("c6-pic", null);
		File f = File.createTempFile("pic", ".png");
		Files.write(f.toPath(), CysatoCorePictureTest.png(64, 0x33aa33));
		v.sendMessage(f);
		Waits.until("picture sent", () -> count("c6-pic", "\"type\":\"msg\"") == 1 && count("c6-pic", "\"as\":\"image\"") == 2);
		v.destroy();
		CysatoChatView again = started("c6-pic", null);
		again.sendMessage("After");
		Waits.until("text after the connect", () -> count("c6-pic", "After") == 1);
		assertEquals(1, count("c6-pic", "\"type\":\"queue\""));
	}

	@Test
	public void peerChatAsksForItsPeerAgainAfterReconnecting() throws Exception {
		final CysatoChatView v = started("c6-alice", "c6-bob");
		Waits.until("peer asked", () -> count("c6-alice", "\"type\":\"peer\"") == 1);
		Object state = v.pause();
		v.destroy();
		final CysatoChatView again = view("c6-alice", "c6-bob");
		again.resume(state);
		// the old link closes; the connection links again at once or on the view's 30 s retry
		Waits.until("link restarted", () -> count("c6-alice", "\"type\":\"init\"") == 2 || !again.getSendButton().isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		Waits.until("peer asked again", () -> count("c6-alice", "\"type\":\"peer\"") == 2);
	}
}
