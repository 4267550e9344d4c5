/*
 * Loads the user's referral accounts with an authenticated GET and shows them in a RecyclerView
 * that a SearchView filters as the user types. The full response is kept in accounts. Each query
 * change binds a new adapter holding either that whole list or its name and username matches, with
 * no further network call. isFirst limits the initial load to the first view creation of this
 * instance. onStop cancels the pending request, and onStart reloads only when that request was
 * cancelled before any list arrived.
 */
package com.milalia.gondesselaludihati.frg.at;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.adpt.at.AccountReferralListAdapter;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Account;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountReferralListFragment extends Fragment {

    // Tag
    private static final String TAG_LOAD_LIST_REFERRAL = "load_list_referral";

    //Tag
    private static final String TAG = AccountReferralListFragment.class.getSimpleName();

    // View Holder
    private ViewHolder viewHolder;

    // ArrayList
    private ArrayList<Account> accounts;
    private AccountReferralListAdapter adapter;

    // Boolean
    private Boolean isFirst = true;

    // String
    private String query;

    // Instance Variable
    private View rootView;

    // Volley
    private StringRequest strReq;

    /**
     * Set only when an online load starts; getHeaders depends on it being non-null.
     */
    private PrefManager prefManager;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_account_referral_list, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        init();

        // Runs after init, so the search listener is already attached before the list request is
        // queued.
        if (isFirst) {
            isFirst = false;
            loadListReferral();
        }


        return rootView;
    }

    public static class ViewHolder {
        public final TextView toolbarText;
        public final LinearLayout searchLayout;
        public final RecyclerView listContent;
        public final SearchView searchView;

        public ViewHolder(View rootView, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            searchLayout = rootView.findViewById(R.id.search);
            listContent = rootView.findViewById(R.id.list_content);
            searchView = rootView.findViewById(R.id.search_view);
        }
    }

    private void loadListReferral() {
        if (Utility.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());
            loadListReferralOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void loadListReferralOnline() {
        strReq = new StringRequest(Request.Method.GET, Utility.URL_LIST_REFERRAL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_LOAD_LIST_REFERRAL, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject rootObj = new JSONObject(response);

                    boolean success = rootObj.getBoolean(Utility.TAG_SUCCESS);
                    if (success) {
                        // Null data or success == false leaves the list unbound, with nothing
                        // shown or logged.
                        if (!rootObj.isNull(Utility.TAG_DATA)) {
                            JSONArray listJSON = rootObj.getJSONArray(Utility.TAG_DATA);
                            // Kept as the unfiltered source for every later search.
                            accounts = Account.fromJsonListReferral(listJSON);
                            adapter = new AccountReferralListAdapter(getContext(), accounts, AccountReferralListFragment.this);
                            viewHolder.listContent.setAdapter(adapter);
                            viewHolder.listContent.setLayoutManager(new LinearLayoutManager(getContext()));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // getMessage may be null, and String.format then prints the word "null".
                Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_LIST_REFERRAL, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }
        };

        // Add request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_LOAD_LIST_REFERRAL);
    }

    /**
     * Does nothing until accounts is loaded. An empty or null query rebinds the full list.
     */
    private void loadSearchListReferral() {
        ArrayList<Account> accounts = this.accounts;
        ArrayList<Account> list = accounts;
        if (query != null && query.length() > 0) {
            list = searchUser(accounts);
        }
        if (accounts != null) {
            viewHolder.listContent.setAdapter(new AccountReferralListAdapter(getContext(), list, AccountReferralListFragment.this));
        }
    }

    /**
     * Returns a new list, empty when the source is null or empty, so a search with no matches
     * shows an empty list.
     */
    private ArrayList<Account> searchUser(ArrayList<Account> lists) {
        ArrayList<Account> matches = new ArrayList<>();
        if (lists != null && lists.size() > 0) {
            for (Account account : lists) {
                // && binds tighter than ||, so a match on either non-null field counts. Both sides
                // are lowercased: query "OR" matches username "order01".
                if (account.name != null && account.name.toLowerCase().contains(query.toLowerCase())
                        || account.username != null && account.username.toLowerCase().contains(query.toLowerCase())) {
                    matches.add(account);
                }
            }
        }
        return matches;
    }

    private void init() {
        viewHolder.toolbarText.setText(getString(R.string.referral_list_title));

        // Search View
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = viewHolder.searchView;
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        // Together with the next two lines, the field is shown expanded but unfocused, so the
        // keyboard does not open when the screen appears.
        searchView.setFocusable(false);
        searchView.setIconifiedByDefault(false);
        searchView.clearFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves the submit to SearchView's default handling; filtering
                // already happened as the user typed.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke refilters and creates a new adapter from the stored list.
                query = newText;
                loadSearchListReferral();
                return false;
            }
        });

        // View
        Utility.changeBackgroundColor(getContext(), viewHolder.searchLayout);
    }

    @Override
    public void onStart() {
        super.onStart();
        // This covers the case where onStop cancelled the request before its response arrived. If
        // the first load was skipped offline, strReq is null and no retry happens here.
        if (strReq != null && strReq.isCanceled() && accounts == null) {
            loadListReferral();
        }
    }

    @Override
    public void onStop() {
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restores the flag so a later first onCreateView of this instance loads again.
        isFirst = true;
    }
}
