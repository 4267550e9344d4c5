/*
 * Shows the logged-in user's shopping orders in a list fetched from the server. onCreateView
 * inflates the layout, restores a saved scroll position and calls viewOrder, which checks
 * connectivity and login before viewOrderOnline posts the token, language and app id. A successful
 * reply is parsed into orders, and loadOrders then either fills the list through
 * AccountShoppingAdapter or shows the empty-state text. The same fetch runs again when a child
 * screen started with the view-order request code returns, and onStop cancels the pending request.
 */
package com.milalia.gondesselaludihati.frg.at;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.adpt.cta.AccountShoppingAdapter;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Order;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountShoppingFragment extends Fragment {

    private static final String TAG = AccountShoppingFragment.class.getSimpleName();
    private static final String TAG_VIEW_ACCOUNT_SHOPPING = "view_account_shopping";
    private static final String TAG_ORDER = "order";

    /**
     * Bundle key for the list's first visible position, kept across recreation.
     */
    private static final String SCROLL_POSITION = "SCROLL_POSITION";

    private View rootView;
    private ViewHolder viewHolder;

    private PrefManager prefManager;
    private StringRequest strReq;

    private ArrayList<Order> orders;
    /**
     * Row index restored from saved state and applied again by loadOrders. Zero means no scrolling
     * is done.
     */
    private int listPosition;

    public static AccountShoppingFragment newInstance() {
        return new AccountShoppingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_account_shopping, container, false);
        viewHolder = new ViewHolder(rootView);
        rootView.setTag(viewHolder);

        // savedInstanceState is non-null only on recreation, so a first launch keeps listPosition
        // at 0.
        if (savedInstanceState != null) {
            listPosition = savedInstanceState.getInt(SCROLL_POSITION);
        }

        viewOrder();

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If the state is saved before onCreateView has built the holder, no position is written,
        // and a later restore reads 0 from getInt's default.
        if (viewHolder != null && viewHolder.listOrder != null) {
            listPosition = viewHolder.listOrder.getFirstVisiblePosition();
            outState.putInt(SCROLL_POSITION, listPosition);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads for this request code whatever the result code is, so the list picks up changes
        // made in the child screen.
        if (requestCode == Utility.REQUEST_ACCOUNT_VIEW_ORDER_SHOPPING) {
            viewOrder();
        }
    }

    private void viewOrder() {
        if (Utility.isOnline(getActivity())) {
            // prefManager is created here, before viewOrderOnline, because the request's getParams
            // reads it when Volley builds the body. A user who is not logged in gets no request
            // and no message.
            prefManager = new PrefManager(getActivity());
            if (prefManager.isLoggedIn()) {
                viewOrderOnline();
            }
        } else {
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewOrderOnline() {
        // The list is hidden while the request runs. Only loadOrders makes it visible again, so an
        // error reply, a missing order key or a parse failure leaves it hidden.
        viewHolder.listOrder.setVisibility(View.INVISIBLE);

        strReq = new StringRequest(Request.Method.POST, Utility.URL_ACCOUNT_SHOPPING_VIEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_SHOPPING, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    // The error flag decides the branch. False with a non-null order array leads
                    // to loadOrders. True shows the server's error message as a toast.
                    if (!jObj.getBoolean(Utility.TAG_ERROR)) {
                        if (!jObj.isNull(TAG_ORDER)) {
                            orders = Order.fromJsonAccountShopping(jObj.getJSONArray(TAG_ORDER));
                            loadOrders();
                        }
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_SHOPPING, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_SHOPPING, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            // Volley calls this when it builds the POST body, after the request has been queued.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                return params;
            }
        };

        // The tag names this call in the app-wide request queue.
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ACCOUNT_SHOPPING);
    }

    @Override
    public void onStop() {
        // Cancels the latest request so its listeners do not update the view after the fragment
        // stops.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    private void loadOrders() {
        // A null or empty orders list hides the list and shows the no-order text instead.
        if (orders != null && orders.size() > 0) {
            viewHolder.noOrderView.setVisibility(View.GONE);
            viewHolder.listOrder.setAdapter(new AccountShoppingAdapter(getActivity(), R.layout.list_account_shopping, orders, this));
            if (listPosition != 0) {
                // Posting defers setSelection until after the current work on the UI thread, by
                // which time the new adapter is attached. A position of 0 skips this step.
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

    /**
     * The list and the empty-state text are found in the fragment's own root view.
     */
    public static class ViewHolder {
        public final ListView listOrder;
        public final TextView noOrderView;

        public ViewHolder(View view) {
            listOrder = view.findViewById(R.id.order_list);
            noOrderView = view.findViewById(R.id.no_order);
        }
    }
}
