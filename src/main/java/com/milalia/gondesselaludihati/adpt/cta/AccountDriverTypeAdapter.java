/*
 * Shows each driver type as a checkbox labelled with its name, whose checked state mirrors
 * DriverType.selected and writes changes back to it. The constructor copies the non-null entries
 * into its own list, so positions refer to that filtered list and later additions to the caller's
 * list are not seen. The DriverType objects themselves are shared, so the caller sees every
 * toggle.
 */
package com.milalia.gondesselaludihati.adpt.cta;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.DriverType;

import java.util.ArrayList;

/**
 * Driver type picker: one check per driver type, toggling DriverType.selected.
 * Empty slots of the type list are not shown.
 */

public class AccountDriverTypeAdapter extends RecyclerView.Adapter<AccountDriverTypeAdapter.ViewHolder> {
    private Context context;
    /**
     * Initialized here so the constructor can append to it. This list, not the caller's, backs the
     * row count.
     */
    private ArrayList<DriverType> types = new ArrayList<>();

    public AccountDriverTypeAdapter(Context context, ArrayList<DriverType> types) {
        this.context = context;
        // For example, an input of [A, null, B] yields two rows, with A at position 0 and B at
        // position 1.
        for (DriverType type : types) {
            if (type != null) {
                this.types.add(type);
            }
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final CheckBox nameCheck;

        public ViewHolder(View view) {
            super(view);
            nameCheck = view.findViewById(R.id.name);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.list_account_driver_type, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final DriverType type = types.get(position);

        holder.nameCheck.setText(type.name);
        // Removing the listener before setChecked stops the listener of a recycled holder from
        // writing this row's state into the previous DriverType.
        holder.nameCheck.setOnCheckedChangeListener(null);
        holder.nameCheck.setChecked(type.selected);
        Utility.changeButtonTintColor(context, holder.nameCheck);
        // The type is captured as final, so each toggle updates only the DriverType bound to this
        // row.
        holder.nameCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                type.selected = isChecked;
            }
        });
    }

    @Override
    public int getItemCount() {
        return types.size();
    }
}
