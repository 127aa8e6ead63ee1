package com.cysato.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Add the CysatoHelpDeskArticleView to your activity layout XML declaration:
 *
 * <pre> &lt;com.cysato.android.CysatoHelpDeskArticleView
 *         android:layout_width=&quot;fill_parent&quot;
 *         android:layout_height=&quot;fill_parent&quot;/&gt;
 * </pre>
 *
 */

public class CysatoHelpDeskArticleView extends RelativeLayout {

    private final static String TAG = "com.cysato.android.CysatoHelpDeskArticleView";

    private static final int MSG_RESULTS = 1;

    private URLClient client;
    private String appId, article;
    private String platformapp = null, platformappversion = null;
    private String context;

    private WebView view;
    private ProgressBar progress;
    private boolean processed;

    public static final int WEBVIEW_ID = 101;
    public static final int PROGRESS_ID = 102;

    private ExecutorService exec;
    private String deviceId, userId;

    private LoadListener mLoadListener;
    private ErrorListener mErrorListener;

    /**
     * Constructor required for making this a LayoutView
     *
     * @param context
     */
    public CysatoHelpDeskArticleView(Context context) {
        super(context);
        setup(null);
    }

    /**
     * Constructor required for making this a LayoutView
     *
     * @param context
     * @param attrs
     */
    public CysatoHelpDeskArticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(attrs);
    }

    /**
     * Constructor required for making this a LayoutView. This is called to
     * inflate an XML layout resource.
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public CysatoHelpDeskArticleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(attrs);
    }

    /**
     * Not filled out yet.
     *
     * @param attrs
     */
    private void applySettings(AttributeSet attrs) {
        /*
		 * Store any custom layout settings here
		 * 
		 */
    }

    /**
     * Called by the constructors to set up or restore variables and apply
     * layout settings.
     */
    private void setup(AttributeSet attrs) {
        context = "";
        processed = false;
        mLoadListener = null;
        mErrorListener = null;

        // The user agent is built once per view and reused by every request made through client.
        StringBuilder uagent = new StringBuilder(1024);
        uagent.append("Android Cysato 1.1; ");
        uagent.append("OS Version: "+System.getProperty("os.version") + "("+ android.os.Build.VERSION.INCREMENTAL + ");");
        uagent.append("OS API Level: " + android.os.Build.VERSION.SDK_INT + ";");
        uagent.append("Device: " + android.os.Build.DEVICE + "; ");
        uagent.append("Model: " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")");
        client = new URLClient(uagent.toString());

        deviceId = null; userId = null;

        PackageManager pm = getContext().getPackageManager();
        platformapp = pm.getApplicationLabel(getContext().getApplicationInfo()).toString();
        // A missing package leaves the version null, and the version header is then left out of
        // requests.
        try { platformappversion = String.valueOf(pm.getPackageInfo(getContext().getPackageName(), 0).versionCode); } catch (PackageManager.NameNotFoundException nnfe) { platformappversion = null; }

        applySettings(attrs);
        buildLayout();
        // Layout editors cannot run the WebView or a thread pool, so references and the executor
        // are only set up at runtime.
        if (!isInEditMode()) {
            view = (WebView)findViewById(WEBVIEW_ID);
            progress = (ProgressBar)findViewById(PROGRESS_ID);
            exec = Executors.newFixedThreadPool(1);
        }
    }

    /**
     * This can be overridden to alter what View components are included in the
     * display and how they're laid out - note that to ensure that it appears in
     * the IDE correctly, you must specify explicit IDs for each component so
     * that setup() can discover and store references to those components.
     */
    protected void buildLayout() {
        // setup() looks these children up by WEBVIEW_ID and PROGRESS_ID, so an override must keep
        // those IDs.
        view = new WebView(getContext());
        view.setId(WEBVIEW_ID);
        view.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        p.setMargins(5,0,5,0);
        this.addView(view, p);

        progress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLarge);
        progress.setId(PROGRESS_ID);
        progress.setVisibility(View.GONE);
        RelativeLayout.LayoutParams pl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pl.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.addView(progress, pl);
    }

    /**
     * Checks if the indicated article is in the cache
     *
     * @return title, url, base url and content of the cached article, or null
     */

    Object[] checkArticleCache() {
        // The cache is laid out as cache dir / Cysato / appId / article / index.json, and
        // index.json must hold a "data" object with title, url, baseurl and content. Any missing
        // level or field, or a parse failure, yields null.
        File rootFolder = new File(getContext().getCacheDir(), "Cysato");
        if (rootFolder.exists()) {
            File includedApp = new File(rootFolder, appId);
            if (includedApp.exists()) {
                File includedArticle = new File(includedApp, article);
                if (includedArticle.exists()) {
                    File idxFile = new File(includedArticle, "index.json");
                    if (idxFile.exists()) {
                        try {
                            String s = ArticleCacheUpdater.getFileContentsAsString(idxFile);
                            if (s != null) {
                                JSONObject json = (JSONObject)new JSONTokener(s).nextValue();
                                json = json.getJSONObject("data");
                                // Element order matches the array built by LoadRequest (0 title, 1
                                // url, 2 base url, 3 HTML) so the handler can read both the same
                                // way; this one has no fifth element.
                                return new Object[]{
                                        json.getString("title"), // title
                                        json.getString("url"), // url
                                        json.getString("baseurl"), // base url
                                        json.getString("content"), // HTML
                                };
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * You must call this before you throw away this CysatoHelpDeskArticleView.
     */
    public void destroy() {
        // exec is only created outside edit mode, so this throws if called on a view built by a
        // layout editor. Pending MSG_RESULTS are removed, and one posted later is dropped by the
        // handler, so a late fetch does not touch the WebView after teardown.
        exec.shutdown();
        msgHandler.removeMessages(MSG_RESULTS);
    }

    /**
     * True only for a non-empty string of digits; null and "" give false. Character.isDigit also
     * accepts non-ASCII digits.
     */
    boolean isNumeric(String str)
    {
        if (str == null) return false;
        int sz = str.length();
        if (sz > 0) {
            for (int i = 0; i < sz; i ++)
                if (!Character.isDigit(str.charAt(i))) return false;
            return true;
        }
        return false;
    }

    /**
     * <p>This function fetches and displays the content of a Help Desk article.
     * Listen for the result by setting the {@link LoadListener}.</p>
     *
     * @param appid provided by Cysato
     * @param articleid the ID of the Help Desk article
     * @return false if either appId or article are blank or have not been set.
     */

    public boolean load(String appid, String articleid) {
        if (appid == null || "".equals(appid.trim())) return false;
        if (articleid == null || "".equals(articleid.trim())) return false;
        appId = appid.trim();
        article = articleid.trim();

        new Thread(new LoadRequest(appId, article, null)).start();
        // The progress spinner is shown after the thread starts; this is safe because the result
        // is only handled on the UI thread via msgHandler, which runs after this method returns.
        progress.setIndeterminate(true);
        progress.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * <p>This function fetches and displays the content of a Help Desk article.
     * Listen for the result by setting the {@link LoadListener}.</p>
     *
     * @param appid provided by Cysato
     * @param articleid the ID of the Help Desk article
     * @param ctx context sent along with the request
     * @return false if either appId or article are blank or have not been set.
     */

    public boolean load(String appid, String articleid, String ctx) {
        if (appid == null || "".equals(appid.trim())) return false;
        if (articleid == null || "".equals(articleid.trim())) return false;
        appId = appid.trim();
        article = articleid.trim();
        // ctx must not be null here; a null ctx throws NullPointerException after appId and
        // article have already been updated.
        context = ctx.trim();

        new Thread(new LoadRequest(appId, article, context)).start();
        progress.setIndeterminate(true);
        progress.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * <p>This function fetches and displays the content of a Help Desk article.
     * Listen for the result by setting the {@link LoadListener}.</p>
     *
     * @param appid provided by Cysato
     * @param articleURL the URL of the article to be fetched
     * @return false if either appId or article are blank or have not been set.
     */

    public boolean loadURL(String appid, String articleURL) {
        if (appid == null || "".equals(appid.trim())) return false;
        if (articleURL == null || "".equals(articleURL.trim())) return false;

        try {
            Uri jURL = Uri.parse(articleURL);
            String articleID = null;
            List<String> pathSeg = jURL.getPathSegments();
            // A path of /entries/123-some-title yields article ID 123: the second segment is split
            // on "-" and its first piece must be all digits.
            if (pathSeg.size() >= 2 && "entries".equals(pathSeg.get(0))) {
                // we have an entry - which is part of the KBA
                String[] parts = pathSeg.get(1).split("-");
                if (isNumeric(parts[0])) articleID = parts[0];
            } else if (pathSeg.size() >= 4 && "customer".equals(pathSeg.get(0)) && "portal".equals(pathSeg.get(1)) && "articles".equals(pathSeg.get(2))) {
                // we have a portal article
                String[] parts = pathSeg.get(3).split("-");
                if (isNumeric(parts[0])) articleID = parts[0];
            } else if (pathSeg.size() >= 3) {
                // Any other path with at least three segments takes the second segment as-is, with
                // no digit check; shorter paths produce no ID and the method returns false.
                articleID = pathSeg.get(1); // the article id is in there...
            }
            if (articleID != null) {
                appId = appid.trim();
                article = articleID.trim();

                new Thread(new LoadRequest(appId, article, null)).start();
                progress.setIndeterminate(true);
                progress.setVisibility(View.VISIBLE);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * <p>Specify an interface to be informed if an article fails to load.</p>
     *
     * @param listener an instance of {@link ErrorListener}
     */

    public void setErrorListener(final ErrorListener listener) {
        mErrorListener = listener;
    }

    /**
     * <p>Specify an interface to be informed when an article has loaded. Indicates whether
     * it was loaded from the local cache or from the server.</p>
     *
     * @param listener an instance of {@link LoadListener}.
     */

    public void setLoadListener(final LoadListener listener) {
        mLoadListener = listener;
    }

    /**
     * <p>Show some content that you already know about.</p>
     *
     * @param base the base URL (for CSS picking)
     * @param contents the HTML content to show
     */

    public void show(final String base, final String contents) {
        view.loadDataWithBaseURL(base, contents, "text/html", "utf-8", null);
    }

    /**
     * Created on the constructing thread, so results from LoadRequest are delivered to that
     * thread's looper, normally the UI thread, where touching the WebView is allowed.
     */
    private Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RESULTS:
                    if (exec.isShutdown()) break; // destroyed: a late fetch leaves the WebView alone
                    progress.setVisibility(View.GONE);
                    progress.setIndeterminate(false);
                    // A null obj means the fetch failed or the reply had no "data"; both fall back
                    // to the on-disk cache.
                    if (msg.obj != null) {
						/* we have title, url, base url, content, the full response, app and article */
                        Object[] svrvals = (Object[])msg.obj;
                        view.loadDataWithBaseURL(svrvals[2].toString(), svrvals[3].toString(), "text/html", "utf-8", null);
                        // false tells the listener this came from the server rather than the
                        // cache.
                        if (mLoadListener != null) mLoadListener.onLoadSucceeded(String.valueOf(svrvals[0]), false);
                        // Filed under the app and article the request was made with, which a later
                        // load may have changed in the view's fields.
                        ArticleCacheUpdater.updateArticleCache(CysatoHelpDeskArticleView.this.getContext(), (String)svrvals[5], (String)svrvals[6], (JSONObject)svrvals[4]);
                    } else {
						/* fallback to cache */
                        Object[] cached = checkArticleCache();
                        if (cached != null) {
                            view.loadDataWithBaseURL(cached[2].toString(), cached[3].toString(), "text/html", "utf-8", null);
                            if (mLoadListener != null) mLoadListener.onLoadSucceeded(String.valueOf(cached[0]), true);
                        } else {
                            if (mErrorListener != null) mErrorListener.onLoadRequestFailed();
                        }
                    }
                    break;
            }
        }
    };

    class LoadRequest implements Runnable {

        String app, article, context;

        LoadRequest(String app, String article, String ctx) {
            this.app = app;
            this.article = article;
            this.context = ctx;
        }

        public void run() {
            // msg is always sent, even on failure, so the handler always hides the spinner and
            // reports either success or an error.
            Message msg = Message.obtain();
            msg.what = MSG_RESULTS;
			/* Load the HelpDesk article */
            try {
                StringBuilder qp= new StringBuilder(300);
                qp.append("app=" + URLEncoder.encode(this.app));
                qp.append("&id=" + URLEncoder.encode(this.article));
                if (this.context != null && !"".equals(this.context)) {
                    qp.append("&context=" + URLEncoder.encode(this.context));
                }

                Map<String, String> headers = new HashMap<String, String>(10);
                headers.put("X-Cysato-Platform-Version", "Android 2.5.0");
                if (deviceId != null) headers.put("X-Cysato-Device-ID", deviceId);
                if (userId != null) headers.put("X-Cysato-User-ID", userId);
                headers.put("X-Cysato-App-Name", platformapp);
                if (platformappversion != null) headers.put("X-Cysato-App-Version", platformappversion);
                headers.put("X-Cysato-Device-Info", CysatoCore.getDeviceInfo());
                // Any network, parse or missing-field error is swallowed below and leaves msg.obj
                // null.
                String res = client.executeGetWithHeaders("https://api.cysato.com/lightningdesk/load?" + qp.toString(), headers);
                JSONObject json = (JSONObject)new JSONTokener(res).nextValue();
                if (json.has("data")) {
                    JSONObject data = json.getJSONObject("data");
                    // Indices 0 to 3 match checkArticleCache; index 4 carries the whole response
                    // so the handler can write it to the cache under the app and article of 5 and 6.
                    msg.obj = new Object[]{
                            data.getString("title"), // title
                            data.getString("url"), // url
                            data.getString("baseurl"), // base url
                            data.getString("content"), // HTML
                            json, // full response
                            this.app, this.article
                    };
                }
            } catch (Exception e) {
                // catch everything
            }
            // Posted through the handler rather than touching views here, because this runs on a
            // background thread.
            msgHandler.sendMessageDelayed(msg, 1l);
        }
    };

    /**
     * <p>To receive the callback when a HelpDesk article fails to load, implement an instance
     * of ErrorListener and set it with {@link #setErrorListener(ErrorListener)}.</p>
     *
     */

    public static interface ErrorListener {
        void onLoadRequestFailed();
    };

    /**
     * <p>To receive the callback when a HelpDesk article is loaded, implement an instance
     * of LoadListener and set it with {@link #setLoadListener(LoadListener)}.</p>
     *
     */

    public static interface LoadListener {
        void onLoadSucceeded(final String title, boolean local);
    };
}
