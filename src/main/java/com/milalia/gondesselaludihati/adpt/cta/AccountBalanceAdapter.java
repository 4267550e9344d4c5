/*
 * Shows balance entries as rows with the creation date, the note and the amount prefixed by its
 * currency, and colors the amount by its sign. The list is kept in a field instead of being given
 * to the ArrayAdapter base, so getCount and getView both read that field.
 */
package com.milalia.gondesselaludihati.adpt.cta;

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

public class AccountBalanceAdapter extends ArrayAdapter<Balance> {
    private Context context;
    private int resource;
    private ArrayList<Balance> balances;

    public AccountBalanceAdapter(Context context, int resource, ArrayList<Balance> balances) {
        // The base adapter gets no list here, which is why getCount is overridden. Without that
        // override the base would report its own empty contents and show no rows.
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.balances = balances;
    }

    public static class ViewHolder {
        public final TextView creationDateText;
        public final TextView noteText;
        public final TextView amountText;

        public ViewHolder(View itemView) {
            creationDateText = itemView.findViewById(R.id.creation_date);
            noteText = itemView.findViewById(R.id.note);
            amountText = itemView.findViewById(R.id.amount);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The position indexes the field list, so it must stay within balances.size(), which
        // getCount reports.
        Balance balance = balances.get(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(resource, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        viewHolder.creationDateText.setText(balance.creation_date);
        viewHolder.noteText.setText(balance.note);
        // The amount is grouped with the default locale's number format after the currency. For
        // example, currency "USD" and amount 1500 read "USD 1,500" in an English locale.
        viewHolder.amountText.setText(String.format(Locale.getDefault(), "%s %s", balance.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(balance.amount)));
        // Negative amounts take the account_balance_credit color, and zero or positive amounts
        // take account_balance_debit. Both branches set a color, so a recycled row never keeps the
        // previous row's color.
        if (balance.amount < 0) {
            viewHolder.amountText.setTextColor(ContextCompat.getColor(context, R.color.account_balance_credit));
        } else {
            viewHolder.amountText.setTextColor(ContextCompat.getColor(context, R.color.account_balance_debit));
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return balances.size();
    }
}
