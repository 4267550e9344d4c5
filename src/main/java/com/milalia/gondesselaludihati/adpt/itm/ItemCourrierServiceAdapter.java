/*
 * Shows the delivery services of an Item, each row with name, price in the item's currency and a
 * quantity stepper. The minus and plus handlers read the current quantity from the row's text,
 * change it within the service's bounds, store the parsed text back on the service object, and
 * then ask the fragment to recalculate the service total. The list is the item's
 * listCourrierServices held by reference, so quantity changes land on the item's own service
 * objects. Minus only lowers while above 1 for a required service or above 0 otherwise, and plus
 * only raises while below max_qty.
 */
package com.milalia.gondesselaludihati.adpt.itm;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.frg.im.ItemViewCourrierFragment;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Item;
import com.milalia.gondesselaludihati.model.ListCourrierService;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class ItemCourrierServiceAdapter extends RecyclerView.Adapter<ItemCourrierServiceAdapter.MyViewHolder> {

    /**
     * Same list object as item.listCourrierServices, not a copy.
     */
    private List<ListCourrierService> servicesList;
    private Item item;
    private ItemViewCourrierFragment itemViewCourrierFragment;

    /**
     * Inner, non-static holder caching a row's text fields and stepper buttons.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView, priceView;
        public final TextView qtyText;
        public final Button minusButton, plusButton;

        public MyViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.name);
            priceView = view.findViewById(R.id.price);
            qtyText = view.findViewById(R.id.quantity);
            minusButton = view.findViewById(R.id.minus);
            plusButton = view.findViewById(R.id.plus);
        }
    }


    /**
     * item must have a non-null listCourrierServices, since getItemCount and binding read it
     * directly.
     */
    public ItemCourrierServiceAdapter(Item item, ItemViewCourrierFragment itemViewCourrierFragment) {
        this.servicesList = item.listCourrierServices;
        this.item = item; // Item currency is used for the price text
        this.itemViewCourrierFragment = itemViewCourrierFragment;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_courrier_service, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final ListCourrierService service = servicesList.get(position);
        holder.nameView.setText(service.name);
        // Grouping follows the default locale, e.g. currency "Rp" and price 15000 under an English
        // locale show "Rp 15,000".
        holder.priceView.setText(String.format(Locale.getDefault(), "%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(service.price)));

        // The shown text is what both buttons parse, so it must start in step with service.qty.
        holder.qtyText.setText(String.valueOf(service.qty));

        // Change minus and plus button color
        Utility.changeBackgroundColor(holder.nameView.getContext(), holder.minusButton);
        // The row's context comes from one of its views, as the adapter keeps no Context field.
        Utility.changeBackgroundColor(holder.nameView.getContext(), holder.plusButton);

        // Minus button onClick
        holder.minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int currentQty = Integer.parseInt(holder.qtyText.getText().toString());
                    // Traces: a required service at 1 stays at 1 and shows a toast; an optional
                    // one at 0 stays at 0 silently; 3 becomes 2. The text is then parsed again
                    // into service.qty.
                    if (currentQty > (service.required == 1 ? 1 : 0)) {
                        holder.qtyText.setText(String.valueOf(currentQty - 1));
                    }
                    else if (service.required == 1) {
                        // Service is required at least qty is 1
                        Toast.makeText(v.getContext(), v.getContext().getString(R.string.item_view_courrier_service_required), Toast.LENGTH_SHORT).show();
                    }

                    // Set new qty
                    service.qty = Integer.parseInt(holder.qtyText.getText().toString());
                }
                catch (NumberFormatException e) {
                    // If the text fails to parse, the row shows 0 but service.qty keeps its old
                    // value, because the assignment after the parse is skipped; the total is still
                    // recalculated below.
                    holder.qtyText.setText("0");
                }

                // Calculate total service
                itemViewCourrierFragment.calculateTotalService();
            }
        });

        // Plus button onClick
        holder.plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int currentQty = Integer.parseInt(holder.qtyText.getText().toString());
                    // With max_qty 3, a quantity of 2 becomes 3, while 3 stays 3 and shows the
                    // reached-max toast.
                    if (currentQty < service.max_qty) {
                        holder.qtyText.setText(String.valueOf(currentQty + 1));
                    }
                    else {
                        Toast.makeText(v.getContext(), v.getContext().getString(R.string.item_view_courrier_service_reached_max), Toast.LENGTH_SHORT).show();
                    }

                    // Set new qty
                    service.qty = Integer.parseInt(holder.qtyText.getText().toString());
                }
                catch (NumberFormatException e) {
                    // Parse failure resets only the text; service.qty is not reassigned before the
                    // total recalculation.
                    holder.qtyText.setText("0");
                }

                // Calculate total service
                itemViewCourrierFragment.calculateTotalService();
            }
        });
    }


    /**
     * Read from the same list the rows bind from.
     */
    @Override
    public int getItemCount() {
        return servicesList.size();
    }
}
