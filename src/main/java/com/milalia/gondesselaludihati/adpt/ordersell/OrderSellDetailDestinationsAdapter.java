/*
 * Lists the extra destinations of an order, one row per OrderLine, each with a numbered label and
 * its address. Tapping an address builds a URI from the line's latitude and longitude and hands it
 * to any app that handles ACTION_VIEW. Rows come from the adapter's own list, not from
 * ArrayAdapter's internal storage, so getCount and getView both read that list.
 */
package com.milalia.gondesselaludihati.adpt.ordersell;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.model.OrderLine;

import java.util.ArrayList;
import java.util.Locale;

public class OrderSellDetailDestinationsAdapter extends ArrayAdapter<OrderLine> {
    private Context context;
    private int resource;
    /**
     * The superclass is built without items, so this list alone drives getCount and getView.
     */
    private ArrayList<OrderLine> lines;

    public OrderSellDetailDestinationsAdapter(Context context, int resource, ArrayList<OrderLine> lines) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.lines = lines;
    }

    /**
     * Method Overrides start
     */

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Final so the click listener below can capture this row's line.
        final OrderLine line = lines.get(position);

        // A recycled row is reused as is; only a new one is inflated.
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);

        // The holder is rebuilt on every bind, so the tag is refreshed each time.
        ViewHolder holder = new ViewHolder(convertView);
        convertView.setTag(holder);

        // Destination Label
        holder.destinationLabelView.setText(String.format(Locale.getDefault(),
                getContext().getString(R.string.order_detail_destination_multiple),
                position + 2));

        // Destination
        holder.destinationView.setText(line.destination_address);
        holder.destinationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The google_navigation string is a format with two placeholders filled with lat
                // then lng as strings; if no installed app handles the URI, startActivity throws
                // ActivityNotFoundException.
                Uri locationUri = Uri.parse(String.format(getContext().getString(R.string.google_navigation), String.valueOf(line.destination_lat), String.valueOf(line.destination_lng)));
                Intent intent = new Intent(Intent.ACTION_VIEW, locationUri);
                getContext().startActivity(intent);
            }
        });

        return convertView;
    }

    @Override
    public int getCount() {
        return lines.size();
    }

    /* Method Overrides end */




    public static class ViewHolder {
        public final TextView destinationView;
        public final TextView destinationLabelView;

        public ViewHolder(View view) {
            destinationView = view.findViewById(R.id.courrier_destination);
            destinationLabelView = view.findViewById(R.id.courrier_destination_label);
        }
    }
}
