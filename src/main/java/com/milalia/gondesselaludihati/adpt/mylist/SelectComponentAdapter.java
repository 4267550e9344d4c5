/*
 * Fills a list with component names, one text row per Component from the list given at
 * construction. The superclass gets no data, so getCount and getView read the components field
 * directly. Every bind creates a new ViewHolder and stores it as the row's tag.
 */
package com.milalia.gondesselaludihati.adpt.mylist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.model.Component;

import java.util.ArrayList;

public class SelectComponentAdapter extends ArrayAdapter<Component> {
    private static final String TAG = SelectComponentAdapter.class.getSimpleName();
    private Context context;
    private int resource;
    private ArrayList<Component> components;

    public SelectComponentAdapter(Context context, int resource, ArrayList<Component> components) {
        // Only context and resource go to super, so ArrayAdapter's own list stays empty and the
        // components field is the only data source.
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.components = components;
    }

    public static class ViewHolder {
        /**
         * Looked up by the id name, so any row layout given to this adapter must contain a
         * TextView with that id.
         */
        public final TextView nameText;

        public ViewHolder(View itemView) {
            nameText = itemView.findViewById(R.id.name);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Component component = components.get(position);

        if (convertView==null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(resource, parent, false);
        }

        // Built again on every call instead of read from the tag, so the id lookup runs on every
        // bind, recycled rows included.
        ViewHolder viewHolder = new ViewHolder(convertView);
        convertView.setTag(viewHolder);

        viewHolder.nameText.setText(component.name);

        return convertView;
    }

    @Override
    public int getCount() {
        return components.size();
    }
}
