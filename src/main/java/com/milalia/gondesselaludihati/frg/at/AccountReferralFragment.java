/*
 * Shows the signed-in user's referral username, taken from the host activity's intent, and lets
 * the user copy it to the clipboard. onCreateView reads the intent extra before init runs, so the
 * label text and the copy button's visibility are based on it. A button opens the referral list
 * screen.
 */
package com.milalia.gondesselaludihati.frg.at;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.act.AccountReferralListActivity;
import com.milalia.gondesselaludihati.hlp.Utility;

public class AccountReferralFragment extends Fragment {

    // Tag
    private static final String TAG = AccountReferralFragment.class.getSimpleName();

    // View Holder
    private ViewHolder viewHolder;

    // String
    private String userName;

    // Instance Variable
    private View rootView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_account_referral, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // The extra may be absent, leaving userName null; init then hides the copy button.
        userName = getActivity().getIntent().getStringExtra(Utility.EXTRA_SELECTED_USERNAME);

        init();
        return rootView;
    }

    public static class ViewHolder {
        public final TextView toolbarText;
        public final TextView referralUsernameText;
        public final Button referralList;
        public final ImageButton copyButton;

        public ViewHolder(View rootView, Activity activity) {
            // The toolbar belongs to the host activity, hence the activity parameter.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            referralUsernameText = rootView.findViewById(R.id.referral_username);
            referralList = rootView.findViewById(R.id.referral_list);
            copyButton = rootView.findViewById(R.id.referral_copy);
        }
    }

    private void init() {
        viewHolder.toolbarText.setText(getString(R.string.account_profile_referral));
        // A null userName gives an empty label.
        viewHolder.referralUsernameText.setText(userName);
        if (userName != null) {
            viewHolder.copyButton.setVisibility(View.VISIBLE);
        } else viewHolder.copyButton.setVisibility(View.GONE);

        // Listener
        viewHolder.copyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the label's current text, not the userName field; "Copied Text" is only
                // the clip's description.
                ClipData clipData = ClipData.newPlainText("Copied Text",viewHolder.referralUsernameText.getText().toString());
                clipboardManager.setPrimaryClip(clipData);
                Toast.makeText(getContext(), "Username Copied", Toast.LENGTH_SHORT).show();
            }
        });
        Utility.changeBackgroundColor(getContext(), viewHolder.referralList);
        viewHolder.referralList.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Open referral list account
                Intent referralListIntent = new Intent(getContext(), AccountReferralListActivity.class);
                // Started for a result under REQUEST_ACCOUNT_REFERRAL_LIST, so the result comes
                // back to this fragment.
                startActivityForResult(referralListIntent, Utility.REQUEST_ACCOUNT_REFERRAL_LIST);
            }
        });
    }
}
