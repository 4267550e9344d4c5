/*
 * Lists the user's orders, one row per order with the order number, supplier icon, creation date,
 * supplier name and status text. The orders stay in this class's own field rather than in
 * ArrayAdapter, so getCount and getView both read that field. Tapping a row opens
 * OrderDetailActivity with the order's unique_id, started through the fragment's
 * startActivityForResult so the result returns to that fragment with the
 * REQUEST_ACCOUNT_VIEW_ORDER_SHOPPING request code.
 */
package com.milalia.gondesselaludihati.adpt.cta;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.ord.OrderDetailActivity;
import com.milalia.gondesselaludihati.frg.at.AccountShoppingFragment;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Order;

import java.util.ArrayList;

public class AccountShoppingAdapter extends ArrayAdapter<Order> {
    private Context context;
    private int resource;
    private ArrayList<Order> orders;
    private AccountShoppingFragment accountShoppingFragment;

    public AccountShoppingAdapter(@NonNull Context context, int resource, ArrayList<Order> orders,
                                  AccountShoppingFragment accountShoppingFragment) {
        // No list is passed to the superclass, so its internal list stays empty and the getCount
        // override below is what gives the list its rows.
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.orders = orders;
        this.accountShoppingFragment = accountShoppingFragment;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // The order is read before any view work, so the position must be below orders.size().
        final Order order = orders.get(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        // A new ViewHolder is built and tagged on every bind, so findViewById runs each time even
        // for recycled rows.
        ViewHolder vh = new ViewHolder(convertView);
        convertView.setTag(vh);

        vh.titleText.setText(order.order_no);

        Glide.with(context)
                .load(Utility.URL_APP_ICON + order.supplier_icon)
                .apply(Utility.defaultRequestOptions())
                .into(vh.icon);

        // The stored creation date is turned into a display string in the device's time zone by
        // Utility.
        vh.dateText.setText(Utility.getDateInTimezoneString(order.creation_date));
        vh.sellerNameText.setText(order.supplier_name);
        // The status code becomes readable text through Utility, which needs a context for its
        // strings.
        vh.statusText.setText(Utility.getOrderStatus(order.order_status, getContext()));

        // The listener is replaced on every bind and captures this row's final order, so a
        // recycled row opens the right order.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), OrderDetailActivity.class);
                intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, order.unique_id);
                // Starting through the fragment rather than the context sends the result to the
                // fragment's onActivityResult.
                accountShoppingFragment.startActivityForResult(intent, Utility.REQUEST_ACCOUNT_VIEW_ORDER_SHOPPING);
            }
        });

        return convertView;
    }

    @Override
    public int getCount() {
        // Must match the list used in getView, since the superclass holds no items of its own.
        return orders.size();
    }

    public static class ViewHolder {
        public final ImageView icon;
        public final TextView titleText;
        public final TextView dateText;
        public final TextView sellerNameText;
        public final TextView statusText;

        public ViewHolder(View view) {
            icon = view.findViewById(R.id.icon);
            titleText = view.findViewById(R.id.title_text);
            dateText = view.findViewById(R.id.date_text);
            sellerNameText = view.findViewById(R.id.seller_name);
            statusText = view.findViewById(R.id.status);
        }
    }
}
