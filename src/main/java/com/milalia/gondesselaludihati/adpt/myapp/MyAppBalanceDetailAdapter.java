/*
 * Shows a list of Balance records as rows with the creation date, note, username and an amount
 * prefixed by its currency, formatted for the device locale and colored by its sign. The
 * superclass is built without data, so the row count and every bind come from the balances list
 * held here.
 */
package com.milalia.gondesselaludihati.adpt.myapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.model.Balance;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class MyAppBalanceDetailAdapter extends ArrayAdapter<Balance> {
    private static final String TAG = MyAppBalanceDetailAdapter.class.getSimpleName();
    private Context context;
    private int resource;
    private ArrayList<Balance> balances;

    /**
     * Only context and resource go to super, so ArrayAdapter's own list stays empty; getCount and
     * getView read the balances field, which must stay in step with what the list view expects.
     */
    public MyAppBalanceDetailAdapter(Context context, int resource, ArrayList<Balance> balances) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.balances = balances;
    }

    public static class ViewHolder {
        public final TextView creationDateText;
        public final TextView noteText;
        public final TextView amountText;
        public final TextView usernameText;

        public ViewHolder(View itemView) {
            creationDateText = itemView.findViewById(R.id.creation_date);
            noteText = itemView.findViewById(R.id.note);
            amountText = itemView.findViewById(R.id.amount);
            usernameText = itemView.findViewById(R.id.username);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Read before inflating, so an index outside balances fails before any view work is done.
        Balance balance = balances.get(position);

        if (convertView==null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(resource, parent, false);
        }

        // A new holder is built on every bind, recycled rows included, so the tag is overwritten
        // each time instead of read back.
        ViewHolder viewHolder = new ViewHolder(convertView);
        convertView.setTag(viewHolder);

        viewHolder.creationDateText.setText(balance.creation_date);
        viewHolder.noteText.setText(balance.note);
        // Currency and number are joined with one space, and the number gets the locale's
        // grouping; for example currency "IDR" and amount 15000 under an English locale give "IDR
        // 15,000".
        viewHolder.amountText.setText(String.format(Locale.getDefault(),"%s %s", balance.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(balance.amount)));
        // Only amounts below zero get the credit color; zero and positive amounts get the debit
        // color.
        if(balance.amount < 0) {
            viewHolder.amountText.setTextColor(ContextCompat.getColor(getContext(),R.color.account_balance_credit));
        } else {
            viewHolder.amountText.setTextColor(ContextCompat.getColor(getContext(),R.color.account_balance_debit));
        }
        viewHolder.usernameText.setText(balance.username);

        return convertView;
    }

    @Override
    public int getCount() {
        return balances.size();
    }
}
