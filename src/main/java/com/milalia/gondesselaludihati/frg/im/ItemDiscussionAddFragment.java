/*
 * Lets the user post a comment on one item's discussion. The item id comes from the hosting
 * activity's intent. A tap on send with non-empty text checks connectivity, then POSTs the token,
 * language, item id and comment with Volley. A success reply sets RESULT_OK and closes the
 * activity, which is what makes ItemDiscussionListFragment reload its list. An error reply shows
 * the server's message and keeps the screen open. The one pending request is kept in strReq so
 * onStop can cancel it.
 */
package com.milalia.gondesselaludihati.frg.im;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemDiscussionAddFragment extends Fragment {
    // Log Tag
    private static final String TAG = ItemDiscussionAddFragment.class.getSimpleName();

    // JSON Nodes
    private static final String TAG_ITEM_DISCUSSION_ADD = "item_discussion_add";
    /**
     * Keys for the item id and the comment text, used only in getParams below.
     */
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_COMMENT = "comment";

    private View rootView;
    private ViewHolder viewHolder; // view lookup cache
    private PrefManager prefManager;
    /**
     * Null until the first send. Later it holds the latest request so onStop can cancel it.
     */
    private StringRequest strReq;

    /**
     * Read once in onCreateView and posted with every send.
     */
    private String view_uid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_item_discussion_add, container, false);
        // ViewHolder finds toolbar_title in the activity rather than in this view, so the activity
        // layout must already contain it when onCreateView runs.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // get data from previous activity
        view_uid = getActivity().getIntent().getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID);

        // init only wires listeners. view_uid is read when send is tapped, so it is already set by
        // then.
        init();

        return rootView;
    }

    private void init() {
        // preference manager
        prefManager = new PrefManager(getActivity());

        // set title text
        viewHolder.toolbarText.setText(getString(R.string.item_discussion_add_title));

        viewHolder.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is sent exactly as typed. An empty box does nothing, but a box holding
                // only spaces has a length above zero and is sent.
                String comment = viewHolder.commentText.getText().toString();

                // check if text field is not empty
                if (comment.length() > 0) {
                    sendDiscussion(comment);
                }
            }
        });
        // Tints the send button to the app's theme color.
        Utility.changeBackgroundColor(getContext(), viewHolder.sendButton);
    }

    private void sendDiscussion(String comment) {
        // When offline, nothing is sent and the typed text stays in the box for another try.
        if (Utility.isOnline(getActivity())) {
            sendDiscussionOnline(comment);
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Function to send a new discussion comment to server
     */
    private void sendDiscussionOnline(final String comment) {
        /** Creating a volley request */
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ITEM_DISCUSSION_ADD, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The raw reply is logged before parsing, so malformed replies still show up in
                // the log.
                Log.d(TAG, String.format("[%s][%s] %s", TAG_ITEM_DISCUSSION_ADD, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    // getBoolean throws if the error key is missing or not boolean-like. The catch
                    // below then only prints the trace and the screen stays as it is.
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                    /** Checking for error node in json */
                    if (!error) {
                        // set result and finish activity
                        getActivity().setResult(Activity.RESULT_OK);
                        // RESULT_OK has to be set before finish, or the list fragment's
                        // onActivityResult would not refetch.
                        getActivity().finish();
                    } else {
                        // On an error reply the activity stays open and the comment stays in the
                        // box.
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_ITEM_DISCUSSION_ADD, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A reply that isn't valid JSON is only printed; the user sees nothing.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged. No toast is shown and send can be pressed
                // again.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_ITEM_DISCUSSION_ADD, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to url
                Map<String, String> params = new HashMap<>();
                // getParams runs when Volley builds the body, so prefManager and the captured
                // comment are read at send time.
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_VIEW_UID, view_uid);
                params.put(TAG_COMMENT, comment);

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_ITEM_DISCUSSION_ADD);
    }

    @Override
    public void onStop() {
        // cancel request when stop
        if (strReq != null) {
            // Volley delivers nothing for a cancelled request, so a send cut off by leaving the
            // screen never finishes the activity.
            strReq.cancel();
        }

        super.onStop();
    }

    // View lookup cache
    public static class ViewHolder {
        public final TextView toolbarText;
        public final EditText commentText;
        public final Button sendButton;

        /**
         * The toolbar lookup uses the activity; the other lookups use the inflated view.
         */
        public ViewHolder(View view, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            commentText = view.findViewById(R.id.comment);
            sendButton = view.findViewById(R.id.send_discussion);
        }
    }
}
