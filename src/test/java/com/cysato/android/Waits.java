package com.cysato.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import chatgateway.ChatGatewayStub;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test help for the chat jobs: the connection runs on its own threads, so a test runs the main
 * looper in short steps and sleeps a little until what it waits for holds (or gives up). The
 * steps add up to 40 s of the looper's time, so a chat whose first link fails links again on its
 * 30 s retry, as it would on a device.
 */
final class Waits {
	static final Map<Activity, ActivityController<Activity>> hosts = new HashMap<>();

	/** A host activity for an embedded chat view. */
	static Activity host() {
		ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
		hosts.put(c.get(), c);
		return c.get();
	}

	/** Destroys the view, then its host, as a host app's onDestroy does. */
	static void close(CysatoChatView view) {
		view.destroy();
		hosts.remove(view.getContext()).pause().stop().destroy();
	}

	static void until(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.call()) return;
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** Waits until the device has sent a message of the given kind (image, audio) and gives the uploaded file's url. */
	static String sentFile(final String device, final String as) throws Exception {
		final String[] url = new String[1];
		until(as + " uploaded and sent", () -> {
			for (String s : ChatGatewayStub.sent(device)) {
				JSONObject m = new JSONObject(s);
				if ("msg".equals(m.getString("type")) && as.equals(m.optString("as"))) url[0] = m.getString("body");
			}
			return url[0] != null;
		});
		return url[0];
	}

	/** The texts of the chat window's rows as its list shows them. */
	static String rows(ListView list) {
		StringBuilder b = new StringBuilder();
		if (list.getAdapter() != null) for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			b.append(((TextView) v.findViewById(108)).getText()).append('\n');
		}
		return b.toString();
	}
}
