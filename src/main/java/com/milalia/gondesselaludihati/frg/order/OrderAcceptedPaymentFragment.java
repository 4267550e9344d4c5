/*
 * Shows a confirmation screen after a payment has been accepted. It reads the order id from the
 * host activity's intent, posts it with the saved token and language to the accepted-payment
 * endpoint through the shared Volley queue, and fills in the order number, currency and formatted
 * total from the reply. The fields order, strReq and isFirst drive the lifecycle: onCreateView
 * starts the first fetch, onStop cancels the request, and onStart fetches again only when that
 * cancel left no order. The done button closes the host activity, while the detail button opens
 * the order's detail screen on top of it.
 */
package com.milalia.gondesselaludihati.frg.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.ord.OrderDetailActivity;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.model.Order;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static android.widget.Toast.LENGTH_SHORT;
import static com.milalia.gondesselaludihati.hlp.Utility.EXTRA_SELECTED_ORDER_ID;
import static com.milalia.gondesselaludihati.hlp.Utility.TAG_ERROR;
import static com.milalia.gondesselaludihati.hlp.Utility.TAG_ERROR_MESSAGE;
import static com.milalia.gondesselaludihati.hlp.Utility.TAG_HL;
import static com.milalia.gondesselaludihati.hlp.Utility.TAG_LOG_ERROR;
import static com.milalia.gondesselaludihati.hlp.Utility.TAG_LOG_RESPONSE;
import static com.milalia.gondesselaludihati.hlp.Utility.TAG_TOKEN;
import static com.milalia.gondesselaludihati.hlp.Utility.URL_ORDER_VIEW_ACCEPTED_PAYMENT;
import static com.milalia.gondesselaludihati.hlp.Utility.changeBackgroundColor;
import static com.milalia.gondesselaludihati.hlp.Utility.changeTextColor;
import static com.milalia.gondesselaludihati.hlp.Utility.isOnline;

public class OrderAcceptedPaymentFragment extends Fragment {
    private static final String TAG = OrderAcceptedPaymentFragment.class.getSimpleName();

    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_ORDER = "order";
    private static final String TAG_VIEW_ACCEPTED_PAYMENT = "view_accepted_payment";
    private PrefManager prefManager;
    /**
     * Stays null when viewOrder fails its online or login check, and in that case onStart never
     * retries.
     */
    private StringRequest strReq;
    /**
     * Non-null only after a successful reply that carries an order object. onStart reads it to
     * decide whether a refetch is needed.
     */
    private Order order;
    /**
     * Set to false on the first onCreateView so that a rebuilt view does not post again. Only
     * onDestroy resets it.
     */
    private Boolean isFirst = true;
    private View rootView;
    private ViewHolder viewHolder;
    private String unique_id;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_ord_ac, container, false);

        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // unique_id comes from the host activity's intent, and an absent extra leaves it null.
        Intent intent = getActivity().getIntent();
        unique_id = intent.getStringExtra(EXTRA_SELECTED_ORDER_ID);

        // init must come first, because viewOrder uses the prefManager that init creates.
        init();

        if (isFirst) {
            isFirst = false;
            viewOrder();
        }

        return rootView;
    }

    public static class ViewHolder {
        public final TextView toolbarText;
        public final TextView orderNoView;
        public final TextView totalPriceView;
        public final TextView totalPriceCurrencyView;
        public final TextView paymentDetailLabelView;
        public final Button detailButton;
        public final Button doneButton;

        public ViewHolder(View v, Activity activity) {
            // The title view lives in the activity's layout, so it is looked up through the
            // activity.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            orderNoView = v.findViewById(R.id.order_no);
            totalPriceView = v.findViewById(R.id.total_price);
            totalPriceCurrencyView = v.findViewById(R.id.total_price_currency);
            paymentDetailLabelView = v.findViewById(R.id.payment_detail_label);
            detailButton = v.findViewById(R.id.view_detail);
            doneButton = v.findViewById(R.id.button_done);
        }
    }

    private void init() {
        prefManager = new PrefManager(getContext());

        viewHolder.toolbarText.setText(getString(R.string.cart_order_accepted_payment_title));

        viewHolder.doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done only closes the host activity and sends nothing to the server.
                getActivity().finish();
            }
        });

        // The detail screen opens on top, so going back returns to this confirmation.
        viewHolder.detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), OrderDetailActivity.class);
                intent.putExtra(EXTRA_SELECTED_ORDER_ID, unique_id);
                startActivity(intent);
            }
        });

        changeTextColor(getContext(), viewHolder.paymentDetailLabelView);
        changeTextColor(getContext(), viewHolder.detailButton);
        changeBackgroundColor(getContext(), viewHolder.doneButton);
    }

    /**
     * Posts only when the device is online and the user is logged in. Otherwise a toast gives the
     * reason and no request is built.
     */
    private void viewOrder() {
        if (isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                viewOrderOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, LENGTH_SHORT).show();
        }
    }

    private void viewOrderOnline() {
        strReq = new StringRequest(Request.Method.POST, URL_ORDER_VIEW_ACCEPTED_PAYMENT, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCEPTED_PAYMENT, TAG_LOG_RESPONSE, response));

                try {
                    JSONObject root = new JSONObject(response);
                    // A missing error key or malformed JSON lands in the catch below, which only
                    // prints the stack trace.
                    boolean error = root.getBoolean(TAG_ERROR);
                    if (!error) {
                        // isNull is true for an absent key as well as for JSON null, so either
                        // case leaves the screen empty and order null.
                        if (!root.isNull(TAG_ORDER)) {
                            JSONObject json = root.getJSONObject(TAG_ORDER);
                            order = new Order(json, 3);

                            loadOrder();
                        }
                    } else {
                        // A server-side error shows the server's own message as a toast, and order
                        // stays null.
                        String errorMsg = root.getString(TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCEPTED_PAYMENT, TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged. order stays null, so the next onStart after a stop
                // tries again.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCEPTED_PAYMENT, TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(TAG_TOKEN, prefManager.getUserToken());
                params.put(TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ACCEPTED_PAYMENT);
    }

    /**
     * The currency and total sit in separate views. The total uses the default locale's grouping,
     * so 150000 shows as 150,000 in an English locale.
     */
    private void loadOrder() {
        NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
        viewHolder.totalPriceCurrencyView.setText(order.currency);
        viewHolder.orderNoView.setText(order.order_no);
        viewHolder.totalPriceView.setText(format.format(order.total_price));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Retries only a request that onStop cancelled before an order was parsed. A loaded order
        // blocks any refetch, even though onStop cancels every request.
        if (order == null && strReq != null && strReq.isCanceled()) {
            viewOrder();
        }
    }

    @Override
    public void onStop() {
        // Cancelling keeps Volley from calling onResponse after the fragment has stopped.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isFirst = true;
    }
}
