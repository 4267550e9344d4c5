/*
 * Shows the bank-transfer payment instructions for an order and leads on to its payment detail or
 * payment confirmation screen. onCreateView inflates the layout, binds the ViewHolder, reads the
 * order id from the host activity's intent and wires the buttons in init. The Order is taken from
 * a CheckoutAct host only while isFirst is true, and loadOrder then fills the amount, confirmation
 * code, bank account and deadline texts. isFirst turns false on that first pass and goes back to
 * true only in onDestroy, so later view creations on the same instance skip the fill.
 */
package com.milalia.gondesselaludihati.frg.cart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.cart.CheckoutAct;
import com.milalia.gondesselaludihati.act.ord.OrderConfirmPaymentActivity;
import com.milalia.gondesselaludihati.act.ord.OrderDetailPaymentActivity;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Order;

import java.text.NumberFormat;
import java.util.Locale;

public class CheckoutBankTransferFragment extends Fragment {

    private static final String TAG = CheckoutBankTransferFragment.class.getSimpleName();

    // Json Tag
    private static final String TAG_VIEW_CHECKOUT = "view_checkout";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_ORDER = "order";

    private String unique_id;

    /**
     * Gates the one-time order fill in onCreateView: false after the first view creation, true
     * again after onDestroy.
     */
    private Boolean
            isFirst = true;

    private StringRequest
            strReq;

    private Order order;
    private PrefManager prefManager;

    // Objects
    private  ViewHolder viewHolder;
    private View rootView;

    public static class ViewHolder
    {
        public final TextView
                toolbarText,
                totalPaymentLabelView,
                totalPaymentView,
                paymentMethodLabelView,
                informationView,
                warningView,
                bcaAccountView;
        public final Button
                detailButton,
                confirmButton;

        /**
         * The toolbar title is looked up in the host activity because it belongs to the activity's
         * layout; every other view comes from the inflated fragment layout.
         */
        public ViewHolder(View view, Activity activity)
        {
            toolbarText = activity.findViewById(R.id.toolbar_title);

            totalPaymentLabelView = view.findViewById(R.id.total_payment_label);
            totalPaymentView = view.findViewById(R.id.total_payment);
            paymentMethodLabelView = view.findViewById(R.id.payment_method_label);
            informationView = view.findViewById(R.id.information);
            warningView = view.findViewById(R.id.warning);
            bcaAccountView = view.findViewById(R.id.payment_method_bca_account);

            detailButton = view.findViewById(R.id.view_detail);
            confirmButton = view.findViewById(R.id.button_confirm);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.frg_check, container, false);

        // Binding Layout
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // This id is null when the host intent has no such extra, and both buttons pass it on
        // unchanged.
        unique_id = getActivity().getIntent().getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID);

        init();

        if (isFirst)
        {
            isFirst = false;

            // A host of any other type leaves order as it was, and loadOrder then reads its fields
            // directly.
            if (getActivity() instanceof CheckoutAct)
                order = ((CheckoutAct)getActivity()).getOrder();

            loadOrder();
        }

        return rootView;
    }

    private void init()
    {
        prefManager = new PrefManager(getContext());

        viewHolder.toolbarText.setText(getString(R.string.cart_checkout_title));

        Utility.changeTextColor(getContext(), viewHolder.totalPaymentLabelView);
        Utility.changeTextColor(getContext(), viewHolder.detailButton);
        Utility.changeTextColor(getContext(), viewHolder.paymentMethodLabelView);
        Utility.changeBackgroundColor(getContext(), viewHolder.confirmButton);

        viewHolder.detailButton.setOnClickListener(view -> {
            Intent intent = new Intent(getContext(), OrderDetailPaymentActivity.class);
            intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, unique_id);
            startActivity(intent);
        });

        // Finishing the host after starting the confirmation screen takes the checkout off the
        // back stack, while the detail button leaves it open to return to.
        viewHolder.confirmButton.setOnClickListener(view -> {
            Intent intent = new Intent(getContext(), OrderConfirmPaymentActivity.class);
            intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, unique_id);
            startActivity(intent);
            getActivity().finish();
        });
    }

    /**
     * Every text here is built from order, so order must already be set when this runs.
     */
    private void loadOrder()
    {
        // The amount is grouped by the default locale's number format. For example, currency IDR
        // with total_price 150000 gives "IDR 150,000" in an English locale.
        viewHolder.totalPaymentView.setText(String.format(Locale.getDefault(), "%s %s",
                order.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(order.total_price)));

        viewHolder.informationView.setText(String.format(Locale.getDefault(), getString(R.string.checkout_information), order.confirmation_code));

        // The arguments fill the resource pattern in this order: account number first, then
        // account name.
        viewHolder.bcaAccountView.setText(String.format(Locale.getDefault(), getString(R.string.checkout_bank_account), order.bca_account_number, order.bca_account_name));

        // The deadline pattern receives the reject day first, then the reject date.
        viewHolder.warningView.setText(String.format(Locale.getDefault(), getString(R.string.checkout_warning), order.reject_day, order.reject_date));
    }

    @Override
    public void onStop() {
        if (strReq != null)
            strReq.cancel();

        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Re-arms the one-time order fill in case this instance creates a view again.
        isFirst = true;
    }
}
