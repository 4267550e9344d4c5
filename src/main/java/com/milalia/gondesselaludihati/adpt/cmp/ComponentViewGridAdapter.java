/*
 * Fills grid cells for an app's components, one cell per entry of app.components, always loading
 * the component icon through Glide. Name and count text are set only when app.font_type is
 * nonzero; with font_type 0 those views are left as the layout defines them. A count line appears
 * only when the app has list numbering on and the component is in the list category, and both
 * texts follow the same color rule: app.color_font for premium apps unless it is white, else the
 * utility color.
 */
package com.milalia.gondesselaludihati.adpt.cmp;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.App;
import com.milalia.gondesselaludihati.model.Component;

import java.util.Locale;

/**
 * Grid layout adapter: one cell per app component; name and list count are shown unless the app hides the font.
 */

public class ComponentViewGridAdapter extends ArrayAdapter<Component> {
    private Context context;
    private int resource;
    private App app;

    public ComponentViewGridAdapter(Context context, int resource, App app) {
        super(context, resource, app.components);
        this.context = context;
        this.resource = resource;
        this.app = app;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // There is no ViewHolder here, so findViewById runs on every bind, for fresh and recycled
        // cells alike.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(resource, parent, false);
        }

        Component component = app.components.get(position);

        ImageView icon = convertView.findViewById(R.id.icon);
        Glide.with(context).load(Utility.URL_COMP_ICON + component.icon)
                .apply(Utility.defaultRequestOptions()).into(icon);

        // font_type is app-wide, so a font_type of 0 skips text work for every cell, including the
        // count and the coloring.
        if (app.font_type != 0) {
            TextView nameText = convertView.findViewById(R.id.name);
            TextView numText = convertView.findViewById(R.id.num);

            nameText.setText(component.name);

            // num_list must be exactly 1: with num_list 1 and category CATEGORY_LIST the formatted
            // list_count shows, while any other pairing, such as num_list 1 with another category,
            // hides it.
            if (app.num_list == 1 && component.category == Component.CATEGORY_LIST) {
                numText.setVisibility(View.VISIBLE);
                numText.setText(String.format(Locale.getDefault(), context.getString(R.string.list_count), component.list_count));
            } else {
                // Visibility is set explicitly because a recycled cell may still be VISIBLE from a
                // list component it showed before.
                numText.setVisibility(View.GONE);
            }

            if (app.premium_flag && app.color_font != Color.WHITE) {
                nameText.setTextColor(app.color_font);
                numText.setTextColor(app.color_font);
            } else {
                Utility.changeTextColorFont(context, nameText);
                Utility.changeTextColorFont(context, numText);
            }
        }

        return convertView;
    }
}
