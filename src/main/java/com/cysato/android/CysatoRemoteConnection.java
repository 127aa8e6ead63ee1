/*
 * Runs the client side of a chat session: run() posts device and user data over HTTPS to get an
 * auth block, opens a WebSocket, sends "init", and processMessage dispatches each incoming JSON
 * frame on its "type". Outgoing frames and listener notifications pass through the outbound queue,
 * which a separate thread drains only while the socket is open. Messages sent while offline are
 * stored as queued in the database and resent once the server reports "connected". Host callbacks
 * raised while no Host is attached are held in pending and replayed by flushPending. Uploads,
 * downloads and connection setup share one single-thread executor, and a main-looper handler
 * drives reloads and idle polling.
 */
package com.cysato.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.cysato.android.websocket.Base64;
import com.cysato.android.websocket.WebSocket;
import com.cysato.android.websocket.WebSocketEventHandler;
import com.cysato.android.websocket.WebSocketException;
import com.cysato.android.websocket.WebSocketMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements Runnable so start() can hand the connection setup in run() to the executor; one
 * instance outlives a change of Host, with startTransition and endTransition swapping the Host in
 * between.
 */
public class CysatoRemoteConnection implements Runnable {

	private static final String TAG = "com.cysato.android.RemoteConnection";
	private static final int VERSION = 2;
	/**
	 * Message codes for TimerHandler: the first polls the server for pending messages after an
	 * idle close, the second re-runs start() after a server reload notice.
	 */
	private static final int INTERNAL_CHECK_PENDING_MESSAGES=1;
	private static final int INTERNAL_RELOAD=2;
	/**
	 * Polling backoff: the first check runs 30 s after an idle notice, the next waits 60 s, and
	 * each later one adds 60 s until the delay reaches 30 minutes, where it stays.
	 */
	private static final long INITIAL_CHECK_PENDING_INTERVAL = 1000 * 30; // 30 seconds in milliseconds
	private static final long INCREMENTAL_CHECK_PENDING_INTERVAL = 1000 * 60; // 60 seconds in milliseconds
	/**
	 * <p>This action string can be used to create a {@link BroadcastReceiver}
	 * that listens for the result of a user registration.</p>
	 */
	public static final String CYSATO_ACTION_REGISTRATION_RESULT = "CysatoRemoteConnection.USER_REGISTRATION";
	/**
	 * <p>This action string can be used to create a {@link BroadcastReceiver}
	 * that listens for a receiving a cysato URL.</p>
	 */
	public static final String CYSATO_ACTION_URL_NOTIFICATION = "CysatoRemoteConnection.URL_NOTIFICATION";
	/** This extra string is included with broadcasts for the cysato URL action. */
	public static final String CYSATO_EXTRA_URL = "CysatoRemoteConnection.URL";

	/**
	 * The reconnect action is only sent by reconnectChat, and no filter in this class includes it;
	 * the three update actions are received by the UpdateReceiver of any instance that currently
	 * has one registered, and become userdata updates for the server.
	 */
	public static final String CYSATO_ACTION_RECONNECT_NOTIFICATION = "CysatoRemoteConnection.RECONNECT_NOTIFICATION";
	public static final String CYSATO_ACTION_UPDATE_CONTEXT = "CysatoRemoteConnection.UPDATE_CONTEXT";
	public static final String CYSATO_ACTION_UPDATE_NAME = "CysatoRemoteConnection.UPDATE_NAME";
	public static final String CYSATO_ACTION_UPDATE_EMAIL = "CysatoRemoteConnection.UPDATE_EMAIL";

	/**
	 * Progress view of a transfer, implemented by CountingInputStream for uploads and
	 * CountingOutputStream for downloads; the Host receives one through onUploadStart or
	 * onDownloadStart and can poll it while the transfer runs on the executor.
	 */
	public interface CysatoTransferMonitor {
		public long getTotalSize();
		public long getTransferredSize();
	}

	public interface onURLReceivedListener {
		public boolean onURLReceived(Context context, String url);
	}

	/**
	 * Keyed by the caller's callback id: onMessageDelivered fires after cc.send returns for that
	 * message, onMessageDeliveryFailed when queueing is disabled and the connection is down.
	 */
	public interface DeliveryListener {
		public void onMessageDelivered(String callbackId);
		public void onMessageDeliveryFailed(String callbackId);
	}

	/**
	 * Called on the transmission thread as it drains the QUEUE_MESSAGE, QUEUE_JSON_MESSAGE and
	 * QUEUE_BINARY_MESSAGE entries that processMessage adds for each new incoming message; the
	 * method is chosen by the message subtype.
	 */
	public interface MessageListener {
		public void onTextMessageReceived(ChatMessage cm);
		public void onJSONMessageReceived(ChatMessage cm, Object source);
		public void onBinaryMessageReceived(ChatMessage cm, byte[] data);
	}

	/**
	 * Callbacks are made from whichever thread raised the event, for example onReady from the
	 * executor running run(), onMessageSent from the transmission thread, so implementations
	 * cannot assume the main thread.
	 */
	public interface Host {
		public String getAppId();
		public String getPermission();
		public JSONObject getUserData();
		public String getPlatform();
		public String getVersion();
		public String getPeer();
		public String getPeerPermission();
		public Context getContext();
		public void authError(String reason);
		public void onNewMessages();
		public void onOperatorOnline();
		public void onOperatorOffline();
		public void onConnectionIdle();
		public void onServiceUnavailable();
		public void onServiceDisabled();
		public void onConnectionError();
		public void onTypingIndicator(boolean typing, String operator);
		public void onReady();
		public void onAuthFailed(Exception e);
		public void onConnect(String clientSessionId, String serverSessionId);
		public void onConnectionCompleted();
		public void onReconnectFailed(int code, String reason, boolean wasClean);
		public void onDisconnect(int code, String reason, boolean wasClean);
		public void onMessageReceived(ChatMessage cm);
		public void onMessageSent(ChatMessage cm);
		public void onOperatorAccepted(String operator);
		public void onUrl(String url);
		public void onPeerOnline(String peer, String name);
		public void onPeerOffline(String peer, String name);
		public void onUploadStart(String username, CysatoTransferMonitor monitor);
		public void onDownloadStart(String username, CysatoTransferMonitor monitor);
	}

	/**
	 * A Host callback recorded while parent is null; type is one of the PENDING_TYPE_ values and
	 * blob holds its arguments in the order flushPending reads them, for example code, reason and
	 * wasClean for a disconnect.
	 */
	class Pending {
		int type;
		Object[] blob;
		Pending(int nType) {
			this(nType, null);
		}
		Pending(int nType, Object[] nBlob) {
			type = nType;
			blob = nBlob;
		}
	}

	/**
	 * PENDING_TYPE_QUEUED differs from the others: it holds a userdata update frame, and
	 * flushPending puts it on the outbound queue instead of calling the Host.
	 */
	private static final int PENDING_TYPE_CONNECT = 1;
	private static final int PENDING_TYPE_MESSAGE = 2;
	private static final int PENDING_TYPE_OPERATOR_ONLINE = 3;
	private static final int PENDING_TYPE_OPERATOR_OFFLINE = 4;
	private static final int PENDING_TYPE_URL = 5;
	private static final int PENDING_TYPE_DISCONNECT = 6;
	private static final int PENDING_TYPE_RECONNECT_FAILED = 7;
	private static final int PENDING_TYPE_AUTH_FAILED = 8;
	private static final int PENDING_TYPE_QUEUED = 9;

	/**
	 * Command tags stored as element 0 of each outbound entry. The transmission thread compares
	 * them with ==, so entries must use these constants, not equal strings built elsewhere.
	 */
	private static final String QUEUE_SEND = "SEND";
	private static final String QUEUE_WAIT = "WAIT";
	private static final String QUEUE_CLOSE = "CLOSE";
	private static final String QUEUE_ADD_DELIVERY_LISTENER = "ADD_DELIVERY_LISTENER";
	private static final String QUEUE_ADD_MESSAGE_LISTENER = "ADD_MESSAGE_LISTENER";
	private static final String QUEUE_REMOVE_DELIVERY_LISTENER = "REMOVE_DELIVERY_LISTENER";
	private static final String QUEUE_REMOVE_MESSAGE_LISTENER = "REMOVE_MESSAGE_LISTENER";
	private static final String QUEUE_DELIVERY_FAILED = "DELIVERY_FAILED";
	private static final String QUEUE_MESSAGE = "QUEUE_MESSAGE";
	private static final String QUEUE_JSON_MESSAGE = "QUEUE_JSON_MESSAGE";
	private static final String QUEUE_BINARY_MESSAGE = "QUEUE_BINARY_MESSAGE";
	/**
	 * Set by a server "reload" notice; it keeps onClose from reporting the close and makes run()
	 * drop the old socket so a new one is built from the fresh gateway.
	 */
	private boolean reloading;

	private boolean operatorOnline;
	/**
	 * Ensures the peer request frame goes out only once per run(), which resets it.
	 */
	private boolean peerRequested;
	private URI gatewayURI;
	/**
	 * Auth value from the connect response; processOpen sends it once in the init frame and then
	 * clears it.
	 */
	private String authblock;
	private Host parent;
	/**
	 * disabled is never reset after the server sends "boot" or "disabled", so run() and connect()
	 * stop for the life of the object; idled marks a server-initiated idle close so onClose stays
	 * silent and endTransition knows to resume polling.
	 */
	private boolean disabled, idled;
	private String deviceId;
	/**
	 * User id attached to messages: the "com.cysato.deviceid" value from the Host's user data if
	 * present, otherwise the stored device id; run() recomputes it on every connect.
	 */
	private String cysatoUser;

	private String appId,appname;
	private DbAdapter mDbHelper;
	/**
	 * customVariables travel as a JSON string inside the user data of the next run(), so changes
	 * made after connecting reach the server only on the following connect.
	 */
	private JSONObject customVariables, defaults;
	/**
	 * Joined with "/" into the session of every ChatMessage built here; serverSessionId stays
	 * empty until a "connected" stat frame carries a session.
	 */
	private String clientSessionId, serverSessionId, groupId;
	/**
	 * One worker thread, so run(), forceClose, uploads and downloads execute one at a time in
	 * submission order.
	 */
	private ExecutorService exec;
	private URLClient client;
	/**
	 * connecting runs from the start of run() until "connected" or a close; connected is set only
	 * by the "connected" stat frame, not by the socket opening; available keeps the transmission
	 * thread looping.
	 */
	private boolean connecting, connected, canWriteExternal, available, disableQueueing;
	private WebSocket cc;
	/**
	 * Static, so only the first instance in the process examines the keep-alive property.
	 */
	private static boolean keepAliveDisableCheck = false;
    private SimpleDateFormat sdf;
	/**
	 * Each entry is an array starting with a QUEUE_ tag; only the transmission thread consumes it,
	 * and startTransmissions clears it on each socket open.
	 */
	private ConcurrentLinkedQueue<Object[]> outbound;
	private ArrayList<DeliveryListener> deliveryListeners;
	private ArrayList<MessageListener> messageListeners;
    private BroadcastReceiver receiver;
    /**
     * Deferred Host callbacks, replayed in arrival order by flushPending.
     */
    private Vector<Pending> pending;
    private Context context;
    /**
     * Null between startTransition and endTransition, when no poll or reload can be scheduled.
     */
    private TimerHandler handler;
    private boolean transitioning, transmitting;
    private JSONArray settings;
	/**
	 * The last 10 remote ids seen, shared by all instances, used by updateMessageCache to drop
	 * frames delivered twice.
	 */
	private static Vector<String> messageCache = new Vector<String>(10);
    /**
     * Current polling delay in ms; set to 30 s on each idle notice and grown by TimerHandler.
     */
    private long checkPendingDuration;

