/*
 * Binds a list of Item records to rows that show a remotely loaded main image, the title, a
 * formatted price and the content text. The constructor keeps its own reference to the list, and
 * getCount and getView both read that reference. Each row view is inflated once, and its child
 * views are cached in a ViewHolder stored as the view's tag.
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
 * Item adapter of the partner's list editor: one row with image, title, price and content.
 */

public class MyComponentListListDetailAdapter extends ArrayAdapter<Item> {
    private Context context;
    private int resource;
    private ArrayList<Item> items;

    /**
     * The list is not passed to the ArrayAdapter superclass. It is kept in items instead, which is
     * why getCount is overridden to report that list's size.
     */
    public MyComponentListListDetailAdapter(Context context, int resource, ArrayList<Item> list) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.items = list;
    }

    /**
     * Caches the four child views of a row so a recycled row does not repeat the findViewById
     * lookups.
     */
    public static class ViewHolder {
        public final ImageView image;
        public final TextView titleText;
        public final TextView detailText;
        public final TextView contentText;

        public ViewHolder(View view) {
            image = view.findViewById(R.id.image);
            titleText = view.findViewById(R.id.title);
            detailText = view.findViewById(R.id.detail);
            contentText = view.findViewById(R.id.content);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Reuses convertView when the list supplies one. A newly inflated view gets its holder
     * attached as the tag, so the cast of getTag below always finds a ViewHolder.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(resource, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        Item item = items.get(position);

        // The image URL is the base item-image URL followed by the file name stored at the
        // main-image index of item.images.
        Glide.with(context)
                .load(Utility.URL_ITEM_IMAGE + item.images[Item.MAIN_IMAGE])
                .apply(Utility.defaultRequestOptions())
                .into(viewHolder.image);

        viewHolder.titleText.setText(item.title);

        // A price of zero or less clears the detail text, so a recycled row never keeps the
        // previous row's price. For example, a price of 1500 with currency "IDR" in an English
        // locale gives "IDR 1,500".
        if (item.price > 0) {
            viewHolder.detailText.setText(String.format(Locale.getDefault(), "%s %s", item.currency,
                    NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
            Utility.changeTextColor(context, viewHolder.detailText);
        } else {
            viewHolder.detailText.setText("");
        }

        viewHolder.contentText.setText(item.content);

        return convertView;
    }
}
