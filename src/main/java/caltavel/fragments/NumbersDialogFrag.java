/*
 * Shows a dialog with five randomly generated lottery lines for the company passed in the
 * arguments, and reports them to a remote endpoint. onCreate reads the company and date.
 * onCreateView sizes the shared randoms grid from the company's white and red ball counts.
 * generateRandom then fills that grid, saves a summary string locally and returns it. SendEmail
 * posts that string with a "SAVE" flag as soon as the view is built, and again with "EMAIL" when
 * the save button is tapped. The server's reply can show a toast and store a banner setting in
 * shared preferences.
 */
package caltavel.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Random;

import org.json.JSONObject;

import caltavel.results.ListRowAdapter;
import caltavel.results.R;

import uv.app.config.CustomPD;
import uv.app.config.DBHelper;
import uv.app.config.LotteryBean;
import uv.app.config.X1;

public class NumbersDialogFrag extends DialogFragment {
    ListRowAdapter adapter;
    DBHelper dbHelper;
    static Context mContext;
    private static NumbersDialogFrag dialog;
    String[] companies = {"POWER BALL", "MEGA MILLIONS", "EURO JACKPOT", "MEGA SENA", "LA PRIMITIVA", "FLORIDA LOTTO"};
    String selCompany, date;
    /**
     * Each row matches the same index in companies and holds {white count, red count}; for example
     * EURO JACKPOT draws 5 whites and 2 reds, while MEGA SENA and FLORIDA LOTTO draw no reds.
     */
    int[][] countWRballs = {{5, 1}, {5, 1}, {5, 2}, {5, 0}, {6, 1}, {6, 0}};
    /**
     * Upper bounds for white and red numbers, indexed like companies; for rows with zero reds the
     * red bound is never used, because the red loop in generateRandom runs no iterations.
     */
    int[][] slotsMaxWR = {{69, 26}, {75, 15}, {50, 10}, {60, 60}, {54, 9}, {53, 60}};
    int[][] randoms;
    View view;
    String result;
    private String SEND_EMAIL_URL = "https://notify-api.example/appapi/savelotternotif.php";

    /**
     * Every call returns the same static instance, replacing its arguments and the static context
     * that the rest of the class uses for the database, the adapter, toasts and preferences.
     */
    public static NumbersDialogFrag newInstance(Context cxt, Bundle args) {
        if (dialog == null)
            dialog = new NumbersDialogFrag();
        mContext = cxt;
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selCompany = getArguments().getString("selCompany");
        date = getArguments().getString("date");
        // The helper is kept so that each call to generateRandom can store its summary string.
        dbHelper = DBHelper.newInstance(mContext);

        // Only a placeholder; onCreateView replaces it with a grid sized for the selected company
        // before any numbers are drawn.
        randoms = new int[5][5];
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.numbers_dialog, null);
        TextView tvtitle = (TextView) view.findViewById(R.id.tvBoxTitle);
        ImageView imvRefresh = (ImageView) view.findViewById(R.id.btRefresh);
        ImageView imvSave = (ImageView) view.findViewById(R.id.btRSave);
        ImageView imvClose = (ImageView) view.findViewById(R.id.imvNumClose);
        ListView lvNum = (ListView) view.findViewById(R.id.lVNumss);

        imvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        tvtitle.setText(selCompany);
        // Five rows, one per generated line, each as wide as white plus red balls; POWER BALL
        // gives 5 x 6.
        randoms = new int[5][countWRballs[findIndex(selCompany)][1] + countWRballs[findIndex(selCompany)][0]];

        result = generateRandom(findIndex(selCompany));
        // The adapter receives the same array object that generateRandom later overwrites in
        // place, together with the white and red counts so it can tell the two groups apart.
        adapter = new ListRowAdapter(mContext, randoms, countWRballs[findIndex(selCompany)][0], countWRballs[findIndex(selCompany)][1]);
        lvNum.setAdapter(adapter);

        imvRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refilling reuses the existing randoms array instead of allocating a new one, so
                // the reference held by the adapter stays the same and a change notification is
                // enough to redraw the rows.
                result = generateRandom(findIndex(selCompany));
                ((BaseAdapter) lvNum.getAdapter()).notifyDataSetChanged();
            }
        });
        imvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save button posts the current summary with the "EMAIL" flag and closes the
                // dialog at once, while the task's progress dialog still uses the static context.
                new SendEmail().execute("EMAIL", result);
                dismiss();
            }
        });

        // Each time the view is created, the first generated summary is also posted with the
        // "SAVE" flag, without any user action.
        new SendEmail().execute("SAVE", result);

        setCancelable(false);
        // Removing the title must be requested before the dialog installs its content, which
        // happens after this method returns the view.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return view;
    }

    /**
     * Linear exact-match scan over the six names; it returns -1 when the name is not found, and
     * callers use the result directly as an array index.
     */
    int findIndex(String comp) {
        int val = -1;
        for (int i = 0; i < 6; i++) {
            if (comp.equals(companies[i])) {
                val = i;
                break;
            }
        }
        return val;
    }

    /**
     * Fills all five rows of randoms: whites first, then reds. Within each group the numbers in a
     * row are distinct; a white may equal a red. It builds a space-separated string with one
     * number per row and stores it with the company and date.
     */
    String generateRandom(int index) {
        String txtnum = "";
        int total = countWRballs[index][1] + countWRballs[index][0];
        //generate random numbers
        Log.d("tag12", index + " Total " + total + " white: " + countWRballs[index][0] + " red " + countWRballs[index][1] + " max w " + slotsMaxWR[index][0] + " max r " + slotsMaxWR[index][1]);
        int i, j;
        for (i = 0; i < 5; i++) {
            for (j = 0; j < countWRballs[index][0]; j++) {
                randoms[i][j] = generateRandomNumber(2, slotsMaxWR[index][0]);
                // On a duplicate, j is stepped back so the outer loop redraws the same slot; this
                // only ends if the bound leaves enough distinct values.
                for (int d = 0; d < j; d++) if (randoms[i][d] == randoms[i][j]) { j--; break; }
            }
            // Reds take the columns after the whites and are only checked against the other reds
            // in the same row.
            for (int k = countWRballs[index][0]; k < total; k++) {
                randoms[i][k] = generateRandomNumber(2, slotsMaxWR[index][1]);
                for (int d = countWRballs[index][0]; d < k; d++) if (randoms[i][d] == randoms[i][k]) { k--; break; }
            }
        }

        // generate single text
        if (total <= countWRballs[index][0]) {
            // Reached only when the company has no red balls, so each row contributes its last
            // white, column white count - 1.
            for (i = 0; i < 5; i++) txtnum += " " + randoms[i][countWRballs[index][0] - 1];
        }
        if (total > countWRballs[index][0]) {
            // Otherwise each row contributes its first red; for POWER BALL that is column 5,
            // giving a string such as " 12 3 25 7 19" with a leading space.
            for (i = 0; i < 5; i++) txtnum += " " + randoms[i][countWRballs[index][0]];
        }
        // Every generation is stored, so each refresh tap adds another record.
        dbHelper.saveRecord(new LotteryBean(txtnum, selCompany, date));
        return txtnum;
    }

    /**
     * The draw gives a two-digit value from 10 to 98 (nextInt(89) + 10 when charLength is 2), then
     * maps it with % max + 1. With max 69, a raw 75 becomes 6 + 1 = 7, and the results cover 1 to
     * 69.
     */
    int generateRandomNumber(int charLength, int max) {
        return (charLength < 1 ? 0 : (new Random()).nextInt(((int) Math.pow(10, charLength - 1) * 9) - 1) + (int) Math.pow(10, charLength - 1)) % max + 1;
    }

    /**
     * Same two-digit draw without the mapping; for charLength 2 it returns 10 to 98, and 0 when
     * charLength is below 1.
     */
    int generateRandomNumber(int charLength) {
        return charLength < 1 ? 0 : (new Random()).nextInt(((int) Math.pow(10, charLength - 1) * 9) - 1) + (int) Math.pow(10, charLength - 1);
    }

    /**
     * Posts the flag from params[0] and the numbers from params[1], with the user's stored
     * identity fields, while a progress dialog is shown.
     */
    class SendEmail extends AsyncTask<String, String, String> {
        CustomPD progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new CustomPD(mContext);
            progressDialog.show();
        }

        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        @Override
        protected String doInBackground(String... params) {
            // This stays null if building the map or the post throws, and onPostExecute then does
            // nothing beyond closing the progress dialog.
            String result = null;
            try {
                HashMap<String, String> hm = new HashMap<String, String>();
                hm.put("flag", params[0]);
                hm.put("uid", String.valueOf(X1.UID));
                hm.put(X1.KEY_EMAIL, String.valueOf(X1.EMAIL));
                hm.put(X1.KEY_PHONE, X1.PHONE);
                hm.put(X1.KEY_APPNAME, X1.APPNAME);
                hm.put("company", selCompany);
                // The company is sent both by name and by its index in companies.
                hm.put("lotterid", String.valueOf(findIndex(selCompany)));
                hm.put("numbers", params[1]);
                result = X1.performPostCall(SEND_EMAIL_URL, hm);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            Log.d("tag", "RESULT" + result);
            if (result != null) {
                try {
                    JSONObject json = new JSONObject(result);
                    int id = json.getInt("id");
                    // A toast appears for any id other than -1; a reply with no id throws and is
                    // caught below.
                    if (id != -1) {
                        Toast.makeText(mContext, json.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                    // The banner setting is written to the same preferences file that the sign-up
                    // screen uses for the user profile.
                    if (json.has("showBanner")) {
                        int showBanner = json.getInt("showBanner");
                        SharedPreferences sp = mContext.getSharedPreferences("LCONGNTER_PREF", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putInt("showBanner", showBanner);
                        edit.commit();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
