/*
 * Shows a partner's sales orders in a list, with the total balance above it. When the view is
 * created it sends one POST request through the shared Volley queue. Its response fills the order
 * list and formats the balance as the currency followed by a locale-grouped number. Tapping the
 * balance opens the account balance screen, and a result for the sales request code reloads the
 * orders. The first visible row is kept in listPosition and reapplied when the adapter is built.
 */
package com.milalia.gondesselaludihati.frg.partner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.act.AccountBalanceAct;
import com.milalia.gondesselaludihati.adpt.partner.PartnerInfoSalesAdapter;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Order;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
public class PartnerInfoSalesFragment extends Fragment {
    private static final String TAG = PartnerInfoSalesFragment.class.getSimpleName();
    private static final String SCROLL_POSITION = "SCROLL_POSITION";
    private static final String TAG_VIEW_ACCOUNT_SALES = "view_account_sales";
    private static final String TAG_ORDER = "order";
    /**
     * Keys of the "balance" object in the response.
     */
    private static final String TAG_BALANCE = "balance";
    private static final String TAG_BALANCE_TOTAL = "total_balance";
    private static final String TAG_BALANCE_CURRENCY = "currency";

    private PrefManager prefManager;
    private StringRequest strReq;
    private ArrayList<Order> orders;
    private View rootView;
    /**
     * Adapter index of the top visible row, restored once the order list is built; 0 means no
     * scroll is restored.
     */
    private int listPosition;
    private PartnerInfoSalesFragment.ViewHolder viewHolder;

    public PartnerInfoSalesFragment() {
        // Required empty public constructor
    }

    public static PartnerInfoSalesFragment newInstance() {
        return new PartnerInfoSalesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_partner_info_sales, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        init();

        if (savedInstanceState != null) {
            listPosition = savedInstanceState.getInt(SCROLL_POSITION);
        }

        viewOrder();
        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving is skipped when the view holder or list was never created, and then no position
        // is stored.
        if (outState != null && viewHolder != null && viewHolder.listOrder != null) {
            outState.putInt(SCROLL_POSITION, viewHolder.listOrder.getFirstVisiblePosition());
            listPosition = viewHolder.listOrder.getFirstVisiblePosition();
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            listPosition = savedInstanceState.getInt(SCROLL_POSITION);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the sales request code triggers a reload, whatever the result code. The balance
        // screen's result is ignored here.
        if (requestCode == Utility.REQUEST_PARTNER_VIEW_ORDER_SALES) {
            viewOrder();
        }
    }

    public static class ViewHolder {
        public final TextView toolbarText;
        public final ListView listOrder;
        public final TextView noOrderView;
        public final TextView totalBalanceView;

        public ViewHolder(View view, Activity activity) {
            // getActivity() must be non-null, because the toolbar title is looked up in the
            // activity's views, not in this fragment's view.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            listOrder = view.findViewById(R.id.order_list);
            noOrderView = view.findViewById(R.id.no_order);
            totalBalanceView = view.findViewById(R.id.total_balance);
        }
    }

    private void init() {
        prefManager = new PrefManager(getActivity());

        // Tapping the balance opens AccountBalanceAct with the balance request code.
        viewHolder.totalBalanceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent accountBalance = new Intent(getContext(), AccountBalanceAct.class);
                startActivityForResult(accountBalance, Utility.REQUEST_PARTNER_VIEW_ORDER_BALANCE);
            }
        });
        Utility.changeTextColor(getContext(), viewHolder.totalBalanceView);
    }

    private void viewOrder() {
        if (Utility.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());
            // When logged out, nothing is sent and no toast is shown, unlike the offline case.
            if (prefManager.isLoggedIn()) {
                viewOrderOnline();
            }
        } else {
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewOrderOnline() {
        // The list stays hidden until loadOrders shows it. There is no loading indicator, and with
        // a null "order" the list stays invisible while the empty text is left unchanged.
        viewHolder.listOrder.setVisibility(View.INVISIBLE);
        strReq = new StringRequest(Request.Method.POST, Utility.URL_PARTNER_VIEW_SALES, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_SALES, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean error = jsonObject.getBoolean(Utility.TAG_ERROR);
                    if (!error) {
                        if (!jsonObject.isNull(TAG_ORDER)) {
                            // The parsed array replaces the whole order list; nothing is appended.
                            orders = Order.fromJsonAccountSales(jsonObject.getJSONArray(TAG_ORDER));
                            loadOrders();
                        }
                        if (!jsonObject.isNull(TAG_BALANCE)) {
                            JSONObject balance = jsonObject.getJSONObject(TAG_BALANCE);
                            String currency = balance.getString(TAG_BALANCE_CURRENCY);
                            int totalBalance = balance.getInt(TAG_BALANCE_TOTAL);
                            // For example, currency "IDR" and total_balance 1500000 under an
                            // English locale show "IDR 1,500,000".
                            viewHolder.totalBalanceView.setText(String.format(Locale.getDefault(), "%s %s", currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(totalBalance)));
                        }
                    } else {
                        String errorMessage = jsonObject.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_SALES, Utility.TAG_LOG_ERROR, errorMessage));
                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A malformed response leaves the list hidden and the balance text unchanged.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure is only logged, so the list stays invisible.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_SALES, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                return params;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ACCOUNT_SALES);
    }

    @Override
    public void onStop() {
        if (strReq != null) {
            // Cancelling stops Volley from delivering the response to views after the fragment
            // stops.
            strReq.cancel();
        }
        super.onStop();
    }

    private void loadOrders() {
        // Null or empty orders show the empty-state text instead of the list.
        if (orders != null && orders.size() > 0) {
            viewHolder.listOrder.setVisibility(View.VISIBLE);
            viewHolder.noOrderView.setVisibility(View.GONE);
            viewHolder.listOrder.setAdapter(new PartnerInfoSalesAdapter(getActivity(), R.layout.list_partner_info_sales, orders, this));
            if (listPosition != 0) {
                // Posted so the selection is applied after the list has taken in the new adapter.
                viewHolder.listOrder.post(new Runnable() {
                    @Override
                    public void run() {
                        viewHolder.listOrder.setSelection(listPosition);
                    }
                });
            }
            viewHolder.listOrder.setVisibility(View.VISIBLE);
        } else {
            viewHolder.listOrder.setVisibility(View.GONE);
            viewHolder.noOrderView.setVisibility(View.VISIBLE);
        }
    }
}
