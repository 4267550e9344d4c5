/*
 * Fills a list with one row per working hour, showing a day label and a formatted start and end
 * time. The day label is taken from a string array resource by the entry's position field, so that
 * value must be a valid index into the array.
 */
package com.milalia.gondesselaludihati.adpt.itm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.model.WorkingHour;

import java.util.ArrayList;
import java.util.Locale;

/**
 * untuk adapter jam kerja
 */

public class ItemWorkingHourAdapter extends ArrayAdapter<WorkingHour> {

    ArrayList<WorkingHour> WorkingHours;

    int layout;

    public ItemWorkingHourAdapter(@NonNull Context context, int resource, @NonNull ArrayList<WorkingHour> WorkingHours) {
        super(context, resource, WorkingHours);
        layout = resource;
        this.WorkingHours = WorkingHours;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(layout, null);
        }

        // A new holder is built and tagged on every call, including when the row view is reused,
        // so the tag always points at this view's own children.
        view.setTag(new ViewHolder(view));

        ViewHolder holder = (ViewHolder) view.getTag();

        WorkingHour WorkingHour = getItem(position);

        // The array order decides the label, e.g. position 0 shows the first entry of
        // working_hour_days.
        String[] days = getContext().getResources().getStringArray(R.array.working_hour_days);

        holder.dayView.setText(days[WorkingHour.position]);
        // The format string receives four numbers in this order: start hour, start minute, end
        // hour, end minute. For example, 8, 0, 17, 30 are passed in that sequence.
        holder.timeView.setText(String.format(
                Locale.getDefault(),
                getContext().getString(R.string.item_view_service_working_hour_format),
                WorkingHour.startTimeHour,
                WorkingHour.startTimeMinute,
                WorkingHour.endTimeHour,
                WorkingHour.endTimeMinute
        ));

        return view;
    }

    public static class ViewHolder {

        public final TextView dayView;
        public final TextView timeView;

        public ViewHolder(View view) {

            dayView = view.findViewById(R.id.day);
            timeView = view.findViewById(R.id.time);
        }
    }
}