	/**
	 * Sets up everything except the network: opens the database, loads the device id, registers
	 * the update receiver and creates the main-looper handler; no connection is made until
	 * start().
	 */
	public CysatoRemoteConnection(Host host)
	{
		// Both checks come first because the permission lookup, database and receiver below all
		// need the Host's Context.
		if (host == null) throw new NullPointerException("Host can not be null");
		if (host.getContext() == null) throw new NullPointerException("Context can not be null");
		if(!keepAliveDisableCheck) {
			// disable HTTP keep-alive on platforms older than Froyo
			keepAliveDisableCheck = true;
			if(Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
				System.setProperty("http.keepAlive", "false");
			}
		}
		PackageManager pm = host.getContext().getPackageManager();
		// File messaging depends on write access to external storage, where image and audio files
		// are created; any result other than PERMISSION_DENIED counts as granted.
		int perm = pm.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", host.getContext().getPackageName());
		if(PackageManager.PERMISSION_DENIED == perm) {
			canWriteExternal = false;
		} else {
			canWriteExternal = true;
		}
		parent = host;
		authblock = null;
		disabled = false;
		idled = false;
		reloading = false;
		connecting = false;
		transitioning = false;
		operatorOnline = false;
		peerRequested = false;
		appname = pm.getApplicationLabel(host.getContext().getApplicationInfo()).toString();
		appId = host.getAppId();
		clientSessionId = UUID.randomUUID().toString();
		serverSessionId = "";
		customVariables = null;
		disableQueueing = false;
		deliveryListeners = new ArrayList<DeliveryListener>(3);
		messageListeners = new ArrayList<MessageListener>(3);
		transmitting = false;
		defaults = new JSONObject();
		groupId=null;
		// The database has to be open before loadDeviceId, which reads or creates the stored
		// device id.
		mDbHelper = new DbAdapter(host.getContext(), host.getAppId());
		mDbHelper.open();
		loadDeviceId();
		JSONObject userData = host.getUserData();
		// A user id in the Host's data overrides the device id as cysatoUser; run() repeats this
		// choice with fresh user data.
		if(userData != null && userData.has("com.cysato.deviceid")) try { cysatoUser = userData.getString("com.cysato.deviceid"); } catch(Exception e) { } else cysatoUser = deviceId;
		pending = new Vector<Pending>(5);
		// User-Agent for HTTPS calls made through this instance's client, listing OS version,
		// incremental build, API level, device, model and product; the static helpers build the
		// same text for their own clients.
		StringBuilder b = new StringBuilder(1024);
		b.append("Android Cysato 1.0; ");
		b.append("OS Version: ").append(System.getProperty("os.version")).append("(").append(android.os.Build.VERSION.INCREMENTAL).append(");");
		b.append("OS API Level: ").append(android.os.Build.VERSION.SDK_INT);
		b.append(";Device: ").append(android.os.Build.DEVICE);
		b.append("; Model: ").append(android.os.Build.MODEL);
		b.append(" (").append(android.os.Build.PRODUCT).append(")");				
		client = new URLClient(b.toString());
		cc = null;
		connected = false;
		available = false;
		outbound = new ConcurrentLinkedQueue<Object[]>();
		// Single-thread executor; start() replaces it if shutdown() has stopped it.
		exec = Executors.newSingleThreadExecutor();
		sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
		// Default gateway, replaced whenever a connect response carries a "gateway" value.
		try {
			gatewayURI = new URI("wss://connect.chatgateway.example/link/client/2");
		} catch (java.net.URISyntaxException use) {
			Log.v(TAG, "wss://connect.chatgateway.example/link/client/2 is not a valid WebSocket URI");
		} catch (Exception e) {
			Log.v(TAG, "Exception connecting to server ["+e.getMessage()+"]", e);
		}
		// Also stores the Host's context in the context field, which TimerHandler's checks,
		// checkForMessages and teardownReceiver rely on.
		setupReceiver();
		handler = new TimerHandler(host.getContext());
	}

	/**
	 * Replays deferred events to the current Host in FIFO order until the list is empty, and does
	 * nothing without a Host. It is called by run() when already connected and at the end of
	 * sendPendingMessages, that is after each "connected" frame.
	 */
	void flushPending() {
		if(parent == null || pending.size() <=0) return;
		do {
			Pending p = pending.remove(0);
			switch(p.type) {
			case PENDING_TYPE_AUTH_FAILED:
				parent.onAuthFailed((Exception)p.blob[0]);
				break;
			case PENDING_TYPE_CONNECT:
				parent.onConnect((String)p.blob[0],(String)p.blob[1]);
				break;
			case PENDING_TYPE_MESSAGE:
				parent.onMessageReceived((ChatMessage)p.blob[0]);
				break;
			case PENDING_TYPE_OPERATOR_OFFLINE:
				parent.onOperatorOffline();
				break;
			case PENDING_TYPE_OPERATOR_ONLINE:
				parent.onOperatorOnline();
				break;
			case PENDING_TYPE_URL:
				parent.onMessageReceived((ChatMessage)p.blob[0]);
				// On replay the Host gets both callbacks directly, without the database save and
				// ordered broadcast done for a URL that arrives while a Host is attached.
				parent.onUrl(p.blob[1].toString());
				break;
			case PENDING_TYPE_DISCONNECT:
				parent.onDisconnect(((Integer)p.blob[0]).intValue(),p.blob[1].toString(),((Boolean)p.blob[2]).booleanValue());
				break;
			case PENDING_TYPE_RECONNECT_FAILED:
				parent.onReconnectFailed(((Integer)p.blob[0]).intValue(),p.blob[1].toString(),((Boolean)p.blob[2]).booleanValue());
				break;
			case PENDING_TYPE_QUEUED:
				send_data(p.blob[0].toString());
				break;					
			}
		} while(pending.size() > 0);
	}

	/**
	 * <p>Returns the settings received from the server.</p>
	 * @return a JSONArray with the configured default settings.
	 */
	public JSONArray getSettings() { return settings; }
	
	/**
	 * <p>Returns the defaults received from the server.</p>
	 * @return a JSONObject with the configured defaults.
	 */
	public JSONObject getDefaults() { return defaults; }

	/**
	 * <p>Checks to see if the connection is undergoing a transition.</p>
	 * @return returns true if the connection is transitioning and false otherwise.
	 */
	public boolean isTransitioning() { return transitioning; }

	/**
	 * <p>Flags the connection as undergoing a transition (e.g. the orientation changed).</p>
	 * <p>Current Host objects will be disconnected, and methods like {@link #isTransitioning()} will return true until {@link #endTransition(Host)} has been called.</p>
	 */
	public void startTransition() {
		// Set first so TimerHandler and checkListener stop acting during the swap.
		transitioning = true;
		// Unregistering also clears context, and clearing parent routes every later callback into
		// pending.
		teardownReceiver();
		parent = null;
		if(mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
		}
		if(handler != null) {
			// Cancels the idle poll; endTransition reschedules it if the connection is still
			// idled.
			handler.removeMessages(INTERNAL_CHECK_PENDING_MESSAGES);
			handler = null;
		}
	}

	/**
	 * <p>Ends a transition period, disabling transition state and setting up the provided Host listener as the current Host.</p>
	 */
	public void endTransition(Host newHost) {
		transitioning = false;
		if (newHost == null) throw new NullPointerException("Host can not be null");
		if (newHost.getContext() == null) throw new NullPointerException("Context can not be null");
		parent = newHost;
		// Must come before the handler is built: it sets the context field that
		// TimerHandler(context) uses for its main looper.
		setupReceiver();
		mDbHelper = new DbAdapter(parent.getContext(), parent.getAppId());
		mDbHelper.open();
		handler = new TimerHandler(context);
		// Resumes the idle poll at the delay reached before the transition, not at the initial 30
		// s.
		if(idled) handler.sendEmptyMessageDelayed(INTERNAL_CHECK_PENDING_MESSAGES,checkPendingDuration);
	}

	/**
	 * <p>A static method for checking for pending messages. You can create your own CysatoPendingMessageListener
	 * to take action upon receiving the Cysato server's response.</p>
	 * @param context the current Context
	 * @param mobileKey the Cysato Mobile Key
	 * @param deviceId the device id to check for, or null to use the stored one
	 * @param listener the CysatoPendingMessageListener that handles the response
	 */
	public static void checkPendingMessages(Context context, String mobileKey, String deviceId, CysatoPendingMessageListener listener)
	{
		// Runs the HTTPS lookup on its own thread, and the listener is called on that thread, not
		// on the caller's.
		new PendingMessageChecker(context, mobileKey, deviceId, listener).start();
	}

	/**
	 * Posts appid and deviceid as form fields and returns the parsed JSON object, or null when the
	 * body is null or an SSLException occurs; other I/O and JSON errors propagate to the caller.
	 */
	static JSONObject checkPendingMessages(DbAdapter adapter, String mobileKey, String deviceId, boolean flag) throws IOException, JSONException
	{
		StringBuilder ua = new StringBuilder(1024);
		ua.append("Android Cysato 1.0; ");
		ua.append("OS Version: ").append(System.getProperty("os.version")).append("(").append(android.os.Build.VERSION.INCREMENTAL).append(");");
		ua.append("OS API Level: ").append(android.os.Build.VERSION.SDK_INT);
		ua.append(";Device: ").append(android.os.Build.DEVICE);
		ua.append("; Model: ").append(android.os.Build.MODEL);
		ua.append(" (").append(android.os.Build.PRODUCT).append(")");
		URLClient client = new URLClient(ua.toString());
		StringBuilder b = new StringBuilder(300);
		b.append("appid=").append(URLEncoder.encode(mobileKey));
		// With no id given, the stored one is used, and a new random UUID is stored when none
		// exists yet, so connections and later lookups reuse it.
		if(deviceId == null) {
			deviceId = adapter.getProperty("com.cysato.android.KEY_DEVICEID");
			if(deviceId == null) {
				deviceId = UUID.randomUUID().toString();
				adapter.saveProperty("com.cysato.android.KEY_DEVICEID", deviceId);
			}
		}
		b.append("&deviceid=").append(URLEncoder.encode(deviceId));
		try {
			String ret = client.executePost("https://api.chatgateway.example/pending/2", b.toString());
			if(ret != null) {
				// A body that is not a JSON object throws ClassCastException, which
				// PendingMessageChecker reports as a lookup failure.
				return (JSONObject) new JSONTokener(ret).nextValue();
			}
		} catch(SSLException e) { }
		return null;
	}

	/**
	 * Opens its own DbAdapter for the lookup, so it works without a live connection, and closes
	 * the adapter whatever the outcome.
	 */
	static class PendingMessageChecker extends Thread {
		CysatoPendingMessageListener listener;
		Context context;
		String mobilekey;
		String deviceid;

		PendingMessageChecker(Context context, String mobilekey, String deviceid, CysatoPendingMessageListener listener) {
			this.listener = listener;
			this.context = context;
			this.mobilekey = mobilekey;
			this.deviceid = deviceid;
		}

		@Override
		public void run() {
			boolean success = false;
			DbAdapter adapter = null;
			try {
				adapter = new DbAdapter(context, mobilekey);
				adapter.open();
				JSONObject jo = CysatoRemoteConnection.checkPendingMessages(adapter, mobilekey, deviceid, false);
				// Success needs a "count" field; a null response, a missing count or any exception
				// ends in pendingMessageLookupFailed.
				if(jo != null && jo.has("count")) {
					success = true;
					if(listener != null) listener.pendingMessageCount(jo.getInt("count"));
				}
			} catch(Exception e) {
				Log.e(TAG, "Exception checking pending messages ["+e.getMessage()+"]", e);
			} finally {
				if(adapter != null) {
					try {
						adapter.close();
					} catch(Exception e) { }
				}
			}
			if(!success && listener != null) listener.pendingMessageLookupFailed();
			// References are dropped so the finished thread object no longer holds the Context or
			// listener.
			context = null;
			listener = null;
		}
	}

	private void setupReceiver() {
		context = parent.getContext();
		IntentFilter filter = new IntentFilter();
        filter.addAction(CYSATO_ACTION_UPDATE_NAME);
        filter.addAction(CYSATO_ACTION_UPDATE_EMAIL);
        filter.addAction(CYSATO_ACTION_UPDATE_CONTEXT);
        this.receiver = new UpdateReceiver();
        context.registerReceiver(this.receiver, filter);
	}
	
	/**
	 * Skips when no receiver is registered, so a second call, such as shutdown after
	 * startTransition, does not unregister twice.
	 */
	private void teardownReceiver() {
        if(this.receiver != null) { 
        	context.unregisterReceiver(this.receiver);
        	context = null;
        	receiver = null;
        }
	}

