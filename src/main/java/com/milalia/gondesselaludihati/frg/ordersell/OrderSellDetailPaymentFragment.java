/*
 * Shows the payment breakdown of one sell order: item total, freight charge, confirmation code
 * amount, discount, driver adjustment and total price. Each amount is formatted with the default
 * locale and followed by the order's currency. The order id is read from the host activity's
 * intent and posted, together with the stored token and language, to one of two endpoints chosen
 * by the app_type integer resource. The first fetch starts in onCreateView, guarded by isFirst;
 * onStop cancels a pending request, and onStart refetches only when a cancelled request left order
 * empty. Parsed responses go through loadOrder, which hides the rows that do not apply.
 */
package com.milalia.gondesselaludihati.frg.ordersell;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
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

public class OrderSellDetailPaymentFragment extends Fragment {
    private static final String TAG = OrderSellDetailPaymentFragment.class.getSimpleName();
    /**
     * Serves as the log prefix and as the request-queue tag for this screen's request.
     */
    private static final String TAG_ORDER_SELL_DETAIL_PAYMENT = "view_order_sell_detail_payment";
    private static final String TAG_ORDER = "order";
    private static final String TAG_UNIQUE_ID = "unique_id";

    private PrefManager prefManager;

    private View rootView;
    private ViewHolder viewHolder;
    private Order order;
    private StringRequest strReq;
    /**
     * Cleared by the first onCreateView so that later view recreations redraw the held order
     * instead of sending a new request; onDestroy sets it back.
     */
    private Boolean isFirst = true;

