/*
 * A search widget that builds its own input bar, progress spinner and result list, sends typed
 * queries to a remote search service on a single background thread, and shows the answers in the
 * list. Edits go through the text watcher, which either renders a cached result or queues a
 * SearchRequest; startQuerying runs only the newest queued request, whose parsed result comes back
 * as a message to the UI-thread handler. The handler caches it, shows it if it is newer than what
 * is on screen, and starts the next queued request. Sequence numbers stop late answers from
 * replacing newer ones, and scrolling to the end fetches further pages. When the network call
 * fails and a local index page has loaded in a hidden WebView, the query is rerun there through a
 * JavaScript bridge. setAppId supplies the app id sent with every request and loads that offline
 * index.
 */
package com.cysato.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CysatoHelpDeskSearchView extends RelativeLayout implements AdapterView.OnItemClickListener,AbsListView.OnScrollListener {
	/** The editing field identifier. */
	public static final int INPUT_ID = 101;
	/* internal view ids */
	private static final int INPUT_BAR_ID = 102;
	private static final int PROGRESS_ID = 103;
	/* message types */
	private static final int MSG_QUERY = 1;
	/**
	 * Result of a first page: arg1 carries the request's sequence number and obj a SearchResult,
	 * or null when the call failed.
	 */
	private static final int MSG_QUERY_NEW_RESULTS = 2;
	/**
	 * A further page: obj is an array of rows to append to the result already shown.
	 */
	private static final int MSG_QUERY_UPDATE_RESULTS = 3;
	/**
	 * A network failure while an offline index is ready: obj is the query to rerun locally.
	 */
	private static final int MSG_OFFLINE_SEARCH = 4;
	/* internal state */
	private EditText input;
	private RelativeLayout inputBar;
	private ProgressBar progress;
	private ListView list;
	private ResultsAdapter adapter;
	private ExecutorService exec;
	private URLClient client;
	private boolean offlineAvailable;
	/**
	 * Set once the offline index page finishes loading; only after that does a failed first-page
	 * request fall back to offline search.
	 */
	private boolean offlineReady;
	/**
	 * Records whether the latest parsed result came from the service or from the offline index;
	 * item clicks read it to load article content from the cache folder.
	 */
	private boolean offlineResult;
	private WebView offlineSearch;
	private String appId;
	private int limit;
	private String deviceId,userId;
	private String context;
	private SelectionListener mSelectionListener;
	/**
	 * Bumped for each new query and used to tag requests, so the handler can tell newer answers
	 * from older ones.
	 */
	private int querySequenceNumber;
	/**
	 * Sequence number of the result now in the list; a new result is shown only if its number is
	 * higher, and a further page is added only if its number matches.
	 */
	private int displaySequenceNumber;
	/**
	 * Pending requests, newest at index 0; startQuerying takes only the first and drops the rest,
	 * so superseded keystrokes are never sent.
	 */
	private ArrayList<SearchRequest> requests;
	/**
	 * True while a request is on the executor; new queries then wait in requests instead of
	 * starting.
	 */
	private boolean querying;
	private int minimumQueryLength;
	private String defaultQuery;
	private boolean processedDefault;
	/**
	 * Queries typed while a request was running; they are sent with the next request as a JSON
	 * array.
	 */
	private ArrayList<String> skips;
	/**
	 * Random id made once per view and sent with every request.
	 */
	private String series;
	/**
	 * Keyed by query text; sizeOf uses each result's total count, so the 1048576 budget counts
	 * result rows, not bytes.
	 */
	private LruCache<String, SearchResult> resultCache; 
	private String hint;
	private String platformapp,platformappversion;
	private File appCacheFolder;

	/**
	 * Leaves out every entry equal to q. Example: skips ["hel","help","helpd"] with q "helpd"
	 * gives ["hel","help"].
	 */
	static private String getSkipped(ArrayList<String> l,String q) {
		JSONArray ja = new JSONArray();
		int s = l.size();
		for(int i = 0; i < s; i++) {
			String x = l.get(i);
			if(!x.equals(q)) ja.put(x);
		}
		return ja.toString();
	}

	static private String formatMillis(long l,boolean includeMS) {
		StringBuilder sb = new StringBuilder(12);
		if(l < 0) {
			sb.append('-');
			l = Math.abs(l);
		}
		long h = l/3600000;
		if(h > 0) {
			String hs = "0" + String.valueOf(h);
			sb.append((hs.length() > 2?hs.substring(1):hs));
			sb.append(":");
		}
		l = l % 3600000;
		String hs = "0" + String.valueOf(l/60000);
		sb.append(hs.substring(hs.length() - 2));
		sb.append(":");
		l = l % 60000;
		hs = "0" + String.valueOf(l/1000);
		sb.append(hs.substring(hs.length() - 2));
		if(includeMS) {
			sb.append(".");
			l = l % 1000;
			hs = "00" + String.valueOf(l);
			sb.append(hs.substring(hs.length() - 3));
		}
		return sb.toString();
	}
	
	/**
	 * Runs after each edit of the input field and checks, in order: too short, cached, or queue a
	 * new request.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			String sv = s.toString();
			// With the default minimum of 3, "ab" does nothing; clearing the field to empty
			// instead reshows the default query's result, but only if it is already cached.
			if(sv.length() < minimumQueryLength) {
				// this should show the default query
				if((sv.length() == 0) && (defaultQuery != null)) {
					SearchResult rs = resultCache.get(defaultQuery);
					if(rs != null) {
						// remove any current tasks
						requests.clear();
						// A new number makes the cached default newer than any answer still in
						// flight, so that answer is cached but not shown.
						querySequenceNumber++;
						renderSearchResult(querySequenceNumber,rs);
					}
				}
				return;
			}
			// increment the sequence number
			querySequenceNumber++;
			// first up, check the cache
			SearchResult cached = resultCache.get(sv);
			if(cached != null) {
				// drop any pending requests
				requests.clear();
				// don't spin up a request: just render this result
				renderSearchResult(querySequenceNumber,cached);
				return;
			}
			// build the query
			SearchRequest request = new SearchRequest(sv, querySequenceNumber);
			request.offset = 0;
			request.limit = limit;
			requests.add(0, request);
			// if we're querying, store the skip
			if(querying)
				skips.add(sv);
			else
				startQuerying();
		}
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
		public void onTextChanged(CharSequence s, int start, int before,int count) {}		
	};
	
	/**
	 * One HTTP search for one page of a query, run on the executor thread; it touches no views and
	 * hands its outcome to msgHandler as a message.
	 */
	class SearchRequest implements Runnable {
		String query;
		int sequenceNumber;
		String skipped;
		boolean isDefault;
		int limit,offset;
		SearchRequest(String q,int sn) {
			query = q;
			sequenceNumber = sn;
			skipped = null;
			isDefault = false;
			// -1 means unset; limit and offset are sent only when both are set.
			this.limit = -1;
			this.offset = -1;
		}
		String getQuery() {
			return query;
		}
		void setSkipped(String s) { skipped = s; }
		public void run() {
			// The message defaults to the first-page kind with no obj, so a failure that cannot go
			// offline still reaches the handler, which then only ends or continues the queue.
			Message m = Message.obtain();
			m.what = MSG_QUERY_NEW_RESULTS;
			m.arg1 = sequenceNumber;
			try {
				StringBuilder sb = new StringBuilder(300);
				sb.append("app=").append(URLEncoder.encode(appId));
				sb.append("&query=").append(URLEncoder.encode(query));
				if((context != null) && !"".equals(context))
					sb.append("&context=").append(URLEncoder.encode(context));
				if(skipped != null)
					sb.append("&skipped=").append(URLEncoder.encode(skipped));
				if((limit != -1) && (offset != -1)) {
					sb.append("&limit=").append(String.valueOf(limit));
					sb.append("&offset=").append(String.valueOf(offset));
				}
				// Custom headers carry the series, sequence number, default-query flag, device and
				// user ids, and app name and version alongside the form body.
				HashMap<String,String> extraheaders = new HashMap<String,String>(10);
				extraheaders.put("X-Cysato-Platform-Version", "Android 2.5.0");
				extraheaders.put("X-Cysato-Series-ID", series);
				extraheaders.put("X-Cysato-Sequence-ID", String.valueOf(sequenceNumber));
				if(isDefault) extraheaders.put("X-Cysato-Default-Query", "1");
				if(deviceId != null) extraheaders.put("X-Cysato-Device-ID", deviceId);
				if(userId != null) extraheaders.put("X-Cysato-User-ID", userId);
				extraheaders.put("X-Cysato-App-Name", platformapp);
				if(platformappversion != null) extraheaders.put("X-Cysato-App-Version", platformappversion);
				extraheaders.put("X-Cysato-Device-Info", CysatoCore.getDeviceInfo());
				// Any failure in this call or in parsing its answer lands in the catch below.
				String res = client.executePost("https://api.cysato.com/lightningdesk/search", sb.toString(), extraheaders);
				offlineResult = false;
				processSearchResults(offset,query,res,m);
			} catch(Exception x) {
				// should we go to offline?
				if(offlineReady && (offset == 0)) {
					// Only first pages fall back offline; a failed further page simply adds
					// nothing. The sequence number is kept, so the offline answer is judged like a
					// network one.
					m.what = MSG_OFFLINE_SEARCH;
					m.obj = query;
				}
			}
			// Posted to the UI thread, where all view and queue state is changed.
			msgHandler.sendMessageDelayed(m, 1);
		}
	}
	
	/**
	 * size is the total count the service reported, start is its start value, and offset is how
	 * many entries of results are filled; results has room for size rows.
	 */
	class SearchResult {
		String query;
		SearchResultRow[] results;
		int size,start,offset;
		SearchResult(int size,int start,SearchResultRow[] results,String query,int offset) {
			this.query = query;
			this.results = results;
			this.size = size;
			this.start = start;
			this.offset = offset;
		}
	}
	
	/**
	 * Ignores ArrayAdapter's own storage and serves rows straight from currentResults, so swapping
	 * that field and notifying is enough to change the list.
	 */
	class ResultsAdapter extends ArrayAdapter<SearchResultRow> {
		SearchResult currentResults;
		long lastTime;
		Context c;
		ResultsAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			c = context;
			currentResults = null;
		}
		@Override 
		public int getPosition(SearchResultRow item) {
			if(currentResults != null) {
				for(int i = 0; i < currentResults.offset; i++)
					if(currentResults.results[i] == item)
						return i;
			}
			return 0;
		}
		@Override
		public SearchResultRow getItem(int position) {
			if((currentResults != null) && (position >= 0) && (position < currentResults.offset))
				return currentResults.results[position];
			return null;
		}
		@Override
		public long getItemId(int position) {
			return -1;
		}
		@Override
		public int getCount() {
			// Counts only filled rows, not the total, so the list ends where loaded data ends and
			// onScroll can ask for more.
			return (currentResults == null?0:currentResults.offset);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A subclass can supply its own row layout and binding through getResultLayout,
			// willRenderResult and renderResult.
			if(convertView == null)
				convertView = getResultLayout();
			SearchResultRow r = getItem(position);
			if(willRenderResult())
				renderResult(convertView, r);
			else {
				TextView title = (TextView)convertView.findViewById(android.R.id.text1);
				TextView snippet = (TextView)convertView.findViewById(android.R.id.text2);
				if(r != null) {
					title.setText(r.header);
					snippet.setText(r.snippet);
				}
			}
			return convertView;
		}
	}
	/**
	 * Shared by all constructors: sets defaults, builds the user agent, reads the host app's label
	 * and version code, builds the views, then looks them up and wires listeners.
	 */
	private void setup(AttributeSet attrs) {
		this.platformapp = null;
		this.platformappversion = null;
		limit = 20;
		context = "";
		mSelectionListener = null;
		// Starts one above displaySequenceNumber, so the first result, including the default
		// query's, counts as newer than what is shown.
		querySequenceNumber = 1;
		displaySequenceNumber = 0;
		requests = new ArrayList<SearchRequest>(8);
		querying = false;
		minimumQueryLength = 3;
		processedDefault = false;
		defaultQuery = null;
		skips = new ArrayList<String>(10);
		series = UUID.randomUUID().toString();
		deviceId = null;
		userId = null;
		// User agent string for the HTTP client, made from OS and device build fields.
		StringBuilder sb = new StringBuilder(1024);
		sb.append("Android Cysato 1.1; ");
		sb.append("OS Version: ").append(System.getProperty("os.version")).append("(");
		sb.append(android.os.Build.VERSION.INCREMENTAL).append(");");
		sb.append("OS API Level: ").append(android.os.Build.VERSION.SDK_INT);
		sb.append(";Device: ").append(android.os.Build.DEVICE);
		sb.append("; Model: ").append(android.os.Build.MODEL);
		sb.append(" (").append(android.os.Build.PRODUCT).append(")");
		client = new URLClient(sb.toString());
		this.platformapp = getContext().getPackageManager().getApplicationLabel(getContext().getApplicationInfo()).toString();
		try {
			// The version code becomes the app version header; if the package is not found, that
			// header is left out.
			this.platformappversion = String.valueOf(getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode);
		} catch(PackageManager.NameNotFoundException nnfe) {
			this.platformappversion = null;
		}
		// Must come before buildLayout, which puts the hint on the new input field.
		applySettings(attrs);
		buildLayout();
		// In a layout editor only the views are built; listeners, the thread and the cache are not
		// set up, so those fields stay null.
		if(isInEditMode()) return;
		input = (EditText)findViewById(INPUT_ID);
		if(input != null)
			input.addTextChangedListener(textWatcher);
		progress = (ProgressBar)findViewById(PROGRESS_ID);
		list = (ListView)findViewById(android.R.id.list);
		list.setOnScrollListener(this);
		inputBar = (RelativeLayout)findViewById(INPUT_BAR_ID);
		// One thread runs requests one at a time; startQuerying keeps at most one in flight
		// anyway.
		exec = Executors.newFixedThreadPool(1);
		adapter = new ResultsAdapter(getContext(),android.R.layout.two_line_list_item);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		resultCache = new LruCache<String,SearchResult>(1048576) {
			protected int sizeOf (String key,SearchResult value) {
				return value.size;
			}
		};
		// offline search starts out unavailable
		offlineAvailable = false;
		offlineReady = false;
	}
	/**
	 * Hook for subclasses; called for each row only when willRenderResult returns true, in place
	 * of the default two-line binding.
	 */
	protected void renderResult(View v,SearchResultRow srr) {
		// NOTE: nothing gets done here.
	}
	protected boolean willRenderResult() { return false; }
	/**
	 * Reads android:hint from the XML attributes; a missing or non-string value keeps the built-in
	 * hint.
	 */
	private void applySettings(AttributeSet attrs) {
		hint = "How can we help?";
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, new int[]{android.R.attr.hint});
			TypedValue tv = new TypedValue();
			a.getValue(0, tv);
			a.recycle();
			if (tv.type == TypedValue.TYPE_STRING)
				hint = tv.string.toString();
		}
	}
	/**
	 * Builds an input bar pinned to the top, holding the text field and a hidden small spinner at
	 * its right, and a list filling the space below the bar; setup looks these views up by the ids
	 * set here.
	 */
	protected void buildLayout() {
		RelativeLayout rl = new RelativeLayout(getContext());
		rl.setId(INPUT_BAR_ID);
		rl.setBackgroundResource(android.R.drawable.bottom_bar);
		rl.setPadding(0,0,0,0);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT); 
		rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		addView(rl, rlp);
		EditText et = new EditText(getContext());
		et.setId(INPUT_ID);
		et.setMaxLines(1);
		et.setHint(hint);
		RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rlp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rlp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlp2.setMargins(5, 5, 5, 5);
		rl.addView(et, rlp2);
		// add the progress bar
		progress = new ProgressBar(getContext(),null,android.R.attr.progressBarStyleSmall);
		progress.setId(PROGRESS_ID);
		progress.setVisibility(View.GONE);
		RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlp3.addRule(RelativeLayout.ALIGN_RIGHT, INPUT_ID); 
		rlp3.addRule(RelativeLayout.CENTER_VERTICAL);
		rlp3.setMargins(0, 0, 10, 0);
		rl.addView(progress, rlp3);
		// add the list
		ListView lv = new ListView(getContext());
		lv.setId(android.R.id.list);
		lv.setBackgroundColor(Color.WHITE);
		lv.setCacheColorHint(Color.WHITE);
		RelativeLayout.LayoutParams rlp4 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		rlp4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rlp4.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rlp4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlp4.addRule(RelativeLayout.BELOW, INPUT_BAR_ID);
		rlp4.setMargins(5, 0, 5, 0);
		// If the bar's view is gone, the list aligns to the parent's top instead.
		rlp4.alignWithParent = true;
		addView(lv, rlp4);
	}
	protected View getResultLayout() {
		LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(android.R.layout.two_line_list_item,null);
		TextView tv = (TextView)v.findViewById(android.R.id.text1);
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setMaxLines(1);
		tv = (TextView)v.findViewById(android.R.id.text2);
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setMaxLines(2);
		return v;
	}
	/**
	 * Copies a further page into the free tail of the shown result's array and moves offset; rows
	 * beyond the array's capacity are dropped. Example: length 25, offset 20, a page of 10 copies
	 * 5 rows and offset becomes 25.
	 */
	void updateSearchResult(SearchResultRow[] other) {
		int i; for(i = 0; (i < other.length) && ((adapter.currentResults.offset+i) != adapter.currentResults.results.length); i++)
			adapter.currentResults.results[adapter.currentResults.offset+i] = other[i];
		adapter.currentResults.offset += i;
		adapter.notifyDataSetChanged();
	}
	/**
	 * Replaces the shown result outright; callers decide whether it is new enough.
	 */
	void renderSearchResult(int sequenceNumber,SearchResult other) {
		adapter.currentResults = other;
		displaySequenceNumber = sequenceNumber;
		adapter.notifyDataSetChanged();
	}
	/**
	 * Parses JSON in which each suggestion has a value title and a data object with id, url, body,
	 * baseurl and plain; titles and bodies are also parsed as HTML for display. A later page
	 * (offset above 0) only puts rows and the update kind into the message. Any missing key throws
	 * to the caller.
	 */
	void processSearchResults(int offset,String query,String jsonresults,Message m) throws Exception {
		JSONObject obj = (JSONObject)new JSONTokener(jsonresults).nextValue();
		JSONArray results = obj.getJSONArray("suggestions");
		if(offset > 0) {
			// next page of an existing result set
			SearchResultRow[] srs = new SearchResultRow[results.length()];
			for(int i = 0; i < results.length(); i++) {
				JSONObject o = results.getJSONObject(i);
				JSONObject dataObj = o.getJSONObject("data");
				SearchResultRow srr = new SearchResultRow();
				srs[i] = srr;
				srr.id = dataObj.getString("id");
				srr.title = o.getString("value");
				srr.url = dataObj.getString("url");
				srr.body = dataObj.getString("body");
				srr.baseurl = dataObj.getString("baseurl");
				srr.plain = dataObj.getString("plain");
				srr.header = Html.fromHtml(srr.title);
				srr.snippet = Html.fromHtml(srr.body);
			}
			m.obj = srs;
			m.what = MSG_QUERY_UPDATE_RESULTS;
			return;
		}
		int count = obj.getInt("count");
		int start = obj.getInt("start");
		// Sized to the total count so later pages can be copied in; only the first
		// results.length() slots are filled, and that number becomes offset.
		SearchResultRow[] srs = new SearchResultRow[count];
		if(results.length() > 0) {
			for(int i = 0; i < results.length(); i++) {
				JSONObject o = results.getJSONObject(i);
				JSONObject dataObj = o.getJSONObject("data");
				SearchResultRow srr = new SearchResultRow();
				srs[i] = srr;
				srr.id = dataObj.getString("id");
				srr.title = o.getString("value");
				srr.url = dataObj.getString("url");
				srr.body = dataObj.getString("body");
				srr.baseurl = dataObj.getString("baseurl");
				srr.plain = dataObj.getString("plain");
				srr.header = Html.fromHtml(srr.title);
				srr.snippet = Html.fromHtml(srr.body);
			}
		}
		// store
		m.obj = new SearchResult(count,start,srs,query,results.length());
	}
    /**
     * Created on the thread that builds the view, so all messages are handled there; it runs the
     * queue loop, where each finished request either ends querying or starts the next one.
     */
    private Handler msgHandler = new Handler() {
        @Override public void handleMessage(Message msg) {
    		switch(msg.what) {
    		case MSG_QUERY_NEW_RESULTS:
    			if(msg.obj != null) {
    				// Cached even when too old to display, so a later edit back to this query
    				// renders from the cache.
    				SearchResult result = (SearchResult)msg.obj;
    				// store the results
    				resultCache.put(result.query, result);
    				// render it if it's the latest
					if(displaySequenceNumber < msg.arg1)
						renderSearchResult(msg.arg1,result);
    			}
				// should we spin up another request?
				if(requests.isEmpty()) {
					// Querying clears only here and in the update case below, so the spinner stays
					// up until the queue drains.
					querying = false;
					progress.setVisibility(View.GONE);
				} else
					startQuerying();
    			break;
    		case MSG_QUERY_UPDATE_RESULTS:
    			// only a page of the result still shown is added to it
    			if((msg.obj != null) && (msg.arg1 == displaySequenceNumber))
    				updateSearchResult((SearchResultRow[])msg.obj);
				if(requests.isEmpty()) {
					querying = false;
					progress.setVisibility(View.GONE);
				} else
					startQuerying();
    			break;
    		case MSG_OFFLINE_SEARCH:
    			// No further request starts here; querying stays true until the offline answer
    			// arrives as a new-results message.
    			performOfflineSearch(msg.arg1,msg.obj.toString());
    			break;
    		}
        }
    };
    /**
     * Queues the default query at most once per view, with the current sequence number and the
     * default flag, and starts it unless a request is already running.
     */
    private void processDefaultQuery() {
    	if(processedDefault) return;
    	processedDefault = true;
    	if(defaultQuery != null) {
			SearchRequest r = new SearchRequest(defaultQuery, querySequenceNumber);
			r.isDefault = true;
			r.offset = 0;
			r.limit = limit;
			requests.add(0, r);
			if(!querying)
				startQuerying();
    	}
    }
	/**
	 * Precondition: requests is not empty. Only the newest request runs and older ones are
	 * discarded; queries skipped meanwhile are attached to it and the skip list is reset.
	 */
	void startQuerying() {
    	SearchRequest r = requests.remove(0);
    	requests.clear();
		querying = true;
		if(skips.size() > 0) {
			r.setSkipped(getSkipped(skips,r.getQuery()));
			skips.clear();
		}
		exec.execute(r);
		progress.setVisibility(View.VISIBLE);
	}
	public int getLimit() { return limit; }
    /**
     * A second call stores the new query for the empty-field case but sends no request, since
     * processedDefault is already set.
     */
    public void setDefaultQuery(String q) { defaultQuery = q; processDefaultQuery(); }
    public void setLimit(int l) { limit = l; }
	/**
	 * Null stays null; other values are trimmed. A null or empty context is left out of requests.
	 */
	public boolean setContext(String c) {
		context = c;
		if(this.context != null) context = context.trim();
		return true;
	}
	/**
	 * Rejects null or blank ids. The first accepted call also loads or creates a stored device id
	 * and, if an offline index page exists in this app id's folder under the cache directory,
	 * loads it; later calls only change the app id.
	 */
	public boolean setAppId(String id) {
		if((id == null) || "".equals(id.trim())) return false;
		appId = id;
		if(deviceId == null) {
			DbAdapter db = new DbAdapter(getContext(),id);
			try {
				db.open();
				deviceId = db.getProperty("com.cysato.android.KEY_DEVICEID");
				if(deviceId == null) {
					// generate a new device id
					deviceId = UUID.randomUUID().toString();
					db.saveProperty("com.cysato.android.KEY_DEVICEID", deviceId);
				}
			} finally {
				db.close();
			}
			// if we haven't set up our offline search, check to see if we can
			if(offlineSearch == null) {
				File cacheDir = new File(getContext().getCacheDir(),"Cysato");
				if(cacheDir.exists()) {
					appCacheFolder = new File(cacheDir,appId);
					if(appCacheFolder.exists()) {
						// look for the offline search index
						File offlineindexFile = new File(appCacheFolder,"offlineindex.html");
						if(offlineindexFile.exists()) {
							setupOffline(offlineindexFile);
						}
					}
				}
			}
		}
		return true;
	}
	/**
	 * Unlike setUserID, accepts null or blank values, so it can clear the user id.
	 */
	public void setUser(String userid) {
		userId = userid;
	}
	public boolean setUserID(String id) {
		if((id == null) || "".equals(id.trim())) return false;
		userId = id;
		return true;
	}
	/**
	 * Values below 1 are refused and leave the current minimum in place.
	 */
	public boolean setMinimumQueryLength(int l) {
		if(l >= 1) minimumQueryLength = l;
		else
			return false;
		return true;
	}
	/** Return the editing field in the view.  This will be an EditText view */
	public EditText getInputField() { return input; }
	/** Return the input bar in the view. This will be a RelativeLayout view */
	public RelativeLayout getInputBar() { return inputBar; }
	/**
	 * A listener returning true takes over the click; otherwise the article view activity opens
	 * with the row's title, id, body and base URL. For offline results, the body and base URL come
	 * from the article's cached index.json when it can be read.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SearchResultRow srr = adapter.getItem(position);
		// notify our handlers
		if((mSelectionListener != null) && mSelectionListener.onSelect(srr.id, srr.title, srr.url, srr.body)) return;
		// no selection listener, or the selection listener didn't want us to process
		// build an Intent
		Intent intent = new Intent(this.getContext(),CysatoHelpDeskArticleViewActivity.class);
		intent.putExtra(CysatoHelpDeskArticleViewActivity.KEY_TITLE, srr.title);
		intent.putExtra(Intent.EXTRA_UID, srr.id);
		intent.putExtra(Intent.EXTRA_STREAM, srr.body);
		intent.putExtra("baseurl", srr.baseurl);
		if(offlineResult) {
			// Cached articles sit in a folder named by article id inside the app's cache folder.
			File dataFile = new File(appCacheFolder, srr.id);
			if(dataFile.exists()) {
				File indexFile = new File(dataFile,"index.json");
				if(indexFile.exists()) {
					try {
						JSONObject index = (JSONObject)new JSONTokener(ArticleCacheUpdater.getFileContentsAsString(indexFile)).nextValue();
						JSONObject data = index.getJSONObject("data");
						intent.putExtra(Intent.EXTRA_STREAM, data.getString("content"));
						intent.putExtra("baseurl", data.getString("baseurl"));
					} catch(Exception ex) {
						// continue on
					}
				}
			}
		}
		intent.putExtra(CysatoHelpDeskArticleViewActivity.KEY_APPID, this.appId);
		this.getContext().startActivity(intent);
	}
	public void setSelectionListener(SelectionListener selectionListener) {
		this.mSelectionListener = selectionListener;
	}
	/**
	 * When the last row is visible, nothing is running and fewer rows are loaded than the total,
	 * fetches the next page under the displayed sequence number, so the handler accepts it as an
	 * update. Example: size 45, offset 40 gives limit 5; offset 20 gives limit 10.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if(((firstVisibleItem + visibleItemCount) == totalItemCount) && (adapter != null) && (adapter.currentResults != null) && !querying) {
			if(adapter.currentResults.offset < adapter.currentResults.size) {
				SearchRequest sr = new SearchRequest(adapter.currentResults.query, displaySequenceNumber);
				sr.offset = adapter.currentResults.offset;
				sr.limit = adapter.currentResults.size - adapter.currentResults.offset;
				if(sr.limit > 10) sr.limit = 10;
				requests.add(0,sr);
				startQuerying();
			}
		}
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}
	/**
	 * Loads the index page into a zero-sized WebView with JavaScript on and exposes a bridge named
	 * handler whose onSearch forwards to onSearchReceived; offline search is usable only after the
	 * page finishes loading.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	void setupOffline(File indexFile) {
		// indicate that offline is now available
		offlineAvailable = true;
		// setup our JS processor
		offlineSearch = new WebView(getContext());
		offlineSearch.getSettings().setJavaScriptEnabled(true);
		offlineSearch.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				onOfflineReady();
			}
		});
		// zero-sized, so it stays hidden
		RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(0, 0);
		rlp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rlp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		addView(offlineSearch, rlp2);
		Object bridge = new Object() {
			@JavascriptInterface
			public void onSearch(String s, String q, String j) {
				onSearchReceived(s,q,j);
			}
		};
		offlineSearch.addJavascriptInterface(bridge, "handler");
		offlineSearch.loadUrl(indexFile.toURI().toString());
	}
	void onOfflineReady() {
		offlineReady = true;
	}
	/**
	 * Called from the JavaScript bridge thread with the sequence number as text and results in the
	 * service's JSON shape, parsed as a first page. If parsing fails, the message is still posted
	 * without a result so the queue moves on.
	 */
	void onSearchReceived(String sequenceNumber,String query,String results) {
		Message m = Message.obtain();
		m.what = MSG_QUERY_NEW_RESULTS;
		m.arg1 = Integer.valueOf(sequenceNumber);
		try {
			processSearchResults(0,query,results,m);
			offlineResult = true;
		} catch(Exception x) {
		}
		msgHandler.sendMessageDelayed(m, 1);
	}
	void performOfflineSearch(int sequenceNumber, String q) {
		// The query is JSON-quoted so quotes and backslashes in it stay inside the script's string
		// literal.
		offlineSearch.loadUrl("javascript:sequenceSearch(\"" + sequenceNumber+ "\", "+ JSONObject.quote(q)+ ");");
	}
	/**
	 * Filled only by processSearchResults; header and snippet are HTML-parsed forms of title and
	 * body, used by the default row binding.
	 */
	public class SearchResultRow {
		String id,title,url,body,baseurl,plain;
		Spanned header,snippet;
		SearchResultRow() {}
		public String getId() { return id; }
		public String getTitle() { return title; }
		public String getURL() { return url; }
		public String getContent() { return body; }
		public String getBaseURL() { return baseurl; }
	}
	/**
	 * Return true to handle the selection yourself and keep the view from opening its article
	 * activity.
	 */
	public interface SelectionListener {
		public boolean onSelect(String id,String articleTitle,String articleURL,String articleBody);
	}
	public interface ErrorListener {
		public void onSearchRequestFailed();
	}
	public CysatoHelpDeskSearchView(Context context, AttributeSet attrs, int defStyle){
		super(context,attrs,defStyle);
		setup(attrs);
	}
	public CysatoHelpDeskSearchView(Context context,AttributeSet attrs){
		super(context,attrs);
		setup(attrs);
	}
	public CysatoHelpDeskSearchView(Context context) {
		super(context);
		setup(null);
	}
	/**
	 * The executor takes no new requests after this, though one already running finishes; queued
	 * handler messages of every kind are dropped.
	 */
	public void destroy() {
		exec.shutdown();
		msgHandler.removeMessages(MSG_QUERY);
		msgHandler.removeMessages(MSG_QUERY_NEW_RESULTS);
		msgHandler.removeMessages(MSG_QUERY_UPDATE_RESULTS);
		msgHandler.removeMessages(MSG_OFFLINE_SEARCH);
	}
}
