package caltavel.fragments;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import caltavel.results.LotterActivity;

import lottoapi.LottoApiStub;

/**
 * The host's part for the tests that reach the web API stand-in: starts it, opens activities (and
 * destroys them after the test, so the app's singleton fragments can be added again), and waits for
 * the replies that AsyncTask and Volley deliver from their own threads.
 */
class ApiHost {
    static final List<ActivityController<?>> opened = new ArrayList<>();

    static LotterActivity open(Intent intent) {
        LottoApiStub.start();
        ActivityController<LotterActivity> ac = Robolectric.buildActivity(LotterActivity.class, intent).setup();
        opened.add(ac);
        return ac.get();
    }

    /** Opens the screen that the given activity started last. */
    static LotterActivity openNext(Activity from) {
        return open(shadowOf(from).getNextStartedActivity());
    }

    static void closeAll() {
        for (ActivityController<?> ac : opened) ac.pause().stop().destroy();
        opened.clear();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("no reply in time", done.getAsBoolean());
    }
}
