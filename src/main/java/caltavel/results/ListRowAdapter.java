/*
 * Builds a ListView row for each line of the randoms table, one equal-width cell per number. A new
 * row is built on every call and choiceView is not reused. Each inner array holds the white
 * numbers first and then the red ones, so its length must be at least white + red.
 */
package caltavel.results;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row a line of randoms: the white numbers first (dark on white), then the red ones (white on red).
 */
public class ListRowAdapter extends BaseAdapter {

    Context mContext;
    int[][] randoms;
    int white, red;

    public ListRowAdapter(Context mContext, int[][] randoms, int white, int red) {
        this.mContext = mContext;
        this.randoms = randoms;
        this.white = white;
        this.red = red;
    }

    @Override
    public int getCount() {
        return randoms.length;
    }

    @Override
    public Object getItem(int index) {
        return randoms[index];
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View choiceView, ViewGroup parent) {
        LinearLayout row = new LinearLayout(mContext);
        // Cell height is 40 density-independent pixels turned into physical pixels: on a screen of
        // density 2.0 it is (int) 80.0 = 80.
        int size = (int) (40 * mContext.getResources().getDisplayMetrics().density);
        for (int k = 0; k < white + red; k++) {
            TextView tvBall = new TextView(mContext);
            tvBall.setText(String.valueOf(randoms[pos][k]));
            tvBall.setGravity(Gravity.CENTER);
            tvBall.setTextColor(k < white ? Color.BLACK : Color.WHITE);
            tvBall.setBackgroundColor(k < white ? Color.WHITE : Color.RED);
            // Width 0 with weight 1 splits the row width equally among all white + red cells; the
            // 4-pixel margins are raw pixels, not scaled by density.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, size, 1);
            lp.setMargins(4, 4, 4, 4);
            row.addView(tvBall, lp);
        }
        return row;
    }
}
