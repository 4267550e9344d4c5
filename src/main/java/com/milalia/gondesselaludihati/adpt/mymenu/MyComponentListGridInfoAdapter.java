/*
 * Shows each item as its main image, with the title in a top text and, for priced items, the
 * currency and grouped price in a bottom bar. Rows are inflated once and reused, and their views
 * are looked up again on each bind. The list lives in a field that getCount and getView read.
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
 * Item adapter of the partner's list editor that shows the image with the title on top and the price at the bottom.
 */

public class MyComponentListGridInfoAdapter extends ArrayAdapter<Item> {
    private Context context;
    private int resource;
    private ArrayList<Item> items;

    public MyComponentListGridInfoAdapter(Context context, int resource, ArrayList<Item> list) {
        // The base adapter holds no list, so the getCount override below decides the number of
        // rows.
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
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(resource, parent, false);
        }

        // All four views are looked up on every bind, because no holder is stored in the tag.
        ImageView imageView = convertView.findViewById(R.id.image);
        TextView topTextView = convertView.findViewById(R.id.top_text);
        TextView bottomTextView = convertView.findViewById(R.id.bottom_text);
        View bottom = convertView.findViewById(R.id.bottom);

        Item item = items.get(position);
        topTextView.setText(item.title);
        // Only a price above zero is shown. For example, currency "USD" and price 25000 read "USD
        // 25,000" in an English locale. A zero or negative price hides the whole bottom container.
        if (item.price > 0) {
            bottomTextView.setText(String.format(Locale.getDefault(), "%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
            bottom.setVisibility(View.VISIBLE);
        } else {
            // The text is cleared and the bar made INVISIBLE rather than GONE, which keeps its
            // space, so a recycled row shows no stale price.
            bottomTextView.setText("");
            bottom.setVisibility(View.INVISIBLE);
        }

        // The main image is reloaded on each bind, so a reused row shows this item's image.
        Glide.with(context)
                .load(Utility.URL_ITEM_IMAGE + item.images[Item.MAIN_IMAGE])
                .apply(Utility.defaultRequestOptions())
                .into(imageView);

        return convertView;
    }
}
