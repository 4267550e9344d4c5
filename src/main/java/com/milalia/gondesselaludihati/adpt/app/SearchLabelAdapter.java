/*
 * Shows each label as a checkbox in a RecyclerView and keeps the label's status field in step with
 * the box. The adapter holds the caller's list by reference, so toggling a box changes the same
 * Label objects the caller sees. After each change it asks the hosting SearchLabelActivity to run
 * search again, and that search can then read the updated statuses.
 */
package com.milalia.gondesselaludihati.adpt.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.main.SearchLabelActivity;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Label;

import java.util.ArrayList;

public class SearchLabelAdapter extends RecyclerView.Adapter<SearchLabelAdapter.MyViewHolder> {

    /**
     * This is the list the constructor received, and positions map straight to rows.
     */
    private ArrayList<Label> labelArr;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public CheckBox nameView;

        public MyViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.name);
        }
    }

    public SearchLabelAdapter(ArrayList<Label> labelArr) {
        this.labelArr = labelArr;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_search_label, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        final Label label = labelArr.get(position);

        holder.nameView.setText(label.name);
        // Detach the listener so that restoring the checked state does not trigger a search
        holder.nameView.setOnCheckedChangeListener(null);
        // A status of 1 shows checked, and any other value shows unchecked.
        holder.nameView.setChecked(label.status==1);
        Utility.changeBackgroundColor(holder.nameView.getContext(), holder.nameView);
        holder.nameView.setTextColor(Utility.getColorFontByPref(holder.nameView.getContext()));
        holder.nameView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only 1 or 0 is written back, so a label that arrived with another status value
                // is set to 1 or 0 once it is toggled.
                label.status = isChecked?1:0;

                // The search runs only when the checkbox sits inside SearchLabelActivity; anywhere
                // else, only the status changes.
                if (buttonView.getContext() instanceof SearchLabelActivity) {
                    ((SearchLabelActivity)buttonView.getContext()).search();
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return labelArr.size();
    }
}
