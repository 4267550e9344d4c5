/*
 * Confirmation screen shown after a complaint is submitted. It sets the activity's toolbar title
 * and offers one button that closes the host activity.
 */
package com.milalia.gondesselaludihati.frg.ordersell;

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

public class OrderSellSubmittedComplainFragment extends Fragment {
    private static final String TAG = OrderSellSubmittedComplainFragment.class.getSimpleName();

    private View rootView;
    private ViewHolder viewHolder;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order_sell_submitted_complain, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        init();

        return rootView;
    }

    /**
     * Sets the title and styles the finish button through the shared Utility colour helper.
     */
    private void init() {
        viewHolder.toolbarText.setText(getString(R.string.order_sell_submitted_complain_title));

        viewHolder.finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the activity without setting a result, so the caller receives the default
                // canceled result.
                getActivity().finish();
            }
        });

        Utility.changeBackgroundColor(getContext(), viewHolder.finishButton);
    }

    /**
     * The toolbar title comes from the activity's layout and the button from the fragment's own
     * view.
     */
    public static class ViewHolder {
        public final TextView toolbarText;

        public final Button finishButton;

        public ViewHolder(View view, Activity activity) {
            // Looked up in the activity because the toolbar belongs to the host's layout, not to
            // this fragment.
            toolbarText = activity.findViewById(R.id.toolbar_title);

            finishButton = view.findViewById(R.id.button_finish);
        }
    }
}
