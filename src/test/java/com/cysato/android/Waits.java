package com.cysato.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Test help for the chat jobs: the connection runs on its own threads, so a test runs the main
 * looper in short steps and sleeps a little until what it waits for holds (or gives up).
 */
final class Waits {
	static void until(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.call()) return;
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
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
