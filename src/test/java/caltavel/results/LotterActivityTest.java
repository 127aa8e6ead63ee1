/*
 * Tests LotterActivity as the main screen and as the host of sub-screens chosen by the started
 * intent, on a fresh database each time. open builds an activity, idles the main looper and keeps
 * its controller so close can destroy every activity opened. next takes the intent the given
 * screen last started, checks it targets LotterActivity, and opens it. The tests check the main
 * tiles, which fragment each icon or menu item puts in R.id.screen, and the saved-numbers list.
 */
package caltavel.results;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import caltavel.fragments.DrawFragment;
import caltavel.fragments.NotifListFrag;
import caltavel.fragments.PromoListFrag;
import caltavel.fragments.Screen2Fragment;

import uv.app.config.DBHelper;
import uv.app.config.DBHelperTest;
import uv.app.config.LotteryBean;

@RunWith(RobolectricTestRunner.class)
public class LotterActivityTest {

    /**
     * Controllers are kept in opening order; open returns the last one's activity.
     */
    List<ActivityController<LotterActivity>> opened = new ArrayList<>();

    LotterActivity open(Intent intent) {
        opened.add(Robolectric.buildActivity(LotterActivity.class, intent).setup());
        // Idling runs pending fragment transactions so their views exist before lookups.
        shadowOf(getMainLooper()).idle();
        return opened.get(opened.size() - 1).get();
    }

    // The screen that main starts next, opened.
    LotterActivity next(LotterActivity main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Sub-screens are LotterActivity again, told apart only by their extras.
        assertEquals(LotterActivity.class.getName(), intent.getComponent().getClassName());
        return open(intent);
    }

    @Before
    public void freshDatabase() throws Exception {
        DBHelperTest.newDatabase();
    }

    @After
    public void close() {
        for (ActivityController<LotterActivity> c : opened) c.pause().stop().destroy();
    }

    @Test
    public void startShowsTheSixTilesAndTheNotificationIcon() {
        LotterActivity main = open(null);
        for (int id : new int[] {R.id.imvBall1, R.id.imvBall2, R.id.imvBall3, R.id.imvLotto1, R.id.imvLotto2, R.id.imvLotto3, R.id.imvNotif})
            assertTrue(main.findViewById(id).isShown());
    }

    @Test
    public void notificationIconAndMenuOpenTheirScreensOverTheMainScreen() {
        LotterActivity main = open(null);
        main.findViewById(R.id.imvNotif).performClick();
        assertTrue(next(main).getSupportFragmentManager().findFragmentById(R.id.screen) instanceof NotifListFrag);

        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // items and screens are parallel: each menu item at index i must put the fragment type at
        // the same index.
        int[] items = {R.id.action_promo, R.id.action_phone, R.id.action_draw};
        Class<?>[] screens = {PromoListFrag.class, Screen2Fragment.class, DrawFragment.class};
        for (int i = 0; i < items.length; i++) {
            // the main screen stays beneath, so a screen's finish() returns to it; the draw starts a new one itself
            assertFalse(main.isFinishing());
            // performIdentifierAction returns true only when the item was handled.
            assertTrue(toolbar.getMenu().performIdentifierAction(items[i], 0));
            Fragment frag = next(main).getSupportFragmentManager().findFragmentById(R.id.screen);
            assertTrue(screens[i].isInstance(frag));
        }
        // The loop's checks show promo and phone left main open, so the draw item, last in the
        // list, is what finished it.
        assertTrue(main.isFinishing());
    }

    @Test
    public void savedNumbersListTheStoredSetsNewestFirst() {
        LotterActivity main = open(null);
        DBHelper dbHelper = DBHelper.newInstance(main);
        // Two records with different dates; listed newest first, the later one must be row 0.
        dbHelper.saveRecord(new LotteryBean(" 4 8 15", "POWER BALL", "2016-05-01"));
        dbHelper.saveRecord(new LotteryBean(" 16 23 42", "EURO JACKPOT", "2016-06-01"));
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_records, 0);
        // The list is the second child of the screen container.
        ListView lv = (ListView) ((ViewGroup) next(main).findViewById(R.id.screen)).getChildAt(1);

        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("2016-06-01", ((TextView) row.findViewById(R.id.tvLuckDate)).getText().toString());
        assertEquals(" 16 23 42", ((TextView) row.findViewById(R.id.tvLuckNumber)).getText().toString());
        // The EURO JACKPOT row uses the euroic logo.
        assertEquals(R.drawable.euroic, shadowOf(((ImageView) row.findViewById(R.id.rowLogo)).getDrawable()).getCreatedFromResId());
        // Both stored records appear, so none is dropped.
        assertEquals(2, lv.getCount());
    }
}
