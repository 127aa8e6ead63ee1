/*
 * ViewNotifActivity routes a NotifBean by its banner value. "1" and "2" hand the link to
 * WebViewActivity and PromoWebActivity and finish, while "0" shows the fields and opens the link
 * in a browser on tap. bean builds a notification with fixed fields and the given banner. open
 * points any intent at ViewNotifActivity and runs it through setup. The last test passes the
 * fields as separate extras instead of a bean and checks that the badge count is set to 0 and
 * broadcast.
 */
package caltavel.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uv.app.config.NotifBean;
import uv.app.config.X1;

@RunWith(RobolectricTestRunner.class)
public class ViewNotifActivityTest {

    static NotifBean bean(String banner) {
        NotifBean bean = new NotifBean();
        bean.setTitle("Jackpot");
        bean.setMsg1("Friday draw");
        bean.setMsg2("Tap to read");
        bean.setLink("http://lotto-api.example/promo.html");
        bean.setIsBan(banner);
        return bean;
    }

    static ViewNotifActivity open(Intent intent) {
        return Robolectric.buildActivity(ViewNotifActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), ViewNotifActivity.class)).setup().get();
    }

    @Test
    public void bannersHandTheLinkToTheirWebScreenWhichLoadsIt() {
        String[] banners = {"1", "2"};
        // Both screens are cast to WebViewActivity below, so PromoWebActivity has to extend it.
        Class<?>[] screens = {WebViewActivity.class, PromoWebActivity.class};
        for (int i = 0; i < banners.length; i++) {
            ViewNotifActivity view = open(new Intent().putExtra("bean", bean(banners[i])));
            // With banner "1" or "2" the screen finishes as soon as it has handed over.
            assertTrue(view.isFinishing());
            Intent next = shadowOf(view).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());

            WebViewActivity web = (WebViewActivity) Robolectric.buildActivity(screens[i].asSubclass(WebViewActivity.class), next).setup().get();
            // The web view is the first child of the content frame.
            WebView webView = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals("http://lotto-api.example/promo.html", shadowOf(webView).getLastLoadedUrl());
        }
    }

    @Test
    public void otherBannersShowTheNotificationAndItsLinkOpensABrowser() {
        ViewNotifActivity view = open(new Intent().putExtra("bean", bean("0")));
        assertEquals("Jackpot", ((TextView) view.findViewById(R.id.tvViewTitle)).getText().toString());
        assertEquals("Friday draw", ((TextView) view.findViewById(R.id.tvViewMsg1)).getText().toString());
        assertEquals("Tap to read", ((TextView) view.findViewById(R.id.tvViewMsg2)).getText().toString());
        TextView tvLink = (TextView) view.findViewById(R.id.tvViewLink);
        assertEquals("http://lotto-api.example/promo.html", tvLink.getText().toString());

        tvLink.performClick();
        Intent browser = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://lotto-api.example/promo.html", browser.getDataString());
        // After opening the browser, the screen closes itself.
        assertTrue(view.isFinishing());
    }

    @Test
    public void openedFromSeparateExtrasItClearsTheBadgeFirst() {
        // Starting from a non-zero count makes the reset to 0 visible.
        X1.badge_count = 3;
        ViewNotifActivity view = open(new Intent().putExtra("title", "Jackpot").putExtra("msg1", "Friday draw")
                .putExtra("msg2", "Tap to read").putExtra("link", "http://lotto-api.example/promo.html").putExtra("banner", "0"));
        assertEquals(0, X1.badge_count);
        // The badge update is expected to be the first broadcast the app sent.
        Intent badge = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        // A default of -1 makes a missing extra fail instead of reading as 0.
        assertEquals(0, badge.getIntExtra("badge_count", -1));
        assertEquals("Jackpot", ((TextView) view.findViewById(R.id.tvViewTitle)).getText().toString());
    }
}
