/*
 * Fills a list with product rows, each showing the item's first image, its title and a formatted
 * price, and opens ItemViewActivity for the tapped item. The rows come from the items list this
 * adapter keeps itself rather than from the superclass's storage, which is why getCount is
 * overridden. Each getView call reuses or inflates a row, rebinds every view and replaces the
 * click listener, so a recycled row shows the new item's data.
 */
package com.milalia.gondesselaludihati.adpt.app;

import static com.milalia.gondesselaludihati.hlp.Utility.EXTRA_SELECTED_LIST_VIEW_ID;
import static com.milalia.gondesselaludihati.hlp.Utility.URL_ITEM_IMAGE;
import static com.milalia.gondesselaludihati.hlp.Utility.changeTextColor;
import static com.milalia.gondesselaludihati.hlp.Utility.defaultRequestOptions;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.item.ItemViewActivity;
import com.milalia.gondesselaludihati.model.Item;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class SearchProductAdapter extends ArrayAdapter<Item> {
    private Context context;
    private int resource;
    private ArrayList<Item> items;

    public static class ViewHolder {
        public final ImageView productImage;
        public final TextView titleText;
        public final TextView priceText;

        public ViewHolder(View view) {
            productImage = view.findViewById(R.id.image);
            titleText = view.findViewById(R.id.title);
            priceText = view.findViewById(R.id.price);
        }
    }

    /**
     * The superclass was built without a list, so its own count would be zero; the row count comes
     * from items instead.
     */
    @Override
    public int getCount() {
        return items.size();
    }

    public SearchProductAdapter(Context context, int resource, ArrayList<Item> items) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.items = items;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(resource, parent, false);
        }

        ViewHolder viewHolder =
                new ViewHolder(convertView);
        convertView.setTag(viewHolder);

        final Item item = items.get(position);

        // Only the first image is shown, and an item with an empty images array would throw here.
        String imgUrl = URL_ITEM_IMAGE + item.images[0];
        Glide.with(context)
                .load(imgUrl)
                .apply(defaultRequestOptions())
                .into(viewHolder.productImage);

        viewHolder.titleText.setText(item.title);
        // For example, currency USD and price 1500 in an English default locale give the text USD
        // 1,500.
        if (item.price>0) {
            viewHolder.priceText.setText(String.format(Locale.getDefault(), "%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
            changeTextColor(context, viewHolder.priceText);
        }
        else {
            // A price of zero or less clears the text so that a recycled row does not keep the
            // previous item's price.
            viewHolder.priceText.setText(null);
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(context, ItemViewActivity.class);
                intent.putExtra(EXTRA_SELECTED_LIST_VIEW_ID, item.view_uid);
                context.startActivity(intent);
            }
        });

        return convertView;
    }

}
