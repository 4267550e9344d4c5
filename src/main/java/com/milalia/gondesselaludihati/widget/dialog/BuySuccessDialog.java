/*
 * Shows a bottom-anchored dialog with a continue button and a cart button whose click handlers are
 * supplied by the caller. setListener must be called before the view is created, since
 * onCreateView attaches whatever listeners are stored then, and a null listener leaves that button
 * without an action. The continue button takes the theme color as its background and the cart
 * button as its text color.
 */
package com.milalia.gondesselaludihati.widget.dialog;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.hlp.Utility;

public class BuySuccessDialog extends DialogFragment {
    private final static String TAG = BuySuccessDialog.class.getSimpleName();
    private View.OnClickListener continueListener,cartListener;

    /**
     * Public no-argument constructor, which the fragment framework uses when it creates the
     * dialog.
     */
    public BuySuccessDialog(){
    }

    public void setListener(View.OnClickListener continueListener, View.OnClickListener cartListener) {
        this.continueListener = continueListener;
        this.cartListener = cartListener;
    }

    @Override
    public void onResume() {
        // Full width with height wrapping the content, applied once the window exists.
        if (getDialog() != null && getDialog().getWindow() != null)
            getDialog().getWindow().setLayout(MATCH_PARENT, WRAP_CONTENT);
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the dialog layout
        View rootView = inflater.inflate(R.layout.dialog_buy_success, container);

        //Change position and background
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        // A transparent window background leaves only the layout's own drawing visible; a tap
        // outside the dialog cancels it.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(true);

        //Make View/Widget
        Button continueButton = rootView.findViewById(R.id.dialog_continue);
        Button cartButton = rootView.findViewById(R.id.dialog_cart);

        //Change color
        Utility.changeBackgroundColor(getContext(),continueButton);
        Utility.changeTextColor(getContext(),cartButton);

        //Load listener
        continueButton.setOnClickListener(continueListener);
        cartButton.setOnClickListener(cartListener);
        return rootView;
    }
}
