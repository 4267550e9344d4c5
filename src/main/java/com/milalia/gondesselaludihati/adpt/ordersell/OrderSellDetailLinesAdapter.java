/*
 * Renders each order line as a row with a remote image, its title and, depending on the line's
 * numeric category, a price and a quantity. Category 3 hides both fields. Other categories show
 * the price only when it is non-zero, and show the quantity only for categories 0 and 5, choosing
 * a longer format string when text_quantity is present. Every branch sets visibility explicitly,
 * because a recycled row may still carry the state of the line it showed before.
 */
package com.milalia.gondesselaludihati.adpt.ordersell;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.OrderLine;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class OrderSellDetailLinesAdapter extends ArrayAdapter<OrderLine> {
    private Context context;
    private int resource;
    private ArrayList<OrderLine> lines;

    public OrderSellDetailLinesAdapter(Context context, int resource, ArrayList<OrderLine> lines) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.lines = lines;
    }

    /**
     * Method Overrides start
     */

    @NonNull
    @Override
    public View getView(int i, @Nullable View convertView, @NonNull ViewGroup parent) {
        OrderLine line = lines.get(i);

        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);

        ViewHolder holder = new ViewHolder(convertView);
        convertView.setTag(holder);

        // The image URL is the shared base constant followed by the line's image name; Glide loads
        // it asynchronously with the app's default request options.
        String linkImage = Utility.URL_ITEM_IMAGE + line.image;
        Glide.with(context).load(linkImage).apply(Utility.defaultRequestOptions()).into(holder.image);

        // Name
        holder.nameText.setText(line.title);

        // Category 3 skips both fields and hides them below.
        if (line.category != 3) {
            // Price
            if (line.price != 0) {
                // INVISIBLE rather than GONE keeps the field's space, so rows stay aligned whether
                // or not a price is shown.
                holder.priceText.setVisibility(View.VISIBLE);

                // Grouping follows the default locale, so 15000 becomes "15,000" in an English
                // locale or "15.000" in an Indonesian one, and with currency "IDR" the text reads
                // "IDR 15.000".
                NumberFormat nf = NumberFormat.getNumberInstance(Locale.getDefault());
                String price = nf.format(line.price);
                String totalPriceText = String.format(Locale.getDefault(), "%s %s", line.currency, price);

                holder.priceText.setText(totalPriceText);
            } else {
                holder.priceText.setVisibility(View.INVISIBLE);
            }

            // Total Buy / Quantity
            if (line.category == 0 || line.category == 5) {
                holder.qtyText.setVisibility(View.VISIBLE);

                // With text_quantity present, the format receives both the quantity and that text;
                // otherwise it receives the quantity alone through a separate string resource.
                if (line.text_quantity != null) {
                    String totalBuyText = String.format(Locale.getDefault(),
                            getContext().getString(R.string.order_detail_lines_quantity_text),
                            line.quantity, line.text_quantity);

                    holder.qtyText.setText(totalBuyText);
                } else {
                    String totalBuyText = String.format(Locale.getDefault(),
                            getContext().getString(R.string.order_detail_lines_quantity),
                            line.quantity);

                    holder.qtyText.setText(totalBuyText);
                }
            } else {
                // Categories other than 0 and 5 hide the quantity, but their price still follows
                // the rule above.
                holder.qtyText.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.priceText.setVisibility(View.INVISIBLE);
            holder.qtyText.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return lines.size();
    }

    /* Method Overrides end */




    public static class ViewHolder {
        public final ImageView image;
        public final TextView qtyText;
        public final TextView nameText;
        public final TextView priceText;

        public ViewHolder(View view) {
            image = view.findViewById(R.id.image);
            nameText = view.findViewById(R.id.title);
            priceText = view.findViewById(R.id.price);
            qtyText = view.findViewById(R.id.quantity);
        }
    }
}
