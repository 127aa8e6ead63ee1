/*
 * Runs phone-number verification by SMS. The country dialing code is prefilled from the SIM's
 * country, and the number is checked for length and confirmed in a dialog. SendSMS then asks the
 * server to send a code. Depending on the reply id, a bottom dialog collects the code.
 * SmsVerifyTask posts the number, code and verified flag. On success the profile is saved to
 * preferences with "flag" set and the activity finishes. State passes between steps through X1's
 * static fields (RECEIVER_NUM, CODE, VERIFIED) and msgCodeVer.
 */
package caltavel.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONObject;

import caltavel.results.R;

import uv.app.config.CustomPD;
import uv.app.config.X1;

public class Screen2Fragment extends Fragment implements View.OnClickListener {
    EditText etCode, etPhone;
    ImageView imvProfPic;
    Button btCont, btET;
    TextView tvETSkip, tvEzSkip;
    String strCode, strNumber;

    /**
     * The server message from the send step, shown above the code field in openCodeDialog.
     */
    String msgCodeVer = "";
    private final String SEND_SMS = "https://results-api.example/apiservice/sms_send.php";
    private final String SMS_VERIFIED_URL = "https://results-api.example/apiservice/binary_sms_verified.php";

    View view;
    /**
     * Set by getCountryZipCode to the uppercased SIM country ISO code.
     */
    String CountryID = "", locale;

