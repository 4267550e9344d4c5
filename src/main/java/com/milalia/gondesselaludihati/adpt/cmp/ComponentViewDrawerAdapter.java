/*
 * Supplies drawer rows for an app's components, one row per entry of app.components, each showing
 * the component name and an icon that Glide loads from Utility.URL_COMP_ICON plus the component's
 * icon path. The same list is handed to ArrayAdapter and read directly in getView, so positions
 * line up only while both refer to that one list object. A premium app with a non-white font color
 * tints the name with that color; otherwise Utility.changeTextColorFont picks the color.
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

/**
 * Drawer menu adapter: one row with icon and name per app component.
 */

public class ComponentViewDrawerAdapter extends ArrayAdapter<Component> {
    private Context context;
    private int resource;
    private App app;

    public ComponentViewDrawerAdapter(Context context, int resource, App app) {
        super(context, resource, app.components);
        this.context = context;
        this.resource = resource;
        this.app = app;
    }

    /**
     * Caches the icon and name views of a row so findViewById runs once per inflated view, not on
     * every bind.
     */
    public static class ViewHolder {
        public final ImageView icon;
        public final TextView nameText;

        public ViewHolder(View view) {
            icon = view.findViewById(R.id.icon);
            nameText = view.findViewById(R.id.name);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only fresh rows are inflated and tagged; a recycled row already carries its ViewHolder,
        // so the cast below is valid only because every inflated row gets one here.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(resource, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        Component component = app.components.get(position);

        viewHolder.nameText.setText(component.name);
        // White counts as no custom color, so even a premium app falls back to the utility color
        // when color_font is white.
        if (app.premium_flag && app.color_font != Color.WHITE) {
            viewHolder.nameText.setTextColor(app.color_font);
        } else {
            Utility.changeTextColorFont(context, viewHolder.nameText);
        }

        Glide.with(context).load(Utility.URL_COMP_ICON + component.icon)
                .apply(Utility.defaultRequestOptions()).into(viewHolder.icon);

        return convertView;
    }
}
