/*
 * Shows the account's total balance in a bottom-anchored dialog and posts a withdrawal request
 * with a whole-number amount and a required note. The caller must call setAccount, setContext and
 * setPrefManager before showing it: account gates view creation, context is used for the
 * connectivity check, and prefManager supplies the login state, token and language. Submit runs
 * withdraw(), which validates the input and hands off to withdrawOnline(). withdrawOnline()
 * disables the button and queues a Volley POST. On success it opens the new order's detail screen
 * and dismisses; any failure re-enables the button. onDismiss cancels pending requests under the
 * shared tag and tells an ItemViewActivity host to finish its fragment.
 */
package com.milalia.gondesselaludihati.widget.dialog;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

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

import androidx.fragment.app.DialogFragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.item.ItemViewActivity;
import com.milalia.gondesselaludihati.act.ord.OrderDetailActivity;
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

public class BalanceWithdrawDialog extends DialogFragment {
    private final static String TAG = BalanceWithdrawDialog.class.getSimpleName();

    /**
     * Key in the success reply that holds the new order's id, which is forwarded to
     * OrderDetailActivity.
     */
    private static final String TAG_ORDER_UNIQUE_ID = "order_unique_id";
    /**
     * Serves both as the Volley queue tag and as the log label, so onDismiss can cancel exactly
     * the requests queued here.
     */
    private static final String TAG_BALANCE_WITHDRAW = "balance_withdraw";
    /**
     * Form field names for the amount and the note sent in the POST body.
     */
    private final static String TAG_VALUE = "value";
    private final static String TAG_NOTE = "note";

    private StringRequest strReq;
    private PrefManager prefManager;
    /**
     * Must be an Activity, because withdraw casts it to Activity before checking connectivity.
     */
    private Context context;
    private Account account;
    /**
     * Set only when onCreateView gets past the account check, which is why the network callbacks
     * test it for null.
     */
    private BalanceWithdrawDialog.ViewHolder viewHolder;

    public void setAccount(Account account){
        this.account = account;
    }

    public void setStrReq(StringRequest strReq){
        this.strReq = strReq;
    }

    public void setPrefManager(PrefManager prefManager){
        this.prefManager = prefManager;
    }

    public void setContext(Context context){
        this.context = context;
    }


    @Override
    public void onResume() {
        // The window can still be null at this point, so the layout is applied only when it
        // exists: full width, with height following the content.
        if(getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(MATCH_PARENT,WRAP_CONTENT);
        }
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Brought back by the system without its account: close it
        if (account == null) {
            dismiss();
            return null;
        }
        View rootView = inflater.inflate(R.layout.dialog_balance_withdraw, container);
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(true);

        rootView.setTag(viewHolder = new BalanceWithdrawDialog.ViewHolder(rootView));
        // For example, currency "IDR" and a balance_total of 1500000 in a locale that groups with
        // commas display as "IDR 1,500,000".
        viewHolder.balanceText.setText(String.format(Locale.getDefault(),"%s %s",account.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(account.balance_total)));
        Utility.changeBackgroundColor(getContext(), viewHolder.submitButton);

        // Each tap goes through full validation again. The button is disabled while a request is
        // in flight, so taps are blocked until a reply or error re-enables it.
        viewHolder.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                withdraw();
            }
        });

        return rootView;
    }

    /**
     * Checks run in order: connectivity, login, amount parse, amount > 0, non-empty note. The
     * first failing check shows its own toast and stops.
     */
    private void withdraw(){
        if(Utility.isOnline((Activity) context)) {
            if (prefManager.isLoggedIn()) {
                try {
                    // parseInt does not trim or accept decimals. "", "abc", " 5", "12.5" and
                    // anything past Integer.MAX_VALUE (such as "2147483648") all throw and reach
                    // the catch below.
                    int value = Integer.parseInt(viewHolder.valueText.getText().toString());
                    String note = viewHolder.noteText.getText().toString();
                    if (value > 0) {
                        if (note.length() > 0) {
                            // The parsed value is re-stringified, so input "007" is sent as "7"
                            // and "+5" as "5".
                            withdrawOnline(String.valueOf(value), note);
                        } else {
                            Toast.makeText(getContext(), R.string.dialog_balance_withdraw_note_error, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getContext(), R.string.dialog_balance_withdraw_value_error, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), R.string.dialog_balance_value_error, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        }else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void withdrawOnline(final String value, final String note){
        // Blocks duplicate submissions until onResponse or onErrorResponse turns the button back
        // on.
        viewHolder.submitButton.setEnabled(false);
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ORDER_CHECKOUT_WITHDRAW, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s",TAG_BALANCE_WITHDRAW, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);
                    // The views are touched only when onCreateView actually created them.
                    if (viewHolder != null) {
                        viewHolder.submitButton.setEnabled(true);

                        if (!error) {
                            // Success path: the returned order id opens the order detail screen,
                            // then dismiss() triggers onDismiss, which cancels the tag and may
                            // finish the ItemViewActivity host.
                            Intent intent = new Intent(getContext(), OrderDetailActivity.class);
                            intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, jObj.getString(TAG_ORDER_UNIQUE_ID));
                            startActivity(intent);
                            dismiss();
                        } else {
                            // The server's own error text is shown, and the dialog stays open for
                            // another attempt.
                            String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException e) {
                    // A malformed reply or a missing key, such as no order id on success, ends
                    // here: the button is re-enabled and the dialog stays open.
                    e.printStackTrace();
                    viewHolder.submitButton.setEnabled(true);
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failures are only logged; the user sees just the button becoming
                // active again.
                if (viewHolder != null){
                    Log.e(TAG, String.format("[%s][%s] %s",TAG_BALANCE_WITHDRAW,Utility.TAG_LOG_ERROR,error.getMessage()));
                    viewHolder.submitButton.setEnabled(true);
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(Utility.TAG_TOKEN,prefManager.getUserToken());
                params.put(Utility.TAG_HL,prefManager.getLanguage());
                params.put(TAG_VALUE,value);
                params.put(TAG_NOTE,note);
                params.put(Utility.TAG_APPUID,getString(R.string.app_view_uid));
                return params;
            }

        };
        // Tagged so the cancelAll in onDismiss can drop this request if it is still pending.
        AppController.getInstance().addToRequestQueue(strReq,TAG_BALANCE_WITHDRAW);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A reply that comes after the dialog closed has nothing left to show in
        AppController.getInstance().getRequestQueue().cancelAll(TAG_BALANCE_WITHDRAW);
        // Whether the dialog closes through success, back, or a touch outside, a host that is an
        // ItemViewActivity always gets finishFragment called.
        if(getContext() != null && getContext() instanceof ItemViewActivity){
            ((ItemViewActivity)getContext()).finishFragment();
        }
    }

    /**
     * Holds the four views, looked up once and stored as the root view's tag.
     */
    public static class ViewHolder{
        public final TextView balanceText;
        public final EditText valueText;
        public final EditText noteText;
        public final Button submitButton;

        public ViewHolder(View rootView){
            balanceText = rootView.findViewById(R.id.dialog_balance_value);
            valueText = rootView.findViewById(R.id.dialog_withdraw_type_value);
            noteText = rootView.findViewById(R.id.dialog_withdraw_note_value);
            submitButton = rootView.findViewById(R.id.dialog_withdraw_submit);
        }
    }
}
