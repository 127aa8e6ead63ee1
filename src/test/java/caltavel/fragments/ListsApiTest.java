/*
 * Exercises the notifications list and the promotions list through ApiHost, which opens activities
 * and lets await poll a condition. keptUser stores a logged-in user in shared preferences before
 * each test. Each test then puts a different value into X1, so passing assertions show that the
 * screens read the stored user. The notifications test first saves a set of numbers through a
 * tile, then checks that the first notification row echoes that set. Both tests end by tapping a
 * row and expecting a ViewNotifActivity start that carries a "bean" extra.
 */
package caltavel.fragments;

import static caltavel.fragments.ApiHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import caltavel.results.LotterActivity;
import caltavel.results.R;
import caltavel.results.ViewNotifActivity;

import uv.app.config.X1;

/**
 * A4 and A5: the lottery notifications and the promotions lists, against stubs/lotto-api; both ask
 * for the user kept in LCONGNTER_PREF (A12), not for a stale one left in X1.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsApiTest {

    @Before
    public void keptUser() {
        // commit writes synchronously, so the values are in place before any activity in the test
        // reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("LCONGNTER_PREF", Context.MODE_PRIVATE).edit()
                .putInt("flag", 1).putInt("uid", 42).putString(X1.KEY_COUNTRY, "GB").putString(X1.KEY_FNAME, "Ann").commit();
    }

    @After
    public void close() {
        ApiHost.closeAll();
    }

    @Test
    public void lotteryNotificationsCompareSavedSetsWithTheDraw() throws Exception {
        // The tile's save runs under this user id; it is set back to 0 below so only the stored
        // preferences can restore it.
        X1.UID = 42;
        LotterActivity main = ApiHost.open(null);
        main.findViewById(R.id.imvLotto1).performClick();
        await(() -> "Numbers saved for MEGA SENA".equals(ShadowToast.getTextOfLatestToast()));
        NumbersDialogFrag dialog = (NumbersDialogFrag) main.getSupportFragmentManager().findFragmentByTag("MEGA SENA");
        // Read before the dialog closes: this generated string is what the notification row must
        // repeat.
        String numbers = dialog.result;
        dialog.view.findViewById(R.id.imvNumClose).performClick();
        // With 0 here, the later check for 42 can pass only if the notifications screen reloads
        // the user from preferences.
        X1.UID = 0;

        main.findViewById(R.id.imvNotif).performClick();
        LotterActivity notifs = ApiHost.openNext(main);
        ListView lv = (ListView) notifs.findViewById(R.id.lvNotifResult);
        // The list fills asynchronously from the server, so await polls until at least one row
        // exists.
        await(() -> lv.getAdapter().getCount() > 0);
        assertEquals(42, X1.UID);
        assertEquals("Ann", X1.FNAME);
        // A null convertView makes the adapter inflate a fresh row to inspect.
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Your numbers:" + numbers, ((TextView) row.findViewById(R.id.tvLNMsg1)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.tvLNMsg2)).getText().toString().contains("in the draw of 2024-05-04"));
        // The row's company icon is compared by the drawable resource it was created from.
        assertEquals(R.drawable.megasenaic,
                shadowOf(((ImageView) row.findViewById(R.id.imvLNCompany)).getDrawable()).getCreatedFromResId());

        row.findViewById(R.id.tvLNMsg2).performClick();
        Intent open = shadowOf(notifs).getNextStartedActivity();
        assertEquals(ViewNotifActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.hasExtra("bean"));
    }

    @Test
    public void promotionsForTheKeptUsersCountry() throws Exception {
        // This differs from the stored GB, so the single expected promotion shows the list follows
        // the kept user's country.
        X1.COUNTRY = "US";
        LotterActivity main = ApiHost.open(null);
        shadowOf(main).clickMenuItem(R.id.action_promo);
        LotterActivity promos = ApiHost.openNext(main);
        ListView lv = (ListView) promos.findViewById(R.id.lvNotifcations);
        await(() -> lv.getAdapter().getCount() > 0);
        assertEquals(1, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("EURO JACKPOT Friday", ((TextView) row.findViewById(R.id.tvNTitle)).getText().toString());

        row.findViewById(R.id.tvNText2).performClick();
        Intent open = shadowOf(promos).getNextStartedActivity();
        assertEquals(ViewNotifActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.hasExtra("bean"));
    }
}
