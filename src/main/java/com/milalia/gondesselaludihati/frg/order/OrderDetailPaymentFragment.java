/*
 * Loads an order's payment breakdown from the server and fills a summary of amounts, each with its
 * currency. onCreateView inflates the layout, builds the ViewHolder, reads the order id from the
 * host activity's intent, and calls init(). On the first creation it calls viewOrder(), which
 * checks connectivity and login. viewOrderOnline() then POSTs the token, the language and the id.
 * A successful reply is parsed into an Order held in a field, and loadOrder() reads that field to
 * set the visibility and text of each row. isFirst limits the load to one per fragment instance,
 * and onStop cancels a pending request.
 */
package com.milalia.gondesselaludihati.frg.order;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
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

public class OrderDetailPaymentFragment extends Fragment {

    // LOG
    private final static String TAG = OrderDetailPaymentFragment.class.getSimpleName();
    // TAGS
    private static final String TAG_UNIQUE_ID = "unique_id";
    /**
     * Key of the order object in the success reply.
     */
    private static final String TAG_ORDER = "order";
    /**
     * Used both as the Volley queue tag and as the label in log lines.
     */
    private static final String TAG_ORDER_DETAIL_PAYMENT = "view_order_detail_payment";
    // INSTANCES
    private ViewHolder viewHolder;
    /**
     * Cleared after the first load, so a recreated view does not refetch and stays as the layout
     * defines it. onDestroy resets it.
     */
    private Boolean isFirst = true;
    // PREFERENCE MANAGER
    private PrefManager prefManager;
    // VARIABLES
    private String unique_id;
    private View rootView;

    // MAIN
    private Order order;

