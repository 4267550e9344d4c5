/*
 * Shows tracking events as rows pairing a description with a formatted date. For each Track,
 * getView joins the date and time fields with a space and tries two input patterns in turn, first
 * with seconds and then minutes only. A match is rewritten as day, full month name, year and time,
 * and when neither pattern matches the joined text is shown unchanged. The three SimpleDateFormat
 * instances belong to the adapter and are reused on every getView call. getCount reads the list's
 * size, because the superclass holds no items.
 */
package com.milalia.gondesselaludihati.adpt.rer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.model.Track;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TrackAdapter extends ArrayAdapter<Track> {
    private Context context;
    private int resource;
    private ArrayList<Track> Tracks;

    private SimpleDateFormat formatJNT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat formatJNE = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Month names come from the default locale, and the day is printed without a leading zero.
     */
    private SimpleDateFormat formatDisplay = new SimpleDateFormat("d MMMM yyyy HH:mm");

    public TrackAdapter(Context context, int resource, ArrayList<Track> Tracks) {
        super(context, resource);

        this.context = context;
        this.resource = resource;
        this.Tracks = Tracks;
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        Track track = this.Tracks.get(position);

        if(view == null) {
            view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        ViewHolder mViewHolder = new ViewHolder(view);
        view.setTag(mViewHolder);

        mViewHolder.descriptionText.setText(track.description);

        // The single space matches the space between the date and time parts of both input
        // patterns.
        String dateTimeText = String.format(Locale.getDefault(), "%s %s", track.date, track.time);
        try {
            // The seconds pattern must be tried first, because parse may stop before the end of
            // the text. Text without seconds fails here and falls through to formatJNE, while the
            // reverse order would accept text with seconds and silently drop them.
            Date dateTime = formatJNT.parse(dateTimeText);
            mViewHolder.dateText.setText(this.formatDisplay.format(dateTime));
        } catch (ParseException e1) {
            e1.printStackTrace();
            try {
                Date dateTime = formatJNE.parse(dateTimeText);
                mViewHolder.dateText.setText(this.formatDisplay.format(dateTime));
            } catch (ParseException e2) {
                e2.printStackTrace();

                // The raw joined text is shown so the row still has a date even when neither
                // pattern matches.
                mViewHolder.dateText.setText(dateTimeText);
            }
        }

        return view;
    }

    @Override
    public int getCount() {
        return this.Tracks.size();
    }

    public static class ViewHolder {
        public final TextView descriptionText;
        public final TextView dateText;

        public ViewHolder(View view) {
            descriptionText = view.findViewById(R.id.description);
            dateText = view.findViewById(R.id.date);
        }
    }
}
