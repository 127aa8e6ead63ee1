package caltavel.results;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import caltavel.fragments.DrawFragment;
import caltavel.fragments.NotifListFrag;
import caltavel.fragments.PromoListFrag;
import caltavel.fragments.Screen2Fragment;

import uv.app.config.DBHelper;
import uv.app.config.LotterPagerAdapter;
import uv.app.config.RecordsAdapter;

/**
 * The main screen: the lottery tiles in a ViewPager and the notification icon. Started with a
 * "screen" extra (the id of imvNotif or of a menu item) it shows that screen in place of the pager,
 * so that the screen's own finish() brings the user back to the main screen.
 */
public class LotterActivity extends AppCompatActivity implements View.OnClickListener {

    int screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lotter);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        screen = getIntent().getIntExtra("screen", 0);
        findViewById(R.id.imvNotif).setVisibility(screen == 0 ? View.VISIBLE : View.GONE);
        if (screen == 0) {
            ((ViewPager) findViewById(R.id.pager)).setAdapter(new LotterPagerAdapter(getSupportFragmentManager()));
            findViewById(R.id.imvNotif).setOnClickListener(this);
        } else if (screen == R.id.action_records) {
            ListView lvRecords = new ListView(this);
            lvRecords.setAdapter(new RecordsAdapter(this, DBHelper.newInstance(this).getRecords()));
            ((ViewGroup) findViewById(R.id.screen)).addView(lvRecords);
        } else if (savedInstanceState == null) {
            Fragment frag = screen == R.id.imvNotif ? NotifListFrag.newInstance("Notifications")
                    : screen == R.id.action_promo ? PromoListFrag.newInstance("Promotions")
                    : screen == R.id.action_phone ? new Screen2Fragment() : DrawFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.screen, frag).commit();
        }
    }

    @Override
    public void onClick(View v) {
        startActivity(new Intent(this, LotterActivity.class).putExtra("screen", R.id.imvNotif));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_lotter, menu);
        // Only the main screen has the menu, so that one main screen is open at a time.
        return screen == 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        startActivity(new Intent(this, LotterActivity.class).putExtra("screen", item.getItemId()));
        // DrawFragment starts a new main screen when it ends, so this one closes now.
        if (item.getItemId() == R.id.action_draw) finish();
        return true;
    }
}
