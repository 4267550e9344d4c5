/*
 * Posts a reply to one discussion thread and closes the hosting activity once the server accepts
 * it. onCreateView reads the item and discussion identifiers from the activity's launch intent,
 * then init wires the send button. A tap with non-empty text goes through sendDiscussion, which
 * checks connectivity, and then sendDiscussionOnline queues a Volley POST. The request body is
 * built in getParams from those identifiers, the stored user token and language, and the typed
 * comment. A JSON reply with error false sets RESULT_OK and finishes the activity. onStop cancels
 * a pending request so its callbacks are not delivered after the screen stops.
 */
package com.milalia.gondesselaludihati.frg.im;

import android.app.Activity;
import android.content.Intent;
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

public class ItemDiscussionChildAddFragment extends Fragment {

    private static final String TAG = ItemDiscussionChildAddFragment.class.getSimpleName();
    /**
     * Serves as the bracketed prefix in log lines and as the tag the request is queued under.
     */
    private static final String TAG_ITEM_DISCUSSION_CHILD_ADD = "item_discussion_child_add";

    /**
     * Form field names for the POST body built in getParams.
     */
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_DISCUSSION_VIEW_UID = "discussion_view_uid";
    private static final String TAG_COMMENT = "comment";

    /**
     * Read from the launch intent's extras; getStringExtra gives null when an extra is absent, and
     * that null is then put into the request parameters as is.
     */
    private String view_uid;
    private String discussion_view_uid;

    private View rootView;
    private ViewHolder viewHolder;
    private PrefManager prefManager;
    /**
     * Kept in a field so onStop can cancel the request after sendDiscussionOnline has returned.
     */
    private StringRequest strReq;

    public ItemDiscussionChildAddFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.frg_disc_chd_ad, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // The identifiers are read before init, so they are already set when the send button's
        // click handler builds a request.
        Intent i = getActivity().getIntent();
        view_uid = i.getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID);
        discussion_view_uid = i.getStringExtra(Utility.EXTRA_SELECTED_DISCSUSSION_VIEW_ID);

        init();

        return rootView;
    }

    private void init() {
        prefManager = new PrefManager(getActivity());

        viewHolder.toolbarText.setText(getString(R.string.item_discussion_child_add_title));

        viewHolder.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the empty string is skipped, with no message to the user; whitespace-only
                // text such as " " has length 1 and is still sent.
                String comment = viewHolder.commentText.getText().toString();
                if (comment.length() > 0)
                    sendDiscussion(comment);
            }
        });
        Utility.changeBackgroundColor(getContext(),viewHolder.sendButton);
    }

    private void sendDiscussion(String comment) {
        // When offline, only a toast is shown and no request is queued, so the typed text stays in
        // the field for another try.
        if (Utility.isOnline(getActivity())) {
            sendDiscussionOnline(comment);
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * comment is final so the anonymous request subclass can capture it in getParams.
     */
    private void sendDiscussionOnline(final String comment) {
        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_ITEM_DISCUSSION_CHILD_ADD, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_ITEM_DISCUSSION_CHILD_ADD, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    // getBoolean throws JSONException if the key is missing or not a boolean; the
                    // catch below only prints it, so the screen stays open with no message.
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                    if (!error) {
                        // The result is set before finish so that RESULT_OK is the result the
                        // activity returns to the screen that started it.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_ITEM_DISCUSSION_CHILD_ADD, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP failure is only logged; the user sees no toast and the screen
                // stays open.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_ITEM_DISCUSSION_CHILD_ADD, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_VIEW_UID, view_uid);
                params.put(TAG_DISCUSSION_VIEW_UID, discussion_view_uid);
                params.put(TAG_COMMENT, comment);
                return params;
            }

        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_ITEM_DISCUSSION_CHILD_ADD);
    }

    @Override
    public void onStop() {
        if (strReq != null)
            strReq.cancel();
        super.onStop();
    }

    public static class ViewHolder {
        public final TextView toolbarText;
        public final EditText commentText;
        public final Button sendButton;

        public ViewHolder(View v, Activity act) {
            // The toolbar title belongs to the activity's layout, not the fragment's, so it is
            // looked up through the Activity.
            toolbarText = act.findViewById(R.id.toolbar_title);
            commentText = v.findViewById(R.id.comment);
            sendButton = v.findViewById(R.id.send_discussion_child);
        }
    }
}
