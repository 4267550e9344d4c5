/*
 * Edits an array of WorkingHour entries in place, one row per entry, labelling each row by
 * position from the working_hour_days string array. The row's checkbox writes dayCheck and enables
 * or disables the two time fields. Tapping a time field opens a 24-hour TimePickerDialog whose
 * chosen hour and minute are stored back into the entry and shown as HH:mm. The array is handed to
 * the ArrayAdapter base, which supplies getItem and the row count, and the caller reads the edits
 * from the same WorkingHour objects.
 */
package com.milalia.gondesselaludihati.adpt.mylist;

import android.app.TimePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.WorkingHour;

import java.util.Locale;

/**
 * Working hour editor: one row per day with a check for the day and start/end time pickers.
 * A time that was never picked stays -1.
 */

public class WorkingHourAdapter extends ArrayAdapter<WorkingHour> {
    private Context context;
    private int resource;

    public WorkingHourAdapter(Context context, int resource, WorkingHour[] WorkingHours) {
        super(context, resource, WorkingHours);
        this.context = context;
        this.resource = resource;
    }

    public static class ViewHolder {
        public final CheckBox dayCheck;
        public final TextView startTimeText;
        public final TextView endTimeText;

        public ViewHolder(View view) {
            dayCheck = view.findViewById(R.id.day_check);
            startTimeText = view.findViewById(R.id.start_time);
            endTimeText = view.findViewById(R.id.end_time);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(resource, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }
        final ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        final WorkingHour workingHour = getItem(position);
        // The days array is read from resources on every bind.
        String[] days = context.getResources().getStringArray(R.array.working_hour_days);

        // The day label is looked up by position, so the days array must have at least as many
        // entries as there are rows, or this throws ArrayIndexOutOfBoundsException.
        viewHolder.dayCheck.setText(days[position]);
        // Removing the old listener first keeps setChecked on a recycled row from writing into the
        // previous WorkingHour and toggling its fields.
        viewHolder.dayCheck.setOnCheckedChangeListener(null);
        viewHolder.dayCheck.setChecked(workingHour.dayCheck);
        Utility.changeButtonTintColor(context, viewHolder.dayCheck);
        // Enabling follows the check, so an unchecked day's times cannot be picked until the day
        // is checked again.
        viewHolder.dayCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                workingHour.dayCheck = isChecked;
                viewHolder.startTimeText.setEnabled(isChecked);
                viewHolder.endTimeText.setEnabled(isChecked);
            }
        });

        // The enabled state is set on every bind from dayCheck, because the listener above runs
        // only when the user changes the check after binding.
        viewHolder.startTimeText.setEnabled(workingHour.dayCheck);
        viewHolder.endTimeText.setEnabled(workingHour.dayCheck);
        // Unset times stored as -1 show as empty text, and set times show as HH:mm.
        setTimeText(viewHolder.startTimeText, workingHour.startTimeHour, workingHour.startTimeMinute);
        setTimeText(viewHolder.endTimeText, workingHour.endTimeHour, workingHour.endTimeMinute);

        viewHolder.startTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens at the stored time, with Math.max turning an unset -1 into 0,
                // so an unpicked start time opens at 00:00. The true argument selects 24-hour
                // mode.
                new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                        workingHour.startTimeHour = hourOfDay;
                        workingHour.startTimeMinute = minute;
                        // Updating the text directly shows the choice at once without rebinding
                        // the row.
                        setTimeText(viewHolder.startTimeText, hourOfDay, minute);
                    }
                }, Math.max(workingHour.startTimeHour, 0), Math.max(workingHour.startTimeMinute, 0), true).show();
            }
        });

        viewHolder.endTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the start time, but reading and writing the end hour and minute.
                new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                        workingHour.endTimeHour = hourOfDay;
                        workingHour.endTimeMinute = minute;
                        setTimeText(viewHolder.endTimeText, hourOfDay, minute);
                    }
                }, Math.max(workingHour.endTimeHour, 0), Math.max(workingHour.endTimeMinute, 0), true).show();
            }
        });

        return convertView;
    }

    /**
     * A -1 in either the hour or the minute means unset and clears the text. Otherwise both are
     * zero-padded, so hour 9 and minute 5 become 09:05.
     */
    private void setTimeText(TextView timeText, int hour, int minute) {
        if (hour == -1 || minute == -1) {
            timeText.setText(null);
        } else {
            timeText.setText(String.format(Locale.getDefault(), "%02d:%02d", hour, minute));
        }
    }
}
