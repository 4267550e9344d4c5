/*
 * Shows the logged-in user's balance entries and account total, fetched by one POST request each
 * time the view is created. onCreateView builds the ViewHolder and runs init, which sets the
 * toolbar title and button colours. It then calls viewBalance, which sends the request only when
 * the device is online and the user is logged in. The response listener turns the "balance" array
 * into the list or the empty-state text. It turns the "profile" object into an Account, whose
 * total is displayed and which the top-up and withdraw dialogs receive when their buttons are
 * clicked. onStop cancels whichever request is still held in strReq.
 */
package com.milalia.gondesselaludihati.frg.at;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.adpt.cta.AccountBalanceAdapter;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Account;
import com.milalia.gondesselaludihati.model.Balance;
import com.milalia.gondesselaludihati.widget.dialog.BalanceTopupDialog;
import com.milalia.gondesselaludihati.widget.dialog.BalanceWithdrawDialog;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountBalanceFragment extends Fragment {

    private final static String TAG = AccountBalanceFragment.class.getSimpleName();
    /**
     * Keys of the response JSON object that hold the user's profile and the array of balance
     * entries.
     */
    private static final String TAG_PROFILE = "profile";
    private static final String TAG_BALANCE = "balance";

    /**
     * Used as the request-queue tag and as the prefix of every log line for this request.
     */
    private static final String TAG_VIEW_ACCOUNT_BALANCE = "view_account_balance";
    /**
     * Tags under which the two dialogs are shown in the activity's FragmentManager.
     */
    private static final String TAG_BALANCE_TOPUP = "balance_topup";
    private static final String TAG_BALANCE_WITHDRAW = "balance_withdraw";

    private static final String SCROLL_POSITION = "SCROLL_POSITION";

    private View rootView;
    private ViewHolder viewHolder;

    private PrefManager prefManager;
    /**
     * Holds the latest request so onStop can cancel it; stays null when no request was sent
     * because the device was offline or the user was logged out.
     */
    private StringRequest strReq;

    /**
     * Null until a response with a non-null "balance" arrives; each such response replaces it.
     */
    private ArrayList<Balance> balances;
    /**
     * Set only from a response's "profile"; the button listeners read this field when clicked, not
     * when they are registered.
     */
    private Account account;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_account_balance, container, false);
        // The ViewHolder must exist before init and before any response, because both write
        // through it.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        init();

        // The fetch runs on every onCreateView, so the data is reloaded whenever the view is
        // rebuilt, for example when returning from the back stack.
        viewBalance();

        return rootView;
    }

    private void init() {
        prefManager = new PrefManager(getActivity());

        // The title view belongs to the host activity's layout, not to this fragment's layout.
        viewHolder.toolbarText.setText(getString(R.string.account_balance_title));

        Utility.changeBackgroundColor(getContext(), viewHolder.balanceTopupView);
        Utility.changeBackgroundColor(getContext(), viewHolder.balanceWithdrawView);
    }

    private void viewBalance() {
        // Offline or logged out, only a toast appears and no request is sent, so strReq stays as
        // it was.
        if (Utility.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());
            if (prefManager.isLoggedIn()) {
                viewBalanceOnline();
            } else {
                Toast.makeText(getActivity(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewBalanceOnline() {
        // The list stays invisible until a response supplies "balance"; a network error, a parse
        // error or a missing key leaves it hidden.
        viewHolder.listBalance.setVisibility(View.INVISIBLE);

        strReq = new StringRequest(Request.Method.POST, Utility.URL_ACCOUNT_BALANCE_VIEW,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_BALANCE, Utility.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jObj = new JSONObject(response);
                            // getBoolean throws JSONException when the key is missing or not a
                            // boolean; the catch below then skips all UI updates.
                            boolean error = jObj.getBoolean(Utility.TAG_ERROR);
                            if (!error) {
                                // isNull is true both for an absent key and for a JSON null, so
                                // either case leaves the list untouched.
                                if (!jObj.isNull(TAG_BALANCE)) {
                                    balances = Balance.fromJsonAccountBalance(
                                            jObj.getJSONArray(TAG_BALANCE));
                                    loadBalances();
                                }
                                // Handled independently of "balance": a response can update the
                                // total without the list, or the reverse.
                                if (!jObj.isNull(TAG_PROFILE)) {
                                    JSONObject jObjAccount = jObj.getJSONObject(TAG_PROFILE);
                                    account = new Account(jObjAccount, 8);
                                    // The button listeners are attached only here, so top-up and
                                    // withdraw do nothing until a profile has been received.
                                    loadAccount();
                                }
                            } else {
                                // A missing message key throws JSONException, so no toast is shown
                                // in that case.
                                String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_BALANCE, Utility.TAG_LOG_ERROR, errorMsg));
                                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_BALANCE, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ACCOUNT_BALANCE);
    }

    @Override
    public void onStop() {
        // Volley does not deliver callbacks for a cancelled request, so no response handler
        // touches the views after the fragment stops.
        if (strReq != null) {
            strReq.cancel();
        }

        super.onStop();
    }

    private void loadBalances() {
        // A null list or one with zero entries shows the empty-state text instead of the list.
        if (balances != null && balances.size() > 0) {
            viewHolder.listBalance.setVisibility(View.VISIBLE);
            viewHolder.noBalanceView.setVisibility(View.GONE);

            // A new adapter is built on every load, replacing any previous one.
            AccountBalanceAdapter accountBalanceAdapter = new AccountBalanceAdapter(getActivity(), R.layout.list_account_balance, balances);
            viewHolder.listBalance.setAdapter(accountBalanceAdapter);
            viewHolder.listBalance.setVisibility(View.VISIBLE);
        } else {
            viewHolder.listBalance.setVisibility(View.GONE);
            viewHolder.noBalanceView.setVisibility(View.VISIBLE);
        }
    }

    private void loadAccount() {
        viewHolder.balanceAppView.setText(account.app_name);
        Utility.changeTextColor(getContext(), viewHolder.balanceAppView);

        // Grouping follows the device locale: a total of 1234567 becomes "1,234,567" in an English
        // US locale and "1.234.567" in a German one.
        String moneyString = NumberFormat.getNumberInstance(Locale.getDefault())
                .format(account.balance_total);
        // The currency always comes first with one space, e.g. "IDR" and "1,234,567" give "IDR
        // 1,234,567".
        String moneyWithCurrency = String.format(Locale.getDefault(), "%s %s",
                account.currency, moneyString);
        viewHolder.balanceTotalView.setText(moneyWithCurrency);
        Utility.changeTextColor(getContext(), viewHolder.balanceTotalView);

        viewHolder.balanceTopupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requires the fragment's context to be an AppCompatActivity; any other context
                // throws ClassCastException.
                FragmentManager fm = ((AppCompatActivity) getContext()).getSupportFragmentManager();
                BalanceTopupDialog balanceTopupDialog = new BalanceTopupDialog();
                balanceTopupDialog.setAccount(account);
                // The dialog receives the fragment's current request reference and PrefManager
                // along with the account.
                balanceTopupDialog.setStrReq(strReq);
                balanceTopupDialog.setPrefManager(prefManager);
                balanceTopupDialog.setContext(getContext());
                balanceTopupDialog.show(fm, TAG_BALANCE_TOPUP);
                balanceTopupDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogSlideAnim);
            }
        });

        viewHolder.balanceWithdrawView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = ((AppCompatActivity) getContext()).getSupportFragmentManager();
                BalanceWithdrawDialog balanceWithdrawDialog = new BalanceWithdrawDialog();
                balanceWithdrawDialog.setAccount(account);
                balanceWithdrawDialog.setStrReq(strReq);
                balanceWithdrawDialog.setPrefManager(prefManager);
                balanceWithdrawDialog.setContext(getContext());
                balanceWithdrawDialog.show(fm, TAG_BALANCE_WITHDRAW);
                balanceWithdrawDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogSlideAnim);
            }
        });
    }

    /**
     * Caches the view lookups once per view creation and is also stored as the root view's tag.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final ListView listBalance;
        public final TextView noBalanceView;
        public final TextView balanceAppView;
        public final TextView balanceTotalView;
        public final Button balanceTopupView;
        public final Button balanceWithdrawView;

        public ViewHolder(View view, Activity activity) {
            // Looked up in the activity, so it is null if the activity's layout has no
            // toolbar_title view.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            listBalance = view.findViewById(R.id.balance_list);
            noBalanceView = view.findViewById(R.id.no_balance);
            balanceAppView = view.findViewById(R.id.account_balance_app);
            balanceTotalView = view.findViewById(R.id.account_balance_total);
            balanceTopupView = view.findViewById(R.id.account_balance_topup);
            balanceWithdrawView = view.findViewById(R.id.account_balance_withdraw);
        }
    }
}
