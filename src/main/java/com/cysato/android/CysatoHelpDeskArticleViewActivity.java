/*
 * Hosts an article view in an activity and picks what to show from the launch intent's extras,
 * with an optional chat menu item. onCreate builds the view, registers the activity as both its
 * listeners, and shows inline HTML, loads by article id or loads by article URL, finishing when
 * none applies. When an operator check is requested, the chat item starts hidden, a status checker
 * runs on a new thread, and onOperatorStatus stores the result in hasChecked and operatorOnline
 * for the next menu build. openChat starts either a caller-supplied intent or a chat activity
 * carrying the app id and a context.
 */
package com.cysato.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.cysato.android.binary.ChatIcon;

/**
 * This class is the Activity required to display the keyed HelpDesk article.
 * You need to add this activity to your AndroidManifest.xml like so:
 * <pre>&lt;activity android:name=&quot;com.cysato.android.CysatoHelpDeskArticleViewActivity&quot;
 *           android:screenOrientation=&quot;unspecified&quot;
 *           android:configChanges=&quot;keyboard|keyboardHidden|orientation&quot;/&gt;
 * </pre>
 *
 */
public class CysatoHelpDeskArticleViewActivity extends Activity implements CysatoHelpDeskArticleView.ErrorListener, CysatoHelpDeskArticleView.LoadListener {

    /**
     * Intent extra keys. KEY_CONTEXT is only written, into the chat intent built by openChat; the
     * others are read from this activity's launch intent.
     */
    public static final String KEY_APPID = "com.cysato.android.KEY_APPID";
    public static final String KEY_ARTICLEID = "com.cysato.android.KEY_ARTICLEID";
    public static final String KEY_ARTICLEURL = "com.cysato.android.KEY_ARTICLEURL";
    public static final String KEY_TITLE = "com.cysato.android.KEY_TITLE";
    public static final String KEY_CONTEXT = "com.cysato.android.KEY_CONTEXT";
    public static final String KEY_DISABLE_CHAT = "com.cysato.android.KEY_DISABLE_CHAT";
    public static final String KEY_CHECK_FOR_OPERATOR = "com.cysato.android.KEY_CHECK_FOR_OPERATOR";
    public static final String KEY_CHAT_LABEL = "com.cysato.android.KEY_CHAT_LABEL";
    public static final String KEY_CHAT_ICON = "com.cysato.android.KEY_CHAT_ICON";

    private static final int MENU_CHAT = 0x02;

    private CysatoHelpDeskArticleView articleView;
    /**
     * Stays null while chat is disabled or before the menu is first built; onOperatorStatus then
     * skips the UI update.
     */
    private MenuItem chatItem; // once we have a menu, we can change it up...
    private boolean hasActionBar; // set to true if we have an action bar

    /**
     * Until hasChecked is set, every menu build hides the chat item and starts a check. After that
     * the item follows operatorOnline, whose starting value of true is never read before then.
     */
    private boolean hasChecked, operatorOnline;

    private void checkForOperator() {
        Intent intent = getIntent();
        // Only onOperatorStatus affects the menu. Errors are dropped, so a check that reports only
        // an error leaves the item hidden.
        CysatoOperatorStatus checker = new CysatoOperatorStatus(intent.getStringExtra(CysatoHelpDeskArticleViewActivity.KEY_APPID),
                                                                new CysatoOperatorStatus.CysatoOperatorStatusListener() {
                                                                    public void onOperatorStatus(boolean operatorOnline) {
                                                                        CysatoHelpDeskArticleViewActivity.this.onOperatorStatus(operatorOnline);
                                                                    }
                                                                    public void onError(String message, Exception ex) {} // do nothing
																});
        new Thread(checker).start();
    }

