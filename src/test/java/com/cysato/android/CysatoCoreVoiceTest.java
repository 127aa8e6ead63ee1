/*
 * Records, previews and sends a voice message in CysatoCore with pictures switched off, then plays
 * the sent message from the list and closes the activity. Robolectric's recorder writes no audio.
 * So the test writes bytes to the path in the activity's recorderPath field and registers them
 * with ShadowMediaPlayer, letting Stop, Play and Send work on a file. The bytes the stub stores
 * are compared with those written.
 */
package com.cysato.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import chatgateway.ChatGatewayStub;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

// the SDK runs in whatever host app calls it: a plain Application here
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CysatoCoreVoiceTest {

	/** The visible button under root that reads text, or null. */
	static Button button(View root, String text) {
		// Unlike a plain search, isShown() is required, which also needs every ancestor visible.
		// Hidden buttons with the same label are skipped.
		if (root instanceof Button && root.isShown() && text.equals(((Button) root).getText().toString())) return (Button) root;
		// Children are searched in order, depth first; the first match is returned.
		if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
			Button b = button(((ViewGroup) root).getChildAt(i), text);
			if (b != null) return b;
		}
		return null;
	}

	@Test
	public void voiceMessageIsRecordedPreviewedAndSent() throws Exception {
		ChatGatewayStub.start();
		Intent in = new Intent(RuntimeEnvironment.getApplication(), CysatoCore.class)
				.putExtra(CysatoCore.KEY_APPID, "c4-app").putExtra(CysatoCore.KEY_DEVICEID, "c4-user")
				.putExtra(CysatoCore.KEY_DISABLE_SEND_PICTURE, true);
		ActivityController<CysatoCore> window = Robolectric.buildActivity(CysatoCore.class, in).setup();
		final CysatoCore chat = window.get();
		Waits.until("linked", () -> chat.findViewById(100).isEnabled());

		// pictures are off, so "Voice Message" is the attachment item's first choice
		shadowOf(chat).clickMenuItem(4);
		ListView choices = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		// The first choice must read "Record Message" before it is clicked.
		assertEquals("Record Message", ((TextView) choices.getAdapter().getView(0, null, choices).findViewById(android.R.id.text1)).getText().toString());
		choices.performItemClick(null, 0, 0);
		View recorder = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// recorder is the latest dialog's decor view; the buttons are looked up by their visible
		// labels.
		button(recorder, "Record").performClick();
		// the recorder writes its file; Robolectric's doesn't, so the test does
		String path = ReflectionHelpers.getField(chat, "recorderPath");
		byte[] voice = "a few seconds of voice".getBytes("UTF-8");
		Files.write(new File(path).toPath(), voice);
		// Registers a 3000 ms clip with no preparation delay at the recorder's path.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
		button(recorder, "Stop").performClick();
		button(recorder, "Play").performClick();
		// After Play, a visible button labelled Stop must exist; otherwise the lookup returns null
		// and the test fails.
		assertEquals("Stop", button(recorder, "Stop").getText().toString());
		button(recorder, "Send").performClick();

		// The stub's stored audio must equal the bytes written to the path.
		assertArrayEquals(voice, ChatGatewayStub.file(Waits.sentFile("c4-user", "audio")));

		// the sent message plays in the list while the chat is closed
		final ListView list = chat.findViewById(android.R.id.list);
		// The sent message's row gets its own visible Play button.
		Waits.until("voice row", () -> button(list, "Play") != null);
		button(list, "Play").performClick();
		chat.finish();
		// Finishing, then pausing, stopping and destroying while list playback runs, followed by
		// two seconds of queued work, must throw nothing; nothing else is asserted.
		window.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}
}
