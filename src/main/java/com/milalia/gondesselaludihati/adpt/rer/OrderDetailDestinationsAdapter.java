/*
 * Binds each OrderLine from a caller-supplied list into a row showing a numbered destination label
 * and its address. getView takes the line at the given position and inflates the row layout only
 * when no recycled view is passed in. It then fills the two text fields through a ViewHolder, and
 * tapping the address opens a view intent built from the line's coordinates. The superclass is
 * built without items, so getCount reports the list's own size.
 */
package com.milalia.gondesselaludihati.adpt.rer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.model.OrderLine;

import java.util.ArrayList;
import java.util.Locale;

public class OrderDetailDestinationsAdapter extends ArrayAdapter<OrderLine> {
    private Context context;
    private int resource;
    private ArrayList<OrderLine> lines;

    /**
     * Only the list reference is stored, and getCount and getView read it directly on every call.
     */
    public OrderDetailDestinationsAdapter(Context context, int resource, ArrayList<OrderLine> lines) {
        super(context, resource);

        this.context = context;
        this.resource = resource;
        this.lines = lines;
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        final OrderLine line = this.lines.get(position);

        if(view == null) {
            view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        ViewHolder mViewHolder = new ViewHolder(view);
        view.setTag(mViewHolder);

        // Labels are numbered from 2, so position 0 reads as destination 2 and position 3 as
        // destination 5.
        mViewHolder.destinationLabelView.setText(String.format(Locale.getDefault(), getContext().getString(R.string.order_detail_destination_multiple), position + 2));
        mViewHolder.destinationView.setText(line.destination_address);

        // line is final so the anonymous listener can capture the coordinates of the row it was
        // bound with.
        mViewHolder.destinationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Latitude and then longitude fill the template's placeholders in that order, each
                // as its String.valueOf text.
                Uri gmmIntentUri = Uri.parse(String.format(getContext().getString(R.string.google_navigation),
                        String.valueOf(line.destination_lat),
                        String.valueOf(line.destination_lng)));
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                getContext().startActivity(mapIntent);
            }
        });

        return view;
    }

    @Override
    public int getCount() {
        return this.lines.size();
    }

    public static class ViewHolder {
        public final TextView destinationView;
        public final TextView destinationLabelView;

        public ViewHolder(View view) {
            destinationView = view.findViewById(R.id.courrier_destination);
            destinationLabelView = view.findViewById(R.id.courrier_destination_label);
        }
    }
}
