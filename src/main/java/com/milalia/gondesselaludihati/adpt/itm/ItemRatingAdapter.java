/*
 * Draws a rating breakdown with one row per entry of an int array, labelled with a star value
 * counting down from 5, showing that entry's count and a bar whose width is the count's share of
 * max. Index 0 is the 5-star row, index 1 the 4-star row, and so on, so the counts must be given
 * in that order. Rows come from the array rather than from ArrayAdapter's storage.
 */
package com.milalia.gondesselaludihati.adpt.itm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.hlp.Utility;

public class ItemRatingAdapter extends ArrayAdapter<Integer> {

    public static class ViewHolder {
        public final TextView nameText;
        public final TextView numText;
        public final View line;

        public ViewHolder(View view) {
            nameText = view.findViewById(R.id.rating_name);
            numText = view.findViewById(R.id.rating_num);
            line = view.findViewById(R.id.rating_line);
        }
    }

    private Context context;
    private int resource;
    /**
     * Counts per star level, highest star first.
     */
    private int[] rating;
    /**
     * Divisor for the bar width; a count equal to max gives the full width. With max 0, a nonzero
     * count gives Infinity, which the int cast turns into Integer.MAX_VALUE, and a zero count
     * gives NaN, which it turns into 0.
     */
    private int max;

    public ItemRatingAdapter(Context context, int resource, int[] rating, int max) {
        // No items go to the superclass; getCount returns the array length instead.
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.rating = rating;
        this.max = max;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a null convertView is inflated; recycled rows are rebound.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        // Set view holder
        final ViewHolder viewHolder = new ViewHolder(convertView);

        // Set view holder
        convertView.setTag(viewHolder);

        // Rating count at this position
        int ratingValue = rating[position];

        // Name, star value counts down from 5
        viewHolder.nameText.setText(String.format(context.getString(R.string.item_review_rating_name), (5-position)));

        // Number
        viewHolder.numText.setText(String.valueOf(ratingValue));

        // Line
        int lineWidth = (int) (getContext().getResources().getDimensionPixelSize(R.dimen.item_review_rating_line_width) * ((float)ratingValue/max));
        // E.g. a 200 px base width, count 30 and max 120 give 200 * 0.25 = 50 px; the cast
        // truncates any fraction.
        viewHolder.line.getLayoutParams().width = lineWidth;

        // Line color
        Utility.changeBackgroundColor(getContext(), viewHolder.line);

        return convertView;
    }

    /**
     * Number of star rows, taken from the array length.
     */
    @Override
    public int getCount() {
        return rating.length;
    }
}
