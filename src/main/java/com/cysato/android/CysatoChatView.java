package com.cysato.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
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
import android.location.Location;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.cysato.android.binary.AudioIcon;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The core chat and conversation view for Cysato's chat client.
 * <p>The CysatoChatView renders the audit trail for conversations between the current user and
 * the support representatives. It provides encapsulated logic for initializing the connection to the
 * remote service and updating the local audit trail.</p>
 * <p>In addition, the ChatView provides methods for customizing the content being sent to support.</p>
 * <p>The following XML attributes are supported:</p>
 * <ul>
 * <li><b>android:hint</b> The hint text for the input control.</li>
 * <li><b>android:text</b> The label on the Send button.</li>
 * </ul>
 */
public class CysatoChatView extends RelativeLayout implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Eighteen hours in milliseconds (1000 * 60 * 60 * 18 = 64,800,000). A row's timestamp is
     * always shown once its message is older than this, whatever the gap to the previous message.
     */
    private static final long ALWAYS_SHOW_TIME_INTERVAL = 1000 * 60 * 60 * 18;
    /**
     * The time between message displays (15 minutes)
     */
    private static final long MAX_CONVERSATION_TIME_INTERVAL = 1000 * 60 * 15;
    /**
     * The time to wait for a message timeout before opening a URL
     */
    private static final long DELAY_OPEN_URL = 5000;
    /**
     * The logging tag
     */
    private static final String TAG = "com.cysato.android.CysatoChatView";
    /**
     * The data loader identifier
     */
    private static final int LOADER_ID = 201206;
    /**
     * Regular expression for email detection
     */
    static final Pattern EMAIL_ADDRESS
            = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
            "\\@" +
            "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
            "(" +
            "\\." +
            "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
            ")+");
    /**
     * The identity of the send button
     */
    protected static final int SEND_ID = 100;
    /**
     * The identity of the text input field
     */
    public static final int INPUT_ID = 101;
    /**
     * The identity of the input toolbar container
     */
    public static final int INPUT_BAR_ID = 102;
    /**
     * The identity of the timestamp view
     */
    private static int TIMESTAMP_ID = 103;
    /**
     * The identity of the text content view
     */
    private static int CONTENT_ID = 104;
    /**
     * The identity of the audio and image thumb view
     */
    private static int THUMB_ID = 105;
    /**
     * The identity of the progress view
     */
    private static int PROGRESS_ID = 106;
    /**
     * The identity of the download/view button
     */
    private static int GO_ID = 107;
    /**
     * The identity of the image timestamp
     */
    private static int THUMB_TIMESTAMP_ID = 108;
    /**
     * The identity of the detail view
     */
    private static int DETAIL_ID = 109;
    /**
     * The latest push token
     */
    private static String gcmId = null;
    /**
     * The remote connection has been established
     */
    private static final int MSG_CONNECT = 1;
    /**
     * The remote inbox connection has failed
     */
    private static final int MSG_DISCONNECT = 2;
    /**
     * The remote inbox connection need to reconnect
     */
    private static final int MSG_RETRY = 3;
    /**
     * The message cursor needs to be resynced
     */
    private static final int MSG_UPDATE_CURSOR = 4;
    /**
     * The activity has been paused
     */
    private static final int MSG_ACTIVITY_PAUSE = 5;
    /**
     * A support operator has come online
     */
    private static final int MSG_OPERATOR_ONLINE = 6;
    /**
     * All support operators are offline
     */
    private static final int MSG_OPERATOR_OFFLINE = 7;
    /**
     * URL handling message
     */
    private static final int MSG_ANNOUNCE_URL = 8;
    /**
     * URL handling message
     */
    private static final int MSG_OPEN_URL = 9;
    /**
     * Reconnect failed
     */
    private static final int MSG_RECONNECT_FAILED = 10;
    /**
     * Message service unavailable
     */
    private static final int MSG_SERVICE_UNAVAILABLE = 15;
    /**
     * Message service not enabled
     */
    private static final int MSG_SERVICE_DISABLED = 16;
    /**
     * User connection error has occurred
     */
    private static final int MSG_USER_CONNECTION_ERROR = 17;
    /**
     * A user has come online
     */
    private static final int MSG_USER_ONLINE = 18;
    /**
     * A user has gone offline
     */
    private static final int MSG_USER_OFFLINE = 19;
    /**
     * The connection to the server is idle
     */
    private static final int MSG_CONNECTION_IDLE = 20;
    /**
     * There is an upload in progress.
     */
    private static final int MSG_UPLOAD_START = 21;
    /**
     * A download has started.
     */
    private static final int MSG_DOWNLOAD_START = 22;
    /**
     * There's a transfer check request.
     */
    private static final int MSG_CHECK_TRANSFERS = 23;
    /**
     * A bitmap has been parsed.
     */
    private static final int MSG_BITMAP_LOADED = 24;
    /**
     * A connection has completed.
     */
    private static final int MSG_CONNECTION_COMPLETED = 25;
    /**
     * Scrolling sync request.
     */
    private static final int MSG_SYNC_SCROLL = 13;
    /**
     * Normal sync request.
     */
    private static final int MSG_SYNC_NORMAL = 27;
    /**
     * Stops an active recording.
     */
    private static final int MSG_STOP_RECORDING = 29;
    /**
     * Internal duration update.
     */
    private static final int MSG_UPDATE_DISPLAY_TIME = 30;
    /**
     * Authentication failed.
     */
    private static final int MSG_AUTH_FAILED = 31;
    /**
     * A new operator accepted the user.
     */
    private static final int MSG_OPERATOR_ACCEPTED = 32;
    /**
     * Client connection is ready.
     */
    private static final int MSG_READY = 33;
    /**
     * Reconnect has been requested.
     */
    private static final int MSG_CONNECTION_RECONNECT = 34;
    /**
     * Chat messages have changed.
     */
    private static final int MSG_DATASET_CHANGED = 35;
    /**
     * Typing message received.
     */
    private static final int MSG_TYPING = 36;
    /**
     * Retain the connection object.
     */
    private CysatoRemoteConnection connection;
    /**
     * The running thread pool.
     */
    private ExecutorService exec;
    /**
     * The user identification
     */
    private String permission;
    /**
     * The peer identification
     */
    private String peer, peerPermission;
    /**
     * The cursor adapter
     */
    private SimpleCursorAdapter adapter;
    /**
     * The visual list of messages
     */
    private ListView list;
    /**
     * The text input area
     */
    private EditText input;
    /**
     * The toolbar input
     */
    private RelativeLayout inputToolbar;
    /**
     * The send button
     */
    private Button send;
    /**
     * An object that handles URL opening requests
     */
    private URLListener mURLListener;
    /**
     * An object that handles connection status updates
     */
    private StatusListener mStatusListener;
    /**
     * An object that handles errors
     */
    private ErrorListener mErrorListener;
    /**
     * An extended object that handles connection status updates
     */
    private ExtendedStatusListener mExtendedStatusListener;
    /**
     * The current audio recorder and player.
     */
    private AudioRecorderDialog ard;
    /**
     * The media recorder.
     */
    private MediaRecorder recorder;
    /**
     * The media player.
     */
    private MediaPlayer player;
    private AudioPlaybackCompletionListener playbackListener;
    /**
     * The last audio recording time.
     */
    private long recording;
    /**
     * The last audio recording path.
     */
    private String recorderPath;
    /**
     * The static attributes.
     */
    private JSONObject userData, customData;
    /**
     * The row positions for the cursor. Assume a consistent set, so save.
     */
    private int ROW_COL_CONTEXT, ROW_COL_SUBTYPE, ROW_COL_ATTRIB, ROW_COL_SENDER, ROW_COL_TO, ROW_COL_REMOTEID, ROW_COL_CREATED, ROW_COL_BODY, ROW_COL_FROM, ROW_COL_ID, ROW_COL_TYPE;
    /**
     * Whether or not URL toasts are enabled.
     */
    private boolean URLToastsEnabled;
    /**
     * Whether or not to display messages in feed mode.
     */
    private boolean feedMode;
    /**
     * The identifier of the support group to use.
     */
    private String groupId;
    /**
     * The view to show while loading.
     */
    private View loadingView;
    /**
     * The receiver for reconnect notices.
     */
    private BroadcastReceiver receiver;
    /**
     * The hint to display in the input box.
     */
    private String hint;
    /**
     * The text to display in the send button.
     */
    private String sendText;
    /**
     * Whether or not the components have been initialized.
     */
    private boolean configured;
    /**
     * Whether or not a connection reconnect has been dispatched.
     */
    private boolean retryScheduled;
    /**
     * The application identifier.
     */
    private String appId;
    /**
     * Whether or not the instance data needs to be saved.
     */
    private boolean retainInstances;
    /**
     * The drawable to use for audio icons.
     */
    private Drawable audio_icon;
    /**
     * Is the data flagged as stopped?
     */
    private boolean stopped;
    /**
     * Whether or not typing indicators are sent to the remote.
     */
    private boolean typeahead;
    /**
     * Transfer monitors.
     */
    private HashMap<String, CysatoRemoteConnection.CysatoTransferMonitor> transfers;
    private HashMap<String, Long> transferHistory;
    /**
     * Whether or not this remote is idled.
     */
    private boolean idled;
    /**
     * Whether or not to show the agent name to the user.
     */
    private boolean agentNameVisibility;
    /**
     * The bitmap cache.
     */
    private LruCache<Long, Bitmap> bitmapCache;
    /**
     * The label shown on the local user's messages.
     */
    private String userlabel;
    private boolean messagesReceived;
    /**
     * The colors for the messages.
     */
    private int remote_color = Color.parseColor("#F2F2F2"), local_color = Color.WHITE, text_color = Color.parseColor("#282828");
    /**
     * The text area listener.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!isInEditMode() && connection != null) {
                // do we need to kick the remote?
                if (!retryScheduled && !connection.connected() && !connection.connecting()) {
                    connection.start();
                }
                if (typeahead && connection.connected()) {
                    String typing = s.toString().trim();
                    // Blank or whitespace-only input sends no indicator, so clearing the box sends
                    // nothing.
                    if (!"".equals(typing)) {
                        connection.sendIndicator("com.cysato.typeahead", typing);
                    }
                }
            }
        }
    };
    /**
     * The remote host implementation.
     */
    private CysatoRemoteConnection.Host host = new CysatoRemoteConnection.Host() {

        @Override
        public Context getContext() {
            return CysatoChatView.this.getContext();
        }

        @Override
        public String getAppId() {
            return appId;
        }

        @Override
        public String getPermission() {
            return permission;
        }

        @Override
        public String getPeer() {
            return peer;
        }

        @Override
        public String getPeerPermission() {
            return peerPermission;
        }

        @Override
        public JSONObject getUserData() {
            return userData;
        }

        @Override
        public String getPlatform() {
            return "android";
        }

        @Override
        public String getVersion() {
            return String.valueOf(Build.VERSION.SDK_INT);
        }

        @Override
        public void onConnect(String permission, String peer) {
            // send this as a message
            Message m = Message.obtain();
            m.what = CysatoChatView.MSG_CONNECT;
            m.obj = new String[]{permission, peer};
            // The callbacks may run off the UI thread. Each one is posted to the handler, which
            // belongs to the thread that built the view, so that all view work runs there.
            msgHandler.sendMessageDelayed(m, 1);
            // Typing indicators are turned on whenever the server defaults contain a "typeahead"
            // key, whatever its value.
            typeahead = connection.getDefaults().has("typeahead");
        }

        @Override
        public void onDisconnect(int code, String reason, boolean reconnect) {
            msgHandler.sendEmptyMessageDelayed(MSG_DISCONNECT, 1);
        }

        @Override
        public void authError(String reason) {
        }

        @Override
        public void onAuthFailed(Exception e) {
            if (e != null) {
                Message m = Message.obtain();
                m.what = MSG_RECONNECT_FAILED;
                m.obj = e;
                msgHandler.sendMessageDelayed(m, 1);
            } else {
                msgHandler.sendEmptyMessageDelayed(MSG_AUTH_FAILED, 1);
            }
        }

        @Override
        public void onPeerOnline(String nick, String user) {
            Message m = Message.obtain();
            m.what = CysatoChatView.MSG_USER_ONLINE;
            m.obj = new String[]{nick, user};
            msgHandler.sendMessageDelayed(m, 1);
        }

        @Override
        public void onPeerOffline(String nick, String user) {
            Message m = Message.obtain();
            m.what = CysatoChatView.MSG_USER_OFFLINE;
            m.obj = new String[]{nick, user};
            msgHandler.sendMessageDelayed(m, 1);
        }

        @Override
        public void onServiceUnavailable() {
            msgHandler.sendEmptyMessageDelayed(MSG_SERVICE_UNAVAILABLE, 1);
        }

        @Override
        public void onMessageSent(final ChatMessage m) {
            msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_CURSOR, 1);
            msgHandler.postDelayed(new Runnable() { public void run() { processSentMessage(m); } }, 1);
        }

        @Override
        public void onMessageReceived(final ChatMessage m) {
            msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_CURSOR, 1);
            msgHandler.postDelayed(new Runnable() { public void run() { processChatMessage(m); } }, 1);
        }

        @Override
        public void onOperatorOffline() {
            msgHandler.sendEmptyMessageDelayed(MSG_OPERATOR_OFFLINE, 1);
        }

        @Override
        public void onOperatorOnline() {
            msgHandler.sendEmptyMessageDelayed(MSG_OPERATOR_ONLINE, 1);
        }

        @Override
        public void onOperatorAccepted(String message) {
            Message m = Message.obtain();
            m.what = MSG_OPERATOR_ACCEPTED;
            m.obj = message;
            msgHandler.sendMessageDelayed(m, 1);
        }

        @Override
        public void onServiceDisabled() {
            msgHandler.sendEmptyMessageDelayed(MSG_SERVICE_DISABLED, 1);
        }

        @Override
        public void onConnectionError() {
            msgHandler.sendEmptyMessageDelayed(MSG_USER_CONNECTION_ERROR, 1);
        }

        @Override
        public void onConnectionIdle() {
            msgHandler.sendEmptyMessageDelayed(MSG_CONNECTION_IDLE, 1);
        }

        @Override
        public void onUploadStart(String path, CysatoRemoteConnection.CysatoTransferMonitor monitor) {
            Message m = Message.obtain();
            m.what = MSG_UPLOAD_START;
            m.obj = new Object[]{path, monitor};
            msgHandler.sendMessageDelayed(m, 1);
        }

        @Override
        public void onDownloadStart(String path, CysatoRemoteConnection.CysatoTransferMonitor monitor) {
            Message m = Message.obtain();
            m.what = MSG_DOWNLOAD_START;
            m.obj = new Object[]{path, monitor};
            msgHandler.sendMessageDelayed(m, 1);
        }

        @Override
        public void onConnectionCompleted() {
            msgHandler.sendEmptyMessageDelayed(MSG_CONNECTION_COMPLETED, 1);
        }

        @Override
        public void onUrl(String url) {
            Message m = Message.obtain();
            m.what = MSG_ANNOUNCE_URL;
            m.obj = url;
            msgHandler.sendMessageDelayed(m, 1);
        }

        @Override
        public void onReady() {
            msgHandler.sendEmptyMessageDelayed(MSG_READY, 1);
        }

        @Override
        public void onReconnectFailed(int code, String reason, boolean retry) {
            msgHandler.sendEmptyMessageDelayed(MSG_RECONNECT_FAILED, 1);
        }

        @Override
        public void onTypingIndicator(boolean typing, String from) {
            Message m = Message.obtain();
            m.what = MSG_TYPING;
            m.obj = new Object[]{typing, from};
            msgHandler.sendMessageDelayed(m, 1);
        }

        @Override
        public void onNewMessages() {
            msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_CURSOR, 1);
        }
    };
    /**
     * The msgHandler that performs UI display.
     */
    private Handler msgHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_AUTH_FAILED:
                    // When the executor has been shut down, the view has been destroyed, so no
                    // retry is queued. Failed authentication is retried after 30 seconds.
                    if (!exec.isShutdown()) {
                        // queue up retries in case we're running into backoff
                        msgHandler.sendEmptyMessageDelayed(MSG_RETRY, 30000);
                        retryScheduled = true;
                    }
                    if (mErrorListener != null) {
                        mErrorListener.onAuthenticationFailed();
                    }
                    break;
                case MSG_DATASET_CHANGED:
                    if (adapter.getCount() > 0) {
                        list.setSelection(adapter.getCount() - 1);
                    }
                    break;
                case MSG_RECONNECT_FAILED:
                    if (!exec.isShutdown()) {
                        // queue up retries in case we're running into backoff
                        msgHandler.sendEmptyMessageDelayed(MSG_RETRY, 30000);
                        retryScheduled = true;
                    }
                    if (mErrorListener != null) {
                        mErrorListener.onReconnectFailed();
                    }
                    break;
                case MSG_CONNECT:
                    send.setEnabled(true);
                    if (!feedMode) {
                        input.requestFocus();
                    }
                    // remove pending retry notices
                    removeMessages(MSG_RETRY);
                    retryScheduled = false;
                    if (peer != null) {
                        if (idled) {
                            idled = false;
                        }
                    } else {
                        // we're connected.
                        if (loadingView != null) {
                            // hide the progress
                            CysatoChatView.this.setVisibility(View.VISIBLE);
                            loadingView.setVisibility(View.INVISIBLE);
                        }
                        if (mStatusListener != null) {
                            mStatusListener.onConnected();
                        }
                        list.invalidateViews();
                    }
                    break;
                case MSG_READY:
                    onReady();
                    break;
                case MSG_DISCONNECT:
                    // Disconnected.
                    send.setEnabled(false);
                    // A disconnect after stop or destroy is not retried.
                    if (!exec.isShutdown() && !stopped) {
                        // queue up retries in case we're running into backoff
                        msgHandler.sendEmptyMessageDelayed(MSG_RETRY, 30000);
                        retryScheduled = true;
                    }
                    if (mStatusListener != null) {
                        mStatusListener.onDisconnected();
                    }
                    break;
                case MSG_RETRY:
                    // Each retry schedules the next one 30 seconds later. The chain continues
                    // until the connection reports it is connected, or the view stops or is
                    // destroyed.
                    if (!exec.isShutdown() && !connection.connected() && !stopped) {
                        // try again and queue up the next retry
                        connection.start();
                        removeMessages(MSG_RETRY);
                        // Removing first keeps a single pending retry even when the chain was
                        // started from several places.
                        sendEmptyMessageDelayed(MSG_RETRY, 30000);
                        retryScheduled = true;
                    } else {
                        // Clearing the flag lets typing start the connection again once no retry
                        // is pending.
                        retryScheduled = false;
                    }
                    if (mExtendedStatusListener != null) {
                        mExtendedStatusListener.onReconnecting();
                    }
                    break;
                case MSG_USER_CONNECTION_ERROR:
                    // disable the UI
                    send.setEnabled(false);
                    // notify the listener that we're offline
                    if (mStatusListener != null) {
                        mStatusListener.onDisconnected();
                    }
                    if (mErrorListener != null) {
                        mErrorListener.onUserConnectionError();
                    }
                    break;
                case MSG_SERVICE_UNAVAILABLE:
                    // disable the UI
                    send.setEnabled(false);
                    // notify the listener
                    if (mStatusListener != null) {
                        mStatusListener.onDisconnected();
                    }
                    break;
                case MSG_SERVICE_DISABLED:
                    // disable the UI
                    send.setEnabled(false);
                    // notify the listener
                    if (mStatusListener != null) {
                        mStatusListener.onDisconnected();
                    }
                    if (mErrorListener != null) {
                        mErrorListener.onDisabled();
                    }
                    break;
                case MSG_CHECK_TRANSFERS:
                    checkTransfers();
                    break;
                case MSG_BITMAP_LOADED:
                    adapter.notifyDataSetChanged();
                    break;
                case MSG_OPERATOR_ACCEPTED:
                    if (mStatusListener != null) {
                        mStatusListener.onOperatorAccepted(String.valueOf(msg.obj));
                    }
                    break;
                case MSG_CONNECTION_RECONNECT:
                    reconnectIfNecessary();
                    break;
                case MSG_OPERATOR_ONLINE:
                    // notify the listener
                    if (peer == null) {
                        if (mStatusListener != null) {
                            mStatusListener.onOperatorOnline();
                        }
                    }
                    break;
                case MSG_OPERATOR_OFFLINE:
                    // notify the listener
                    if (peer == null) {
                        if (mStatusListener != null) {
                            mStatusListener.onOperatorOffline();
                        }
                    }
                    break;
                case MSG_UPDATE_CURSOR:
                    notifyContentChanged();
                    break;
                case MSG_USER_ONLINE:
                    if (peer != null) {
                        final String[] msgdata = (String[]) msg.obj;
                        // online.
                        if (mStatusListener != null) {
                            mStatusListener.onUserOnline(msgdata[0]);
                        }
                    }
                    break;
                case MSG_USER_OFFLINE:
                    if (peer != null) {
                        final String[] msgdata = (String[]) msg.obj;
                        // offline.
                        if (mStatusListener != null) {
                            mStatusListener.onUserOffline(msgdata[0]);
                        }
                    }
                    break;
                case MSG_ANNOUNCE_URL:
                    processURL(msg.obj.toString());
                    break;
                case MSG_OPEN_URL:
                    try {
                        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(msg.obj.toString()));
                        CysatoChatView.this.getContext().startActivity(browser);
                    } catch (Exception e) {
                    }
                    break;
                case MSG_ACTIVITY_PAUSE:
                    // stop any retries.
                    removeMessages(MSG_RETRY);
                    retryScheduled = false;
                    break;
                case MSG_CONNECTION_IDLE:
                    // flag the connection as idle
                    idled = true;
                    break;
                case MSG_UPLOAD_START:
                    handleUploadStart(msg.obj);
                    break;
                case MSG_DOWNLOAD_START:
                    handleDownloadStart(msg.obj);
                    break;
                case MSG_STOP_RECORDING:
                    // The timed stop is ignored if the recording already ended.
                    if (recording != -1) {
                        if (ard != null) {
                            ard.stoppedRecording();
                        } else {
                            try {
                                stopRecording();
                            } catch (Exception e) {
                            }
                        }
                    }
                    break;
                case MSG_UPDATE_DISPLAY_TIME:
                    if (ard != null) {
                        ard.updateDuration();
                        // While the dialog is open, it is refreshed every 500 ms until another
                        // path removes the message.
                        sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500);
                    } else {
                        /* redraw the viewholder */
                        MessagesAdapter ma = (MessagesAdapter) list.getAdapter();
                        ma.notifyDataSetChanged();
                        // Without the dialog, the list is redrawn so an audio row's position
                        // counter advances. Ticking stops as soon as the player is idle.
                        if (player.isPlaying()) {
                            sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500);
                        }
                    }
                    break;
                case MSG_TYPING:
                    // update the listener
                    if (mExtendedStatusListener != null) {
                        Object[] params = (Object[]) msg.obj;
                        mExtendedStatusListener.onTypingIndicator((Boolean) params[0], String.valueOf(params[1]));
                    }
                    break;
            }
        }

    };

    /**
     * Creates a new CysatoChatView from an activity.
     */
    public CysatoChatView(Context context) {
        super(context);
        setup(null);
    }

    /**
     * Creates a new CysatoChatView from an XML declaration
     */
    public CysatoChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(attrs);
    }

    /**
     * Creates a new CysatoChatView from an XML declaration with a style
     */
    public CysatoChatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(attrs);
    }

    /**
     * Loads the view attributes.
     *
     * @param attrs the parsed XML
     */
    private void applySettings(AttributeSet attrs) {
        hint = "Type message";
        sendText = "Send";
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, new int[]{android.R.attr.hint});
            TypedValue v = new TypedValue();
            a.getValue(0, v);
            a.recycle();
            if (v.type == TypedValue.TYPE_STRING) {
                hint = v.string.toString();
            }
            v = new TypedValue();
            a = getContext().obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            a.getValue(0, v);
            a.recycle();
            if (v.type == TypedValue.TYPE_STRING) {
                sendText = v.string.toString();
            }
        }
    }

    /**
     * Checks the transfers.
     */
    private void checkTransfers() {
        // Runs on the UI thread every 250 ms while any transfer is tracked. A transfer is only
        // dropped on a pass where no transfer changed size. That way the adapter gets one last
        // redraw that shows the finished state before the monitor goes away.
        Iterator<String> keys = transfers.keySet().iterator();
        boolean needsUpdate = false;
        LinkedList<String> removeList = new LinkedList<String>();
        while (keys.hasNext()) {
            // check the length
            String key = keys.next();
            Long lastCheck = transferHistory.get(key);
            CysatoRemoteConnection.CysatoTransferMonitor monitor = transfers.get(key);
            // Compares against the size seen on the previous pass. A transfer that stalls triggers
            // no redraw until it moves again.
            Long current = monitor.getTransferredSize();
            if (lastCheck.longValue() != current) {
                transferHistory.put(key, current);
                needsUpdate = true;
            }
            // Completion means the transferred size equals the total. A monitor whose sizes never
            // meet stays tracked and keeps this poll running.
            if (monitor.getTotalSize() == monitor.getTransferredSize()) {
                removeList.add(key);
            }
        }
        // now, let's notify that things have changed.
        if (needsUpdate) {
            adapter.notifyDataSetChanged();
        } else if (removeList.size() > 0) {
            // remove the transfers
            while (!removeList.isEmpty()) {
                String key = removeList.removeFirst();
                transfers.remove(key);
                transferHistory.remove(key);
            }
        }
        // The poll stops by itself once the map is empty. A new upload or download starts it
        // again.
        if (transfers.size() > 0) {
            // we still have transfers.
            msgHandler.sendEmptyMessageDelayed(MSG_CHECK_TRANSFERS, 250);
        }
    }

    /**
     * Supplies the data source for the chat view.
     */
    private void fillData() {
        // Fields from the database (projection)
        String[] from = new String[]{};
        // Fields on the UI to which we map
        int[] to = new int[]{};
        adapter = new MessagesAdapter(getContext(), 0, null, from, to);
        list.setAdapter(adapter);
        // setup the loader
        ((Activity) getContext()).getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    /**
     * Formats an elapsed time in milliseconds.
     *
     * @param elapsed  the elapsed time in milliseconds
     * @param hasHours whether to append the milliseconds
     * @return the formatted time
     */
    private static String formatMillis(long elapsed, boolean hasHours) {
        // Builds the display text for an elapsed time. Hours appear only when non-zero. Minutes
        // and seconds are always two digits, and with the flag set a three-digit millisecond part
        // is added. Example: 3,725,004 ms gives "01:02:05", or "01:02:05.004" with the flag.
        StringBuilder b = new StringBuilder(12);
        // A negative span keeps its sign in front and is then formatted as a positive value. So
        // -65,000 ms gives "-01:05".
        if (elapsed < 0) {
            // handle negative values
            b.append('-');
            elapsed = Math.abs(elapsed);
        }
        long h = elapsed / (60 * 60 * 1000);
        if (h > 0) {
            // digits
            String d = "0" + h;
            // return the last two
            b.append(d.length() > 2 ? d.substring(1) : d).append(":");
        }
        // The minutes left after whole hours, padded and cut to their last two digits. For
        // 3,725,004 ms, 125,004 ms remain, which is 2 minutes, so "02".
        String d = "0" + ((elapsed % (60 * 60 * 1000)) / (60 * 1000));
        b.append(d.substring(d.length() - 2)).append(":");
        // The seconds left after whole minutes. For 3,725,004 ms this is 5, so "05".
        d = "0" + ((elapsed % (60 * 1000)) / 1000);
        b.append(d.substring(d.length() - 2));
        if (hasHours) {
            // decimal values (milliseconds)
            b.append(".");
            // Pads with two zeros and keeps the last three digits. 4 ms becomes "004" and 950 ms
            // stays "950".
            d = "00" + (elapsed % 1000);
            b.append(d.substring(d.length() - 3));
        }
        return b.toString();
    }

    /**
     * Encodes plain text for inclusion in the HTML passed to Html.fromHtml.
     *
     * @param s the plain text
     * @return the HTML-encoded text
     */
    private static String htmlText(String s) {
        // Null becomes the text "null" before encoding, so a row with no sender or body still
        // renders.
        return TextUtils.htmlEncode(String.valueOf(s));
    }

    /**
     * Handles a download start
     *
     * @param o the key and the transfer monitor
     */
    private void handleDownloadStart(Object o) {
        Object[] pars = (Object[]) o;
        String key = pars[0].toString();
        CysatoRemoteConnection.CysatoTransferMonitor value = (CysatoRemoteConnection.CysatoTransferMonitor) pars[1];
        // The transfer is keyed by path. getView looks up this same map by the message's remote
        // id, so the two keys have to agree for a progress bar to show.
        transfers.put(key, value);
        // Seeds the history with the current size so the first poll only redraws if the transfer
        // has moved since it started.
        transferHistory.put(key, value.getTransferredSize());
        // send a monitor request
        msgHandler.removeMessages(MSG_CHECK_TRANSFERS);
        msgHandler.sendEmptyMessageDelayed(MSG_CHECK_TRANSFERS, 10);
        // force the data set to be redisplayed
        adapter.notifyDataSetChanged();
    }

    /**
     * Handles an upload start
     *
     * @param o the key and the transfer monitor
     */
    private void handleUploadStart(Object o) {
        Object[] pars = (Object[]) o;
        String key = pars[0].toString();
        CysatoRemoteConnection.CysatoTransferMonitor value = (CysatoRemoteConnection.CysatoTransferMonitor) pars[1];
        // Same bookkeeping as a download. Progress polling does not tell uploads and downloads
        // apart.
        transfers.put(key, value);
        transferHistory.put(key, value.getTransferredSize());
        // send a monitor request
        msgHandler.removeMessages(MSG_CHECK_TRANSFERS);
        msgHandler.sendEmptyMessageDelayed(MSG_CHECK_TRANSFERS, 10);
        // force the data set to be redisplayed
        adapter.notifyDataSetChanged();
    }

    /**
     * Completes the configuration of the fragment.
     *
     * @param retain The retained data.
     */
    private void init(Object retain) {
        // Running this a second time does nothing. Only destroy resets configured and allows init
        // to run again.
        if (!configured) {
            configured = true;
            if (!isInEditMode()) {
                if (feedMode) {
                    activateFeedMode();
                }
                playbackListener = null;
                // State kept by pause is reused, so an ongoing connection, recording or playback
                // survives the activity being rebuilt.
                if (retain != null && Retain.class.isInstance(retain)) {
                    // restore the retain object
                    Retain r = (Retain) retain;
                    connection = r.connection;
                    player = r.player;
                    recorder = r.recorder;
                    recorderPath = r.path;
                    recording = r.recording;
                    if (r.id != null) {
                        // Playback was running at pause time. A listener without a button is
                        // reattached, and getView binds the button again when the row is drawn.
                        playbackListener = new AudioPlaybackCompletionListener(r.id, null, null);
                        player.setOnCompletionListener(playbackListener);
                    }
                } else {
                    // create the audio components
                    player = new MediaPlayer();
                    recorder = null;
                    recording = -1;
                }
                // update the user data
                if (gcmId != null) {
                    try {
                        userData.put("com.cysato.token", gcmId);
                    } catch (JSONException jE) {
                    }
                }
                // Custom data is sent to the server as one JSON string under a single user-data
                // key, and only if something was set.
                if (customData.length() > 0) {
                    try {
                        userData.put("com.cysato.custom", customData.toString());
                    } catch (JSONException jE) {
                    }
                }
                if (connection == null) {
                    // create a new connection
                    connection = new CysatoRemoteConnection(host);
                    connection.setGroup(groupId);
                    // show the loading view and activate it
                    if (loadingView != null) {
                        loadingView.setVisibility(View.VISIBLE);
                        CysatoChatView.this.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // dump our state into the connection
                    connection.endTransition(host);
                }
                // A retry 1 ms later starts the connection from the handler, not from inside init.
                if (!connection.connected()) {
                    // protect against race conditions
                    msgHandler.sendEmptyMessageDelayed(CysatoChatView.MSG_RETRY, 1);
                    retryScheduled = true;
                } else {
                    // send connect to handle state transition
                    if (mStatusListener != null) {
                        mStatusListener.onConnected();
                    }
                    connection.start();
                    send.setEnabled(true);
                    input.requestFocus();
                    // stop any retries because we're connected
                    msgHandler.removeMessages(CysatoChatView.MSG_RETRY);
                    retryScheduled = false;
                }
                // fill in the data
                fillData();
                // add the listener
                if (receiver == null) {
                    // Any broadcast with this action makes the view reconnect if it has no
                    // connection.
                    IntentFilter f = new IntentFilter("CysatoRemoteConnection.RECONNECT_NOTIFICATION");
                    receiver = new BroadcastReceiver() {

                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // we have been connected by the user.
                            msgHandler.sendEmptyMessageDelayed(MSG_CONNECTION_RECONNECT, 1);
                        }
                    };
                    getContext().registerReceiver(receiver, f);
                }
            }
        }
    }

    /**
     * Sets the GCM ID for this installation.
     *
     * @param push the push
     */
    static void setGCMID(String push) {
        gcmId = push;
    }

    /**
     * Configures this view from the XML definition.
     */
    private void setup(AttributeSet attrs) {
        configured = false;
        // set some default values
        stopped = false;
        idled = false;
        permission = null;
        peer = null;
        peerPermission = null;
        URLToastsEnabled = true;
        feedMode = false;
        mStatusListener = null;
        mErrorListener = null;
        mExtendedStatusListener = null;
        mURLListener = null;
        retainInstances = false;
        typeahead = false;
        agentNameVisibility = true;
        userlabel = "Me";
        loadingView = null;
        applySettings(attrs);
        Resources resources = getContext().getResources();
        String pkgName = getContext().getPackageName();
        // A layout id defined by the app takes precedence. 0 means the name is not defined, so the
        // built-in number is used.
        TIMESTAMP_ID = resources.getIdentifier("cysato_timestamp", "id", pkgName);
        if (TIMESTAMP_ID == 0)
            TIMESTAMP_ID = 103;
        CONTENT_ID = resources.getIdentifier("cysato_content", "id", pkgName);
        if (CONTENT_ID == 0)
            CONTENT_ID = 104;
        THUMB_ID = resources.getIdentifier("cysato_thumb", "id", pkgName);
        if (THUMB_ID == 0)
            THUMB_ID = 105;
        PROGRESS_ID = resources.getIdentifier("cysato_progress", "id", pkgName);
        if (PROGRESS_ID == 0)
            PROGRESS_ID = 106;
        GO_ID = resources.getIdentifier("cysato_go", "id", pkgName);
        if (GO_ID == 0)
            GO_ID = 107;
        THUMB_TIMESTAMP_ID = resources.getIdentifier("cysato_thumb_timestamp", "id", pkgName);
        if (THUMB_TIMESTAMP_ID == 0)
            THUMB_TIMESTAMP_ID = 108;
        DETAIL_ID = resources.getIdentifier("cysato_detail", "id", pkgName);
        if (DETAIL_ID == 0)
            DETAIL_ID = 109;
        buildLayout();
        if (!isInEditMode()) {
            // get various elements
            input = (EditText) findViewById(INPUT_ID);
            if (input != null)
                input.addTextChangedListener(textWatcher);
            send = (Button) findViewById(SEND_ID);
            if (send != null)
                send.setOnClickListener(this);
            list = (ListView) findViewById(android.R.id.list);
            setupBitmapCache(getContext());
            buildDrawables();
            retryScheduled = false;
            ard = null;
            userData = new JSONObject();
            customData = new JSONObject();
            try {
                if (gcmId != null) {
                    userData.put("com.cysato.token", gcmId);
                }
            } catch (JSONException jE) {
            }
            // build the executors
            exec = Executors.newFixedThreadPool(1);
            // initialize the adapter
            adapter = null;
            // the row positions
            ROW_COL_CONTEXT = ROW_COL_SUBTYPE = ROW_COL_ATTRIB = ROW_COL_SENDER = ROW_COL_TO = ROW_COL_REMOTEID = ROW_COL_CREATED = ROW_COL_BODY = ROW_COL_FROM = ROW_COL_ID = -1;
            transfers = new HashMap<String, CysatoRemoteConnection.CysatoTransferMonitor>(5);
            transferHistory = new HashMap<String, Long>(5);
            messagesReceived = false;
        }
    }

    /**
     * Enter web response display mode.
     */
    protected void activateFeedMode() {
        View v = findViewById(INPUT_BAR_ID);
        if (v != null)
            v.setVisibility(GONE);
    }

    /**
     * Are the URL toasts enabled?
     *
     * @return true/false
     */
    public boolean areURLToastsEnabled() {
        return URLToastsEnabled;
    }

    /**
     * Builds the drawables that reference message audio.
     */
    void buildDrawables() {
        // The audio icon is decoded from embedded bytes. setAudioIcon can replace it.
        audio_icon = new BitmapDrawable(BitmapFactory.decodeByteArray(AudioIcon.bytes, 0, AudioIcon.bytes.length));
    }

    /**
     * Provides programmatic layout of the chat view.
     */
    protected void buildLayout() {
        // build the input toolbar
        inputToolbar = new RelativeLayout(getContext());
        inputToolbar.setId(INPUT_BAR_ID);
        inputToolbar.setBackgroundResource(android.R.drawable.bottom_bar);
        inputToolbar.setPadding(0, 0, 0, 0);
        RelativeLayout.LayoutParams pi = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pi.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        pi.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        pi.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        this.addView(inputToolbar, pi);

        // the send button
        Button button = new Button(getContext());
        button.setText(sendText);
        button.setId(SEND_ID);
        button.setEnabled(false);
        pi = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pi.addRule(RelativeLayout.CENTER_VERTICAL);
        pi.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        pi.setMargins(5, 5, 5, 5);
        inputToolbar.addView(button, pi);

        // the input field
        EditText e = new EditText(getContext());
        e.setId(INPUT_ID);
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            e.setMaxLines(5);
        } else {
            e.setMaxLines(2);
        }
        e.setHint(hint);
        pi = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pi.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        pi.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        pi.setMargins(5, 5, 0, 5);
        // The input fills the space left of the send button, which needs the button to be added
        // first with SEND_ID.
        pi.addRule(RelativeLayout.LEFT_OF, SEND_ID);
        inputToolbar.addView(e, pi);

        // the list
        ListView lv = new ListView(getContext());
        lv.setId(android.R.id.list);
        lv.setBackgroundColor(Color.WHITE);
        lv.setCacheColorHint(Color.WHITE);
        lv.setDivider(new ColorDrawable(Color.WHITE));
        lv.setDividerHeight(0);
        // The list always scrolls to the newest message when data changes.
        lv.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        pi = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        pi.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        pi.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        pi.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The list stretches down to the toolbar. alignWithParent lets it reach the bottom when
        // the toolbar is hidden in feed mode.
        pi.addRule(RelativeLayout.ABOVE, INPUT_BAR_ID);
        pi.alignWithParent = true;
        this.addView(lv, pi);

    }

    /**
     * Build a new message view.
     *
     * @return a RelativeLayout configured with the message list view elements
     */
    protected View buildMessageLayout() {
        RelativeLayout base = new RelativeLayout(getContext());
        // add the content view
        TextView t = new TextView(getContext());
        t.setId(CONTENT_ID);
        t.setTextColor(text_color);
        t.setTextSize(18);
        RelativeLayout.LayoutParams tlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        tlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        tlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        tlp.setMargins(0, 0, 0, 3);
        base.setPadding(5, 0, 5, 0);
        base.addView(t, tlp);
        t.setSingleLine(false);
        // the time view
        t = new TextView(getContext());
        t.setId(TIMESTAMP_ID);
        t.setTextColor(text_color);
        tlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        tlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        tlp.addRule(RelativeLayout.BELOW, CONTENT_ID);
        base.addView(t, tlp);
        // the image thumb
        ImageView imgV = new ImageView(getContext());
        imgV.setId(THUMB_ID);
        tlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        tlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        tlp.setMargins(0, 0, 0, 5);
        base.addView(imgV, tlp);
        // the progress bar
        ProgressBar pB = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        pB.setVisibility(GONE);
        pB.setId(PROGRESS_ID);
        pB.setIndeterminate(false);
        tlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tlp.addRule(RelativeLayout.RIGHT_OF, THUMB_ID);
        tlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        tlp.setMargins(10, 5, 10, 0);
        base.addView(pB, tlp);
        // time under the thumb
        t = new TextView(getContext());
        t.setId(THUMB_TIMESTAMP_ID);
        t.setTextColor(text_color);
        tlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        tlp.addRule(RelativeLayout.BELOW, THUMB_ID);
        base.addView(t, tlp);
        // the button next to the thumb
        Button b = new Button(getContext());
        b.setId(GO_ID);
        b.setText("View");
        tlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tlp.addRule(RelativeLayout.RIGHT_OF, THUMB_ID);
        tlp.setMargins(0, 0, 0, 5);
        base.addView(b, tlp);

        // text taking remaining space
        t = new TextView(getContext());
        t.setId(DETAIL_ID);
        t.setTextColor(text_color);
        tlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        tlp.addRule(RelativeLayout.RIGHT_OF, GO_ID);
        base.addView(t, tlp);

        return base;
    }

    /**
     * Static attribute method. Clears a named custom variable.
     *
     * @param k the variable name
     * @return success
     */
    public boolean clearCustomData(String k) {
        boolean status = false;
        if (customData.has(k)) {
            customData.remove(k);
            status = true;
        }
        return status;
    }

    /**
     * Kills any user interaction with this CysatoChatView fragment.
     */
    public void destroy() {
        if (connection != null) {
            if (!connection.isTransitioning() && connection.connected()) {
                // send disconnect to halt the initialization state
                connection.disconnect();
            }
            // shutdown the connection
            connection.shutdown();
            // and null it to reset this view
            connection = null;
        }
        exec.shutdown();
        msgHandler.removeMessages(MSG_RETRY);
        retryScheduled = false;
        player.setOnCompletionListener(null);
        if (playbackListener != null)
            playbackListener.button = null;
        // After pause, player and recorder belong to the Retain object for the next instance and
        // are not released here.
        if (!retainInstances) {
            if (player.isPlaying())
                player.stop();
            player.release();
            player = null;
            msgHandler.removeMessages(MSG_UPDATE_DISPLAY_TIME);
            if (recording != -1) {
                ard = null;
                try {
                    stopRecording();
                } catch (Exception e) {
                }
            }
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
        }
        if (receiver != null)
            getContext().unregisterReceiver(receiver);
        receiver = null;
        configured = false;
    }

    /**
     * Displays an image.
     *
     * @param attribs The JSON text for the attributes.
     */
    void displayImage(String attribs) {
        boolean success = false;
        if (attribs != null) {
            try {
                JSONObject j = (JSONObject) new JSONTokener(attribs).nextValue();
                Intent i = new Intent();
                i.setAction(android.content.Intent.ACTION_VIEW);
                if (j.has("contenturi")) {
                    i.setDataAndType(Uri.parse(j.getString("contenturi")), "image/*");
                    getContext().startActivity(i);
                    success = true;
                } else if (j.has("file")) {
                    // A raw path becomes a file URI. Spaces are escaped so the viewer receives a
                    // valid URI.
                    i.setDataAndType(Uri.parse("file://" + j.getString("file").replace(" ", "%20")), "image/*");
                    getContext().startActivity(i);
                    success = true;
                }
            } catch (Exception e) {
                Log.v("CysatoCore", "Exception displaying bitmap [" + e.getMessage() + "]", e);
            }
        }
        if (!success)
            Toast.makeText(getContext(), "The image could not be loaded.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts the download of a message file.
     *
     * @param id the ID of the message
     */
    void downloadFile(Long id) {
        if (connection != null && connection.connected()) {
            connection.downloadFile(id);
        }
    }

    /**
     * Starts the download of a thumbnail.
     *
     * @param id The ID of the message
     */
    void downloadThumb(Long id) {
        if (connection != null && connection.connected()) {
            connection.downloadThumb(id);
        }
    }

    /**
     * Flushes the push token from the local user.
     *
     * @return success
     */
    public boolean flushPushToken() {
        boolean status = false;
        try {
            // "<flush>" is sent in place of a token to ask that the stored token be cleared.
            userData.put("com.cysato.token", "<flush>");
            status = true;
        } catch (JSONException e) {
        }
        return status;
    }

    /**
     * Returns an AudioRecorderDialog.
     *
     * @return an AudioRecorderDialog.
     */
    public AudioRecorderDialog getAudioRecordingDialog() {
        return ard = new AudioRecorderDialog(getContext());
    }

    /**
     * Returns the editor EditText field.
     *
     * @return an EditText line input field
     */
    public EditText getInputField() {
        return input;
    }

    /**
     * Returns the input tool bar.
     *
     * @return the RelativeLayout input toolbar.
     */
    public RelativeLayout getInputToolbar() {
        return inputToolbar;
    }

    /**
     * Returns the loading view.
     *
     * @return the loading view
     */
    public View getLoadingView() {
        return loadingView;
    }

    /**
     * Obtains the internal send button.
     *
     * @return the send button
     */
    public Button getSendButton() {
        return send;
    }

    /**
     * Stops all current audio operations.
     */
    void handleStop() {
        // -1 means nothing is recording. It is reset before stopping so a late MSG_STOP_RECORDING
        // does nothing.
        if (recording != -1) {
            recording = -1;
            if (ard != null) {
                ard.stoppedRecording();
            } else {
                if (recorder != null) {
                    try {
                        recorder.stop();
                    } catch (Exception e) {
                    }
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
            if (ard != null)
                ard.stoppedPlaying();
        }
    }

    /**
     * Prepares the recorder for a new message.
     *
     * @return The path to the file to be used.
     */
    String initializeRecorder() {
        if (recorder == null) {
            recorder = new MediaRecorder();
        }
        // A path left from an unsent recording is reused and the recorder is not set up again.
        // Cancel and send clear the path so the next dialog creates a new file.
        if (recorderPath == null) {
            // obtain a new file
            try {
                recorder.reset();
                recorderPath = connection.createAudioFile(null).getAbsolutePath();
                // now configure the recorder
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
                recorder.setOutputFile(recorderPath);
                try {
                    // A prepare failure is logged and no path is returned, so the dialog tells the user.
                    recorder.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                    recorderPath = null;
                }
            } catch (Exception e) {
                Log.v("CysatoCore", "Exception obtaining audio file [" + e.getMessage() + "]", e);
            }
        }
        return recorderPath;
    }

    /**
     * Is this in feed mode?
     *
     * @return true/false
     */
    public boolean isInFeedMode() {
        return feedMode;
    }

    /**
     * Reports to the view that the message content on the device has changed.
     */
    void notifyContentChanged() {
        // once the host is destroyed its loader is gone; a late update (a send acknowledged after
        // pause() hands the link on) has nothing to refresh, and the resumed view loads afresh
        Loader<Cursor> loader = ((Activity) getContext()).getLoaderManager().getLoader(LOADER_ID);
        if (loader != null) loader.onContentChanged();
    }

    @Override
    public void onClick(View v) {
        if (v == send) {
            String text = input.getText().toString().trim();
            if (text.length() > 0) {
                connection.sendTextMessage(text);
                input.setText("");
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A view with no peer loads the support conversation; with a peer set it loads that peer's
        // messages. The choice is fixed when the loader is created.
        if (peer == null) {
            return new CursorLoader(getContext(), null, null, null, null, null) {
                @Override
                public Cursor loadInBackground() {
                    return connection.loadSupportMessages();
                }
            };
        } else {
            return new CursorLoader(getContext(), null, null, null, null, null) {
                @Override
                public Cursor loadInBackground() {
                    return connection.loadPeerMessages(peer);
                }
            };
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_ID:
                adapter.swapCursor(data);
                // Scrolls to the last row once the new cursor is bound.
                msgHandler.sendEmptyMessageDelayed(MSG_DATASET_CHANGED, 1);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case LOADER_ID:
                adapter.swapCursor(null);
        }
    }

    /**
     * Implement custom initialization after the remote sends a ready event.
     */
    void onReady() {
        String name;
        JSONObject config = connection.getDefaults();
        JSONArray settings = connection.getSettings();
        typeahead = config.has("typeahead");
        try {
            if (config.has("messages")) {
            }
            // settings
            for (int i = 0; i < settings.length(); i++) {
                JSONArray setting = settings.getJSONArray(i);
                name = setting.getString(0);
                if ("title".equals(name) || "title_away".equals(name)) {
                    // do nothing
                } else if ("placeholder".equals(name)) {
                    input.setHint(setting.getString(1));
                } else if ("userlabel".equals(name)) {
                    // Server-provided labels only replace a label that is still set. A label
                    // cleared to null keeps the "Me" prefix off.
                    if (userlabel != null) {
                        userlabel = setting.getString(1);
                    }
                } else if ("send_button_label".equals(name)) {
                    // set the label
                    send.setText(setting.getString(1));
                }
            }
        } catch (Exception e) {
        }
    }

    public Object pause() {
        // stop reconnection
        connection.startTransition();
        // pass it off to the connection to maintain.
        Retain r = new Retain();
        r.connection = connection;
        r.player = player;
        r.id = null;
        // The message id is kept only while something is actually playing, so resume reattaches
        // playback state only when it is needed.
        if (r.player.isPlaying() && playbackListener != null)
            r.id = playbackListener.id;
        r.recorder = recorder;
        r.path = recorderPath;
        r.recording = recording;
        // From here on destroy leaves player and recorder open for the next instance.
        retainInstances = true;
        return r;
    }

    /**
     * Displays an audio message.
     *
     * @param attribs The JSON text for the data.
     * @return true if player started
     */
    boolean playAudio(String attribs) {
        if (attribs != null) {
            try {
                JSONObject j = (JSONObject) new JSONTokener(attribs).nextValue();
                if (j.has("file")) {
                    // start playing it
                    playFile(j.getString("file"), true);
                    return true;
                }
            } catch (Exception e) {
                Log.v("CysatoCore", "Exception playing audio [" + e.getMessage() + "]", e);
            }
        }
        Toast.makeText(getContext(), "The audio message could not be loaded.", Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Sets the media player data source and optionally starts it.
     *
     * @param path The path.
     * @param play whether to start playback
     * @throws Exception
     */
    void playFile(String path, boolean play) throws Exception {
        player.reset();
        player.setDataSource(path);
        player.prepare();
        if (play)
            player.start();
    }

    /**
     * Processes a chat message from the remote.
     *
     * @param m the message.
     */
    void processChatMessage(ChatMessage m) {
        if (!messagesReceived) {
            messagesReceived = true;
        }
        if (mStatusListener != null) {
            mStatusListener.onMessageReceived(m);
        }
    }

    /**
     * Processes a sent chat message from this view.
     *
     * @param m the message.
     */
    void processSentMessage(ChatMessage m) {
        if (mStatusListener != null) {
            mStatusListener.onMessageSent(m);
        }
    }

    /**
     * Processes a request to open a URL.
     *
     * @param url the URL.
     */
    void processURL(String url) {
        if (URLToastsEnabled) {
            Toast.makeText(CysatoChatView.this.getContext(), "Opening " + url + "...", Toast.LENGTH_LONG).show();
        }
        boolean manual = false;
        if (mURLListener != null) {
            manual = mURLListener.onURL(url);
        }
        if (!manual) {
            Message m = Message.obtain();
            m.what = MSG_OPEN_URL;
            m.obj = url;
            // After 5 seconds the URL opens in a browser, unless the URL listener returned true to
            // handle it itself.
            msgHandler.sendMessageDelayed(m, DELAY_OPEN_URL);
        }
    }

    /**
     * Reconnects if there currently isn't a connection.
     */
    void reconnectIfNecessary() {
        if (connection == null)
            init(null);
        else {
            if (!connection.isTransitioning() && !connection.connecting() && !connection.connected()) {
                connection.start();
            }
        }
    }

    /**
     * Override to customize how messages are rendered.
     *
     * @return true if the message was rendered
     */
    protected boolean renderMessage(View v, ChatMessage cm) {
        return false;
    }

    /**
     * Resumes this CysatoChatView fragment from a pause or stop state
     *
     * @param state the object returned by pause()
     */
    public void resume(Object state) {
        init(state);
        if (list.getAdapter() != null)
            ((MessagesAdapter) list.getAdapter()).notifyDataSetChanged();
        else
            fillData();
    }

    /**
     * Sends an image to the destination.
     *
     * @param source the image URI.
     */
    public void sendMessage(Uri source) {
        connection.queuePictureMessage(source, null, null);
    }

    /**
     * Sends an image to the destination
     *
     * @param source a File representing the image
     */
    public void sendMessage(File source) {
        connection.queuePictureMessage(Uri.fromFile(source), source, null);
    }

    /**
     * Send a message
     */
    public void sendMessage(String s) {
        // send the message
        connection.sendTextMessage(s);
        input.setText("");
    }

    /**
     * Sets the visibility of the agent name to the user.
     *
     * @param v true/false
     */
    public void setAgentNameVisibility(boolean v) {
        agentNameVisibility = v;
    }

    /**
     * Sets the application identifier.
     *
     * @return success
     */
    public boolean setAppId(String a) {
        boolean status = false;
        if (a != null && !"".equals(a.trim())) {
            appId = a;
            status = true;
        }
        return status;
    }

    /**
     * Sets the audio icon.
     *
     * @param b the icon to use.
     */
    void setAudioIcon(Drawable b) {
        audio_icon = b;
    }

    /**
     * Static attribute method. Adds a set of context metadata to the conversation.
     *
     * @param c the context to post
     * @return success
     */
    public boolean setContext(String c) {
        boolean status = false;
        if (c != null) {
            try {
                userData.put("com.cysato.context", c.trim());
                if (connection != null && connection.connected()) {
                    connection.sendUpdate("com.cysato.context", c);
                }
                status = true;
            } catch (JSONException e) {
            }
        }
        return status;
    }

    /**
     * Sets custom data on the ChatView
     *
     * @param key   a name for the data
     * @param value a numeric value for the named data
     * @return success
     */
    public boolean setCustomData(String key, double value) {
        boolean status = false;
        if (key != null && !"".equals(key.trim())) {
            try {
                customData.put(key, value);
                status = true;
            } catch (JSONException e) {
            }
        }
        return status;
    }

    /**
     * Sets custom data on the ChatView
     *
     * @param key   a name for the data
     * @param value a numeric value for the named data
     * @return success
     */
    public boolean setCustomData(String key, int value) {
        boolean status = false;
        if (key != null && !"".equals(key.trim())) {
            try {
                customData.put(key, value);
                status = true;
            } catch (JSONException e) {
            }
        }
        return status;
    }

    /**
     * Sets custom data on the ChatView
     *
     * @param key   a name for the data
     * @param value a numeric value for the named data
     * @return success
     */
    public boolean setCustomData(String key, long value) {
        boolean status = false;
        if (key != null && !"".equals(key.trim())) {
            try {
                customData.put(key, value);
                status = true;
            } catch (JSONException e) {
            }
        }
        return status;
    }

    /**
     * Sets custom data on the ChatView
     *
     * @param key   a name for the data
     * @param value a string value for the named data
     * @return success
     */
    public boolean setCustomData(String key, String value) {
        boolean status = false;
        // Empty or blank string values are refused and do not clear an existing key.
        if (key != null && !"".equals(key.trim()) && value != null && !"".equals(value.trim())) {
            try {
                customData.put(key, value);
                status = true;
            } catch (JSONException e) {
            }
        }
        return status;
    }

    /**
     * Sets custom data on the ChatView
     *
     * @param key   a name for the data
     * @param value a boolean value for the named data
     * @return success
     */
    public boolean setCustomData(String key, boolean value) {
        boolean status = false;
        if (key != null && !"".equals(key.trim())) {
            try {
                customData.put(key, value);
                status = true;
            } catch (JSONException e) {
            }
        }
        return status;
    }

    /**
     * Static attribute method. Sets the email address of the local user.
     *
     * @param e the email address to post
     * @return success
     */
    public boolean setEmail(String e) {
        boolean status = false;
        if (e != null) {
            e = e.trim();
            // Trimmed before it is checked, and the trimmed address is what gets stored and sent.
            if (!"".equals(e) && EMAIL_ADDRESS.matcher(e).matches()) {
                try {
                    userData.put("com.cysato.email", e);
                    if (connection != null && connection.connected()) {
                        connection.sendUpdate("com.cysato.email", e);
                    }
                    status = true;
                } catch (JSONException e1) {
                }
            }
        }
        return status;
    }

    /**
     * Sets the listener for error events.
     */
    public void setErrorListener(ErrorListener l) {
        mErrorListener = l;
    }

    /**
     * Sets the listener for extended status events.
     */
    public void setExtendedStatusListener(ExtendedStatusListener l) {
        mExtendedStatusListener = l;
    }

    /**
     * Sets the view to use feed mode.
     */
    public void setFeedMode(boolean m) {
        feedMode = m;
    }

    /**
     * Static attribute method. Sets the GPS location of the local user.
     *
     * @param location the location to post
     * @return success
     */
    public boolean setGeolocation(Location location) {
        boolean status = false;
        if (location != null) {
            try {
                userData.put("com.cysato.latitude", location.getLatitude());
                userData.put("com.cysato.longitude", location.getLongitude());
                if (connection != null && connection.connected()) {
                    connection.sendUpdate("com.cysato.latitude", location.getLatitude());
                    connection.sendUpdate("com.cysato.longitude", location.getLongitude());
                }
                status = true;
            } catch (JSONException e) {
            }
        }
        return status;
    }

    /**
     * Sets the group.
     *
     * @param g the group identifier
     */
    public void setGroup(String g) {
        groupId = g;
    }

    /**
     * Sets the loading view.
     */
    public void setLoadingView(View c) {
        loadingView = c;
    }

    /**
     * Static attribute method. Sets the address/location of the local user.
     *
     * @param l the location description to post
     * @return success
     */
    public boolean setLocation(String l) {
        boolean status = false;
        if (l != null && !"".equals(l.trim())) {
            try {
                userData.put("com.cysato.location", l.trim());
                if (connection != null && connection.connected()) {
                    connection.sendUpdate("com.cysato.location", l.trim());
                }
                status = true;
            } catch (JSONException e) {
            }
        }
        return status;
    }

    /**
     * Static attribute method. Sets the name of the local user.
     *
     * @param n the name to post
     * @return success
     */
    public boolean setName(String n) {
        boolean status = false;
        if (n != null && !"".equals(n.trim())) {
            try {
                userData.put("com.cysato.name", n.trim());
                if (connection != null && connection.connected()) {
                    connection.sendUpdate("com.cysato.name", n);
                }
                status = true;
            } catch (JSONException e) {
            }
        }
        return status;
    }

    /**
     * Sets the peer identity.
     */
    public boolean setPeer(String p) {
        boolean status = false;
        if (p != null && !"".equals(p.trim())) {
            peer = p;
            status = true;
        }
        return status;
    }

    /**
     * Sets the peer permission.
     */
    public boolean setPeerPermission(String p) {
        boolean status = false;
        if (p != null && !"".equals(p.trim())) {
            peerPermission = p;
            status = true;
        }
        return status;
    }

    /**
     * Sets the user permission.
     */
    public boolean setPermission(String p) {
        boolean status = false;
        if (p != null && !"".equals(p.trim())) {
            permission = p;
            status = true;
        }
        return status;
    }

    /**
     * Static attribute method. Sets the phone number of the local user.
     *
     * @param p the phone number to post
     * @return success
     */
    public boolean setPhone(String p) {
        boolean status = false;
        if (p != null) {
            p = p.trim();
            if (!"".equals(p)) {
                try {
                    userData.put("com.cysato.phone", p);
                    if (connection != null && connection.connected()) {
                        connection.sendUpdate("com.cysato.phone", p);
                    }
                    status = true;
                } catch (JSONException e1) {
                }
            }
        }
        return status;
    }

    /**
     * Static attribute method. Adds a push token to the user.
     *
     * @param t the token to post
     * @return success
     */
    public boolean setPushToken(String t) {
        boolean status = false;
        if (t != null && !"".equals(t.trim())) {
            try {
                userData.put("com.cysato.token", t.trim());
                // An explicit token replaces the one set statically, so a later init does not
                // overwrite it with the static value.
                gcmId = null;
                status = true;
            } catch (JSONException e) {
            }
        }
        return status;
    }

    /**
     * Sets the listener for status events.
     */
    public void setStatusListener(StatusListener l) {
        mStatusListener = l;
    }

    /**
     * Static attribute method. Sets the list of tags for this conversation.
     *
     * @param tags the tags to post
     * @return success
     */
    public boolean setTags(String[] tags) {
        boolean status = false;
        if (tags != null && tags.length != 0) {
            // Tags are joined with commas as they are, so a tag that contains a comma reads as two
            // tags. The capacity assumes about 15 characters per tag.
            StringBuilder tagList = new StringBuilder(tags.length * 15);
            for (int i = 0; i < tags.length; i++) {
                if (i > 0)
                    tagList.append(",");
                tagList.append(tags[i]);
            }
            try {
                userData.put("com.cysato.tags", tagList.toString());
                status = true;
            } catch (JSONException e) {
            }
        }
        return status;
    }

    /**
     * Sets the listener for URL requests.
     */
    public void setURLListener(URLListener l) {
        mURLListener = l;
    }

    /**
     * Disables or enables the toast that appears for URLs
     *
     * @param e true/false
     */
    public void setURLToastsEnabled(boolean e) {
        this.URLToastsEnabled = e;
    }

    /**
     * Sets the device identifier for this login.
     */
    public boolean setUser(String d) {
        boolean status = false;
        if (d != null && !"".equals(d.trim())) {
            try {
                userData.put("com.cysato.deviceid", d.trim());
                status = true;
            } catch (JSONException e) {
            }
        }
        return status;
    }

    /**
     * Static attribute method. Sets the user data for this conversation.
     *
     * @param key   The data key
     * @param value The data value; must be convertible into a string
     * @return success
     */
    public boolean setUserData(String key, String value) {
        boolean status = false;
        if (key != null && !"".equals(key.trim()) && value != null && !"".equals(value.trim())) {
            // Keys under "com.cysato" may be added but never overwrite a value already present.
            if (!key.startsWith("com.cysato") || !userData.has(key)) {
                try {
                    userData.put(key.trim(), value.trim());
                    status = true;
                } catch (JSONException e) {
                }
            }
        }
        return status;
    }

    /**
     * Static attribute method. Sets the list of user tags for this conversation.
     *
     * @param tags the tags to post
     * @return success
     */
    public boolean setUserTags(String[] tags) {
        boolean status = false;
        if (tags != null && tags.length != 0) {
            StringBuilder tagList = new StringBuilder(tags.length * 15);
            for (int i = 0; i < tags.length; i++) {
                if (i > 0)
                    tagList.append(",");
                tagList.append(tags[i]);
            }
            try {
                userData.put("com.cysato.usertags", tagList.toString());
                status = true;
            } catch (JSONException e) {
            }
        }
        return status;
    }

    /**
     * Sets the user label.
     */
    public void setUserlabel(String label) {
        userlabel = label;
    }

    /**
     * Initializes the bitmap cache.
     *
     * @param c the context
     */
    @SuppressWarnings("deprecation")
    void setupBitmapCache(Context c) {
        // The memory class is in megabytes, so it is scaled to bytes. For a class of 64 this gives
        // 67,108,864, and the cache below gets a sixteenth of that.
        int maxMemory = ((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() * 1048576;
        // Budget in bytes, because sizeOf reports bytes. With a 64 MB class: 67,108,864 / 16 =
        // 4,194,304 bytes, roughly four 512x512 ARGB bitmaps of about 1 MB each.
        int maxSize = maxMemory / 16;
        bitmapCache = new LruCache<Long, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(Long key, Bitmap value) {
                // The cache size will be measured in bytes rather than number of items.
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    /**
     * Configures audio message button state for playback.
     */
    void setupPlayback(Long id, Integer position, Button b) {
        if (playbackListener == null) {
            playbackListener = new AudioPlaybackCompletionListener(id, position, b);
            player.setOnCompletionListener(playbackListener);
        } else {
            // The old button is reset to "Play" only if its tag still equals the stored position.
            // A list view that was recycled for another row keeps its own label.
            if (playbackListener.button != null && playbackListener.position != null && playbackListener.position.equals(playbackListener.button.getTag())) {
                // it's the previous
                playbackListener.button.setText("Play");
            }
            playbackListener.button = b;
            playbackListener.id = id;
            playbackListener.position = position;
        }
        b.setText("Stop");
    }

    /**
     * Starts this CysatoChatView without retained state.
     */
    public void start() {
        init(null);
    }

    /**
     * Starts recording.
     *
     * @throws Exception
     */
    void startRecording() throws Exception {
        recorder.start();
        recording = System.currentTimeMillis();
        // set a timed event to kill this recording in 5m
        msgHandler.sendEmptyMessageDelayed(MSG_STOP_RECORDING, 1000 * 60 * 5);
        // The elapsed-time display ticks every 500 ms and reschedules itself while the dialog is
        // open or the player is playing.
        msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500);
    }

    /**
     * Stops recording.
     *
     * @return true if stopped successfully
     * @throws Exception
     */
    boolean stopRecording() throws Exception {
        recorder.stop();
        // -1 is the "not recording" marker checked throughout. Any other value is the start time
        // in milliseconds.
        recording = -1;
        msgHandler.removeMessages(MSG_STOP_RECORDING);
        msgHandler.removeMessages(MSG_UPDATE_DISPLAY_TIME);
        return true;
    }

    /**
     * Displays an unavailable message.
     *
     * @param s the type of message
     */
    void unavailable(String s) {
        if ("audio".equals(s)) {
            Toast.makeText(getContext(), "The selected audio message is no longer available.", Toast.LENGTH_SHORT).show();
        } else if ("image".equals(s)) {
            Toast.makeText(getContext(), "The selected image is no longer available.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Override to have renderMessage called for each message.
     *
     * @return true/false
     */
    protected boolean willRenderMessage() {
        return false;
    }

    public boolean wereMessagesReceived() {
        return messagesReceived;
    }

    /**
     * The URL listener interface
     */
    public interface URLListener {
        public boolean onURL(String url);
    }
    /**
     * The status listener interface
     */
    public interface StatusListener {
        public void onConnected();

        public void onDisconnected();

        public void onOperatorAccepted(String name);

        public void onOperatorOffline();

        public void onUserOffline(String user);

        public void onOperatorOnline();

        public void onUserOnline(String user);

        public void onMessageReceived(ChatMessage m);

        public void onMessageSent(ChatMessage m);
    }

    /**
     * Implement this interface in order to receive extended status events.
     */
    public interface ExtendedStatusListener {
        /**
         * The remote connection to the server is reconnecting.
         */
        public void onReconnecting();

        /**
         * A typing indicator has been received.
         *
         * @param on true/false for on
         * @param to the sender of the indicator
         */
        public void onTypingIndicator(boolean on, String to);
    }
    /**
     * Implement this interface in order to receive error events.
     */
    public interface ErrorListener {
        public void onUserConnectionError();

        public void onDisabled();

        public void onReconnectFailed();

        public void onAuthenticationFailed();
    }
    /**
     * A helper class for loading bitmaps onto the UI
     */
    class BitmapLoader implements Runnable {
        /**
         * The attachment's key.
         */
        Long key;
        /**
         * The path to load from, if available.
         */
        String path;

        BitmapLoader(Long k, String p) {
            key = k;
            path = p;
        }

        @Override
        public void run() {
            // Decoding runs on the executor's single thread. The result goes through the cache and
            // a handler message; the view is never touched from here.
            Bitmap b = BitmapFactory.decodeFile(path);
            if (b != null) {
                bitmapCache.put(key, b);
                msgHandler.sendEmptyMessageDelayed(CysatoChatView.MSG_BITMAP_LOADED, 1);
            }
        }
    }

    /**
     * The holder for the audio playback data.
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
            // Only a known row is reset to "Play". The id and position are then cleared so getView
            // stops showing this message as playing.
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
     * Displays an audio playback/record dialog.
     */
    class AudioRecorderDialog extends Dialog implements View.OnClickListener {
        /**
         * The UI elements.
         */
        private ViewSwitcher core;
        private RelativeLayout recordView, playView;
        private Button record, recordCancel, play, sendCancel, send;
        private TextView recordElapsedTime, playElapsedTime;
        private String path;

        /**
         * Dialog constructor.
         */
        public AudioRecorderDialog(Context context) {
            super(context);
            // prepare the audio message path
            path = initializeRecorder();
            this.setCancelable(false);
            // A null path means no audio file could be created. The dialog never builds its view
            // and is not shown.
            if (path == null) {
                Toast.makeText(getContext(), "The audio message file could not be created: please check that your SD card is plugged in and is not mounted on a computer and try again later.", Toast.LENGTH_SHORT).show();
                dismiss();
            } else {
                buildView();
            }
        }

        @Override
        public void show() {
            if (path != null) super.show();
            else ard = null;
        }

        /**
         * Constructs the view.
         */
        void buildView() {
            core = new ViewSwitcher(getContext());
            recordView = new RelativeLayout(getContext());
            core.addView(recordView);
            playView = new RelativeLayout(getContext());
            core.addView(playView);
            // configure the recording view
            record = new Button(getContext());
            record.setText("Record");
            record.setId(1);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            rlp.setMargins(5, 0, 0, 0);
            recordView.addView(record, rlp);
            record.setOnClickListener(AudioRecorderDialog.this);
            recordCancel = new Button(getContext());
            recordCancel.setText("Cancel");
            recordCancel.setId(2);
            rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            rlp.setMargins(0, 0, 5, 0);
            recordView.addView(recordCancel, rlp);
            recordCancel.setOnClickListener(AudioRecorderDialog.this);
            recordElapsedTime = new TextView(getContext());
            recordElapsedTime.setTextColor(text_color);
            recordElapsedTime.setText("00:00");
            rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            rlp.addRule(RelativeLayout.RIGHT_OF, 1);
            rlp.addRule(RelativeLayout.LEFT_OF, 2);
            rlp.setMargins(5, 0, 5, 0);
            recordView.addView(recordElapsedTime, rlp);
            // configure the play view
            play = new Button(getContext());
            play.setText("Play");
            play.setId(1);
            play.setTag(-1);
            rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            rlp.setMargins(5, 0, 0, 0);
            playView.addView(play, rlp);
            play.setOnClickListener(AudioRecorderDialog.this);
            sendCancel = new Button(getContext());
            sendCancel.setText("Cancel");
            sendCancel.setId(2);
            rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            rlp.setMargins(0, 0, 5, 0);
            playView.addView(sendCancel, rlp);
            sendCancel.setOnClickListener(AudioRecorderDialog.this);
            send = new Button(getContext());
            send.setText("Send");
            send.setId(3);
            rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            rlp.addRule(RelativeLayout.LEFT_OF, 2);
            rlp.setMargins(0, 0, 5, 0);
            playView.addView(send, rlp);
            send.setOnClickListener(AudioRecorderDialog.this);
            playElapsedTime = new TextView(getContext());
            playElapsedTime.setText("00:00");
            playElapsedTime.setTextColor(text_color);
            rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            rlp.addRule(RelativeLayout.LEFT_OF, 3);
            rlp.addRule(RelativeLayout.RIGHT_OF, 1);
            rlp.setMargins(5, 0, 5, 0);
            playView.addView(playElapsedTime, rlp);
            core.setBackgroundColor(Color.WHITE);
            core.setPadding(0, 5, 0, 0);
            this.setContentView(core);
            this.setTitle("Record Message:");
            // now, we check the state of the recorder
            if (recording == -1) {
                File test = new File(path);
                // A non-empty file left from an earlier recording opens the dialog on the playback
                // page instead of the record page.
                if (test.exists() && test.length() > 0) {
                    core.showNext();
                }
                if (player != null && player.isPlaying()) {
                    // An id of 0 with position -1 marks the dialog's own recording, not a list
                    // message. Playback of that recording is resumed in the dialog; any other
                    // playback is stopped.
                    if (playbackListener != null && playbackListener.id != null && playbackListener.id == 0) {
                        setupPlayback(0l, -1, play);
                        msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500);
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
         * Closes the dialog.
         */
        void close() {
            dismiss();
            ard = null;
            // Closing stops an active recording, or only the dialog's own playback (id 0). A list
            // message that is playing goes on.
            if (recording != -1) {
                try {
                    stopRecording();
                } catch (Exception e) {
                    Log.v("CysatoCore", "Exception stopping recording [" + e.getMessage() + "]", e);
                }
            } else {
                if (player != null && player.isPlaying() && playbackListener != null && playbackListener.id != null && playbackListener.id == 0) {
                    player.stop();
                }
            }
        }

        /**
         * Handle button presses.
         *
         * @param view the View clicked
         */
        @Override
        public void onClick(View view) {
            if (view == record) {
                // recording
                if (recording != -1) {
                    // currently recording, stop
                    try {
                        if (stopRecording()) {
                            // switch
                            core.showNext();
                            // now, load it.
                            playFile(recorderPath, false);
                            updateDuration();
                        }
                    } catch (Exception e) {
                        Log.v("CysatoCore", "Exception stopping recording [" + e.getMessage() + "]", e);
                    }
                } else {
                    // not recording
                    try {
                        startRecording();
                        record.setText("Stop");
                    } catch (Exception e) {
                        Log.v("CysatoCore", "Exception starting recording [" + e.getMessage() + "]", e);
                    }
                }
            } else if (view == recordCancel) {
                // cancel recording flow, remove any references
                if (recorderPath != null) {
                    close();
                    // Cancel discards the recording file so the next dialog starts a new one.
                    File audioFile = new File(recorderPath);
                    if (audioFile.exists()) {
                        audioFile.delete();
                    }
                    recorderPath = null;
                }
            } else if (view == sendCancel) {
                // cancel playback flow, remove any references
                if (recorderPath != null) {
                    close();
                    File audioFile = new File(recorderPath);
                    if (audioFile.exists()) {
                        audioFile.delete();
                    }
                    recorderPath = null;
                }
            } else if (view == play) {
                // play or stop
                if (recorderPath != null) {
                    if (player.isPlaying()) {
                        msgHandler.removeMessages(MSG_UPDATE_DISPLAY_TIME);
                        player.stop();
                        play.setText("Play");
                    } else {
                        try {
                            // play the recorded file
                            playFile(recorderPath, true);
                            // update the playback configuration
                            setupPlayback(0l, -1, (Button) view);
                            msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500);
                        } catch (Exception e) {
                            Toast.makeText(getContext(), "The recorded audio message could not be played. Please try again later.", Toast.LENGTH_SHORT).show();
                            dismiss();
                        }
                    }
                }
            } else if (view == send) {
                if (recorderPath != null) {
                    close();
                    File audioFile = new File(recorderPath);
                    // The recorded file is queued for upload. Clearing the path makes the next
                    // dialog create a new file.
                    connection.queueAudioMessage(Uri.fromFile(audioFile), audioFile);
                    recorderPath = null;
                }
            }
        }

        /**
         * Call to report that the internal player has been stopped.
         */
        void stoppedPlaying() {
            play.setText("Play");
        }

        /**
         * Call this method when the MSG_STOP_RECORDING message fires.
         */
        void stoppedRecording() {
            try {
                if (stopRecording())
                    core.showNext();
            } catch (Exception e) {
                Log.v("CysatoCore", "Exception stopping recording [" + e.getMessage() + "]", e);
            }
            record.setText("Record");
        }

        /**
         * Updates the display of time on the audio message.
         */
        void updateDuration() {
            if (recording != -1) {
                // While recording, this shows the time since the start; otherwise it shows player
                // position / duration, for example "00:07/00:30".
                recordElapsedTime.setText(formatMillis(System.currentTimeMillis() - recording, false));
            } else {
                playElapsedTime.setText(formatMillis(player.getCurrentPosition(), false) + "/" + formatMillis(player.getDuration(), false));
            }
        }

    }

    class MessagesAdapter extends SimpleCursorAdapter implements View.OnClickListener {
        long lastTime;
        Context context;

        MessagesAdapter(Context c, int layout, Cursor cursor, String[] from, int[] to) {
            super(c, layout, cursor, from, to);
            this.context = c;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // build the instance if necessary
            if (convertView == null) {
                convertView = buildMessageLayout();
            }
            // move to the position
            Cursor c = getCursor();
            c.moveToPosition(position);
            ChatMessage m = null;
            if (willRenderMessage()) {
                m = DbAdapter.loadMessage(c);
                if (renderMessage(convertView, m)) {
                    // don't continue
                    return convertView;
                }
            }
            // if we haven't gotten the column information yet, load it here
            if (ROW_COL_FROM == -1) {
                // column data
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
            // get the values and set them on the views
            Long id = c.getLong(ROW_COL_ID);
            String from = c.getString(ROW_COL_FROM);
            if (m != null) {
                from = m.getFrom();
            }
            String body = c.getString(ROW_COL_BODY);
            if (m != null) {
                body = m.getBody();
            }
            String remote = c.getString(ROW_COL_REMOTEID);
            String sender = c.getString(ROW_COL_SENDER);
            if (m != null) {
                sender = m.getSender();
            }
            String msgContext = c.getString(ROW_COL_CONTEXT);
            long created = c.getLong(ROW_COL_CREATED);

            String subType = c.getString(ROW_COL_SUBTYPE);
            // Every row except the first gets 5 px of top padding to separate it from the row
            // above.
            if (position > 0) {
                // needs some spacing between rows
                convertView.setPadding(convertView.getPaddingLeft(), 5, convertView.getPaddingRight(), convertView.getPaddingBottom());
            }

            TextView t = (TextView) convertView.findViewById(CONTENT_ID);
            TextView timestamp = (TextView) convertView.findViewById(TIMESTAMP_ID);
            ImageView imgV = (ImageView) convertView.findViewById(THUMB_ID);
            ProgressBar pB = (ProgressBar) convertView.findViewById(PROGRESS_ID);
            TextView thumbTimestamp = (TextView) convertView.findViewById(THUMB_TIMESTAMP_ID);
            Button b = (Button) convertView.findViewById(GO_ID);
            TextView detail = (TextView) convertView.findViewById(DETAIL_ID);
            if ("text".equals(subType) || "url".equals(subType)) {
                imgV.setVisibility(GONE);
                pB.setVisibility(GONE);
                thumbTimestamp.setVisibility(GONE);
                b.setVisibility(GONE);
                t.setVisibility(VISIBLE);
                timestamp.setVisibility(VISIBLE);
                detail.setVisibility(GONE);
                String headerText = null;
                String nextSender = null;
                String prevSender = null;
                long prevTime = -1;
                // Moving the cursor to the neighbours changes its position. Everything this row
                // needs from its own record has already been read into locals above.
                if (position + 1 < getCursor().getCount()) {
                    c.moveToPosition(position + 1);
                    nextSender = c.getString(ROW_COL_SENDER);
                }
                if (position > 0) {
                    c.moveToPosition(position - 1);
                    prevSender = c.getString(ROW_COL_SENDER);
                    // get the previous time
                    prevTime = c.getLong(ROW_COL_CREATED);
                }

                // a remote id of "_" marks the local user's messages
                boolean isFromLocalUser = "_".equals(remote);
                // same sender as the previous message?
                boolean sameSender = false;
                if (sender != null) {
                    sameSender = sender.equals(prevSender);
                }
                // and render the status
                if ("text".equals(subType)) {
                    if (sameSender) {
                        headerText = htmlText(body).replaceAll("\n", "<br />");
                        ((RelativeLayout.LayoutParams) t.getLayoutParams()).setMargins(0, 0, 0, 0);
                    } else {
                        if (isFromLocalUser) {
                            if (userlabel != null) {
                                headerText = "<b>" + htmlText(userlabel) + ": </b>" + htmlText(body).replaceAll("\n", "<br />");
                            } else {
                                headerText = htmlText(body).replaceAll("\n", "<br />");
                                ((RelativeLayout.LayoutParams) t.getLayoutParams()).setMargins(0, 0, 0, 0);
                            }
                        } else if (agentNameVisibility) {
                            headerText = "<b>" + htmlText(from) + ": </b>" + htmlText(body).replaceAll("\n", "<br />");
                        } else {
                            headerText = htmlText(body).replaceAll("\n", "<br />");
                        }
                    }
                } else if ("url".equals(subType)) {
                    if (!sameSender) {
                        // append the from
                        headerText = "<i>[" + htmlText(from) + "] Opening " + htmlText(body) + "</i>";
                        ((RelativeLayout.LayoutParams) t.getLayoutParams()).setMargins(0, 0, 0, 0);
                    } else {
                        headerText = "<i>Opening " + htmlText(body) + "</i>";
                    }
                }
                // The body is HTML-encoded first and newlines become <br />. Only the markup added
                // here is interpreted by Html.fromHtml, so tags inside a message show as text.
                if (headerText != null) {
                    t.setText(Html.fromHtml(headerText));
                    Linkify.addLinks(t, Linkify.ALL);
                }
                // A background is only set on a fresh view. A recycled view keeps the colour it
                // got for its first message.
                if (convertView.getBackground() == null) {
                    if (isFromLocalUser)
                        convertView.setBackgroundColor(local_color);
                    else
                        convertView.setBackgroundColor(remote_color);
                }
                // A run of messages from one sender shows a timestamp only under its last message.
                if (sender != null && sender.equals(nextSender)) {
                    timestamp.setVisibility(View.GONE);
                } else {
                    // hide after set period of no activity?
                    if (position == 0 || System.currentTimeMillis() - created > ALWAYS_SHOW_TIME_INTERVAL) {
                        timestamp.setText(DateUtils.getRelativeDateTimeString(context, created, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                        timestamp.setVisibility(View.VISIBLE);
                    } else {
                        // check the interval
                        if (created - prevTime > MAX_CONVERSATION_TIME_INTERVAL) {
                            timestamp.setText(DateUtils.getRelativeDateTimeString(context, created, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                            timestamp.setVisibility(View.VISIBLE);
                        } else {
                            timestamp.setVisibility(View.GONE);
                        }
                    }
                }
            } else if ("image".equals(subType)) {
                String attribs = c.getString(ROW_COL_ATTRIB);
                t.setVisibility(View.GONE);
                timestamp.setVisibility(View.GONE);
                // and reconfigure the rest to the image
                imgV.setVisibility(View.VISIBLE);
                pB.setVisibility(View.VISIBLE);
                thumbTimestamp.setVisibility(View.VISIBLE);
                b.setVisibility(View.VISIBLE);
                detail.setVisibility(View.GONE);

                String nextSender = null;
                String prevSender = null;
                long prevTime = -1;
                if (position + 1 < getCursor().getCount()) {
                    c.moveToPosition(position + 1);
                    nextSender = c.getString(ROW_COL_SENDER);
                }
                if (position > 0) {
                    c.moveToPosition(position - 1);
                    prevSender = c.getString(ROW_COL_SENDER);
                    // get the previous time
                    prevTime = c.getLong(ROW_COL_CREATED);
                }
                // sent by this device?
                boolean isFromLocalUser = sender == null || (connection != null && connection.getDeviceID().equals(sender));
                if (convertView.getBackground() == null) {
                    if (isFromLocalUser) {
                        convertView.setBackgroundColor(local_color);
                    } else {
                        convertView.setBackgroundColor(remote_color);
                    }
                }
                // The thumb's tag holds {message id, bitmap}. It is how a recycled row view tells
                // whether it already shows this message's picture.
                Object[] tags = (Object[]) imgV.getTag();
                JSONObject j = null;
                if (attribs == null && id != null) {
                    // we're ready to bail out
                    if (tags != null && !bitmapCache.containsKey((Long) tags[0])) {
                        ((Bitmap) tags[1]).recycle();
                    }
                    Drawable d = imgV.getDrawable();
                    if (d != null) {
                        d.setCallback(null);
                    }
                    imgV.setImageDrawable(null);
                    imgV.setTag(null);
                } else if (tags == null || !tags[0].equals(id)) {
                    // we don't have a match
                    if (tags != null && !bitmapCache.containsKey((Long) tags[0])) {
                        ((Bitmap) tags[1]).recycle();
                    }
                    Drawable d = imgV.getDrawable();
                    if (d != null) {
                        d.setCallback(null);
                    }
                    imgV.setImageDrawable(null);
                    imgV.setTag(null);
                    // A cached bitmap is shown at once. Otherwise it is decoded on the
                    // single-thread executor, and MSG_BITMAP_LOADED redraws the list once the
                    // bitmap is in the cache.
                    if (bitmapCache.containsKey(id)) {
                        Bitmap cachedBitmap = bitmapCache.get(id);
                        imgV.setImageBitmap(cachedBitmap);
                        imgV.setTag(new Object[]{id, cachedBitmap});
                    } else {
                        try {
                            // load the file
                            j = (JSONObject) new JSONTokener(attribs).nextValue();
                            if (j.has("thumbfile")) {
                                // load the bitmap from the file path
                                String fn = j.getString("thumbfile");
                                File f = new File(fn);
                                if (f.exists()) {
                                    // check the size
                                    if (isFromLocalUser || f.length() == j.getLong("thumbsize")) {
                                        // async load this bitmap
                                        exec.execute(new BitmapLoader(id, fn));
                                    } else if (!isFromLocalUser && !j.has("unavailable")) {
                                        // start the download
                                        downloadThumb(id);
                                    }
                                } else if (!isFromLocalUser && !j.has("unavailable")) {
                                    // start the download
                                    downloadThumb(id);
                                }
                            } else if (!isFromLocalUser && !j.has("unavailable")) {
                                // start the download
                                downloadThumb(id);
                            }
                        } catch (Exception e) {
                            Log.v("CysatoCore", "Exception displaying bitmap [" + e.getMessage() + "]", e);
                        }
                    }
                }
                if (j == null || !j.has("unavailable")) {
                    if ("pending".equals(msgContext)) {
                        if (transfers.containsKey(remote)) {
                            // obtain the current transfer monitor
                            CysatoRemoteConnection.CysatoTransferMonitor monitor = transfers.get(remote);
                            long total = monitor.getTotalSize();
                            long partial = monitor.getTransferredSize();
                            // Finished transfers are removed here during drawing as well as in
                            // checkTransfers. Whichever sees completion first removes it, and the
                            // button switches from the bar to "View".
                            if (total == partial) {
                                // remove this reference
                                transfers.remove(remote);
                                transferHistory.remove(remote);
                                pB.setVisibility(GONE);
                                b.setTag(position);
                                b.setText("View");
                                // register back on UI
                                b.setOnClickListener(this);
                            } else {
                                // show the progress
                                b.setVisibility(GONE);
                                // The progress bar works in hundredths of a percent. The multiply
                                // comes before the divide so the long keeps its precision. For
                                // 2,500 of 10,000 bytes, 10000 * 2500 / 10000 = 2500, which is
                                // 25%.
                                pB.setMax(10000);
                                pB.setProgress((int) ((10000 * partial) / total));
                            }
                        } else {
                            pB.setVisibility(GONE);
                            b.setTag(position);
                            if (isFromLocalUser) {
                                b.setText("View");
                            } else {
                                b.setText("Download");
                            }
                            // register back on UI
                            b.setOnClickListener(this);
                        }
                    } else {
                        // remove any pending items
                        pB.setVisibility(GONE);
                        b.setTag(position);
                        b.setText("View");
                        // register back on UI
                        b.setOnClickListener(this);
                    }
                } else {
                    if (transfers.containsKey(remote)) {
                        // remove this reference
                        transfers.remove(remote);
                        transferHistory.remove(remote);
                    }
                    pB.setVisibility(GONE);
                    b.setTag(position);
                    b.setText("Unavailable");
                    // register back on UI
                    b.setOnClickListener(this);
                }
                if (sender != null && sender.equals(nextSender)) {
                    thumbTimestamp.setVisibility(View.GONE);
                } else {
                    // hide after set period of no activity?
                    if (position == 0 || System.currentTimeMillis() - created > ALWAYS_SHOW_TIME_INTERVAL) {
                        thumbTimestamp.setText(DateUtils.getRelativeDateTimeString(context, created, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                        thumbTimestamp.setVisibility(View.VISIBLE);
                    } else {
                        // check the interval
                        if (created - prevTime > MAX_CONVERSATION_TIME_INTERVAL) {
                            thumbTimestamp.setText(DateUtils.getRelativeDateTimeString(context, created, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                            thumbTimestamp.setVisibility(View.VISIBLE);
                        } else {
                            thumbTimestamp.setVisibility(View.GONE);
                        }
                    }
                }
            } else if ("audio".equals(subType)) {
                String attribs = c.getString(ROW_COL_ATTRIB);
                t.setVisibility(View.GONE);
                timestamp.setVisibility(View.GONE);
                // and reconfigure the rest to the audio message
                imgV.setVisibility(View.VISIBLE);
                pB.setVisibility(View.VISIBLE);
                thumbTimestamp.setVisibility(View.VISIBLE);
                b.setVisibility(View.VISIBLE);
                detail.setVisibility(View.GONE);

                String nextSender = null;
                String prevSender = null;
                long prevTime = -1;
                if (position + 1 < getCursor().getCount()) {
                    c.moveToPosition(position + 1);
                    nextSender = c.getString(ROW_COL_SENDER);
                }
                if (position > 0) {
                    c.moveToPosition(position - 1);
                    prevSender = c.getString(ROW_COL_SENDER);
                    // get the previous time
                    prevTime = c.getLong(ROW_COL_CREATED);
                }
                // sent by this device?
                boolean isFromLocalUser = sender == null || (connection != null && connection.getDeviceID().equals(sender));

                if (convertView.getBackground() == null) {
                    if (isFromLocalUser) {
                        convertView.setBackgroundColor(local_color);
                    } else {
                        convertView.setBackgroundColor(remote_color);
                    }
                }
                Object[] tags = (Object[]) imgV.getTag();
                // An audio row may reuse a view that last showed an image. That picture is
                // released the same way before the audio icon is set.
                if (tags != null) {
                    if (!bitmapCache.containsKey((Long) tags[0])) {
                        ((Bitmap) tags[1]).recycle();
                    }
                    Drawable d = imgV.getDrawable();
                    if (d != null) {
                        d.setCallback(null);
                    }
                    imgV.setImageDrawable(null);
                    imgV.setTag(null);
                }
                // now we assign the audio icon
                imgV.setImageDrawable(audio_icon);
                JSONObject j = null;
                if (attribs != null) {
                    try {
                        // load the file
                        j = (JSONObject) new JSONTokener(attribs).nextValue();
                        if (j.has("duration")) {
                            if (!j.has("unavailable")) {
                                // If this message is the one loaded in the player, the playback
                                // position is shown in front of the stored duration, for example
                                // "00:12/00:45". This is refreshed every 500 ms by
                                // MSG_UPDATE_DISPLAY_TIME.
                                if (CysatoChatView.this.playbackListener != null && id.equals(CysatoChatView.this.playbackListener.id)) {
                                    // show the playback position
                                    detail.setText(formatMillis(player.getCurrentPosition(), false) + "/" + j.getString("duration"));
                                } else {
                                    detail.setText(j.getString("duration"));
                                }
                                detail.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception e) {
                        Log.v("CysatoCore", "Exception loading duration [" + e.getMessage() + "]", e);
                    }
                }
                if (j == null || !j.has("unavailable")) {
                    if ("pending".equals(msgContext)) {
                        if (transfers.containsKey(remote)) {
                            // obtain the current transfer monitor
                            CysatoRemoteConnection.CysatoTransferMonitor monitor = transfers.get(remote);
                            long total = monitor.getTotalSize();
                            long partial = monitor.getTransferredSize();
                            // The same completion check as for images, but a finished audio
                            // transfer turns into a "Play" button.
                            if (total == partial) {
                                // remove this reference
                                transfers.remove(remote);
                                transferHistory.remove(remote);
                                pB.setVisibility(GONE);
                                b.setTag(position);
                                b.setText("Play");
                                // register back on UI
                                b.setOnClickListener(this);
                            } else {
                                // show the progress
                                b.setVisibility(GONE);
                                detail.setVisibility(GONE);
                                // Same scale as for images: 10000 steps. For 750 of 3,000 bytes,
                                // 10000 * 750 / 3000 = 2500 steps, a quarter of the bar.
                                pB.setMax(10000);
                                pB.setProgress((int) ((10000 * partial) / total));
                            }
                        } else {
                            pB.setVisibility(GONE);
                            b.setTag(position);
                            if (!isFromLocalUser) {
                                b.setText("Download");
                            } else if (CysatoChatView.this.playbackListener != null && id.equals(CysatoChatView.this.playbackListener.id)) {
                                b.setText("Stop");
                                CysatoChatView.this.playbackListener.button = b;
                                CysatoChatView.this.playbackListener.position = position;
                            } else {
                                b.setText("Play");
                            }
                            // register back on UI
                            b.setOnClickListener(this);
                        }
                    } else {
                        // remove any pending items
                        pB.setVisibility(GONE);
                        b.setTag(position);
                        if (CysatoChatView.this.playbackListener != null && id.equals(CysatoChatView.this.playbackListener.id)) {
                            b.setText("Stop");
                            CysatoChatView.this.playbackListener.button = b;
                            CysatoChatView.this.playbackListener.position = position;
                        } else {
                            b.setText("Play");
                        }
                        // register back on UI
                        b.setOnClickListener(this);
                    }
                } else {
                    if (transfers.containsKey(remote)) {
                        // remove this reference
                        transfers.remove(remote);
                        transferHistory.remove(remote);
                    }
                    pB.setVisibility(GONE);
                    b.setTag(position);
                    b.setText("Unavailable");
                    // register back on UI
                    b.setOnClickListener(this);
                }
                if (sender != null && sender.equals(nextSender)) {
                    thumbTimestamp.setVisibility(View.GONE);
                } else {
                    // hide after set period of no activity?
                    if (position == 0 || System.currentTimeMillis() - created > ALWAYS_SHOW_TIME_INTERVAL) {
                        thumbTimestamp.setText(DateUtils.getRelativeDateTimeString(context, created, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                        thumbTimestamp.setVisibility(View.VISIBLE);
                    } else {
                        // check the interval
                        if (created - prevTime > MAX_CONVERSATION_TIME_INTERVAL) {
                            thumbTimestamp.setText(DateUtils.getRelativeDateTimeString(context, created, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                            thumbTimestamp.setVisibility(View.VISIBLE);
                        } else {
                            thumbTimestamp.setVisibility(View.GONE);
                        }
                    }
                }
            }
            return convertView;
        }

        @Override
        public void onClick(View view) {
            // The tag is the row position set in getView. Which action runs is chosen by the
            // button's label, so these strings must match the labels that getView sets exactly.
            Integer position = (Integer) view.getTag();
            if (position != null && Button.class.isInstance(view)) {
                Button b = (Button) view;
                if ("Download".equals(b.getText())) {
                    Cursor c = getCursor();
                    c.moveToPosition(position);
                    downloadFile(c.getLong(ROW_COL_ID));
                } else if ("View".equals(b.getText())) {
                    Cursor c = getCursor();
                    c.moveToPosition(position);
                    String attribs = c.getString(ROW_COL_ATTRIB);
                    displayImage(attribs);
                } else if ("Play".equals(b.getText())) {
                    Cursor c = getCursor();
                    c.moveToPosition(position);
                    String attribs = c.getString(ROW_COL_ATTRIB);
                    if (playAudio(attribs)) {
                        // Playback state is only attached when playAudio reports that it started.
                        // A failed start leaves the button at "Play".
                        setupPlayback(c.getLong(ROW_COL_ID), position, b);
                        // need to enable the timer
                        msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500);
                    }
                } else if ("Stop".equals(b.getText())) {
                    if (player.isPlaying())
                        player.stop();
                    b.setText("Play");
                    playbackListener.button = null;
                    playbackListener.id = null;
                    playbackListener.position = null;
                } else if ("Unavailable".equals(b.getText())) {
                    Cursor c = getCursor();
                    c.moveToPosition(position);
                    unavailable(c.getString(ROW_COL_SUBTYPE));
                }
            }
        }

        @Override
        protected void onContentChanged() {
            Log.v(TAG, "Content changed");
        }
    }
}
