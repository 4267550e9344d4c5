/*
 * Shows the shipment tracking for one order. The order id comes from the host activity's intent,
 * and a POST request fetches the order from the tracking endpoint. The parsed Order fills the
 * expedition, service and waybill texts and a list of tracking entries. The fetch starts from
 * onStart, guarded by isFirst, so it runs once per loaded order; onStop cancels any pending
 * request and, while nothing has arrived yet, rearms isFirst so the next onStart tries again. When
 * the view is recreated while order is still held, onCreateView redraws it from memory without a
 * new request.
 */
package com.milalia.gondesselaludihati.frg.order;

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
import com.milalia.gondesselaludihati.adpt.rer.TrackAdapter;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Order;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderTrackFragment extends Fragment {
    private static final String TAG = OrderTrackFragment.class.getSimpleName();
    /**
     * Used both as the log prefix and as the request-queue tag for the tracking request.
     */
    private static final String TAG_VIEW_TRACK = "view_track";
    private static final String TAG_ORDER = "order";
    private static final String TAG_UNIQUE_ID = "unique_id";

    private PrefManager prefManager;

    private View rootView;
    private ViewHolder viewHolder;
    private Order order;
    private StringRequest strReq;
    /**
     * Gates the network fetch in onStart. It is cleared before the request is sent, set back to
     * true by onStop only while order is still null, and set back to true by onDestroy.
     */
    private Boolean isFirst = true;

    private String unique_id;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_trac, container, false);

        // Views are looked up once here and reused by init and loadOrder. The toolbar title lives
        // in the activity layout, so the holder needs the activity as well as the root view.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // The order id is read from the activity's intent, not from fragment arguments, so the
        // hosting activity must carry this extra. It is sent as unique_id in every request.
        unique_id = getActivity().getIntent().getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID);

        init();

        // Non-null only when this fragment instance kept data from an earlier load, for example
        // when its view is rebuilt after returning from the back stack; the new views are refilled
        // without another request.
        if (order != null)
            loadOrder();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Clearing the flag before the call means a second onStart does not send a duplicate
        // request while the first is pending or after it succeeded.
        if (isFirst) {
            isFirst = false;
            viewOrder();
        }
    }

    private void init() {
        prefManager = new PrefManager(getContext());

        viewHolder.toolbarText.setText(getString(R.string.order_track_title));
        Utility.changeTextColor(getContext(), viewHolder.statusOrderLabelView);
    }

    private void viewOrder() {
        // Connectivity is checked first, then login. Each failure only shows a toast and leaves
        // isFirst false, so no retry happens until onStop resets it.
        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn())
                viewOrderOnline();
            else
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewOrderOnline() {
        // POST to the tracking endpoint. The form body comes from getParams below, which Volley
        // calls when it sends the request, so the token and language are read at that moment.
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ORDER_VIEW_TRACK, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_TRACK, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);

                    // A missing error flag throws JSONException, and the response is then dropped
                    // with only a stack trace.
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);
                    if (!error) {
                        // isNull is true for an absent key as well as a JSON null. In either case
                        // the screen stays unchanged and order stays null, so the next stop/start
                        // cycle fetches again.
                        if (!jObj.isNull(TAG_ORDER)) {
                            JSONObject jData = jObj.getJSONObject(TAG_ORDER);

                            order = new Order(jData, 5);
                            loadOrder();
                        }
                    } else {
                        String errorMessage = jObj.getString(Utility.TAG_ERROR_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_TRACK, Utility.TAG_LOG_ERROR, errorMessage));

                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures are only logged. The user sees no message, and isFirst
                // stays false.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_TRACK, Utility.TAG_LOG_ERROR, error.getMessage()));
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

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_TRACK);
    }

    /**
     * Requires order to be non-null. Each call builds a new adapter over order.Tracks, replacing
     * any earlier list contents.
     */
    private void loadOrder() {
        viewHolder.expeditionView.setText(order.expedition);
        viewHolder.expeditionTypeView.setText(order.service);
        viewHolder.waybillView.setText(order.waybill);

        viewHolder.trackList.setAdapter(new TrackAdapter(getContext(), R.layout.liotr, order.Tracks));
    }

    @Override
    public void onStop() {
        // Volley does not deliver the response of a cancelled request, so no handler runs against
        // views that are being torn down.
        if (strReq != null)
            strReq.cancel();

        // Only an unfinished load is retried on the next onStart. A loaded order is kept and
        // redrawn by onCreateView instead.
        if (order == null)
            isFirst = true;

        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Resetting here lets a reused instance fetch again on its next onStart, even if order was
        // already loaded.
        isFirst = true;
    }

    /**
     * Holds the views found for one inflated layout. The fields are final, so onCreateView builds
     * a new holder each time.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final TextView expeditionView;
        public final TextView expeditionTypeView;
        public final TextView waybillView;
        public final TextView statusOrderLabelView;
        public final ListView trackList;

        public ViewHolder(View rootView, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            expeditionView = rootView.findViewById(R.id.expedition_text);
            expeditionTypeView = rootView.findViewById(R.id.expedition_type_text);
            waybillView = rootView.findViewById(R.id.waybill_text);
            statusOrderLabelView = rootView.findViewById(R.id.status_order_label);
            trackList = rootView.findViewById(R.id.track_list);
        }
    }
}
