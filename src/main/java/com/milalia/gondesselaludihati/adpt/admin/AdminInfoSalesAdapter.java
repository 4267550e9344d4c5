/*
 * Renders a list of sales orders for an admin screen, one row per Order. Each row shows the order
 * number, the supplier icon, the creation date in the local timezone, the customer name and the
 * status text. The row's detail button, and its partner button when the order has a partner, open
 * OrderSellDetailActivity for that order with the admin flag set. The activity is started through
 * the owning fragment, so the result comes back to it under REQUEST_ADMIN_VIEW_ORDER_SALES.
 */
package com.milalia.gondesselaludihati.adpt.admin;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.ordersell.OrderSellDetailActivity;
import com.milalia.gondesselaludihati.frg.admin.AdminInfoSalesFragment;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Order;

import java.util.ArrayList;
import java.util.Locale;

public class AdminInfoSalesAdapter extends ArrayAdapter<Order> {
    private static final String TAG = AdminInfoSalesAdapter.class.getSimpleName();
    private Context context;
    private int resource;
    /**
     * Backing data for getView and getCount; it is not handed to the ArrayAdapter superclass, so
     * the superclass's own item list stays empty.
     */
    private ArrayList<Order> orders;
    /**
     * Launching through this fragment makes onActivityResult arrive at the fragment rather than at
     * the hosting activity.
     */
    private AdminInfoSalesFragment accountShoppingFragment;

    public AdminInfoSalesAdapter(@NonNull Context context, int resource, ArrayList<Order> orders,
                                  AdminInfoSalesFragment accountShoppingFragment) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.orders = orders;
        this.accountShoppingFragment = accountShoppingFragment;
    }

    @NonNull
    @Override
    public View getView(int position,
                        View convertView,
                        ViewGroup parent) {
        final Order order = orders.get(position);

        // A new row is inflated only when there is no recycled view; every field of a recycled row
        // is rebound below.
        if (convertView == null) {
            convertView = LayoutInflater
                    .from(getContext())
                    .inflate(resource, parent, false);
        }

        // The holder resolves this row's child views for the current bind and is stored as the
        // view's tag.
        AdminInfoSalesAdapter.ViewHolder vh = new AdminInfoSalesAdapter.ViewHolder(convertView);
        convertView.setTag(vh);

        vh.titleText.setText(order.order_no);

        // The supplier's icon path is appended to the app icon base URL, and Glide loads the
        // result into the row with the shared default request options.
        String url = Utility.URL_APP_ICON + order.supplier_icon;
        Glide.with(context)
                .load(url)
                .apply(Utility.defaultRequestOptions())
                .into(vh.icon);

        vh.dateText.setText(Utility.getDateInTimezoneString(order.creation_date));

        vh.sellerNameText.setText(order.customer_name);

        vh.statusText.setText(Utility.getOrderStatus(order.order_status, getContext()));

        // The listener is set on every bind so a recycled row opens the order it now shows, not
        // the one it showed before.
        vh.detailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), OrderSellDetailActivity.class);
                intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, order.unique_id);
                // Sets the admin flag extra to 1 alongside the order's unique id.
                intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ADMIN_FLAG, 1);
                accountShoppingFragment.startActivityForResult(intent, Utility.REQUEST_ADMIN_VIEW_ORDER_SALES);
            }
        });

        // Orders with a partner get a colored partner button that opens the same detail screen.
        // Otherwise the button is hidden, which also clears it on recycled rows that showed a
        // partner earlier.
        if (order.partner_name != null) {
            Utility.changeBackgroundColor(getContext(), vh.partnerNameText);
            vh.partnerNameText.setVisibility(View.VISIBLE);
            // account_sales_partner is a format pattern that receives the partner name.
            vh.partnerNameText.setText(String.format(Locale.getDefault(), context.getString(R.string.account_sales_partner), order.partner_name));
            vh.partnerNameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), OrderSellDetailActivity.class);
                    intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, order.unique_id);
                    intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ADMIN_FLAG, 1);
                    accountShoppingFragment.startActivityForResult(intent, Utility.REQUEST_ADMIN_VIEW_ORDER_SALES);
                }
            });
        } else {
            vh.partnerNameText.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public int getCount() {
        // Counts the adapter's own list, since the superclass holds no items.
        return orders.size();
    }

    /**
     * Caches a row's seven child views. detailText and partnerNameText are typed as Button, so the
     * layout must declare those ids as Buttons or subclasses of Button for the lookups to cast.
     */
    public static class ViewHolder {
        public final ImageView icon;
        public final TextView titleText;
        public final TextView statusText;
        public final Button detailText;
        public final TextView dateText;
        public final TextView sellerNameText;
        public final Button partnerNameText;

        public ViewHolder(View view) {
            icon =  view.findViewById(R.id.icon);
            titleText =  view.findViewById(R.id.title_text);
            statusText = view.findViewById(R.id.status);
            detailText =  view.findViewById(R.id.detail_text);
            dateText = view.findViewById(R.id.date_text);
            sellerNameText =  view.findViewById(R.id.seller_name);
            partnerNameText = view.findViewById(R.id.partner_name);
        }
    }
}
