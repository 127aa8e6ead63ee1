/*
 * Runs a chat screen as a list activity. It builds its window in code or inflates one the caller
 * names, then creates or takes over a remote connection whose Host callbacks only post codes to
 * msgHandler, so all view changes happen on the thread that created the handler. Message rows come
 * from a Cursor queried on dbExec and handed back through MSG_NEW_CURSOR to MessagesAdapter, which
 * draws text, image and audio rows and turns its row buttons into commands. Pictures and voice
 * messages are picked through dialogs and activity results. One MediaPlayer and one MediaRecorder
 * are shared by the rows and the recorder dialog, and they carry over a configuration change
 * through Retain.
 */
package com.cysato.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.cysato.android.CysatoRemoteConnection.CysatoTransferMonitor;
import com.cysato.android.binary.Attachment;
import com.cysato.android.binary.AudioIcon;
import com.cysato.android.binary.Disconnected;
import com.cysato.android.binary.Offline;
import com.cysato.android.binary.Online;
import com.cysato.android.binary.RecordIcon;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The activity is its own click listener for the send and attachment buttons, and it implements
 * loader callbacks keyed by LOADER_ID, though rows normally arrive through createQuery and
 * updateCursor.
 */
public class CysatoCore extends ListActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

  private static final String TAG = "com.cysato.android.CysatoCore";
  public static final String VERSION = "2.5.0";

  /**
   * Request codes travel inside MenuOption.returnCode to startActivityForResult; onActivityResult
   * matches the capture and content codes.
   */
  private static final int REQUEST_IMAGE_CAPTURE = 1;
  private static final int REQUEST_IMAGE_CONTENT = 2;
  private static final int REQUEST_RECORD_SOUND = 3;
  
  /**
   * Set through setResult by processChatMessage the first time a chat message arrives, so the
   * calling activity can tell whether anything came in while the screen was open.
   */
  public static final int RESULT_MESSAGES_RECEIVED = Activity.RESULT_FIRST_USER;
  
  /**
   * Intent extra names read mostly in onCreate; the caller sets them on the launching Intent to
   * configure this screen and the user data sent through the Host.
   */
  public static final String KEY_APPID = "com.cysato.android.KEY_APPID";
  public static final String KEY_USERID = "com.cysato.android.KEY_DEVICEID";
  public static final String KEY_DEVICEID = "com.cysato.android.KEY_DEVICEID";
  public static final String KEY_NAME = "com.cysato.android.KEY_NAME";
  public static final String KEY_EMAIL = "com.cysato.android.KEY_EMAIL";
  public static final String KEY_PHONE = "com.cysato.android.KEY_PHONE";
  public static final String KEY_LATITUDE = "com.cysato.android.KEY_LATITUDE";
  public static final String KEY_LONGITUDE = "com.cysato.android.KEY_LONGITUDE";
  public static final String KEY_GEOLOCATION = "com.cysato.android.KEY_GEOLOCATION";
  public static final String KEY_LOCATION = "com.cysato.android.KEY_LOCATION";
  public static final String KEY_CONTEXT = "com.cysato.android.KEY_CONTEXT";
  public static final String KEY_CUSTOM_DATA = "com.cysato.android.KEY_CUSTOM_DATA";
  public static final String KEY_GROUP = "com.cysato.android.KEY_GROUP";
  public static final String KEY_TAGS = "com.cysato.android.KEY_TAGS";
  public static final String KEY_USERTAGS = "com.cysato.android.KEY_USERTAGS";
  public static final String KEY_WINDOW_LAYOUT = "com.cysato.android.KEY_WINDOW_LAYOUT";
  public static final String KEY_MESSAGE_LAYOUT = "com.cysato.android.KEY_MESSAGE_LAYOUT";
  /**
   * When this extra is absent, onCreate falls back to the process-wide gcmId set through setGCMID,
   * and adds nothing if that is null too.
   */
  public static final String KEY_GCM_TOKEN = "com.cysato.android.KEY_PUSH_TOKEN";
  /**
   * Takes SHOW_TIMESTAMPS_ALWAYS or SHOW_TIMESTAMPS_NEVER; any other value leaves both flags
   * false, so MessagesAdapter uses its adaptive timestamp rules.
   */
  public static final String KEY_SHOW_TIMESTAMPS = "com.cysato.android.KEY_SHOW_TIMESTAMPS";

  public static final String SHOW_TIMESTAMPS_ALWAYS = "ALWAYS";
  public static final String SHOW_TIMESTAMPS_NEVER = "NEVER";

  public static final String KEY_HOSTENV = "com.cysato.android.KEY_HOSTENV";
  public static final String KEY_TITLE = "com.cysato.android.KEY_TITLE";
  public static final String KEY_PERMISSION = "com.cysato.android.KEY_PERMISSION";
  /**
   * Only presence counts: the input bar is hidden and the attachment button stays hidden. Combined
   * with KEY_PEER, onCreate calls finish().
   */
  public static final String KEY_FEED_MODE = "com.cysato.android.KEY_RECEIVE_ONLY";
  /**
   * Switches to peer mode: messages come from loadPeerMessages, and the status icon follows that
   * peer's online and offline callbacks instead of the operator's. KEY_NAME must also be given, or
   * finish() is called.
   */
  public static final String KEY_PEER = "com.cysato.android.KEY_PEER";
  public static final String KEY_PEER_PERMISSION = "com.cysato.android.KEY_PEER_PERMISSION";

  /**
   * Override the default banner texts shown when the operator goes away or comes back; server
   * defaults read in onReady can override them again.
   */
  public static final String KEY_AWAY_NOTICE = "com.cysato.android.KEY_NOTICE_AWAY";
  public static final String KEY_PRESENT_NOTICE = "com.cysato.android.KEY_NOTICE_PRESENT";

  /**
   * Each takes a drawable resource id that replaces the matching built-in bitmap in
   * buildDrawables.
   */
  public static final String KEY_DISCONNECTED_DRAWABLE = "com.cysato.android.KEY_DISCONNECTED_DRAWABLE";
  public static final String KEY_ATTACHMENT_DRAWABLE = "com.cysato.android.KEY_ATTACHMENT_DRAWABLE";
  public static final String KEY_ATTACHMENT_LABEL = "com.cysato.android.KEY_ATTACHMENT_LABEL";
  public static final String KEY_ONLINE_DRAWABLE = "com.cysato.android.KEY_ONLINE_DRAWABLE";
  public static final String KEY_OFFLINE_DRAWABLE = "com.cysato.android.KEY_OFFLINE_DRAWABLE";
  public static final String KEY_AUDIO_DRAWABLE = "com.cysato.android.KEY_AUDIO_DRAWABLE";
  public static final String KEY_RECORD_DRAWABLE = "com.cysato.android.KEY_RECORD_DRAWABLE";

  /**
   * The two disable flags are read as booleans with a false default in setupMessageOptions;
   * KEY_HIDE_AVAILABILITY and KEY_INPUT_FOCUS are only tested with hasExtra, so any value turns
   * them on.
   */
  public static final String KEY_DISABLE_SEND_PICTURE = "com.cysato.android.KEY_DISABLE_SEND_PICTURE";
  public static final String KEY_DISABLE_SEND_AUDIO = "com.cysato.android.KEY_DISABLE_SEND_AUDIO";
  public static final String KEY_HIDE_AVAILABILITY = "com.cysato.android.KEY_HIDE_AVAILABILITY";
  public static final String KEY_INPUT_FOCUS = "com.cysato.android.KEY_INPUT_FOCUS";
  
  /**
   * True when Activity has a public getActionBar method, found by reflection in onCreate; it
   * decides between ActionBarCompat and the title bar built by addTopBar.
   */
  private boolean hasActionBar;

  /**
   * View references either built by buildLayout and addTopBar or looked up by name in a custom
   * window layout; title bar views can be null with an action bar or when a custom layout lacks
   * their ids, hence the null checks around them.
   */
  private RelativeLayout root;
  private RelativeLayout titleBar;
  private RelativeLayout inputBar;
  private View separator1;
  private Button send;
  private EditText input;
  private TextView title;
  private TextView messaging;
  private ImageView statusicon;
  private ImageButton getContent;
  private ListView list;
  /**
   * Guards setResult so RESULT_MESSAGES_RECEIVED is set only once per activity.
   */
  private boolean messagesReceived;

  /**
   * Builds the default row view for MessagesAdapter when no KEY_MESSAGE_LAYOUT is given. Child ids
   * come from the id fields, so onCreate must have set CONTENT_ID and the others first. A subclass
   * overriding this must still supply every one of those ids, because getView dereferences all of
   * them except the progress bar.
   */
  protected View buildMessageLayout() {
    RelativeLayout r = new RelativeLayout(this);

    TextView m = new TextView(this);
    m.setId(CONTENT_ID);
    m.setTextColor(text_color);
    m.setTextSize(18f);

    // Content text spans the row at the top, with a 3 pixel gap before the timestamp; margins and
    // paddings here are raw pixels, not density-scaled.
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    lp.setMargins(0, 0, 0, 3);
    r.setPadding(5, 0, 5, 0);
    r.addView(m, lp);
    m.setSingleLine(false);

    // Timestamp line for text rows, placed under the content.
    TextView ts = new TextView(this);
    ts.setId(TIMESTAMP_ID);
    ts.setTextColor(text_color);
    lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    lp.addRule(RelativeLayout.BELOW, CONTENT_ID);
    r.addView(ts, lp);

    // Thumbnail for image and audio rows at the top left; it shares space with the content view
    // because getView hides one set whenever it shows the other.
    ImageView thumb = new ImageView(this);
    thumb.setId(THUMB_ID);
    lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    lp.setMargins(0, 0, 0, 5);
    r.addView(thumb, lp);

    // Hidden by default; getView shows it for pending transfers and scales progress to a maximum
    // of 10000.
    ProgressBar p = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    p.setId(PROGRESS_ID);
    p.setVisibility(View.GONE);
    p.setIndeterminate(false);
    lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.RIGHT_OF, THUMB_ID);
    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    lp.setMargins(10, 5, 10, 0);
    r.addView(p, lp);

    // Timestamp line for media rows, under the thumbnail.
    TextView t = new TextView(this);
    t.setId(THUMB_TIMESTAMP_ID);
    t.setTextColor(text_color);
    lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    lp.addRule(RelativeLayout.BELOW, THUMB_ID);
    r.addView(t, lp);

    // Action button whose label is set by getView; MessagesAdapter.onClick dispatches on that
    // exact label, so it is both text and command.
    Button b = new Button(this);
    b.setId(GO_ID);
    b.setText("View");
    lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.RIGHT_OF, THUMB_ID);
    lp.setMargins(0, 0, 0, 5);
    r.addView(b, lp);

    // Holds the audio duration, or position and duration while that message plays.
    t = new TextView(this);
    t.setId(DETAIL_ID);
    t.setTextColor(text_color);
    lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    lp.addRule(RelativeLayout.RIGHT_OF, GO_ID);
    r.addView(t, lp);

    return r;
  }

  /**
   * Created by updateCursor on the first cursor and null until then, which is why handler cases
   * check it.
   */
  private SimpleCursorAdapter adapter;

  /**
   * Top-level attachment choices as plain labels; stays null when setupMessageOptions finds no
   * usable option, and performSelectMessageOption matches the labels literally.
   */
  private ArrayAdapter<String> messageOptions;
  /**
   * Image and audio choice lists with their adapters, built only when messageOptions is built.
   */
  private ArrayList<MenuOption> imageOptionsList;
  private ArrayAdapter<MenuOption> imageOptions;
  private ArrayList<MenuOption> audioOptionsList;
  private ArrayAdapter<MenuOption> audioOptions;
  private Drawable attachment;
  private Drawable audio_icon;
  private Drawable record_icon;

  /**
   * Screen density from display metrics; icon_size is 48 density-independent pixels converted,
   * e.g. density 2.0 gives 96 pixels.
   */
  private float density;
  private int icon_size;

  /**
   * Required: onCreate finishes the activity at once when the Intent has no KEY_APPID.
   */
  private String appId;
  /**
   * Banner texts set in onCreate; userOnlineNotice and userOfflineNotice are format strings whose
   * single %s receives the HTML-escaped display name.
   */
  private String authFailedNotice;
  private String reconnectFailedNotice;
  private String unavailableNotice;
  private String disabledNotice;
  private String userConnectionErrorNotice;
  private String userOnlineNotice;
  private String userOfflineNotice;
  private String peerConnectNotice;
  private String connectingNotice;
  private String awayNotice;
  private String presentNotice;
  /**
   * Built in onCreate from the Intent extras and handed to the connection through
   * host.getUserData; onReady also copies parts of it into preferences.
   */
  private JSONObject userData;
  /**
   * Name shown before the user's own text messages; defaults to "Me" and can be replaced by the
   * userlabel server setting.
   */
  private String userlabel;
  /**
   * Title for the operator online state, and the optional away title used when the operator goes
   * offline; null away title falls back to titleText.
   */
  private String titleText;
  private String titleAwayText;
  private boolean hideAvailability;

  /**
   * Turned on in onReady when server defaults contain typeahead; the text watcher then sends the
   * trimmed draft as an indicator on every edit.
   */
  private boolean typeahead;
  /**
   * When true, the sliding banner is never shown; reset in onCreate and set from server defaults
   * in onReady.
   */
  private boolean disableAnimations;

  /**
   * Status drawables from buildDrawables, possibly replaced by caller resources.
   */
  private Drawable disconnected;
  private Drawable online;
  private Drawable offline;

  /**
   * State list holding the three status drawables, switched with the STATUS_ state sets.
   */
  private StateListDrawable statusIcon;

  // handle state...
  private boolean stopped;
  /**
   * Set on MSG_CONNECTION_IDLE; the next peer-mode MSG_CONNECT clears it instead of showing the
   * connected banner, so a reconnect after idling is silent.
   */
  private boolean idled;
  /**
   * True while a MSG_RETRY is pending; the text watcher checks it so typing does not start a
   * second connection attempt alongside the scheduled one.
   */
  private boolean retryScheduled;
  /**
   * Set by onRetainNonConfigurationInstance; when true, onDestroy and MSG_ACTIVITY_STOP leave the
   * player and recorder for the next instance.
   */
  private boolean retainInstances;

  /**
   * Derived from KEY_SHOW_TIMESTAMPS; both false means adaptive timestamps.
   */
  private boolean timestampsAlways;
  private boolean timestampsNever;

  /**
   * Peer mode target plus the permission strings the Host hands to the connection; all null in
   * support mode.
   */
  private String peer;
  private String permission;
  private String peerPermission;

  /**
   * Resource ids from the Intent, or -1 to build the window or row in code.
   */
  private int windowLayout;
  private int messageLayout;

  // the connection
  private CysatoRemoteConnection connection;
  /**
   * Single-thread pool that decodes thumbnails; its shutdown state, reached in onDestroy, also
   * stops the handler from scheduling more retries.
   */
  private ExecutorService exec;

  /**
   * Central state machine: Host callbacks, lifecycle methods and timers post codes here, and every
   * view change for connection state happens in these cases. Created in a field initializer, so it
   * runs on the thread that constructs the activity.
   */
  private Handler msgHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MSG_CONNECT: {
          // set the input enabled
          send.setEnabled(true);
          // The attachment button and separator appear only when the connection allows files and
          // the screen is not a feed.
          if (connection.isFileMessagingEnabled() && !getIntent().hasExtra(KEY_FEED_MODE)) {
            if (getContent != null)
              getContent.setVisibility(View.VISIBLE);
            if (separator1 != null)
              separator1.setVisibility(View.VISIBLE);
            if (getContent != null)
              getContent.setEnabled(true);
          }
          if (getIntent().hasExtra(KEY_INPUT_FOCUS)) {
            input.requestFocus();
          }
          // A connect cancels any pending retry, so the 30 second loop ends once connected.
          removeMessages(MSG_RETRY);
          retryScheduled = false;
          // In peer mode the icon starts offline and turns online only when MSG_USER_ONLINE names
          // that peer; in support mode rows are redrawn and the onConnected hook runs.
          if (peer != null) {
            if (statusicon != null)
              statusicon.setImageDrawable(offline);
            if (hasActionBar && !hideAvailability) ActionBarCompat.setStatusIcon(CysatoCore.this, offline);
            if (!idled) {
              if (!disableAnimations && messaging != null) {
                // Banner sequence used throughout: set the color now, then post MSG_SHOW with the
                // notice 100 ms later, which slides the text in and schedules the hide.
                sendEmptyMessageDelayed(MSG_SYNC_DISABLED, 1l);
                messaging.setTextColor(online_color);
                Message m = Message.obtain();
                m.what = MSG_SHOW;
                m.obj = peerConnectNotice;
                sendMessageDelayed(m, 100l);
              }
            } else {
              idled = false;
            }
          } else {
            // Rows are redrawn because getView compares each sender with the connection's device
            // id, which changes how media rows are colored and labeled.
            list.invalidateViews();
            onConnected();
          }
        }
        break;
        // Loss of connection disables input and hides attachments, then starts the retry loop
        // unless the activity is stopped or exec is shut down, both of which mean no reconnect is
        // wanted.
        case MSG_DISCONNECT: {
          // set the input disabled, and start recurring reconnect
          send.setEnabled(false);

          if (connection.isFileMessagingEnabled() && !getIntent().hasExtra(KEY_FEED_MODE)) {
            if (getContent != null)
              getContent.setVisibility(View.GONE);
            if (separator1 != null)
              separator1.setVisibility(View.GONE);
            if (getContent != null)
              getContent.setEnabled(false);
          }

          if (statusicon != null)
            statusicon.setImageDrawable(disconnected);
          if (hasActionBar && !hideAvailability) ActionBarCompat.setStatusIcon(CysatoCore.this, disconnected);

          if (!(exec.isShutdown() || stopped)) {
            sendEmptyMessageDelayed(MSG_RETRY, 30000l);
            retryScheduled = true;
          }
          onDisconnected();
        }
        break;
        // Each attempt reschedules itself 30 seconds later until connected or stopped. Removing
        // before re-posting keeps only one MSG_RETRY queued, e.g. when onResume posts one at 1 ms
        // while another is pending.
        case MSG_RETRY : {
          // attempt to connect again
          if (!exec.isShutdown() && !connection.connected() && !stopped) {
            connection.start();
            removeMessages(MSG_RETRY);
            sendEmptyMessageDelayed(MSG_RETRY,30000l);
            retryScheduled = true;

            // The connecting banner is hidden after 5 seconds through MSG_HIDE.
            if (!disableAnimations && messaging != null) {
              messaging.setTextColor(offline_color);
              messaging.setText(connectingNotice);
              messaging.setVisibility(View.VISIBLE);
              sendEmptyMessageDelayed(MSG_HIDE,5000l);
            }
          } else {
            retryScheduled = false;
          }
        }
        break;
        // Re-queries on dbExec; the new cursor comes back as MSG_NEW_CURSOR.
        case MSG_UPDATE_CURSOR:
          notifyContentChanged();
          break;
        // Posted one second after onPause; onResume removes it, so a quick pause and resume keeps
        // the retry loop.
        case MSG_ACTIVITY_PAUSE: {
          removeMessages(MSG_RETRY);
          retryScheduled = false;
        }
        break;
        // Operator presence only matters in support mode; in peer mode the peer callbacks drive
        // the icon.
        case MSG_OPERATOR_ONLINE: {
          if (peer == null) {
            if (statusicon != null)
              statusicon.setImageDrawable(online);
            statusIcon.setState(STATUS_ONLINE);
            if (hasActionBar && !hideAvailability) ActionBarCompat.setStatusIcon(CysatoCore.this, online);
            if (!disableAnimations && messaging != null) {
              sendEmptyMessageDelayed(MSG_SYNC_DISABLED, 1l);
              messaging.setTextColor(online_color);
              Message m = Message.obtain();
              m.what = MSG_SHOW;
              m.obj = presentNotice;
              sendMessageDelayed(m, 100l);
            }
            onOperatorOnline();
          }
        }
        break;
        case MSG_OPERATOR_OFFLINE: {
          if (peer == null) {
            if (statusicon != null)
              statusicon.setImageDrawable(offline);
            statusIcon.setState(STATUS_OFFLINE);
            if (hasActionBar && !hideAvailability) ActionBarCompat.setStatusIcon(CysatoCore.this, offline);
            if (!disableAnimations && messaging != null) {
              sendEmptyMessageDelayed(MSG_SYNC_DISABLED, 1l);
              messaging.setTextColor(offline_color);
              Message m = Message.obtain();
              m.what = MSG_SHOW;
              m.obj = awayNotice;
              sendMessageDelayed(m, 100l);
            }
            onOperatorOffline();
          }
        }
        break;
        // Shows a toast, then opens the URL after DELAY_OPEN_URL.
        case MSG_ANNOUNCE_URL: {
          processURL(msg.obj.toString());
        }
        break;
        // Failures, such as no activity that can view the URI, are swallowed so a bad URL does
        // nothing.
        case MSG_OPEN_URL: {
          try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(msg.obj.toString()));
            startActivity(intent);
          } catch (Exception e) {
          }
        }
        break;
        // Shows the offline icon and the reconnect notice, and keeps the retry loop going every 30
        // seconds while exec is running.
        case MSG_RECONNECT_FAILED: {
          if (statusicon != null)
            statusicon.setImageDrawable(offline);
          if (hasActionBar && !hideAvailability) ActionBarCompat.setStatusIcon(CysatoCore.this, offline);
          if (!exec.isShutdown()) {
            sendEmptyMessageDelayed(MSG_RETRY,30000l);
            retryScheduled = true;
          }
          if (!disableAnimations && messaging != null) {
            messaging.setTextColor(offline_color);
            Message m = Message.obtain();
            m.what = MSG_SHOW;
            m.obj = reconnectFailedNotice;
            sendMessageDelayed(m, 1l);
          }
        }
        break;
        // Cancels any pending show, then starts the slide-up after SLIDE_UP_DURATION plus 1000,
        // i.e. 2000 ms.
        case MSG_HIDE: {
          removeMessages(MSG_SHOW);
          sendEmptyMessageDelayed(MSG_SYNC_DISABLED, 1l);
          sendEmptyMessageDelayed(MSG_ANIMATE_HIDE, SLIDE_UP_DURATION+1000l);
        }
        break;
        // Timeline: shown at t, MSG_HIDE at t plus 8 s, slide-up from t plus 10 s lasting 1 s. The
        // banner is set GONE first so DropDownAnim grows from hidden, and the text is parsed as
        // HTML, so names are escaped before they reach it.
        case MSG_SHOW: {
          removeMessages(MSG_HIDE);
          if (messaging != null) {
            if (messaging.getVisibility() == View.VISIBLE)
              messaging.setVisibility(View.GONE);
            messaging.setText(Html.fromHtml(msg.obj.toString()));
            DropDownAnim a = new DropDownAnim(messaging, 100, true, SLIDE_DOWN_DURATION);
            messaging.startAnimation(a);
            sendEmptyMessageDelayed(MSG_HIDE, 8000l);
          }
        }
        break;
        // Only MSG_HIDE posts this, and MSG_HIDE is only posted where messaging was checked
        // non-null.
        case MSG_ANIMATE_HIDE: {
          DropDownAnim a = new DropDownAnim(messaging, 0, false, SLIDE_UP_DURATION);
          messaging.startAnimation(a);
        }
        break;
        // Unlike a disconnect, no retry is scheduled; the screen stays disabled until something
        // else reconnects.
        case MSG_SERVICE_UNAVAILABLE: {
          send.setEnabled(false);
          if (getContent != null)
            getContent.setEnabled(false);
          if (statusicon != null)
            statusicon.setImageDrawable(disconnected);
          if (hasActionBar && !hideAvailability) ActionBarCompat.setStatusIcon(CysatoCore.this, disconnected);
          if (!disableAnimations && messaging != null) {
            sendEmptyMessageDelayed(MSG_SYNC_DISABLED, 1l);
            messaging.setTextColor(unavailable_color);
            Message m = Message.obtain();
            m.what = MSG_SHOW;
            m.obj = unavailableNotice;
            sendMessageDelayed(m, 100l);
          }
        }
        break;
        // Disabled service and user connection errors both show the red notice and schedule no
        // retry.
        case MSG_SERVICE_DISABLED: {
          send.setEnabled(false);
          if (getContent != null)
            getContent.setEnabled(false);
          if (statusicon != null)
            statusicon.setImageDrawable(disconnected);
          statusIcon.setState(STATUS_DISCONNECTED);
          if (hasActionBar && !hideAvailability) ActionBarCompat.setStatusIcon(CysatoCore.this, disconnected);
          if (!disableAnimations && messaging != null) {
            sendEmptyMessageDelayed(MSG_SYNC_DISABLED, 1l);
            messaging.setTextColor(disabled_color);
            Message m = Message.obtain();
            m.what = MSG_SHOW;
            m.obj = disabledNotice;
            sendMessageDelayed(m, 100l);
          }
        }
        break;
        case MSG_USER_CONNECTION_ERROR: {
          send.setEnabled(false);
          if (getContent != null)
            getContent.setEnabled(false);
          if (statusicon != null)
            statusicon.setImageDrawable(disconnected);
          statusIcon.setState(STATUS_DISCONNECTED);
          if (hasActionBar && !hideAvailability) ActionBarCompat.setStatusIcon(CysatoCore.this, disconnected);
          if (!disableAnimations && messaging != null) {
            sendEmptyMessageDelayed(MSG_SYNC_DISABLED, 1l);
            messaging.setTextColor(disabled_color);
            Message m = Message.obtain();
            m.what = MSG_SHOW;
            m.obj = userConnectionErrorNotice;
            sendMessageDelayed(m, 100l);
          }
        }
        break;
        // obj is {userId, displayName}. Icon and banner change only for the configured peer, while
        // the onUserOnline hook fires for any user as long as the screen is in peer mode.
        case MSG_USER_ONLINE: {
          String[] parts = (String[])msg.obj;
          if (peer != null && peer.equals(parts[0])) {
            if (statusicon != null)
              statusicon.setImageDrawable(online);
            statusIcon.setState(STATUS_ONLINE);
            if (hasActionBar && !hideAvailability) ActionBarCompat.setStatusIcon(CysatoCore.this, online);
            if (!disableAnimations && messaging != null) {
              sendEmptyMessageDelayed(MSG_SYNC_DISABLED, 1l);
              messaging.setTextColor(online_color);
              Message m = Message.obtain();
              m.what = MSG_SHOW;
              m.obj = String.format(userOnlineNotice,htmlText(parts[1]));
              sendMessageDelayed(m, 100l);
            }
          }
          if (peer != null) {
            onUserOnline(parts[0]);
          }
        }
        break;
        case MSG_USER_OFFLINE: {
          String[] parts = (String[])msg.obj;
          if (peer != null && peer.equals(parts[0])) {
            if (statusicon != null)
              statusicon.setImageDrawable(offline);
            statusIcon.setState(STATUS_OFFLINE);
            if (hasActionBar && !hideAvailability) ActionBarCompat.setStatusIcon(CysatoCore.this, offline);
            if (!disableAnimations && messaging != null) {
              sendEmptyMessageDelayed(MSG_SYNC_DISABLED, 1l);
              messaging.setTextColor(offline_color);
              Message m = Message.obtain();
              m.what = MSG_SHOW;
              m.obj = String.format(userOfflineNotice,htmlText(parts[1]));
              sendMessageDelayed(m, 100l);
            }
          }
          if (peer != null) {
            onUserOffline(parts[0]);
          }
        }
        break;
        // Only records the idle state; see the idled field.
        case MSG_CONNECTION_IDLE: {
          idled = true;
        }
        break;
        // Transfer starts register a monitor and start the progress polling loop.
        case MSG_UPLOAD_START: {
          handleUploadStart(msg.obj);
        }
        break;
        case MSG_DOWNLOAD_START: {
          handleDownloadStart(msg.obj);
        }
        break;
        // Polling step; reschedules itself while transfers remain.
        case MSG_CHECK_TRANSFERS: {
          checkTransfers();
        }
        break;
        // Redraws rows so getView finds the bitmap BitmapLoader just cached.
        case MSG_BITMAP_LOADED: {
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        break;
        // Shows a goodbye banner and finishes the activity 3 seconds later.
        case MSG_CONNECTION_COMPLETED: {
          sendEmptyMessageDelayed(MSG_FINISH, 3000l);
          if (!disableAnimations && messaging != null) {
            sendEmptyMessageDelayed(MSG_SYNC_DISABLED, 1l);
            messaging.setTextColor(online_color);
            Message m = Message.obtain();
            m.what = MSG_SHOW;
            m.obj = "Goodbye";
            sendMessageDelayed(m, 100l);
          }
        }
        break;
        case MSG_FINISH: finish();
          break;
        // Debounced: DropDownAnim posts this on each frame, and each post pushes MSG_SYNC_SCROLL
        // one second further out, so only the last frame counts.
        case MSG_SYNC_NORMAL: {
          removeMessages(MSG_SYNC_DISABLED);
          removeMessages(MSG_SYNC_SCROLL);
          sendEmptyMessageDelayed(MSG_SYNC_SCROLL, 1000);
        }
        break;
        // Posted 2 seconds after onStop and removed by onResume; skipped when the instance is
        // being retained for a configuration change.
        case MSG_ACTIVITY_STOP: {
          if (!retainInstances) {
            handleStop();
          }
        }
        break;
        // Five-minute recording cap from startRecording; with the dialog open it stops through the
        // dialog so its page switches, otherwise the recorder is stopped directly.
        case MSG_STOP_RECORDING: {
          if (recording != -1l) {
            if (ard != null) {
              ard.stoppedRecording();
            } else {
              try {
                stopRecording();
              } catch (Exception e) { }
            }
          }
        }
        break;
        // 500 ms ticker. With the recorder dialog open it updates the dialog and keeps ticking;
        // otherwise it redraws rows, whose audio detail shows playback position, and continues
        // only while the player is playing.
        case MSG_UPDATE_DISPLAY_TIME: {
          if (ard != null) {
            ard.updateDuration();
            sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500l);
          } else {
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            if (player.isPlaying()) {
              sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500l);
            }
          }
        }
        break;
        // Authentication failure with no exception shows its own notice but keeps the same 30
        // second retry loop as a failed reconnect.
        case MSG_AUTH_FAILED: {
          if (statusicon != null) statusicon.setImageDrawable(offline);
          if (hasActionBar && !hideAvailability) ActionBarCompat.setStatusIcon(CysatoCore.this, offline);
          if (!exec.isShutdown()) {
            sendEmptyMessageDelayed(MSG_RETRY, 30000l);
            retryScheduled = true;
          }
          if (!disableAnimations && messaging != null) {
            messaging.setTextColor(offline_color);
            Message m = Message.obtain();
            m.what = MSG_SHOW;
            m.obj = authFailedNotice;
            sendMessageDelayed(m, 1l);
          }
        }
        break;
        // The following cases forward to overridable hooks or helpers on the handler thread.
        case MSG_OPERATOR_ACCEPTED: {
          onOperatorAccepted(msg.obj.toString());
        }
        break;
        case MSG_MESSAGE_RECEIVED: {
          onMessageReceived((ChatMessage)msg.obj);
        }
        break;
        case MSG_MESSAGE_SENT: {
          onMessageSent((ChatMessage)msg.obj);
        }
        break;
        case MSG_READY: {
          onReady();
        }
        break;
        case MSG_CONNECTION_RECONNECT: {
          reconnectIfNecessary();
        }
        break;
        // Scrolls to the last row after a loader delivers a cursor.
        case MSG_DATASET_CHANGED: {
          // select the last row the cursor and scroll to it
          if (adapter != null && adapter.getCount() > 0) {
            list.setSelection(adapter.getCount() - 1);
          }
        }
        break;
        // The cursor is queried on dbExec but applied here, because the adapter and list must be
        // touched on the handler thread.
        case MSG_NEW_CURSOR: {
          updateCursor((Cursor)msg.obj);
        }
        break;
        case MSG_INPUT_FOCUS: {
          input.requestFocus();
        }
        break;
        // Second scroll posted by updateCursor 100 ms after the first, once the list has laid out
        // the new rows.
        case MSG_SELECT_LATEST: {
          // select the last row the cursor and scroll to it
          if (adapter != null && adapter.getCount() > 0) {
            list.setSelection(adapter.getCount() - 1);
          }
        }
        break;
      }
    }
  };

  /**
   * Builds the default window: input bar at the bottom, optional title bar, list between them and
   * the sliding banner under the title. The id fields are reset first because a custom layout path
   * overwrites them and RelativeLayout rules below refer to them; it must run after setupDefaults
   * and buildDrawables, since addTopBar reads styleValues and the attachment drawable.
   */
  private RelativeLayout buildLayout() {
    SEND_ID = DEFAULT_SEND_ID;
    INPUT_BAR_ID = DEFAULT_INPUT_BAR_ID;
    INPUT_ID = DEFAULT_INPUT_ID;
    MESSAGING_ID = DEFAULT_MESSAGING_ID;
    ICONSTATUS_ID = DEFAULT_ICONSTATUS_ID;
    TITLEBAR_ID = DEFAULT_TITLEBAR_ID;
    GETCONTENT_ID = DEFAULT_GETCONTENT_ID;
    SEPARATOR_ID_1 = DEFAULT_SEPARATOR_ID_1;

    RelativeLayout r = new RelativeLayout(this);

    inputBar = new RelativeLayout(this);
    inputBar.setId(INPUT_BAR_ID);
    inputBar.setBackgroundResource(android.R.drawable.bottom_bar);
    inputBar.setPadding(0, 0, 0, 0);
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    r.addView(inputBar,lp);

    send = new Button(this);
    send.setText("Send");
    send.setId(SEND_ID);
    // Stays disabled until MSG_CONNECT or a resume that finds the connection up.
    send.setEnabled(false);
    lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.CENTER_VERTICAL);
    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    lp.setMargins(5,5,5,5);
    inputBar.addView(send,lp);

    input = new EditText(this);
    input.setId(INPUT_ID);
    // Five lines in portrait but two in landscape, so a long draft does not push the list off the
    // shorter screen.
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      input.setMaxLines(5);
    } else {
      input.setMaxLines(2);
    }
    input.setHint("Type message");
    lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    lp.setMargins(5, 5, 0, 5);
    lp.addRule(RelativeLayout.LEFT_OF, SEND_ID);
    inputBar.addView(input,lp);
    // The watcher restarts an idle connection and sends typeahead, so it must be attached in both
    // layout paths.
    input.addTextChangedListener(textWatcher);

    // With an action bar there is no TITLEBAR_ID view, which the list and banner rules below must
    // tolerate.
    if (!hasActionBar) addTopBar(r);

    list = new ListView(this);
    // ListActivity requires the android.R.id.list id; transcript mode keeps the newest row in view
    // as rows arrive.
    list.setId(android.R.id.list);
    list.setBackgroundColor(Color.WHITE);
    list.setCacheColorHint(Color.WHITE);
    list.setDivider(new ColorDrawable(Color.WHITE));
    list.setDividerHeight(0);
    list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
    lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    lp.addRule(RelativeLayout.BELOW, TITLEBAR_ID);
    lp.addRule(RelativeLayout.ABOVE, INPUT_BAR_ID);
    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    // alignWithParent makes the parent the anchor when TITLEBAR_ID is missing, so the list starts
    // at the top without a title bar.
    lp.alignWithParent = true;
    r.addView(list,lp);

    // Banner overlaying the top of the list, GONE until MSG_SHOW; DropDownAnim animates its
    // height.
    messaging = new TextView(this);
    messaging.setId(MESSAGING_ID);
    messaging.setVisibility(View.GONE);
    messaging.setTextSize(20f);
    messaging.setBackgroundColor(Color.WHITE);
    lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.BELOW, TITLEBAR_ID);
    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    lp.setMargins(0,0,0,0);
    r.addView(messaging,lp);
    
    return r;
  }

  /**
   * Runs on exec: decodes the thumbnail file, caches it by message id and posts MSG_BITMAP_LOADED
   * so rows redraw on the handler thread. A failed decode caches nothing, so getView tries again
   * the next time the row is drawn.
   */
  class BitmapLoader implements Runnable {

    String path;
    Long key;

    BitmapLoader(Long key, String path) {
      this.key = key;
      this.path = path;
    }

    @Override
    public void run() {
      Bitmap bm = BitmapFactory.decodeFile(path);
      if (bm != null) {
        bitmapCache.put(key, bm);
        msgHandler.sendEmptyMessageDelayed(MSG_BITMAP_LOADED, 1l);
      }
    }
  }

  /**
   * Thumbnail cache keyed by message id and bounded in bytes by setupBitmapCache.
   */
  private LruCache<Long, Bitmap> bitmapCache;

  /**
   * Polls every 250 ms while transfers remain. A changed byte count records the new count and
   * redraws rows; finished entries are removed only in a pass with no change, so the final size
   * gets drawn first. Example: history 800 of 1000, poll sees 1000 and redraws; next poll sees
   * 1000 again, removes it, and stops when none remain.
   */
  private void checkTransfers() {
    boolean update = false;
    Iterator<String> itr = transfers.keySet().iterator();
    LinkedList<String> llchksms = new LinkedList<String>();
    while (itr.hasNext()) {
      String chksms = itr.next();
      Long previous = transferHistory.get(chksms);
      CysatoTransferMonitor p = transfers.get(chksms);
      Long now = p.getTransferredSize();
      if (previous.longValue() != now.longValue()) {
        transferHistory.put(chksms,now);
        update = true;
      }
      if (p.getTotalSize() == p.getTransferredSize()) {
        llchksms.add(chksms);
      }
    }
    if (update && adapter != null) {
      adapter.notifyDataSetChanged();
    } else if (llchksms.size() > 0) {
      while (!llchksms.isEmpty()) {
        String chksms = llchksms.removeFirst();
        transfers.remove(chksms);
        transferHistory.remove(chksms);
      }
    }
    if (transfers.size() > 0) {
      msgHandler.sendEmptyMessageDelayed(MSG_CHECK_TRANSFERS,250l);
    }
  }

  /**
   * Live transfer monitors and the last byte count seen for each; getView looks them up by the
   * row's remote id, so progress only shows where the key given with the transfer matches that id.
   */
  private HashMap<String,CysatoTransferMonitor> transfers;
  private HashMap<String,Long> transferHistory;

  /**
   * Row view ids, either the defaults or resolved by name from a custom message layout, where a
   * missing name resolves to 0.
   */
  private int CONTENT_ID;
  private int TIMESTAMP_ID;
  private int THUMB_ID;
  private int PROGRESS_ID;
  private int THUMB_TIMESTAMP_ID;
  private int GO_ID;
  private int DETAIL_ID;
  private int MESSAGING_ID;

  /**
   * Fixed ids for the code-built layouts; they must be distinct within a layout because
   * RelativeLayout rules refer to them.
   */
  private static final int DEFAULT_SEND_ID = 100;
  private static final int DEFAULT_INPUT_BAR_ID = 101;
  private static final int DEFAULT_MESSAGING_ID = 102;
  private static final int DEFAULT_ICONSTATUS_ID = 103;
  private static final int DEFAULT_TITLEBAR_ID = 104;
  private static final int DEFAULT_GETCONTENT_ID = 105;
  private static final int DEFAULT_SEPARATOR_ID_1 = 106;
  private static final int DEFAULT_INPUT_ID = 107;
  private static final int DEFAULT_CONTENT_ID = 108;
  private static final int DEFAULT_TIMESTAMP_ID = 109;
  private static final int DEFAULT_THUMB_ID = 110;
  private static final int DEFAULT_PROGRESS_ID = 111;
  private static final int DEFAULT_GO_ID = 112;
  private static final int DEFAULT_THUMB_TIMESTAMP_ID = 113;
  private static final int DEFAULT_DETAIL_ID = 114;

  /**
   * Window view ids; buildLayout resets them to the defaults and onCreate overwrites them for a
   * custom layout.
   */
  private int SEND_ID;
  private int INPUT_BAR_ID;
  private int INPUT_ID;
  private int ICONSTATUS_ID;
  private int TITLEBAR_ID;
  private int GETCONTENT_ID;
  private int SEPARATOR_ID_1;

  /**
   * State sets passed to statusIcon.setState to pick among its three drawables.
   */
  private static final int[] STATUS_DISCONNECTED = {};
  private static final int[] STATUS_ONLINE = {2};
  private static final int[] STATUS_OFFLINE = {3};

  /**
   * Handler codes; each is posted by a Host callback, a lifecycle method or another handler case.
   */
  private static final int MSG_CONNECT = 1;
  private static final int MSG_DISCONNECT = 2;
  private static final int MSG_RETRY = 3;
  private static final int MSG_UPDATE_CURSOR = 4;
  private static final int MSG_ACTIVITY_PAUSE = 5;
  private static final int MSG_OPERATOR_ONLINE = 6;
  private static final int MSG_OPERATOR_OFFLINE = 7;
  private static final int MSG_ANNOUNCE_URL = 8;
  private static final int MSG_OPEN_URL = 9;
  private static final int MSG_RECONNECT_FAILED = 10;
  private static final int MSG_HIDE = 11;
  private static final int MSG_SHOW = 12;
  private static final int MSG_SYNC_SCROLL = 13;
  private static final int MSG_ANIMATE_HIDE = 14;
  private static final int MSG_SERVICE_UNAVAILABLE = 15;
  private static final int MSG_SERVICE_DISABLED = 16;
  private static final int MSG_USER_CONNECTION_ERROR = 17;
  private static final int MSG_USER_ONLINE = 18;
  private static final int MSG_USER_OFFLINE = 19;
  private static final int MSG_CONNECTION_IDLE = 20;
  private static final int MSG_UPLOAD_START = 21;
  private static final int MSG_DOWNLOAD_START = 22;
  private static final int MSG_CHECK_TRANSFERS = 23;
  private static final int MSG_BITMAP_LOADED = 24;
  private static final int MSG_CONNECTION_COMPLETED = 25;
  private static final int MSG_FINISH = 26;
  private static final int MSG_SYNC_NORMAL = 27;
  private static final int MSG_ACTIVITY_STOP = 28;
  private static final int MSG_STOP_RECORDING = 29;
  private static final int MSG_UPDATE_DISPLAY_TIME = 30;
  private static final int MSG_AUTH_FAILED = 31;
  private static final int MSG_OPERATOR_ACCEPTED = 32;
  private static final int MSG_MESSAGE_RECEIVED = 33;
  private static final int MSG_MESSAGE_SENT = 34;
  private static final int MSG_READY = 35;
  private static final int MSG_CONNECTION_RECONNECT = 36;
  private static final int MSG_SYNC_DISABLED = 37;
  private static final int MSG_DATASET_CHANGED = 38;
  private static final int MSG_NEW_CURSOR = 39;
  private static final int MSG_INPUT_FOCUS = 40;
  private static final int MSG_SELECT_LATEST = 41;
  private static final int MSG_TYPING = 42;

  /**
   * DELAY_OPEN_URL separates the toast from opening a URL. ALWAYS_SHOW_TIME_INTERVAL, 18 hours,
   * makes older rows always show a timestamp; MAX_CONVERSATION_TIME_INTERVAL, 15 minutes, is the
   * gap to the previous row that also forces one.
   */
  private static final long DELAY_OPEN_URL = 5000l;
  private static final long SLIDE_DOWN_DURATION = 500l;
  private static final long SLIDE_UP_DURATION = 1000l;
  private static final long MESSAGE_DURATION = 10000l;
  private static final long ALWAYS_SHOW_TIME_INTERVAL = 18 * DateUtils.HOUR_IN_MILLIS;
  private static final long MAX_CONVERSATION_TIME_INTERVAL = 15 * DateUtils.MINUTE_IN_MILLIS;

  /**
   * Resolves theme attributes into styleValues so the code-built title bar and menus match the
   * theme; onCreate runs it before any layout is built.
   */
  private void setupDefaults() {
    density = getResources().getDisplayMetrics().density;
    icon_size = (int)(48 * density);

    styleValues = new TypedValue[6];

    TypedValue outValue = new TypedValue();
    getTheme().resolveAttribute(android.R.attr.windowTitleBackgroundStyle, outValue, true);
    // The title slots are only filled when the window title style is a reference; the title
    // background falls back to the theme background when the style's own has no resource id.
    if (outValue.type == TypedValue.TYPE_REFERENCE) {
      TypedArray a = obtainStyledAttributes(outValue.resourceId, 
          new int[] { android.R.attr.background, 
          android.R.attr.colorForeground});
      styleValues[STYLE_TITLE_BACKGROUND] = new TypedValue();
      a.getValue(0, styleValues[STYLE_TITLE_BACKGROUND]);
      if (styleValues[STYLE_TITLE_BACKGROUND].resourceId == 0) {
        getTheme().resolveAttribute(android.R.attr.background, styleValues[STYLE_TITLE_BACKGROUND], true);
      }
      styleValues[STYLE_TITLE_FOREGROUND] = new TypedValue();
      a.getValue(1, styleValues[STYLE_TITLE_FOREGROUND]);
      a.recycle();
    } 
    styleValues[STYLE_TEXT_COLOR_PRIMARY] = new TypedValue();
    getTheme().resolveAttribute(android.R.attr.textColorPrimary, styleValues[STYLE_TEXT_COLOR_PRIMARY], true);
    styleValues[STYLE_TEXT_COLOR_SECONDARY] = new TypedValue();
    getTheme().resolveAttribute(android.R.attr.textColorSecondary, styleValues[STYLE_TEXT_COLOR_SECONDARY], true);
    styleValues[STYLE_FOREGROUND_COLOR] = new TypedValue();
    getTheme().resolveAttribute(android.R.attr.colorForeground, styleValues[STYLE_FOREGROUND_COLOR], true);
    styleValues[STYLE_TITLE_TEXT_APPEARANCE] = new TypedValue();
    // Title text appearance comes from the action bar title style, or from the window title
    // style's text appearance when the first has no resource id or no type.
    TypedArray a = obtainStyledAttributes(null,
        new int[] { android.R.attr.titleTextStyle },
        android.R.attr.actionBarStyle, 0);
    a.getValue(0, styleValues[STYLE_TITLE_TEXT_APPEARANCE]);
    if (styleValues[STYLE_TITLE_TEXT_APPEARANCE].resourceId == 0 ||
        styleValues[STYLE_TITLE_TEXT_APPEARANCE].type == 0) {
      a.recycle();
      a = obtainStyledAttributes(null, new int[] { android.R.attr.textAppearance }, android.R.attr.windowTitleStyle, 0);
      a.getValue(0, styleValues[STYLE_TITLE_TEXT_APPEARANCE]);
    }
    a.recycle();
    // The first matching state set wins, so enabled-and-pressed is listed before enabled and the
    // empty set last; pressed items get white text over the accent background of
    // getMenuBackground.
    defaultMenuTextColors = new ColorStateList(
        new int[][] {
          { android.R.attr.state_enabled, android.R.attr.state_pressed },
          { android.R.attr.state_enabled },
          { } 
        }, new int[] {
          Color.WHITE,
          text_color,
          text_color
        });
  }

  /**
   * Builds the title bar used only without an action bar: 24 pixel status icon at the left, a
   * square attachment button of bar height at the right, a 1 dp separator to its left and the
   * title between icon and separator.
   */
  void addTopBar(RelativeLayout r) {
    titleBar = new RelativeLayout(this);
    titleBar.setId(TITLEBAR_ID);
    titleBar.setBackgroundResource(styleValues[STYLE_TITLE_BACKGROUND].resourceId);
    titleBar.setPadding(0,0,0,0);

    // For example density 1.5 gives 45 × 1.5 + 0.5 = 68 pixels.
    int barHeight = getDevicePixels(45);

    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, barHeight);
    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    lp.setMargins(0,0,0,0);
    r.addView(titleBar,lp);

    statusicon = new ImageView(this);
    statusicon.setId(ICONSTATUS_ID);
    lp = new RelativeLayout.LayoutParams(24,24);
    lp.addRule(RelativeLayout.CENTER_VERTICAL);
    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    lp.setMargins(5,0,5,0);
    titleBar.addView(statusicon, lp);

    getContent = new ImageButton(this);
    getContent.setId(GETCONTENT_ID);
    lp = new RelativeLayout.LayoutParams(barHeight, barHeight);
    lp.addRule(RelativeLayout.CENTER_VERTICAL);
    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    lp.setMargins(0,0,0,0);
    titleBar.addView(getContent, lp);
    getContent.setOnClickListener(this);
    getContent.setImageDrawable(attachment);
    getContent.setScaleType(ImageView.ScaleType.FIT_CENTER);
    getContent.setEnabled(false);
    // The attachment button shows the accent color while pressed and the title background
    // otherwise, so it blends into the bar.
    StateListDrawable pressed = new StateListDrawable();
    pressed.addState( new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.parseColor("#E77A26")) );
    if (styleValues[STYLE_TITLE_BACKGROUND].resourceId == 0) {
      pressed.addState( new int[] { }, new ColorDrawable(0) );
    } else {
      pressed.addState( new int[] { }, getResources().getDrawable(styleValues[STYLE_TITLE_BACKGROUND].resourceId) );
    }
    getContent.setBackgroundDrawable(pressed);
    getContent.setPadding(0,0,0,0);
    // Button and separator stay hidden until MSG_CONNECT or onResume finds file messaging enabled.
    getContent.setVisibility(View.GONE);

    separator1 = new View(this);
    separator1.setId(SEPARATOR_ID_1);
    // Separator color tries the title foreground, then the theme foreground, then transparent.
    if (styleValues[STYLE_TITLE_FOREGROUND].resourceId != 0) {
      separator1.setBackgroundColor(getResources().getColor(styleValues[STYLE_TITLE_FOREGROUND].resourceId));
    } else if (styleValues[STYLE_FOREGROUND_COLOR].resourceId != 0) {
      separator1.setBackgroundColor(getResources().getColor(styleValues[STYLE_FOREGROUND_COLOR].resourceId));
    } else {
      separator1.setBackgroundColor(Color.TRANSPARENT);
    }
    lp = new RelativeLayout.LayoutParams(getDevicePixels(1), RelativeLayout.LayoutParams.MATCH_PARENT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    lp.addRule(RelativeLayout.LEFT_OF, GETCONTENT_ID);
    lp.setMargins(0,0,0,0);
    titleBar.addView(separator1, lp);
    separator1.setVisibility(View.GONE);

    title = new TextView(this,null);
    title.setId(android.R.id.title);
    if (styleValues[STYLE_TITLE_TEXT_APPEARANCE].resourceId != 0 &&
        styleValues[STYLE_TITLE_TEXT_APPEARANCE].type == TypedValue.TYPE_REFERENCE) {
      title.setTextAppearance(this, styleValues[STYLE_TITLE_TEXT_APPEARANCE].resourceId);
    }
    lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    lp.addRule(RelativeLayout.RIGHT_OF, ICONSTATUS_ID);
    lp.addRule(RelativeLayout.LEFT_OF, SEPARATOR_ID_1);
    lp.setMargins(5,5,5,0);
    titleBar.addView(title, lp);
  }

  /**
   * Colors used for row text and for the banner in each connection state.
   */
  private int text_color = 0xff282828;

  private int online_color = Color.parseColor("#009966");
  private int offline_color = Color.parseColor("#A0A0A0");
  private int unavailable_color = Color.parseColor("#CCCC00");

  /**
   * Row backgrounds that tell the user's own messages from the other party's.
   */
  private int remote_color = Color.parseColor("#F2F2F2");
  private int local_color = Color.WHITE;

  /**
   * Indexed by the STYLE_ constants and filled by setupDefaults.
   */
  private TypedValue[] styleValues;

  private static final int STYLE_TITLE_BACKGROUND = 0;
  private static final int STYLE_TITLE_FOREGROUND = 1;
  private static final int STYLE_TEXT_COLOR_PRIMARY = 2;
  private static final int STYLE_TEXT_COLOR_SECONDARY = 3;
  private static final int STYLE_FOREGROUND_COLOR = 4;
  private static final int STYLE_TITLE_TEXT_APPEARANCE = 5;

  private int disabled_color = 0xFFFF0000;

  /**
   * True for every inline color type, i.e. values that carry the color itself in data rather than
   * a resource id.
   */
  private boolean isColor(TypedValue tv) {
    return tv.type == TypedValue.TYPE_FIRST_COLOR_INT || tv.type == TypedValue.TYPE_INT_COLOR_ARGB4 || tv.type == TypedValue.TYPE_INT_COLOR_ARGB8 || 
        tv.type == TypedValue.TYPE_INT_COLOR_RGB4 || tv.type == TypedValue.TYPE_INT_COLOR_RGB8;
  }

  /**
   * Inline colors apply directly, references resolve as a color resource, and a string-typed value
   * is loaded as a color state list by its resource id; any other type leaves the text color
   * unchanged.
   */
  private void setTextColor(TypedValue v, TextView tv) {
    if (isColor(v)) {
      tv.setTextColor(v.data);
    } else if (v.type == TypedValue.TYPE_REFERENCE) {
      tv.setTextColor(this.getResources().getColor(v.resourceId));
    } else if (v.type == TypedValue.TYPE_STRING) {
      tv.setTextColor(this.getResources().getColorStateList(v.resourceId));
    }
  }

  /**
   * Computed once per process in the static block below.
   */
  private static String deviceInfo; 
  /**
   * Process-wide push token from setGCMID, used by onCreate when the Intent has none.
   */
  private static String gcmId = null;

  private static final int MENU_ATTACHMENT = 2;

  static {
    // Avoids repeating the maker in the model name; the match is case-sensitive. Example: maker
    // "acme" with model "acme x1" gives "Acme x1", but with model "Acme X1" gives "Acme Acme X1".
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    if (model.startsWith(manufacturer)) {
      deviceInfo = capitalize(model);
    } else {
      deviceInfo = capitalize(manufacturer) + " " + model;
    }
  }

  /**
   * Escapes markup characters so names and bodies cannot inject tags into Html.fromHtml; null
   * passes through as null.
   */
  private static String htmlText(String s) {
    return s == null ? null : TextUtils.htmlEncode(s);
  }

  /**
   * Only the first character is uppercased, e.g. "acme" becomes "Acme"; null or empty input
   * returns an empty string.
   */
  private static String capitalize(String string) {
    if (string == null || string.length() == 0) {
      string = "";
    } else {
      char first = string.charAt(0);
      if (!Character.isUpperCase(first)) {
        string = Character.toUpperCase(first) + string.substring(1);
      }
    }
    return string;
  }

  public static String getDeviceInfo() {
    return deviceInfo;
  }

  /**
   * Static, so the token survives from one activity instance to the next within the process.
   */
  static void setGCMID(String gcmId) {
    CysatoCore.gcmId = gcmId;
  }

  /**
   * Runs the crash handler once on the calling thread, then installs it as the default handler for
   * uncaught exceptions on every thread.
   */
  public static void setup(Context context, String appId, String deviceId, String email) {
    CrashReportHandler handler = new CrashReportHandler(context, appId, deviceId, email);
    handler.run();
    Thread.setDefaultUncaughtExceptionHandler(handler);
  }

  /**
   * The open recorder dialog or null; when set, the handler routes recording cap and timer updates
   * to it.
   */
  private AudioRecorderDialog ard;

  /**
   * Decodes the built-in bitmaps, then replaces any that the Intent names by resource id, and
   * finally assembles statusIcon from the results. The 0 default of getIntExtra is never used
   * because each read is guarded by hasExtra. Must run before buildLayout, since addTopBar reads
   * attachment.
   */
  void buildDrawables() {
    online = Online.getBitmapDrawable();
    offline = Offline.getBitmapDrawable();
    disconnected = new BitmapDrawable(BitmapFactory.decodeByteArray(Disconnected.bytes, 0, Disconnected.bytes.length));
    attachment = new BitmapDrawable(BitmapFactory.decodeByteArray(Attachment.bytes, 0, Attachment.bytes.length));
    audio_icon = new BitmapDrawable(BitmapFactory.decodeByteArray(AudioIcon.bytes, 0, AudioIcon.bytes.length));
    record_icon = new BitmapDrawable(BitmapFactory.decodeByteArray(RecordIcon.bytes, 0, RecordIcon.bytes.length));

    Intent intent = getIntent();
    if (intent.hasExtra(KEY_ATTACHMENT_DRAWABLE)) {
      attachment = getResources().getDrawable(intent.getIntExtra(KEY_ATTACHMENT_DRAWABLE, 0));
    }
    if (intent.hasExtra(KEY_OFFLINE_DRAWABLE)) {
      offline = getResources().getDrawable(intent.getIntExtra(KEY_OFFLINE_DRAWABLE, 0));
    }
    if (intent.hasExtra(KEY_ONLINE_DRAWABLE)) {
      online = getResources().getDrawable(intent.getIntExtra(KEY_ONLINE_DRAWABLE, 0));
    }
    if (intent.hasExtra(KEY_AUDIO_DRAWABLE)) {
      audio_icon = getResources().getDrawable(intent.getIntExtra(KEY_AUDIO_DRAWABLE, 0));
    }
    if (intent.hasExtra(KEY_RECORD_DRAWABLE)) {
      record_icon = getResources().getDrawable(intent.getIntExtra(KEY_RECORD_DRAWABLE, 0));
    }
    if (intent.hasExtra(KEY_DISCONNECTED_DRAWABLE)) {
      disconnected = getResources().getDrawable(intent.getIntExtra(KEY_DISCONNECTED_DRAWABLE, 0));
    }
    statusIcon = new StateListDrawable();
    statusIcon.addState(STATUS_DISCONNECTED, disconnected);
    statusIcon.addState(STATUS_OFFLINE, offline);
    statusIcon.addState(STATUS_ONLINE, online);
    statusIcon.setState(STATUS_DISCONNECTED);
  }
  
  /**
   * Callbacks the connection uses to read this screen's settings and report events. Getters return
   * the current fields; every event method only posts a handler code, with a 1 ms delay, so no
   * view is touched from the caller's thread.
   */
  private CysatoRemoteConnection.Host host = new CysatoRemoteConnection.Host() {
    @Override
    public Context getContext() {
      return getApplicationContext();
    }
    @Override
    public String getAppId() {
      return appId;
    }
    @Override
    public JSONObject getUserData() {
      return userData;
    }
    @Override
    public String getPermission() {
      return permission;
    }
    @Override
    public String getPeerPermission() {
      return peerPermission;
    }
    @Override
    public String getVersion() {
      // Reports the platform SDK level, not the VERSION constant.
      return String.valueOf(android.os.Build.VERSION.SDK_INT);
    }
    @Override
    public String getPeer() {
      return peer;
    }
    @Override
    public String getPlatform() {
      return "android";
    }

    @Override
    public void authError(String reason) {
    }

    // A non-null exception is reported like a failed reconnect; a null one gets the authentication
    // notice. Both keep retrying.
    @Override
    public void onAuthFailed(Exception error) {
      if (error != null) {
        Message msg = Message.obtain();
        msg.what = MSG_RECONNECT_FAILED;
        msg.obj = error;
        msgHandler.sendMessageDelayed(msg, 1l);
      } else {
        msgHandler.sendEmptyMessageDelayed(MSG_AUTH_FAILED,1l);
      }
    }

    @Override
    public void onDisconnect(int arg0, String arg1, boolean arg2) {
      msgHandler.sendEmptyMessageDelayed(MSG_DISCONNECT,1l);
    }

    // Refreshes the cursor first; processChatMessage then sets the activity result and posts the
    // message to the onMessageReceived hook.
    @Override
    public void onMessageReceived(ChatMessage msg) {
      msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_CURSOR,1l);
      processChatMessage(msg);
    }

    @Override
    public void onMessageSent(ChatMessage msg) {
      msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_CURSOR,1l);
      Message message = Message.obtain();
      message.what = MSG_MESSAGE_SENT;
      message.obj = msg;
      msgHandler.sendMessageDelayed(message,1l);
    }
    @Override
    public void onNewMessages() {
      msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_CURSOR,1l);
    }
    @Override
    public void onReconnectFailed(int arg0, String arg1, boolean arg2) {
      msgHandler.sendEmptyMessageDelayed(MSG_RECONNECT_FAILED,1l);
    }

    // Peer events carry {userId, displayName}, which the handler splits apart again.
    @Override
    public void onPeerOnline(String arg0, String arg1) {
      Message msg = Message.obtain();
      msg.what = MSG_USER_ONLINE;
      msg.obj = new String[]{arg0,arg1};
      msgHandler.sendMessageDelayed(msg,1l);
    }

    @Override
    public void onPeerOffline(String arg0, String arg1) {
      Message msg = Message.obtain();
      msg.what = MSG_USER_OFFLINE;
      msg.obj = new String[]{arg0,arg1};
      msgHandler.sendMessageDelayed(msg,1l);
    }

    // The title change runs as a posted Runnable so it also happens on the handler thread.
    @Override
    public void onOperatorOnline() {
      msgHandler.sendEmptyMessageDelayed(MSG_OPERATOR_ONLINE, 1l);
      msgHandler.postDelayed(new Runnable() { public void run() { updateTitle(titleText); } }, 1l);
    }

    @Override
    public void onOperatorOffline() {
      msgHandler.sendEmptyMessageDelayed(MSG_OPERATOR_OFFLINE, 1l);
      // Uses the away title when the server settings supplied one, else keeps the normal title.
      msgHandler.postDelayed(new Runnable() { public void run() { updateTitle(titleAwayText != null ? titleAwayText : titleText); } }, 1l);
    }

    @Override
    public void onServiceUnavailable() {
      msgHandler.sendEmptyMessageDelayed(MSG_SERVICE_UNAVAILABLE, 1l);
    }

    @Override
    public void onServiceDisabled() {
      msgHandler.sendEmptyMessageDelayed(MSG_SERVICE_DISABLED, 1l);
    }
    @Override
    public void onConnectionError() {
      msgHandler.sendEmptyMessageDelayed(MSG_USER_CONNECTION_ERROR, 1l);
    }
    @Override
    public void onConnect(String conn, String activity) {
      Message msg = Message.obtain();
      msg.what = MSG_CONNECT;
      msg.obj = new String[]{conn, activity};
      msgHandler.sendMessageDelayed(msg,1l);
    }
    @Override
    public void onConnectionIdle() {
      msgHandler.sendEmptyMessageDelayed(MSG_CONNECTION_IDLE,1l);
    }
    @Override
    public void onUploadStart(String chksm, CysatoTransferMonitor p) {
      Message msg = Message.obtain();
      msg.what = MSG_UPLOAD_START;
      msg.obj = new Object[]{chksm,p};
      msgHandler.sendMessageDelayed(msg,1l);
    }
    @Override
    public void onDownloadStart(String chksm, CysatoTransferMonitor p) {
      Message msg = Message.obtain();
      msg.what = MSG_DOWNLOAD_START;
      msg.obj = new Object[]{chksm,p};
      msgHandler.sendMessageDelayed(msg,1l);
    }
    @Override
    public void onConnectionCompleted() {
      msgHandler.sendEmptyMessageDelayed(MSG_CONNECTION_COMPLETED, 1l);
    }
    @Override 
    public void onUrl(String u) {
      Message msg = Message.obtain();
      msg.what = MSG_ANNOUNCE_URL;
      msg.obj = u;
      msgHandler.sendMessageDelayed(msg,1l);
    }
    @Override
    public void onOperatorAccepted(String u) {
      Message msg = Message.obtain();
      msg.what = MSG_OPERATOR_ACCEPTED;
      msg.obj = u;
      msgHandler.sendMessageDelayed(msg,1l);
    }
    // Packs presence and sender together for MSG_TYPING.
    @Override
    public void onTypingIndicator(boolean present, String sender) {
      Message msg = Message.obtain();
      msg.what = MSG_TYPING;
      msg.obj = new Object[]{present, sender};
      msgHandler.sendMessageDelayed(msg,1l);
    }
    @Override
    public void onReady() {
      msgHandler.sendEmptyMessageDelayed(MSG_READY,1l);
    }
  };

  /**
   * Registers the transfer with its current byte count as baseline, then replaces any pending poll
   * with one 10 ms away so only one polling loop runs and the first progress shows quickly.
   */
  private void handleDownloadStart(Object r) {
    String chksm;
    CysatoTransferMonitor p;
    Object[] b = (Object[])r;
    chksm= b[0].toString();
    p = (CysatoTransferMonitor)b[1];
    transfers.put(chksm, p);
    transferHistory.put(chksm, p.getTransferredSize());
    msgHandler.removeMessages(MSG_CHECK_TRANSFERS);
    msgHandler.sendEmptyMessageDelayed(MSG_CHECK_TRANSFERS,10l);
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Same registration as handleDownloadStart; uploads and downloads share the transfers map.
   */
  private void handleUploadStart(Object r) {
    String chksm;
    CysatoTransferMonitor p;
    Object[] b = (Object[])r;
    chksm= b[0].toString();
    p = (CysatoTransferMonitor)b[1];
    transfers.put(chksm, p);
    transferHistory.put(chksm, p.getTransferredSize());
    msgHandler.removeMessages(MSG_CHECK_TRANSFERS);
    msgHandler.sendEmptyMessageDelayed(MSG_CHECK_TRANSFERS,10l);
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Applies server configuration once the connection reports ready. Defaults turn typeahead,
   * animations and notices on or off; settings are [key, value] pairs for title, away title,
   * placeholder, user label and send label, with unknown keys ignored. Any JSON error ends the
   * loop silently, so settings after a bad entry are not applied. New titles appear on the next
   * operator callback, which calls updateTitle.
   */
  void onReady() {
    JSONObject d = connection.getDefaults();
    JSONArray s = connection.getSettings();

    typeahead = d.has("typeahead");
    disableAnimations = d.has("disable_animations");

    try {
      if (d.has("messages") && d.getJSONObject("messages").has("away")) {
        awayNotice = d.getJSONObject("messages").getString("away");
      }
      if (d.has("messages") && d.getJSONObject("messages").has("greeting")) {
        presentNotice = d.getJSONObject("messages").getString("greeting");
      }
      for (int i=0;i<s.length();i++) {
        JSONArray inner = s.getJSONArray(i);
        String k = inner.getString(0);
        if ("title".equals(k)) {
          titleText = inner.getString(1);
        } else if ("title_away".equals(k)) {
          titleAwayText = inner.getString(1);
        } else if ("placeholder".equals(k)) {
          input.setHint(inner.getString(1));
        } else if ("userlabel".equals(k)) {
          userlabel = inner.getString(1);
        } else if ("send_button_label".equals(k)) {
          send.setText(inner.getString(1));
        }
      }
    } catch (Exception e) { }
    // Identity goes to private preferences only when the app id or device id differs from what is
    // stored. Example: stored app "a1" and user "u1", new device id "u2", so app, user id and any
    // name, email and phone are written; fields missing from userData are left as they were.
    SharedPreferences prefs = getSharedPreferences("cysato", MODE_PRIVATE);
    try {
      if (userData.has("com.cysato.deviceid")) {
        boolean different = !prefs.getString("app", "").equals(appId);
        if (!different) {
          different = !userData.getString("com.cysato.deviceid").equals(prefs.getString("userid", null));
        }
        if (different) {
          SharedPreferences.Editor ed = prefs.edit();
          ed.putString("app", appId);
          ed.putString("userid", userData.getString("com.cysato.deviceid"));
          if (userData.has("com.cysato.name")) {
            ed.putString("name",userData.getString("com.cysato.name"));
          }
          if (userData.has("com.cysato.email")) {
            ed.putString("email",userData.getString("com.cysato.email"));
          }
          if (userData.has("com.cysato.phone")) {
            ed.putString("phone",userData.getString("com.cysato.phone"));
          }
          ed.commit();
        }
      }
    } catch (Exception e) { } 
  }

  /**
   * Default hook: a json message whose body has action "set", name "title" and a value changes the
   * title. A subclass overriding it should call super to keep that behavior.
   */
  protected void onMessageReceived(ChatMessage msg) {
    if ("json".equals(msg.subtype)) {
      // a json message can set the title
      try {
        JSONObject jse = msg.source.getJSONObject("body");
        if (jse.has("action") && "set".equals(jse.getString("action")) &&
            jse.has("name") && "title".equals(jse.getString("name")) &&
            jse.has("value")) {
          updateTitle(jse.getString("value"));
        }
      } catch (Exception e) { }
    }
  }
  /**
   * Empty hooks for subclasses, each called on the handler thread.
   */
  protected void onMessageSent(ChatMessage msg) {
  }

  protected void onOperatorAccepted(String user) {
  }
  protected void onUserOnline(String userId) {
  }
  protected void onUserOffline(String userId) {
  }
  protected void onOperatorOnline() {
  }
  protected void onOperatorOffline() {
  }
  protected void onConnected() {
  }
  protected void onDisconnected() {
  }

  /**
   * Lifecycle entry: configure from the Intent, build or inflate the window, take over a retained
   * connection and media objects or create new ones, then start the worker threads and the
   * reconnect receiver. Steps are ordered because later ones read fields the earlier ones set.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    try {
      // Detects the action bar API by reflection; requestWindowFeature must come before
      // super.onCreate and setContentView, so the title is removed first when there is no action
      // bar.
      Activity.class.getMethod("getActionBar",  new Class[0]);
      hasActionBar = true;
    } catch (Exception e) { }
    if (!hasActionBar) requestWindowFeature(Window.FEATURE_NO_TITLE);

    super.onCreate(savedInstanceState);

    if (hasActionBar) ActionBarCompat.activateHome(this);

    Intent intent = getIntent();
    // Nothing else is set up, including the connection, which is why onDestroy checks for null.
    if (!intent.hasExtra(KEY_APPID)) {
      finish();
      return;
    }
    appId = intent.getStringExtra(KEY_APPID);
    stopped = false;
    idled = false;
    windowLayout = -1;
    messageLayout = -1;
    timestampsAlways = timestampsNever = false;
    if (intent.hasExtra(KEY_WINDOW_LAYOUT)) {
      windowLayout = intent.getIntExtra(KEY_WINDOW_LAYOUT, -1);
    }
    if (intent.hasExtra(KEY_MESSAGE_LAYOUT)) {
      messageLayout = intent.getIntExtra(KEY_MESSAGE_LAYOUT, -1);
    }
    if (intent.hasExtra(KEY_SHOW_TIMESTAMPS)) {
      timestampsAlways = SHOW_TIMESTAMPS_ALWAYS.equals(intent.getStringExtra(KEY_SHOW_TIMESTAMPS));
      timestampsNever = SHOW_TIMESTAMPS_NEVER.equals(intent.getStringExtra(KEY_SHOW_TIMESTAMPS));
    }

    // Theme values and drawables must exist before the window is built.
    setupDefaults();
    buildDrawables();

    hideAvailability = intent.hasExtra(KEY_HIDE_AVAILABILITY);
    if (!hideAvailability && hasActionBar) ActionBarCompat.setStatusIcon(CysatoCore.this, disconnected);

    // A custom window layout must have a RelativeLayout root, since it is cast to one.
    root = windowLayout == -1 ? buildLayout() : (RelativeLayout)((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(windowLayout, null);

    setContentView(root);

    // look up the view ids of a custom window layout
    Resources res = null;
    // A custom layout's views are found by fixed names in the app package. Send, input, list and
    // input bar are dereferenced later and so are required; the others may be missing, leaving
    // their fields null.
    if (windowLayout != -1) {
      res = getResources();
      SEND_ID = res.getIdentifier("cysato_send", "id", getPackageName());
      INPUT_BAR_ID = res.getIdentifier("cysato_input_bar", "id", getPackageName());
      INPUT_ID = res.getIdentifier("cysato_input", "id", getPackageName());
      MESSAGING_ID = res.getIdentifier("cysato_messaging", "id", getPackageName());
      ICONSTATUS_ID = res.getIdentifier("cysato_statusicon", "id", getPackageName());
      TITLEBAR_ID = res.getIdentifier("cysato_titlebar", "id", getPackageName());
      GETCONTENT_ID = res.getIdentifier("cysato_getcontent", "id", getPackageName());
      SEPARATOR_ID_1 = res.getIdentifier("cysato_separator", "id", getPackageName());

      send = (Button)findViewById(SEND_ID);
      input = (EditText)findViewById(INPUT_ID);
      input.addTextChangedListener(textWatcher);
      list = (ListView)findViewById(android.R.id.list);
      inputBar = (RelativeLayout)findViewById(INPUT_BAR_ID);
      title = (TextView)findViewById(android.R.id.title);
      messaging = MESSAGING_ID != 0 ? (TextView)findViewById(MESSAGING_ID) : null;
      // With an action bar the status icon and attachment button live there, so layout views with
      // those names are ignored.
      if (!hasActionBar) {
        statusicon = ICONSTATUS_ID != 0 ? (ImageView)findViewById(ICONSTATUS_ID) : null;
        getContent = GETCONTENT_ID != 0 ? (ImageButton)findViewById(GETCONTENT_ID) : null;
        if (getContent != null) {
          getContent.setEnabled(false);
          getContent.setOnClickListener(this);
        }
      }
      separator1 = SEPARATOR_ID_1 != 0 ? findViewById(SEPARATOR_ID_1) : null;
      if (separator1 != null) separator1.setVisibility(View.GONE);
    }
    // Message layout ids are resolved here once, before any row is drawn.
    if (messageLayout != -1) {
      if (res == null) {
        res = getResources();
      }
      CONTENT_ID = res.getIdentifier("cysato_content", "id", getPackageName());
      TIMESTAMP_ID = res.getIdentifier("cysato_timestamp", "id", getPackageName());
      THUMB_ID = res.getIdentifier("cysato_thumb", "id", getPackageName());
      PROGRESS_ID = res.getIdentifier("cysato_progress", "id", getPackageName());
      GO_ID = res.getIdentifier("cysato_go", "id", getPackageName());
      THUMB_TIMESTAMP_ID = res.getIdentifier("cysato_thumb_timestamp", "id", getPackageName());
      DETAIL_ID = res.getIdentifier("cysato_detail", "id", getPackageName());
    } else {
      CONTENT_ID = DEFAULT_CONTENT_ID;
      TIMESTAMP_ID = DEFAULT_TIMESTAMP_ID;
      THUMB_ID = DEFAULT_THUMB_ID;
      PROGRESS_ID = DEFAULT_PROGRESS_ID;
      GO_ID = DEFAULT_GO_ID;
      THUMB_TIMESTAMP_ID = DEFAULT_THUMB_TIMESTAMP_ID;
      DETAIL_ID = DEFAULT_DETAIL_ID;
    }

    // Restores an unsent draft saved by onSaveInstanceState.
    if (savedInstanceState != null && savedInstanceState.containsKey("input")) {
      input.setText(savedInstanceState.getString("input"));
      input.requestFocus();
    }

    // Defaults first, then Intent values override them.
    userlabel = "Me";
    titleText = "Support";
    titleAwayText = null;
    if (intent.hasExtra(KEY_TITLE)){
      titleText = intent.getStringExtra(KEY_TITLE);
    }
    if (intent.hasExtra(KEY_FEED_MODE)) {
      inputBar.setVisibility(View.GONE);
    }
    permission = null;
    peer = null;
    peerPermission = null;
    if (intent.hasExtra(KEY_PERMISSION)) {
      permission = intent.getStringExtra(KEY_PERMISSION);
    }
    // Peer mode needs a display name and cannot be a feed; a missing peer permission becomes an
    // empty string so the Host never returns null in peer mode.
    if (intent.hasExtra(KEY_PEER)) {
      peer = intent.getStringExtra(KEY_PEER);
      if (!intent.hasExtra(KEY_NAME)) {
        finish(); 
      }
      if (intent.hasExtra(KEY_FEED_MODE)) {
        finish();
      }
      if (intent.hasExtra(KEY_PEER_PERMISSION)) {
        peerPermission = intent.getStringExtra(KEY_PEER_PERMISSION);
      } else {
        peerPermission = "";
      }
    }
    awayNotice = "We're not here right now, but let us know how we can help and we'll get back to you as soon as possible!";
    if (intent.hasExtra(KEY_AWAY_NOTICE)) {
      awayNotice = intent.getStringExtra(KEY_AWAY_NOTICE);
    }
    presentNotice = "Talk to us: we're here to help!";
    if (intent.hasExtra(KEY_PRESENT_NOTICE)) {
      presentNotice = intent.getStringExtra(KEY_PRESENT_NOTICE);
    }
    reconnectFailedNotice = "An error occured connecting to the chat server: please verify that your network connection is up.";
    authFailedNotice = "An error occured authenticating the chat connection: please verify that your network connection is up.";
    unavailableNotice = "Live chat service is currently unavailable: please try again later.";
    disabledNotice = "Live chat service is disabled: please contact the developer directly.";
    connectingNotice = "Connecting...";
    userConnectionErrorNotice = "An error occured connecting to that user: please try again later.";
    peerConnectNotice = "You're connected!";
    userOnlineNotice = "%s is available.";
    userOfflineNotice = "%s is no longer available.";
    typeahead = false;

    if (statusicon != null)
      statusicon.setImageDrawable(disconnected);
    if (intent.hasExtra(KEY_HIDE_AVAILABILITY)) {
      if (statusicon != null)
        statusicon.setVisibility(View.INVISIBLE);
    }

    // After a configuration change the connection, player, recorder, recording path and start time
    // carry over. A message that was playing gets a new completion listener with its id but no
    // button; getView attaches the button when that row is drawn.
    Retain retained = (Retain)getLastNonConfigurationInstance();
    playbackListener = null;
    if (retained == null) {
      player = new MediaPlayer();
      recording = -1l;
      recorder = null;
    } else {
      connection = retained.connection;
      player = retained.player;
      recorder = retained.recorder;
      recorderPath = retained.path;
      recording = retained.recording;
      if (retained.id != null) {
        playbackListener = new AudioPlaybackCompletionListener(retained.id, null, null);
        player.setOnCompletionListener(playbackListener);
      }
    }

    // A new connection gets this Host; a retained one is handed this instance's Host through
    // endTransition so its callbacks reach the new handler.
    if (connection == null) {
      connection = new CysatoRemoteConnection(host);
      if (intent.hasExtra(KEY_GROUP)) {
        connection.setGroup(intent.getStringExtra(KEY_GROUP));
      }
    } else {
      connection.endTransition(host);
    }
    // Per-instance state starts fresh even when the connection was retained.
    retainInstances = false;
    retryScheduled = false;
    disableAnimations = false;
    ard = null;
    // Extra values are copied under fixed keys; latitude and longitude are doubles, and errors
    // from building the JSON are swallowed, leaving the fields added so far.
    userData = new JSONObject();
    try {
      if (intent.hasExtra(KEY_NAME)) {
        userData.put("com.cysato.name", intent.getStringExtra(KEY_NAME));
      }
      if (intent.hasExtra(KEY_CONTEXT)) {
        userData.put("com.cysato.context", intent.getStringExtra(KEY_CONTEXT));
      }

      if (intent.hasExtra(KEY_DEVICEID)) {
        userData.put("com.cysato.deviceid", intent.getStringExtra(KEY_DEVICEID));
      }
      if (intent.hasExtra(KEY_LOCATION)) {
        userData.put("com.cysato.location", intent.getStringExtra(KEY_LOCATION));
      }
      if (intent.hasExtra(KEY_EMAIL)) {
        userData.put("com.cysato.email", intent.getStringExtra(KEY_EMAIL));
      }
      if (intent.hasExtra(KEY_PHONE)) {
        userData.put("com.cysato.phone", intent.getStringExtra(KEY_PHONE));
      }
      if (intent.hasExtra(KEY_LATITUDE)) {
        userData.put("com.cysato.latitude", intent.getDoubleExtra(KEY_LATITUDE, 0));
      }
      if (intent.hasExtra(KEY_LONGITUDE)) {
        userData.put("com.cysato.longitude", intent.getDoubleExtra(KEY_LONGITUDE, 0));
      }
      if (intent.hasExtra(KEY_GCM_TOKEN)) {
        userData.put("com.cysato.token", intent.getStringExtra(KEY_GCM_TOKEN));
      } else if (gcmId != null) {
        userData.put("com.cysato.token", gcmId);
      }
      if (intent.hasExtra(KEY_CUSTOM_DATA)) {
        userData.put("com.cysato.custom", intent.getStringExtra(KEY_CUSTOM_DATA));
      }

      if (intent.hasExtra(KEY_HOSTENV)) {
        userData.put("com.cysato.hostenv", intent.getStringExtra(KEY_HOSTENV));
      }

      // Tag arrays are joined with commas, e.g. {"a","b"} becomes "a,b"; the builder starts with
      // room for 15 characters per tag.
      if (intent.hasExtra(KEY_TAGS)) {
        String[] tags = intent.getStringArrayExtra(KEY_TAGS);
        if (tags != null) {
          StringBuilder tagstr = new StringBuilder(tags.length * 15);
          for (int i=0;i<tags.length;i++) {
            if (i > 0) {
              tagstr.append(",");
            }
            tagstr.append(tags[i]);
          }
          userData.put("com.cysato.tags", tagstr.toString());
        }
      }
      if (intent.hasExtra(KEY_USERTAGS)) {
        String[] tags = intent.getStringArrayExtra(KEY_USERTAGS);
        if (tags != null) {
          StringBuilder tagstr = new StringBuilder(tags.length * 15);
          for (int i=0;i<tags.length;i++) {
            if (i > 0) {
              tagstr.append(",");
            }
            tagstr.append(tags[i]);
          }
          userData.put("com.cysato.usertags", tagstr.toString());
        }
      }
    } catch (Exception e) { }

    send.setOnClickListener(this);

    // Separate single threads: exec decodes bitmaps and dbExec runs queries, so queries finish in
    // the order they were queued.
    exec = Executors.newFixedThreadPool(1);
    dbExec = Executors.newFixedThreadPool(1);

    // Messages
    ROW_COL_CONTEXT = -1;
    // -1 marks the column indexes as unresolved, so the first getView looks them up on the cursor.
    ROW_COL_SUBTYPE = -1;
    ROW_COL_ATTRIB = -1;
    ROW_COL_SENDER = -1;
    ROW_COL_TO = -1;
    ROW_COL_REMOTEID = -1;
    ROW_COL_CREATED = -1;
    ROW_COL_BODY = -1;
    ROW_COL_FROM = -1;
    ROW_COL_ID = -1;

    transfers = new HashMap<String, CysatoTransferMonitor>(5);
    transferHistory = new HashMap<String, Long>(5);

    // Runs after the layout is built because setupMessageOptions may hide the attachment button.
    setupBitmapCache();
    setupMessageOptions();

    messagesReceived = false;

    // set up the reconnect receiver.
    IntentFilter filter = new IntentFilter("CysatoRemoteConnection.RECONNECT_NOTIFICATION");
    // A reconnect broadcast only posts MSG_CONNECTION_RECONNECT; onDestroy unregisters the
    // receiver.
    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        msgHandler.sendEmptyMessageDelayed(MSG_CONNECTION_RECONNECT,1l);
      }
    };
    registerReceiver(receiver, filter);
  }

  /**
   * Called from the Host callback; marks the result once, then posts the message to the handler
   * for the hook.
   */
  void processChatMessage(ChatMessage msg) {
    if (!messagesReceived) {
      messagesReceived = true;
      setResult(RESULT_MESSAGES_RECEIVED);
    }
    Message message = Message.obtain();
    message.what = MSG_MESSAGE_RECEIVED;
    message.obj = msg;
    msgHandler.sendMessageDelayed(message,1l);
  }

  /**
   * Hook for custom rows: return true to take over drawing the given row. Fields changed on the
   * ChatMessage are read back when it returns false.
   */
  protected boolean renderMessage(View v, ChatMessage cm) {
    return false;
  }

  /**
   * Option menu ids from 4 upward map to messageOptions positions, e.g. id 5 is position 1, "Voice
   * Message" when both options exist.
   */
  private static final int MENU_ICON_START = 4;

  /**
   * Menu items are added only with an action bar, and only when at least one attachment option
   * exists; the label defaults to "Send".
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    Intent intent = getIntent();
    if (!hasActionBar) {
      return super.onCreateOptionsMenu(menu);
    } else {
      super.onCreateOptionsMenu(menu);
      if (messageOptions != null && messageOptions.getCount() != 0) {
        MenuItem mi = menu.add(Menu.NONE,MENU_ATTACHMENT, Menu.NONE, intent.hasExtra(KEY_ATTACHMENT_LABEL) ? String.valueOf(intent.getStringExtra(KEY_ATTACHMENT_LABEL)) : "Send");
        mi.setIcon(attachment);
        ActionBarCompat.addToActionBar(this, mi, messageOptions);
      }
    }
    return true;
  }

  /**
   * Dispatches on the option labels built in setupMessageOptions, so a renamed label must change
   * in both places.
   */
  void performSelectMessageOption(int position) {
    if ("Picture".equals(messageOptions.getItem(position))) {
      showDialog(DIALOG_SELECT_IMAGE);
    } else if ("Voice Message".equals(messageOptions.getItem(position))) {
      showDialog(DIALOG_SELECT_AUDIO);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (hasActionBar && ActionBarCompat.isHome(item.getItemId())) {
      finish();
    } else if (item.getItemId() >= MENU_ICON_START) {
      performSelectMessageOption(item.getItemId() - MENU_ICON_START);
    } else {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /**
   * The pause handling is delayed one second so a quick resume can cancel it.
   */
  @Override
  public void onPause() {
    super.onPause();
    msgHandler.sendEmptyMessageDelayed(MSG_ACTIVITY_PAUSE,1000l);
  }
  /**
   * Cancels pending stop and pause work. If disconnected, a retry is posted at once; otherwise the
   * icon, input and attachment button are set as on connect and the retry loop is cleared. The
   * message list is re-queried either way.
   */
  @Override
  public void onResume() {
    super.onResume();
    msgHandler.removeMessages(MSG_ACTIVITY_STOP);
    msgHandler.removeMessages(MSG_ACTIVITY_PAUSE);
    if (!connection.connected()) {
      Toast.makeText(this, "Connecting...", Toast.LENGTH_LONG).show();
      msgHandler.sendEmptyMessageDelayed(MSG_RETRY, 1l);
      retryScheduled = true;
    } else {
      if (statusicon != null)
        statusicon.setImageDrawable(online);
      if (hasActionBar && !hideAvailability) ActionBarCompat.updateStatusIcon(CysatoCore.this, online);
      connection.start();
      send.setEnabled(true);
      if (connection.isFileMessagingEnabled() && !getIntent().hasExtra(KEY_FEED_MODE)) {
        if (getContent != null)
          getContent.setVisibility(View.VISIBLE);
        if (separator1 != null)
          separator1.setVisibility(View.VISIBLE);
        if (getContent != null)
          getContent.setEnabled(true);
      }
      if (getIntent().hasExtra(KEY_INPUT_FOCUS)) {
        input.requestFocus();
      }
      msgHandler.removeMessages(MSG_RETRY);
      retryScheduled = false;
    }
    dbExec.execute(createQuery);
  }

  /**
   * startTransition marks the connection as handed over so onDestroy does not disconnect it. The
   * playing message id is kept only while the player is playing, and retainInstances protects the
   * player and recorder from this instance's teardown.
   */
  @Override
  public Object onRetainNonConfigurationInstance() {
    connection.startTransition();
    Retain retain = new Retain();
    retain.connection = connection;
    retain.player = player;
    retain.id = null;
    if (retain.player.isPlaying() && playbackListener != null) {
      retain.id = playbackListener.id;
    }
    retain.recorder = recorder;
    retain.path = recorderPath;
    retain.recording = recording;
    retainInstances = true;
    return retain;
  }

  /**
   * Only a non-empty draft is saved; onCreate restores it and focuses the input.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    String text = input.getText().toString();
    if (!"".equals(text)) {
      outState.putString("input",text);
    }
  }

  /**
   * stopped blocks the retry loop from scheduling more attempts while the activity is not visible.
   */
  @Override
  public void onStart() {
    super.onStart();
    stopped = false;
  }

  @Override
  public void onStop() {
    super.onStop();
    // Media teardown waits 2 seconds so a configuration change can set retainInstances or onResume
    // can cancel it.
    msgHandler.sendEmptyMessageDelayed(MSG_ACTIVITY_STOP, 2000l);
    stopped = true;
  }

  /**
   * The draft is trimmed, so "  hi  " sends "hi" and whitespace-only input sends nothing; the
   * field is cleared only after sending.
   */
  @Override
  public void onClick(View v) {
    if (v == send) {
      String text = input.getText().toString().trim();
      if (text.length() > 0) {
        connection.sendTextMessage(text);
        input.setText("");
      }
    } else if (v == getContent) {
      showDialog(DIALOG_SELECT_MESSAGE_TYPE);
    }
  }

  /**
   * A camera result reads back the file path stored before launch and clears it after queueing; a
   * picker result sends the returned Uri. Cancelled results do nothing.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_IMAGE_CAPTURE: {
        if (resultCode == RESULT_OK) {
          String path = connection.getCapturePath();
          if (path != null) {
            File f = new File(path);
            connection.queuePictureMessage(Uri.fromFile(f), f, null);
            connection.clearCapturePath();
          }
        }
      }
      break;
      case REQUEST_IMAGE_CONTENT: {
        if (resultCode == RESULT_OK) {
          Uri u = data.getData();
          connection.queuePictureMessage(u, null, null);
        }
      }
      break;
    }
  }

  /**
   * Teardown order: disconnect unless the connection is being handed over, shut down the
   * connection and exec, unregister the receiver, then detach the player listener from any row
   * button. Media objects are released only when no successor instance takes them.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    // nothing was set up when the activity finished early in onCreate
    if (connection == null) {
      return;
    }
    if (!connection.isTransitioning()) {
      if (connection.connected())
        connection.disconnect();
    }
    connection.shutdown();
    exec.shutdown();

    unregisterReceiver(receiver);
    msgHandler.removeMessages(MSG_RETRY);
    retryScheduled = false;

    player.setOnCompletionListener(null);
    if (playbackListener != null) {
      playbackListener.button = null;
    }
    if (!retainInstances) {
      if (player.isPlaying()) {
        player.stop();
      }
      player.release();
      player = null;
      msgHandler.removeMessages(MSG_UPDATE_DISPLAY_TIME);
      // An active recording is stopped after its dialog is removed, so the dialog cannot touch the
      // recorder afterwards.
      if (recording != -1l) {
        removeDialog(DIALOG_RECORD_AUDIO);
        ard = null;
        try {
          stopRecording();
        } catch (Exception e) { }
      }
      if (recorder != null) {
        recorder.release();
        recorder = null;
      }
    }
  }

  /**
   * Each edit restarts an idle connection unless a retry is already scheduled, and with typeahead
   * on sends the trimmed draft while connected.
   */
  private TextWatcher textWatcher = new TextWatcher() {
    @Override
    public void afterTextChanged(Editable s) {
      if (connection != null) {
        if (!retryScheduled && !connection.connected() && !connection.connecting()) {
          connection.start();
        }
        if (typeahead && connection.connected()) {
          String txt = s.toString().trim();
          if (!"".equals(txt)) {
            connection.sendIndicator("com.cysato.typeahead", txt);
          }
        }
      }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
  };

  /**
   * Queues a fresh query; rows update when MSG_NEW_CURSOR comes back.
   */
  void notifyContentChanged() {
    dbExec.execute(createQuery);
  }

  /**
   * Runs on dbExec: loads support messages, or the peer's messages in peer mode, and hands the
   * cursor to the handler.
   */
  private Runnable createQuery = new Runnable() {
    @Override
    public void run() {
      Cursor c = peer == null ? connection.loadSupportMessages() : connection.loadPeerMessages(peer);
      Message msg = Message.obtain();
      msg.what = MSG_NEW_CURSOR;
      msg.obj = c;
      msgHandler.sendMessageDelayed(msg,1l);
    }
  };

  /**
   * Loaders with no content URI whose background load reads messages straight from the connection.
   */
  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // support messages by default, the peer's messages if a peer was given
    return peer == null ? 
      new CursorLoader(this, null, null, null, null, null) {
        @Override
        public Cursor loadInBackground() {
          return connection.loadSupportMessages();
        }
      }
      :
      new CursorLoader(this, null, null, null, null, null) {
        @Override
        public Cursor loadInBackground() {
          return connection.loadPeerMessages(peer);
        }
      };
  }

  // pull the loader result out and update the cursor...
  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    // Only LOADER_ID is handled; swapCursor does not close the previous cursor, and the scroll to
    // the newest row is posted afterwards.
    switch (loader.getId()) {
      case LOADER_ID : {
        adapter.swapCursor(data);
        msgHandler.sendEmptyMessageDelayed(MSG_DATASET_CHANGED, 1l);
      }
      break;
    }
  }

  // reset the loader to an empty cursor
  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // Drops the adapter's cursor when the loader is reset.
    switch (loader.getId()) {
      case LOADER_ID : {
        adapter.swapCursor(null);
      }
      break;
    }
  }

  /**
   * One player shared by message rows and the recorder dialog, so only one audio plays at a time;
   * playbackListener records what is playing.
   */
  private AudioPlaybackCompletionListener playbackListener;
  private MediaPlayer player;

  /**
   * Tracks the message id playing, 0 for the dialog's own recording, and the row button showing
   * "Stop". On completion the button is reset only if its tag still matches the position, since
   * list rows are recycled. A listener rebuilt after a configuration change has a null position,
   * so completion leaves it untouched.
   */
  class AudioPlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    Long id;
    Button button;
    Integer position;
    AudioPlaybackCompletionListener(Long id, Integer position, Button button) {
      this.id = id;
      this.button = button;
      this.position = position;
    }
    @Override
    public void onCompletion(MediaPlayer mp) {
      if (position != null) {
        if (button != null && position.equals(button.getTag())) {
          button.setText("Play");
        }
        id = null;
        position = null;
      }
    }
  }

  /**
   * recorder.stop throws when called too soon after start, and then recording stays set; on
   * success the cap and ticker messages are cancelled. Callers catch the exception.
   */
  boolean stopRecording() throws Exception	{
    recorder.stop();
    recording = -1l;
    msgHandler.removeMessages(MSG_STOP_RECORDING);
    msgHandler.removeMessages(MSG_UPDATE_DISPLAY_TIME);
    return true;
  }

  /**
   * recording holds the start time in milliseconds for the elapsed display; the cap fires after 5
   * × 60 × 1000 = 300000 ms.
   */
  void startRecording() throws Exception	{
    recorder.start();
    recording = System.currentTimeMillis();
    msgHandler.sendEmptyMessageDelayed(MSG_STOP_RECORDING, 5*60*1000l);
    msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500l);
  }

  /**
   * -1 means not recording, otherwise the start time.
   */
  private long recording;

  /**
   * Formats as hh:mm:ss with hours only when nonzero. Example: 3723456 ms gives "01:02:03.456"
   * with millis, since hours are 1, minutes 123456 / 60000 = 2, seconds 3456 / 1000 = 3. Hours
   * above 99 keep all digits, e.g. "123:"; 65000 gives "01:05"; negative values get a leading
   * minus.
   */
  private static String formatMillis(long delta, boolean includemillis) {
    StringBuilder b = new StringBuilder(12);
    if (delta < 0l) {
      b.append('-');
      delta = Math.abs(delta);
    }
    long hours = delta/(60*60*1000l);
    if (hours > 0) {
      String h = "0" + hours;
      b.append(h.length() > 2 ? h.substring(1) : h);
      b.append(":");
    }
    String m = "0" + ((delta % (60*60*1000l))/(60*1000l));
    b.append(m.substring(m.length() - 2));
    b.append(":");
    String s = "0" + ((delta % (60*1000l))/(1000l));
    b.append(s.substring(s.length() - 2));     
    if (includemillis) {
      b.append(".");
      String ms = "00" + (delta % 1000l);
      b.append(ms.substring(ms.length() - 3));
    }
    return b.toString();
  }

  /**
   * Reuses the single listener: a previous row button still showing that position goes back to
   * "Play" before the new button, id and position are bound. The button must be non-null since its
   * text is set to "Stop".
   */
  void setupPlayback(Long id, Integer position, Button button) {
    if (playbackListener == null) {
      playbackListener = new AudioPlaybackCompletionListener(id, position, button);
      player.setOnCompletionListener(playbackListener);
    } else {
      if (playbackListener.button != null && playbackListener.position != null && 
          playbackListener.position.equals(playbackListener.button.getTag())) {
        playbackListener.button.setText("Play");
      }
      playbackListener.button = button;
      playbackListener.id = id;
      playbackListener.position = position;
    }
    button.setText("Stop");
  }

  /**
   * Only audio and image subtypes get a message; any other subtype is silent.
   */
  void unavailable(String subtype) {
    if ("audio".equals(subtype)) {
      Toast.makeText(this, "The selected audio message is no longer available.", Toast.LENGTH_SHORT).show();
    } else if ("image".equals(subtype)) {
      Toast.makeText(this, "The selected image is no longer available.", Toast.LENGTH_SHORT).show();
    }
  }
  /**
   * Plays the file path stored in the row attributes; returns false with a toast when attributes
   * are null, unparsable or lack a file, so the caller sets up playback only on success.
   */
  boolean playAudio(String attributes) {
    if (attributes != null) {
      try {
        JSONObject js = (JSONObject)new JSONTokener(attributes).nextValue();
        if (js.has("file")) {
          playFile(js.getString("file"), true);
          return true;
        }
      } catch (Exception e) {
        Log.v("CysatoCore","Exception playing audio [" + e.getMessage() + "]", e);
      }
    } 
    Toast.makeText(this, "The audio message could not be loaded.", Toast.LENGTH_SHORT).show();
    return false;
  }

  /**
   * reset comes first because MediaPlayer accepts a data source only in its idle state; prepare
   * blocks until the file is ready.
   */
  void playFile(String path, boolean play) throws Exception {
    player.reset();
    player.setDataSource(path);
    player.prepare();
    if (play) {
      player.start();
    }
  }

  void displayImage(String attributes) {
    if (attributes != null) {
      try {
        JSONObject js = (JSONObject)new JSONTokener(attributes).nextValue();
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        if (js.has("contenturi")) {
          intent.setDataAndType(Uri.parse(js.getString("contenturi")), "image/*");
          startActivity(intent);
          return;
        } else if (js.has("file")) {
          intent.setDataAndType(Uri.parse("file://" + js.getString("file").replace(" ", "%20")), "image/*");
          startActivity(intent);
          return;
        }
      } catch (Exception e) {
        Log.v("CysatoCore","Exception displaying bitmap [" + e.getMessage() + "]", e);
      }
    } 
    Toast.makeText(this, "The image could not be loaded.", Toast.LENGTH_SHORT).show();
  }

  /**
   * The toast gives the user the DELAY_OPEN_URL interval to see what is about to open.
   */
  void processURL(String u) {
    Toast.makeText(this, "Opening " + u + "...", Toast.LENGTH_LONG).show();
    msgHandler.sendMessageDelayed(msgHandler.obtainMessage(MSG_OPEN_URL, u), DELAY_OPEN_URL);
  }

  /**
   * Managed dialogs are created once and reused by showDialog; the record dialog is removed on
   * close, so it is rebuilt and its recorder re-checked each time. If the recorder cannot be
   * prepared, ard and the returned dialog are null.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_SELECT_MESSAGE_TYPE : {
        dialog = new Dialog(this);
        dialog.setTitle("Send a:");
        dialog.setCancelable(true);

        ListView view = new ListView(this);
        view.setBackgroundColor(Color.WHITE);
        view.setCacheColorHint(Color.WHITE);
        view.setAdapter(messageOptions);
        final Dialog openDialog = dialog;
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            openDialog.dismiss();
            performSelectMessageOption(position);
          }
        });
        dialog.setContentView(view);

        break;
      }
      case DIALOG_RECORD_AUDIO : {
        ard = new AudioRecorderDialog(this);
        if (ard.path == null) ard = null;
        dialog = ard;
      }
      break;
      case DIALOG_SELECT_IMAGE : {
        dialog = new Dialog(this);
        dialog.setTitle("Select a picture from:");
        dialog.setCancelable(true);

        ListView view = new ListView(this);
        view.setBackgroundColor(Color.WHITE);
        view.setCacheColorHint(Color.WHITE);
        view.setAdapter(imageOptions);
        final Dialog openDialog = dialog;
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            openDialog.dismiss();
            performSelectImage(position);
          }
        });
        dialog.setContentView(view);
      }
      break;
      case DIALOG_SELECT_AUDIO : {
        dialog = new Dialog(this);
        dialog.setTitle("Send a voice message:");
        dialog.setCancelable(true);

        ListView view = new ListView(this);
        view.setBackgroundColor(Color.WHITE);
        view.setCacheColorHint(Color.WHITE);
        view.setAdapter(audioOptions);
        final Dialog openDialog = dialog;
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            openDialog.dismiss();
            performSelectAudio(position);
          }
        });
        dialog.setContentView(view);
      }
      break;
      default: return null;
    }
    return dialog;
  }

  /**
   * Dialog ids for showDialog and onCreateDialog.
   */
  private static final int DIALOG_SELECT_MESSAGE_TYPE = 1;
  private static final int DIALOG_SELECT_IMAGE = 2;
  private static final int DIALOG_SELECT_AUDIO = 3;
  private static final int DIALOG_RECORD_AUDIO = 4;

  /**
   * Copies action, type and categories from the shared intent and targets the chosen app's
   * activity. For the camera a new file is created through the connection, its path is stored for
   * onActivityResult and passed as EXTRA_OUTPUT; failing to create it cancels silently.
   */
  void performSelectImage(int position) {
    MenuOption f = imageOptions.getItem(position);
    ResolveInfo i = f.ri;
    Intent it = f.intent.cloneFilter();
    it.setClassName(i.activityInfo.packageName, i.activityInfo.name);
    try {
      if (f.addExtra) {
        File file = connection.createImageFile(null);
        connection.setCapturePath(file.getAbsolutePath());
        it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
      }
      startActivityForResult(it, f.returnCode);
    } catch (IOException e) {
    }
  }

  /**
   * An option with no intent opens the recorder dialog; an option with an intent launches like an
   * image option.
   */
  void performSelectAudio(int position) {
    MenuOption f = audioOptions.getItem(position);
    if (f.intent == null) {
      showDialog(DIALOG_RECORD_AUDIO);
    } else {
      ResolveInfo i = f.ri;
      Intent it = f.intent.cloneFilter();
      try {
        if (f.addExtra) {
          File file = connection.createImageFile(null);
          connection.setCapturePath(file.getAbsolutePath());
          it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        }
        startActivityForResult(it, f.returnCode);
      } catch (IOException e) {
      }
    }
  }

  /**
   * Transfers are requested only while connected; otherwise the click does nothing.
   */
  void downloadFile(Long id) {
    if (connection != null  && connection.connected()) {
      connection.downloadFile(id);
    }
  }
  
  void downloadThumb(Long id) {
    if (connection != null && connection.connected()) {
      connection.downloadThumb(id);
    }
  }

  /**
   * Cache capacity is a sixteenth of the app memory class, in bytes; e.g. a 64 MB class gives
   * 4194304 bytes. sizeOf counts each bitmap by row bytes times height so both sides use bytes.
   */
  void setupBitmapCache() {
    final int memClass = ((ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    final int cacheSize = 1024 * 1024 * memClass / 16;
    bitmapCache = new LruCache<Long, Bitmap>(cacheSize) {
      @Override
      protected int sizeOf(Long key, Bitmap bitmap) {
        return bitmap.getRowBytes() * bitmap.getHeight();
      } 
    };
  }

  /**
   * Adds one option per camera app when the device has a camera, marked to receive an output file,
   * and one per image picker; labels and icons come from each app.
   */
  void setupImageOptions() {
    PackageManager packageManager = getPackageManager();
    imageOptionsList = new ArrayList<MenuOption>(3);

    if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
      final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      List<ResolveInfo> resultsList = packageManager.queryIntentActivities(captureIntent,
          PackageManager.MATCH_DEFAULT_ONLY);
      if (resultsList.size() > 0) {
        int num = resultsList.size();
        for (int i=0;i<num;i++) {
          ResolveInfo ri = resultsList.get(i);
          imageOptionsList.add(new MenuOption(ri.loadIcon(packageManager),ri.loadLabel(packageManager).toString(),ri,captureIntent,true,REQUEST_IMAGE_CAPTURE));
        }
      }
    }
    Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
    pickIntent.setType("image/*");
    List<ResolveInfo> resultsList = packageManager.queryIntentActivities(pickIntent,
        PackageManager.MATCH_DEFAULT_ONLY);

    if (resultsList.size() > 0) {
      int num = resultsList.size();
      for (int i=0;i<num;i++) {
        ResolveInfo ri = resultsList.get(i);
        imageOptionsList.add(new MenuOption(ri.loadIcon(packageManager),ri.loadLabel(packageManager).toString(),ri,pickIntent,false,REQUEST_IMAGE_CONTENT));
      }
    }
    // A new row view is styled once when created; every call then rebinds icon and title for its
    // position.
    imageOptions = new ArrayAdapter<MenuOption>(this, android.R.layout.activity_list_item, imageOptionsList) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        MenuOption mo;
        if (v == null) {
          LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          v = vi.inflate(android.R.layout.activity_list_item, parent, false);
          ImageView iv = (ImageView)v.findViewById(android.R.id.icon);
          LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(icon_size, icon_size);
          llp.gravity = Gravity.CENTER_VERTICAL;
          iv.setLayoutParams(llp);
          iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
          TextView tv = (TextView)v.findViewById(android.R.id.text1);
          llp = (LinearLayout.LayoutParams)tv.getLayoutParams();
          llp.gravity = Gravity.CENTER_VERTICAL;
          tv.setLayoutParams(llp);
          tv.setTextAppearance(CysatoCore.this, android.R.style.TextAppearance_Widget_TextView_PopupMenu);
          tv.setTextColor(defaultMenuTextColors);
          v.setBackgroundDrawable(getMenuBackground());
        }	
        mo = this.getItem(position);
        ImageView iv = (ImageView)v.findViewById(android.R.id.icon);
        iv.setImageDrawable(mo.icon);
        TextView tv = (TextView)v.findViewById(android.R.id.text1);
        tv.setText(mo.title);
        return v;
      }
    };
  }

  /**
   * The only audio option is in-app recording, carrying no intent.
   */
  void setupAudioOptions() {
    audioOptionsList = new ArrayList<MenuOption>(2);
    audioOptionsList.add(new MenuOption(record_icon,"Record Message",null,null,true,0));
    audioOptions = new ArrayAdapter<MenuOption>(this, android.R.layout.activity_list_item, audioOptionsList) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        MenuOption mo;
        if (v == null) {
          LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          v = vi.inflate(android.R.layout.activity_list_item, parent, false);
          ImageView iv = (ImageView)v.findViewById(android.R.id.icon);
          LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(icon_size, icon_size);
          llp.gravity = Gravity.CENTER_VERTICAL;
          iv.setLayoutParams(llp);
          iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
          TextView tv = (TextView)v.findViewById(android.R.id.text1);
          llp = (LinearLayout.LayoutParams)tv.getLayoutParams();
          llp.gravity = Gravity.CENTER_VERTICAL;
          tv.setLayoutParams(llp);
          tv.setTextAppearance(CysatoCore.this, android.R.style.TextAppearance_Widget_TextView_PopupMenu);
          tv.setTextColor(defaultMenuTextColors);
          v.setBackgroundDrawable(getMenuBackground());
        }	
        mo = this.getItem(position);
        ImageView iv = (ImageView)v.findViewById(android.R.id.icon);
        iv.setImageDrawable(mo.icon);
        TextView tv = (TextView)v.findViewById(android.R.id.text1);
        tv.setText(mo.title);
        return v;
      }
    };
  }
  /**
   * One attachment choice: the app to target and its intent, whether a capture file must be
   * supplied, and the request code for the result.
   */
  class MenuOption {
    boolean addExtra;
    int returnCode;
    Drawable icon;
    String title;
    ResolveInfo ri;
    Intent intent;
    MenuOption(Drawable icon, String title, ResolveInfo ri, Intent intent, boolean addExtra, int returnCode) {
      this.icon = icon;
      this.title = title;
      this.ri = ri;
      this.intent = intent;
      this.addExtra = addExtra;
      this.returnCode = returnCode;
    }
  }

  /**
   * Offers attachments only when external storage writing is granted. Pictures need a camera and
   * voice needs audio recording permission, each unless the Intent disables it. With no options
   * the attachment button is hidden and messageOptions stays null, so no menu item is added
   * either.
   */
  void setupMessageOptions() {
    PackageManager packageManager = this.getPackageManager();
    if (PackageManager.PERMISSION_DENIED != packageManager.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", getPackageName())) {
      List<String> options = new ArrayList<String>(5);
      boolean disableSendPicture = getIntent().getBooleanExtra(KEY_DISABLE_SEND_PICTURE,false);
      boolean disableSendAudio = getIntent().getBooleanExtra(KEY_DISABLE_SEND_AUDIO,false);
      if (!disableSendPicture && packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
        options.add("Picture");
      }
      if (!disableSendAudio && packageManager.checkPermission("android.permission.RECORD_AUDIO", getPackageName()) == PackageManager.PERMISSION_GRANTED) {
        options.add("Voice Message");
      }
      if (options.size() == 0) {
        if (getContent != null)
          getContent.setVisibility(View.GONE);
      } else {
        messageOptions = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, options) {
          @Override
          public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            String mo;
            if (v == null) {
              LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
              v = vi.inflate(android.R.layout.simple_list_item_1, parent, false);
              TextView tv = (TextView)v.findViewById(android.R.id.text1);
              tv.setTextAppearance(CysatoCore.this, android.R.style.TextAppearance_Widget_TextView_PopupMenu);
              tv.setTextColor(defaultMenuTextColors);
              v.setBackgroundDrawable(getMenuBackground());
            }	
            mo = this.getItem(position);
            TextView tv = (TextView)v.findViewById(android.R.id.text1);
            tv.setText(mo);
            return v;
          }
        };
        setupImageOptions();
        setupAudioOptions();
      }
    }
  }

  private ColorStateList defaultMenuTextColors;
  
  /**
   * A new drawable for every row, since one drawable instance cannot serve as the background of
   * several views.
   */
  private StateListDrawable getMenuBackground() {
    StateListDrawable drw = new StateListDrawable();
    drw.addState( new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed }, new ColorDrawable(Color.parseColor("#E77A26")) );
    drw.addState( new int[] { android.R.attr.state_enabled }, new ColorDrawable(Color.WHITE) );
    drw.addState( new int[] { }, new ColorDrawable(Color.WHITE) );
    return drw;
  }

  private ExecutorService dbExec;
  private BroadcastReceiver receiver;

  /**
   * Cursor column indexes resolved once by getView.
   */
  private int ROW_COL_ID;
  private int ROW_COL_TYPE;
  private int ROW_COL_SUBTYPE;
  private int ROW_COL_ATTRIB;
  private int ROW_COL_CONTEXT;
  private int ROW_COL_FROM;
  private int ROW_COL_BODY;
  private int ROW_COL_CREATED;
  private int ROW_COL_REMOTEID;
  private int ROW_COL_SENDER;
  private int ROW_COL_TO;

  /**
   * Starts a connection only when none is up or in progress, so repeated broadcasts do not stack
   * attempts.
   */
  void reconnectIfNecessary() {
    if (!connection.connecting() && !connection.connected()) {
      connection.start();
    }
  }

  private static final int LOADER_ID = 1;
  
  /**
   * A cursor adapter with empty mappings, so all binding happens in getView; the row buttons all
   * click through onClick, keyed by their label.
   */
  class MessagesAdapter extends SimpleCursorAdapter implements View.OnClickListener {
    long lastTime;
    Context context;
    MessagesAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
      super(context, layout, c, from, to);
      this.context = context;

    }
    /**
     * Reuses the recycled view, otherwise builds or inflates one; rows after the first get 5
     * pixels of top padding.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;
      if (v == null) {
        if (messageLayout == -1) {
          // build the layout
          v = buildMessageLayout();
        } else {
          LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          v = vi.inflate(messageLayout, null);
        }
      }
      Cursor c = this.getCursor();
      c.moveToPosition(position);

      if (position > 0) {
        v.setPadding(v.getPaddingLeft(), 5, v.getPaddingRight(), v.getPaddingBottom()); 
      }

      TextView tv = (TextView)v.findViewById(CONTENT_ID);
      TextView tt = (TextView)v.findViewById(TIMESTAMP_ID);
      ImageView iv = (ImageView)v.findViewById(THUMB_ID);
      ProgressBar pb = (ProgressBar)v.findViewById(PROGRESS_ID);
      TextView td = (TextView)v.findViewById(THUMB_TIMESTAMP_ID);
      Button goButton = (Button)v.findViewById(GO_ID);
      TextView detail = (TextView)v.findViewById(DETAIL_ID);

      // Indexes are resolved on the first row only, using the from column as the marker, so later
      // cursors must keep the same columns.
      if (ROW_COL_FROM == -1) {
        ROW_COL_ID = c.getColumnIndex("_id");
        ROW_COL_TYPE = c.getColumnIndex("_type");
        ROW_COL_SUBTYPE = c.getColumnIndex("_subtype");
        ROW_COL_FROM = c.getColumnIndex("_from");
        ROW_COL_BODY = c.getColumnIndex("_body");
        ROW_COL_CREATED = c.getColumnIndex("_created");
        ROW_COL_REMOTEID = c.getColumnIndex("_rid");
        ROW_COL_SENDER = c.getColumnIndex("_sender");
        ROW_COL_TO = c.getColumnIndex("_to");
        ROW_COL_ATTRIB = c.getColumnIndex("_attributes");
        ROW_COL_CONTEXT = c.getColumnIndex("_context");
      }
      Long id = c.getLong(ROW_COL_ID);
      String from = c.getString(ROW_COL_FROM);
      String type = c.getString(ROW_COL_TYPE);
      String body = c.getString(ROW_COL_BODY);
      String remoteID = c.getString(ROW_COL_REMOTEID);
      String sender = c.getString(ROW_COL_SENDER);
      String context = c.getString(ROW_COL_CONTEXT);
      String to = c.getString(ROW_COL_TO);
      long ts = c.getLong(ROW_COL_CREATED);
      String subtype = c.getString(ROW_COL_SUBTYPE);
      String attributes = c.getString(ROW_COL_ATTRIB);
      JSONObject js = null;
      if (attributes != null)
      {
        try { js = (JSONObject)new JSONTokener(attributes).nextValue(); } catch (Exception e) { }
      }
      // hand the row to renderMessage first so subclasses can draw it themselves
      ChatMessage msg = new ChatMessage(appId);
      // The row becomes a ChatMessage for the renderMessage hook.
      msg.id = id;
      msg.from = from;
      msg.type = type;
      msg.body = body;
      msg.remoteId = remoteID;
      msg.to = to;
      msg.sender = sender;
      msg.context = context;
      msg.created = ts;
      msg.subtype = subtype;
      msg.attributes = js;
      // Body, sender and from are read back so a subclass can rewrite them and still use the
      // default drawing; the subtype is not read back.
      if (!renderMessage(v, msg)) {
        if (msg.body != null) {
          body = msg.body;
        }
        if (msg.sender != null) {
          sender = msg.sender;
        }
        if (msg.from != null) {
          from = msg.from;
        }
        // Text and URL rows hide all media views.
        if ("text".equals(subtype) || "url".equals(subtype)){
          iv.setVisibility(View.GONE);
          if (pb != null) {
            pb.setVisibility(View.GONE);
          }
          td.setVisibility(View.GONE);
          goButton.setVisibility(View.GONE);
          tv.setVisibility(View.VISIBLE);
          tt.setVisibility(View.VISIBLE);
          detail.setVisibility(View.GONE);

          String psender = null;
          long pts = -1;
          String nsender = null;
          // Looks at both neighbours: the next sender decides whether this row ends a run from one
          // sender, the previous sender and time decide prefixes and gaps. Only local copies are
          // used afterwards, so the moved cursor position does not matter here.
          if (position+1 < this.getCursor().getCount()) {
            c.moveToPosition(position+1);
            nsender = c.getString(ROW_COL_SENDER);
          }
          if (position > 0) {
            c.moveToPosition(position-1);
            psender = c.getString(ROW_COL_SENDER);
            pts = c.getLong(ROW_COL_CREATED);
          }
          // A remote id of "_" marks the user's own message, which uses userlabel as its name.
          boolean localMessage = "_".equals(remoteID);
          // A continuation from the same sender shows the body without a name and with zero
          // margins.
          boolean sameSender = (sender != null && sender.equals(psender));
          String tvt = null;
          if ("text".equals(subtype)) {
            if (sameSender) {
              // Newlines become line breaks only after escaping, so the inserted tags survive
              // while the body's own markup does not.
              tvt = "" + htmlText(body).replaceAll("\n", "<br />");
              RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)tv.getLayoutParams();
              rlp.setMargins(0, 0, 0, 0);
            } else if (localMessage) {
              tvt = "<b>" + htmlText(userlabel) + ": </b>" + htmlText(body).replaceAll("\n", "<br />");
            } else {
              tvt = "<b>" + htmlText(from) + ": </b>" + htmlText(body).replaceAll("\n", "<br />");
            }
          } else if ("url".equals(subtype)) {
            if (!sameSender) {
              tvt = "<i>[" + htmlText(from) + "] Opening " + htmlText(body) + "</i>";
              RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)tv.getLayoutParams();
              rlp.setMargins(0, 0, 0, 0);
            } else {
              tvt = "<i>Opening " + htmlText(body) + "</i>";
            }
          }
          if (tvt != null) {
            tv.setText(Html.fromHtml(tvt));
            // Links are added after the HTML text is set, so they survive on the final text.
            Linkify.addLinks(tv, Linkify.ALL);
          }
          if (localMessage) {
            v.setBackgroundColor(local_color);
          } else {
            v.setBackgroundColor(remote_color);
          }
          // Checked in order: always, never, hidden when the next row has the same sender, shown
          // for the first row or rows older than 18 hours, shown after a gap of over 15 minutes,
          // else hidden. Example: previous row at 10:00, this one at 10:20 from someone else, next
          // row another sender, now 11:00, so the 20 minute gap shows it.
          if (timestampsAlways) {
            tt.setText(DateUtils.getRelativeDateTimeString(this.context, ts, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
            tt.setVisibility(View.VISIBLE);
          } else if (timestampsNever) {
            tt.setVisibility(View.GONE);
          } else if (sender != null && sender.equals(nsender)) {
            tt.setVisibility(View.GONE);
          } else if (position == 0 || (System.currentTimeMillis() - ts) > ALWAYS_SHOW_TIME_INTERVAL) {
            tt.setText(DateUtils.getRelativeDateTimeString(this.context, ts, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
            tt.setVisibility(View.VISIBLE);
          } else if ((ts-pts) > MAX_CONVERSATION_TIME_INTERVAL) {
            tt.setText(DateUtils.getRelativeDateTimeString(this.context, ts, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
            tt.setVisibility(View.VISIBLE);
          } else {
            tt.setVisibility(View.GONE);
          }
        } else if ("image".equals(subtype)) {
          tv.setVisibility(View.GONE);
          tt.setVisibility(View.GONE);
          iv.setVisibility(View.VISIBLE);
          if (pb != null) {
            pb.setVisibility(View.VISIBLE);
          }
          td.setVisibility(View.VISIBLE);
          goButton.setVisibility(View.VISIBLE);
          detail.setVisibility(View.GONE);

          String nsender = null;
          if (position+1 < this.getCursor().getCount()) {
            c.moveToPosition(position+1);
            nsender = c.getString(ROW_COL_SENDER);
          }

          long pts = -1;
          String psender = null;
          if (position > 0) {
            c.moveToPosition(position-1);
            psender = c.getString(ROW_COL_SENDER);
            pts = c.getLong(ROW_COL_CREATED);
          }
          // Any sender other than this device, or any sender with no connection, counts as the
          // other party and gets the remote background.
          boolean userMessage = (sender != null && ( connection == null || !connection.getDeviceID().equals(sender) ));
          boolean pLocalUser = (sender != null && sender.equals(psender));
          // color this row
          if (!userMessage) {
            v.setBackgroundColor(local_color);
          } else {
            v.setBackgroundColor(remote_color);
          }

          // The tag {id, bitmap} records what the recycled ImageView shows; a bitmap is recycled
          // only once it has left the cache, so cached bitmaps stay usable by other rows.
          Object[] tag = (Object[])iv.getTag();
          // A row without attributes shows no thumbnail.
          if (js == null && id != null) {
            if (tag != null && !bitmapCache.containsKey((Long)tag[0])) {
              ((Bitmap)tag[1]).recycle();
            }
            Drawable drw = iv.getDrawable();
            if (drw != null) {
              drw.setCallback(null);
            }
            iv.setImageDrawable(null);
            iv.setTag(null);
          } else if (tag == null || !tag[0].equals(id)) {
            if (tag != null && !bitmapCache.containsKey((Long)tag[0])) {
              ((Bitmap)tag[1]).recycle();
            }
            Drawable drw = iv.getDrawable();
            if (drw != null) {
              drw.setCallback(null);
            }
            iv.setImageDrawable(null);
            iv.setTag(null);
            if (bitmapCache.containsKey(id)) {
              Bitmap bitmap = bitmapCache.get(id);
              iv.setImageBitmap(bitmap);
              iv.setTag(new Object[]{id, bitmap});
            } else {
              // load the thumbnail from disk, or fetch it if it isn't there yet
              try {
                // The user's own thumbnail file is decoded if it exists; another party's only when
                // its length equals the recorded thumbnail size, so a partly downloaded file is
                // not decoded. Otherwise it is fetched unless marked unavailable; a missing size
                // ends in the log.
                if (js.has("thumbfile")) {
                  String file = js.getString("thumbfile");
                  File f = new File(file);
                  if (f.exists() && (!userMessage || f.length() == js.getLong("thumbsize"))) {
                    exec.execute(new BitmapLoader(id, file));
                  } else if (userMessage && !js.has("unavailable")) {
                    downloadThumb(id);
                  }
                } else if (userMessage && !js.has("unavailable")) {
                  downloadThumb(id);
                }
              } catch (Exception e) {
                Log.v("CysatoCore","Exception displaying bitmap [" + e.getMessage() + "]", e);
              }
            }
          }
          // Button states: unavailable; pending with a transfer running shows progress instead;
          // pending and finished shows View; pending with no transfer offers Download for others'
          // images and View for one's own; anything else shows View.
          if (js != null && js.has("unavailable")) {
            if (transfers.containsKey(remoteID)) {
              transfers.remove(remoteID);
              transferHistory.remove(remoteID);
            }
            if (pb != null) {
              pb.setVisibility(View.GONE);
            }
            goButton.setTag(new Integer(position));
            goButton.setText("Unavailable");
            goButton.setOnClickListener(this);
          } else if ("pending".equals(context)) {
            if (transfers.containsKey(remoteID)) {
              CysatoTransferMonitor p = transfers.get(remoteID);
              long total = p.getTotalSize();
              long trans = p.getTransferredSize();
              if (total == trans) {
                transfers.remove(remoteID);
                transferHistory.remove(remoteID);
                if (pb != null) {
                  pb.setVisibility(View.GONE);
                }
                goButton.setTag(new Integer(position));
                goButton.setText("View");
                goButton.setOnClickListener(this);
              } else {
                goButton.setVisibility(View.GONE);
                if (pb != null) {
                  pb.setMax(10000);
                  // Progress is scaled to 10000, e.g. 250 of 1000 bytes gives 2500; equal totals
                  // took the branch above.
                  pb.setProgress((int)((trans * 10000L)/total));
                }
              }
            } else {
              if (pb != null) {
                pb.setVisibility(View.GONE);
              }
              goButton.setTag(new Integer(position));
              if (userMessage) {
                goButton.setText("Download");
              } else {
                goButton.setText("View");
              }
              goButton.setOnClickListener(this);
            }
          } else {
            if (pb != null) {
              pb.setVisibility(View.GONE);
            }
            goButton.setTag(new Integer(position));
            goButton.setText("View");
            goButton.setOnClickListener(this);
          }
          // Same timestamp rules as text rows, applied to the media timestamp view, with "B:" and
          // "A:" before the first-row or old-row case and the long-gap case.
          if (timestampsAlways) {
            td.setText(DateUtils.getRelativeDateTimeString(this.context, ts, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
            td.setVisibility(View.VISIBLE);
          } else if (timestampsNever) {
            td.setVisibility(View.GONE);
          } else if (sender != null && sender.equals(nsender)) {
            td.setVisibility(View.GONE);
          } else if (position == 0 || (System.currentTimeMillis() - ts) > ALWAYS_SHOW_TIME_INTERVAL) {
            td.setText("B:" + DateUtils.getRelativeDateTimeString(this.context, ts, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
            td.setVisibility(View.VISIBLE);
          } else if ((ts-pts) > MAX_CONVERSATION_TIME_INTERVAL) {
            td.setText("A:" + DateUtils.getRelativeDateTimeString(this.context, ts, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
            td.setVisibility(View.VISIBLE);
          } else {
            td.setVisibility(View.GONE);
          }
        } else if ("audio".equals(subtype)) {
          tv.setVisibility(View.GONE);
          tt.setVisibility(View.GONE);
          iv.setVisibility(View.VISIBLE);
          if (pb != null) {
            pb.setVisibility(View.VISIBLE);
          }
          td.setVisibility(View.VISIBLE);
          goButton.setVisibility(View.VISIBLE);
          detail.setVisibility(View.GONE);

          String nsender = null;
          if (position+1 < this.getCursor().getCount()) {
            c.moveToPosition(position+1);
            nsender = c.getString(ROW_COL_SENDER);
          }

          long pts = -1;
          String psender = null;
          if (position > 0) {
            c.moveToPosition(position-1);
            psender = c.getString(ROW_COL_SENDER);
            pts = c.getLong(ROW_COL_CREATED);
          }
          boolean userMessage = (sender != null && ( connection == null || !connection.getDeviceID().equals(sender) ));
          boolean pLocalUser = (sender != null && sender.equals(psender));
          // color this row
          if (!userMessage) {
            v.setBackgroundColor(local_color);
          } else {
            v.setBackgroundColor(remote_color);
          }

          // Clears any thumbnail left from a recycled image row, recycling its bitmap if it is no
          // longer cached.
          Object[] tag = (Object[])iv.getTag();
          if (tag != null) {
            if (!bitmapCache.containsKey((Long)tag[0])) {
              ((Bitmap)tag[1]).recycle();
            }
            Drawable drw = iv.getDrawable();
            if (drw != null) {
              drw.setCallback(null);
            }
            iv.setTag(null);
            iv.setImageDrawable(null);
          }
          iv.setImageDrawable(audio_icon);
          if (js != null) {
            try {
              // The playing message shows its position and stored duration, e.g. 65000 ms in gives
              // "01:05/" followed by the duration text.
              if (js.has("duration") && !js.has("unavailable")) {
                if (playbackListener != null && id.equals(playbackListener.id)){
                  detail.setText(formatMillis(player.getCurrentPosition(), false) + "/" + 
                      js.getString("duration"));
                } else {
                  detail.setText(js.getString("duration"));
                }
                detail.setVisibility(View.VISIBLE);
              }
            } catch (Exception e) {
              Log.v("CysatoCore","Exception loading duration [" + e.getMessage() + "]", e);
            }
          }
          if (js != null && js.has("unavailable")) {
            if (transfers.containsKey(remoteID)) {
              transfers.remove(remoteID);
              transferHistory.remove(remoteID);
            }
            if (pb != null) {
              pb.setVisibility(View.GONE);
            }
            goButton.setTag(new Integer(position));
            goButton.setText("Unavailable");
            goButton.setOnClickListener(this);
          } else if ("pending".equals(context)) {
            if (transfers.containsKey(remoteID)) {
              CysatoTransferMonitor p = transfers.get(remoteID);
              long total = p.getTotalSize();
              long trans = p.getTransferredSize();
              if (total == trans) {
                transfers.remove(remoteID);
                transferHistory.remove(remoteID);
                if (pb != null) {
                  pb.setVisibility(View.GONE);
                }
                goButton.setTag(new Integer(position));
                goButton.setText("Play");
                goButton.setOnClickListener(this);
              } else {
                goButton.setVisibility(View.GONE);
                detail.setVisibility(View.GONE);
                if (pb != null) {
                  pb.setMax(10000);
                  pb.setProgress((int)((trans * 10000L)/total));
                }
              }
            } else {
              if (pb != null) {
                pb.setVisibility(View.GONE);
              }
              goButton.setTag(new Integer(position));
              if (userMessage) {
                goButton.setText("Download");
              } else if (playbackListener != null && id.equals(playbackListener.id)){
                goButton.setText("Stop");
                playbackListener.button = goButton;
                playbackListener.position = new Integer(position);
              } else {
                goButton.setText("Play");
              }
              goButton.setOnClickListener(this);
            }
          } else {
            if (pb != null) {
              pb.setVisibility(View.GONE);
            }
            goButton.setTag(new Integer(position));
            if (playbackListener != null && id.equals(playbackListener.id)){
              goButton.setText("Stop");
              playbackListener.button = goButton;
              playbackListener.position = new Integer(position);
            } else {
              goButton.setText("Play");
            }
            goButton.setOnClickListener(this);
          }
          if (timestampsAlways) {
            td.setText(DateUtils.getRelativeDateTimeString(this.context, ts, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
            td.setVisibility(View.VISIBLE);
          } else if (timestampsNever) {
            td.setVisibility(View.GONE);
          } else if (sender != null && sender.equals(nsender)) {
            td.setVisibility(View.GONE);
          } else if (position == 0 || (System.currentTimeMillis() - ts) > ALWAYS_SHOW_TIME_INTERVAL) {
            td.setText(DateUtils.getRelativeDateTimeString(this.context, ts, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
            td.setVisibility(View.VISIBLE);
          } else if ((ts-pts) > MAX_CONVERSATION_TIME_INTERVAL) {
            td.setText(DateUtils.getRelativeDateTimeString(this.context, ts, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
            td.setVisibility(View.VISIBLE);
          } else {
            td.setVisibility(View.GONE);
          }
        }
      }
      return v;
    }

    /**
     * The tag is the row position. Download fetches the file, View opens the image, Play starts
     * audio then marks this button as playing and starts the ticker, Stop halts playback and
     * clears the listener, Unavailable shows a toast. Labels are compared exactly with those set
     * in getView.
     */
    @Override
    public void onClick(View v) {
      Integer i = (Integer)v.getTag();
      if (i != null && Button.class.isInstance(v)) {
        Button button = (Button)v;
        if ("Download".equals(button.getText())) {
          Cursor c = this.getCursor();
          c.moveToPosition(i.intValue());
          downloadFile(c.getLong(ROW_COL_ID));
        } else if ("View".equals(button.getText())) {
          Cursor c = this.getCursor();
          c.moveToPosition(i.intValue());
          String attributes = c.getString(ROW_COL_ATTRIB);
          displayImage(attributes);
        } else if ("Play".equals(button.getText())) {
          Cursor c = this.getCursor();
          c.moveToPosition(i.intValue());
          String attributes = c.getString(ROW_COL_ATTRIB);
          if (playAudio(attributes)) {
            setupPlayback(c.getLong(ROW_COL_ID), i, button);
            msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500l);
          }
        } else if ("Stop".equals(button.getText())) {
          if (player.isPlaying()) {
            player.stop();
          }
          button.setText("Play");
          playbackListener.button = null;
          playbackListener.id = null;
          playbackListener.position = null;
        } else if ("Unavailable".equals(button.getText())) {
          Cursor c = this.getCursor();
          c.moveToPosition(i.intValue());
          unavailable(c.getString(ROW_COL_SUBTYPE));
        }
      }
    }
  }

  /**
   * recorderPath is set while a recorded file is neither sent nor cancelled, and both survive a
   * configuration change through Retain.
   */
  private MediaRecorder recorder;
  private String recorderPath;

  /**
   * Creates the recorder lazily and configures it only when no file is pending, so reopening the
   * dialog after a configuration change reuses the prepared recorder and file. Source, format,
   * encoder and output file are set in the order MediaRecorder requires before prepare; failure
   * leaves the path null.
   */
  String initializeRecorder() {
    if (recorder == null) {
      recorder = new MediaRecorder();
    }
    if (recorderPath == null) {
      try {
        recorder.reset();
        File f = connection.createAudioFile(null);
        recorderPath = f.getAbsolutePath();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        recorder.setOutputFile(recorderPath);
        try {
          recorder.prepare();
        } catch (Exception e) {
          e.printStackTrace();
          recorderPath = null;
        }
      } catch (Exception e) {
        Log.v("CysatoCore","Exception obtaining audio file [" + e.getMessage() + "]", e);
      }
    }
    return recorderPath;
  } 
  /**
   * Runs from MSG_ACTIVITY_STOP when the instance is not retained: stops recording, through the
   * dialog when open so its page switches, and stops playback and clears the listener.
   */
  void handleStop() {
    if (recording != -1l) {
      recording = -1l;
      if (ard != null) {
        ard.stoppedRecording();
      } else {
        if (recorder != null) {
          try {
            recorder.stop();
          } catch (Exception e) { }
        }
      }
    }
    if (player != null && player.isPlaying()) {
      player.stop();
      if (playbackListener != null) {
        playbackListener.button = null;
        playbackListener.id = null;
        playbackListener.position = null;
      }
      if (ard != null) {
        ard.stoppedPlaying();
      }
    }
  }

  /**
   * Animates the banner height. Down grows toward toHeight, and once the text has lines it
   * retargets to the measured height; up shrinks from the current height and sets GONE at 0.
   * Example: target 100, halfway gives 50; with two 30 pixel lines and no padding the target
   * becomes 80. Each frame posts MSG_SYNC_NORMAL.
   */
  private class DropDownAnim extends Animation {
    View lLayout = null;
    boolean down;
    int targetHeight;
    /**
     * state 0 is hidden, 1 visible before text layout, 2 retargeted to the text height.
     */
    int state;

    public DropDownAnim(View layout, int toHeight, boolean down, long duration) {
      this.lLayout = layout;
      this.down = down;
      state = 0;
      this.setDuration(duration);
      if (down)
        targetHeight = toHeight;
      else
        targetHeight = layout.getHeight();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
      int newHeight;
      if (down) {
        newHeight = (int) (targetHeight * interpolatedTime);
      } else {
        newHeight = (int) (targetHeight * (1 - interpolatedTime));
      }
      lLayout.getLayoutParams().height = newHeight;
      lLayout.requestLayout();
      if (down) {
        if (state == 0) {
          if (newHeight > 0) {
            state = 1;
            lLayout.setVisibility(View.VISIBLE);
          }
        } else if (state == 1) {
          if (((TextView)lLayout).getLineCount() != 0) {
            state = 2;
            targetHeight = getMessagingHeight();
          }
        }
        if (newHeight >= targetHeight) {
          msgHandler.removeMessages(MSG_SYNC_NORMAL);
        }
        msgHandler.sendEmptyMessageDelayed(MSG_SYNC_NORMAL, 1000l);
      } else if (newHeight == 0) {
        lLayout.setVisibility(View.GONE);
        msgHandler.removeMessages(MSG_SYNC_NORMAL);
        msgHandler.sendEmptyMessageDelayed(MSG_SYNC_NORMAL, 1000l);
      }
    }
    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
      super.initialize(width, height, parentWidth, parentHeight);
    }
    @Override
    public boolean willChangeBounds() {
      return true;
    }
  }

  /**
   * Text height plus padding plus 20 pixels of slack, e.g. 2 lines of 30 with no padding gives 80.
   */
  int getMessagingHeight() {
    return messaging.getLineCount() * messaging.getLineHeight() + messaging.getPaddingBottom() + messaging.getPaddingTop() + 20;
  }

  /**
   * Rounds to the nearest pixel, e.g. 45 dp at density 1.5 gives 68.
   */
  int getDevicePixels(int density_pixels) {
    return (int)(density_pixels * density + 0.5f);
  }

  /**
   * Updates both the code-built title view and the action bar title when present.
   */
  void updateTitle(String t) {
    if (title != null)
      title.setText(t);
    if (hasActionBar) {
      setTitle(t);
      ActionBarCompat.setTitle(this, t); 

    }
  }

  // handler methods
  void updateCursor(Cursor c) {
    // The first cursor creates the adapter; later ones go through changeCursor, which closes the
    // old cursor. The list scrolls to the newest row now and again 100 ms later, and takes focus
    // when the previous cursor was empty or absent.
    int previousCount = 0;
    if (adapter == null) {
      adapter = new MessagesAdapter(this, 0, c, new String[]{}, new int[]{});
      setListAdapter(adapter);
    } else {
      previousCount = adapter.getCount();
      adapter.changeCursor(c);
    }
    if (adapter.getCount() > 0) {
      list.setSelection(adapter.getCount()-1);
    }
    msgHandler.sendEmptyMessageDelayed(MSG_SELECT_LATEST, 100l);
    if (previousCount == 0) {
      list.requestFocus();
    }
  }

  /**
   * Two-page recorder built on a ViewSwitcher, record page then preview and send page; not
   * cancelable, so it closes only through its buttons. It works on the activity's shared recorder,
   * player and recording fields.
   */
  class AudioRecorderDialog extends Dialog implements View.OnClickListener {

    private Button record;
    private Button recordCancel;
    private RelativeLayout recordView;
    private TextView recordElapsedTime;

    private Button play;
    private Button sendCancel;
    private Button send;
    private RelativeLayout playView;
    private TextView playElapsedTime;

    private ViewSwitcher core;

    private String path;

    /**
     * If no file can be prepared, the dialog shows a toast and dismisses itself, and
     * onCreateDialog discards it.
     */
    public AudioRecorderDialog(Context context) {
      super(context);
      setCancelable(false);
      path = initializeRecorder();
      if (path == null) {
        Toast.makeText(getContext(), "The audio message file could not be created: please check that your SD card is plugged in and is not mounted on a computer and try again later.", Toast.LENGTH_SHORT).show();
        dismiss();
      } else {
        buildView();
      }
    }

    /**
     * Ids 1 to 3 are local to each page; both pages reuse them because each RelativeLayout
     * resolves rules among its own children.
     */
    void buildView() {
      core = new ViewSwitcher(getContext());
      recordView = new RelativeLayout(getContext());
      core.addView(recordView);

      playView = new RelativeLayout(getContext());
      core.addView(playView);

      record = new Button(getContext());
      record.setText("Record");
      record.setId(1);
      RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      rlp.setMargins(5,0,0,0);
      recordView.addView(record,rlp);
      record.setOnClickListener(this);

      recordCancel = new Button(getContext());
      recordCancel.setText("Cancel");
      recordCancel.setId(2);
      rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      rlp.setMargins(0,0,5,0);
      recordView.addView(recordCancel,rlp);
      recordCancel.setOnClickListener(this);

      recordElapsedTime = new TextView(getContext());
      recordElapsedTime.setTextColor(text_color);
      recordElapsedTime.setText("00:00");
      rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      rlp.addRule(RelativeLayout.CENTER_VERTICAL);
      rlp.addRule(RelativeLayout.RIGHT_OF, 1);
      rlp.addRule(RelativeLayout.LEFT_OF, 2);
      rlp.setMargins(5,0,5,0);
      recordView.addView(recordElapsedTime,rlp);

      play = new Button(getContext());
      play.setText("Play");
      play.setId(1);
      play.setTag(-1);
      rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      rlp.setMargins(5,0,0,0);
      playView.addView(play,rlp);
      play.setOnClickListener(this);

      sendCancel = new Button(getContext());
      sendCancel.setText("Cancel");
      sendCancel.setId(2);
      rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      rlp.setMargins(0,0,5,0);
      playView.addView(sendCancel,rlp);
      sendCancel.setOnClickListener(this);

      send = new Button(getContext());
      send.setText("Send");
      send.setId(3);
      rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      rlp.addRule(RelativeLayout.LEFT_OF, 2);
      rlp.setMargins(0,0,5,0);
      playView.addView(send,rlp);
      send.setOnClickListener(this);

      playElapsedTime = new TextView(getContext());
      playElapsedTime.setText("00:00");
      playElapsedTime.setTextColor(text_color);
      rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      rlp.addRule(RelativeLayout.CENTER_VERTICAL);
      rlp.addRule(RelativeLayout.RIGHT_OF, 1);
      rlp.addRule(RelativeLayout.LEFT_OF, 3);
      rlp.setMargins(5,0,5,0);
      playView.addView(playElapsedTime,rlp);

      core.setBackgroundColor(Color.WHITE);
      core.setPadding(0, 5, 0, 0);
      setContentView(core);

      setTitle("Record Message:");

      // When reopened: a finished, non-empty recording jumps to the preview page; if the recording
      // itself is playing, the play button is rebound and the ticker restarted, while other
      // playback is stopped. A recording in progress shows Stop.
      if (recording == -1) {
        File f = new File(path);
        if (f.exists() && f.length() > 0) {
          core.showNext();
        }
        if (player != null && player.isPlaying()) {
          if (playbackListener != null && playbackListener.id != null && playbackListener.id == 0l) {
            setupPlayback(0l, -1, play);
            msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500l);
          } else {
            player.stop();
            if (playbackListener != null) {
              playbackListener.button = null;
              playbackListener.id = null;
              playbackListener.position = null;
            }
          }
        }
      } else {
        record.setText("Stop");
      }
    }

    /**
     * Record toggles recording; after stopping it switches to preview, prepares the file without
     * playing and shows its duration. The two cancel buttons delete the file and clear the path,
     * Play toggles preview playback, and Send queues the file. Clearing the path makes the next
     * dialog record a new file.
     */
    @Override 
    public void onClick(View v) {
      if (v == record) {
        if (recording != -1) {
          try {
            if (stopRecording()) {
              core.showNext();
              playFile(recorderPath, false);
              updateDuration();
            }
          } catch (Exception e) {
            Log.v("CysatoCore","Exception stopping recording [" + e.getMessage() + "]", e);
          }
        } else {
          try {
            startRecording();
            record.setText("Stop");
          } catch (Exception e) {
            Log.v("CysatoCore","Exception starting recording [" + e.getMessage() + "]", e);
          }
        }
      } else if (v == recordCancel) {
        if (recorderPath != null) {
          // delete and cancel
          close();
          File f = new File(recorderPath);
          if (f.exists()) {
            f.delete();
          }
          recorderPath = null;
        }
      } else if (v == sendCancel) {
        if (recorderPath != null) {
          // delete and cancel
          close();
          File f = new File(recorderPath);
          if (f.exists()) {
            f.delete();
          }
          recorderPath = null;
        }
      } else if (v == play) {
        if (recorderPath != null) {
          if (player.isPlaying()) {
            msgHandler.removeMessages(MSG_UPDATE_DISPLAY_TIME);
            player.stop();
            play.setText("Play");
          } else {
            try {
              playFile(recorderPath, true);
              setupPlayback(0l, -1, (Button)v);
              msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500l);
            } catch (Exception e) {
              // hide the dialog and show a toast
              Toast.makeText(getContext(), "The recorded audio message could not be played. Please try again later.", Toast.LENGTH_SHORT).show();
              dismiss();
            }
          }
        }
      } else if (v == send) {
        // queue audio message and exit.
        if (recorderPath != null) {
          // close() runs first so a running recording is stopped before its file is queued; close
          // leaves the path intact.
          close();
          File f = new File(recorderPath);
          connection.queueAudioMessage(Uri.fromFile(f), f);
          recorderPath = null;
        }
      }
    }

    /**
     * Removes the managed dialog so it is rebuilt next time, then stops a running recording, or
     * playback of the recording itself, which is id 0.
     */
    void close() {
      removeDialog(DIALOG_RECORD_AUDIO);
      ard = null;
      if (recording != -1) {
        try {
          stopRecording();
        } catch (Exception e) {
          Log.v("CysatoCore","Exception stopping recording [" + e.getMessage() + "]", e);
        }
      } else if (player != null) {
        if (player.isPlaying()) {
          if (playbackListener != null && playbackListener.id != null && playbackListener.id == 0l) {
            player.stop();
          }
        }
      }
    }

    /**
     * Called by the handler on the recording cap and by handleStop; on success it moves to the
     * preview page, and the record label is reset either way.
     */
    void stoppedRecording() {
      try {
        if (stopRecording()) {
          core.showNext();
        }
      } catch (Exception e) {
        Log.v("CysatoCore","Exception stopping recording [" + e.getMessage() + "]", e);
      }
      record.setText("Record");
    }

    void stoppedPlaying() {
      play.setText("Play");
    }

    /**
     * Shows wall time since recording began, e.g. started 75000 ms ago gives "01:15", or playback
     * position over total duration.
     */
    void updateDuration() {
      if (recording != -1) {
        recordElapsedTime.setText(formatMillis(System.currentTimeMillis() - recording,false));
      } else {
        playElapsedTime.setText(formatMillis(player.getCurrentPosition(), false) + "/" + formatMillis(player.getDuration(), false));
      }
    }
  }

}
