/*
 * Shows the checkout-complete message, with a title and a button that closes the host activity.
 * onCreateView binds the views, reads the order id from the host intent, and sets the title and
 * button in init. Only on the first view creation since the last onDestroy does it take the Order
 * from a CheckoutAct host and set the content text.
 */
package com.milalia.gondesselaludihati.frg.cart;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.cart.CheckoutAct;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Order;

public class CheckoutSuccessFragment extends Fragment {

    private static final String TAG = CheckoutSuccessFragment.class.getSimpleName();

    private String unique_id;

    private Boolean
            isFirst = true;

    private StringRequest
            strReq;

    private Order order;

    // Objects
    private  ViewHolder viewHolder;
    private View rootView;

    public static class ViewHolder
    {
        public final TextView toolbarText;
        public final TextView contentText;
        public final Button confirmButton;

        /**
         * The toolbar title comes from the host activity's layout; the content text and button
         * come from the fragment's own view.
         */
        public ViewHolder(View view, Activity activity)
        {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            contentText = view.findViewById(R.id.content);
            confirmButton = view.findViewById(R.id.button_confirm);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.frg_chk_nw, container, false);

        // Binding Layout
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        unique_id = getActivity().getIntent().getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID);

        init();

        if (isFirst)
        {
            // Cleared here and set back to true in onDestroy, so this block runs once per fragment
            // lifetime.
            isFirst = false;

            if (getActivity() instanceof CheckoutAct)
                order = ((CheckoutAct)getActivity()).getOrder();

            // The content text is set only on this first pass; a later view creation keeps
            // whatever the layout itself defines.
            viewHolder.contentText.setText(getString(R.string.cart_checkout_new_content));
        }

        return rootView;
    }

    private void init()
    {
        viewHolder.toolbarText.setText(getString(R.string.cart_checkout_new_title));

        // Closes the whole host activity, not just this fragment.
        viewHolder.confirmButton.setOnClickListener(view -> getActivity().finish());
        Utility.changeBackgroundColor(getContext(), viewHolder.confirmButton);
    }

    @Override
    public void onStop() {
        if (strReq != null)
            strReq.cancel();

        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Re-arms the first-pass block for a later view creation on this instance.
        isFirst = true;
    }
}
