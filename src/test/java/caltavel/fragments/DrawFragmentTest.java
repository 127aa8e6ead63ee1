/*
 * Drives the draw screen of LotterActivity under Robolectric. openDraw launches it through the
 * "screen" extra, and tick lets a timer tick reach the main looper. assertBackOnMain checks that
 * the screen finished after starting exactly one plain LotterActivity, then opens that intent to
 * prove it shows the main tiles. One test covers the greeting fallback, the countdown text and the
 * claim and close buttons; the other rewinds the fragment's start time so the timer itself ends
 * the screen.
 */
package caltavel.fragments;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import caltavel.results.LotterActivity;
import caltavel.results.R;

import uv.app.config.X1;

@RunWith(RobolectricTestRunner.class)
public class DrawFragmentTest {

    /**
     * host holds the draw screen and main the screen it starts; close destroys whichever of them
     * is still set.
     */
    ActivityController<LotterActivity> host, main;

    LotterActivity openDraw() {
        host = Robolectric.buildActivity(LotterActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                LotterActivity.class).putExtra("screen", R.id.action_draw)).setup();
        return host.get();
    }

    // Waits for the timer's next tick (each 500 ms) to reach the main looper.
    static void tick() throws InterruptedException {
        // The sleep is longer than one timer period, so at least one tick is queued when the
        // looper is idled.
        Thread.sleep(600);
        shadowOf(getMainLooper()).idle();
    }

    // The fragment has started the main screen and closed its own: open that main screen.
    void assertBackOnMain(LotterActivity draw) {
        assertTrue(draw.isFinishing());
        Intent intent = shadowOf(draw).getNextStartedActivity();
        // Without the "screen" extra the started LotterActivity shows its default main layout, not
        // another sub-screen.
        assertFalse(intent.hasExtra("screen"));
        assertNull(shadowOf(draw).getNextStartedActivity()); // started once
        host.pause().stop().destroy();
        // Cleared so close does not destroy the same controller a second time.
        host = null;
        main = Robolectric.buildActivity(LotterActivity.class, intent).setup();
        shadowOf(getMainLooper()).idle();
        assertTrue(main.get().findViewById(R.id.imvBall1).isShown());
    }

    @After
    public void close() {
        if (host != null) host.pause().stop().destroy();
        if (main != null) main.pause().stop().destroy();
    }

    @Test
    public void greetsAndCountsDownThenTheCrossReturnsToTheMainScreen() throws InterruptedException {
        // With no first name set, the name field falls back to the fixed greeting.
        X1.FNAME = null;
        LotterActivity draw = openDraw();
        tick();
        assertEquals("WELCOME", ((TextView) draw.findViewById(R.id.tvLottName)).getText().toString());
        // The pattern accepts any final seconds digit, so the check holds whatever time passed
        // before the first tick.
        assertTrue(((TextView) draw.findViewById(R.id.tvLottTimer)).getText().toString().matches("TIME LEFT : 07: 5[0-9]"));

        draw.findViewById(R.id.btlottClaim).performClick();
        assertEquals("https://goo.gl/KOdPeI", shadowOf(draw).getNextStartedActivity().getDataString());

        draw.findViewById(R.id.imvLottCross).performClick();
        assertBackOnMain(draw);
    }

    @Test
    public void theEndOfTheCountReturnsToTheMainScreen() throws InterruptedException {
        X1.FNAME = "Ann";
        LotterActivity draw = openDraw();
        assertEquals("Ann", ((TextView) draw.findViewById(R.id.tvLottName)).getText().toString());
        DrawFragment frag = (DrawFragment) draw.getSupportFragmentManager().findFragmentById(R.id.screen);
        host.pause().stop(); // the user leaves past the end of the count and comes back
        // 8 * 60 + 30 = 510 seconds, so the start moves 510,000 ms into the past, beyond a count
        // that reads 07:5x just after it starts.
        frag.startTime = System.currentTimeMillis() - (8 * 60 + 30) * 1000;
        host.start().resume();
        tick();
        tick();
        assertBackOnMain(draw);
    }
}
