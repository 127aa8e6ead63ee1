/*
 * Shows one notification's content, or forwards it to a web screen. The NotifBean either arrives
 * serialized under the "bean" extra, as the list adapters send it, or is built from separate
 * string extras; in that second case the shared badge count is reset and the launcher badge
 * cleared first. A banner flag of "1" or "2" passes the link as "url" to WebViewActivity or
 * PromoWebActivity and closes this screen. Any other flag shows the title, two messages and an
 * underlined link that opens through ACTION_VIEW.
 */
package caltavel.results;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import uv.app.config.BadgeUtils;
import uv.app.config.NotifBean;
import uv.app.config.X1;

public class  ViewNotifActivity extends AppCompatActivity {

   /**
    * These are looked up only on the text-display path, so they stay null when the activity
    * forwards to a web screen.
    */
   TextView tvLink,tvTitle,tvMsg1,tvMsg2;
    NotifBean bean;
    /**
     * Kept for the click listener, where this would refer to the listener rather than the
     * activity.
     */
    Context mContext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_notif);

        mContext = this;

        // LotterNotifAdapter and NotifAdapter put a serialized NotifBean under this key.
        if(getIntent().hasExtra("bean")){
             Log.d("tag12", " bean is in intent");
             bean= (NotifBean) getIntent().getSerializableExtra("bean");
         }
        else
        {
            // The shared counter is zeroed before the badge itself is cleared, so both end up
            // showing an empty badge.
            X1.badge_count = 0;
            try
            {
                // Any exception thrown while clearing the badge is swallowed, so the content still
                // loads.
                BadgeUtils.clearBadge(getApplicationContext());
            }
            catch(Exception e)
            {}

            bean= new NotifBean();
            Log.d("tag12", " bean is not in intent "+getIntent().getStringExtra("title")+ " "+getIntent().getStringExtra("msg2"));

            bean.setTitle(getIntent().getStringExtra("title"));
            bean.setDate(getIntent().getStringExtra("date"));
            // The "banner" extra becomes the flag that picks the branch below.
            bean.setIsBan(getIntent().getStringExtra("banner"));
            bean.setLink(getIntent().getStringExtra("link"));
            bean.setMsg1(getIntent().getStringExtra("msg1"));
            bean.setMsg2(getIntent().getStringExtra("msg2"));
        }

        if(bean!=null)
        {
            // The comparison is on exact strings, so a value such as " 1" does not match and falls
            // through to the text display.
            if(bean.getIsBan().equals("1"))
            {
                Intent i = new Intent(this,WebViewActivity.class);
                i.putExtra("url",bean.getLink());
                startActivity(i);
                // Finishing here takes this screen off the back stack, so Back from the web screen
                // returns to whatever was open before.
                finish();
            }
            else if(bean.getIsBan().equals("2"))
            {
                Intent i = new Intent(this,PromoWebActivity.class);
                i.putExtra("url",bean.getLink());
                startActivity(i);
                finish();
            }
            else {
                tvLink = (TextView) findViewById(R.id.tvViewLink);
                tvTitle = (TextView) findViewById(R.id.tvViewTitle);
                tvMsg1 = (TextView) findViewById(R.id.tvViewMsg1);
                tvMsg2 = (TextView) findViewById(R.id.tvViewMsg2);

                tvTitle.setText(bean.getTitle());
                tvMsg1.setText(bean.getMsg1());
                tvMsg2.setText(bean.getMsg2());
                final String link = bean.getLink();
                // Wrapping the link in u tags underlines it. The link text is parsed as HTML as
                // well, so any markup characters in it are interpreted rather than shown.
                tvLink.setText(Html.fromHtml("<u>" + link + "</u>"));
                tvLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(link));
                        mContext.startActivity(i);

                        // Closing after the viewer starts means returning from it skips this
                        // screen.
                        finish();
                    }
                });
            }
        }
    }

    /**
     * Returning false keeps the options menu from being shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
