/*
 * Shows search results for a query and optional comma-separated labels passed in by intent. On
 * first creation it fetches the app configuration from the server. It then builds a label list
 * from the configured defaults merged with the incoming labels, and only after that adds a
 * SearchFragment to the container; on re-creation it reuses the fragment that the manager
 * restored. The toolbar SearchView and new ACTION_SEARCH intents both lead to the fragment
 * reloading. getQuery and getLabel return the current search text and the selected label names
 * joined by commas.
 */
package com.milalia.gondesselaludihati.act.ap;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.adpt.app.SearchLabelAdapter;
import com.milalia.gondesselaludihati.act.main.SearchLabelActivity;
import com.milalia.gondesselaludihati.frg.app.SearchFragment;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.App;
import com.milalia.gondesselaludihati.model.Label;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchAct extends SearchLabelActivity {
    private static final String TAG = SearchAct.class.getSimpleName();
    private static final String TAG_VIEW_APP = "view_app";
    private PrefManager prefManager;
    private StringRequest strReq;
    private ArrayList<Label> labelArr;
    private App app;
    private SearchFragment searchFragment;
    /**
     * Both start from the launch intent; query is later overwritten by getQuery and by
     * ACTION_SEARCH intents.
     */
    public String query, label;
    private SearchView searchView;
    private RecyclerView labelList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Utility.getColorByPref(this));
        setSupportActionBar(toolbar);

        labelArr = new ArrayList<>();

        prefManager = new PrefManager(this);

        // Only a fresh start reads the extras and calls the server; after re-creation the fragment
        // manager has already restored the fragment, so it is only looked up.
        if(savedInstanceState == null) {
            // get search query from search
            Intent intent = getIntent();
            query       = intent.getStringExtra(Utility.EXTRA_SEARCH_QUERY);
            label       = intent.getStringExtra(Utility.EXTRA_SEARCH_LABEL);
            labelList   = findViewById(R.id.label_list);

            viewApp();
        } else {
            searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }

        if (getSupportActionBar() != null) {
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            searchView = findViewById(R.id.main_toolbar_search);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            // Pre-fills the box with the incoming query without submitting it.
            if (query != null)
                searchView.setQuery(query, false);
            // Focus is cleared so the field does not start out focused.
            searchView.setFocusable(false);
            searchView.setIconifiedByDefault(false);
            searchView.clearFocus();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    search();
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    // Emptying the field reloads results without waiting for a submit; other edits
                    // do nothing here.
                    if(s == null || s.length() == 0)
                        search();
                    return false;
                }
            });
        }
    }

    @Override
    public void search() {
        if (searchFragment != null)
            searchFragment.loadSearchProduct();
    }

    /**
     * When offline, only a toast is shown and no request or fragment is created.
     */
    private void viewApp(){
        if(Utility.isOnline(this))
            viewAppOnline();
        else
            Toast.makeText(this, R.string.no_connection_text, Toast.LENGTH_LONG).show();
    }

    /**
     * GETs the app view for this app's uid, sending the bearer token and language headers defined
     * below.
     */
    private void viewAppOnline(){
        // Request a string response from the provided URL.
        strReq = new StringRequest(Request.Method.GET,
                String.format("%s/%s", Utility.URL_APP_APP_VIEW, getString(R.string.app_view_uid)),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_APP, Utility.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jObj = new JSONObject(response);
                            // A true success flag with non-null data is the only path that adds
                            // the SearchFragment; a false flag shows the server message, and null
                            // data leaves the screen without results.
                            if(jObj.getBoolean(Utility.TAG_SUCCESS)){
                                if(!jObj.isNull(Utility.TAG_DATA)){
                                    JSONObject data = jObj.getJSONObject(Utility.TAG_DATA);
                                    app = new App(data, App.FROM_APP_VIEW);

                                    // The label list stays hidden unless the app enables labels
                                    // and at least one label results.
                                    labelList.setVisibility(View.GONE);
                                    if(app.use_label_flag == 1){
                                        // Default labels are trimmed, lower-cased and start
                                        // unselected with status 0.
                                        labelArr = new ArrayList<>();
                                        if(app.label_default != null)
                                            for (String l : app.label_default.split(",")) {
                                                labelArr.add(new Label(l.trim().toLowerCase(), 0));
                                            }

                                        // Each incoming label that matches a default marks that
                                        // default selected; exist stays true when nothing matched,
                                        // and the label is then appended as given with status 1.
                                        // For example, defaults "Red, Blue" with extras
                                        // "blue,green" give red(0), blue(1), green(1).
                                        if(label != null && label.length() > 0)
                                            for (String l : label.split(",")) {
                                                boolean exist = true;
                                                for (Label la : labelArr) {
                                                    if (la.name.equals(l.trim().toLowerCase())) {
                                                        la.status = 1;
                                                        exist = false;
                                                    }
                                                }
                                                if (exist)
                                                    labelArr.add(new Label(l, 1));
                                            }

                                        if(labelArr.size() > 0) {
                                            labelList.setVisibility(View.VISIBLE);
                                            SearchLabelAdapter mAdapter = new SearchLabelAdapter(labelArr);
                                            labelList.setAdapter(mAdapter);
                                        }
                                    }

                                    // Added only after the labels are set up, so they are in place
                                    // before the fragment exists.
                                    searchFragment = SearchFragment.newInstance();
                                    getSupportFragmentManager().beginTransaction().add(R.id.container, searchFragment).commit();
                                }
                            } else {
                                String errorMsg = jObj.getString(Utility.TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_APP, Utility.TAG_LOG_ERROR, errorMsg));
                                Toast.makeText(SearchAct.this, errorMsg, Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {
                            // Malformed JSON is only printed, and no fragment is added in that
                            // case.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only an error that carries a response body is logged; errors without a network
                // response are dropped silently.
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    String jsonError = new String(error.networkResponse.data);
                    Log.i(TAG, jsonError);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                params.put("Accept-Language", prefManager.getLanguage());

                return params;
            }
        };
        // Add the request to the RequestQueue.
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_APP);
    }

    /**
     * Reads the live SearchView text and caches it in query, so later reads of the field see the
     * same value.
     */
    public String getQuery(){
        query = searchView.getQuery().toString();
        return query;
    }

    /**
     * Joins the names of labels with status 1 using commas, then strips the leading comma: a, b, c
     * with a and c selected give ",a,c" and then "a,c", while no selection gives an empty string.
     */
    public String getLabel(){
        String tag = "";
        for (Label l : labelArr) {
            if(l.status == 1)
                tag += "," + l.name;
        }
        return tag.length() > 1 ? tag.substring(1) : tag;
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

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Other actions are ignored; a search action updates the box and reloads results if the
        // fragment exists.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            searchView.setQuery(query, false);
            if (searchFragment != null)
                searchFragment.loadSearchProduct();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Retries after onStop cancelled the request while no fragment existed yet, which also
        // covers a fetch that ended in an error or without data.
        if(strReq != null && strReq.isCanceled() && searchFragment == null)
            viewApp();
    }

    @Override
    public void onStop() {

        // Cancelling keeps a late response from touching views after the screen stops; onStart
        // decides whether to fetch again.
        if(strReq != null)
            strReq.cancel();

        super.onStop();
    }
}
