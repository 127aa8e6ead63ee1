/*
 * Robolectric tests that drive a CysatoHelpDeskSearchView against the ChatGatewayStub articles.
 * Text put in the view's input field starts a search, results come back in pages of the set limit,
 * and showing the list's last row asks for the next page. The first test follows one query through
 * paging, a row click that starts CysatoHelpDeskArticleViewActivity, a second query, and the
 * article activity built from the captured intent. The second test checks that a page asked for
 * under one query is not appended once the list shows another query's results. Each test starts
 * the stub, then sets the app id and limit before any text is typed.
 */
package com.cysato.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import chatgateway.ChatGatewayStub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Help-desk search (C8) against the chat gateway stand-in's articles. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the SDK runs in any host app
public class CysatoHelpDeskSearchViewTest {

    /** Scrolls to the end of the list until it holds count rows; gives their ids. */
    private static List<String> shownIds(final ListView list, final int count) throws Exception {
        // Waits.until repeats this check; each pass selects the last row, which scrolls a laid-out
        // list to its end and so keeps asking for further pages until exactly count rows are
        // loaded.
        Waits.until(count + " rows", () -> {
            if (list.getCount() > 0) list.setSelection(list.getCount() - 1);
            return list.getCount() == count;
        });
        List<String> ids = new ArrayList<String>();
        // The adapter's items are SearchResultRow objects, so the ids come back in list order.
        for (int i = 0; i < list.getCount(); i++) ids.add(((CysatoHelpDeskSearchView.SearchResultRow) list.getItemAtPosition(i)).getId());
        return ids;
    }

    @Test
    public void searchShowsMatchesPagesOnScrollAndOpensTheChosenArticle() throws Exception {
        ChatGatewayStub.start();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CysatoHelpDeskSearchView search = new CysatoHelpDeskSearchView(host);
        host.setContentView(search);
        search.setAppId("helpdesk");
        // With a limit of 4, the 10 matches for "account" cannot arrive in one page, so shownIds
        // has to keep scrolling to see them all.
        search.setLimit(4);
        ListView list = (ListView) search.findViewById(android.R.id.list);

        // "account" is in 10 articles: a first page of 4, the rest once the list is scrolled to its end
        search.getInputField().setText("account");
        assertEquals(Arrays.asList("101", "104", "105", "106", "107", "108", "109", "110", "111", "112"), shownIds(list, 10));
        // Position 4 is the fifth row, id "106" in the list asserted above; the row's position,
        // not the passed child view, picks the article.
        list.performItemClick(list.getChildAt(0), 4, -1);
        Intent article = shadowOf(host).getNextStartedActivity();
        assertEquals(CysatoHelpDeskArticleViewActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("Closing your account", article.getStringExtra(CysatoHelpDeskArticleViewActivity.KEY_TITLE));
        // The base URL travels under the literal "baseurl" extra, which the article activity later
        // uses when it loads its web view.
        assertEquals("https://help.example/", article.getStringExtra("baseurl"));
        // and the next text typed is searched too
        search.getInputField().setText("password");
        // The list holds exactly 1 row, so a new query replaces the earlier results rather than
        // adding to them.
        assertEquals(Arrays.asList("106"), shownIds(list, 1));

        // Building the activity from the captured intent checks both ends: the title extra becomes
        // the activity title and the base URL reaches the WebView's loadDataWithBaseURL.
        CysatoHelpDeskArticleViewActivity shown = Robolectric.buildActivity(CysatoHelpDeskArticleViewActivity.class, article).setup().get();
        assertEquals("Closing your account", shown.getTitle().toString());
        assertEquals("https://help.example/", shadowOf((android.webkit.WebView) shown.findViewById(CysatoHelpDeskArticleView.WEBVIEW_ID)).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void aPageArrivingAfterAnotherResultIsShownIsNotAddedToIt() throws Exception {
        ChatGatewayStub.start();
        // not laid out, so the test does the scrolling
        CysatoHelpDeskSearchView search = new CysatoHelpDeskSearchView(Robolectric.buildActivity(Activity.class).setup().get());
        search.setAppId("helpdesk");
        search.setLimit(4);
        ListView list = (ListView) search.findViewById(android.R.id.list);
        search.getInputField().setText("chat");  // 101, 102, 107, 111, 112
        Waits.until("chat's first page", () -> list.getAdapter().getCount() == 4);
        search.getInputField().setText("your");  // 101, 104, 105, ...
        // Row 1 is "102" for "chat" but "104" for "your", so this waits until the list shows the
        // new query's first page.
        Waits.until("your's first page", () -> "104".equals(((CysatoHelpDeskSearchView.SearchResultRow) list.getAdapter().getItem(1)).getId()));
        // First visible 0, 4 visible of 4 total means the last row is in view, which asks for
        // "your"'s second page.
        search.onScroll(list, 0, 4, 4);
        search.getInputField().setText("chat");  // shown from the cache while your's next page comes
        // The progress bar being hidden means the requested "your" page has come back.
        Waits.until("the page", () -> search.findViewById(103).getVisibility() == View.GONE); // the progress bar
        // Still 4 rows: the late "your" page was not added to the "chat" results now shown.
        assertEquals(4, list.getAdapter().getCount());
        search.onScroll(list, 0, 4, 4);
        // "chat" has 5 matches, so its next page adds a single row, "112".
        Waits.until("chat's next page", () -> list.getAdapter().getCount() == 5);
        assertEquals("112", ((CysatoHelpDeskSearchView.SearchResultRow) list.getAdapter().getItem(4)).getId());
    }
}
