/*
 * Presents an item's product variants in a list, with the item's title above and a buy button
 * below. The caller must call init before showing the dialog. The item supplies the title, the
 * variant rows and an optional button label. The buy action belongs entirely to the listener
 * passed in, since the dialog sets no click handling of its own and does not dismiss on buy.
 */
package com.milalia.gondesselaludihati.widget.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.adpt.itm.ItemProductVariantAdapter;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Item;

public class ProductVariantDialog extends DialogFragment {
    private final static String TAG = ProductVariantDialog.class.getSimpleName();
    private Item item;
    private Button buyButton;
    private TextView titleView;
    private ListView variantList;
    private View.OnClickListener buyListener;
    private StringRequest strReq;
    private PrefManager prefManager;
    private Fragment fragment;

    /**
     * Must be called before the dialog is shown. Without an item, onCreateView closes the dialog
     * instead of building it.
     */
    public void init(StringRequest strReq, PrefManager prefManager, Item item, View.OnClickListener buyListener){
        this.strReq = strReq;
        this.prefManager = prefManager;
        this.item = item;
        this.buyListener = buyListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Brought back by the system without its item: close it
        if (item == null) {
            dismiss();
            return null;
        }
        // Inflate the dialog layout
        View rootView = inflater.inflate(R.layout.dialog_product_variant, container);
        // The title feature has to be requested before the dialog's content is installed.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        //Create view
        titleView = rootView.findViewById(R.id.title_view);
        variantList = rootView.findViewById(R.id.variant_list);
        buyButton = rootView.findViewById(R.id.buy_button);

        //Change Color
        Utility.changeBackgroundColor(getContext(),buyButton);

        //Add title view
        titleView.setText(item.title);

        //Add list view
        ItemProductVariantAdapter variantAdapter = new ItemProductVariantAdapter(getContext(),R.layout.list_item_product_variant,item);
        variantList.setAdapter(variantAdapter);

        //Add button text
        if(item.text_buy != null){
            buyButton.setText(item.text_buy);
        }

        // The caller's listener is attached unchanged; a null listener leaves the button doing
        // nothing.
        buyButton.setOnClickListener(buyListener);
        return rootView;
    }
}
