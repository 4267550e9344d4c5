/*
 * Lists the driver types held by the owning DriverRegisterFragment in a RecyclerView and calls the
 * fragment's setTypes whenever the dialog closes. The OK button only dismisses, so every way of
 * closing goes through the same onDismiss path. The fragment must come through the one-argument
 * constructor; an instance built with the no-argument constructor has no owner and closes itself.
 */
package com.milalia.gondesselaludihati.widget.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.adpt.cta.AccountDriverTypeAdapter;
import com.milalia.gondesselaludihati.frg.driver.DriverRegisterFragment;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;

public class DriverTypeDialog extends DialogFragment {
    private final static String TAG = DriverTypeDialog.class.getSimpleName();

    public DriverRegisterFragment fragment;
    private PrefManager prefManager;

    /**
     * DialogFragment needs a public no-argument constructor so the framework can recreate it; such
     * an instance has a null fragment.
     */
    public DriverTypeDialog(){
    }

    public DriverTypeDialog(DriverRegisterFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Brought back by the system without its owner: close it
        if (fragment == null) {
            dismiss();
            return null;
        }
        prefManager = new PrefManager(getContext());
        // Inflate the dialog layout
        View rootView = inflater.inflate(R.layout.dialog_driver_type, container);
        // The title feature has to be requested before the window's content is installed, which
        // DialogFragment does after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        //Init View/Widget
        Button okButton = rootView.findViewById(R.id.dialog_ok);
        RecyclerView list = rootView.findViewById(R.id.dialog_list);

        //Load list
        AccountDriverTypeAdapter adapter = new AccountDriverTypeAdapter(getContext(),fragment.getTypes());
        list.setAdapter(adapter);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setNestedScrollingEnabled(false);

        //Change color
        Utility.changeBackgroundColor(getContext(),okButton);

        //Load listener
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing here relies on onDismiss to report back to the fragment.
                dismiss();
            }
        });
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The fragment can be null for a recreated instance, so it is checked before setTypes is
        // called.
        if (fragment != null) fragment.setTypes();
        super.onDismiss(dialog);
    }
}
