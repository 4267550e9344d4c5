/*
 * Shows an account's total balance and lets the user ask to top it up by a positive whole amount.
 * It appears as a full-width sheet at the bottom of the screen. The caller must set the account,
 * context and preferences through the setters before showing it. Submit runs topup, which
 * validates the amount, then topupOnline, which queues a tagged Volley POST. A successful reply
 * opens the payment-check screen for the order id the server returns, and closing the dialog
 * cancels any request still queued under that tag.
 */
package com.milalia.gondesselaludihati.widget.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
import com.milalia.gondesselaludihati.act.ord.OrderCheckPaymentActivity;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Account;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceTopupDialog extends DialogFragment {
    /**
     * Used for the connectivity check, where it is cast to Activity, so it must be an Activity
     * instance.
     */
    private Context context;
    private final static String TAG = BalanceTopupDialog.class.getSimpleName();
    private final static String TAG_ORDER_UNIQUE_ID = "order_unique_id";
    private final static String TAG_BALANCE_TOPUP = "balance_topup";
    private final static String TAG_VALUE = "value";

    /**
     * Supplies the login check and the token and language posted; must be set before submit.
     */
    private PrefManager prefManager;
    private ViewHolder viewHolder;
    private StringRequest strReq;
    /**
     * Only its currency and total balance are shown; onCreateView closes the dialog when it is
     * null.
     */
    private Account account;

    public void setAccount(Account account) {
        this.account = account;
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

    @Override
    public void onResume() {
        // Applied on every resume so the window spans the screen width and wraps its content's
        // height.
        if(getDialog() != null && getDialog().getWindow() != null)
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        super.onResume();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Brought back by the system without its account: close it
        if (account == null) {
            dismiss();
            return null;
        }
        View view = inflater.inflate(R.layout.dialog_balance_topup, container);

        // The window is pinned to the bottom with a transparent background, so only the layout's
        // own drawing shows, and a tap outside closes it.
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(true);
        view.setTag(viewHolder = new ViewHolder(view));

        // For example, currency "IDR" and balance 50000 in an English locale give "IDR 50,000".
        viewHolder.balanceText.setText(String.format(Locale.getDefault(), "%s %s", account.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(account.balance_total)));

        Utility.changeBackgroundColor(getContext(), viewHolder.submitButton);

        viewHolder.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                topup();
            }
        });

        return view;
    }

    /**
     * The checks run in order: online, then logged in, then the amount. Unlike the price
     * adjustment, zero is rejected here, so "0", a negative number, empty or non-numeric text all
     * show the same value error.
     */
    private void topup() {
        if (Utility.isOnline((Activity) context))
            if (prefManager.isLoggedIn())
                try {
                    int value = Integer.parseInt(viewHolder.valueText.getText().toString());
                    if (value > 0)
                        topupOnline(String.valueOf(value));
                    else
                        Toast.makeText(getContext(), R.string.dialog_balance_value_error, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(getContext(), R.string.dialog_balance_value_error, Toast.LENGTH_SHORT).show();
                }
            else
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
    }

    private void topupOnline(final String value) {
        // Disabled until a reply or an error arrives, so one click sends one request.
        viewHolder.submitButton.setEnabled(false);
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ORDER_CHECKOUT_TOPUP, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_BALANCE_TOPUP, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject respObj = new JSONObject(response);
                    // getBoolean throws if the key is missing, which is handled below by
                    // re-enabling submit.
                    boolean error = respObj.getBoolean(Utility.TAG_ERROR);

                    if (viewHolder != null) {
                        viewHolder.submitButton.setEnabled(true);

                        if (!error) {
                            // The server's order id is passed to the payment-check activity. If
                            // the key is absent, getString throws and the dialog stays open.
                            Intent checkoutIntent = new Intent(getContext(), OrderCheckPaymentActivity.class);
                            checkoutIntent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, respObj.getString(TAG_ORDER_UNIQUE_ID));

                            startActivity(checkoutIntent);
                            // The dialog closes only after the payment screen is started; server
                            // errors keep it open with the message shown.
                            dismiss();
                        } else {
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
                    Log.e(TAG, String.format("[%s][%s] %s", TAG_BALANCE_TOPUP, Utility.TAG_LOG_ERROR, error.getMessage()));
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
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }
        };
        // The tag is what onDismiss cancels by.
        AppController.getInstance().addToRequestQueue(strReq, TAG_BALANCE_TOPUP);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // A reply that comes after the dialog closed has nothing left to show in
        AppController.getInstance().getRequestQueue().cancelAll(TAG_BALANCE_TOPUP);
        // When the host is an ItemViewActivity, closing the dialog also asks it to finish its
        // fragment.
        if(getContext() != null && getContext() instanceof ItemViewActivity)
            ((ItemViewActivity)getContext()).finishFragment();
    }

    /**
     * Looks up the dialog's views once and is kept as the root view's tag; the ids must exist in
     * the top-up layout.
     */
    public static class ViewHolder{
        public final TextView balanceText;
        public final EditText valueText;
        public final Button submitButton;

        public ViewHolder(View v){
            balanceText = v.findViewById(R.id.dialog_balance_value);
            valueText = v.findViewById(R.id.dialog_topup_type_value);
            submitButton = v.findViewById(R.id.dialog_topup_submit);
        }
    }
}
