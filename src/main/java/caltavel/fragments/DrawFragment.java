/*
 * Shows the user's first name and a countdown from 7:59, then replaces the host activity with
 * LotterActivity when it runs out. A Timer thread fires TickTask every 500 ms, and the task only
 * posts message 0 to a Handler. The Handler's callback does all time math and view updates on the
 * thread that created it. startTime is set once in timer(), so stopping and restarting the
 * fragment pauses ticking but not the elapsed time.
 */
package caltavel.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import caltavel.results.LotterActivity;
import caltavel.results.R;

import uv.app.config.X1;

public class DrawFragment extends Fragment implements View.OnClickListener{

    View view;
    TextView tvName;
    TextView tvTimer;
    ImageView imvCross;
    Button btlottClaim;
    Timer timer;
    /**
     * Wall-clock millis when the countdown began; every tick measures elapsed time from here, and
     * onStart does not reset it.
     */
    long startTime;
    Handler handler;
    /**
     * The display starts at MAX_MIN:MAX_SEC, and the countdown ends once elapsed time reaches
     * MAX_MIN minutes plus MAX_SEC seconds (479 s).
     */
    int MAX_MIN = 7;
    int MAX_SEC = 59;

    public static DrawFragment newInstance() {
            return new DrawFragment();
            }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_draw, container, false);
        registerViews();
        return view;
    }

    private void registerViews() {
        imvCross = (ImageView) view.findViewById(R.id.imvLottCross);
        btlottClaim = (Button) view.findViewById(R.id.btlottClaim);
        tvName = (TextView) view.findViewById(R.id.tvLottName);
        tvTimer = (TextView) view.findViewById(R.id.tvLottTimer);
        // X1.FNAME is a shared static; when it is unset a fixed greeting is shown instead.
        if (X1.FNAME == null){
            tvName.setText("WELCOME");
        }
        else {
            tvName.setText(X1.FNAME);
        }
        imvCross.setOnClickListener(this);
        btlottClaim.setOnClickListener(this);
        // Starting the timer here leaves timer non-null by the first onStart, so onStart does not
        // schedule a second TickTask.
        timer();
    }

    @Override
    public void onClick(View v) {
        if (v == btlottClaim) startWeb();

        // Leaving through the cross opens LotterActivity and finishes the host, so Back does not
        // return to this screen.
        if (v == imvCross){
            startActivity(new Intent(getActivity(), LotterActivity.class));
            getActivity().finish();
        }
    }

    public void startWeb (){
        Intent intent = new Intent("android.intent.action.VIEW",
                Uri.parse("https://goo.gl/KOdPeI"));
        startActivity(intent);
    }


    void  timer (){
        timer = new Timer();
        startTime = System.currentTimeMillis();
        // No Looper is passed, so the Handler binds to the calling thread's looper; since this
        // runs from onCreateView, ticks are handled on the UI thread where tvTimer may be changed.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Example: 125 s elapsed gives minutes 2 and seconds 5, so T_MIN is 5 and T_SEC is
                // 54, shown as "TIME LEFT : 05: 54".
                int seconds = (int) ((System.currentTimeMillis() - startTime) / 1000);
                int minutes = seconds / 60;
                seconds %= 60;
                int T_MIN = MAX_MIN - minutes;
                int T_SEC = MAX_SEC - seconds;
                // Expires at 7 min 59 s elapsed; the minutes > MAX_MIN case also catches a tick
                // that arrives well past that point, such as after a long stop.
                if (minutes > MAX_MIN || minutes == MAX_MIN && seconds >= MAX_SEC){
                    timer.cancel();
                    // Drops ticks already queued behind this one, so the callback does not run
                    // again after the activity switch.
                    handler.removeMessages(0);
                    startActivity(new Intent(getActivity(), LotterActivity.class));
                    getActivity().finish();
                } else
                tvTimer.setText("TIME LEFT : " + String.format("%02d: %02d" ,T_MIN, T_SEC));
                return true;
            }
        });
        timer.schedule(new TickTask(), 0, 500);// start timer
    }

    @Override
    public void onStart(){
        super.onStart();
        if (timer == null) { // back from onStop: tick again
            timer = new Timer();
            timer.schedule(new TickTask(), 0, 500);
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        // A cancelled Timer cannot be scheduled again, so it is nulled here and onStart builds a
        // new one; the null check is how onStart tells a restart from the first start.
        timer.cancel(); //stop timer
        timer.purge();
        timer = null;
        // Drops pending ticks so none update views while the fragment is stopped.
        handler.removeMessages(0);
    }

    /**
     * Runs on the Timer's background thread, so it only signals the Handler instead of touching
     * views.
     */
    class TickTask extends TimerTask {
        @Override
        public void run() {
            handler.sendEmptyMessage(0);
        }
    }
}
