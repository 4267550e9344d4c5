/*
 * Shows each item as its main image only, loaded by Glide from the item image base URL. The list
 * is kept in a field that getCount and getView read, since the ArrayAdapter base is built without
 * it.
 */
package com.milalia.gondesselaludihati.adpt.mymenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Item;

import java.util.ArrayList;

/**
 * Item adapter of the partner's list editor that shows only the item image.
 */

public class MyComponentListGridAdapter extends ArrayAdapter<Item> {
    private Context context;
    private int resource;
    private ArrayList<Item> items;

    public MyComponentListGridAdapter(Context context, int resource, ArrayList<Item> list) {
        // No list goes to the base adapter, so the getCount override below supplies the row count.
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
        // Recycled views are reused as they are, and the image view is looked up on each bind
        // instead of being cached in a holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(resource, parent, false);
        }

        ImageView imageView = convertView.findViewById(R.id.image);

        // The image name is taken from images at index Item.MAIN_IMAGE. Starting a new Glide load
        // into a reused ImageView replaces any load still pending for the row's earlier position.
        Glide.with(context)
                .load(Utility.URL_ITEM_IMAGE + items.get(position).images[Item.MAIN_IMAGE])
                .apply(Utility.defaultRequestOptions())
                .into(imageView);

        return convertView;
    }
}
