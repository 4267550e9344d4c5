/*
 * Grid adapter that shows each Item only as its first image, loaded by Glide from URL_ITEM_IMAGE
 * plus images[0]. When isOpen is 0 cells take no clicks. Otherwise a premium call-to-action item
 * runs Utility.CTAOnClick with a CTAButton built from the item, and any other item opens
 * ItemViewActivity for a result.
 */
package com.milalia.gondesselaludihati.adpt.app;

import static com.milalia.gondesselaludihati.hlp.Utility.EXTRA_SELECTED_LIST_VIEW_ID;
import static com.milalia.gondesselaludihati.hlp.Utility.REQUEST_ITEM_VIEW;
import static com.milalia.gondesselaludihati.hlp.Utility.URL_ITEM_IMAGE;
import static com.milalia.gondesselaludihati.hlp.Utility.defaultRequestOptions;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.item.ItemViewActivity;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.CTAButton;
import com.milalia.gondesselaludihati.model.Item;

import java.util.ArrayList;

/**
 * Item adapter that shows only the item image.
 */

public class AppListGridAdapter extends ArrayAdapter<Item> {
    /**
     * Must be an AppCompatActivity, because the click handler casts it to start ItemViewActivity
     * for a result.
     */
    private Context context;
    private int resource;
    private ArrayList<Item> items;
    /**
     * Starts at 1; setIsOpen(0) removes click listeners from cells bound afterwards.
     */
    private int isOpen;
    private PrefManager prefManager;
    /**
     * Passed unchanged to Utility.CTAOnClick.
     */
    private StringRequest strReq;
    private boolean premium_flag;

    @Override
    public int getCount() {
        return items.size();
    }

    public AppListGridAdapter(Context context, int resource, ArrayList<Item> list, StringRequest strReq, boolean premium_flag) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.items = list;
        this.isOpen = 1;
        this.prefManager = new PrefManager(context);
        this.premium_flag = premium_flag;
        this.strReq=strReq;
    }

    public void setIsOpen(int isOpen) {
        this.isOpen = isOpen;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Recycled views are reused, so each field below is reset on every bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(resource, parent, false);
        }

        ImageView imageView = convertView.findViewById(R.id.image);

        // Each item needs at least one image, since element 0 is read without a check.
        String imgUrl = URL_ITEM_IMAGE + items.get(position).images[0];
        Glide.with(context)
                .load(imgUrl)
                .apply(defaultRequestOptions())
                .into(imageView);

        // The listener is cleared or replaced on every bind so that a recycled cell never keeps
        // the previous item's click action.
        if (isOpen == 0) {
            convertView.setOnClickListener(null);
        } else {
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Premium items of type 8 act as call-to-action buttons
                    if(items.get(position).type == Item.TYPE_CTA && premium_flag==true) {
                        CTAButton ctaButton = new CTAButton();
                        // Maps item content to the button value, style to its type and
                        // label_search to its label.
                        ctaButton.value = items.get(position).content;
                        ctaButton.type = items.get(position).style;
                        ctaButton.label = items.get(position).label_search;
                        Utility.CTAOnClick(context, ctaButton, prefManager, strReq,null);
                    } else {
                        Intent intent = new Intent(context, ItemViewActivity.class);
                        intent.putExtra(EXTRA_SELECTED_LIST_VIEW_ID, items.get(position).view_uid);
                        ((AppCompatActivity) context).startActivityForResult(intent, REQUEST_ITEM_VIEW);
                    }
                }
            });
        }

        return convertView;
    }

}
