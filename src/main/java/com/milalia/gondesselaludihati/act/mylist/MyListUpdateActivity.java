/*
 * Edits an existing list entry. It posts the component and entry ids from the intent, builds an
 * Item from the response's "list" object, and only then attaches a MyListFormFragment. getItem()
 * returns null until that response has been parsed, and getState() returns 1 to mark the update
 * case. The request is cancelled in onStop and sent again in onStart if it was cancelled before
 * any response and no Item exists.
 */
package com.milalia.gondesselaludihati.act.mylist;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.frg.mylist.MyListFormFragment;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Item;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyListUpdateActivity extends MyListActivity {
    private static final String TAG = MyListUpdateActivity.class.getSimpleName();
    private static final String TAG_VIEW_MY_LIST = "view_my_list";

    private static final String TAG_LIST = "list";
    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    private static final String TAG_VIEW_UID = "view_uid";

    private PrefManager prefManager;
    private StringRequest strReq;
    private Item item;
    /**
     * Both ids come from the intent and are used twice: as request parameters and copied onto the
     * parsed Item.
     */
    private String component_view_uid, view_uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView((new PrefManager(this)).getLayoutColorIcon() ? R.layout.act_def_black : R.layout.act_def);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(null);
            Utility.changeBackgroundColor(this, toolbar);
            Utility.changeTextColorFont(this, (TextView) toolbar.findViewById(R.id.toolbar_title));
        }

        // get component id & list id from the intent
        Intent intent = getIntent();
        component_view_uid = intent.getStringExtra(Utility.EXTRA_SELECTED_COMPONENT_ID);
        view_uid = intent.getStringExtra(Utility.EXTRA_SELECTED_LIST_ID);

        // The fetch runs only on first creation; on recreation no request is sent from here.
        if (savedInstanceState == null) {
            viewList();
        }
    }

    @Override
    public Item getItem(){
        return item;
    }

    @Override
    public int getState(){
        return 1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // app icon in action bar clicked; go back
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void viewList(){
        if(Utility.isOnline(this)) {
            // prefManager is created only here, and getParams reads it, so the request must be
            // started through viewList.
            prefManager = new PrefManager(this);
            viewListOnline();
        } else {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewListOnline(){
        // Request a string response from the provided URL.
        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_PARTNER_VIEW,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST, Utility.TAG_LOG_RESPONSE, response));
                        try {
                            JSONObject jObj = new JSONObject(response);
                            // Success is signalled by the error flag being false, unlike the
                            // success flag checked by the search screen.
                            if(!jObj.getBoolean(Utility.TAG_ERROR)){
                                // A null list object leaves the screen empty, with no message.
                                if(!jObj.isNull(TAG_LIST)){
                                    JSONObject data = jObj.getJSONObject(TAG_LIST);
                                    item = new Item(data, 2);
                                    // The intent's ids are set after construction, so they
                                    // override whatever the constructor took from the response.
                                    item.component_view_uid = component_view_uid;
                                    item.view_uid = view_uid;

                                    // The fragment is created only after item is set, so getItem()
                                    // already returns the parsed entry when the fragment starts.
                                    MyListFormFragment fragment = new MyListFormFragment();
                                    getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
                                }
                            } else {
                                // When the error flag is true, the server's message is logged and
                                // shown briefly.
                                String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST, Utility.TAG_LOG_ERROR, errorMsg));
                                Toast.makeText(MyListUpdateActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            // Malformed JSON or a missing key is only printed, and no form is
                            // shown.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged, and the user gets no message.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String,String> getParams(){
                // Sent as the POST form body, built when Volley sends the request: user token,
                // language, both ids and this app's id.
                Map<String,String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_COMPONENT_VIEW_UID, component_view_uid);
                params.put(TAG_VIEW_UID, view_uid);
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }
        };
        // Add the request to the RequestQueue.
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_MY_LIST);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Resends only when onStop cancelled the request, no response was delivered, and item is
        // still null, as when the user leaves during loading and comes back.
        if(strReq != null && strReq.isCanceled() && !strReq.hasHadResponseDelivered() && item == null)
            viewList();
    }

    @Override
    public void onStop() {

        // Cancelling stops Volley from delivering the response into a stopped activity, and it
        // leaves the isCanceled state that onStart checks.
        if(strReq != null)
            strReq.cancel();

        super.onStop();
    }
}
