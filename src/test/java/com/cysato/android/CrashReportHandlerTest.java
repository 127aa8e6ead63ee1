/*
 * Checks that CysatoCore.setup installs a crash handler that saves an uncaught exception to a file
 * named after CrashReportHandler, posts it to ChatGatewayStub and deletes the file. A second test
 * checks that a report left from an earlier run is posted at setup. posted polls the stub's
 * received reports with Waits.until and parses the crash data for a given app id. The JVM's
 * default handler is captured when the test instance is made and restored after each test, since
 * setup replaces it.
 */
package com.cysato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import chatgateway.ChatGatewayStub;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// the SDK runs in whatever host app calls it: a plain Application here
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashReportHandlerTest {
	/**
	 * Captured when JUnit creates the instance, before setup swaps the handler.
	 */
	final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void putBackTheJvmsHandler() {
		Thread.setDefaultUncaughtExceptionHandler(before);
	}

	/** The crash data posted for app, once the stand-in has it. */
	static JSONObject posted(final String app) throws Exception {
		// A one-element array lets the lambda hand back its result, because captured locals must
		// be effectively final.
		final JSONObject[] got = new JSONObject[1];
		Waits.until("report posted", () -> {
			for (String r : ChatGatewayStub.crashReports()) {
				JSONObject o = new JSONObject(r);
				// crashdata is a JSON string nested inside the report, so it is parsed a second
				// time; a later match overwrites an earlier one.
				if (app.equals(o.getString("appid"))) got[0] = new JSONObject(o.getString("crashdata"));
			}
			return got[0] != null;
		});
		return got[0];
	}

	@Test
	public void uncaughtExceptionIsSavedPostedAndDeleted() throws Exception {
		ChatGatewayStub.start();
		Application app = RuntimeEnvironment.getApplication();
		CysatoCore.setup(app, "c12-app", "c12-user", "erin@example.com");
		// The thread has no handler of its own, so its exception goes to the default handler that
		// setup installed.
		Thread t = new Thread(new Runnable() {
			public void run() { throw new IllegalStateException("boom"); }
		});
		t.start();
		// The handler runs on the dying thread, so it has run by the time join returns.
		t.join();
		JSONObject crash = posted("c12-app");
		assertEquals("boom", crash.getString("exceptionmessage"));
		assertEquals("java.lang.IllegalStateException", crash.getString("exceptionname"));
		final File saved = app.getFileStreamPath("com.cysato.android.CrashReportHandler");
		// The file is deleted asynchronously, so its absence is polled for.
		Waits.until("report deleted after \"ok\"", () -> !saved.exists());
	}

	@Test
	public void reportSavedLastTimeIsSentAtSetupAndDeleted() throws Exception {
		ChatGatewayStub.start();
		Application app = RuntimeEnvironment.getApplication();
		final File saved = app.getFileStreamPath("com.cysato.android.CrashReportHandler");
		// The file is written before setup so that setup finds it as a leftover report.
		Files.write(saved.toPath(), "{\"exception\":\"java.lang.OutOfMemoryError\",\"exceptionmessage\":\"last run\"}".getBytes("UTF-8"));
		// No user and no email are given; the leftover report is still sent.
		CysatoCore.setup(app, "c12-old", null, null);
		assertEquals("last run", posted("c12-old").getString("exceptionmessage"));
		Waits.until("report deleted after \"ok\"", () -> !saved.exists());
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReportHandler);
	}
}
