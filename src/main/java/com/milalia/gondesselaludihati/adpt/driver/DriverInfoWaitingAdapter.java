/*
 * Lists orders waiting for the driver as rows with the order number, the supplier icon loaded by
 * Glide, the creation date and the currency with the grouped total. A detail button on each row
 * opens OrderDetailActivity for that order with the driver flag set to 1. That activity is started
 * through the fragment, so its result returns to the fragment under
 * REQUEST_ACCOUNT_VIEW_ORDER_SHOPPING. Row count comes from the order list passed in, not from
 * ArrayAdapter's own storage.
 */
package com.milalia.gondesselaludihati.adpt.driver;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.ord.OrderDetailActivity;
import com.milalia.gondesselaludihati.frg.driver.DriverInfoWaitingFragment;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Order;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * List Adapter dengan data Daftar Menunggu Pengantaran Driver
 */

public class DriverInfoWaitingAdapter extends ArrayAdapter<Order> {

    private static final String TAG = DriverInfoWaitingAdapter.class.getSimpleName();

    public static class ViewHolder {
        public final ImageView icon;
        public final TextView titleText;
        public final Button detailText;
        public final TextView dateText;
        public final TextView totalText;

        public ViewHolder(View root) {
            icon = root.findViewById(R.id.icon);
            titleText = root.findViewById(R.id.title_text);
            detailText = root.findViewById(R.id.detail_text);
            dateText = root.findViewById(R.id.date_text);
            totalText = root.findViewById(R.id.total);
        }
    }

    private Context context;
    private int resource;
    private ArrayList<Order> orders;
    private DriverInfoWaitingFragment driverInfoWaitingFragment;

    public DriverInfoWaitingAdapter(Context context, int resource, ArrayList<Order> orders, DriverInfoWaitingFragment driverInfoWaitingFragment) {
        // Only the resource reaches the superclass, so the list size must come from orders through
        // getCount.
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.orders = orders;
        this.driverInfoWaitingFragment = driverInfoWaitingFragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The order is read by position from the caller's list, so the position must be less than
        // its size.
        final Order order = orders.get(position);

        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        // The holder is rebuilt on each call, recycled row or not.
        ViewHolder holder = new ViewHolder(convertView);
        convertView.setTag(holder);

        // Asssign Title
        holder.titleText.setText(order.order_no);

        // Update Icon
        String iconUrl = Utility.URL_APP_ICON + order.supplier_icon;
        // The URL joins the icon base and supplier_icon directly, with no separator added here.
        Glide.with(context).load(iconUrl).apply(Utility.defaultRequestOptions()).into(holder.icon);

        // Assign Creation Date
        holder.dateText.setText(Utility.getDateInTimezoneString(order.creation_date));

        // Assign Total
        holder.totalText.setText(String.format(Locale.getDefault(), "%s %s",
                order.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(order.total_price)));

        // Detail Button
        holder.detailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), OrderDetailActivity.class);
                intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, order.unique_id);
                intent.putExtra(Utility.EXTRA_DRIVER_FLAG, 1);
                // Going through the fragment lets it receive the result with
                // REQUEST_ACCOUNT_VIEW_ORDER_SHOPPING when the detail screen closes.
                driverInfoWaitingFragment.startActivityForResult(intent, Utility.REQUEST_ACCOUNT_VIEW_ORDER_SHOPPING);
            }
        });

        // The detail button's text color is set on every bind, so recycled rows get it again.
        Utility.changeTextColor(context, holder.detailText);

        return convertView;
    }

    @Override
    public int getCount() {
        // Reads the external list, since the superclass holds no items.
        return orders.size();
    }
}