    String webUrl;
    FragmentManager fm;
    Context mContext;
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_screen2, null);
        fm = getActivity().getSupportFragmentManager();

        etCode = (EditText) view.findViewById(R.id.etcode12);
        etPhone = (EditText) view.findViewById(R.id.etNumber);

        btCont = (Button) view.findViewById(R.id.btCOntinue);
        btCont.setOnClickListener(this);

        mContext = getActivity();

        // The prefill is empty when the SIM country is not listed in the CountryCodes array.
        etCode.setText(getCountryZipCode());
        return view;
    }

    /**
     * Each entry of R.array.CountryCodes is read as "dialCode,ISO"; the first entry whose trimmed
     * ISO part equals the SIM country wins. An entry without a comma would throw on codeAndIso[1].
     */
    String getCountryZipCode() {
        String CountryZipCode = "";
        TelephonyManager manager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        CountryID = manager.getSimCountryIso().toUpperCase();
        String[] countryCodes = this.getResources().getStringArray(R.array.CountryCodes);
        for (int i = 0; i < countryCodes.length; i++) {
            String[] codeAndIso = countryCodes[i].split(",");
            if (codeAndIso[1].trim().equals(CountryID.trim())) {
                CountryZipCode = codeAndIso[0];
                break;
            }
        }
        return CountryZipCode;
    }

    @Override
    public void onClick(View v) {
        if (v == btCont) {
            strCode = etCode.getText().toString().trim();
            strNumber = etPhone.getText().toString().trim();

            // Code 44 gets an early check that the number as typed has at least 10 characters,
            // counting any leading zero.
            if (strCode.equals("44") && strNumber.length() < 10) {
                showDialogMsg("Invalid Phone Number length");
            } else {
                // If either field is empty, nothing happens and no message is shown.
                if (!strCode.equals("") && !strNumber.equals("")) {
                    // drop the leading trunk zero
                    if (strNumber.startsWith("0")) strNumber = strNumber.substring(1);
                    X1.RECEIVER_NUM = strCode + strNumber;

                    // The combined code and number must be 11 to 15 characters; for example, "44"
                    // plus "0123456789" becomes "44123456789", which has 11 characters and passes.
                    if (X1.RECEIVER_NUM.length() >= 11 && X1.RECEIVER_NUM.length() <= 15)
                        confirmNumberDialog("                 " + X1.RECEIVER_NUM + "\n  \n An SMS with your access code will be sent to the number. \n");
                    else
                        showDialogMsg("Invalid Phone Number length");
                }
            }
        }
    }

    /**
     * Only "Ok" starts the SMS request; "Edit" just closes the dialog so the fields can be
     * changed.
     */
    void confirmNumberDialog(String msg) {
        AlertDialog.Builder ab = new AlertDialog.Builder(mContext);
        ab.setTitle("Is This Your Correct Number?");
        ab.setMessage(msg);
        ab.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                di.dismiss();
                new SendSMS().execute();
            }
        });
        ab.setNegativeButton("Edit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        ab.show();
    }

    void showDialogMsg(String msg) {
        AlertDialog.Builder ab = new AlertDialog.Builder(mContext);
        ab.setTitle("SMS");
        ab.setMessage(msg);
        ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                di.dismiss();
            }
        });

        ab.show();
    }

    /**
     * Posts the uid and receiver number. The reply id selects the next step: -1 shows the server
     * message; 1 and 2 open the code dialog, and 2 also stores a code from the server. Other ids
     * do nothing.
     */
    class SendSMS extends AsyncTask<String, String, String> {
        CustomPD pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new CustomPD(mContext);
            pd.show();
        }

        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        @Override
        protected String doInBackground(String... params) {
            // An empty result is returned when the post throws; new JSONObject("") then fails, so
            // the catch below shows the slow-connection dialog.
            String result = "";
            try {
                HashMap<String, String> hm = new HashMap<String, String>();

                hm.put("uid", String.valueOf(X1.UID));
                hm.put(X1.KEY_RECEIVER, X1.RECEIVER_NUM);
                result = X1.performPostCall(SEND_SMS, hm);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pd.dismiss();
            Log.d("tag", "RESULT" + result);
            if (result != null) {
                try {
                    JSONObject json = new JSONObject(result);
                    int id = json.getInt("id");
                    String msg = json.getString("message");
                    if (id == -1) {
                        showDialogMsg(msg);
                    }
                    if (id == 2) {
                        // This stored code only lasts until the user submits the dialog, because
                        // Submit overwrites X1.CODE with the typed value.
                        X1.CODE = json.getString("code");
                        msgCodeVer = msg;
                        openCodeDialog();
                    }
                    if (id == 1) {
                        msgCodeVer = msg;
                        openCodeDialog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showDialogMsg("Your Internet connection is slow . Please check & retry again");
                }
            }
        }
    }

    /**
     * Builds a non-cancelable dialog pinned to the bottom of the screen, without dimming behind
     * it. The only ways out are Dismiss, which abandons verification, and Submit.
     */
    void openCodeDialog() {
        LayoutInflater factory = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = factory.inflate(R.layout.frag_dialog_smscode, null);

        final EditText etCode = (EditText) view.findViewById(R.id.etSmsCode);
        final TextView tvMsg = (TextView) view.findViewById(R.id.tvCodeMsg);
        final Button btSubmit = (Button) view.findViewById(R.id.btSubmit);
        final Button btDismiss = (Button) view.findViewById(R.id.btDimiss);

        final AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
        alertDialog.setView(view);
        alertDialog.setTitle(null);
        alertDialog.setCancelable(false);

        final Window window = alertDialog.getWindow();

        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.BOTTOM;
        // Clearing FLAG_DIM_BEHIND leaves the screen behind the dialog undimmed.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);

        tvMsg.setText(msgCodeVer);

        btDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        btSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the server checks the code
                X1.CODE = etCode.getText().toString().trim();
                alertDialog.dismiss();
                // VERIFIED is set optimistically before the request and reset to 0 if the server
                // answers with id -1.
                X1.VERIFIED = 1;
                new SmsVerifyTask().execute();
            }
        });
        alertDialog.show();
    }

    /**
     * Posts the uid, number, typed code and verified flag. An id of -1 reopens the code dialog and
     * shows the error. Any other id saves the profile when VERIFIED is 1 and finishes the host
     * activity.
     */
    class SmsVerifyTask extends AsyncTask<String, String, String> {
        CustomPD pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new CustomPD(mContext);
            pd.show();
        }

        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        @Override
        protected String doInBackground(String... params) {
            String result = "";
            try {
                HashMap<String, String> hm = new HashMap<String, String>();

                hm.put("uid", String.valueOf(X1.UID));
                hm.put(X1.KEY_PHONE, X1.RECEIVER_NUM);
                hm.put(X1.KEY_CODE, X1.CODE);
                hm.put(X1.KEY_VERIFIED, String.valueOf(X1.VERIFIED));
                result = X1.performPostCall(SMS_VERIFIED_URL, hm);

            } catch (Exception e) {
                // Dialogs can only be shown on the UI thread, so the failure message is posted
                // there; an empty string is still returned, and the JSON parse in onPostExecute
                // then fails quietly.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDialogMsg("Your Internet connection is slow . Please check & retry again");
                    }
                });
            }
            return result;
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.d("tag", "RESULT" + result);
            pd.dismiss();
            if (result != null) {
                try {
                    JSONObject json = new JSONObject(result);
                    String msg = json.getString("message");
                    if (json.getInt("id") == -1) {
                        X1.VERIFIED = 0;
                        openCodeDialog();
                        // The error message is shown after the code dialog, so the user sees it
                        // first.
                        showDialogMsg(msg);
                        return;
                    }
                    if (X1.VERIFIED == 1) savePref();
                    getActivity().finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writing "flag" = 1 here is what makes PromoListFrag reload uid, country and names from this
     * file. commit writes synchronously, so the values are stored before the activity finishes.
     */
    private void savePref() {
        SharedPreferences sharedPref = getActivity().getSharedPreferences("LCONGNTER_PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(X1.KEY_FNAME, X1.FNAME);
        editor.putString(X1.KEY_LNAME, X1.LNAME);
        editor.putString(X1.KEY_EMAIL, X1.EMAIL);

        editor.putInt(X1.KEY_VERIFIED, X1.VERIFIED);
        editor.putInt("flag", 1);
        editor.putInt("uid", X1.UID);
        editor.commit();
    }
}
