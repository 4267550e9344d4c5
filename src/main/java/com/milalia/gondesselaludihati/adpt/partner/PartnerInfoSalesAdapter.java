/*
 * Lists a partner's sales orders, one row per Order, showing the order number, supplier icon,
 * creation date, customer name and a status text derived from the order status code. Each row's
 * detail button opens the order detail screen for that order. That screen is started from the
 * sales fragment, so its result comes back to that fragment under the sales request code.
 */
package com.milalia.gondesselaludihati.adpt.partner;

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
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.ordersell.OrderSellDetailActivity;
import com.milalia.gondesselaludihati.frg.partner.PartnerInfoSalesFragment;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Order;

import java.util.ArrayList;

public class PartnerInfoSalesAdapter extends ArrayAdapter<Order> {

    private static final String TAG = PartnerInfoSalesAdapter.class.getSimpleName();
    private Context context;
    private int resource;
    /**
     * Rows come from this list, because the superclass is constructed without items.
     */
    private ArrayList<Order> orders;
    private PartnerInfoSalesFragment partnerInfoSalesFragment;

    public PartnerInfoSalesAdapter(Context context, int resource, ArrayList<Order> orders, PartnerInfoSalesFragment partnerInfoSalesFragment) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.orders = orders;
        this.partnerInfoSalesFragment = partnerInfoSalesFragment;
    }

    /**
     * Method override start
     */

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Final so the detail listener captures this row's order.
        final Order order = orders.get(position);

        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);

        ViewHolder holder = new ViewHolder(convertView);
        convertView.setTag(holder);

        holder.titleText.setText(order.order_no);

        // The icon URL is the app icon base constant followed by the supplier's icon name, loaded
        // asynchronously by Glide.
        String linkImage = Utility.URL_APP_ICON + order.supplier_icon;
        Glide.with(context).load(linkImage).apply(Utility.defaultRequestOptions()).into(holder.icon);

        holder.dateText.setText(order.creation_date);

        holder.buyerNameText.setText(order.customer_name);

        // Utility.getOrderStatus converts the status code into display text, using the context it
        // is given.
        holder.statusText.setText(Utility.getOrderStatus(order.order_status, getContext()));

        // The listener is replaced on each bind, so a recycled row opens the order it currently
        // shows.
        holder.detailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), OrderSellDetailActivity.class);
                // Only the order's unique_id is passed; the detail screen works from that id.
                intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, order.unique_id);
                // Using the fragment's startActivityForResult delivers
                // REQUEST_PARTNER_VIEW_ORDER_SALES to that fragment's onActivityResult.
                partnerInfoSalesFragment.startActivityForResult(intent, Utility.REQUEST_PARTNER_VIEW_ORDER_SALES);
            }
        });

        // Applied on every bind, after the listener is set.
        Utility.changeTextColor(getContext(), holder.detailText);

        return convertView;
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    /* Method override end */




    public static class ViewHolder {
        public final ImageView icon;
        public final TextView titleText;
        public final TextView statusText;
        /**
         * Despite its name this field holds a Button, which is the view that receives the click
         * listener.
         */
        public final Button detailText;
        public final TextView buyerNameText;
        public final TextView dateText;

        public ViewHolder(View view) {
            icon = view.findViewById(R.id.icon);
            titleText = view.findViewById(R.id.title_text);
            statusText = view.findViewById(R.id.status);
            detailText = view.findViewById(R.id.detail_text);
            dateText = view.findViewById(R.id.date_text);
            buyerNameText = view.findViewById(R.id.buyer_name);
        }
    }
}
