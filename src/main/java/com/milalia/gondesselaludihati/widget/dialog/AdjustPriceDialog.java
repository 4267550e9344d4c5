/*
 * Shows an order's total and its signed driver price adjustment, and lets the user send a new
 * adjustment to the server. The adjustment is split into a type chosen in the spinner and a
 * whole-number amount, plus a note. The caller must inject the order, context, preferences and
 * detail fragment through the setters before showing the dialog. Submit runs adjust, which
 * validates the input, then adjustOnline, which queues a Volley POST under a tag so onDismiss can
 * cancel it. On success the rebuilt order goes back to the detail fragment; the dialog is editable
 * only while the order's status is 0.
 */
package com.milalia.gondesselaludihati.widget.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.item.ItemViewActivity;
import com.milalia.gondesselaludihati.frg.order.OrderDetailFragment;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Order;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdjustPriceDialog extends DialogFragment {
    /**
     * Used for the connectivity check, where it is cast to Activity, so it must be an Activity
     * instance.
     */
    private Context context;
    private final static String TAG = AdjustPriceDialog.class.getSimpleName();
    private final static String TAG_UNIQUE_ID = "unique_id";
    private final static String TAG_MESSAGE = "message";
    private final static String TAG_ACCOUNT_VIEW_UID = "account_view_uid";
    private final static String TAG_ADJUST_PRICE = "adjust_price";
    private final static String TAG_BALANCE = "balance";
    private final static String TAG_VALUE = "value";
    private final static String TAG_ORDER = "order";
    private final static String TAG_TYPE = "type";
    private final static String TAG_NOTE = "note";

    /**
     * Supplies the login check and the token and language sent with the request; must be set
     * before submit.
     */
    private PrefManager prefManager;
    private ViewHolder viewHolder;
    private StringRequest strReq;
    /**
     * Spinner labels; position 1 is chosen when the stored adjustment is negative, and the
     * selected position is both the submit button's text and the "type" value posted.
     */
    private String[] typeStatus = {"Tambahkan",
                                   "Kurangkan"};
    /**
     * Read in onCreateView and in the request parameters; replaced by the server's copy after a
     * successful adjustment.
     */
    private Order order;
    /**
     * Receives and reloads the updated order; it must be set before a successful reply arrives.
     */
    private OrderDetailFragment orderDetailFragment;

    public void setOrder(Order order) {
        this.order = order;
    }

    public void setStrReq(StringRequest strReq) {
        this.strReq = strReq;
    }

    public void setPrefManager(PrefManager prefManager) {
        this.prefManager = prefManager;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setOrderDetailFragment(OrderDetailFragment orderDetailFragment) {
        this.orderDetailFragment = orderDetailFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Brought back by the system without its order: close it
        if (order == null) {
            dismiss();
            return null;
        }
        View view = inflater.inflate(R.layout.dialog_adjust_price, container);

        // The no-title feature is requested here, before the dialog sets its content from this
        // view, because requesting a window feature after the content is added throws.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        view.setTag(viewHolder = new ViewHolder(view));

        // The spinner adapter and listener are attached only when the fragment has a context.
        if(getContext() != null) {
            ArrayAdapter adapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item, typeStatus);
            adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            viewHolder.typeSpinner.setAdapter(adapter);

            // Each selection, including the one made below for negative adjustments, relabels the
            // submit button to the chosen action.
            viewHolder.typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    changeSubmitText();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }

        Utility.changeBackgroundColor(getContext(), viewHolder.submitButton);

        viewHolder.noteText.setText(order.driver_adjust_note);
        // The number is grouped for the default locale; for example, currency "IDR" and total
        // 15000 in an English locale give "IDR 15,000".
        viewHolder.balanceText.setText(String.format(Locale.getDefault(), "%s %s", order.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(order.total_order)));
        // The field holds the magnitude and the spinner holds the sign: -5000 selects position 1
        // and shows "5000", while 0 or a positive value keeps position 0.
        if(order.driver_adjust_price < 0){
            viewHolder.typeSpinner.setSelection(1);
            viewHolder.valueText.setText(String.valueOf(order.driver_adjust_price * -1));
        }else{
            viewHolder.valueText.setText(String.valueOf(order.driver_adjust_price));
        }

        // Only status 0 allows changes; any other status shows the values read-only and hides the
        // submit button.
        if(order.order_status == 0) {
            viewHolder.typeSpinner.setEnabled(true);
            viewHolder.valueText.setEnabled(true);
            viewHolder.noteText.setEnabled(true);
            viewHolder.submitButton.setEnabled(true);
            viewHolder.submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adjust();
                }
            });
            viewHolder.submitButton.setVisibility(View.VISIBLE);
        }else{
            viewHolder.typeSpinner.setEnabled(false);
            viewHolder.valueText.setEnabled(false);
            viewHolder.noteText.setEnabled(false);
            viewHolder.submitButton.setEnabled(false);
            viewHolder.submitButton.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * The selected position indexes typeStatus directly, so the two must stay the same length and
     * order.
     */
    public void changeSubmitText(){
        viewHolder.submitButton.setText(typeStatus[viewHolder.typeSpinner.getSelectedItemPosition()]);
    }

    /**
     * The checks run in order: online, then logged in, then the amount. Empty or non-numeric text
     * makes parseInt throw, which is caught and shown as the value error. Zero is accepted, so an
     * adjustment can be cleared.
     */
    private void adjust() {
        if (Utility.isOnline((Activity) context))
            if (prefManager.isLoggedIn())
                try {
                    // For example "2500" parses to 2500, while "12.5" or "" throws.
                    int value = Integer.parseInt(viewHolder.valueText.getText().toString());
                    // The spinner position is sent as the adjust type
                    if (value >= 0)
                        adjustOnline(String.valueOf(value), String.valueOf(viewHolder.typeSpinner.getSelectedItemPosition()));
                    else
                        Toast.makeText(getContext(), R.string.dialog_adjust_value_error, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(getContext(), R.string.dialog_adjust_value_error, Toast.LENGTH_SHORT).show();
                }
            else
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
    }

    private void adjustOnline(final String value, final String type) {
        // Disabled until a reply or an error arrives, so one click sends one request.
        viewHolder.submitButton.setEnabled(false);
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ORDER_DRIVER_ADJUST_PRICE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_ADJUST_PRICE, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject respObj = new JSONObject(response);
                    // getBoolean throws if the key is missing, which lands in the JSONException
                    // handler below.
                    boolean error = respObj.getBoolean(Utility.TAG_ERROR);

                    if (viewHolder != null) {
                        viewHolder.submitButton.setEnabled(true);

                        if (!error) {
                            // A reply with an order refreshes the detail screen. A null order
                            // shows a message and finishes the host activity.
                            if(!respObj.isNull(TAG_ORDER)){
                                JSONObject orderObj = respObj.getJSONObject(TAG_ORDER);

                                order = new Order(orderObj, 4);
                                orderDetailFragment.setOrder(order);
                                orderDetailFragment.loadOrder();
                            }else{
                                Toast.makeText(getContext(), getString(R.string.order_detail_driver_taken), Toast.LENGTH_LONG).show();
                                if(getActivity() !=  null)
                                    getActivity().finish();
                            }
                            // Both success paths close the dialog, which also runs onDismiss.
                            dismiss();
                        } else {
                            // On a server error the dialog stays open with submit re-enabled, so
                            // the user can correct the amount and retry.
                            String errorMsg = respObj.getString(Utility.TAG_ERROR_MESSAGE);
                            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed reply re-enables submit so the user can try again.
                    viewHolder.submitButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (viewHolder != null) {
                    Log.e(TAG, String.format("[%s][%s] %s", TAG_ADJUST_PRICE, Utility.TAG_LOG_ERROR, error.getMessage()));
                    viewHolder.submitButton.setEnabled(true);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_VALUE, value);
                params.put(TAG_TYPE, type);
                params.put(TAG_NOTE, viewHolder.noteText.getText().toString());
                params.put(TAG_UNIQUE_ID, order.unique_id);
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }
        };
        // The tag is what onDismiss cancels by.
        AppController.getInstance().addToRequestQueue(strReq, TAG_ADJUST_PRICE);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // A reply that comes after the dialog closed has nothing left to show in
        AppController.getInstance().getRequestQueue().cancelAll(TAG_ADJUST_PRICE);
        // When the host is an ItemViewActivity, closing the dialog also asks it to finish its
        // fragment.
        if(getContext() != null && getContext() instanceof ItemViewActivity)
            ((ItemViewActivity)getContext()).finishFragment();
    }

    /**
     * Looks up the dialog's views once and is stored as the root view's tag; the view ids must
     * exist in the inflated layout.
     */
    public static class ViewHolder{
        public final TextView balanceText;
        public final EditText valueText;
        public final EditText noteText;
        public final Spinner typeSpinner;
        public final Button submitButton;

        public ViewHolder(View v){
            balanceText = v.findViewById(R.id.dialog_balance_value);
            valueText = v.findViewById(R.id.dialog_adjust_type_value);
            noteText = v.findViewById(R.id.dialog_note);
            typeSpinner = v.findViewById(R.id.dialog_adjust_type);
            submitButton = v.findViewById(R.id.dialog_adjust_submit);
        }
    }
}
