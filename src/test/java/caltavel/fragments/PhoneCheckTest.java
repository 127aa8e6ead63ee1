/*
 * Walks the phone check end to end against the API stub. The SIM country is set, the phone screen
 * is opened from the menu, and a number is entered and confirmed. The test then waits for the SMS
 * code dialog. A wrong code must leave the screen open with nothing kept. The code the stub
 * recorded is then entered, and the screen must finish with the user flagged and verified in
 * preferences and the number kept in X1.
 */
package caltavel.fragments;

import static caltavel.fragments.ApiHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import caltavel.results.LotterActivity;
import caltavel.results.R;

import lottoapi.LottoApiStub;

import uv.app.config.X1;

/** A8: the phone check of Screen2Fragment, against stubs/lotto-api. */
@RunWith(RobolectricTestRunner.class)
public class PhoneCheckTest {

    @After
    public void close() {
        ApiHost.closeAll();
    }

    @Test
    public void smsCodeChecksThePhoneAndKeepsTheUser() throws Exception {
        // The SIM country "gb" gives the 44 prefix that the code message shows.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setSimCountryIso("gb");
        LotterActivity main = ApiHost.open(null);
        shadowOf(main).clickMenuItem(R.id.action_phone);
        LotterActivity phone = ApiHost.openNext(main);

        ((EditText) phone.findViewById(R.id.etNumber)).setText("07700900123");
        phone.findViewById(R.id.btCOntinue).performClick();
        // Confirming the number sends the request that opens the code dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.etSmsCode) != null);
        AlertDialog codeDialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText code = (EditText) codeDialog.findViewById(R.id.etSmsCode);
        // The leading zero of 07700900123 is dropped, and 44 is put in front: +447700900123.
        assertEquals("An SMS with your access code was sent to +447700900123",
                ((TextView) codeDialog.findViewById(R.id.tvCodeMsg)).getText().toString());

        SharedPreferences kept = phone.getSharedPreferences("LCONGNTER_PREF", Context.MODE_PRIVATE);

        // the server refuses a wrong code: nothing is kept and the code can be entered again
        code.setText("0000");
        codeDialog.findViewById(R.id.btSubmit).performClick();
        await(() -> "The code does not match".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertFalse(phone.isFinishing());
        assertEquals(0, kept.getInt("flag", 0));
        // The error alert is now the newest shown dialog, so the code dialog is the one just
        // before it.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        codeDialog = (AlertDialog) shown.get(shown.size() - 2);
        code = (EditText) codeDialog.findViewById(R.id.etSmsCode);

        // LottoApiStub.sms holds what was sent to each number; removing every non-digit leaves the
        // code to type.
        code.setText(LottoApiStub.sms.get("447700900123").replaceAll("[^0-9]", ""));
        codeDialog.findViewById(R.id.btSubmit).performClick();
        // isFinishing is polled until the accepted code closes the screen.
        await(phone::isFinishing);
        assertEquals(1, kept.getInt("flag", 0));
        assertEquals(1, kept.getInt(X1.KEY_VERIFIED, 0));
        // The kept number has the country code but no plus sign or trunk zero.
        assertEquals("447700900123", X1.RECEIVER_NUM);
    }
}
