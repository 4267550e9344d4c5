/*
 * Shows a list of orders fetched from the driver history endpoint. Creating the view sets up
 * preferences, restores the saved scroll index and sends a POST request carrying the user token
 * and language. The response either fills the list through an adapter or shows the empty-state
 * view. listPosition carries the first visible row across recreation and is applied only after the
 * adapter is set, and the pending request is kept in strReq so onStop can cancel it; a result from
 * the order-view screen triggers the same reload.
 */
package com.milalia.gondesselaludihati.frg.driver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.adpt.driver.DriverInfoHistoryAdapter;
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

public class DriverInfoHistoryFragment extends Fragment {
    private static final String TAG = DriverInfoHistoryFragment.class.getSimpleName();
    public static DriverInfoHistoryFragment newInstance() {
        DriverInfoHistoryFragment fragment = new DriverInfoHistoryFragment();
        return fragment;
    }

    private PrefManager prefManager;
    private ViewHolder viewHolder;
    private View rootView;
    /**
     * Bundle key under which the first visible list row is saved.
     */
    private static final String SCROLL_POSITION = "SCROLL_POSITION";
    private static final String TAG_ORDER = "order";
    private static final String TAG_VIEW_DRIVER_HISTORY = "view_driver_history";
    /**
     * Holds the latest request so onStop can cancel it; each reload replaces it.
     */
    private StringRequest strReq;
    private ArrayList<Order> orders;
    /**
     * First visible row to scroll back to; 0 means the top and skips the scroll.
     */
    private int listPosition;

    public DriverInfoHistoryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_driver_info_history, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // init has to run before viewOrder, because the request's parameter builder reads
        // prefManager.
        init();

        // Read before the request starts, so the value is ready when the asynchronous response
        // reaches loadOrders.
        if (savedInstanceState != null) {
            listPosition = savedInstanceState.getInt(SCROLL_POSITION);
        }

        viewOrder();

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Example: if row 12 is at the top when the device rotates, 12 is stored here and the
        // recreated list scrolls back to row 12 once the data arrives.
        outState.putInt(SCROLL_POSITION, viewHolder.listOrder.getFirstVisiblePosition());
        listPosition = viewHolder.listOrder.getFirstVisiblePosition();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        // Runs after onCreateView, so it sets listPosition again from the same bundle value.
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            listPosition = savedInstanceState.getInt(SCROLL_POSITION);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this request code reloads; any other request code, and the result code, are
        // ignored.
        if (requestCode == Utility.REQUEST_ACCOUNT_VIEW_ORDER_SHOPPING) {
            viewOrder();
        }
    }

    private void init () {
        prefManager = new PrefManager(getActivity());
    }

    /**
     * When offline, it shows a toast and sends nothing; when online but logged out, it does
     * nothing, so the list keeps its inflated state.
     */
    private void viewOrder() {
        // Checking for user internet connection
        if (Utility.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());
            if (prefManager.isLoggedIn()) {
                viewOrderOnline();
            }
        }else {
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewOrderOnline() {
        // INVISIBLE rather than GONE keeps the list's space in the layout while the response is
        // awaited.
        viewHolder.listOrder.setVisibility(View.INVISIBLE);
        String tag_string_req = TAG_VIEW_DRIVER_HISTORY;
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ACCOUNT_DRIVER_HISTORY_VIEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_DRIVER_HISTORY, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The response must carry a boolean error key; a missing key or a non-JSON
                    // body throws JSONException, which is only printed, so the list stays
                    // invisible.
                    boolean error = jsonObject.getBoolean(Utility.TAG_ERROR);
                    if (!error) {
                        // A null or absent order entry counts as no history and shows the empty
                        // view.
                        if (!jsonObject.isNull(TAG_ORDER)) {
                            orders = Order.fromJsonDriverHistory(jsonObject.getJSONArray(TAG_ORDER));
                            viewHolder.noOrderView.setVisibility(View.GONE);
                            viewHolder.listOrder.setVisibility(View.VISIBLE);
                            loadOrders();
                        } else {
                            viewHolder.noOrderView.setVisibility(View.VISIBLE);
                            viewHolder.listOrder.setVisibility(View.GONE);
                        }
                    } else {
                        // For a server-side error, the server's message is shown as a toast and
                        // list visibility is left unchanged.
                        String errorMsg = jsonObject.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DRIVER_HISTORY, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures are only logged; the user sees no message and the list
                // stays invisible.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DRIVER_HISTORY, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());

                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    @Override
    public void onStop() {
        // Volley does not deliver responses for a cancelled request, so neither listener runs
        // against this fragment after it stops.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    private void loadOrders() {
        // An empty parsed array also ends in the else branch and shows the empty view, the same as
        // a null order entry.
        if (orders != null && orders.size() > 0) {
            viewHolder.listOrder.setVisibility(View.VISIBLE);
            viewHolder.noOrderView.setVisibility(View.GONE);

            DriverInfoHistoryAdapter adapter = new DriverInfoHistoryAdapter(getActivity(),
                    R.layout.list_driver_info_history, orders, this);
            viewHolder.listOrder.setAdapter(adapter);
            if (listPosition != 0) {
                // The selection is posted so that it runs on a later pass of the UI thread, after
                // the new adapter has been attached.
                viewHolder.listOrder.post(new Runnable() {
                    @Override
                    public void run() {
                        viewHolder.listOrder.setSelection(listPosition);
                    }
                });
            }
            viewHolder
                    .listOrder.setVisibility(View.VISIBLE);

        } else {
            viewHolder.listOrder.setVisibility(View.GONE);
            viewHolder.noOrderView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The title is looked up in the activity; the list and the empty view come from this
     * fragment's layout.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final ListView listOrder;
        public final TextView noOrderView;

        public ViewHolder(View rootView, Activity activity) {
            this.toolbarText = activity.findViewById(R.id.toolbar_title);
            this.listOrder = rootView.findViewById(R.id.order_list);
            this.noOrderView = rootView.findViewById(R.id.no_order);
        }
    }
}
