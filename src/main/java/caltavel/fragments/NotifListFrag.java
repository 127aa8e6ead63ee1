/*
 * Lists notifications for the stored user in a ListView. When the view is created, user fields
 * saved in SharedPreferences are copied into X1's statics, and a GET URL is built from uid and
 * country. A Volley JsonArrayRequest for that URL is then queued through AppController. The
 * response listener turns each JSON object into a NotifBean, appends it to the list behind the
 * adapter and tells the adapter to redraw; errors are only logged.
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

import uv.app.config.DBHelper;
import uv.app.config.LotterNotifAdapter;
import uv.app.config.NotifBean;
import uv.app.config.X1;

public class NotifListFrag extends Fragment {

    View view;
    Context mContext;
    /**
     * Static instance reused by newInstance.
     */
    static NotifListFrag fragment;
    ListView lvResults;
    LotterNotifAdapter adapter;
    ArrayList<NotifBean> notifications;
    String url = "";
    DBHelper dbHelper;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.notifresult_frag,null);
        mContext = getActivity();
        registerViews(view);
        return view;
    }

    void registerViews (View view){
        lvResults = (ListView) view.findViewById(R.id.lvNotifResult);
        mContext = getActivity();
        // A fresh empty list is made each time the view is created; the response listener appends
        // to it and then calls notifyDataSetChanged on the adapter built from it.
        notifications = new ArrayList<>();
        if (notifications != null){
            adapter =  new LotterNotifAdapter(mContext,notifications);
            lvResults.setAdapter(adapter);
        }
        SharedPreferences sharedPref = getActivity().getSharedPreferences("LCONGNTER_PREF",0);
        // The X1 user fields are overwritten only when the "flag" key was saved; otherwise
        // whatever X1 already holds is used. A missing uid defaults to -1 and a missing country to
        // US.
        if (sharedPref != null && sharedPref.contains("flag")) {
            X1.UID = sharedPref.getInt("uid",-1);
            X1.COUNTRY = sharedPref.getString(X1.KEY_COUNTRY,"US");
            X1.FNAME = sharedPref.getString(X1.KEY_FNAME,"");
            X1.LNAME = sharedPref.getString(X1.KEY_LNAME,"");
        }

        // Built from the X1 values just loaded, so it follows the saved preferences when they
        // exist.
        url = "http://lotto-api.example/apiservice/fetchlotternotif.php?uid=" + X1.UID + "&app=MegaMillion&country=" + X1.COUNTRY;
        Log.d("tag12","URL " + url);
        readNots(url);
    }

    /**
     * After the first call, every call returns the same instance and gives it arguments with a
     * fixed title.
     */
    public static NotifListFrag newInstance(String title){
        if (fragment == null){
            fragment = new NotifListFrag();
        }
        Bundle b = new Bundle();
        b.putString("title","Notifications");
        fragment.setArguments(b);
        return fragment;
    }

    void readNots(String url) {
        JsonArrayRequest req = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("tag12", response.toString());
                        // An empty array adds nothing, but the adapter is still notified below.
                        if (response.length() > 0){
                        for (int i = 0; i < response.length(); i++) {
                            // A bad or missing field throws JSONException and skips only that
                            // item; the items before and after it are still added.
                            try {
                                JSONObject jo = response.getJSONObject(i);
                                NotifBean bean = new NotifBean();
                                bean.setTitle(jo.getString("title"));
                                bean.setMsg1( jo.getString("msg1") );
                                bean.setMsg2( jo.getString("msg2") );
                                bean.setLink( jo.getString("link") );
                                bean.setDate( jo.getString("date") );
                                bean.setCompany(jo.getString("lottername"));
                                bean.setIsBan( jo.getString("banner") );
                                notifications.add(bean);
                            } catch (JSONException e) {
                                Log.e("tag12", "JSON Parsing error: " + e.getMessage());
                            }
                        }
                        }
                        // Volley delivers this listener on the main thread, so the adapter can be
                        // notified here.
                        adapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("tag12", "Server Error: " + error.getMessage());
            }
        });
        // The shared queue sends the request asynchronously, so readNots returns before any data
        // arrives.
        AppController.getInstance().addToRequestQueue(req);
    }
}
