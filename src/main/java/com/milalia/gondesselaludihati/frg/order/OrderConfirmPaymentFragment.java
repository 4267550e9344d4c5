/*
 * Posts a payment confirmation for the order whose id arrives in the host activity's intent, and
 * gives the user a button that closes that activity. onCreateView inflates the layout and builds
 * the ViewHolder, then reads the id and calls init(). It then calls confirm(), which checks
 * connectivity and login before confirmOnline() queues a POST on the shared Volley queue. The
 * reply is used only to show server errors as toasts; on success the screen stays as laid out.
 * isFirst keeps the POST from repeating while the same fragment instance lives, and onStop cancels
 * a request still in flight.
 */
package com.milalia.gondesselaludihati.frg.order;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

public class OrderConfirmPaymentFragment extends Fragment {

    // LOG
    private final static String TAG = OrderDetailPaymentFragment.class.getSimpleName();
    // TAGS
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_CONFIRM_PAYMENT = "confirm_payment";
    // INSTANCES
    private ViewHolder viewHolder;
    /**
     * Cleared after the first confirm() so that recreating the view, for example on returning from
     * the back stack, does not send the confirmation again; onDestroy sets it back.
     */
    private Boolean isFirst = true;
    // REQUEST INSTANCES
    private StringRequest strReq;
    // PREFERENCE MANAGER
    private PrefManager prefManager;
    // VARIABLES
    private String unique_id;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fg_ord_conf_pmnt, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // The id is read from the activity's intent, not from fragment arguments; if the extra is
        // absent this is null, and null goes into the params map.
        unique_id = getActivity().getIntent().getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID);

        // init() must run before confirm(), because confirm() reads prefManager, which init()
        // creates.
        init();

        if (isFirst) {
            isFirst = false;
            confirm();
        }
        return rootView;
    }

    private void init() {
        prefManager = new PrefManager(getContext());

        viewHolder.toolbarText.setText(getString(R.string.order_confirm_payment_title));

        viewHolder.finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        Utility.changeBackgroundColor(getContext(), viewHolder.finishButton);
    }

    private void confirm() {
        // When offline or logged out, only a toast is shown, no request is queued, and isFirst is
        // already false, so the POST is not retried until the fragment is destroyed.
        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                confirmOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void confirmOnline() {
        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_ORDER_CONFIRM_PAYMENT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CONFIRM_PAYMENT, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);

                    // getBoolean throws JSONException if the key is missing; the catch below only
                    // prints it, so the user sees nothing.
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);
                    if (error) {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CONFIRM_PAYMENT, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CONFIRM_PAYMENT, Utility.TAG_LOG_ERROR, error.getMessage()));
                // Volley routes every failure here, including non-2xx HTTP statuses, and each one
                // is shown to the user as a connection error.
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);

                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_CONFIRM_PAYMENT);
    }

    @Override
    public void onStop() {
        // A cancelled Volley request delivers neither callback, so leaving the screen early skips
        // both the error toast and the response log.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isFirst = true;
    }

    /**
     * The toolbar title is looked up in the activity's layout, not the fragment's, so the activity
     * must already hold toolbar_title when onCreateView runs.
     */
    public static class ViewHolder {
        // TEXT VIEWS
        public final TextView toolbarText;

        // BUTTONS
        public final Button finishButton;

        public ViewHolder(View contentView, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);

            finishButton = contentView.findViewById(R.id.button_finish);
        }
    }
}
