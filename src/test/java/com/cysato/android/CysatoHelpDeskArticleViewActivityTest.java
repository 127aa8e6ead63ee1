/*
 * Tests the help-desk article screen and its view against the articles ChatGatewayStub serves for
 * the app "helpdesk". open() builds the activity with an article id or URL and waits for its
 * title; shown() reads the HTML last handed to its WebView. The first test loads by id and by URL,
 * then starts two loads back to back on one view. It then routes HTTPS through a dead proxy to
 * show that answers come back from the cache. The second checks that the chat menu item shows only
 * when the app has an operator online, and that it opens CysatoCore with the app id.
 */
package com.cysato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import chatgateway.ChatGatewayStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** Help-desk articles (C9) from the chat gateway stand-in, its cache, and the chat item. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the SDK runs in any host app
public class CysatoHelpDeskArticleViewActivityTest {

    /**
     * title is final so the lambda can read it. The test waits for the title instead of asserting
     * at once, since it cannot know when the load ends.
     */
    private static CysatoHelpDeskArticleViewActivity open(String key, String value, final String title) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CysatoHelpDeskArticleViewActivity.class);
        i.putExtra(CysatoHelpDeskArticleViewActivity.KEY_APPID, "helpdesk");
        i.putExtra(key, value);
        final CysatoHelpDeskArticleViewActivity a = Robolectric.buildActivity(CysatoHelpDeskArticleViewActivity.class, i).setup().get();
        Waits.until("the title " + title, () -> title.equals(a.getTitle().toString()));
        return a;
    }

    /**
     * The WebView is found by the view class's own id constant.
     */
    private static ShadowWebView.LoadDataWithBaseURL shown(CysatoHelpDeskArticleViewActivity a) {
        return shadowOf((WebView) a.findViewById(CysatoHelpDeskArticleView.WEBVIEW_ID)).getLastLoadDataWithBaseURL();
    }

    @Test
    public void articleLoadsByIdOrUrlIsCachedAndComesFromTheCacheWhenTheServerIsGone() throws Exception {
        ChatGatewayStub.start();
        ShadowWebView.LoadDataWithBaseURL fromServer = shown(open(CysatoHelpDeskArticleViewActivity.KEY_ARTICLEID, "102", "Sending a picture"));
        // Article 102 from the server comes with the help site as base URL and HTML opening with
        // its h1 title.
        assertEquals("https://help.example/", fromServer.baseUrl);
        assertTrue(fromServer.data.startsWith("<h1>Sending a picture</h1>"));
        // Loading by URL must resolve to article 103, whose title open checks.
        open(CysatoHelpDeskArticleViewActivity.KEY_ARTICLEURL, "https://help.example/entries/103-sending-a-voice-message", "Sending a voice message");
        // a load started before the last one's answer: each answer is cached under its own article
        CysatoHelpDeskArticleView two = new CysatoHelpDeskArticleView(Robolectric.buildActivity(Activity.class).setup().get());
        final int[] loads = new int[1];
        // The listener only counts calls. Two calls mean both the 104 and 105 answers arrived,
        // which the offline part relies on for 104.
        two.setLoadListener((title, local) -> loads[0]++);
        two.load("helpdesk", "104");
        two.load("helpdesk", "105");
        Waits.until("two loads", () -> loads[0] == 2);

        // the server is gone: every connection goes to a proxy port where nothing listens
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        try {
            CysatoHelpDeskArticleView view = new CysatoHelpDeskArticleView(Robolectric.buildActivity(Activity.class).setup().get());
            final String[] loaded = new String[1];
            view.setLoadListener((title, local) -> loaded[0] = title + (local ? " from the cache" : ""));
            view.load("helpdesk", "102");
            Waits.until("a load", () -> loaded[0] != null);
            // A local load appends " from the cache". Article 102 was loaded from the server
            // above, so its cached title and identical HTML must come back.
            assertEquals("Sending a picture from the cache", loaded[0]);
            assertEquals(fromServer.data, shadowOf((WebView) view.findViewById(CysatoHelpDeskArticleView.WEBVIEW_ID)).getLastLoadDataWithBaseURL().data);
            loaded[0] = null;
            // If the load fails, the error listener sets "nothing", so the assertion below fails
            // with that text rather than waiting on.
            view.setErrorListener(() -> loaded[0] = "nothing");
            view.load("helpdesk", "104");
            Waits.until("a load", () -> loaded[0] != null);
            // 104 was cached by the earlier back-to-back loads, under its own id.
            assertEquals("Changing your name from the cache", loaded[0]);
        } finally {
            // Cleared in finally, so a failure does not leave later tests without a network.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    @Test
    public void chatItemShowsOnlyOnceAnOperatorIsOnlineAndOpensTheChat() throws Exception {
        ChatGatewayStub.start();
        // Only "helpdesk-online" gets an operator; "helpdesk-offline" has none.
        ChatGatewayStub.operator("helpdesk-online", "Olga").online();
        final Menu offline = shadowOf(checking("helpdesk-offline")).getOptionsMenu();
        final MenuItem asked = offline.findItem(2);
        // Rebuilding the menu replaces the item object, so a different instance signals the answer
        // has come. Only then does its visibility mean anything.
        Waits.until("the answer to rebuild the menu", () -> offline.findItem(2) != asked);
        assertFalse(offline.findItem(2).isVisible());

        CysatoHelpDeskArticleViewActivity a = checking("helpdesk-online");
        // For the online app, the same item becomes visible once the answer arrives.
        Waits.until("the chat item", () -> shadowOf(a).getOptionsMenu().findItem(2).isVisible());
        shadowOf(a).clickMenuItem(2);
        // Clicking the item must start CysatoCore with this app's id.
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(CysatoCore.class.getName(), chat.getComponent().getClassName());
        assertEquals("helpdesk-online", chat.getStringExtra(CysatoCore.KEY_APPID));
    }

    /**
     * Always article 101 with the operator check on; setup runs the full start-up, menu included.
     */
    private static CysatoHelpDeskArticleViewActivity checking(String app) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CysatoHelpDeskArticleViewActivity.class);
        i.putExtra(CysatoHelpDeskArticleViewActivity.KEY_APPID, app);
        i.putExtra(CysatoHelpDeskArticleViewActivity.KEY_ARTICLEID, "101");
        i.putExtra(CysatoHelpDeskArticleViewActivity.KEY_CHECK_FOR_OPERATOR, true);
        return Robolectric.buildActivity(CysatoHelpDeskArticleViewActivity.class, i).setup().get();
    }
}
