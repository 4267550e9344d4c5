/*
 * Lists a partner's items as rows showing the first image, title, price with currency and a label
 * for the item's type. Each row's edit button opens the item update screen through the product
 * fragment, so the result returns to that fragment under the update request code.
 * SelectPartnerComponentAdapter routes its create flow to the same fragment type under a different
 * request code.
 */
package com.milalia.gondesselaludihati.adpt.partner;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.mylist.MyListUpdateActivity;
import com.milalia.gondesselaludihati.adpt.driver.DriverInfoWaitingAdapter;
import com.milalia.gondesselaludihati.frg.partner.PartnerInfoProductFragment;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Item;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class PartnerInfoProductAdapter extends ArrayAdapter<Item> {

    private static final String TAG = DriverInfoWaitingAdapter.class.getSimpleName();
    private Context context;
    private int resource;
    /**
     * Rows come from this list, because the superclass is constructed without items.
     */
    private ArrayList<Item> items;
    private PartnerInfoProductFragment partnerInfoProductFragment;
    private PrefManager prefManager;

    public PartnerInfoProductAdapter(Context context, int resource, ArrayList<Item> items, PartnerInfoProductFragment partnerInfoProductFragment, PrefManager prefManager) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.items = items;
        this.partnerInfoProductFragment = partnerInfoProductFragment;
        this.prefManager = prefManager;
    }

    /**
     * Method override start
     */

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Captured by the edit listener below, so each row's button acts on its own item.
        Item item = items.get(position);

        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);

        ViewHolder holder = new ViewHolder(convertView);
        convertView.setTag(holder);

        holder.titleText.setText(item.title);

        // Only the first image is shown, so each item needs at least one entry in images or this
        // line throws ArrayIndexOutOfBoundsException.
        String linkImage = Utility.URL_ITEM_IMAGE + item.images[0];
        Glide.with(context).load(linkImage).apply(Utility.defaultRequestOptions()).into(holder.image);

        // Only a positive price is shown; zero or negative clears the text, which also wipes a
        // price left on a recycled row.
        if (item.price > 0) {
            NumberFormat formatter = NumberFormat.getNumberInstance(Locale.getDefault());
            String price = formatter.format(item.price);
            // The currency comes before the number grouped in the default locale, e.g. "IDR
            // 25.000".
            String title = String.format(Locale.getDefault(), "%s %s", item.currency, price);
            holder.detailText.setText(title);
        } else {
            holder.detailText.setText("");
        }

        // Runs on every bind, after the detail text is set.
        Utility.changeTextColor(context, holder.detailText);

        // The listener is replaced on each bind, so a recycled row never edits the item it showed
        // before.
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), MyListUpdateActivity.class);
                // The update screen receives the item's component id and its list id under the
                // shared extra keys.
                intent.putExtra(Utility.EXTRA_SELECTED_COMPONENT_ID, item.component_view_uid);
                intent.putExtra(Utility.EXTRA_SELECTED_LIST_ID, item.view_uid);
                // Started from the fragment rather than the context, so onActivityResult with
                // REQUEST_PARTNER_VIEW_PRODUCT_UPDATE reaches that fragment.
                partnerInfoProductFragment.startActivityForResult(intent, Utility.REQUEST_PARTNER_VIEW_PRODUCT_UPDATE);
            }
        });

        // Maps the item's type to one of five tab labels; a type matching none of them leaves
        // typeText untouched.
        if (item.type == Item.TYPE_PRODUCT) {
            holder.typeText.setText(context.getString(R.string.menu_tab_my_list_product));
        } else if (item.type == Item.TYPE_SERVICE) {
            holder.typeText.setText(context.getString(R.string.menu_tab_my_list_service));
        } else if (item.type == Item.TYPE_BLOG) {
            holder.typeText.setText(context.getString(R.string.menu_tab_my_list_blog));
        } else if (item.type == Item.TYPE_PLACE) {
            holder.typeText.setText(context.getString(R.string.menu_tab_my_list_place));
        } else if (item.type == Item.TYPE_PPOB) {
            holder.typeText.setText(context.getString(R.string.menu_tab_my_list_ppob));
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /* Method override end */




    public static class ViewHolder {
        public final ImageView image;
        public final TextView titleText;
        public final TextView detailText;
        public final TextView typeText;
        public final ImageButton editButton;

        public ViewHolder(View view) {
            image = view.findViewById(R.id.image);
            titleText = view.findViewById(R.id.title);
            detailText = view.findViewById(R.id.detail);
            typeText = view.findViewById(R.id.type);
            editButton = view.findViewById(R.id.edit_button);
        }
    }
}
