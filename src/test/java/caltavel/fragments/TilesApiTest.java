package caltavel.fragments;

import static caltavel.fragments.ApiHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import caltavel.results.LotterActivity;
import caltavel.results.R;

import uv.app.config.DBHelper;
import uv.app.config.X1;

/** A2 and A3: a lottery tile's lucky numbers and its last result, against stubs/lotto-api. */
@RunWith(RobolectricTestRunner.class)
public class TilesApiTest {

    @After
    public void close() {
        ApiHost.closeAll();
    }

    @Test
    public void luckyNumbersAreShownStoredSavedAndSent() throws Exception {
        X1.EMAIL = "ann@mail.example";
        X1.PHONE = null;
        LotterActivity main = ApiHost.open(null);
        int stored = DBHelper.newInstance(main).getRecords().size();

        main.findViewById(R.id.imvBall2).performClick();
        await(() -> "Numbers saved for MEGA MILLIONS".equals(ShadowToast.getTextOfLatestToast()));
        NumbersDialogFrag dialog = (NumbersDialogFrag) main.getSupportFragmentManager().findFragmentByTag("MEGA MILLIONS");
        assertEquals("MEGA MILLIONS", ((TextView) dialog.view.findViewById(R.id.tvBoxTitle)).getText().toString());
        ListView rows = (ListView) dialog.view.findViewById(R.id.lVNumss);
        assertEquals(5, rows.getAdapter().getCount());
        assertEquals(5 + 1, ((ViewGroup) rows.getAdapter().getView(0, null, rows)).getChildCount());
        assertEquals(1, main.getSharedPreferences("LCONGNTER_PREF", Context.MODE_PRIVATE).getInt("showBanner", -1));
        assertEquals(R.drawable.notificalert,
                shadowOf(((ImageView) main.findViewById(R.id.imvNotif)).getDrawable()).getCreatedFromResId());

        String first = dialog.result;
        dialog.view.findViewById(R.id.btRefresh).performClick();
        assertNotEquals(first, dialog.result);
        assertEquals(stored + 2, DBHelper.newInstance(main).getRecords().size());

        dialog.view.findViewById(R.id.btRSave).performClick();
        await(() -> "Numbers sent to ann@mail.example".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialog.isAdded());
    }

    @Test
    public void lastResultOrTheServersMessage() throws Exception {
        LotterActivity main = ApiHost.open(null);

        main.findViewById(R.id.imvInfo1).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvDialogDate) != null);
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Date : 2024-05-08", ((TextView) result.findViewById(R.id.tvDialogDate)).getText().toString());
        assertEquals("7 12 33 48 59 + 21", ((TextView) result.findViewById(R.id.tvDialogNumbs)).getText().toString());

        main.findViewById(R.id.imvInfo6).performClick();
        await(() -> "No result yet for FLORIDA LOTTO".equals(ShadowToast.getTextOfLatestToast()));
    }
}