	/**
	 * Delegates to processIntent, which sends or defers the update through this instance; the
	 * receiving Context is not used.
	 */
	class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context newContext, Intent intent) {
			processIntent(intent);
		}
	}

	/**
	 * <p>A static method for flushing all messages for the specified peer and name.</p>
	 * @param context the context to use to create a new DbAdapter
	 * @param mobileKey the Mobile Key whose messages we want to flush
	 * @param peer the name of the peer whose messages we want to flush
	 * @param permission the permission of the person who has permission to flush those messages.
	 * @return the number of messages flushed
	 */
	public static int flushPeerMessages(Context context, String mobileKey, String peer, String permission) {
		// Works on its own adapter, opened and closed here, so no connection instance is needed;
		// the count comes from the adapter.
		DbAdapter m = new DbAdapter(context, mobileKey);
		m.open();
		int ret = m.flushPeerMessages(permission, peer);
		m.close();
		return ret;
	}

	/**
	 * <p>A static method for flushing all support messages for a specific key.</p>
	 * @param context the context to use to create a new DbAdapter
	 * @param mobileKey the Mobile Key whose support messages we want to flush
	 * @param permission the permission of the person who has permission to flush those messages
	 * @return the number of messages flushed
	 */
	public static int flushSupportMessages(Context context, String mobileKey, String permission) {
		DbAdapter m = new DbAdapter(context, mobileKey);
		m.open();
		int ret = m.flushSupportMessages(permission);
		m.close();
		return ret;
	}

	/**
	 * <p>A static method for decoding netstrings.</p>
	 * @param raw the netstring
	 * @return the decoded string
	 */
	public static String netstring_decode(String raw) {
		// Returns null for null input, no colon, a non-numeric length or a length that does not
		// match. Example: "5:hello," has its colon at 1 and length 8; 5 equals 8-1-2, so the text
		// from index 2 to 7, "hello", is returned.
		String data = null;
		if(raw!=null) {
			int colon = raw.indexOf(':');
			if(colon != -1) {
				try {
					String size_s = raw.substring(0,colon);
					int size = Integer.parseInt(size_s);
					int len = raw.length();
					// the payload sits between the colon and the trailing comma
					if(size == len-colon-2) data = raw.substring(colon+1, len-1);
				} catch(Exception e) { }
			}
		}
		return data;
	}

	/**
	 * <p>A static method for encoding netstrings.</p>
	 * @param data the string to encode in a netstring
	 * @return the netstring
	 */
	public static String netstring_encode(String data) {
		// Prefixes the character count and a colon and appends a comma, so "hello" becomes
		// "5:hello,"; the count is String.length(), in UTF-16 chars rather than bytes.
		int len = data.length();
		StringBuilder b = new StringBuilder(len + 6);
		b.append(String.valueOf(len)).append(':').append(data).append(",");
		return b.toString();
	}
	
	/**
	 * <p>Creates a {@link CysatoURLCallback} that passes URL notifications to the given listener.</p>
	 * 
	 * @param filter the filter to check incoming URLs with
	 * @return the callback
	 */
	public static CysatoURLCallback onURLReceived(Context context, final onURLReceivedListener filter) {
        return new CysatoURLCallback(context.getApplicationContext(), filter);
	}

	/**
	 * <p>Broadcasts an intent to reconnect a Cysato Chat.</p>
	 * @param context the context to broadcast the message to
	 */
	public static void reconnectChat(Context context) {
		// Sent to any receiver, not limited to this app's package.
		Intent in = new Intent();
		in.setAction(CYSATO_ACTION_RECONNECT_NOTIFICATION);
		context.sendBroadcast(in);				
	}

	/**
	 * <p>Registers this user with the Cysato broadcast system.</p>
	 * @param context the context most closely associated with this app.
	 * @param mobileKey the mobile key identifying the app.
	 * @param userId the user's id. Can be null.
	 * @param token the user's token. Can be null.
	 * @param customData a hashmap of custom data to associate with a server-side profile.
	 */
	public static final void register(final Context context, final String mobileKey, final String userId, final String token, final HashMap<String,String> customData) {
		// Device and app details go in first; the caller's ids and mapped custom keys are added on
		// top.
		final JSONObject userData = new JSONObject();
		try {
			updateUserData(context, userData);
			if(userId != null) userData.put("com.cysato.deviceid", userId);
			if(token != null) userData.put("com.cysato.token", token);
			if(customData != null) {
				if(customData.containsKey("customdata") ) userData.put("com.cysato.customdata",customData.get("customdata")); 
				if(customData.containsKey("com.cysato.android.KEY_NAME") ) userData.put("com.cysato.name",customData.get("com.cysato.android.KEY_NAME")); 
				if(customData.containsKey("com.cysato.android.KEY_EMAIL") ) userData.put("com.cysato.email",customData.get("com.cysato.android.KEY_EMAIL")); 
				if(customData.containsKey("com.cysato.android.KEY_CONTEXT") ) userData.put("com.cysato.context",customData.get("com.cysato.android.KEY_CONTEXT")); 
				if(customData.containsKey("com.cysato.android.KEY_LOCATION") ) userData.put("com.cysato.location",customData.get("com.cysato.android.KEY_LOCATION")); 
				if(customData.containsKey("com.cysato.android.KEY_TAGS") ) userData.put("com.cysato.usertags",customData.get("com.cysato.android.KEY_TAGS")); 
				// KEY_TAGS and KEY_USERTAGS both map to "com.cysato.usertags"; when both are
				// given, the KEY_USERTAGS value remains because it is put last.
				if(customData.containsKey("com.cysato.android.KEY_USERTAGS") ) userData.put("com.cysato.usertags",customData.get("com.cysato.android.KEY_USERTAGS")); 
			}			
		} catch(Exception e) { } 
		Runnable r = new Runnable() {
			public void run() {
				Intent in = new Intent();
				in.setPackage(context.getPackageName());
				in.setAction(CysatoRemoteConnection.CYSATO_ACTION_REGISTRATION_RESULT);
				in.putExtra(Intent.EXTRA_SUBJECT, mobileKey);
				// The result extra starts false and becomes true only when the response holds
				// "auth", so any failure, including a null body, broadcasts false; an exception
				// also adds its message as EXTRA_TEXT.
				in.putExtra(CysatoRemoteConnection.CYSATO_ACTION_REGISTRATION_RESULT,false);
				// Uses the same device id property as the connection, creating it if this runs
				// before any connection has stored one.
				DbAdapter mDbHelper = new DbAdapter(context, mobileKey);
				try {
					mDbHelper.open();
					String deviceId = mDbHelper.getProperty("com.cysato.android.KEY_DEVICEID");
					if(deviceId == null) {
						deviceId = UUID.randomUUID().toString();
						mDbHelper.saveProperty("com.cysato.android.KEY_DEVICEID", deviceId);
					}
					StringBuilder b = new StringBuilder(300);
					b.append("appid=").append(URLEncoder.encode(mobileKey));
					b.append("&deviceid=").append(URLEncoder.encode(deviceId));
					b.append("&platform=").append(URLEncoder.encode("android"));
					b.append("&version=").append(URLEncoder.encode(String.valueOf(android.os.Build.VERSION.SDK_INT)));
					b.append("&userdata=").append(URLEncoder.encode(userData.toString()));
					StringBuilder ua = new StringBuilder(1024);
					ua.append("Android Cysato 1.0; ");
					ua.append("OS Version: ").append(System.getProperty("os.version")).append("(").append(android.os.Build.VERSION.INCREMENTAL).append(");");
					ua.append("OS API Level: ").append(android.os.Build.VERSION.SDK_INT);
					ua.append(";Device: ").append(android.os.Build.DEVICE);
					ua.append("; Model: ").append(android.os.Build.MODEL);
					ua.append(" (").append(android.os.Build.PRODUCT).append(")");				
					URLClient client = new URLClient(ua.toString());
					String ret = client.executePost("https://connect.chatgateway.example/connect/client/2", b.toString());
					if (ret != null) {
						JSONTokener r = new JSONTokener(ret);
						JSONObject response = (JSONObject) r.nextValue();
						if (response.has("auth"))
							in.putExtra(CysatoRemoteConnection.CYSATO_ACTION_REGISTRATION_RESULT,true);
					}
				} catch(Exception e) {
					Log.v(TAG, "Exception opening chat session:" + e.getMessage() + "[" + e.getCause() + "]", e);
					in.putExtra(Intent.EXTRA_TEXT, e.getMessage());
				} finally {
					mDbHelper.close();
				}
				// Sent in every case from the background thread, limited to the app's own package,
				// with the mobile key as EXTRA_SUBJECT so a receiver can tell which key the result
				// belongs to.
				context.sendBroadcast(in);				
			}
		};
		Thread th = new Thread(r);
		th.start();
	}	

	/**
	 * <p>A static method for registering support data with the server in the background.</p>
	 */
	public static void updateContext(Context context, final String value) {
		// Any non-null value is accepted, including an empty one; updateName also rejects only
		// null, while updateEmail trims and rejects blanks. The update reaches the server only
		// through an instance whose receiver is registered.
		if(value==null) return;
		Intent in = new Intent();
		in.setAction(CYSATO_ACTION_UPDATE_CONTEXT);
		in.putExtra(Intent.EXTRA_SUBJECT, value);
		context.sendBroadcast(in);				
	}

	/**
	 * <p>A static method for registering an email with the server in the background.</p>
	 */
	public static void updateEmail(Context context, final String email) {
		// Example: " x " is sent as "x", and "   " is dropped.
		if(email == null || "".equals(email.trim())) return;
		Intent in = new Intent();
		in.setAction(CYSATO_ACTION_UPDATE_EMAIL);
		in.putExtra(Intent.EXTRA_SUBJECT, email.trim());
		context.sendBroadcast(in);				
	}

	/**
	 * <p>A static method for registering a name with the server in the background.</p>
	 */
	public static void updateName(Context context, final String name) {
		if(name == null) return;
		Intent in = new Intent();
		in.setAction(CYSATO_ACTION_UPDATE_NAME);
		in.putExtra(Intent.EXTRA_SUBJECT, name);
		context.sendBroadcast(in);				
	}

	/**
	 * Reads the persisted device id, or creates a random UUID and stores it, so the id survives
	 * restarts and is shared with register() and checkPendingMessages for the same key.
	 */
	void loadDeviceId() {
		deviceId = mDbHelper.getProperty("com.cysato.android.KEY_DEVICEID");
		if(deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			mDbHelper.saveProperty("com.cysato.android.KEY_DEVICEID", deviceId);
		}		
	}

	/**
	 * <p>Fetch the peer messages for the given peer. This cursor can be used with {@link android.widget.SimpleCursorAdapter}.</p>
	 * @param peer the peer's id
	 * @return a Cursor over the messages
	 */
	public Cursor loadPeerMessages(String peer)
	{
		return loadPeerMessages(peer, null);
	}

	/**
	 * <p>Fetch the peer messages for the given peer. This cursor can be used with {@link android.widget.SimpleCursorAdapter}.</p>
	 * @param peer the peer's id
	 * @param sortOrder the column to sort the results by
	 * @return a Cursor over the messages
	 */
	public Cursor loadPeerMessages(String peer, String sortOrder)
	{
		// Defaults to oldest first by creation time.
		if(sortOrder == null) sortOrder = "_created ASC";
		return mDbHelper.fetchPeerMessages(peer, sortOrder);
	}
	
	/**
	 * <p>Fetch the support messages for this chat session. This cursor can be used with {@link android.widget.SimpleCursorAdapter}.</p>
	 * @return a Cursor over the messages, or null if the database is not available
	 */
	public Cursor loadSupportMessages() { return loadSupportMessages(null); } 
	
	/**
	 * <p>Fetch the support messages for this chat session. This cursor can be used with {@link android.widget.SimpleCursorAdapter}.</p>
	 * @param sortOrder the column to sort the results by
	 * @return a Cursor over the messages, or null if the database is not available
	 */
	public Cursor loadSupportMessages(String sortOrder) { 
		if(sortOrder == null) sortOrder = "_created ASC";
		// Returns null while the database is closed during a transition.
		return mDbHelper == null ? null : mDbHelper.fetchSupportMessages(sortOrder);			
	}

	/**
	 * <p>Returns whether file messaging has been enabled.</p>
	 */
	public boolean isFileMessagingEnabled() { return canWriteExternal; }

	/**
	 * <p>Register a listener for messages.</p>
	 */
	public void addMessageListener(MessageListener listener)
	{
		// Duplicates are ignored. While the transmission thread runs, the change is queued so that
		// thread applies it between notifications instead of while it iterates the list.
		if(messageListeners.contains(listener) == false) {
			if(transmitting) {
				outbound.add(new Object[] { QUEUE_ADD_MESSAGE_LISTENER, listener });
			} else {
				messageListeners.add(listener);
			}
		}
	}

	/**
	 * <p>Remove a listener for messages.</p>
	 */
	public void removeMessageListener(MessageListener listener)
	{
		// Same deferral as addMessageListener, so a removal queued behind pending notifications
		// takes effect after them.
		if(messageListeners.contains(listener) == true) {
			if(transmitting) {
				outbound.add(new Object[] { QUEUE_REMOVE_MESSAGE_LISTENER, listener });
			} else {
				messageListeners.remove(listener);
			}
		}
	}

	/**
	 * <p>Register a listener for delivery confirmations</p>
	 */
	public void addDeliveryListener(DeliveryListener listener)
	{
		if(deliveryListeners.contains(listener) == false) {
			if(transmitting) {
				outbound.add(new Object[] { QUEUE_ADD_DELIVERY_LISTENER, listener });
			} else {
				deliveryListeners.add(listener);
			}
		}
	}

	/**
	 * <p>Remove a listener for delivery confirmations</p>
	 */
	public void removeDeliveryListener(DeliveryListener listener)
	{
		if(deliveryListeners.contains(listener) == true) {
			if(transmitting) {
				outbound.add(new Object[] { QUEUE_REMOVE_DELIVERY_LISTENER, listener });
			} else {
				deliveryListeners.remove(listener);
			}
		}
	}

	/**
	 * Runs on the caller's thread, or on the transmission thread when queued as DELIVERY_FAILED.
	 */
	private void sendDeliveryFailure(String messageId)
	{
		if(!deliveryListeners.isEmpty()) {
			for(int i=0; i<deliveryListeners.size(); i++) {
				DeliveryListener dl = deliveryListeners.get(i);
				dl.onMessageDeliveryFailed(messageId);
			}
		}		
	}

	/**
	 * Called by the transmission thread right after cc.send returns for a frame that carried a
	 * ChatMessage with a callback id.
	 */
	private void sendDeliveryConfirmation(String messageId)
	{
		if(!deliveryListeners.isEmpty()) {
			for(int i=0; i<deliveryListeners.size(); i++) {
				DeliveryListener dl = deliveryListeners.get(i);
				dl.onMessageDelivered(messageId);
			}
		}		
	}

	/**
	 * Each listener call is wrapped so an exception in one listener does not stop the rest; the
	 * JSON and binary variants do the same.
	 */
	private void sendMessageNotification(ChatMessage cm)
	{
		if(!messageListeners.isEmpty()) {
			for(int i=0; i<messageListeners.size(); i++) {
				MessageListener ml = messageListeners.get(i);
				try {
					ml.onTextMessageReceived(cm);
				} catch(Exception e) { }
			}
		}		
	}

	private void sendMessageNotification(ChatMessage cm, Object notice)
	{
		if(!messageListeners.isEmpty()) {
			for(int i=0; i<messageListeners.size(); i++) {
				MessageListener ml = messageListeners.get(i);
				try {
					ml.onJSONMessageReceived(cm, notice);
				} catch(Exception e) { }
			}
		}		
	}

	private void sendMessageNotification(ChatMessage cm, byte[] data)
	{
		if(!messageListeners.isEmpty()) {
			for(int i=0; i<messageListeners.size(); i++) {
				MessageListener ml = messageListeners.get(i);
				try {
					ml.onBinaryMessageReceived(cm, data);
				} catch(Exception e) { }
			}
		}		
	}

	/**
	 * Bound to the Context's main looper, so polling and reloads run on the main thread whichever
	 * thread posted them.
	 */
	class TimerHandler extends Handler
	{
		TimerHandler(Context context) {
			super(context.getMainLooper());
		}
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case INTERNAL_CHECK_PENDING_MESSAGES:
			{
				// Returning here without rescheduling ends the polling chain; it starts again only
				// with the next idle notice or endTransition.
				if(disabled == true || connecting == true || connected == true || transitioning == true || parent == null || context == null) return;
				// Example: after an idle notice the first tick runs at 30 s and sets 60 s; later
				// ticks give 120 s, 180 s and so on up to 1,800,000 ms, after which the delay
				// stays at 30 minutes.
				if(checkPendingDuration == INITIAL_CHECK_PENDING_INTERVAL) checkPendingDuration = INCREMENTAL_CHECK_PENDING_INTERVAL;
				else if(checkPendingDuration < (INCREMENTAL_CHECK_PENDING_INTERVAL*30)) checkPendingDuration+=INCREMENTAL_CHECK_PENDING_INTERVAL;
				// The next tick is scheduled before the lookup starts, so the chain continues even
				// if the lookup thread fails.
				handler.sendEmptyMessageDelayed(INTERNAL_CHECK_PENDING_MESSAGES, checkPendingDuration);
				checkForMessages(parent.getAppId());
			}
			break;
			case INTERNAL_RELOAD:
			{
				// start() closes any connected socket first and then repeats run(); reloading
				// makes run() build a new WebSocket.
				start();
			}
			break;
			}
		}
	};

	/**
	 * Uses the stored device id and this instance's context; the result reaches checkListener on
	 * the lookup thread.
	 */
	void checkForMessages(String mobileKey) {
		new PendingMessageChecker(context, mobileKey, deviceId, checkListener).start();
	}

	private CysatoPendingMessageListener checkListener = new CysatoPendingMessageListener() {

		@Override
		public void pendingMessageCount(int count) {
			// Reconnects only when messages are waiting and no connection, transition or disable
			// is in effect; connect() also needs the socket that an earlier run() created.
			if(count > 0 && disabled == false && connecting == false && connected == false && transitioning == false && parent != null) connect();
		}

		@Override
		public void pendingMessageLookupFailed() { }
		
	};
	
	/**
	 * A close while connected is reported as a disconnect; a close before the "connected" frame is
	 * a failed reconnect. Without a Host the event is deferred with its code, reason and clean
	 * flag.
	 */
	void processClose(int code, String reason, boolean wasClean) {
		if(parent != null) {
			if(connected) parent.onDisconnect(code,reason,wasClean);
			else parent.onReconnectFailed(code, reason, wasClean);
		} else if(connected){
			pending.add(new Pending(PENDING_TYPE_DISCONNECT, new Object[] { Integer.valueOf(code), reason, Boolean.valueOf(wasClean) }));					
		} else {
			pending.add(new Pending(PENDING_TYPE_RECONNECT_FAILED, new Object[] { Integer.valueOf(code), reason, Boolean.valueOf(wasClean) }));								
		}
		
		connected = false;
	}

	void processError(Exception e) {
		Log.v(TAG, "Exception from websocket ["+e.getMessage()+"]", e);
	}
	
	/**
	 * Maps each update action to its userdata key; intents without EXTRA_SUBJECT are ignored.
	 */
	void processIntent(Intent intent)
	{
		if(CYSATO_ACTION_UPDATE_EMAIL.equals(intent.getAction())) {
			if(intent.hasExtra(Intent.EXTRA_SUBJECT)) {
				sendUpdate("com.cysato.email", intent.getStringExtra(Intent.EXTRA_SUBJECT));
			}
		} else if(CYSATO_ACTION_UPDATE_NAME.equals(intent.getAction())) {
			if(intent.hasExtra(Intent.EXTRA_SUBJECT)) {
				sendUpdate("com.cysato.name", intent.getStringExtra(Intent.EXTRA_SUBJECT));
			}						
		} else if(CYSATO_ACTION_UPDATE_CONTEXT.equals(intent.getAction())) {
			if(intent.hasExtra(Intent.EXTRA_SUBJECT)) {
				sendUpdate("com.cysato.context", intent.getStringExtra(Intent.EXTRA_SUBJECT));
			}						
		}
	}

	/**
	 * Builds a frame such as {type: update, category: userdata, key: com.cysato.email, value:
	 * ...}; it is sent at once when connected, otherwise deferred as PENDING_TYPE_QUEUED and sent
	 * by flushPending after the next "connected" frame.
	 */
	void sendUpdate(String key, String value) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("type", "update");
			jo.put("category", "userdata");
			jo.put("key", key);
			jo.put("value", value);
			if(connected) send_data(jo.toString());
			else pending.add(new Pending(PENDING_TYPE_QUEUED,new Object[] { jo.toString() }));					
		} catch(JSONException je) {
			Log.v(TAG,"Exception sending message ["+je.getMessage()+"]",je);
		}
	}

	/**
	 * Numeric variant; the value keeps its number type in the JSON.
	 */
	void sendUpdate(String key, Number value) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("type", "update");
			jo.put("category", "userdata");
			jo.put("key", key);
			jo.put("value", value);
			if(connected) send_data(jo.toString());
			else pending.add(new Pending(PENDING_TYPE_QUEUED,new Object[] { jo.toString() }));					
		} catch(JSONException je) {
			Log.v(TAG,"Exception sending message ["+je.getMessage()+"]",je);
		}
	}

	/**
	 * <p>Store the name of the custom capture file in the database.</p>
	 * @param name the name of the custom capture file.
	 */
	public void setCapturePath(String name) {
		clearCapturePath();
		mDbHelper.saveProperty("capturefile", name);
	}

	/**
	 * <p>Clears the name of the custom capture file in the database.</p>
	 */
	public void clearCapturePath() {
		mDbHelper.deleteProperty("capturefile");
	}

	/**
	 * <p>Returns the name of the custom capture file in the database.</p>
	 */
	public String getCapturePath() {
		return mDbHelper.getProperty("capturefile");
	}

	/**
	 * <p>Sets a value for a custom variable in the current session.
	 * Setting the same custom 'name' a second time will replace the first value.</p>
	 * @param name the name of the custom variable
	 * @param value the value of the custom variable
	 */
	public void setCustomData(String name, String value) {
		// A null name or value is ignored rather than removing the entry; clearCustomData removes
		// one.
		if(name == null || value == null) return;
		if(customVariables==null) customVariables = new JSONObject();
		try {
			customVariables.put(name, value);
		} catch(JSONException e) { }
	} 

	/**
	 * <p>Clears a value for a custom variable with the specified name.</p>
	 * @param name the name of the custom variable
	 */
	public void clearCustomData(String name) {
		if(name==null || customVariables == null || !customVariables.has(name)) return;
		customVariables.remove(name);
	}

	/**
	 * <p>Get the Device ID associated with this Connection.</p>
	 */
	public String getDeviceID() {
		return deviceId;
	}

	/**
	 * <p>Set a group for this support session.</p>
	 */
	public void setGroup(String group) {
		// Sent as the "group" form field on the next run(); null leaves the field out.
		groupId = group;
	}

	/**
	 * <p>Returns true if messages are not queued while disconnected.</p>
	 */
	public boolean isQueueingDisabled() { return disableQueueing; }

	/**
	 * <p>Enables or disables queueing of messages while disconnected.</p>
	 */
	public void setQueueingDisabled(boolean disable) {
		// When true, sendMessage neither stores nor retries messages while disconnected and
		// reports failures to the delivery listeners instead.
		disableQueueing = disable;
	}

	/**
	 * <p>Registers a text message with the server and locally. Receipt of the message will be reported to any registered {@link DeliveryListener}.</p>
	 * @param text the text of the message to send
	 * @param callbackId this String is used to uniquely identify the message for the {@link DeliveryListener#onMessageDelivered onMessageDelivered} and {@link DeliveryListener#onMessageDeliveryFailed onMessageDeliveryFailed} event handlers. 
	 */
	public void deliverTextMessage(String text, String callbackId)
	{
		// Unlike sendTextMessage, no recipient is set and no Host is needed; the callback id ties
		// the outcome to the DeliveryListener calls.
		ChatMessage cm = new ChatMessage(appId, clientSessionId+"/"+serverSessionId);
		cm.type = "msg";
		cm.subtype = "text";
		cm.context = "delivered";
		cm.body = text;
		cm.from = "Me";
		cm.remoteId = "_";
		cm.created = System.currentTimeMillis();
		cm.queued = ChatMessage.NOT_QUEUED;
		cm.callbackId = callbackId;
		cm.user = cysatoUser;
		sendMessage(cm);
	}

	/**
	 * <p>Delivers an uploaded image message: marks the queued message as delivered and sends a new image message pointing at the uploaded file.</p>
	 * @param cm a ChatMessage that represents this image message.
	 * @param url the Uri of the image message
	 * @param f the File that contains the image
	 */
	public void deliverPictureMessage(ChatMessage cm, String url, File f)
	{
		// Called after a successful upload: the placeholder becomes a delivered "queue" record
		// stamped with the delivery time, and a new image message whose body is the upload URL is
		// sent.
		long when = System.currentTimeMillis();
		try {
			cm.queued = ChatMessage.NOT_QUEUED;
			cm.context = "delivered";
			cm.type = "queue";
			cm.attributes.put("delivered", when);			
		} catch(Exception e) { }
		if(mDbHelper != null) mDbHelper.saveMessage(cm);

		ChatMessage mine = new ChatMessage(appId, clientSessionId+"/"+serverSessionId);
		mine.context = "delivered";
		mine.from = "Me";
		mine.remoteId = "_";
		mine.created = when;
		mine.queued = ChatMessage.NOT_QUEUED;
		mine.type = "msg";
		mine.subtype = "image";
		mine.body = url;
		mine.user = cysatoUser; 
		// The same attributes object is shared, not copied, so "origin" and "contenturi" added
		// below also appear on cm.
		mine.attributes = cm.attributes;
		try {
			// "origin" links the sent image to the placeholder's random remote id.
			mine.attributes.put("origin", cm.remoteId);
			// Only files passed to queuePictureMessage carry this flag; images copied from a
			// content Uri are not inserted into the media store.
			if(mine.attributes.has("savetomediastore")) {
				Uri cu = this.saveToMediaStore(mine, "Sent by "+this.appname+" using Cysato");
				if(cu != null) { mine.setAttribute("contenturi", cu.toString()); }	
			}
		} catch(Exception e) { 
		}
		// Prefers the current Host's peer and falls back to the placeholder's recipient when no
		// Host is attached, as during a transition.
		String p = parent != null ? parent.getPeer() : cm.to;
		if(p != null) mine.to = p;
		sendMessage(mine);
		// The Host sees the new message directly; the placeholder's update went only to the
		// database.
		if(parent != null) parent.onMessageReceived(mine);
	}

	/**
	 * <p>Delivers an uploaded audio message: marks the queued message as delivered and sends a new audio message pointing at the uploaded file.</p>
	 * @param cm a ChatMessage that represents this audio message.
	 * @param url the Uri of the audio message
	 * @param f the File that contains the audio
	 */
	public void deliverAudioMessage(ChatMessage cm, String url, File f)
	{
		// Audio counterpart of deliverPictureMessage without the media store step; the shared
		// attributes object and "origin" link work the same way.
		long when = System.currentTimeMillis();
		try {
			cm.queued = ChatMessage.NOT_QUEUED;
			cm.context = "delivered";
			cm.type = "queue";
			cm.attributes.put("delivered", when);			
		} catch(Exception e) { }
		if(mDbHelper != null) mDbHelper.saveMessage(cm);

		ChatMessage mine = new ChatMessage(appId, clientSessionId+"/"+serverSessionId);
		mine.context = "delivered";
		mine.from = "Me";
		mine.remoteId = "_";
		mine.created = when;
		mine.queued = ChatMessage.NOT_QUEUED;
		mine.type = "msg";
		mine.subtype = "audio";
		mine.body = url;
		mine.user = cysatoUser; 
		mine.attributes = cm.attributes;
		try {
			mine.attributes.put("origin", cm.remoteId);
		} catch(Exception e) { 
		}
		String p = parent != null ? parent.getPeer() : cm.to;
		if(p != null) mine.to = p;
		sendMessage(mine);
		if(parent != null) parent.onMessageReceived(mine);
	}

	/**
	 * <p>Register an image message with the server and locally. The image is copied from the given Uri.</p>
	 * @param fromUri the Uri of the image message
	 */
	public void queuePictureMessage(Uri fromUri)
	{
		queuePictureMessage(fromUri, null, null);
	}

	/**
	 * <p>Register an image message with the server and locally.</p>
	 * @param fromUri the Uri of the image message
	 * @param f the File that contains the image
	 */
	public void queuePictureMessage(Uri fromUri, File f)
	{
		queuePictureMessage(fromUri, f, null);
	}

	/**
	 * Creates a "pending" image placeholder whose body and remote id are a fresh UUID. Sent while
	 * connected, it goes out as a "queue" frame asking for an upload slot; the server's reply
	 * reaches processQueuedMessage, which uploads the file and calls deliverPictureMessage.
	 */
	void queuePictureMessage(Uri fromUri, File f, File thumb)
	{
		ChatMessage mine = new ChatMessage(appId, clientSessionId+"/"+serverSessionId);
		mine.context = "pending";
		mine.from = "Me";
		mine.remoteId = UUID.randomUUID().toString();
		mine.created = System.currentTimeMillis();
		mine.queued = ChatMessage.NOT_QUEUED;
		mine.type = "msg";
		mine.subtype = "image";
		mine.body = mine.remoteId;
		mine.user = cysatoUser; 
		mine.attributes = new JSONObject();
		// Any failure here, such as unreadable content, leaves the attributes partly filled; the
		// message is still sent or stored.
		try {
			mine.attributes.put("uri", fromUri.toString());
			// Without a file the content is copied from the Uri into a new external file, which
			// also writes its thumbnail; with a file, only the thumbnail is made and the image is
			// flagged for the media store after upload.
			if(f == null) {
				mine.setAttribute("contenturi", fromUri.toString());
				f = saveImageFile(fromUri);
			} else {
				mine.attributes.put("savetomediastore", "true");
				createThumb(f, mine);
			}
			// thumbfile follows createThumb's naming: the image path plus ".thumb".
			mine.attributes.put("file", f.getAbsolutePath());
			mine.attributes.put("thumbfile", f.getAbsolutePath()+".thumb");
		} catch(Exception e) { 
		}
		String p = parent.getPeer();
		if(p != null) mine.to = p;
		sendMessage(mine);
		if(parent != null) parent.onMessageReceived(mine);
	}

	/**
	 * <p>Register an audio message with the server and locally.</p>
	 * @param fromUri the Uri of the audio message
	 * @param f the File that contains the audio
	 */
	public void queueAudioMessage(Uri fromUri, File f)
	{
		// Audio placeholder built the same way; no copy or thumbnail is made, so the given file is
		// uploaded as is.
		ChatMessage mine = new ChatMessage(appId, clientSessionId+"/"+serverSessionId);
		mine.context = "pending";
		mine.from = "Me";
		mine.remoteId = UUID.randomUUID().toString();
		mine.created = System.currentTimeMillis();
		mine.queued = ChatMessage.NOT_QUEUED;
		mine.type = "msg";
		mine.subtype = "audio";
		mine.body = mine.remoteId;
		mine.user = cysatoUser; 
		mine.attributes = new JSONObject();
		try {
			mine.attributes.put("uri", fromUri.toString());
			mine.attributes.put("file", f.getAbsolutePath());
		} catch(Exception e) { 
		}
		String p = parent.getPeer();
		if(p != null) mine.to = p;
		sendMessage(mine);
		if(parent != null) parent.onMessageReceived(mine);
	}

	/**
	 * Registers the message's existing file with the media store by its path, without copying
	 * data; the MIME type comes from the "format" attribute. Any failure, including a missing
	 * "file" or "format", returns null and callers then skip "contenturi".
	 */
	Uri saveToMediaStore(ChatMessage cm, String description) {
        FileOutputStream fos = null;
	    try {
	    	File sourceFile = new File(cm.attributes.getString("file"));
	    	String filename = sourceFile.getName();
            ContentValues values = new ContentValues(10);
			values.put(MediaStore.Images.Media.TITLE, filename);
			values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
			values.put(MediaStore.Images.Media.DESCRIPTION, description);
			values.put(MediaStore.Images.Media.DATE_TAKEN, cm.created);
			values.put(MediaStore.Images.Media.MIME_TYPE, cm.attributes.getString("format"));
			values.put(MediaStore.Images.Media.DATA, sourceFile.getAbsolutePath());
			return parent.getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,  values);         
        } catch (Exception e) {
            return null;
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) { }
            }
        }
	}

	/**
	 * Only enqueues; the transmission thread writes the frame on its next poll, about 100 ms at
	 * most while the socket is open.
	 */
	private void send_data(String msg)
	{
		outbound.add(new String[] { QUEUE_SEND, msg });
	}

	/**
	 * Carrying the ChatMessage lets the transmission thread call onMessageSent and confirm
	 * delivery once the write returns.
	 */
	private void send_data(String msg, ChatMessage cm)
	{
		outbound.add(new Object[] { QUEUE_SEND, msg, cm });
	}

	/**
	 * Resends every message stored with the queued flag; it runs after the "connected" frame, so
	 * each goes through sendMessage's connected path and is saved again as not queued.
	 */
	void sendQueuedMessages()
	{
		if(!mDbHelper.isOpen()) { 
			return; 
		}
		Cursor cm = mDbHelper.fetchQueuedMessages();

		if (cm != null) {

			if (cm.moveToFirst()) {
				do {
					ChatMessage mine = DbAdapter.loadMessage(cm);
					sendMessage(mine);
				} while (cm.moveToNext());
			}

			cm.close();
		}
	}

	/**
	 * Resends messages the adapter reports as pending, then replays deferred Host events through
	 * flushPending.
	 */
	void sendPendingMessages()
	{
		if(!mDbHelper.isOpen()) { 
			return; 
		}
		Cursor cm = mDbHelper.fetchPendingMessages();

		if (cm != null) {

			if (cm.moveToFirst()) {
				do {
					ChatMessage mine = DbAdapter.loadMessage(cm);
					// Only messages whose sender is this device go out; sendMessage stamps the
					// device id as sender on every connected send.
					if(deviceId.equals(mine.sender)) sendMessage(mine);
				} while (cm.moveToNext());
			}

			cm.close();
		}
		flushPending();
	}
			
	/**
	 * <p>Flush all messages from the database.</p>
	 * 
	 * @return the number of deleted messages
	 */
	public int flushAllMessages() {
		return mDbHelper.flushAppMessages();
	}

	/**
	 * <p>Flush all messages associated with the current user ID from the database.</p>
	 * 
	 * @return the number of deleted messages
	 */
	public int flushMessages() {
		// Limited to rows of the current cysatoUser, which run() may change on each connect.
		return mDbHelper.flushUserMessages(cysatoUser);
	}

	/**
	 * Builds a folder chain under external storage starting at the package name, creating each
	 * level as needed; if a plain file already has the package name, "<package>.dir" is used
	 * instead.
	 */
	File createImageFile(Uri name) throws IOException {
		// use the external storage as a top level storage
		File testDir = null;
		String appName = parent.getContext().getPackageName();
		testDir = new File(Environment.getExternalStorageDirectory(), appName);
		if(!testDir.exists()) {
			testDir.mkdir();
		} else if(!testDir.isDirectory()) {
			testDir = new File(Environment.getExternalStorageDirectory(), appName + ".dir");
			testDir.mkdir();
		}
		testDir = new File(testDir, "cysato");
		if(!testDir.exists()) {
			testDir.mkdir();
		}
		testDir = new File(testDir, "Cysato Images");
		if(!testDir.exists()) {
			testDir.mkdir();
		}
		// Names are the timestamp plus ".jpg"; a clash within the same second adds .1, .2 and so
		// on, so a third file in one second is "<stamp>.2.jpg". Only the name is chosen; the file
		// is not created here.
		String ts = sdf.format(new Date());
		File ret = new File(testDir, ts+".jpg");
		int i = 0;
		while(ret.exists()) {
			i++;
			ret = new File(testDir, ts+"."+i+".jpg");
		}
		return ret;
	}

	/**
	 * <p>Return a space for a local image file.</p>
	 */
	public File createImageFile() throws IOException {
		return createImageFile(null);
	}

	/**
	 * Same layout as createImageFile in an audio folder, with .3gpp names.
	 */
	File createAudioFile(Uri name) throws IOException {
		// use the external storage as a top level storage
		File testDir = null;
		String appName = parent.getContext().getPackageName();
		testDir = new File(Environment.getExternalStorageDirectory(), appName);
		if(!testDir.exists()) {
			testDir.mkdir();
		} else if(!testDir.isDirectory()) {
			testDir = new File(Environment.getExternalStorageDirectory(), appName + ".dir");
			testDir.mkdir();
		}
		testDir = new File(testDir, "cysato");
		if(!testDir.exists()) {
			testDir.mkdir();
		}
		testDir = new File(testDir, "Cysato Audio");
		if(!testDir.exists()) {
			testDir.mkdir();
		}
		String ts = sdf.format(new Date());
		File ret = new File(testDir, ts+".3gpp");
		int i = 0;
		while(ret.exists()) {
			i++;
			ret = new File(testDir, ts+"."+i+".3gpp");
		}
		return ret;
	}

	/**
	 * <p>Return a space for a local audio file.</p>
	 */
	public File createAudioFile() throws IOException {
		return createAudioFile(null);
	}

	/**
	 * Writes a JPEG thumbnail at quality 80 beside the image as "<path>.thumb", and records the
	 * decoded MIME type as "format" when a message is given.
	 */
	private void createThumb(File f, ChatMessage cm) throws IOException {
		try {
			InputStream is = new FileInputStream(f);
			// read the image bounds without decoding it.
			BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
			boundsOptions.inJustDecodeBounds = true;
			// The bounds-only decode consumes the stream, so the file is opened again for the real
			// decode.
			BitmapFactory.decodeStream(is, null, boundsOptions);
			is.close();
			if(cm!=null && boundsOptions.outMimeType != null) cm.setAttribute("format", boundsOptions.outMimeType);
		
			int srcHeight = boundsOptions.outHeight;
		    int srcWidth = boundsOptions.outWidth;
			is = new FileInputStream(f);
			BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
		    // Example: a 1920x1080 image gives max(20, 11) = 20; BitmapFactory rounds this down to
		    // a power of two, 16, so it decodes about 120x67 instead of the full bitmap. An image
		    // under 96 on both sides gives 0, which decodes at full size.
		    sampleOptions.inSampleSize = Math.max(srcWidth / THUMBNAIL_WIDTH, srcHeight / THUMBNAIL_HEIGHT);
			Bitmap src = BitmapFactory.decodeStream(is, null, sampleOptions);
			is.close();
 
	        Matrix m = new Matrix();
	        // CENTER keeps the aspect ratio: the scale is the smaller of 96/width and 96/height,
	        // so the long side becomes 96; 120x67 scales by 0.8 to 96x53.
	        m.setRectToRect(new RectF(0,0, src.getWidth(),src.getHeight()), new RectF(0,0,THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT), Matrix.ScaleToFit.CENTER);
	        float[] mvals = new float[9];
	        m.getValues(mvals);
	        int dstWidth = (int) (src.getWidth()*mvals[Matrix.MSCALE_X]);
	        int dstHeight = (int) (src.getHeight()*mvals[Matrix.MSCALE_Y]);
	        Bitmap updatedBitmap = Bitmap.createScaledBitmap(src, dstWidth, dstHeight, true);
	        FileOutputStream fos = new FileOutputStream(new File(f.getAbsolutePath()+".thumb"));
			updatedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.close();
		} catch (IOException e) {
		    // I/O failures are logged and the caller continues without a thumbnail.
		    Log.e("Image", e.getMessage(), e);
		}		
	}
	
	/**
	 * Returns true only when the frame was put on the outbound queue. Otherwise the message is
	 * stored as queued for sendQueuedMessages, or, with queueing disabled, dropped and reported as
	 * a delivery failure; any message that is not dropped is saved with its final queued flag.
	 */
	boolean sendMessage(ChatMessage cm)
	{
		boolean ret = false;
		if(cm.user == null) cm.user = cysatoUser;
		if(connected)
		{
			// Stamped with this device's id so sendPendingMessages can later pick out its own
			// messages.
			cm.sender = deviceId;
			try {
				JSONObject jo = new JSONObject();
				jo.put("type", cm.type);
				jo.put("body", cm.body);
				if(cm.to != null) jo.put("to", cm.to);
				// Media frames name their kind in "as"; a pending placeholder goes out as type
				// "queue", which asks the server for an upload slot instead of delivering.
				if("image".equals(cm.subtype) || "audio".equals(cm.subtype) ) {
					jo.put("as", cm.subtype);
					if("pending".equals(cm.context)) {
						jo.put("type", "queue");
					}
				}
				send_data(jo.toString(), cm);
				ret = true;
			} catch(JSONException je) {
				Log.v(TAG,"Exception sending message ["+je.getMessage()+"]",je);
			}
		}
		else
		{
			if(disableQueueing) {
				if(cm.callbackId != null) {
					// While the transmission thread runs, the failure is queued so listeners hear
					// it on that thread in order with other notifications.
					if(transmitting) {
						outbound.add(new Object[] { QUEUE_DELIVERY_FAILED, cm.callbackId});						
					} else {
						sendDeliveryFailure(cm.callbackId);
					}
				}
				return ret;
			}
		}
		if(!ret) cm.queued = ChatMessage.QUEUED;
		else cm.queued = ChatMessage.NOT_QUEUED;
		if(mDbHelper != null) {
			Long id = mDbHelper.saveMessage(cm);
			// A message loaded from the database keeps its id; only a new message takes the id
			// returned by the save.
			if(cm.id == null) cm.id = id;
		}
		return ret;
	}

	/**
	 * <p>Returns true if an operator is online, and false otherwise.</p>
	 */
	public boolean isOperatorOnline() { return operatorOnline; }

	/**
	 * <p>Sends a message through the network, and adds it to the thread's database.</p>
	 * @param msg the message to send
	 * @return true if the message was sent and false otherwise.
	 */
	public boolean sendTextMessage(final String msg)
	{
		// The recipient comes from the Host's peer, so without a Host nothing is built and false
		// is returned.
		if(parent==null) return false;
		ChatMessage cm = new ChatMessage(appId, clientSessionId + "/" + serverSessionId);
		cm.type = "msg";
		cm.subtype = "text";
		cm.context = "delivered";
		cm.body = msg;
		cm.from = "Me";
		cm.remoteId = "_";
		cm.created = System.currentTimeMillis();
		cm.queued = ChatMessage.NOT_QUEUED;
		cm.user = cysatoUser;
		String p = parent.getPeer();
		if(p != null) cm.to = p;		
		return sendMessage(cm);
	}

	/**
	 * <p>Send a message to a peer.</p>
	 * @param peerId the peer's id
	 * @param msg the message to send
	 * @return true if the message was sent and false otherwise.
	 */
	public boolean sendTextMessage(final String peerId, final String msg)
	{
		ChatMessage cm = new ChatMessage(appId, clientSessionId + "/" + serverSessionId);
		cm.type = "msg";
		cm.subtype = "text";
		cm.context = "delivered";
		cm.body = msg;
		cm.from = "Me";
		cm.to = peerId;
		cm.remoteId = "_";
		cm.created = System.currentTimeMillis();
		cm.queued = ChatMessage.NOT_QUEUED;
		cm.user = cysatoUser;
		return sendMessage(cm);
	}

	/**
	 * <p>Start a connection to the server.</p>
	 */
	public void start()
	{
		// shutdown() leaves a stopped executor that rejects tasks, so a fresh one is made.
		if(exec.isShutdown()) {
			exec = Executors.newSingleThreadExecutor();
		}
		if(cc!=null && cc.isConnected()) {
			// Queued ahead of run() on the same single thread, so the old socket is closed and
			// cleared before run() builds and connects a new one.
			exec.execute(forceClose);
		}
		exec.execute(this);
	}

	/**
	 * <p>Shutdown the connection to the server.</p>
	 */
	public void shutdown() {
		// Tasks already queued on the executor still run after exec.shutdown(); a later start()
		// creates a new executor.
		this.teardownReceiver();
		exec.shutdown();
		if(mDbHelper != null) {
			mDbHelper.close();
		}		
	}

	/**
	 * <p>Disconnect from the server as soon as possible.</p>
	 */
	public void disconnect() { disconnect(false); }
	
	/**
	 * <p>Disconnect from the server.</p>
	 * @param graceful If true, a shutdown message is sent and the connection waits briefly before closing (otherwise, it closes as soon as possible)
	 */
	public void disconnect(boolean graceful) { 
		// Does nothing unless connected. Commands run in order on the transmission thread: a
		// graceful close writes the shutdown frame, sleeps 500 ms and then closes; otherwise only
		// the close is queued, behind any frames already waiting.
		if(cc!=null && connected) {
			if(graceful) {
				outbound.add(new String[] { QUEUE_SEND, "{\"type\":\"shutdown\"}" });
				outbound.add(new String[] { QUEUE_WAIT });
			}
			outbound.add(new String[] { QUEUE_CLOSE });
		}		
	}

	/**
	 * Clears entries left from a previous socket before the new thread starts; this has to happen
	 * before processOpen queues the init frame, or the clear would drop it.
	 */
	void startTransmissions() {
		available = true;
		outbound.clear();
		new Thread(transmissions).start();
	}

	// drains the outbound queue on its own thread while the socket is available
	private Runnable transmissions = new Runnable() {
		@Override
		public void run() {
			transmitting = true;
			// The loop ends only when onClose sets available to false; an empty queue is polled
			// every 100 ms.
			while(available) {
				Object[] os = outbound.poll();
				if(os == null) {
					try {
						Thread.sleep(100);
					} catch(InterruptedException e) { }
					continue;
				}
				try {
					if(QUEUE_CLOSE == os[0]) {
						cc.close();
					} else if(QUEUE_WAIT == os[0]) {
						try {
							Thread.sleep(500);
						} catch(InterruptedException e) { }
					} else if(QUEUE_SEND == os[0]) {
						// Callbacks follow the send, so onMessageSent and the delivery
						// confirmation come after a completed write; a WebSocketException skips
						// them and the loop moves to the next entry.
						cc.send(String.valueOf(os[1]));
						if(os.length == 3 && os[2] instanceof ChatMessage) {
							ChatMessage cm = (ChatMessage) os[2];
							if(parent != null) parent.onMessageSent(cm);
							if(cm.callbackId != null) sendDeliveryConfirmation(cm.callbackId);
						}
					} else if(QUEUE_ADD_DELIVERY_LISTENER == os[0]) {
						deliveryListeners.add((DeliveryListener) os[1]);
					} else if(QUEUE_REMOVE_DELIVERY_LISTENER == os[0]) {
						deliveryListeners.remove((DeliveryListener) os[1]);
					} else if(QUEUE_DELIVERY_FAILED == os[0]) {
						sendDeliveryFailure(String.valueOf(os[1]));
					} else if(QUEUE_ADD_MESSAGE_LISTENER == os[0]) {
						messageListeners.add((MessageListener) os[1]);
					} else if(QUEUE_REMOVE_MESSAGE_LISTENER == os[0]) {
						messageListeners.remove((MessageListener) os[1]);
					} else if(QUEUE_MESSAGE == os[0]) {
						sendMessageNotification((ChatMessage) os[1]);
					} else if(QUEUE_JSON_MESSAGE == os[0]) {
						sendMessageNotification((ChatMessage) os[1], os[2]);
					} else if(QUEUE_BINARY_MESSAGE == os[0]) {
						sendMessageNotification((ChatMessage) os[1], (byte[]) os[2]);
					}
				} catch(WebSocketException e) {
					Log.v(TAG,"Exception sending message ["+e.getMessage()+"]",e);
				}
			}
			// Commands still queued when the socket closes, including unsent frames and listener
			// changes, are discarded.
			outbound.clear();
			transmitting = false;
		}
	};

	private WebSocketEventHandler wshandler = new WebSocketEventHandler() {

		@Override
		public void onClose() {
			// Silent when the close follows an idle notice or a reload; otherwise the Host hears
			// code 0, "unknown", clean. processClose has to run before connected is reset, since
			// it uses that flag to choose the callback, and clearing available stops the
			// transmission thread.
			if(!idled && !reloading) processClose(0, "unknown", true);
			idled = false;
			connecting = false;
			connected = false;
			available = false;
		}

		@Override
		public void onMessage(WebSocketMessage message) {
			processMessage(message.getText());
		}

		@Override
		public void onOpen() {
			// The transmission thread has to be started, and the queue cleared, before processOpen
			// enqueues the init frame.
			startTransmissions();
			processOpen();
		}

		@Override
		public void onPing(WebSocketMessage message) {
			try {
				// Socket-level pings are answered with a pong carrying the same payload; JSON
				// "ping" frames are answered in processMessage.
				cc.sendPong(message.getMessage());
			} catch (WebSocketException e) {
				Log.v(TAG,"Exception sending pong ["+e.getMessage()+"]",e);
			}
		}

		@Override
		public void onPong(WebSocketMessage message) {
		}
		
	};

	/**
	 * The auth block from run() is sent once and then cleared; the server's "connected" stat
	 * frame, not the socket opening, marks the session connected.
	 */
	void processOpen() {
		try {
			JSONObject jo = new JSONObject();
			jo.put("type","init");
			jo.put("auth", authblock);
			authblock = null;
			send_data(jo.toString());
		} catch(JSONException je) {
			Log.v(TAG,"Exception initializing connection ["+je.getMessage()+"]", je);
		}		
	}

	/**
	 * Handles the upload slot for a pending image or audio placeholder: the given auth and date
	 * become request headers, and the file is sent by PUT on the executor, after which the
	 * matching deliver method sends the final message. Other messages are ignored.
	 */
	public void processQueuedMessage(final ChatMessage qm, final String url, final String auth, final String date) {
		try {
			if("pending".equals(qm.context) && ("image".equals(qm.subtype) || "audio".equals(qm.subtype)) ) {
					HashMap<String, String> extrahdrs = new HashMap<String,String>(5);
					extrahdrs.put("Authorization", auth);
					extrahdrs.put("Date", date);
					extrahdrs.put("Content-Type", "application/octet-stream");
					
					Runnable download = new Runnable() {
						public void run() {
								// Skipped when the database was closed, for example by a
								// transition, before the task ran.
								if(mDbHelper.isOpen()) {
									try {
										File f = null;
										if(qm.attributes.has("file")) {
											f = new File(qm.attributes.getString("file"));
										} else if(qm.attributes.has("uri")) {
											f = saveImageFile(Uri.parse(qm.attributes.getString("uri")));
										}
										if(f!=null) {
											// The counting stream is handed to the Host as the
											// progress monitor, with the file length as its total.
											CountingInputStream cin = new CountingInputStream(new FileInputStream(f), f.length());
											if(parent != null) {
												parent.onUploadStart(qm.remoteId, cin);
											}
											// A false result leaves the placeholder pending and
											// undelivered.
											if(client.executePut2(url, extrahdrs,cin, f.length()))
											{
												if ("image".equals(qm.subtype))
													deliverPictureMessage(qm, url, f);
												else if ("audio".equals(qm.subtype))
													deliverAudioMessage(qm, url, f); 
											}
										}
									} catch (IOException ioe) {
										Log.v("CysatoRemoteConnection", "Exception uploading file ["+ioe.getMessage()+"]", ioe);
									} catch (JSONException je) {
										Log.v("CysatoRemoteConnection", "Exception copying file ["+je.getMessage()+"]", je);										
									}
								}
						}
					};				
					exec.execute(download);
			}
		} catch(Exception e) {
			Log.v("CysatoRemoteConnection", "Exception processing file ["+e.getMessage()+"]", e);
		}
	}
	
	/**
	 * Returns true the first time a remote id is seen and records it, evicting the oldest once
	 * more than 10 are held; the 11th new id pushes out the first, which would then count as new
	 * again.
	 */
	private static boolean updateMessageCache(String remoteId) {
		boolean ret = false;
		if(!messageCache.contains(remoteId)) {
			ret = true;
			messageCache.add(remoteId);	
			if(messageCache.size() > 10) {
				messageCache.remove(0);
			}	
		}
		return ret;		
	}
	
	/**
	 * Parses one text frame as a JSON object and dispatches on "type": ping, queue, msg, stat and
	 * url; other types and frames without "type" are ignored. Any exception, including a
	 * non-object frame or a missing "rid" or "sender", is logged and the frame dropped.
	 */
	void processMessage(String msg)
	{
		try
		{
			JSONObject jo = (JSONObject) new JSONTokener(msg).nextValue();
			if(!jo.has("type")) return;
			if("ping".equals(jo.get("type"))) {
				try {
					JSONObject r = new JSONObject();
					r.put("type", "pong");
					send_data(r.toString());
				} catch (JSONException je) {
					Log.v(TAG,"Exception sending message ["+je.getMessage()+"]",je);
				}
				return;
			} else if("queue".equals(jo.get("type")) && jo.has("auth") && jo.has("date") && jo.has("url") && jo.has("use")) {
				// A repeated remote id means the frame was already handled, so the Host only gets
				// onNewMessages.
				if(CysatoRemoteConnection.updateMessageCache(jo.getString("rid"))==false) {
					parent.onNewMessages();
					return;					
				}
				String auth = jo.getString("auth");
				String date = jo.getString("date");
				String url = jo.getString("url");
				String use = jo.getString("use");
				// "use" is the remote id of the placeholder made by queuePictureMessage or
				// queueAudioMessage; unknown ids are ignored.
				final ChatMessage qm = mDbHelper.loadMessageUsingRemoteID(use);
				if (qm == null) { return; } 				
				processQueuedMessage(qm, url, auth, date);
			} else if("msg".equals(jo.get("type")) && jo.has("from") && jo.has("body")) {
					if(CysatoRemoteConnection.updateMessageCache(jo.getString("rid"))==false) {
						parent.onNewMessages();
						return;					
					}

					ChatMessage cm = new ChatMessage(appId, clientSessionId+"/"+serverSessionId);
					cm.type = "msg";
					if(jo.has("as")) cm.subtype = jo.getString("as");
					else cm.subtype = "text";
					cm.from = jo.getString("from");
					cm.remoteId = jo.getString("rid");
					cm.sender = jo.getString("sender");
					cm.created = null;
					cm.user = cysatoUser; 
					// "stamp" is read as RFC 3339; the local receive time is used when there is no
					// stamp or parse3339 returns false.
					if(jo.has("stamp"))
					{
						Time date = new Time();
						if(date.parse3339(jo.getString("stamp")))
							cm.created = date.toMillis(true);
					}
					if(cm.created == null) cm.created = System.currentTimeMillis();
					cm.queued = ChatMessage.NOT_QUEUED;
					boolean save=false;
					boolean thumbPending = false;
					if("text".equals(cm.subtype)) {
						cm.body = jo.getString("body");
						save = true;
						cm.context = "delivered";
					} else if("image".equals(cm.subtype)) {
						cm.body = jo.getString("body");
						cm.context = "pending";
						// An image with full download details is saved at once and its thumbnail
						// fetched; the Host hears of it later from downloadThumb, when the
						// thumbnail arrives or is found missing, not here.
						if(jo.has("url") && jo.has("size") && jo.has("thumb") && jo.has("thumbsize")) {
							thumbPending = true;
							cm.setAttribute("url", jo.getString("url"));
							cm.setAttribute("size", jo.getLong("size"));
							cm.setAttribute("thumb", jo.getString("thumb"));
							cm.setAttribute("thumbsize", jo.getLong("thumbsize"));
							// capture the message
							if(mDbHelper != null) mDbHelper.saveMessage(cm);
							// get the thumbnail
							downloadThumb(cm);
						} else {
							save = true;
						}
					} else if("audio".equals(cm.subtype)) {
						cm.body = jo.getString("body");
						cm.context = "pending";
						if(jo.has("url") && jo.has("size") && jo.has("format") && jo.has("duration")) {
							cm.setAttribute("url", jo.getString("url"));
							cm.setAttribute("size", jo.getLong("size"));
							cm.setAttribute("format", jo.getString("format"));
							String d = jo.getString("duration");
							// strip off the fractional seconds if they exist
							String[] frags = d.split(":");
							StringBuilder fb = new StringBuilder(10);
							for(int i = 0; i < frags.length; i++) {
								if("00".equals(frags[i]) && fb.length() == 0) continue; // ignore leading 00 fields
								if(fb.length() > 0) fb.append(":");
								int j = frags[i].indexOf(".");
								if(j != -1) fb.append(frags[i].substring(0,j));
								else fb.append(frags[i]);
							}
							if(fb.length()<3) fb.insert(0,"00:");
							cm.setAttribute("duration", fb.toString());
							save = true;
						} else {
							save = true;
						}
					} else if("json".equals(cm.subtype)) {
						cm.source = jo;
					} else if("binary".equals(cm.subtype)) {
						cm.source = jo;
						cm.body = jo.getString("body");
					} else {
						save = true;
					}
					if(save && mDbHelper != null) {
						mDbHelper.saveMessage(cm);
					}
					if(parent != null) {
						if(thumbPending == false) {
							parent.onMessageReceived(cm);
						}
					} else {
						pending.add(new Pending(PENDING_TYPE_MESSAGE, new Object[] { cm }));
					}
					// Listeners are notified through the outbound queue, so they hear of a message
					// only while the transmission thread runs; binary bodies are Base64-decoded
					// for them.
					if("json".equals(cm.subtype)) {
						outbound.add(new Object[] { QUEUE_JSON_MESSAGE, cm, jo.get("body") });
					} else if("binary".equals(cm.subtype)) {
						outbound.add(new Object[] { QUEUE_BINARY_MESSAGE, cm, Base64.decode(cm.body) });
					} else {
						outbound.add(new Object[] { QUEUE_MESSAGE, cm });
					}
			} else if("stat".equals(jo.get("type")) && jo.has("value")) {
				String v = jo.getString("value");
				// Marks the session usable: stores the server session id, requests the configured
				// peer once per run(), resends stored messages, replays deferred events and then
				// reports onConnect.
				if("connected".equals(v)) {
					connected = true;
					connecting = false;
					if(jo.has("session")) serverSessionId = jo.getString("session");
					if(peerRequested == false) { 
						peerRequested = true;
						String peerId = parent.getPeer();
						if(peerId != null) { 
							try {
								JSONObject r = new JSONObject();
								r.put("type", "peer");
								r.put("peer", peerId);
								String permission = parent.getPeerPermission();
								if(permission != null) { r.put("token", permission); }
								send_data(r.toString());
							} catch (JSONException je) {
								Log.v(TAG,"Exception sending message ["+je.getMessage()+"]",je);
							}
						}
					}
					// Follows setting connected, so the resends take sendMessage's connected path
					// instead of being stored as queued again.
					sendQueuedMessages();
					sendPendingMessages();
					if(parent != null) {
						parent.onConnect(clientSessionId,serverSessionId);
					} else {
						pending.add(new Pending(PENDING_TYPE_CONNECT, new Object[] { clientSessionId, serverSessionId }));
					}
				} else if("operatoronline".equals(v)) {
					operatorOnline = true;
					if(parent != null) {
						parent.onOperatorOnline();
					} else {
						pending.add(new Pending(PENDING_TYPE_OPERATOR_ONLINE));
					}
				} else if("operatoroffline".equals(v)) {
					operatorOnline = false;
					if(parent != null) {
						parent.onOperatorOffline();
					} else {
						pending.add(new Pending(PENDING_TYPE_OPERATOR_OFFLINE));
					}
				} else if("boot".equals(v)) {
					// "boot" only blocks further connects; the socket stays open and the Host is
					// not told.
					disabled = true;
				} else if("reload".equals(v)) {
					reloading = true;
					// The given delay plus 10,000 ms is used, so a delay of "5000" schedules the
					// reload after 15,000 ms.
					if(handler != null) handler.sendEmptyMessageDelayed(INTERNAL_RELOAD, Integer.valueOf(jo.getString("delay"))+10000);
				} else if("done".equals(v)) {
					parent.onConnectionCompleted();
				} else if("idle".equals(v)) {
					// An idle notice closes the socket on purpose; idled keeps onClose quiet while
					// the handler polls for pending messages with backoff and reconnects when some
					// wait.
					idled = true;
					// adjust our pending-check interval
					checkPendingDuration = INITIAL_CHECK_PENDING_INTERVAL;
					if(handler != null) handler.sendEmptyMessageDelayed(INTERNAL_CHECK_PENDING_MESSAGES,checkPendingDuration);
					if(parent != null) parent.onConnectionIdle();
					cc.close();				
				} else if("unavailable".equals(v)) {
					if(parent != null) parent.onServiceUnavailable();
					cc.close();
				} else if("disabled".equals(v)) {
					if(parent != null) parent.onServiceDisabled();
					disabled = true;
					cc.close();
				} else if("visible".equals(v)) {
					if(parent != null && jo.has("peer") && jo.has("name")) parent.onPeerOnline(jo.getString("peer"),jo.getString("name"));
				} else if("invisible".equals(v)) {
					if(parent != null && jo.has("peer") && jo.has("name")) parent.onPeerOffline(jo.getString("peer"),jo.getString("name"));
				} else if("accepted".equals(v)) {
					if(parent != null && jo.has("operator")) parent.onOperatorAccepted(jo.getString("operator"));
				} else if("typing".equals(v)) {
					if(parent != null && jo.has("operator") && jo.has("state")) parent.onTypingIndicator(jo.getBoolean("state"),jo.getString("operator"));
				}
			} else if("url".equals(jo.get("type")) && jo.has("from") && jo.has("body")) {
				if(CysatoRemoteConnection.updateMessageCache(jo.getString("rid"))==false) {
					parent.onNewMessages();
					return;					
				}
				ChatMessage cm = new ChatMessage(appId, clientSessionId+"/"+serverSessionId);
				cm.type = "msg";
				cm.subtype = "url";
				cm.body = jo.getString("body");
				cm.from = jo.getString("from");
				cm.remoteId = jo.getString("rid");
				cm.sender = jo.getString("sender");
				cm.created = null;
				cm.user = cysatoUser; 
				if(jo.has("stamp"))
				{
					Time date = new Time();
					if(date.parse3339(jo.getString("stamp")))
						cm.created = date.toMillis(true);
				}
				if(cm.created == null) cm.created = System.currentTimeMillis();
				cm.context = "delivered";
				cm.queued = ChatMessage.NOT_QUEUED;
				if(parent != null) {
					if(mDbHelper != null) mDbHelper.saveMessage(cm);
					parent.onMessageReceived(cm);
					forwardURL(cm.body);
				} else {
					pending.add(new Pending(PENDING_TYPE_URL, new Object[] { cm, cm.body }));
				}
			}
			return;
		} catch(Exception e) {
			Log.v(TAG,"Exception processing message ["+e.getMessage()+"]",e);
		}
	}

	/**
	 * Session-data update; unlike sendUpdate it is dropped, not deferred, when not connected.
	 */
	void sendIndicator(String key, String value) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("type", "update");
			jo.put("category", "sessiondata");
			jo.put("key", key);
			jo.put("value", value);
			if(connected) send_data(jo.toString());
		} catch(JSONException je) {
			Log.v(TAG,"Exception sending indicator ["+je.getMessage()+"]",je);
		}		
	}

	/**
	 * Sends an ordered broadcast within the app's package with the URL as an extra; the final
	 * receiver runs after all others and calls the Host's onUrl only if none set RESULT_OK. The
	 * initial code 0 is RESULT_CANCELED, so with no receiver the Host handles the URL.
	 */
	void forwardURL(final String url)
	{
		if(parent == null) return;
		Intent in = new Intent();
		in.setPackage(parent.getContext().getPackageName());
		in.setAction(CYSATO_ACTION_URL_NOTIFICATION);
		in.putExtra(CYSATO_EXTRA_URL, url);
		parent.getContext().sendOrderedBroadcast(in, null, new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				if(getResultCode()!=Activity.RESULT_OK && parent != null)
				{
					parent.onUrl(url);
				}
			}
		}, null, 0, null, null);
	}

	/**
	 * Connection setup, run on the executor. When already connected without a reload it only
	 * replays deferred events; otherwise it posts the connect form, stores auth, gateway, defaults
	 * and settings, calls onReady, creates the WebSocket once and connects. Server errors map to
	 * the disabled, connection-error or unavailable callbacks, and a null body to
	 * onAuthFailed(null).
	 */
	public void run() {
		if(connected == true && reloading == false) {
			flushPending();
			return;
		} else if(disabled ==true) {
			parent.onServiceDisabled();
			return;
		}

		if (reloading) {
			reloading = false;
			// Clearing cc forces a new WebSocket below, built from the gateway in the fresh
			// response.
			cc = null;
		}	

		connected = false;
		connecting = true;
		peerRequested = false;
		try {

			// A missing Host, as during a transition, gets one 5 s wait; if it is still missing
			// afterwards, nothing is posted.
			if(parent == null) {
				try {
					Thread.sleep(5000);
				} catch(Exception e) { }
			}				

			if(parent != null) {
				StringBuilder b = new StringBuilder(300);
				b.append("appid=").append(URLEncoder.encode(parent.getAppId()));
				b.append("&deviceid=").append(URLEncoder.encode(deviceId));
				b.append("&platform=").append(URLEncoder.encode(parent.getPlatform()));
				b.append("&version=").append(URLEncoder.encode(parent.getVersion()));
				JSONObject userData = parent.getUserData();
				if(userData==null) userData = new JSONObject();
				// Custom variables travel as a JSON string inside the user data, beside the device
				// details added by updateUserData.
				if(customVariables != null) userData.put("com.cysato.custom", customVariables.toString());
				updateUserData(parent.getContext(), userData);
				if(userData != null && userData.has("com.cysato.deviceid")) cysatoUser = userData.getString("com.cysato.deviceid"); else cysatoUser = deviceId;
				b.append("&userdata=").append(URLEncoder.encode(String.valueOf(userData)));
				if(groupId != null) b.append("&group=").append(URLEncoder.encode(groupId));

				String ret = client.executePost("https://connect.chatgateway.example/connect/client/2", b.toString());
				if(ret!=null)
				{
					JSONTokener r = new JSONTokener(ret);
					JSONObject response = (JSONObject) r.nextValue();
					if(response.has("auth")) 
					{ 
						authblock = response.getString("auth");
						if(response.has("gateway")) { 
							try {
								gatewayURI = new URI(response.getString("gateway"));
							} catch (java.net.URISyntaxException use) {
								Log.v(TAG, "wss://connect.chatgateway.example/link/client/2 is not a valid WebSocket URI");
							}
						}
						settings = new JSONArray();
						if(response.has("defaults")) {
							defaults = response.getJSONObject("defaults");
							if(defaults.has("settings")) {
								// "settings" arrives as a string inside defaults and is parsed
								// again into a JSONArray; without it settings stays empty.
								settings = (JSONArray) (new JSONTokener(defaults.getString("settings")).nextValue());
							}
						} else {
							defaults = new JSONObject();
						}
						parent.onReady();
						// The socket is created once and reused for reconnects; only a reload or
						// forceClose clears it.
						if(cc == null) {
							cc = new WebSocket(gatewayURI);
							cc.setEventHandler(wshandler);
						}
						connect();
					}
					else if(response.has("err"))
					{
						if("disabled".equals(response.getString("err"))) {
							parent.onServiceDisabled();
							disabled = true;
						} else if("connectionerror".equals(response.getString("err"))) {
							parent.onConnectionError();
						} else {
							parent.onServiceUnavailable();
						}
					}
				} else {
					parent.onAuthFailed(null);
				}
			}
		} catch (Exception e) {
			Log.v(TAG, "Exception opening chat session:" + e.getMessage() + "[" + e.getCause() + "]", e);
			if(parent != null) {
				parent.onAuthFailed(e);
			} else {
				// Without a Host the exception is deferred for flushPending; the cause chain is
				// logged below either way.
				pending.add(new Pending(PENDING_TYPE_AUTH_FAILED, new Object[] { e }));
			}
			Throwable t = e.getCause();
			while(t!= null)
			{
				Log.v(TAG, "Exception opening chat session:" + t.getMessage(), t);
				if(t.getCause() == null) break;
				t = t.getCause();
			}
		}
		
	}

	/**
	 * Opens the existing socket; does nothing when disabled, already connected, or before run()
	 * has created it. Errors are only logged.
	 */
	void connect() {
		if(disabled!=true && cc!=null && connected!=true)
		{
			try {
				cc.connect();
			} catch (WebSocketException e) {
				Log.v(TAG,"Exception connecting ["+e.getMessage()+"]",e);
			}			
		}
	}

	/**
	 * <p>Returns true if the Connection is connecting and false otherwise.</p>
	 */
	public boolean connecting() { return connecting; }

	/**
	 * <p>Returns true if the Connection is connected and false otherwise.</p>
	 */
	public boolean connected() { return connected; }
	
	/**
	 * <p>Returns true if the Connection is ready to talk to the server (although it might not be connected), and false otherwise.</p>
	 */
	public boolean ready() { return (cc != null); }

	/**
	 * Adds device, app, screen and time-zone details to the user data; the raw offset is in ms
	 * without daylight saving, for example "3600000" for one hour ahead of UTC. A failed package
	 * lookup only leaves out the app version.
	 */
	private static void updateUserData(Context context, JSONObject userData) throws JSONException {
		userData.put("com.cysato.locale", context.getResources().getConfiguration().locale.getCountry());
		userData.put("com.cysato.model", Build.MODEL);
		userData.put("com.cysato.version", Build.VERSION.SDK_INT);
		userData.put("com.cysato.version.incremental", String.valueOf(android.os.Build.VERSION.INCREMENTAL));
		userData.put("com.cysato.devicename", Build.DEVICE);
		userData.put("com.cysato.product", Build.PRODUCT);
		userData.put("com.cysato.product.platformpackage", context.getPackageName());
		PackageManager pm = context.getPackageManager();
		userData.put("com.cysato.product.platformname", pm.getApplicationLabel(context.getApplicationInfo()).toString());
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			userData.put("com.cysato.product.platformversion", String.valueOf(pi.versionCode));
		} catch(PackageManager.NameNotFoundException nnfe) {
		}
		userData.put("com.cysato.deviceinfo", CysatoCore.getDeviceInfo());
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		userData.put("com.cysato.product.screen.width", metrics.widthPixels);
		userData.put("com.cysato.product.screen.height", metrics.heightPixels);
		userData.put("com.cysato.timezone.offset", String.valueOf(TimeZone.getDefault().getRawOffset()));
		userData.put("com.cysato.timezone.info", TimeZone.getDefault().getID());
	}

	/**
	 * Target box for createThumb; thumbnails fit within 96x96 with their aspect ratio kept.
	 */
	static final int THUMBNAIL_WIDTH=96;
	static final int THUMBNAIL_HEIGHT=96;
	
	/**
	 * Closes a connected socket and clears cc so the next run() builds a new one; a socket that is
	 * not connected is left as it is.
	 */
	Runnable forceClose = new Runnable() {
		@Override
		public void run() {
			if(cc != null && cc.isConnected()) {
				try {
					cc.close();
				} catch (WebSocketException e) {
				}
				cc = null;
			}
		}
	};
	
	/**
	 * Fetches a received image's thumbnail on the executor; the target path is saved on the
	 * message before downloading, so a retry reuses the same file.
	 */
	class downloadThumb implements Runnable {
		ChatMessage source;
		
		downloadThumb(ChatMessage c) {
			source = c;
		}
		
		public void run() {
			if(!mDbHelper.isOpen()) { 
				return; 
			}
			try {
					File f = null;
					if(source.attributes.has("thumbfile")) {
						f = new File(source.attributes.getString("thumbfile"));
					} else {
						f = createImageFile(null);
						source.setAttribute("thumbfile", f.getAbsolutePath());
						if(!mDbHelper.isOpen()) return;
						mDbHelper.saveMessage(source);
					}
					Long size = source.attributes.has("thumbsize") ? source.attributes.getLong("thumbsize") : null;
					String url = source.attributes.has("thumb") ? source.attributes.getString("thumb") : null;
					// All three details are needed; otherwise nothing is fetched or marked.
					if(url!=null && f != null && size != null) {
						int ret = client.executeGet(url, new FileOutputStream(f));
						// 200 marks "thumbavailable" with the time and 404 marks
						// "thumbunavailable"; either mark stops later tries, while any other
						// status leaves the message unmarked so downloadThumb(Long) can try again.
						if(ret==HttpURLConnection.HTTP_OK) {
							source.setAttribute("thumbavailable", String.valueOf(System.currentTimeMillis()));
							if(mDbHelper.isOpen()) { 
								mDbHelper.saveMessage(source);							
								// This is the Host notification that processMessage held back for
								// images with thumbnails.
								parent.onMessageReceived(source);
							}
						} else if (ret==HttpURLConnection.HTTP_NOT_FOUND) {
							source.setAttribute("thumbunavailable","true");
							if(mDbHelper.isOpen()) {
								mDbHelper.saveMessage(source);							
								parent.onMessageReceived(source);
							}
						}
					}
			} catch (IOException ioe) {
				Log.v("CysatoRemoteConnection", "Exception downloading thumb ["+ioe.getMessage()+"]", ioe);
			} catch (JSONException je) {
				Log.v("CysatoRemoteConnection", "Exception downloading thumb ["+je.getMessage()+"]", je);										
			}
		}
	}

	/**
	 * <p>Attempt to download a thumbnail from the server in the background.</p>
	 * @param messageId the id of the message in the cursor.
	 */
	public void downloadThumb(Long messageId) {
		ChatMessage cm = mDbHelper.loadMessage(messageId);
		if (cm == null || cm.attributes.has("thumbavailable") || cm.attributes.has("thumbunavailable")) return;				
		downloadThumb(cm);
	}

	void downloadThumb(ChatMessage cm) {
		exec.execute(new downloadThumb(cm));
	}
	
	/**
	 * <p>Attempt to download a file from the server in the background.</p>
	 * @param messageId the id of the message in the cursor.
	 */
	public void downloadFile(Long messageId)
	{
		// Skips messages already delivered or marked unavailable, so repeating the call after
		// success or a 404 does nothing.
		final ChatMessage cm = mDbHelper.loadMessage(messageId);
		if (cm == null || "delivered".equals(cm.context) || cm.attributes.has("unavailable")) return;
		exec.execute(new downloadFile(cm));
	}

	/**
	 * Counts only bytes actually returned by reads; the end-of-stream -1 adds nothing. Example:
	 * reads of 8192, 8192 and 100 bytes report 16484 transferred.
	 */
	class CountingInputStream extends FilterInputStream implements CysatoTransferMonitor {
        private long byteCount = 0L;
		private long total = 0L;
        
        public CountingInputStream(InputStream in, long t) {
            super(in);
            total = t;
        }

        public long getTotalSize() { return this.total; }
		public long getTransferredSize() { return this.byteCount; }
        
        @Override
        public int read() throws IOException {
            int temp = super.read();
            if (temp >= 0) {
                this.byteCount++;
            }
            return temp;
        }
        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int result = super.read(buffer, offset, length);
            if (result >= 0) {
                this.byteCount += result;
            }
            return result;
        }
    }

	/**
	 * Counts bytes as they are passed to the wrapped stream; reset() zeroes the count but keeps
	 * the total.
	 */
	class CountingOutputStream extends OutputStream implements CysatoTransferMonitor {
        private final OutputStream proxy;
        private long count = 0L;
		private long total = 0L;
        
        public CountingOutputStream(OutputStream os, Long t) {
          assert(os != null);
          proxy = os;
          total = t;
        }
        public void close() throws IOException { proxy.close(); }
        public void flush() throws IOException { proxy.flush(); }
        public void write(byte[] b) throws IOException { count += b.length; proxy.write(b); }
        public void write(byte[] b, int off, int len) throws IOException { count += len; proxy.write(b, off, len); }
        public void write(int b) throws IOException { count++; proxy.write(b); }
        
        public void reset() { this.count = 0L; }
        
        public long getTotalSize() { return this.total; }        
        public long getTransferredSize() {
            if (count < 0L || count > Long.MAX_VALUE) { throw new IllegalStateException("out bytes exceeds Long.MAX_VALUE: "+count); }
            return count;
        }
    }

	/**
	 * Downloads a received file into the message's "file" path, creating an image-named file when
	 * none is set and saving that path before the transfer.
	 */
	class downloadFile implements Runnable {
		ChatMessage source;
		
		downloadFile(ChatMessage c) {
			source = c;
		}
		
		public void run() {
			if(!mDbHelper.isOpen()) { 
				return; 
			}
			try {
					File f = null;
					if(source.attributes.has("file")) {
						f = new File(source.attributes.getString("file"));
					} else {
						f = createImageFile(null);
						source.setAttribute("file", f.getAbsolutePath());
						if(!mDbHelper.isOpen()) return;
						mDbHelper.saveMessage(source);
					}
					Long size = source.attributes.has("size") ? source.attributes.getLong("size") : null;
					String url = source.attributes.has("url") ? source.attributes.getString("url") : null;
					if(url!=null && f != null && size != null) {
						CountingOutputStream cos = new CountingOutputStream(new FileOutputStream(f),size); 
						if(parent != null) {
							parent.onDownloadStart(source.remoteId,cos);
						}
						int ret = 0;
						if ("image".equals(source.subtype))
							ret = client.executeGet(url, cos, source.attributes);
						else
							ret = client.executeGet(url, cos);
						// On 200 the message becomes delivered, is registered in the media store,
						// saved and shown; 404 also makes it delivered but marks it unavailable.
						// Other statuses leave it pending for another downloadFile call.
						if(ret==HttpURLConnection.HTTP_OK) {
							source.context = "delivered";
							if(mDbHelper.isOpen()) {
								Uri cu = saveToMediaStore(source, "Received by "+appname+" using Cysato");
								if(cu != null) { source.setAttribute("contenturi", cu.toString()); }
								mDbHelper.saveMessage(source);
								parent.onMessageReceived(source);
							}
						} else if (ret==HttpURLConnection.HTTP_NOT_FOUND) {
							source.context = "delivered";
							source.setAttribute("unavailable","true");
							if(mDbHelper.isOpen()) {
								mDbHelper.saveMessage(source);
								parent.onMessageReceived(source);
							}
						}
					}
			} catch (IOException ioe) {
				Log.v("CysatoRemoteConnection", "Exception downloading image ["+ioe.getMessage()+"]", ioe);
			} catch (JSONException je) {
				Log.v("CysatoRemoteConnection", "Exception downloading image ["+je.getMessage()+"]", je);										
			}
		}
	}

	/**
	 * Copies the Uri's content into a new external image file in 8 KB chunks and writes its
	 * thumbnail; both streams are closed even when the copy fails. No message is passed to
	 * createThumb, so no format is recorded.
	 */
	private File saveImageFile(Uri imageUri) throws FileNotFoundException, IOException {
        	File f = createImageFile(imageUri);
			InputStream istream = parent.getContext().getContentResolver().openInputStream(imageUri);
            FileOutputStream fos = new FileOutputStream(f);
            try {
                byte[] buffer = new byte[8192];
                int len;
                // The loop stops on -1 at end of stream, and also on a read that returns 0.
                while((len=istream.read(buffer)) > 0)
                {
                      fos.write(buffer, 0, len);
                }
            } finally {
                istream.close();
                fos.close();
            }
            
        	createThumb(f, null);

        	return f;
	}
}
