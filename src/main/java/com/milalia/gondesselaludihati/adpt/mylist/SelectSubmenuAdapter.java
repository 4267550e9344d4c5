/*
 * Fills a list with item titles, one text row per Item from the list given at construction. Row
 * count and binding come from the items field, since the superclass is given no data. Rows are
 * bound through SelectComponentAdapter's ViewHolder, which looks up the same name id as the holder
 * nested here.
 */
package com.milalia.gondesselaludihati.adpt.mylist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.model.Item;

import java.util.ArrayList;

public class SelectSubmenuAdapter extends ArrayAdapter<Item> {
    private static final String TAG = SelectSubmenuAdapter.class.getSimpleName();
    private Context context;
    private int resource;
    private ArrayList<Item> items;

    public SelectSubmenuAdapter(Context context, int resource, ArrayList<Item> items) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = items.get(position);

        if (convertView==null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(resource, parent, false);
        }

        // The row layout must hold a TextView with id name, since this holder finds its text view
        // by that id.
        SelectComponentAdapter.ViewHolder viewHolder = new SelectComponentAdapter.ViewHolder(convertView);
        convertView.setTag(viewHolder);

        // Only the title is shown; the item's other fields are not bound to the row.
        viewHolder.nameText.setText(item.title);

        return convertView;
    }

    @Override
    public int getCount() {
        // Follows the size of the list given at construction, so the rows shown track that list
        // and not ArrayAdapter's own empty list.
        return items.size();
    }

    public static class ViewHolder {
        public final TextView nameText;

        public ViewHolder(View itemView) {
            nameText = itemView.findViewById(R.id.name);
        }
    }
}
