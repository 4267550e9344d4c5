/*
 * Shows each item as its main image with a title and, if the item is priced, a currency-prefixed
 * price whose color is set through Utility.changeTextColor. Views are looked up on every bind of a
 * reused row. The item list is kept in a field that getCount and getView read.
 */
package com.milalia.gondesselaludihati.adpt.mymenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Item;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Item adapter of the partner's list editor that shows the image with title and price.
 */

public class MyComponentListGridSpaceAdapter extends ArrayAdapter<Item> {
    private Context context;
    private int resource;
    private ArrayList<Item> items;

    public MyComponentListGridSpaceAdapter(Context context, int resource, ArrayList<Item> list) {
        // The list is kept only in the field, so the base adapter is empty and getCount below must
        // report the size.
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.items = list;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Views are inflated only when none is recycled, and the lookups below run on every bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(resource, parent, false);
        }

        ImageView imageView = convertView.findViewById(R.id.image);
        TextView titleView = convertView.findViewById(R.id.title);
        TextView priceView = convertView.findViewById(R.id.price);

        Item item = items.get(position);
        titleView.setText(item.title);
        // A price above zero is formatted with the default locale's grouping after the currency,
        // for example "USD 25,000". A price of zero or below hides only the price view, and the
        // title stays visible.
        if (item.price > 0) {
            priceView.setText(String.format(Locale.getDefault(), "%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
            Utility.changeTextColor(context, priceView);
            priceView.setVisibility(View.VISIBLE);
        } else {
            priceView.setText("");
            // INVISIBLE keeps the price view's space in the layout, and clearing the text leaves
            // no stale price on a recycled row.
            priceView.setVisibility(View.INVISIBLE);
        }

        // The image comes from the Item.MAIN_IMAGE slot of the item's images.
        Glide.with(context)
                .load(Utility.URL_ITEM_IMAGE + item.images[Item.MAIN_IMAGE])
                .apply(Utility.defaultRequestOptions())
                .into(imageView);

        return convertView;
    }
}
