/*
 * Renders each OrderLine as a row with an image, title, price and quantity, and uses the line's
 * numeric category to decide which fields to show. getView takes the line at the given position
 * and inflates the row only when no recycled view is passed in. It loads the image with Glide from
 * a base URL plus the line's image name, then sets visibility and text on the price and quantity
 * views. Since the superclass holds no items, getCount reads the list's size directly.
 */
package com.milalia.gondesselaludihati.adpt.rer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.OrderLine;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class OrderDetailLinesAdapter extends ArrayAdapter<OrderLine> {
    private Context context;
    private int resource;
    private ArrayList<OrderLine> lines;

    public OrderDetailLinesAdapter(Context context, int resource, ArrayList<OrderLine> lines) {
        super(context, resource);

        this.context = context;
        this.resource = resource;
        this.lines = lines;
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        OrderLine line = this.lines.get(position);

        if(view == null) {
            view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        ViewHolder mViewHolder = new ViewHolder(view);
        view.setTag(mViewHolder);

        // The full URL is the base constant followed directly by line.image, with no separator
        // added between them.
        String imageUrl = Utility.URL_ITEM_IMAGE + line.image;
        Glide.with(context).load(imageUrl).apply(Utility.defaultRequestOptions()).into(mViewHolder.image);
        mViewHolder.nameText.setText(line.title);

        // Category 3 hides both price and quantity. Every other category shows the price when it
        // is nonzero, and only categories 0 and 5 show a quantity.
        if(line.category != 3) {
            // A zero price uses INVISIBLE rather than GONE, so the view keeps its space and the
            // row layout does not shift.
            if(line.price != 0) {
                mViewHolder.priceText.setVisibility(View.VISIBLE);
                // The output is the currency text, a space, and the amount grouped for the default
                // locale; for example, 15000 becomes 15,000 under an English locale.
                mViewHolder.priceText.setText(String.format(Locale.getDefault(), "%s %s", line.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(line.price)));
            }
            else {
                mViewHolder.priceText.setVisibility(View.INVISIBLE);
            }

            if(line.category == 0 || line.category == 5) {
                mViewHolder.qtyText.setVisibility(View.VISIBLE);

                // With a text_quantity the template receives both the number and that text;
                // without one it receives only the number.
                if(line.text_quantity != null)
                    mViewHolder.qtyText.setText(String.format(Locale.getDefault(), getContext().getString(R.string.order_detail_lines_quantity_text), line.quantity, line.text_quantity));
                else
                    mViewHolder.qtyText.setText(String.format(Locale.getDefault(), getContext().getString(R.string.order_detail_lines_quantity), line.quantity));
            }
            else {
                mViewHolder.qtyText.setVisibility(View.INVISIBLE);
            }

            // Every category other than 3 passes the price view to Utility.changeTextColor, even
            // when that view has just been hidden.
            Utility.changeTextColor(context, mViewHolder.priceText);
        }
        else {
            // Each branch sets visibility explicitly because a recycled row may still carry the
            // visible state of an earlier line.
            mViewHolder.priceText.setVisibility(View.INVISIBLE);
            mViewHolder.qtyText.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    @Override
    public int getCount() {
        return this.lines.size();
    }

    public static class ViewHolder {
        public final ImageView image;
        public final TextView nameText;
        public final TextView priceText;
        public final TextView qtyText;

        public ViewHolder(View view) {
            image = view.findViewById(R.id.image);
            nameText = view.findViewById(R.id.title);
            priceText = view.findViewById(R.id.price);
            qtyText = view.findViewById(R.id.quantity);
        }
    }
}
