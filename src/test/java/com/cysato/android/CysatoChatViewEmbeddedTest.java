/*
 * Drives an embedded CysatoChatView through voice recording, a picture upload and a peer chat, and
 * checks what reaches ChatGatewayStub. The static helpers build a view inside a fresh host
 * activity, start it against the stub and wait until its send button is enabled. They also count
 * the stub's recorded outgoing messages that contain a given fragment. Every test goes through
 * started, so the stub is started before anything is counted. Where timers matter, the main looper
 * is moved forward by hand.
 */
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
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** CysatoChatView in a host's layout (C6) carrying the voice (C4), picture (C3) and peer (C2) jobs over time. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the SDK runs in any host app
public class CysatoChatViewEmbeddedTest {

	/**
	 * The view is made the host's content before its setters run, so it is attached when
	 * configured. A null peer leaves setPeer uncalled, and nothing is started here.
	 */
	static CysatoChatView view(String user, String peer) {
		Activity host = Waits.host();
		CysatoChatView v = new CysatoChatView(host);
		host.setContentView(v);
		v.setAppId("c6-app");
		v.setUser(user);
		if (peer != null) v.setPeer(peer);
		return v;
	}

	/**
	 * Starts the stub before the view so the view's link has something to reach. Returns only once
	 * Waits.until sees the send button enabled, which these tests take as the link being up.
	 */
	static CysatoChatView started(String user, String peer) throws Exception {
		ChatGatewayStub.start();
		final CysatoChatView v = view(user, peer);
		v.start();
		Waits.until("linked", () -> v.getSendButton().isEnabled());
		return v;
	}

	/**
	 * Matches by substring, so a fragment counts every outgoing message containing it, whatever
	 * its type. For example, three sent strings, two of them containing "\"as\":\"audio\"", give
	 * 2.
	 */
	static int count(String device, String part) {
		int n = 0;
		for (String s : ChatGatewayStub.sent(device)) if (s.contains(part)) n++;
		return n;
	}

	/**
	 * Depth-first search that returns the first Button whose text equals text, shown or not, or
	 * null if none does. The loop condition re-tests instanceof ViewGroup, so a leaf view never
	 * enters it.
	 */
	static Button button(View v, String text) {
		if (v instanceof Button && text.equals(((Button) v).getText().toString())) return (Button) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Button b = button(((ViewGroup) v).getChildAt(i), text);
			if (b != null) return b;
		}
		return null;
	}

	@Test
	public void voiceDialogStopsAtFiveMinutesAndClosesOnSend() throws Exception {
		CysatoChatView v = started("slips-voice", null);
		Dialog d = v.getAudioRecordingDialog();
		d.show();
		button(d.getWindow().getDecorView(), "Record").performClick();
		// No Stop is clicked: five minutes of main-looper time passes, so anything the dialog
		// scheduled for that span runs. The Send button being shown afterwards proves the
		// recording ended by itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		Button send = button(d.getWindow().getDecorView(), "Send");
		assertTrue("recording stopped, preview shown", send.isShown());
		send.performClick();
		assertFalse(d.isShowing());
		// The dialog is already closed, but the message reaches the stub asynchronously. The wait
		// asks for exactly one queue message and one audio-tagged message.
		Waits.until("voice message queued", () -> count("slips-voice", "\"type\":\"queue\"") == 1 && count("slips-voice", "\"as\":\"audio\"") == 1);
	}

	@Test
	public void voicePreviewPlayingWhenTheHostClosesTheView() throws Exception {
		CysatoChatView v = started("slips-preview", null);
		Dialog d = v.getAudioRecordingDialog();
		d.show();
		button(d.getWindow().getDecorView(), "Record").performClick();
		// the recorder writes its file; Robolectric's doesn't, so the test does
		String path = ReflectionHelpers.getField(v, "recorderPath");
		Files.write(new File(path).toPath(), "a few seconds of voice".getBytes("UTF-8"));
		// MediaInfo(3000, 0) gives the shadow player a 3000 ms clip with no preparation delay at
		// that path, so Play can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
		button(d.getWindow().getDecorView(), "Stop").performClick();
		button(d.getWindow().getDecorView(), "Play").performClick();
		Waits.close(v);
		// There is no assertion: the test passes if closing the view mid-preview, then running two
		// seconds of queued main-looper work, throws nothing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void deliveredPictureIsNotQueuedAgainOnTheNextConnect() throws Exception {
		CysatoChatView v = started("slips-pic", null);
		File f = File.createTempFile("pic", ".png");
		Files.write(f.toPath(), CysatoCorePictureTest.png(64, 0x33aa33));
		v.sendMessage(f);
		// The picture shows up in two outgoing messages, one of them of type msg.
		Waits.until("picture sent", () -> count("slips-pic", "\"type\":\"msg\"") == 1 && count("slips-pic", "\"as\":\"image\"") == 2);
		// a second view connects afresh while the first stays open, so nothing of the first is torn down mid-flight
		CysatoChatView again = started("slips-pic", null);
		again.sendMessage("After");
		Waits.until("text after the connect", () -> count("slips-pic", "After") == 1);
		// "After" has already gone out over the second link. The queue count is still 1, so the
		// second connect did not queue the delivered picture again.
		assertEquals(1, count("slips-pic", "\"type\":\"queue\""));
	}

	@Test
	public void peerChatAsksForItsPeerAgainAfterReconnecting() throws Exception {
		final CysatoChatView v = started("slips-alice", "slips-bob");
		Waits.until("peer asked", () -> count("slips-alice", "\"type\":\"peer\"") == 1);
		// pause returns an opaque state object that resume on a fresh view takes over; the first
		// view is closed in between.
		Object state = v.pause();
		Waits.close(v);
		final CysatoChatView again = view("slips-alice", "slips-bob");
		again.resume(state);
		// the old link closes; the connection links again at once or on the view's 30 s retry
		Waits.until("link restarted", () -> count("slips-alice", "\"type\":\"init\"") == 2 || !again.getSendButton().isEnabled());
		// Advancing the main looper 30 s makes any retry scheduled on it due, in case the link did
		// not come back at once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		// A second peer request shows the resumed view asked for its peer again on the new link.
		Waits.until("peer asked again", () -> count("slips-alice", "\"type\":\"peer\"") == 2);
	}
}
