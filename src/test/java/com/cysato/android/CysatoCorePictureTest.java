/*
 * Tests sending and receiving pictures in CysatoCore, and URLClient's handling of a cut-short
 * download. png() builds a solid-colour square PNG, so bytes can be compared after a round trip
 * through ChatGatewayStub. The first test registers a gallery that answers image picks and sends a
 * picked file. It then has an operator push a picture with a thumbnail, and follows that row from
 * its download button to the saved file. The second serves, from a local socket, a chunked
 * response that stops mid-stream, and expects a code other than 200.
 */
package com.cysato.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import chatgateway.ChatGatewayStub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

// the SDK runs in whatever host app calls it: a plain Application here
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CysatoCorePictureTest {

	/**
	 * Encodes with ImageIO on the JVM. For example, png(64, 0x33aa33) gives a 64x64 PNG whose
	 * every pixel has that colour; TYPE_INT_RGB drops any alpha bits of rgb.
	 */
	static byte[] png(int size, int rgb) throws Exception {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < size; x++) for (int y = 0; y < size; y++) img.setRGB(x, y, rgb);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		return b.toByteArray();
	}

	/** The position of the first row whose button reads label, or -1. */
	static int row(ListView list, String label) {
		// The adapter is read afresh each pass, and a null adapter counts as no rows. getView with
		// a null convertView builds a new row, so it reflects current data. Only rows whose button
		// is visible can match.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Button go = list.getAdapter().getView(i, null, list).findViewById(112);
			if (go.getVisibility() == View.VISIBLE && label.equals(go.getText().toString())) return i;
		}
		return -1;
	}

	@Test
	public void pictureGoesUpAndComesDown() throws Exception {
		ChatGatewayStub.start();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ComponentName gallery = new ComponentName("gallery.example", "gallery.example.Pick");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(gallery);
		IntentFilter pick = new IntentFilter(Intent.ACTION_GET_CONTENT, "image/*");
		pick.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(gallery, pick);
		Intent in = new Intent(app, CysatoCore.class)
				.putExtra(CysatoCore.KEY_APPID, "c3-app").putExtra(CysatoCore.KEY_DEVICEID, "c3-user")
				.putExtra(CysatoCore.KEY_SHOW_TIMESTAMPS, CysatoCore.SHOW_TIMESTAMPS_ALWAYS);
		// Timestamps are set to always, so the picture row's own timestamp can be checked below.
		final CysatoCore chat = Robolectric.buildActivity(CysatoCore.class, in).setup().get();
		Waits.until("linked", () -> chat.findViewById(100).isEnabled());

		// Send > Picture > the gallery, which hands back a picture
		shadowOf(chat).clickMenuItem(4);
		Dialog d = ShadowDialog.getLatestDialog();
		ListView choices = (ListView) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
		// performItemClick calls the list's listener directly with position 0, the first choice.
		choices.performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult asked = shadowOf(chat).getNextStartedActivityForResult();
		final byte[] mine = png(200, 0x3366cc);
		File f = new File(app.getCacheDir(), "picked.png");
		Files.write(f.toPath(), mine);
		// The gallery's answer is a file URI, sent as the result of the request the chat started.
		shadowOf(chat).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		assertArrayEquals(mine, ChatGatewayStub.file(Waits.sentFile("c3-user", "image")));

		// the operator's picture: its thumbnail shows, the full one comes on request
		byte[] theirs = png(300, 0xcc3333), thumb = png(48, 0xcc3333);
		// The full picture and its thumbnail are stored separately at the stub, each with its
		// length.
		ChatGatewayStub.operator("c3-app", "Ann").picture("c3-user", ChatGatewayStub.put(theirs, "image/png"), theirs.length,
				ChatGatewayStub.put(thumb, "image/png"), thumb.length);
		final ListView list = chat.findViewById(android.R.id.list);
		// A row offering Download whose image already has a drawable means the thumbnail was
		// fetched and shown.
		Waits.until("thumbnail shown", () -> row(list, "Download") != -1
				&& ((ImageView) list.getAdapter().getView(row(list, "Download"), null, list).findViewById(110)).getDrawable() != null);
		// r is fixed here; the lookups below assume the row keeps this position.
		final int r = row(list, "Download");
		// ALWAYS shows a picture row's own timestamp, not the text row's
		View shown = list.getAdapter().getView(r, null, list);
		// With ALWAYS set, the row's text timestamp is GONE while its picture timestamp is
		// non-empty.
		assertEquals(View.GONE, shown.findViewById(109).getVisibility());
		assertNotEquals("", ((TextView) shown.findViewById(113)).getText().toString());
		((Button) list.getAdapter().getView(r, null, list).findViewById(112)).performClick();
		final JSONObject[] attributes = new JSONObject[1];
		// Each poll rebuilds the row and reads its cursor. The attributes JSON from the database
		// must name a file, and the button must read "View".
		Waits.until("picture downloaded", () -> {
			Button go = list.getAdapter().getView(r, null, list).findViewById(112);
			Cursor c = (Cursor) list.getAdapter().getItem(r);
			attributes[0] = new JSONObject(c.getString(c.getColumnIndex(DbAdapter.KEY_ATTRIBUTES)));
			return "View".equals(go.getText().toString()) && attributes[0].has("file");
		});
		// The saved file holds the full picture, not the thumbnail.
		assertArrayEquals(theirs, Files.readAllBytes(new File(attributes[0].getString("file")).toPath()));
	}

	@Test
	public void downloadCutShortIsNotTakenAsComplete() throws Exception {
		// Port 0 takes a free port, with a backlog of 1, on loopback only.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket s = server.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
				// Reads the request headers up to the blank line that ends them before answering.
				while (!request.readLine().isEmpty()) { }
				// the first 10 bytes of a chunked 200, then the connection drops
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\na\r\n0123456789\r\n".getBytes("US-ASCII"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		// executeGet writes the body into the stream and returns a status code.
		int code = new URLClient("test").executeGet("http://127.0.0.1:" + server.getLocalPort() + "/full.png", new ByteArrayOutputStream());
		server.close();
		// Any code but 200 passes: the ten bytes received must not count as a complete download.
		assertNotEquals(200, code);
	}
}
