/*
 * Shows the replies under one discussion thread and lets a logged-in user open a screen to add a
 * reply. onCreateView reads the item and discussion identifiers from the activity intent, wires
 * the add button in init, then fetches replies through getDiscussion. getDiscussion checks
 * connectivity before getDiscussionOnline queues a Volley POST. A successful response is parsed
 * into the discussions list, and loadItemDiscussion either fills the ListView or shows the
 * empty-state text; a null discussion object instead closes the activity with RESULT_OK. When the
 * add screen returns RESULT_OK for the matching request code, onActivityResult fetches again, and
 * onStop cancels the latest outstanding request.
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
import com.milalia.gondesselaludihati.act.item.ItemDiscussionChildAddActivity;
import com.milalia.gondesselaludihati.adpt.itm.DiscussionCommentAdapter;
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

public class ItemDiscussionFragment extends Fragment {

    private static final String TAG = ItemDiscussionFragment.class.getSimpleName();
    private static final String TAG_ITEM_DISCUSSION = "item_discussion";

    /**
     * View_uid and discussion_view_uid are request field names; discussion and discussions are
     * keys read from the JSON response.
     */
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_DISCUSSION = "discussion";
    private static final String TAG_DISCUSSION_VIEW_UID = "discussion_view_uid";
    private static final String TAG_DISCUSSIONS = "discussions";

    private String view_uid;
    private String discussion_view_uid;
    /**
     * Stays null until the first successful response, and is replaced entirely on each reload
     * rather than appended to.
     */
    private ArrayList<Discussion> discussions;

    private View rootView;
    private ViewHolder viewHolder;
    private PrefManager prefManager;
    /**
     * Only the most recently queued request is held, so that is the one onStop cancels.
     */
    private StringRequest strReq;

    public ItemDiscussionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_disc_cid, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        Intent i = getActivity().getIntent();
        view_uid = i.getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID);
        discussion_view_uid = i.getStringExtra(Utility.EXTRA_SELECTED_DISCSUSSION_VIEW_ID);

        // init runs first so the listeners and toolbar are set up before the first fetch starts.
        init();
        getDiscussion();

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both checks must pass: a result for any other request code, or a cancelled add screen,
        // leaves the current list as it is.
        if (requestCode == Utility.REQUEST_ITEM_DISCUSSION_CHILD_ADD
                && resultCode == Activity.RESULT_OK) {
            getDiscussion();
        }
    }

    private void init() {
        prefManager = new PrefManager(getActivity());

        viewHolder.toolbarText.setText(getString(R.string.item_discussion_child_title));

        viewHolder.addFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A user who is not logged in gets a toast and no navigation happens.
                if (prefManager.isLoggedIn()) {
                    Intent intent = new Intent(getContext(), ItemDiscussionChildAddActivity.class);
                    // The same two identifiers are forwarded so the add screen posts its reply to
                    // this same thread.
                    intent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, view_uid);
                    intent.putExtra(Utility.EXTRA_SELECTED_DISCSUSSION_VIEW_ID, discussion_view_uid);
                    // The fragment's own startActivityForResult is used so the result is delivered
                    // to this fragment's onActivityResult.
                    startActivityForResult(intent, Utility.REQUEST_ITEM_DISCUSSION_CHILD_ADD);
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        Utility.changeBackgroundTintColor(getContext(), viewHolder.addFab);
        // When the stored icon preference is true, the icon is swapped to the black plus;
        // otherwise the layout's own icon stays.
        if (prefManager.getLayoutColorIcon()) {
            viewHolder.addFab.setImageResource(R.drawable.plus_black);
        }
    }

    private void getDiscussion() {
        if (Utility.isOnline(getActivity())) {
            // PrefManager is created again on every online fetch, so getParams reads the token and
            // language through this new instance.
            prefManager = new PrefManager(getActivity());
            getDiscussionOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void getDiscussionOnline() {
        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_ITEM_DISCUSSION_CHILD, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_ITEM_DISCUSSION, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                    if (!error) {
                        // isNull is true both when the key is missing and when it holds JSON null,
                        // and either case takes the closing branch below.
                        if (!jObj.isNull(TAG_DISCUSSION)) {
                            JSONObject itemDiscussion = jObj.getJSONObject(TAG_DISCUSSION);
                            // getJSONArray throws if the discussions key is absent; the catch
                            // below only prints the error, so the list shown before stays on
                            // screen.
                            discussions = Discussion.fromItemDiscussion(itemDiscussion.getJSONArray(TAG_DISCUSSIONS));
                            loadItemDiscussion();
                        } else {
                            // A response without a discussion object closes this screen and
                            // reports RESULT_OK to the activity that opened it.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_ITEM_DISCUSSION, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_ITEM_DISCUSSION, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_VIEW_UID, view_uid);
                params.put(TAG_DISCUSSION_VIEW_UID, discussion_view_uid);
                return params;
            }

        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_ITEM_DISCUSSION);
    }

    @Override
    public void onStop() {
        if (strReq != null)
            strReq.cancel();

        super.onStop();
    }

    private void loadItemDiscussion() {
        // For example, a response with 3 replies shows the list through a new adapter holding 3
        // rows, while 0 replies hides the list and shows the no-discussion text instead.
        if (discussions.size() > 0) {
            viewHolder.discussionList.setVisibility(View.VISIBLE);
            viewHolder.noDiscussionText.setVisibility(View.GONE);
            // A fresh adapter is set on every load, so a reload after adding a reply replaces the
            // old rows with the new ones.
            viewHolder.discussionList.setAdapter(new DiscussionCommentAdapter(getContext(), R.layout.liidc, discussions));
        } else {
            viewHolder.discussionList.setVisibility(View.GONE);
            viewHolder.noDiscussionText.setVisibility(View.VISIBLE);
        }
    }

    public static class ViewHolder {
        public final TextView toolbarText;
        public final TextView noDiscussionText;
        public final ListView discussionList;
        public final FloatingActionButton addFab;

        public ViewHolder(View v, Activity act) {
            // The toolbar title lives in the activity layout, while the other three views come
            // from the fragment's inflated view.
            toolbarText = act.findViewById(R.id.toolbar_title);
            noDiscussionText = v.findViewById(R.id.no_discussion_child_text);
            discussionList = v.findViewById(R.id.discussion_child_list);
            addFab = v.findViewById(R.id.add_discussion_child_fab);
        }
    }
}
