/*
 * Shows six lottery choices, each with a ball image and an info icon, and reacts to taps on them.
 * A tap sets selCompany from the index-aligned companies array. A ball tap opens NumbersDialogFrag
 * with that name and today's date and switches the host's notification icon. An info tap runs
 * FetchLastResult, which POSTs the user id, app name and selected name and shows the reply in a
 * dialog or a toast. generateRandom builds rows of distinct random numbers from the per-index
 * count and range tables and stores a summary through DBHelper.
 */
package caltavel.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONObject;

import caltavel.results.R;

import uv.app.config.CustomPD;
import uv.app.config.DBHelper;
import uv.app.config.LotteryBean;
import uv.app.config.X1;

public class Lotter1Frag extends Fragment implements View.OnClickListener {

    /**
     * Shared instance that newInstance returns on every call after the first.
     */
    private static Lotter1Frag fragLotter;
    View view;
    Context mContext;
    ImageView imv1, imv2, imv3, imv4, imv5, imv6, imvNotif;
    ImageView info1, info2, info3, info4, info5, info6;
    TextView tvNums;
    FragmentManager fm;
    DBHelper dbHelper;
    String selCompany;
    LotteryBean lb;
    int[][] randoms;
    /**
     * Per index {white count, red count}, in the same index order as slotsMaxWR, companies and the
     * imv/info pairs.
     */
    int countWRballs [][] = { {5,1}, {5,1}, {5,2}, {5,0}, {6,1}, {6,0} };
    /**
     * Per index {largest white number, largest red number}; generateRandom draws values in 1..max
     * from these.
     */
    int slotsMaxWR[][] = { {69,26}, {75,15}, {50,10},{60,60}, {54,9}, {53,60} };
    String[] companies = {"POWER BALL","MEGA MILLIONS","EURO JACKPOT","MEGA SENA", "LA PRIMITIVA", "FLORIDA LOTTO"};
    /**
     * rowCount is the number of rows generateRandom fills.
     */
    int rowCount = 5, m = 6;
    String FETCH_LAST_RESULT_URL = "http://lotto-api.example/apiservice/fetchlotterlastresult.php";

