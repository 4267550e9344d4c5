/*
 * Shows a form for a selected sell order in which the user types a note, which the screen calls
 * the waybill note, and posts it to the server. onCreateView reads the order id from the host
 * activity's intent and calls init, which wires the edit watcher and the submit button. A tap runs
 * submit, which disables the button and then checks, in order, that the form is valid, the device
 * is online and a user is logged in, before submitOnline sends the token, language, order id and
 * note. A success response sets RESULT_OK and closes the activity. A failure shows a dialog or a
 * toast and re-enables the button. onStop cancels any request still pending.
 */
package com.milalia.gondesselaludihati.frg.ordersell;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputLayout;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderSellSubmitWaybillFragment extends Fragment {
    private static final String TAG = OrderSellSubmitWaybillFragment.class.getSimpleName();
    private final static String TAG_SUBMIT_WAYBILL = "order_sell_submit_waybill";

    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_ERROR_CODE = "error_code";
    private static final String TAG_NOTE = "note";

    /**
     * Server error_code value that switches the failure message from a toast to a modal dialog.
     */
    private final static int INVALID_WAYBILL = 23;

    private View rootView;
    private ViewHolder viewHolder;
    private PrefManager prefManager;

    /**
     * Order id taken from the host intent and posted as unique_id; it is null when the extra is
     * absent.
     */
    private String unique_id;

    /**
     * Kept in a field so onStop can cancel the request if it is still pending.
     */
    private StringRequest strReq;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order_sell_submit_waybill, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // Read from the activity's intent rather than from fragment arguments, so the host must be
        // started with this extra.
        unique_id = getActivity().getIntent().getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID);

        init();

        return rootView;
    }

    private void init() {
        prefManager = new PrefManager(getContext());

        viewHolder.toolbarText.setText(getString(R.string.order_sell_submit_waybill_title));

        // Clears the error that validate sets as soon as the user edits the note, so a stale
        // message does not stay on screen.
        viewHolder.noteText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // setErrorEnabled(false) hides the message and also removes the space reserved for
                // it.
                viewHolder.noteLayout.setErrorEnabled(false);
            }
        });

        viewHolder.submitWaybillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        Utility.changeBackgroundColor(getContext(), viewHolder.submitWaybillButton);
    }

    private void submit() {
        // Disabled before any checks so a second tap cannot start a duplicate request; each
        // failure branch below turns it back on.
        viewHolder.submitWaybillButton.setEnabled(false);

        if (validate()) {
            if (Utility.isOnline(getActivity())) {
                if (prefManager.isLoggedIn()) {
                    // The text is captured now and passed as a final argument, so getParams posts
                    // the note as it was when the button was tapped.
                    submitOnline(viewHolder.noteText.getText().toString());
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    viewHolder.submitWaybillButton.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                viewHolder.submitWaybillButton.setEnabled(true);
            }
        } else {
            // validate has already put the error on the note field, so only the button needs
            // restoring.
            viewHolder.submitWaybillButton.setEnabled(true);
        }
    }

    private void submitOnline(final String note) {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ORDER_SELL_PARTNER_SUBMIT_WAYBILL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_SUBMIT_WAYBILL, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getBoolean throws JSONException when the key is missing or not a boolean,
                    // which lands in the catch below.
                    Boolean is_error = jsonObject.getBoolean(Utility.TAG_ERROR);

                    // On success the button is left disabled because the activity is finishing.
                    if (!is_error) {
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        String error = jsonObject.getString(Utility.TAG_ERROR_MESSAGE);

                        int error_code;
                        // isNull is true for both an absent key and a JSON null. For example,
                        // {"error":true,"error_message":"x"} gives code 0 and therefore shows a
                        // toast reading "x".
                        if (!jsonObject.isNull(TAG_ERROR_CODE)) {
                            error_code = jsonObject.getInt(TAG_ERROR_CODE);
                        } else {
                            error_code = 0;
                        }

                        Log.e(TAG, String.format("[%s][%s] %s", TAG_SUBMIT_WAYBILL, Utility.TAG_LOG_ERROR, error));

                        viewHolder.submitWaybillButton.setEnabled(true);

                        // Only code 23 gets the dialog; any other code, including the default 0,
                        // falls through to the toast.
                        if (error_code == INVALID_WAYBILL) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            // Not cancelable, so back and outside taps do not close it. The OK
                            // button has a null listener and simply dismisses the dialog.
                            builder.setTitle(getString(R.string.order_sell_invalid_waybill_title))
                                    .setMessage(getString(R.string.order_sell_invalid_waybill_message))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.ok), null);

                            AlertDialog alert = builder.create();
                            // The show listener is attached before show() so that it runs when the
                            // dialog first appears.
                            alert.setOnShowListener(Utility.getDefaultOnShowListener(getContext(), alert));
                            alert.show();
                        } else {
                            Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    // A malformed body is only logged; no message reaches the user, but the button
                    // is re-enabled.
                    e.printStackTrace();
                    viewHolder.submitWaybillButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Covers network and HTTP failures. The message may be null, and the user gets no
                // toast here, only a re-enabled button.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_SUBMIT_WAYBILL, Utility.TAG_LOG_ERROR, error.getMessage()));
                viewHolder.submitWaybillButton.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Sent as form fields in the POST body: the session token, the language, the order
                // id and the note.
                Map<String, String> params = new HashMap<>();

                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);

                params.put(TAG_NOTE, note);

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_SUBMIT_WAYBILL);
    }

    /**
     * The only rule is that the note is non-empty. length() counts whitespace, so a note of spaces
     * alone passes.
     */
    private Boolean validate() {
        Boolean valid = true;
        // Used as a format pattern, with the note's label string passed as its argument to build
        // the error text.
        String required = getString(R.string.form_error_empty);

        String note = getString(R.string.order_sell_submit_waybill_note);
        if (viewHolder.noteText.length() == 0) {
            viewHolder.noteLayout.setError(String.format(required, note));
            valid = false;
        }

        return valid;
    }

    @Override
    public void onStop() {
        // Cancelling in onStop stops Volley from delivering callbacks that would touch this
        // fragment's views or finish the activity after the screen has left the foreground.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    /**
     * The toolbar title is looked up in the activity's layout while the other views come from the
     * fragment's view, so the activity's content view must already be set.
     */
    public static class ViewHolder {
        public final TextView toolbarText;

        public final Button submitWaybillButton;

        public final TextInputLayout noteLayout;
        public final AppCompatEditText noteText;

        public ViewHolder(View view, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);

            submitWaybillButton = view.findViewById(R.id.button_submit_waybill);

            noteLayout = view.findViewById(R.id.submit_waybill_note_layout);
            noteText = view.findViewById(R.id.submit_waybill_note);
        }
    }
}
