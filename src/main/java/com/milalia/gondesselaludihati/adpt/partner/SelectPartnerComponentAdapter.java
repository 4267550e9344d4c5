/*
 * Lists components by name for the partner to choose from. Tapping a row opens the list-item
 * create screen with that component's id and name. The screen is started through
 * PartnerInfoProductFragment, so the result arrives there under the create request code. The
 * product rows' edit flow sends its result to the same fragment type under the update code.
 */
package com.milalia.gondesselaludihati.adpt.partner;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.mylist.MyListCreateActivity;
import com.milalia.gondesselaludihati.frg.partner.PartnerInfoProductFragment;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Component;

import java.util.ArrayList;

public class SelectPartnerComponentAdapter extends ArrayAdapter<Component> {

    private static final String TAG = SelectPartnerComponentAdapter.class.getSimpleName();
    private Context context;
    private int resource;
    /**
     * Rows come from this list, because the superclass is constructed without items.
     */
    private ArrayList<Component> components;
    private PartnerInfoProductFragment fragment;

    public SelectPartnerComponentAdapter(Context context, int resource, ArrayList<Component> components, PartnerInfoProductFragment fragment) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.components = components;
        this.fragment = fragment;
    }

    /**
     * Method override start
     */

    @NonNull
    @Override
    public View getView(int i, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A recycled row is reused; otherwise a new one is inflated from the given layout
        // resource.
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);

        ViewHolder holder = new ViewHolder(convertView);
        convertView.setTag(holder);

        // Final so the click listener captures the component bound to this row.
        final Component component = components.get(i);
        holder.nameText.setText(component.name);

        // The whole row is the click target, and the listener is replaced on every bind, so a
        // recycled row opens the component it currently shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), MyListCreateActivity.class);
                intent.putExtra(Utility.EXTRA_SELECTED_COMPONENT_ID, component.view_uid);
                intent.putExtra(Utility.EXTRA_SELECTED_COMPONENT_NAME, component.name);
                // Called on the fragment so REQUEST_PARTNER_VIEW_PRODUCT_CREATE is delivered to
                // that fragment's onActivityResult.
                fragment.startActivityForResult(intent, Utility.REQUEST_PARTNER_VIEW_PRODUCT_CREATE);
            }
        });

        return convertView;
    }

    @Override
    public int getCount() {
        return components.size();
    }

    /* Method override end */




    public static class ViewHolder {
        public final TextView nameText;

        public ViewHolder(View view) {
            nameText = view.findViewById(R.id.name);
        }
    }
}
