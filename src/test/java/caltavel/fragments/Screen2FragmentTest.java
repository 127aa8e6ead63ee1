/*
 * Tests the phone-number form of the phone screen without reaching the server. The SIM country
 * fills the code field. check enters a code and a number, presses continue and returns the latest
 * alert dialog. Short or long numbers get a length error, empty input gets no dialog, and a valid
 * number gets a confirmation.
 */
package caltavel.fragments;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import caltavel.results.LotterActivity;
import caltavel.results.R;

import uv.app.config.X1;

@RunWith(RobolectricTestRunner.class)
public class Screen2FragmentTest {

    ActivityController<LotterActivity> host;
    /**
     * Set by the test before check is used.
     */
    LotterActivity screen;

    // Enters code and number, presses continue and returns the dialog that it opens (or null).
    AlertDialog check(String code, String number) {
        ((EditText) screen.findViewById(R.id.etcode12)).setText(code);
        ((EditText) screen.findViewById(R.id.etNumber)).setText(number);
        screen.findViewById(R.id.btCOntinue).performClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Resetting forgets the dialog, so the next check returns null unless that call shows a
        // new one.
        ShadowAlertDialog.reset();
        return dialog;
    }

    @After
    public void close() {
        host.pause().stop().destroy();
    }

    @Test
    public void fillsTheSimCountryCodeAndChecksTheNumberUpToTheConfirmation() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("gb");
        host = Robolectric.buildActivity(LotterActivity.class,
                new Intent(app, LotterActivity.class).putExtra("screen", R.id.action_phone)).setup();
        screen = host.get();
        // The SIM country "gb" fills 44.
        assertEquals("44", ((EditText) screen.findViewById(R.id.etcode12)).getText().toString());
        // Cleared so the last assertion shows that confirming does not set it locally.
        X1.CODE = null;

        // An empty number shows no dialog at all.
        assertNull(check("1", ""));
        // The rejected cases are 44 with nine digits, 1 with nine, and 1 with sixteen.
        assertEquals("Invalid Phone Number length", shadowOf(check("44", "123456789")).getMessage().toString());
        assertEquals("Invalid Phone Number length", shadowOf(check("1", "234567890")).getMessage().toString());
        assertEquals("Invalid Phone Number length", shadowOf(check("1", "2345678901234567")).getMessage().toString());

        // the trunk zero is dropped: 1 + 2025550123 makes 11 digits
        AlertDialog confirm = check("1", "02025550123");
        assertEquals("Is This Your Correct Number?", shadowOf(confirm).getTitle().toString());
        assertTrue(shadowOf(confirm).getMessage().toString().contains("12025550123"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(X1.CODE); // the server makes the code
    }
}
