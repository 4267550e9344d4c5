/*
 * Shows the product variants of one Item as rows with name, price in the item's currency and a
 * quantity stepper whose value is stored back on each variant. Rows come from
 * item.listProductVariants, which getCount also reads, so the list's size sets the row count. The
 * minus button stops at 0, and the plus button stops at the variant's stock quantity unless the
 * item's app_use_quantity flag equals APP_USE_QUANTITY_NO, which lifts the upper bound. Taps
 * update only the variant objects and call nothing else.
 */
package com.milalia.gondesselaludihati.adpt.itm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.model.Item;
import com.milalia.gondesselaludihati.model.ListProductVariant;

import java.text.NumberFormat;
import java.util.Locale;

public class ItemProductVariantAdapter extends ArrayAdapter<Item> {

    private static final String TAG = ItemProductVariantAdapter.class.getSimpleName();
    private Context context;
    private int resource, colorIndex;
    private Item item;
    private PrefManager prefManager;
    private RelativeLayout cartSummaryLayout;
    private TextView numItemView, totalCartView;

    // Json tags
    private final static String TAG_VIEW_UID = "view_uid";
    private final static String TAG_QTY = "qty";
    private final static String TAG_ITEM = "item";
    private final static String TAG_PROVINCE = "province";
    private final static String TAG_CITY = "city";
    private final static String TAG_DISTRICT = "district";
    private final static String TAG_DISTRICT_NAME = "district_name";
    private final static String TAG_CART = "cart";
    private final static String TAG_APP_VIEW_UID = "app_view_uid";
    private final static String TAG_PARENT_VIEW_UID = "parent_view_uid";

    public ItemProductVariantAdapter(Context context, int resource, Item item) {
        // The superclass gets no items, so getCount and getView read item.listProductVariants
        // instead.
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.item = item;

        // Preference
        prefManager = new PrefManager(context);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a null convertView is inflated; recycled rows are rebound in place.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        // Set view holder
        final ViewHolder viewHolder = new ViewHolder(convertView);

        // Set view holder
        convertView.setTag(viewHolder);

        // Product variant
        final ListProductVariant productVariant = item.listProductVariants.get(position);

        // Title
        viewHolder.titleText.setText(productVariant.name);

        // Detail
        // Price
        viewHolder.detailText.setText(String.format(Locale.getDefault(), "%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(productVariant.price)));

        // Both buttons parse this text, so it starts from the variant's stored qty.
        viewHolder.qtyText.setText(String.valueOf(productVariant.qty));

        // Minus button onClick
        viewHolder.minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int currentQty = Integer.parseInt(viewHolder.qtyText.getText().toString());
                    // Traces: 2 becomes 1, 0 stays 0 with no message; the text is then parsed
                    // again into productVariant.qty.
                    if (currentQty > 0) {
                        viewHolder.qtyText.setText(String.valueOf(currentQty - 1));
                    }

                    // Set new qty
                    productVariant.qty = Integer.parseInt(viewHolder.qtyText.getText().toString());
                }
                catch (NumberFormatException e) {
                    // On unparseable text the row shows 0 and productVariant.qty keeps its old
                    // value, since the assignment after the parse is skipped.
                    viewHolder.qtyText.setText("0");
                }
            }
        });

        // Plus button onClick
        viewHolder.plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int currentQty = Integer.parseInt(viewHolder.qtyText.getText().toString());
                    // With stock quantity 5 and a qty of 5, plus does nothing, silently, unless
                    // app_use_quantity is APP_USE_QUANTITY_NO, in which case it goes to 6.
                    if (currentQty < productVariant.quantity || item.app_use_quantity == Item.APP_USE_QUANTITY_NO) {
                        viewHolder.qtyText.setText(String.valueOf(currentQty + 1));
                    }

                    // Set new qty
                    productVariant.qty = Integer.parseInt(viewHolder.qtyText.getText().toString());
                }
                catch (NumberFormatException e) {
                    // Same reset as minus: only the text changes to 0.
                    viewHolder.qtyText.setText("0");
                }
            }
        });

        return convertView;
    }


    /**
     * Size of the variant list that getView indexes.
     */
    @Override
    public int getCount() {
        return item.listProductVariants.size();
    }


    /**
     * Looks up the six row views by id from one inflated row.
     */
    public static class ViewHolder {
        public final TextView titleText;
        public final TextView detailText;
        public final TextView qtyText;
        public final RelativeLayout cartLayout;
        public final Button minusButton;
        public final Button plusButton;

        public ViewHolder(View view) {
            titleText = view.findViewById(R.id.title);
            detailText = view.findViewById(R.id.detail);
            qtyText = view.findViewById(R.id.quantity);
            cartLayout = view.findViewById(R.id.cart_layout);
            minusButton = view.findViewById(R.id.minus);
            plusButton = view.findViewById(R.id.plus);
        }
    }
}
