/*
 * Checks the lucky-numbers dialog that a main-screen tile opens, on an empty database created
 * before each test. The first test finds the dialog by its company tag and checks its title, row
 * count and row layout. It also checks that the opening set and one more made by refresh are both
 * stored through DBHelper with the dialog's result. The second test calls generateRandom many
 * times and checks the range and distinctness of every row. Each test builds its own controller,
 * which close tears down.
 */
package caltavel.fragments;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import caltavel.results.LotterActivity;
import caltavel.results.R;

import uv.app.config.DBHelper;
import uv.app.config.DBHelperTest;
import uv.app.config.LotteryBean;

@RunWith(RobolectricTestRunner.class)
public class NumbersDialogFragTest {

    /**
     * Assigned inside each test; close relies on it being set.
     */
    ActivityController<LotterActivity> controller;

    @Before
    public void freshDatabase() throws Exception {
        DBHelperTest.newDatabase();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    @Test
    public void aTileShowsItsLuckyNumbersAndStoresEachSet() {
        controller = Robolectric.buildActivity(LotterActivity.class).setup();
        LotterActivity main = controller.get();
        main.findViewById(R.id.imvBall2).performClick();
        // Idling runs the pending fragment transaction so the dialog can be found by tag.
        shadowOf(getMainLooper()).idle();

        NumbersDialogFrag frag = (NumbersDialogFrag) main.getSupportFragmentManager().findFragmentByTag("MEGA MILLIONS");
        assertEquals("MEGA MILLIONS", ((TextView) frag.getView().findViewById(R.id.tvBoxTitle)).getText().toString());
        ListView lvNum = (ListView) frag.getView().findViewById(R.id.lVNumss);
        assertEquals(5, lvNum.getCount());
        // five white numbers and one red one a row
        assertEquals(6, ((ViewGroup) lvNum.getAdapter().getView(0, null, lvNum)).getChildCount());
        // After a set is saved, the notification icon shows the alert drawable.
        assertEquals(R.drawable.notificalert,
                shadowOf(((ImageView) main.findViewById(R.id.imvNotif)).getDrawable()).getCreatedFromResId());

        ArrayList<LotteryBean> records = DBHelper.newInstance(main).getRecords();
        // One record comes from the set generated when the dialog opened.
        assertEquals(1, records.size());
        assertEquals(frag.result, records.get(0).getResult());
        assertEquals("MEGA MILLIONS", records.get(0).getCompany());

        // Refresh makes a new set and stores it as a second record.
        frag.getView().findViewById(R.id.btRefresh).performClick();
        records = DBHelper.newInstance(main).getRecords();
        assertEquals(2, records.size());
        // The new set is the second entry in the order getRecords returns.
        assertEquals(frag.result, records.get(1).getResult());
    }

    @Test
    public void eachRowHoldsDistinctBallsFromOneToTheHighest() {
        controller = Robolectric.buildActivity(LotterActivity.class).setup();
        controller.get().findViewById(R.id.imvBall3).performClick();
        shadowOf(getMainLooper()).idle();
        NumbersDialogFrag frag = (NumbersDialogFrag) controller.get().getSupportFragmentManager().findFragmentByTag("EURO JACKPOT");
        boolean highestRed = false;
        // A hundred rounds make hitting the top red value very likely, which highestRed requires
        // once to prove the upper bound is reachable.
        for (int draw = 0; draw < 100; draw++) {
            frag.generateRandom(2);
            for (int[] row : frag.randoms) {
                // five white balls of 1-50, then two red ones of 1-10
                for (int b = 0; b < 7; b++) {
                    assertTrue(row[b] >= 1 && row[b] <= (b < 5 ? 50 : 10));
                    // Each ball is compared only with later balls of its own group. Whites are
                    // indexes 0-4 and reds 5-6, so b = 5 checks only c = 6, and a white may equal
                    // a red.
                    for (int c = b + 1; c < (b < 5 ? 5 : 7); c++) assertNotEquals(row[b], row[c]);
                }
                highestRed |= row[5] == 10 || row[6] == 10;
            }
        }
        assertTrue(highestRed);
    }
}
