/*
 * Lists notifications fetched from a remote JSON endpoint. When creating its view, it loads the
 * user id, country and names from shared preferences into the static fields of X1, but only if the
 * "flag" key exists (written after SMS verification). It then builds the request URL from the id
 * and country. It resets the global notification list, binds an adapter to it and starts a Volley
 * request. The response handler appends parsed items to that list and refreshes the adapter.
 */
package caltavel.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import caltavel.results.AppController;
import caltavel.results.R;

import uv.app.config.CustomPD;
import uv.app.config.NotifAdapter;
import uv.app.config.NotifBean;
import uv.app.config.X1;

public class PromoListFrag extends Fragment {
    View view;
    /**
     * A single static instance is reused by newInstance, which replaces its arguments with a new
     * title on each call.
     */
    static PromoListFrag fragment;
    boolean flag = true;
    NotifAdapter adapter;
    ListView lv;
    WebView webView;
    Button btBack;
    Context mContext;
    CustomPD pd;
    String url = "http://results-api.example/apiservice/fetchnotifications.php";

    public static PromoListFrag newInstance(String title) {
        if (fragment == null) {
            fragment = new PromoListFrag();
        }
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance survives activity recreation, so mContext, captured here only once,
        // keeps pointing to the activity that first created it.
        setRetainInstance(true);
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_notification, null);
        lv = (ListView) view.findViewById(R.id.lvNotifcations);

        SharedPreferences sharedPref = getActivity().getSharedPreferences("LCONGNTER_PREF", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            // The profile is reloaded only when "flag" exists; otherwise X1 keeps whatever values
            // it already holds. The defaults shown are -1 for uid and "US" for country.
            if (sharedPref.contains("flag")) {
                X1.UID = sharedPref.getInt("uid", -1);
                X1.COUNTRY = sharedPref.getString(X1.KEY_COUNTRY, "US");
                X1.FNAME = sharedPref.getString(X1.KEY_FNAME, "");
                X1.LNAME = sharedPref.getString(X1.KEY_LNAME, "");
            }
        }
        // This replaces the initial value of url; for example, uid 7 and country "US" give
        // ...?uid=7&app=MegaMillion&country=US.
        url = "http://results-api.example/apiservice/fetchnotifications.php?uid=" + X1.UID + "&app=MegaMillion&country=" + X1.COUNTRY;
        Log.d("tag12", "url " + url);
        // A fresh list is created on every view creation, so earlier notifications are dropped
        // before the adapter is bound to it.
        X1.arrNotifications = new ArrayList<>();
        adapter = new NotifAdapter(mContext, X1.arrNotifications);
        lv.setAdapter(adapter);
        readNots(url);
        return view;
    }

    /**
     * The request goes to the shared Volley queue. Volley delivers its callbacks on the main
     * thread, which lets onResponse change the list and notify the adapter directly.
     */
    void readNots(String url) {
        JsonArrayRequest req = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("tag12", response.toString());
                        if (response.length() > 0) {
                            for (int i = 0; i < response.length(); i++) {
                                // A bad element is logged and skipped, so one item missing a field
                                // such as "banner" does not stop the others.
                                try {
                                    JSONObject jo = response.getJSONObject(i);
                                    NotifBean bean = new NotifBean();
                                    bean.setTitle(jo.getString("title"));
                                    bean.setMsg1(jo.getString("msg1"));
                                    bean.setMsg2(jo.getString("msg2"));
                                    bean.setLink(jo.getString("link"));
                                    bean.setDate(jo.getString("date"));
                                    bean.setIsBan(jo.getString("banner"));
                                    X1.arrNotifications.add(bean);
                                } catch (JSONException e) {
                                    Log.e("tag12", "JSON Parsing error: " + e.getMessage());
                                }
                            }
                        }
                        // This runs even for an empty array, so the list simply stays empty.
                        adapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or server error the failure is only logged, and the list remains
                // empty.
                Log.e("tag12", "Server Error: " + error.getMessage());
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(req);
    }
}
