/*
 * Tests that use CysatoRemoteConnection directly, with a Host made as a dynamic proxy. The proxy
 * answers the context, app id, user data (the device id under "com.cysato.deviceid"), platform and
 * version, returns null for every other call, and can run a callback when an upload starts. The
 * tests check that the capture path keeps its latest value, that binary messages reach registered
 * listeners, and that a picture upload and a text send still go out while the connection is in a
 * transition.
 */
package com.cysato.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;

import chatgateway.ChatGatewayStub;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** CysatoRemoteConnection used straight from a host: the camera's capture path (C3) and the message listeners. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the SDK runs in any host app
public class CysatoRemoteConnectionHostTest {

	/** A host that names the app and user and ignores every event. */
	static CysatoRemoteConnection connection(final String app, final String user) throws Exception {
		// Passing null means nothing runs on onUploadStart.
		return new CysatoRemoteConnection(host(app, user, null));
	}

	/** Such a host that runs onUploadStart (if given) when an upload starts. */
	static CysatoRemoteConnection.Host host(final String app, final String user, final Runnable onUploadStart) throws Exception {
		final JSONObject userData = new JSONObject().put("com.cysato.deviceid", user);
		// Every Host method not listed returns null, so events the connection reports to the host
		// do nothing.
		return (CysatoRemoteConnection.Host) Proxy.newProxyInstance(
				CysatoRemoteConnection.Host.class.getClassLoader(), new Class<?>[] { CysatoRemoteConnection.Host.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getContext": return RuntimeEnvironment.getApplication();
					case "getAppId": return app;
					case "getUserData": return userData;
					case "getPlatform": return "android";
					case "getVersion": return "35";
					// Null is the return value for this void callback.
					case "onUploadStart": if (onUploadStart != null) onUploadStart.run(); return null;
					default: return null;
					}
				});
	}

	@Test
	public void captureGivesTheLatestPath() throws Exception {
		CysatoRemoteConnection c = connection("c3-app", "slips-camera");
		c.setCapturePath("/pictures/cancelled.jpg");
		// The second call replaces the first, so only the last path is kept.
		c.setCapturePath("/pictures/taken.jpg");
		assertEquals("/pictures/taken.jpg", c.getCapturePath());
		c.shutdown();
	}

	@Test
	public void binaryMessageReachesTheMessageListeners() throws Exception {
		ChatGatewayStub.start();
		final CysatoRemoteConnection c = connection("c5-app", "slips-binary");
		c.start();
		Waits.until("linked", c::connected);
		// A one-element array lets the anonymous listener store what it gets where the test can
		// read it.
		final byte[][] got = new byte[1][];
		c.addMessageListener(new CysatoRemoteConnection.MessageListener() {
			public void onTextMessageReceived(ChatMessage cm) { }
			public void onJSONMessageReceived(ChatMessage cm, Object source) { }
			public void onBinaryMessageReceived(ChatMessage cm, byte[] data) { got[0] = data; }
		});
		// Operator "Ann" of the app sends three bytes to the device "slips-binary" the connection
		// speaks for.
		ChatGatewayStub.operator("c5-app", "Ann").binary("slips-binary", new byte[] { 1, 2, 3 });
		Waits.until("binary heard", () -> got[0] != null);
		assertArrayEquals(new byte[] { 1, 2, 3 }, got[0]);
		c.disconnect();
		c.shutdown();
	}

	@Test
	public void pictureAndTextSentWhileTheHostIsAwayStillGoOut() throws Exception {
		ChatGatewayStub.start();
		final CysatoRemoteConnection[] c = new CysatoRemoteConnection[1];
		// the host hands the connection over (a chat view's pause) while the picture goes up
		CysatoRemoteConnection.Host host = host("c3-app", "slips-paused", () -> c[0].startTransition());
		c[0] = new CysatoRemoteConnection(host);
		c[0].start();
		Waits.until("linked", c[0]::connected);
		byte[] picture = CysatoCorePictureTest.png(120, 0x33aa33);
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "paused.png");
		Files.write(f.toPath(), picture);
		// Queuing the picture starts the upload, which calls onUploadStart and so begins the
		// transition.
		c[0].queuePictureMessage(Uri.fromFile(f));
		// The bytes the stub stored for the device's sent image must equal the PNG written to the
		// cache file.
		assertArrayEquals(picture, ChatGatewayStub.file(Waits.sentFile("slips-paused", "image")));

		// The text is sent while the transition is still open.
		c[0].sendTextMessage("c3-peer", "while away");
		Waits.until("text sent", () -> ChatGatewayStub.sent("slips-paused").toString().contains("while away"));
		// endTransition is given the same host that started the transition, closing it before
		// disconnect.
		c[0].endTransition(host);
		c[0].disconnect();
		c[0].shutdown();
	}
}