    public static Lotter1Frag newInstance(){
        if (fragLotter == null){
            fragLotter = new Lotter1Frag();
        }
        return fragLotter;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.content_lotter,null);
        mContext = getActivity();
        fm = getActivity().getSupportFragmentManager();
        dbHelper = DBHelper.newInstance(mContext);
        registerViews(view);
        return view;
    }

    private void registerViews(View view) {
        // Looked up in the activity's layout rather than this fragment's view, so the host layout
        // must contain it.
        imvNotif = (ImageView)getActivity().findViewById(R.id.imvNotif);
        imv1 = (ImageView) view.findViewById(R.id.imvBall1);
        imv2 = (ImageView) view.findViewById(R.id.imvBall2);
        imv3 = (ImageView) view.findViewById(R.id.imvBall3);
        imv4 = (ImageView) view.findViewById(R.id.imvLotto1);
        imv5 = (ImageView) view.findViewById(R.id.imvLotto2);
        imv6 = (ImageView) view.findViewById(R.id.imvLotto3);
        info1 = (ImageView) view.findViewById(R.id.imvInfo1);
        info2 = (ImageView) view.findViewById(R.id.imvInfo2);
        info3 = (ImageView) view.findViewById(R.id.imvInfo3);
        info4 = (ImageView) view.findViewById(R.id.imvInfo4);
        info5 = (ImageView) view.findViewById(R.id.imvInfo5);
        info6 = (ImageView) view.findViewById(R.id.imvInfo6);


        imv1.setOnClickListener(this);
        imv2.setOnClickListener(this);
        imv3.setOnClickListener(this);
        imv4.setOnClickListener(this);
        imv5.setOnClickListener(this);
        imv6.setOnClickListener(this);
        info1.setOnClickListener(this);
        info2.setOnClickListener(this);
        info3.setOnClickListener(this);
        info4.setOnClickListener(this);
        info5.setOnClickListener(this);
        info6.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        // The ball and the info icon at the same position select the same name; the two checks
        // below decide which action follows.
        if (v == imv1 || v ==  info1 )selCompany = companies[0];
        if (v == imv2 || v ==  info2 ) selCompany = companies[1];
        if (v == imv3 || v ==  info3 ) selCompany = companies[2];
        if (v == imv4 || v ==  info4 ) selCompany = companies[3];
        if (v == imv5 || v ==  info5 ) selCompany = companies[4];
        if (v == imv6 || v ==  info6 ) selCompany = companies[5];

        if (v == imv1 || v == imv2 || v == imv3 || v == imv4 || v == imv5 || v == imv6){
            Bundle b = new Bundle();
            b.putString("selCompany",selCompany);
            b.putString("date",getDate());
            imvNotif.setImageResource(R.drawable.notificalert);
            NumbersDialogFrag dialogFragment = NumbersDialogFrag.newInstance(mContext,b);
            dialogFragment.show(fm,selCompany);
        }

        if (v == info1 || v == info2 || v == info3 || v == info4 || v == info5 || v == info6){
            // The task reads selCompany in the background, and it was set above before execute.
            new FetchLastResult().execute();
        }
    }

    /**
     * Returns the current local date as year-month-day with zero-padded month and day; it is used
     * as the dialog argument and as the saved record's date.
     */
    String getDate()
    {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Log.d("tag12", "Time " + df.toString());
        return df.format(c.getTime());
    }

    /**
     * Builds a centered, cancelable dialog from result_dialog with the bean's date and result;
     * clearing FLAG_DIM_BEHIND keeps the screen behind it from being darkened.
     */
    void openDialog (LotteryBean lb){
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.result_dialog,null);
        TextView tvDate = (TextView)view.findViewById(R.id.tvDialogDate);
        TextView tvNumbs = (TextView)view.findViewById(R.id.tvDialogNumbs);
        tvDate.setText("Date : " + lb.getDate());
        tvNumbs.setText(lb.getResult());
        AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
        alertDialog.setView(view);
        alertDialog.setTitle(null);
        alertDialog.setCancelable(true);
        Window window = alertDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
        alertDialog.show();
    }

    /**
     * Same dialog as openDialog but fed plain strings; FetchLastResult passes it the server's
     * message and date.
     */
    void openInfo (String numbs, String date){
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.result_dialog,null);
        TextView tvDate = (TextView)view.findViewById(R.id.tvDialogDate);
        TextView tvNumbs = (TextView)view.findViewById(R.id.tvDialogNumbs);
        tvDate.setText("Date : " + date);
        tvNumbs.setText(numbs);
        AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
        alertDialog.setView(view);
        alertDialog.setTitle(null);
        alertDialog.setCancelable(true);
        Window window = alertDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
        alertDialog.show();
    }

    /**
     * Fills rowCount rows with countWRballs[index][0] distinct white numbers followed by
     * countWRballs[index][1] distinct red numbers. It returns one number per row, each preceded by
     * a space, and saves that string with selCompany and today's date. index must be 0..5.
     */
    String generateRandom(int index) {

        randoms = new int[rowCount][countWRballs[index][1] + countWRballs[index][0]];
        int total = countWRballs[index][1] + countWRballs[index][0];
        Log.d("tag12", index + " Total " + total + " white: " + countWRballs[index][0]
                + " red " + countWRballs[index][1] + " max w " + slotsMaxWR[index][0] + " max r " + slotsMaxWR[index][1]);
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < countWRballs[index][0]  ; j++) {
               randoms[i][j] = generateRandomNumber(2, slotsMaxWR[index][0]);
               // On a repeat, j-- makes the loop redraw the same slot, so the whites within a row
               // stay distinct; this needs the range to hold at least as many values as there are
               // slots.
               for (int d = 0; d < j; d++) if (randoms[i][d] == randoms[i][j]) { j--; break; }
            }
            for (int k = countWRballs[index][0]; k < total  ; k++) {
               randoms[i][k] = generateRandomNumber(2, slotsMaxWR[index][1]);
               // Reds are compared only with earlier reds, so a red may equal a white in the same
               // row.
               for (int d = countWRballs[index][0]; d < k; d++) if (randoms[i][d] == randoms[i][k]) { k--; break; }
            }
        }
        String txtnum = "";
        // With no red slot (index 3 gives total 5), the last white of each row is used; otherwise
        // the first red of each row.
        if (total <= countWRballs[index][0]) {
            for (int i = 0; i < rowCount; i++) {
                txtnum = txtnum + " " + randoms[i][countWRballs[index][0] - 1];
            }
        }
        // Example for index 0: {5,1} makes total 6, so randoms[i][5] from each of the 5 rows is
        // joined into a string like " 12 3 26 7 19".
        if (total > countWRballs[index][0]) {
            for (int i = 0; i < rowCount; i++) {
                txtnum = txtnum + " " + randoms[i][countWRballs[index][0]];
            }
        }
        LotteryBean lb = new LotteryBean(txtnum,selCompany,getDate());
        // Each call writes one record through DBHelper.
        dbHelper.saveRecord(lb);
        return txtnum;
    }

    /**
     * For charLength 2 the draw is nextInt(89) + 10, which is 10..98, then % max + 1 maps it into
     * 1..max when max is at most 89. Example: max 26 and draw 40 give 40 % 26 + 1 = 15. A
     * charLength below 1 always gives 1.
     */
    int generateRandomNumber(int charLength, int max) {
        return (charLength < 1 ? 0 : new Random()
                .nextInt((int) (Math.pow(10, charLength - 1) * 9) - 1) + (int) Math
                .pow(10, charLength - 1)) % max + 1;
    }


    /**
     * Linear search of companies that returns the position, or -1 when there is no match; comp
     * must be non-null because equals is called on it.
     */
    int findIndex(String comp) {
        int index =  -1;
        for (int i=0; i<6; i++){
            if (comp.equals(companies[i])){
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * A progress dialog is shown before the request and dismissed after it; the POST itself runs
     * off the UI thread in doInBackground.
     */
    class FetchLastResult extends AsyncTask<String, String, String> {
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
            String result = null;
            // Any failure, network errors included, is printed and leaves result null.
            try {
                HashMap<String, String> hm = new HashMap<String, String>();
                hm.put("uid", String.valueOf(X1.UID));
                hm.put(X1.KEY_APPNAME,X1.APPNAME);
                hm.put("company",selCompany);
                result = X1.performPostCall(FETCH_LAST_RESULT_URL,hm);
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
            Log.d("tag","RESULT" + result);
            // A null result only dismisses the progress dialog; nothing else is shown.
            if (result != null) {
                try {
                    JSONObject json = new JSONObject(result);
                    // The server marks failure with id -1 and puts the text in message; otherwise
                    // message and date fill the result dialog. A missing key throws JSONException,
                    // which is caught below.
                    if (json.getInt("id") == -1){
                        Toast.makeText(mContext,  json.getString("message"), Toast.LENGTH_SHORT).show();
                    } else {
                        openInfo(json.getString("message"),json.getString("date"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
