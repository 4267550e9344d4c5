/*
 * Builds list rows for the app's components, each with icon, name and an optional list-count line.
 * Rows are recycled through a ViewHolder stored as the view's tag, so getView sets visibility and
 * color on every bind to undo whatever a previous component left on the reused row. The count
 * shows only when app.num_list is 1 and the component is in the list category. Text color comes
 * from app.color_font for a premium app whose color is not white, and from
 * Utility.changeTextColorFont otherwise.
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
 * List layout adapter: one row with icon, name and list count per app component.
 */

public class ComponentViewListAdapter extends ArrayAdapter<Component> {
    private Context context;
    private int resource;
    private App app;

    public ComponentViewListAdapter(Context context, int resource, App app) {
        super(context, resource, app.components);
        this.context = context;
        this.resource = resource;
        this.app = app;
    }

    /**
     * Holds the three child views of a row so they are looked up once, when the row is first
     * inflated.
     */
    public static class ViewHolder {
        public final ImageView icon;
        public final TextView nameText;
        public final TextView numText;

        public ViewHolder(View view) {
            icon = view.findViewById(R.id.icon);
            nameText = view.findViewById(R.id.name);
            numText = view.findViewById(R.id.num);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only new rows get a holder; the cast below relies on every inflated row being tagged
        // here.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(resource, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        Component component = app.components.get(position);

        viewHolder.nameText.setText(component.name);

        // Example: num_list 1 and a CATEGORY_LIST component show list_count formatted by the
        // list_count string resource; num_list 0, or any other category, sets GONE so the line
        // takes no space.
        if (app.num_list == 1 && component.category == Component.CATEGORY_LIST) {
            viewHolder.numText.setVisibility(View.VISIBLE);
            viewHolder.numText.setText(String.format(Locale.getDefault(), context.getString(R.string.list_count), component.list_count));
        } else {
            viewHolder.numText.setVisibility(View.GONE);
        }

        // The name and count share one rule, so both must be recolored together, or a recycled row
        // could keep the other branch's color on one of them.
        if (app.premium_flag && app.color_font != Color.WHITE) {
            viewHolder.nameText.setTextColor(app.color_font);
            viewHolder.numText.setTextColor(app.color_font);
        } else {
            Utility.changeTextColorFont(context, viewHolder.nameText);
            Utility.changeTextColorFont(context, viewHolder.numText);
        }

        // The icon is requested on every bind, so a recycled row gets this component's icon rather
        // than keeping the previous one.
        Glide.with(context).load(Utility.URL_COMP_ICON + component.icon)
                .apply(Utility.defaultRequestOptions()).into(viewHolder.icon);

        return convertView;
    }
}
