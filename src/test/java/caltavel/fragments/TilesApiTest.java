/*
 * Runs two tile actions against the API stub through ApiHost, waiting with await for the toast or
 * dialog each one produces. The first test opens a tile's numbers dialog, waits for the save toast
 * and the banner flag in preferences, then sends the numbers by mail and checks that the dialog is
 * removed. The second shows one tile's last result in a dialog, and the server's no-result message
 * for another tile as a toast.
 */
package caltavel.fragments;

import static caltavel.fragments.ApiHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import caltavel.results.LotterActivity;
import caltavel.results.R;

import uv.app.config.X1;

/** A2 and A3 against stubs/lotto-api: a tile's lucky numbers saved and sent, and its last result. */
@RunWith(RobolectricTestRunner.class)
public class TilesApiTest {

    @After
    public void close() {
        ApiHost.closeAll();
    }

    @Test
    public void luckyNumbersAreSavedThenSentByMail() throws Exception {
        X1.EMAIL = "ann@mail.example";
        // With an email and no phone, the send in this test is expected to go by mail.
        X1.PHONE = null;
        LotterActivity main = ApiHost.open(null);

        main.findViewById(R.id.imvBall2).performClick();
        await(() -> "Numbers saved for MEGA MILLIONS".equals(ShadowToast.getTextOfLatestToast()));
        // A default of -1 means a missing key fails the check instead of passing as 0 or 1.
        assertEquals(1, main.getSharedPreferences("LCONGNTER_PREF", Context.MODE_PRIVATE).getInt("showBanner", -1));

        NumbersDialogFrag dialog = (NumbersDialogFrag) main.getSupportFragmentManager().findFragmentByTag("MEGA MILLIONS");
        dialog.view.findViewById(R.id.btRSave).performClick();
        await(() -> "Numbers sent to ann@mail.example".equals(ShadowToast.getTextOfLatestToast()));
        // A successful send removes the dialog.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void lastResultOrTheServersMessage() throws Exception {
        LotterActivity main = ApiHost.open(null);

        main.findViewById(R.id.imvInfo1).performClick();
        // The null check guards the findViewById call, and waiting for tvDialogDate tells the
        // result dialog apart from any other alert.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvDialogDate) != null);
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Date : 2024-05-08", ((TextView) result.findViewById(R.id.tvDialogDate)).getText().toString());
        assertEquals("7 12 33 48 59 + 21", ((TextView) result.findViewById(R.id.tvDialogNumbs)).getText().toString());

        main.findViewById(R.id.imvInfo6).performClick();
        await(() -> "No result yet for FLORIDA LOTTO".equals(ShadowToast.getTextOfLatestToast()));
    }
}
