/*
 * Shows a list of components supplied by a PartnerInfoProductFragment. The caller must call init
 * before showing the dialog. The dialog sets no click handling itself: the adapter receives both
 * the list and the fragment, so any row interaction is handled by the adapter and the fragment.
 * With no fragment set, the dialog closes itself.
 */
package com.milalia.gondesselaludihati.widget.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.adpt.partner.SelectPartnerComponentAdapter;
import com.milalia.gondesselaludihati.frg.partner.PartnerInfoProductFragment;
import com.milalia.gondesselaludihati.model.Component;

import java.util.ArrayList;

public class SelectPartnerComponentDialog extends DialogFragment {
    private final static String TAG = SelectPartnerComponentDialog.class.getSimpleName();


    private ListView componentList;

    private ArrayList<Component> components;
    private PartnerInfoProductFragment fragment;

    /**
     * Stores the fragment and the list exactly as given; the list goes straight to the adapter in
     * onCreateView.
     */
    public void init(PartnerInfoProductFragment fragment, ArrayList<Component> components){
        this.fragment = fragment;
        this.components = components;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Brought back by the system without its owner: close it
        if (fragment == null) {
            dismiss();
            return null;
        }
        // Inflate the dialog layout
        View rootView = inflater.inflate(R.layout.dialog_select_partner_component, container);
        // The title feature has to be requested before the dialog's content is installed.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        //Init View
        componentList = rootView.findViewById(R.id.component_list);

        // Load list
        SelectPartnerComponentAdapter adapter = new SelectPartnerComponentAdapter(getContext(), R.layout.list_partner_select_component, components, fragment);
        componentList.setAdapter(adapter);

        return rootView;
    }
}
