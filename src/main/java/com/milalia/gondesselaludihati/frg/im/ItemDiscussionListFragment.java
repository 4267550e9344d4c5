/*
 * Shows the discussion thread of one item and lets a logged-in user open the add screen.
 * onCreateView reads the item id from the intent and sets the title and the add button. It then
 * POSTs the token, language and id. A success reply is parsed into Discussion models, which are
 * either bound to a DiscussionAdapter or swapped for the empty-state text. Coming back from
 * ItemDiscussionAddActivity with RESULT_OK runs the same fetch again, so a new comment shows
 * without a manual refresh. A reply whose discussion node is null closes the hosting activity with
 * RESULT_OK instead.
 */
package com.milalia.gondesselaludihati.frg.im;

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
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.item.ItemDiscussionAddActivity;
import com.milalia.gondesselaludihati.adpt.itm.DiscussionAdapter;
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

public class ItemDiscussionListFragment extends Fragment {
    // Log Tag
    private static final String TAG = ItemDiscussionListFragment.class.getSimpleName();

    // JSON Nodes
    private static final String TAG_ITEM_DISCUSSION = "item_discussion";
    /**
     * Request key for the item id, plus the two nested reply keys: discussion holds the object and
     * discussions holds its array.
     */
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_DISCUSSION = "discussion";
    private static final String TAG_DISCUSSIONS = "discussions";

    private View rootView;
    private ViewHolder viewHolder; // view lookup cache
    private PrefManager prefManager;
    /**
     * Holds only the latest fetch, so onStop cancels that one.
     */
    private StringRequest strReq;

    /**
     * Item id from the intent. It is posted with every fetch and passed on to the add screen and
     * to the adapter.
     */
    private String view_uid;

    /**
     * Each successful fetch replaces the whole list. It stays null until the first reply that has
     * a discussion node.
     */
    private ArrayList<Discussion> discussions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_itm_dsc, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // get data from previous activity
        view_uid = getActivity().getIntent().getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID);

        init();
        // The fetch starts after init, so the title, listeners and prefManager are in place before
        // any reply arrives.
        getDiscussion();

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a return from the add screen with RESULT_OK reloads. A back press gives
        // RESULT_CANCELED and leaves the list as it is.
        if ((requestCode == Utility.REQUEST_ITEM_DISCUSSION_ADD) && (resultCode == Activity.RESULT_OK)) {
            // load item discussion again if add discussion has been successful
            getDiscussion();
        }
    }

    private void init() {
        // preference manager
        prefManager = new PrefManager(getActivity());

        // set title text
        viewHolder.toolbarText.setText(getString(R.string.item_discussion_title));

        // add discussion
        viewHolder.addFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login is checked here before the add screen opens. When logged out, only a toast
                // appears.
                if (prefManager.isLoggedIn()) {
                    Intent i = new Intent(getContext(), ItemDiscussionAddActivity.class);
                    // The add screen reads the item id from this same extra key.
                    i.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, view_uid);
                    // Calling startActivityForResult on the fragment, not the activity, sends the
                    // result to this fragment's onActivityResult.
                    startActivityForResult(i, Utility.REQUEST_ITEM_DISCUSSION_ADD);
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The FAB's tint follows the theme color.
        Utility.changeBackgroundTintColor(getContext(), viewHolder.addFab);

        // show appropriate icon based on theme
        if (prefManager.getLayoutColorIcon()) {
            // The black plus icon is set only when getLayoutColorIcon is true; otherwise the
            // layout's own icon stays.
            viewHolder.addFab.setImageResource(R.drawable.plus_black);
        }
    }

    private void getDiscussion() {
        if (Utility.isOnline(getActivity())) {
            // preference manager
            prefManager = new PrefManager(getActivity());

            getDiscussionOnline();
        } else {
            // When offline, no request is made and the list keeps whatever it showed before.
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Function to load discussion from server
     */
    private void getDiscussionOnline() {
        /** Creating a volley request */
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ITEM_DISCUSSION, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_ITEM_DISCUSSION, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                    /** Checking for error node in json */
                    if (!error) {
                        // A missing or null discussion node means there is nothing to show, so the
                        // activity returns RESULT_OK and closes.
                        if (!jObj.isNull(TAG_DISCUSSION)) {
                            // parse JSON
                            JSONObject discussion = jObj.getJSONObject(TAG_DISCUSSION);

                            // The size of the list built here decides, in loadItemDiscussion,
                            // whether the list or the empty text is shown.
                            discussions = Discussion.fromItemDiscussion(discussion.getJSONArray(TAG_DISCUSSIONS));

                            loadItemDiscussion();
                        } else { // set result and finish activity
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_ITEM_DISCUSSION, Utility.TAG_LOG_ERROR, errorMsg));
                        // Server error messages are both logged and shown to the user.
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A reply that isn't valid JSON is only printed, and the views keep their
                    // previous state.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged; no toast is shown.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_ITEM_DISCUSSION, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to url
                Map<String, String> params = new HashMap<>();
                // Token and language come from preferences at the moment Volley builds the body.
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_VIEW_UID, view_uid);

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_ITEM_DISCUSSION);
    }

    private void loadItemDiscussion() {
        // An empty result hides the list and shows no_discussion_text. Otherwise a new adapter
        // replaces the old one on each reload.
        if (discussions.size() > 0) {
            // adapter
            viewHolder.discussionList.setVisibility(View.VISIBLE);
            viewHolder.noDiscussionText.setVisibility(View.GONE);
            // view_uid is handed to the adapter along with the models, each row drawn from the
            // liid layout.
            viewHolder.discussionList.setAdapter(new DiscussionAdapter(getContext(), R.layout.liid, discussions, view_uid));
        } else {
            viewHolder.discussionList.setVisibility(View.GONE);
            viewHolder.noDiscussionText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        // cancel request when stop
        if (strReq != null) {
            // Volley delivers nothing for a cancelled request, so no views are touched after the
            // stop. Nothing here restarts the fetch on return.
            strReq.cancel();
        }

        super.onStop();
    }

    // View lookup cache
    public static class ViewHolder {
        public final TextView toolbarText, noDiscussionText;
        public final ListView discussionList;
        public final FloatingActionButton addFab;

        public ViewHolder(View view, Activity activity) {
            // The toolbar title lives in the activity layout; the other views are in the inflated
            // fragment layout.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            noDiscussionText = view.findViewById(R.id.no_discussion_text);
            discussionList = view.findViewById(R.id.discussion_list);
            addFab = view.findViewById(R.id.add_discussion_fab);
        }
    }
}
