/*
 * Shows the shipping tracking of a selected sell order, fetched by POST with the session token,
 * language and order id. A successful response becomes an Order whose expedition, service and
 * waybill fill three text views and whose Tracks feed the list adapter. isFirst limits the
 * automatic fetch to the first onCreateView of this instance. onStop cancels a pending request,
 * and onStart fetches again only when no order has loaded and the last request was cancelled.
 * onDestroy resets isFirst.
 */
package com.milalia.gondesselaludihati.frg.ordersell;

import android.app.Activity;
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
import com.milalia.gondesselaludihati.adpt.ordersell.OrderSellTracksAdapter;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Order;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderSellTrackFragment extends Fragment {
    private static final String TAG = OrderSellTrackFragment.class.getSimpleName();
    private final static String TAG_SELL_VIEW_TRACK = "sell_view_track";

    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_ORDER = "order";

    private View rootView;
    private ViewHolder viewHolder;
    private PrefManager prefManager;

    private String unique_id;

    /**
     * True until the first fetch starts, so later onCreateView calls on the same instance do not
     * refetch by themselves.
     */
    private Boolean isFirst = true;

    /**
     * Stays null until a response with an order parses; onStart relies on this to decide whether
     * to refetch.
     */
    private Order order;

    /**
     * Kept so onStop can cancel it and onStart can tell whether it was cancelled.
     */
    private StringRequest strReq;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order_sell_track, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // Read from the host activity's intent; it is null if the extra is absent.
        unique_id = getActivity().getIntent().getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID);

        init();


        // The first onStart follows this call while strReq is still live and not cancelled, so
        // that onStart does not send a duplicate.
        if (isFirst) {
            isFirst = false;
            viewOrder();
        }

        return rootView;
    }

    private void init() {
        prefManager = new PrefManager(getContext());

        viewHolder.toolbarText.setText(getString(R.string.order_track_title));
    }

    private void viewOrder() {
        // Offline or logged-out cases only show a toast and leave strReq unchanged, so onStart
        // will not retry them.
        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                viewOrderOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewOrderOnline() {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ORDER_SELL_PARTNER_VIEW_TRACK, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_SELL_VIEW_TRACK, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing or non-boolean error key throws and is caught below.
                    Boolean is_error = jsonObject.getBoolean(Utility.TAG_ERROR);

                    if (!is_error) {
                        // A success response without an order object changes nothing, and the
                        // views keep their inflated defaults.
                        if (!jsonObject.isNull(TAG_ORDER)) {
                            JSONObject orderObject = jsonObject.getJSONObject(TAG_ORDER);
                            // Builds the model from the nested object; loadOrder then reads its
                            // expedition, service, waybill and Tracks.
                            order = new Order(orderObject, 5);

                            loadOrder();
                        }
                    } else {
                        String error = jsonObject.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_SELL_VIEW_TRACK, Utility.TAG_LOG_ERROR, error));

                        Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Parse failures are only logged; order stays null.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors are only logged; the request counts as finished, not cancelled,
                // so onStart will not refetch.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_SELL_VIEW_TRACK, Utility.TAG_LOG_ERROR, error.getMessage()));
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

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_SELL_VIEW_TRACK);
    }

    /**
     * Requires order to be non-null and the views to be bound. Each call installs a new adapter
     * over order.Tracks.
     */
    private void loadOrder() {
        viewHolder.expeditionView.setText(order.expedition);
        viewHolder.expeditionTypeView.setText(order.service);
        viewHolder.waybillView.setText(order.waybill);

        viewHolder.trackList.setAdapter(new OrderSellTracksAdapter(getContext(), R.layout.list_order_sell_track, order.Tracks));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Example: the user leaves while the request is in flight, so onStop cancels it and order
        // stays null. On return this check is true and the fetch runs again. Had the response
        // arrived, order would be set and nothing would be sent.
        if (order == null && strReq != null && strReq.isCanceled()) {
            viewOrder();
        }
    }

    @Override
    public void onStop() {
        // Cancelling here stops Volley from delivering a response into views of a stopped
        // fragment.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restored so that a later onCreateView on this same instance fetches again.
        isFirst = true;
    }

    /**
     * Binds the activity's toolbar title and this fragment's order fields and track list.
     */
    public static class ViewHolder {
        public final TextView toolbarText;

        public final TextView expeditionView;
        public final TextView expeditionTypeView;
        public final TextView waybillView;

        public final ListView trackList;

        public ViewHolder(View view, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);

            expeditionView = view.findViewById(R.id.expedition_text);
            expeditionTypeView = view.findViewById(R.id.expedition_type_text);
            waybillView = view.findViewById(R.id.waybill_text);

            trackList = view.findViewById(R.id.track_list);
        }
    }
}