    // REQUEST INSTANCES
    private StringRequest strReq;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ord_de_pa, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // A missing extra yields null, which is then sent as unique_id.
        unique_id = getActivity().getIntent().getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID);

        init();

        if (isFirst) {
            isFirst = false;
            viewOrder();
        }
        return rootView;
    }

    private void init() {
        prefManager = new PrefManager(getContext());

        viewHolder.toolbarText.setText(getString(R.string.order_detail_payment_title));

        // Only the total price label gets the colour change here; the other labels keep their
        // layout colour.
        Utility.changeTextColor(getContext(), viewHolder.totalPriceLabelView);
    }

    private void viewOrder() {
        // Offline or logged-out users get a toast and no request. Because isFirst is already
        // false, the load is not retried while this instance lives.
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
        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_ORDER_VIEW_DETAIL_PAYMENT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_ORDER_DETAIL_PAYMENT, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);

                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);
                    // When error is false but the order key is missing or JSON null, nothing is
                    // drawn and the layout's default values stay visible.
                    if (!error) {
                        if (!jObj.isNull(TAG_ORDER)) {
                            JSONObject dataObj = jObj.getJSONObject(TAG_ORDER);

                            // Kept in a field so loadOrder() can read it; loadOrder() assumes this
                            // assignment has already happened.
                            order = new Order(dataObj, 1);

                            loadOrder();
                        }
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_ORDER_DETAIL_PAYMENT, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport and HTTP failures are only logged, unlike server-reported errors,
                // which also toast.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_ORDER_DETAIL_PAYMENT, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                // Volley calls getParams at send time, so the current token and language are used.
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);

                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_ORDER_DETAIL_PAYMENT);
    }

    /**
     * The item, freight and confirmation rows are each shown only when their amount is above zero.
     * For example, freight_charge 0 hides all three freight views, while 15000 shows "15,000" with
     * an English default locale. The total price is always shown. The discount row depends on
     * whether a code is present, not on its amount. The driver adjustment row is shown for any
     * non-zero value, negatives included.
     */
    private void loadOrder() {
        if (order.total_item > 0) {
            viewHolder.totalItemLabelView.setVisibility(View.VISIBLE);
            viewHolder.totalItemCurrencyView.setVisibility(View.VISIBLE);
            viewHolder.totalItemView.setVisibility(View.VISIBLE);

            // getNumberInstance groups digits by device locale; for example, 1234567 becomes
            // "1,234,567" in en-US and "1.234.567" in id-ID.
            viewHolder.totalItemView.setText(String.format(NumberFormat.getNumberInstance(Locale.getDefault()).format(order.total_item)));
            viewHolder.totalItemCurrencyView.setText(order.currency);
        } else {
            viewHolder.totalItemLabelView.setVisibility(View.GONE);
            viewHolder.totalItemCurrencyView.setVisibility(View.GONE);
            viewHolder.totalItemView.setVisibility(View.GONE);
        }

        if (order.freight_charge > 0) {
            viewHolder.freightChargeLabelView.setVisibility(View.VISIBLE);
            viewHolder.freightChargeCurrencyView.setVisibility(View.VISIBLE);
            viewHolder.freightChargeView.setVisibility(View.VISIBLE);

            viewHolder.freightChargeView.setText(String.format(NumberFormat.getNumberInstance(Locale.getDefault()).format(order.freight_charge)));
            viewHolder.freightChargeCurrencyView.setText(order.currency);
        } else {
            viewHolder.freightChargeLabelView.setVisibility(View.GONE);
            viewHolder.freightChargeCurrencyView.setVisibility(View.GONE);
            viewHolder.freightChargeView.setVisibility(View.GONE);
        }

        if (order.confirmation_code > 0) {
            viewHolder.confirmationCodeLabelView.setVisibility(View.VISIBLE);
            viewHolder.confirmationCodeCurrencyView.setVisibility(View.VISIBLE);
            viewHolder.confirmationCodeView.setVisibility(View.VISIBLE);

            viewHolder.confirmationCodeView.setText(String.format(NumberFormat.getNumberInstance(Locale.getDefault()).format(order.confirmation_code)));
            viewHolder.confirmationCodeCurrencyView.setText(order.currency);
        } else {
            viewHolder.confirmationCodeLabelView.setVisibility(View.GONE);
            viewHolder.confirmationCodeCurrencyView.setVisibility(View.GONE);
            viewHolder.confirmationCodeView.setVisibility(View.GONE);
        }

        viewHolder.totalPriceView.setText(String.format(NumberFormat.getNumberInstance(Locale.getDefault()).format(order.total_price)));
        viewHolder.totalPriceCurrencyView.setText(order.currency);

        // A null or empty discount code hides the whole discount layout, even when discount is
        // non-zero.
        if (order.discount_code != null && order.discount_code.length() > 0) {
            viewHolder.discountLayout.setVisibility(View.VISIBLE);
            viewHolder.discountView.setText(String.format(NumberFormat.getNumberInstance(Locale.getDefault()).format(order.discount)));
            viewHolder.discountCurrencyView.setText(order.currency);
            // The discount code is placed into the localized label resource, so the label shows
            // which code produced the discount.
            viewHolder.discountLabelView.setText(String.format(Locale.getDefault(), getString(R.string.order_detail_payment_discount), order.discount_code));
        } else {
            viewHolder.discountLayout.setVisibility(View.GONE);
        }

        // Tested with != 0 rather than > 0, so a negative adjustment still shows, formatted with a
        // minus sign.
        if (order.driver_adjust_price != 0) {
            viewHolder.driverAdjustLabelView.setVisibility(View.VISIBLE);
            viewHolder.driverAdjustCurrencyView.setVisibility(View.VISIBLE);
            viewHolder.driverAdjustView.setVisibility(View.VISIBLE);

            viewHolder.driverAdjustView.setText(String.format(NumberFormat.getNumberInstance(Locale.getDefault()).format(order.driver_adjust_price)));
            viewHolder.driverAdjustCurrencyView.setText(order.currency);
        } else {
            viewHolder.driverAdjustLabelView.setVisibility(View.GONE);
            viewHolder.driverAdjustCurrencyView.setVisibility(View.GONE);
            viewHolder.driverAdjustView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        // A cancelled request fires no callbacks, so loadOrder() is never called after the user
        // has left the screen.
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

    /**
     * Holds every view loadOrder() touches. Each amount is a label, a value and a currency view,
     * toggled together, and the discount row is a single layout.
     */
    public static class ViewHolder {
        // TEXT VIEWS
        public final TextView toolbarText, totalItemLabelView, totalItemView, totalItemCurrencyView, freightChargeLabelView, freightChargeView, freightChargeCurrencyView;
        public final TextView confirmationCodeLabelView, confirmationCodeView, confirmationCodeCurrencyView, totalPriceLabelView, totalPriceView, totalPriceCurrencyView;
        public final TextView discountLabelView, discountView, discountCurrencyView, driverAdjustLabelView, driverAdjustView, driverAdjustCurrencyView;

        // LAYOUTS
        public final RelativeLayout discountLayout;

        public ViewHolder(View contentView, Activity activity) {
            // TEXT VIEWS
            toolbarText = activity.findViewById(R.id.toolbar_title);
            totalItemLabelView = contentView.findViewById(R.id.total_item_label);
            totalItemView = contentView.findViewById(R.id.total_item);
            totalItemCurrencyView = contentView.findViewById(R.id.total_item_currency);
            freightChargeLabelView = contentView.findViewById(R.id.freight_charge_label);
            freightChargeView = contentView.findViewById(R.id.freight_charge);
            freightChargeCurrencyView = contentView.findViewById(R.id.freight_charge_currency);
            confirmationCodeLabelView = contentView.findViewById(R.id.confirmation_code_label);
            confirmationCodeView = contentView.findViewById(R.id.confirmation_code);
            confirmationCodeCurrencyView = contentView.findViewById(R.id.confirmation_code_currency);
            totalPriceLabelView = contentView.findViewById(R.id.total_price_label);
            totalPriceView = contentView.findViewById(R.id.total_price);
            totalPriceCurrencyView = contentView.findViewById(R.id.total_price_currency);
            discountLabelView = contentView.findViewById(R.id.discount_label);
            discountView = contentView.findViewById(R.id.discount);
            discountCurrencyView = contentView.findViewById(R.id.discount_currency);
            driverAdjustLabelView = contentView.findViewById(R.id.driver_adjust_label);
            driverAdjustView = contentView.findViewById(R.id.driver_adjust);
            driverAdjustCurrencyView = contentView.findViewById(R.id.driver_adjust_currency);

            // LAYOUTS
            discountLayout = contentView.findViewById(R.id.discount_layout);
        }
    }
}
