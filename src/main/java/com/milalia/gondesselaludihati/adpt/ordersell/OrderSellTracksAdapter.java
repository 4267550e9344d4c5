/*
 * Lists shipment tracking events, each with its description and a formatted date. The date and
 * time fields are joined with a space and parsed first with a seconds pattern, then with a
 * minutes-only pattern, and finally shown raw if neither pattern matches. Parsed values are
 * re-rendered as day, full month name, year and time in the default locale.
 */
package com.milalia.gondesselaludihati.adpt.ordersell;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.model.Track;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class OrderSellTracksAdapter extends ArrayAdapter<Track> {
    private Context context;
    private int resource;
    private ArrayList<Track> tracks;

    /**
     * Requires seconds, so a value without seconds fails here and falls through to formatJNE.
     */
    private SimpleDateFormat formatJNT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat formatJNE = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * MMMM gives the full month name in the default locale, because no locale is passed.
     */
    private SimpleDateFormat formatDisplay = new SimpleDateFormat("d MMMM yyyy HH:mm");

    public OrderSellTracksAdapter(Context context, int resource, ArrayList<Track> watchlist) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.tracks = watchlist;
    }

    /**
     * Method Overrides start
     */

    @NonNull
    @Override
    public View getView(int i, @Nullable View convertView, @NonNull ViewGroup parent) {
        // This local shadows the tracks field, so getCount must use the field while getView uses
        // this element.
        Track tracks = this.tracks.get(i);

        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);

        ViewHolder holder = new ViewHolder(convertView);
        convertView.setTag(holder);

        // Description
        holder.descriptionText.setText(tracks.description);

        // Date and Time
        String dateTimeRaw = String.format(Locale.getDefault(), "%s %s", tracks.date, tracks.time);

        try {
            // Order matters: parse(String) ignores trailing text, so trying formatJNE first would
            // accept a value with seconds and silently drop them.
            Date formatedDate = formatJNT.parse(dateTimeRaw);
            holder.dateText.setText(formatDisplay.format(formatedDate));
        } catch (ParseException e) {
            e.printStackTrace();

            try {
                Date formatedDate = formatJNE.parse(dateTimeRaw);
                holder.dateText.setText(formatDisplay.format(formatedDate));
            } catch (ParseException ex) {
                ex.printStackTrace();

                // If neither pattern parses, the joined text is shown unchanged rather than
                // leaving the date blank.
                holder.dateText.setText(dateTimeRaw);
            }
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return tracks.size();
    }

    /* Method Overrides end */




    public static class ViewHolder {
        public final TextView dateText;
        public final TextView descriptionText;

        public ViewHolder(View view) {
            descriptionText = view.findViewById(R.id.description);
            dateText = view.findViewById(R.id.date);
        }
    }
}
