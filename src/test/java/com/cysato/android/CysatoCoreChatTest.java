/*
 * Runs the CysatoCore activity against ChatGatewayStub. A message saved beforehand through
 * DbAdapter shows in its list, and the action bar title follows the app's title settings as the
 * operator comes online. Text travels both ways. A second test checks that an activity started
 * without an app id finishes during create.
 */
package com.cysato.android;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import chatgateway.ChatGatewayStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

// the SDK runs in whatever host app calls it: a plain Application here
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CysatoCoreChatTest {

	@Test
	public void chatConnectsShowsHistoryAndOperatorAndSendsTextBothWays() throws Exception {
		ChatGatewayStub.start();
		// The settings value is JSON escaped inside JSON, giving "Help" as the title and "Away" as
		// the away title. "Away" is expected until op.online(), and "Help" after it.
		ChatGatewayStub.defaults("c1-app", "{\"settings\":\"[[\\\"title\\\",\\\"Help\\\"],[\\\"title_away\\\",\\\"Away\\\"]]\"}");
		ChatGatewayStub.Operator op = ChatGatewayStub.operator("c1-app", "Ann");
		// The message is saved under the same app id the activity is given, and the database is
		// closed before the activity starts.
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication(), "c1-app");
		db.open();
		ChatMessage old = new ChatMessage("c1-app");
		old.type = "msg";
		old.subtype = "text";
		old.context = "delivered";
		old.remoteId = "r0";
		old.sender = "c1-app";
		old.from = "Ann";
		old.body = "Welcome back";
		db.saveMessage(old);
		db.close();

		Intent in = new Intent(RuntimeEnvironment.getApplication(), CysatoCore.class)
				.putExtra(CysatoCore.KEY_APPID, "c1-app").putExtra(CysatoCore.KEY_DEVICEID, "c1-user");
		ActivityController<CysatoCore> controller = Robolectric.buildActivity(CysatoCore.class, in).setup();
		final CysatoCore chat = controller.get();
		final ListView list = chat.findViewById(android.R.id.list);
		// The saved row is listed as its sender's name, a colon and its body.
		Waits.until("history and link", () -> Waits.rows(list).contains("Ann: Welcome back")
				&& chat.findViewById(100).isEnabled() && "Away".equals(String.valueOf(chat.getActionBar().getTitle())));

		op.online();
		final TextView notice = chat.findViewById(102);
		Waits.until("operator online", () -> "Help".equals(String.valueOf(chat.getActionBar().getTitle()))
				&& notice.getText().toString().contains("here to help"));

		((EditText) chat.findViewById(107)).setText("Hello there");
		((Button) chat.findViewById(100)).performClick();
		// Both the exact JSON at the stub and the own line, prefixed "Me: ", in the list are
		// required.
		Waits.until("text sent", () -> ChatGatewayStub.sent("c1-user").contains("{\"type\":\"msg\",\"body\":\"Hello there\"}")
				&& Waits.rows(list).contains("Me: Hello there"));

		op.say("c1-user", "How can I help?");
		Waits.until("operator's text", () -> Waits.rows(list).contains("How can I help?"));

		// back in the window while connected, the action bar keeps the online icon
		controller.pause().resume();
		ImageView icon = chat.getWindow().getDecorView().findViewById(android.R.id.home);
		// assertSame compares identity: the icon must be the very drawable held in the activity's
		// online field.
		assertSame(ReflectionHelpers.getField(chat, "online"), icon.getDrawable());
	}

	@Test
	public void chatWithoutAppIdCloses() {
		// Only create() runs, and the bare Intent carries no app id.
		ActivityController<CysatoCore> c = Robolectric.buildActivity(CysatoCore.class, new Intent()).create();
		assertTrue(c.get().isFinishing());
	}
}