    /**
     * Called when the activity is first created. This is where you should do all
     * of your normal static set up: load resources, create views, etc.
     *
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        articleView = new CysatoHelpDeskArticleView(this);
        setContentView(articleView);
        articleView.setErrorListener(this);
        articleView.setLoadListener(this);

        hasActionBar = false; hasChecked = false; operatorOnline = true;
        Intent intent = getIntent();
        // Precedence: inline HTML wins, then article id, then article URL. An intent carrying
        // KEY_APPID, KEY_ARTICLEID and KEY_ARTICLEURL loads by id.
        if (intent.hasExtra(Intent.EXTRA_STREAM) && intent.hasExtra("baseurl")) {
            articleView.show(intent.getStringExtra("baseurl"), intent.getStringExtra(Intent.EXTRA_STREAM));
        } else if (intent.hasExtra(KEY_APPID) && intent.hasExtra(KEY_ARTICLEID)) {
            articleView.load(intent.getStringExtra(KEY_APPID), intent.getStringExtra(KEY_ARTICLEID));
        } else if (intent.hasExtra(KEY_APPID) && intent.hasExtra(KEY_ARTICLEURL)) {
            articleView.loadURL(intent.getStringExtra(KEY_APPID), intent.getStringExtra(KEY_ARTICLEURL));
        } else {
            // finish() does not return early, so the title and action bar setup below still run.
            this.finish();
        }
        if (intent.hasExtra(KEY_TITLE)) {
            setTitle(intent.getStringExtra(KEY_TITLE));
        }
        try {
            // Reflection probe. A NoSuchMethodException on platforms without getActionBar is
            // swallowed and leaves hasActionBar false.
            Activity.class.getMethod("getActionBar");
            hasActionBar = true;
        } catch (Exception e) { } // ignore because really, we are looking for the method existence
        if (hasActionBar) ActionBarCompat.activateHome(this);
    }

    /**
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Intent intent = getIntent();
        if (intent.hasExtra(KEY_DISABLE_CHAT)) {
            // With chat disabled no item is added, so chatItem stays null and operator results
            // never reach the menu.
            return super.onCreateOptionsMenu(menu);
        }
        super.onCreateOptionsMenu(menu);
        // String.valueOf turns a label extra present with a null value into the text "null".
        chatItem = menu.add(0, MENU_CHAT, 0, intent.hasExtra(KEY_CHAT_LABEL) ? String.valueOf(intent.getStringExtra(KEY_CHAT_LABEL)) : "Chat");
        if (intent.hasExtra(KEY_CHAT_ICON)) {
            // The extra is a drawable resource id. A missing int value falls back to 0.
            chatItem.setIcon(intent.getIntExtra(KEY_CHAT_ICON, 0));
        } else
            chatItem.setIcon(ChatIcon.getBitmapDrawable());
		if (hasActionBar) ActionBarCompat.addToActionBar(this, chatItem);
        if (intent.hasExtra(KEY_CHECK_FOR_OPERATOR)) {
            if (!hasChecked) {
                // Hidden until the operator status arrives.
                chatItem.setVisible(false);
                checkForOperator();
            } else
                chatItem.setVisible(operatorOnline);
        }
        return true;
    }
    /**
     * <p>Shows the loaded article's title.</p>
     *
     * @param title the article's title
     */

    public void onLoadSucceeded(final String title, boolean local) {
        setTitle(title);
    }

    public void onLoadRequestFailed() { }

    /**
     * Called on the checker's background thread, so the menu rebuild is posted to the UI thread.
     * Without an action bar (a platform without invalidateOptionsMenu) the item is set in place.
     */
    void onOperatorStatus(boolean status) {
        hasChecked = true;
        operatorOnline = status;
        // If the menu has not been built yet, the stored values take effect when
        // onCreateOptionsMenu runs with hasChecked true.
        if (chatItem != null) {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    if (hasActionBar) CysatoHelpDeskArticleViewActivity.this.invalidateOptionsMenu();
                    else chatItem.setVisible(operatorOnline);
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
            case MENU_CHAT:
                openChat();
                break;
            default:
                // The home item closes the activity only when an action bar exists. Every other
                // unknown item goes to the superclass.
                if (hasActionBar && ActionBarCompat.isHome(item.getItemId())) {
                    finish();
                    break;
                }
                // fall out
                retval = super.onOptionsItemSelected(item);
        }
        return retval;
    }

    void openChat() {
        Intent intent = getIntent();
        if (intent.hasExtra(Intent.EXTRA_INTENT)) {
            // A caller-supplied intent replaces the built-in chat screen entirely, and no app id
            // or context is added to it.
            this.startActivity((Intent)intent.getParcelableExtra(Intent.EXTRA_INTENT));
        } else {
            Intent chatIntent = new Intent(this, CysatoCore.class);
            chatIntent.putExtra(KEY_APPID, intent.getStringExtra(KEY_APPID));
            // The article URL is preferred as chat context over EXTRA_UID. With neither, the chat
            // intent carries only the app id.
            if (intent.hasExtra(KEY_ARTICLEURL)) {
                chatIntent.putExtra(KEY_CONTEXT, intent.getStringExtra(KEY_ARTICLEURL));
            } else if (intent.hasExtra(Intent.EXTRA_UID)) {
                chatIntent.putExtra(KEY_CONTEXT, intent.getStringExtra(Intent.EXTRA_UID));
            }
            this.startActivity(chatIntent);
        }
    }
}
