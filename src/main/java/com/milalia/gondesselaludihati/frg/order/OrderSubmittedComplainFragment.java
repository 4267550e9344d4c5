/*
 * Shows a fixed screen whose single button closes the host activity; init sets the toolbar title
 * from a string resource and recolors the button through Utility.
 */
package com.milalia.gondesselaludihati.frg.order;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.hlp.Utility;

public class OrderSubmittedComplainFragment extends Fragment {
    private static final String TAG = OrderSubmittedComplainFragment.class.getSimpleName();

    private View rootView;

    private ViewHolder viewHolder;

    public static class ViewHolder {
        public final TextView toolbarText;

        public final Button finishButton;

        /**
         * The toolbar title lives in the host activity's layout, so it is found through parent
         * rather than through the inflated view.
         */
        public ViewHolder(View view, Activity parent) {
            this.toolbarText = parent.findViewById(R.id.toolbar_title);

            this.finishButton = view.findViewById(R.id.button_finish);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_ord_sub, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        init();

        return rootView;
    }

    private void init() {
        viewHolder.toolbarText.setText(getString(R.string.order_submitted_complain_title));

        viewHolder.finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the activity is the only action here; no result code is set before
                // finishing.
                getActivity().finish();
            }
        });

        Utility.changeBackgroundColor(getContext(), viewHolder.finishButton);
    }
}
