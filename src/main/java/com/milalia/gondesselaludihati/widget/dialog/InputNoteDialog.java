/*
 * Edits the note of an ItemViewCourrierFragment: it loads the fragment's current note into a text
 * field and writes the edited text back when OK is pressed. The target is the fragment given to
 * setFragment or, if none was set, the parent fragment when that is an ItemViewCourrierFragment.
 * With neither, the dialog still opens but reads and writes no note. The hint is a formatted
 * resource string filled with the driver label from preferences.
 */
package com.milalia.gondesselaludihati.widget.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.frg.im.ItemViewCourrierFragment;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;

import java.util.Locale;

public class InputNoteDialog extends DialogFragment {
    private final static String TAG = InputNoteDialog.class.getSimpleName();

    private PrefManager prefManager;

    public ItemViewCourrierFragment fragment;

    /**
     * Public no-argument constructor used by the fragment framework; the target fragment is then
     * found through getParentFragment.
     */
    public InputNoteDialog(){
    }

    public void setFragment(ItemViewCourrierFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        prefManager = new PrefManager(getContext());
        // A fragment set through setFragment takes precedence; the parent is only used when none
        // was set.
        if (fragment == null && getParentFragment() instanceof ItemViewCourrierFragment) {
            fragment = (ItemViewCourrierFragment) getParentFragment();
        }

        // Inflate the dialog layout
        View rootView = inflater.inflate(R.layout.dialog_input_note, container);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        //Init View/Widget
        Button okButton = rootView.findViewById(R.id.dialog_ok);
        final EditText contentText = rootView.findViewById(R.id.dialog_content);

        //Add data
        if (fragment != null) {
            contentText.setText(fragment.getNoteText());
        }

        //Custom hint
        contentText.setHint(String.format(Locale.getDefault(),getString(R.string.dialog_input_note_content_hint),prefManager.getTextDriver()));

        //Change color
        Utility.changeBackgroundColor(getContext(),okButton);

        //Load listener
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the OK button writes the text back; closing the dialog any other way leaves
                // the fragment's note unchanged.
                if (fragment != null) {
                    fragment.setNoteText(contentText.getText().toString());
                }
                dismiss();
            }
        });
        return rootView;
    }
}
