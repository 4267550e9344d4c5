/*
 * Shows a single button that marks the selected sell order as done. A tap posts the stored token,
 * the language and the order id from the host activity's intent to the partner done endpoint. The
 * button is disabled during each attempt to stop repeated taps. It is re-enabled when the attempt
 * fails locally, returns an error flag, cannot be parsed, or fails in Volley. On success the host
 * activity finishes with RESULT_OK, and onStop cancels any pending request.
 */
package com.milalia.gondesselaludihati.frg.ordersell;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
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

public class OrderSellDoneFragment extends Fragment {
    private static final String TAG = OrderSellDoneFragment.class.getSimpleName();
    /**
     * Serves as the log prefix and as the request-queue tag for the done request.
     */
    private static final String TAG_DONE = "order_sell_done";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_ERROR_CODE = "error_code";

    private View rootView;
    private ViewHolder viewHolder;
    private StringRequest strReq;
    private PrefManager prefManager;

    private String unique_id;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order_sell_done, container, false);

        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // The order id must come as an extra on the activity's intent. It is posted as unique_id.
        unique_id = getActivity().getIntent().getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID);

        init();

        return rootView;
    }

    private void init() {
        prefManager = new PrefManager(getContext());

        viewHolder.toolbarText.setText(getString(R.string.order_sell_submit_waybill_title));

        viewHolder.doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });

        Utility.changeBackgroundColor(getContext(), viewHolder.doneButton);
    }

    private void done() {
        // The button is disabled before any check so that a quick second tap cannot send a second
        // request. Each branch below that sends no request turns it back on.
        viewHolder.doneButton.setEnabled(false);

        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn())
                doneOnline();
            else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                viewHolder.doneButton.setEnabled(true);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            viewHolder.doneButton.setEnabled(true);
        }
    }

    private void doneOnline() {
        // This screen always posts to the partner done URL, whatever the app type.
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ORDER_SELL_PARTNER_DONE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_DONE, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);

                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);
                    // On success the activity closes rather than re-enabling the button. The
                    // RESULT_OK reaches whichever caller started it for a result.
                    if (!error) {
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        // The server's error text is shown as the toast, and the button is enabled
                        // again so the user can retry.
                        String errorMessage = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_DONE, Utility.TAG_LOG_ERROR, errorMessage));

                        viewHolder.doneButton.setEnabled(true);

                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A malformed body counts as a failure, so the button is enabled again for a
                    // retry.
                    e.printStackTrace();

                    viewHolder.doneButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_DONE, Utility.TAG_LOG_ERROR, error.getMessage()));

                // Volley errors re-enable the button but show no message.
                viewHolder.doneButton.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                // The body holds the stored token, the language and the order id. It is built when
                // Volley sends the request.
                params.put(TAG_UNIQUE_ID, unique_id);

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_DONE);
    }

    @Override
    public void onStop() {
        // Volley does not deliver responses for a cancelled request, so neither handler runs after
        // the fragment stops.
        if (strReq != null)
            strReq.cancel();

        super.onStop();
    }

    /**
     * toolbarText is found in the activity layout, and doneButton in the fragment's root view.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final Button doneButton;

        public ViewHolder(View rootView, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);

            doneButton = rootView.findViewById(R.id.button_done);
        }
    }
}
