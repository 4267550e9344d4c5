/*
 * Renders each PaymentType as a row with a title and a detail text, and forwards a tap on any row
 * to the fragment's selectItem with that row's position. Rows are recycled through a ViewHolder
 * kept in the convertView tag. The list is also handed to the ArrayAdapter base, so the base
 * supplies the row count.
 */
package com.milalia.gondesselaludihati.adpt.crt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.frg.cart.PaymentTypeFragment;
import com.milalia.gondesselaludihati.model.PaymentType;

import java.util.ArrayList;

/**
 * Payment type list; choosing a row writes the payment type into the cart through the fragment.
 */

public class PaymentTypeAdapter extends ArrayAdapter<PaymentType> {
    private Context context;
    private int resource;
    private ArrayList<PaymentType> types;
    private PaymentTypeFragment fragment;

    public PaymentTypeAdapter(Context context, int resource, ArrayList<PaymentType> types, PaymentTypeFragment fragment) {
        super(context, resource, types);
        this.context = context;
        this.resource = resource;
        this.types = types;
        this.fragment = fragment;
    }

    public static class ViewHolder {
        public final TextView titleText;
        public final TextView detailText;

        public ViewHolder(View view) {
            titleText = view.findViewById(R.id.title);
            detailText = view.findViewById(R.id.detail);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Only a freshly inflated row gets a ViewHolder, because a recycled row already carries
        // one in its tag. The cast below relies on that tag being present.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(resource, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        PaymentType type = types.get(position);
        viewHolder.titleText.setText(type.title);
        viewHolder.detailText.setText(type.detail);

        // The listener is replaced on every bind so that a recycled row reports its current
        // position, captured as final, and not the position it was first built for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.selectItem(position);
            }
        });

        return convertView;
    }
}
