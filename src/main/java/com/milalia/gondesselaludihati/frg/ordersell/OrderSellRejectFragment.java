/*
 * Rejects the order whose id comes from the host activity's intent, with a required note. A tap
 * checks that the note is not empty, that the device is online and that the user is logged in,
 * then asks for confirmation before posting the note and order id. On success it sets RESULT_OK
 * and finishes the activity. The endpoint is picked by the app_type integer resource. The button
 * stays disabled while a rejection is in progress and is re-enabled on each path that does not
 * finish the activity.
 */
package com.milalia.gondesselaludihati.frg.ordersell;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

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

public class OrderSellRejectFragment extends Fragment {

    private static final String TAG = OrderSellRejectFragment.class.getSimpleName();
    private ViewHolder viewHolder;
    private View rootView;
    private String unique_id;
    private PrefManager prefManager;
    private StringRequest strReq;

    private static final String TAG_REJECT = "order_sell_reject";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_NOTE = "note";

    public OrderSellRejectFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order_sell_reject, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        Intent i = getActivity().getIntent();
        // Sent as unique_id in the request; null if the extra is absent.
        unique_id = i.getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID);

        init();
        return rootView;
    }

    private void init() {
        prefManager = new PrefManager(getContext());

        viewHolder.toolbarText.setText(getString(R.string.order_sell_reject_title));

        // Only afterTextChanged does work: any edit clears the empty-note error shown by validate.
        viewHolder.noteText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.noteLayout.setErrorEnabled(false);
            }
        });


        viewHolder.rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reject();
            }
        });

        Utility.changeBackgroundColor(getContext(),viewHolder.rejectButton);
    }

    private void reject() {
        // Disabled first so a second tap cannot open another dialog or send a duplicate request.
        viewHolder.rejectButton.setEnabled(false);

        if (validate()) {
            if (Utility.isOnline(getActivity())) {
                if (prefManager.isLoggedIn()) {

                    // Choosing yes sends the request and leaves the button disabled until the
                    // reply. Cancel, or dismissing the dialog, re-enables it.
                    AlertDialog alert = new AlertDialog.Builder(getContext())
                            .setTitle(getString(R.string.order_sell_reject_confirmation_title))
                            .setMessage(getString(R.string.order_sell_reject_confirmation_message))
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String note = viewHolder.noteText.getText().toString();
                                    rejectOnline(note);
                                }
                            }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    viewHolder.rejectButton.setEnabled(true);
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    viewHolder.rejectButton.setEnabled(true);
                                }
                            }).create();

                    alert.setOnShowListener(Utility.getDefaultOnShowListener(getContext(), alert));
                    alert.show();
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    viewHolder.rejectButton.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                viewHolder.rejectButton.setEnabled(true);
            }
        } else {
            viewHolder.rejectButton.setEnabled(true);
        }
    }

    private void rejectOnline(final String note) {
        String url;
        // An app_type value of 3 selects the admin reject endpoint; any other value uses the
        // partner endpoint.
        if (getContext().getResources().getInteger(R.integer.app_type) == 3) {
            url = Utility.URL_ORDER_SELL_ADMIN_REJECT;
        } else {
            url = Utility.URL_ORDER_SELL_PARTNER_REJECT;
        }
        strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_REJECT, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);
                    if (!error) {
                        // RESULT_OK tells the activity that started this one that the rejection
                        // went through.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();

                    } else {
                        String msg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_REJECT, Utility.TAG_LOG_ERROR, msg));
                        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                        // Server-reported failures show the server's message and allow another
                        // try.
                        viewHolder.rejectButton.setEnabled(true);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    viewHolder.rejectButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_REJECT, Utility.TAG_LOG_ERROR, error.getMessage()));
                viewHolder.rejectButton.setEnabled(true);

            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to reject url
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);
                params.put(TAG_NOTE, note);

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_REJECT);
    }

    /**
     * Only the note is checked. The error text comes from formatting form_error_empty with the
     * note's field label.
     */
    private Boolean validate() {
        String form_error_empty = getString(R.string.form_error_empty);
        String field;
        Boolean valid = true;

        field = getString(R.string.order_sell_reject_note);
        // Length is checked, not trimmed content, so a note of only spaces passes.
        if (viewHolder.noteText.length() == 0) {
            viewHolder.noteLayout.setError(String.format(form_error_empty, field));
            valid = false;
        }

        return valid;
    }

    @Override
    public void onDestroy() {
        // Cancelling the pending request stops its callbacks from running after the fragment is
        // destroyed.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onDestroy();
    }

    public static class ViewHolder {
        public final TextView toolbarText;

        public final Button rejectButton;

        public final TextInputLayout noteLayout;
        public final AppCompatEditText noteText;

        public ViewHolder(View view, final Activity activity) {
            // The title view belongs to the activity layout, so it is looked up there rather than
            // in the fragment's view.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            rejectButton = view.findViewById(R.id.button_reject);
            noteLayout = view.findViewById(R.id.reject_note_layout);
            noteText = view.findViewById(R.id.reject_note);
        }
    }
}
