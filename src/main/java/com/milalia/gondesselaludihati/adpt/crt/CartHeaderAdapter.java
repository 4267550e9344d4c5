/*
 * Shows each supplier's cart as a row with a radio button for choosing the supplier to check out
 * and a nested list of that cart's items. The choice lives in selectedPosition, where -1 means
 * none, and is read back through getSelectedPosition; checking a radio stores its row position and
 * redraws every row, so only the matching row stays checked. Item rows are rebuilt on every
 * getView and write straight into the Item objects: the item checkbox sets item.checked and the
 * minus and plus buttons change item.qty, so the cart list itself holds the user's picks and
 * quantities.
 */
package com.milalia.gondesselaludihati.adpt.crt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Cart;
import com.milalia.gondesselaludihati.model.Item;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Cart header adapter: one row per supplier cart. One supplier is chosen for checkout,
 * and in each cart the items can be checked and their quantity changed.
 */

public class CartHeaderAdapter extends ArrayAdapter<Cart> {
    private Context context;
    private int resource;
    /**
     * This is the same list given to ArrayAdapter; getCount and getView both read it directly.
     */
    private ArrayList<Cart> Carts;
    /**
     * Starts at -1, meaning no supplier chosen, and callers of getSelectedPosition must handle
     * that value.
     */
    private int selectedPosition = -1;

    public CartHeaderAdapter(Context context, int resource, ArrayList<Cart> Carts, StringRequest strReq) {
        super(context, resource, Carts);
        this.context = context;
        this.resource = resource;
        this.Carts = Carts;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Caches a cart row's views as its tag; the item rows inside are not cached this way.
     */
    public static class ViewHolder {
        public final RadioButton supplierCheck;
        public final ImageView supplierIcon;
        public final TextView supplierNameText;
        public final TextView supplierLocationText;
        public final LinearLayout itemsLayout;

        public ViewHolder(View view) {
            supplierCheck = view.findViewById(R.id.supplier_check);
            supplierIcon = view.findViewById(R.id.supplier_icon);
            supplierNameText = view.findViewById(R.id.supplier_name);
            supplierLocationText = view.findViewById(R.id.supplier_location);
            itemsLayout = view.findViewById(R.id.items_layout);
        }
    }

    /**
     * Built for each freshly inflated item row and never stored, since item rows are discarded and
     * rebuilt on every bind.
     */
    public static class ItemViewHolder {
        public final CheckBox itemCheck;
        public final ImageView image;
        public final TextView titleText;
        public final TextView priceText;
        public final TextView qtyText;
        public final Button minusButton;
        public final Button plusButton;

        public ItemViewHolder(View view) {
            itemCheck = view.findViewById(R.id.item_check);
            image = view.findViewById(R.id.image);
            titleText = view.findViewById(R.id.title);
            priceText = view.findViewById(R.id.price);
            qtyText = view.findViewById(R.id.quantity);
            minusButton = view.findViewById(R.id.minus);
            plusButton = view.findViewById(R.id.plus);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(resource, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        Cart cart = Carts.get(position);

        viewHolder.supplierNameText.setText(cart.supplier_name);
        viewHolder.supplierLocationText.setText(String.format(Locale.getDefault(), "%s, %s", cart.district_name, cart.city_name));
        Glide.with(context).load(Utility.URL_APP_ICON + cart.supplier_icon)
                .apply(Utility.defaultRequestOptions()).into(viewHolder.supplierIcon);

        // The old listener is detached before setChecked, so restoring the state on a recycled row
        // cannot fire the previous row's listener and overwrite selectedPosition.
        viewHolder.supplierCheck.setOnCheckedChangeListener(null);
        viewHolder.supplierCheck.setChecked(position == selectedPosition);
        Utility.changeButtonTintColor(context, viewHolder.supplierCheck);
        viewHolder.supplierCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Only checking acts here; other rows are unchecked when notifyDataSetChanged
                // redraws them with setChecked(false) while their listener is detached.
                if (isChecked) {
                    selectedPosition = position;
                    notifyDataSetChanged();
                }
            }
        });

        // A recycled row may still hold another cart's item views, and without clearing them the
        // items would pile up on each bind.
        viewHolder.itemsLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Each item is inflated anew on every getView, so the work per row grows with the number
        // of items in the cart.
        for (final Item item : cart.Items) {
            View itemView = inflater.inflate(R.layout.lst_crt_hdr_itm, viewHolder.itemsLayout, false);
            final ItemViewHolder itemViewHolder = new ItemViewHolder(itemView);

            itemViewHolder.titleText.setText(item.title);
            // Example: currency "USD" and price 1500 in an English default locale give "USD
            // 1,500", grouped by the device locale.
            itemViewHolder.priceText.setText(String.format(Locale.getDefault(), "%s %s", item.currency,
                    NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
            Utility.changeTextColor(context, itemViewHolder.priceText);
            // Expects the item's images array to have an entry at Item.MAIN_IMAGE.
            Glide.with(context).load(Utility.URL_ITEM_IMAGE + item.images[Item.MAIN_IMAGE])
                    .apply(Utility.defaultRequestOptions()).into(itemViewHolder.image);

            // No listener needs detaching first, because this checkbox was just inflated and has
            // none yet.
            itemViewHolder.itemCheck.setChecked(item.checked);
            Utility.changeButtonTintColor(context, itemViewHolder.itemCheck);
            itemViewHolder.itemCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    item.checked = isChecked;
                }
            });

            itemViewHolder.qtyText.setText(String.valueOf(item.qty));
            Utility.changeBackgroundColor(context, itemViewHolder.minusButton);
            Utility.changeBackgroundColor(context, itemViewHolder.plusButton);

            itemViewHolder.minusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Quantity never drops below 1: at qty 1 a tap leaves it at 1 and only
                    // redisplays it.
                    if (item.qty > 1) {
                        item.qty--;
                    }
                    // Only this item's text is updated; the cart row is not redrawn.
                    itemViewHolder.qtyText.setText(String.valueOf(item.qty));
                }
            });

            itemViewHolder.plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Example: with max_qty 3 and qty 3 the tap does nothing, unless
                    // app_use_quantity is APP_USE_QUANTITY_NO, in which case there is no upper
                    // limit.
                    if (item.qty < item.max_qty || item.app_use_quantity == Item.APP_USE_QUANTITY_NO) {
                        item.qty++;
                    }
                    itemViewHolder.qtyText.setText(String.valueOf(item.qty));
                }
            });

            viewHolder.itemsLayout.addView(itemView);
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return Carts.size();
    }
}
