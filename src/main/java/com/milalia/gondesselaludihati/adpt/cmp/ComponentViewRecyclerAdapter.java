/*
 * Feeds a RecyclerView with one cell per app component, inflating the given layout and binding the
 * icon, name and list count under the same rules as the grid adapter. Text is bound only when
 * app.font_type is nonzero, and the count shows only for list-category components when
 * app.num_list is 1. Tapping a cell passes the app, the holder's current adapter position and the
 * stored preferences, request and account to AppLayoutGenerator.loadComponentFromGrid.
 */
package com.milalia.gondesselaludihati.adpt.cmp;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.hlp.AppLayoutGenerator;
import com.milalia.gondesselaludihati.model.Account;
import com.milalia.gondesselaludihati.model.App;
import com.milalia.gondesselaludihati.model.Component;

import java.util.Locale;

/**
 * Flex grid adapter: one cell per app component, each spanning component.size columns.
 */

public class ComponentViewRecyclerAdapter extends RecyclerView.Adapter<ComponentViewRecyclerAdapter.ViewHolder> {
    private Context context;
    private int resource;
    private App app;
    /**
     * The preferences, request and account are not used in binding; they are kept only to be
     * passed on when a cell is tapped.
     */
    private PrefManager prefManager;
    private StringRequest strReq;
    private Account account;

    public ComponentViewRecyclerAdapter(Context context, int resource, App app, PrefManager prefManager, StringRequest strReq, Account account) {
        this.context = context;
        this.resource = resource;
        this.app = app;
        this.prefManager = prefManager;
        this.strReq = strReq;
        this.account = account;
    }

    /**
     * Caches only the icon; the name and count views are looked up on each bind, since they are
     * needed only when font_type is nonzero.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;

        public ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(resource, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Component component = app.components.get(position);

        Glide.with(context).load(Utility.URL_COMP_ICON + component.icon)
                .apply(Utility.defaultRequestOptions()).into(holder.icon);

        // With font_type 0, no text view is touched, so cells show the icon alone plus whatever
        // the layout defines.
        if (app.font_type != 0) {
            TextView nameText = holder.itemView.findViewById(R.id.name);
            TextView numText = holder.itemView.findViewById(R.id.num);

            nameText.setText(component.name);

            // Example: num_list 1 with a CATEGORY_LIST component shows the formatted list_count,
            // and every other pairing sets GONE, which also clears a count left on a recycled
            // holder.
            if (app.num_list == 1 && component.category == Component.CATEGORY_LIST) {
                numText.setVisibility(View.VISIBLE);
                numText.setText(String.format(Locale.getDefault(), context.getString(R.string.list_count), component.list_count));
            } else {
                numText.setVisibility(View.GONE);
            }

            // A premium app's color is used only when it is not white; otherwise both texts take
            // the utility color.
            if (app.premium_flag && app.color_font != Color.WHITE) {
                nameText.setTextColor(app.color_font);
                numText.setTextColor(app.color_font);
            } else {
                Utility.changeTextColorFont(context, nameText);
                Utility.changeTextColorFont(context, numText);
            }
        }

        // A new listener is set on every bind and replaces the previous one, so a recycled holder
        // never keeps an older component's click.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time instead of captured from onBindViewHolder, so
                // it reflects the holder's current place; it is RecyclerView.NO_POSITION (-1) if
                // the holder is no longer bound.
                AppLayoutGenerator.loadComponentFromGrid(context, app, holder.getAdapterPosition(), prefManager, strReq, account);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Reads the live list size, which must agree with the positions used in onBindViewHolder.
        return app.components.size();
    }
}
