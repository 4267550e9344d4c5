/*
 * Lists the logged-in user's discussions, fetched by a POST request, and keeps the list's scroll
 * position when the fragment is recreated. onCreateView restores any saved first-visible row, then
 * calls viewDiscussion, which sends the request only when online and logged in. The response's
 * "discussion" array fills an adapter that is also given this fragment, or shows the empty-state
 * text. The list then scrolls back to the saved row. A result for
 * REQUEST_ACCOUNT_VIEW_ORDER_DISCUSSION triggers a reload, and onStop cancels the pending request.
 */
package com.milalia.gondesselaludihati.frg.at;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.adpt.cta.AccountDiscussionAdapter;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Discussion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountDiscussionFragment extends Fragment {
    private final static String TAG = AccountDiscussionFragment.class.getSimpleName();
    /**
     * Key of the response's array of discussion entries.
     */
    private static final String TAG_DISCUSSION = "discussion";

    private static final String TAG_VIEW_ACCOUNT_DISCUSSION = "view_account_discussion";

    /**
     * Bundle key for the index of the list's first visible row.
     */
    private static final String SCROLL_POSITION = "SCROLL_POSITION";

    private View rootView;
    private ViewHolder viewHolder;

    private PrefManager prefManager;
    /**
     * Latest request, cancelled in onStop; null if no request has been sent yet.
     */
    private StringRequest strReq;

    private ArrayList<Discussion> discussions;
    /**
     * Row to scroll back to after loading; 0 means the list is left at the top.
     */
    private int listPosition;

    public static AccountDiscussionFragment newInstance() {
        return new AccountDiscussionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_account_discussion, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        init();

        // Read before the fetch so loadDiscussions can use it; getInt gives 0 when the key is
        // absent.
        if (savedInstanceState != null) {
            listPosition = savedInstanceState.getInt(SCROLL_POSITION);
        }

        viewDiscussion();

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            if (viewHolder != null && viewHolder.listDiscussion != null) {
                // If row 12 is at the top when state is saved, 12 is stored and setSelection(12)
                // runs after the next load.
                outState.putInt(SCROLL_POSITION, viewHolder.listDiscussion.getFirstVisiblePosition());
                // Also kept in the field, so a reload in the same instance, such as after
                // onActivityResult, returns to the same row.
                listPosition = viewHolder.listDiscussion.getFirstVisiblePosition();
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Rereads the value saved in onCreateView; the list is filled only later, in the
        // asynchronous response, so either read is in place before it is needed.
        if (savedInstanceState != null) {
            listPosition = savedInstanceState.getInt(SCROLL_POSITION);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code triggers the reload, including a cancelled result, as long as the
        // request code matches.
        if (requestCode == Utility.REQUEST_ACCOUNT_VIEW_ORDER_DISCUSSION) {
            viewDiscussion();
        }
    }

    private void init() {
        prefManager = new PrefManager(getActivity());
    }

    private void viewDiscussion() {
        if (Utility.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());
            // When online but logged out, nothing happens and no message is shown, unlike the
            // offline case.
            if (prefManager.isLoggedIn()) {
                viewDiscussionOnline();
            }
        } else {
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewDiscussionOnline() {
        // Stays invisible if the response fails, cannot be parsed or lacks "discussion".
        viewHolder.listDiscussion.setVisibility(View.INVISIBLE);

        strReq = new StringRequest(Request.Method.POST, Utility.URL_ACCOUNT_DISCUSSION_VIEW,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_DISCUSSION, Utility.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jObj = new JSONObject(response);
                            // A missing or non-boolean "error" throws JSONException, and the catch
                            // skips all UI updates.
                            boolean error = jObj.getBoolean(Utility.TAG_ERROR);
                            if (!error) {
                                if (!jObj.isNull(TAG_DISCUSSION)) {
                                    discussions = Discussion.fromAccountDiscussion(
                                            jObj.getJSONArray(TAG_DISCUSSION));
                                    loadDiscussions();
                                }
                            } else {
                                String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_DISCUSSION, Utility.TAG_LOG_ERROR, errorMsg));
                                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_DISCUSSION, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ACCOUNT_DISCUSSION);
    }

    @Override
    public void onStop() {
        // Cancelling keeps Volley from delivering the response to views of a stopped fragment.
        if (strReq != null) {
            strReq.cancel();
        }

        super.onStop();
    }

    private void loadDiscussions() {
        // A null list or an empty one shows the empty-state text instead of the list.
        if (discussions != null && discussions.size() > 0) {
            viewHolder.listDiscussion.setVisibility(View.VISIBLE);
            viewHolder.noDiscussionView.setVisibility(View.GONE);

            AccountDiscussionAdapter accountDiscussionAdapter = new AccountDiscussionAdapter(getActivity(),
                    R.layout.list_account_discussion, discussions, this);
            viewHolder.listDiscussion.setAdapter(accountDiscussionAdapter);

            if (listPosition != 0) {
                // Posting defers the jump until the list has handled its new adapter; setSelection
                // called right away could be applied before layout.
                viewHolder.listDiscussion.post(new Runnable() {
                    @Override
                    public void run() {
                        viewHolder.listDiscussion.setSelection(listPosition);
                    }
                });
            }

            viewHolder.listDiscussion.setVisibility(View.VISIBLE);
        } else {
            viewHolder.listDiscussion.setVisibility(View.GONE);
            viewHolder.noDiscussionView.setVisibility(View.VISIBLE);
        }
    }

    public static class ViewHolder {
        public final TextView toolbarText;
        public final ListView listDiscussion;
        public final TextView noDiscussionView;

        public ViewHolder(View view, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            listDiscussion = view.findViewById(R.id.discussion_list);
            noDiscussionView = view.findViewById(R.id.no_discussion);
        }
    }
}
