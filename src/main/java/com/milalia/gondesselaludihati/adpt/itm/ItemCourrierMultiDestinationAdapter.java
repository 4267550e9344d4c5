/*
 * Lists the destinations of a multi-stop delivery, one RecyclerView row per Destination showing
 * its address. onCreateViewHolder inflates the row and applies the start and end padding given at
 * construction to the address text, and onBindViewHolder binds the address and shows a close
 * button only on the last row. Tapping that button removes the entry from the shared destinations
 * list, refreshes every row and then asks the fragment to recompute the multi-destination
 * distance. Through this adapter, destinations can leave only from the end, one at a time.
 */
package com.milalia.gondesselaludihati.adpt.itm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.frg.im.ItemViewCourrierFragment;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.model.Destination;

import java.util.ArrayList;

public class ItemCourrierMultiDestinationAdapter extends RecyclerView.Adapter<ItemCourrierMultiDestinationAdapter.ViewHolder> {

    private Context context;
    private int resource;
    private PrefManager prefManager;
    /**
     * The caller's list, held by reference, so a removal here also shortens the list the caller
     * sees.
     */
    private ArrayList<Destination> destinations;
    /**
     * Horizontal padding in pixels, as setPadding takes it, applied to each address text.
     */
    private int multiPaddingStart, multiPaddingEnd;
    private ItemViewCourrierFragment fragment;

    public ItemCourrierMultiDestinationAdapter(Context context, int resource, PrefManager prefManager, ArrayList<Destination> destinations, int multiPaddingStart, int multiPaddingEnd, ItemViewCourrierFragment fragment) {
        this.context = context;
        this.resource = resource;
        this.prefManager = prefManager;
        this.destinations = destinations;
        this.multiPaddingStart = multiPaddingStart;
        this.multiPaddingEnd = multiPaddingEnd;
        this.fragment = fragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);

        ViewHolder viewHolder = new ViewHolder(view);

        // Padding
        viewHolder.destinationText.setPadding(multiPaddingStart, 0, multiPaddingEnd, 0);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        Destination destination = destinations.get(position);

        // Destination
        holder.destinationText.setText(destination.address);

        // Close button is only shown on last position
        if (position == (getItemCount()-1)) {
            // Show close button
            holder.closeButton.setVisibility(View.VISIBLE);

            // Close botton onClick
            holder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position was captured at bind time, and since only the last row has the
                    // button it points at the list's end; notifyDataSetChanged rebinds all rows so
                    // the new last row gets the button.
                    destinations.remove(position);
                    notifyDataSetChanged();

                    // Calculate distance
                    fragment.setDistanceMulti();
                }
            });
        }
        else {
            // Hide close button
            holder.closeButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return destinations.size();
    }

    /**
     * Caches the icon, address text and close button of one row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView destinationIcon;
        public TextView destinationText;
        public ImageButton closeButton;

        public ViewHolder(View view) {
            super(view);

            destinationIcon = view.findViewById(R.id.destination_button);
            destinationText = view.findViewById(R.id.destination);
            closeButton = view.findViewById(R.id.close_button);
        }
    }
}