    private String unique_id;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order_sell_detail_payment, container, false);

        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // The id must be present as an extra on the activity's intent. It is sent as unique_id
        // with the request.
        unique_id = getActivity().getIntent().getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID);

        init();

        // The first view creation sends the request. Later recreations, while the instance
        // survives, redraw the held order; if order is still null the screen stays blank until
        // onStart retries the cancelled request.
        if (isFirst) {
            isFirst = false;
            viewOrder();
        } else if (order != null) {
            loadOrder();
        }

        return rootView;
    }

    private void init() {
        prefManager = new PrefManager(getContext());

        viewHolder.toolbarText.setText(getString(R.string.order_sell_detail_payment_title));
        // Only the total price and its currency are recoloured here. The other rows keep the
        // colours from the layout.
        Utility.changeTextColor(getContext(), viewHolder.totalPriceView);
        Utility.changeTextColor(getContext(), viewHolder.totalPriceCurrencyView);
    }

    private void viewOrder() {
        // In both failure branches no request is created, so strReq is not a cancelled request and
        // the retry condition in onStart does not fire for them.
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
        // An app_type value of 3 selects the admin URL, and every other value selects the partner
        // URL. The response is parsed the same way for both.
        String requestURL = (getContext().getResources().getInteger(R.integer.app_type) == 3) ?
                Utility.URL_ORDER_SELL_ADMIN_VIEW_DETAIL_PAYMENT :
                Utility.URL_ORDER_SELL_PARTNER_VIEW_DETAIL_PAYMENT;

        strReq = new StringRequest(Request.Method.POST, requestURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_ORDER_SELL_DETAIL_PAYMENT, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);

                    // A missing error flag or a body that is not JSON throws JSONException, and
                    // nothing is shown to the user.
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);
                    if (!error) {
                        // An absent or null order leaves every field as inflated, and order stays
                        // null.
                        if (!jObj.isNull(TAG_ORDER)) {
                            JSONObject jData = jObj.getJSONObject(TAG_ORDER);

                            order = new Order(jData, 1);
                            loadOrder();
                        }
                    } else {
                        String errorMessage = jObj.getString(Utility.TAG_ERROR_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s", TAG_ORDER_SELL_DETAIL_PAYMENT, Utility.TAG_LOG_ERROR, errorMessage));

                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport and HTTP failures are only logged, with no toast.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_ORDER_SELL_DETAIL_PAYMENT, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The body carries the stored token, the language and the order id. It is built
                // when Volley sends the request.
                Map<String, String> params = new HashMap<>();

                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_ORDER_SELL_DETAIL_PAYMENT);
    }

    private void loadOrder() {
        // A money row is shown only for a positive amount; otherwise all three views are set to
        // GONE so the layout collapses. For example, total_item 1234 with a US default locale
        // shows "1,234" next to the currency.
        if (order.total_item > 0) {
            viewHolder.totalItemLabelView.setVisibility(View.VISIBLE);
            viewHolder.totalItemCurrencyView.setVisibility(View.VISIBLE);
            viewHolder.totalItemView.setVisibility(View.VISIBLE);

            viewHolder.totalItemView.setText(String.format(NumberFormat.getNumberInstance(Locale.getDefault()).format(order.total_item)));
            viewHolder.totalItemCurrencyView.setText(order.currency);
        } else {
            viewHolder.totalItemLabelView.setVisibility(View.GONE);
            viewHolder.totalItemCurrencyView.setVisibility(View.GONE);
            viewHolder.totalItemView.setVisibility(View.GONE);
        }

        // Same rule as the item row: a zero or negative freight charge hides all three views.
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

        // The total price row is always shown, even when the amount is zero.
        viewHolder.totalPriceView.setText(String.format(NumberFormat.getNumberInstance(Locale.getDefault()).format(order.total_price)));
        viewHolder.totalPriceCurrencyView.setText(order.currency);

        // Both fields must equal 1 for the confirmation code row to appear. Any other combination
        // hides the whole layout.
        if (order.payment_type == 1 && order.use_confirmation_code == 1) {
            viewHolder.confirmationCodeLayout.setVisibility(View.VISIBLE);

            viewHolder.confirmationCodeView.setText(String.format(NumberFormat.getNumberInstance(Locale.getDefault()).format(order.confirmation_code)));
            viewHolder.confirmationCodeCurrencyView.setText(order.currency);
        } else {
            viewHolder.confirmationCodeLayout.setVisibility(View.GONE);
        }

        // This row depends on the code text, not the amount. A non-empty code shows it even when
        // discount is 0, and the label is built by inserting the code into the localized discount
        // string.
        if (order.discount_code != null && order.discount_code.length() > 0) {
            viewHolder.discountLayout.setVisibility(View.VISIBLE);

            viewHolder.discountView.setText(String.format(NumberFormat.getNumberInstance(Locale.getDefault()).format(order.discount)));
            viewHolder.discountCurrencyView.setText(order.currency);
            viewHolder.discountLabelView.setText(String.format(Locale.getDefault(), getString(R.string.order_sell_detail_payment_discount), order.discount_code));
        } else {
            viewHolder.discountLayout.setVisibility(View.GONE);
        }

        // Unlike the other rows, this test is != 0, so a negative adjustment is also shown,
        // formatted with the locale's minus sign.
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
    public void onStart() {
        super.onStart();

        // Refetches only when an earlier request exists, was cancelled (as onStop does) and
        // produced no order. A fresh instance is handled by onCreateView, and a loaded order is
        // never refreshed here.
        if (order == null && strReq != null && strReq.isCanceled())
            viewOrder();
    }

    @Override
    public void onStop() {
        // Cancelling keeps Volley from delivering a response after the fragment has stopped, and
        // it marks strReq as cancelled for the check in onStart.
        if (strReq != null)
            strReq.cancel();

        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Lets a reused instance send a new request from its next onCreateView.
        isFirst = true;
    }

    /**
     * toolbarText is found in the activity layout; every other view is found in the fragment's
     * root view.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final TextView totalItemLabelView;
        public final TextView totalItemView;
        public final TextView totalItemCurrencyView;
        public final TextView freightChargeLabelView;
        public final TextView freightChargeView;
        public final TextView freightChargeCurrencyView;
        public final RelativeLayout confirmationCodeLayout;
        public final TextView confirmationCodeView;
        public final TextView confirmationCodeCurrencyView;
        public final TextView totalPriceLabelView;
        public final TextView totalPriceView;
        public final TextView totalPriceCurrencyView;
        public final RelativeLayout discountLayout;
        public final TextView discountLabelView;
        public final TextView discountView;
        public final TextView discountCurrencyView;
        public final TextView driverAdjustLabelView;
        public final TextView driverAdjustView;
        public final TextView driverAdjustCurrencyView;

        public ViewHolder(View rootView, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);

            totalItemLabelView = rootView.findViewById(R.id.total_item_label);
            totalItemView = rootView.findViewById(R.id.total_item);
            totalItemCurrencyView = rootView.findViewById(R.id.total_item_currency);
            freightChargeLabelView = rootView.findViewById(R.id.freight_charge_label);
            freightChargeView = rootView.findViewById(R.id.freight_charge);
            freightChargeCurrencyView = rootView.findViewById(R.id.freight_charge_currency);
            confirmationCodeLayout = rootView.findViewById(R.id.confirmation_code_layout);
            confirmationCodeView = rootView.findViewById(R.id.confirmation_code);
            confirmationCodeCurrencyView = rootView.findViewById(R.id.confirmation_code_currency);
            totalPriceLabelView = rootView.findViewById(R.id.total_price_label);
            totalPriceView = rootView.findViewById(R.id.total_price);
            totalPriceCurrencyView = rootView.findViewById(R.id.total_price_currency);
            discountLayout = rootView.findViewById(R.id.discount_layout);
            discountLabelView = rootView.findViewById(R.id.discount_label);
            discountView = rootView.findViewById(R.id.discount);
            discountCurrencyView = rootView.findViewById(R.id.discount_currency);
            driverAdjustLabelView = rootView.findViewById(R.id.driver_adjust_label);
            driverAdjustView = rootView.findViewById(R.id.driver_adjust);
            driverAdjustCurrencyView = rootView.findViewById(R.id.driver_adjust_currency);
        }
    }
}
