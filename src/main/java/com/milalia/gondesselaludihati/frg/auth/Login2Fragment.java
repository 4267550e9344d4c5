package com.milalia.gondesselaludihati.frg.auth;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.aut.ForgotAct;
import com.milalia.gondesselaludihati.act.aut.LgnAct;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;

import java.util.Locale;

public class Login2Fragment extends Fragment {

    /**
     * Pager index of the register page; Login2FragmentAdapter adds the register fragment second,
     * after the login page at index 0.
     */
    private static final int TAG_REGISTER_TAB = 1;

    private static final String TAG = Login2Fragment.class.getSimpleName();

    /**
     * Assigned at the top of init; setLabelView depends on it being set.
     */
    private PrefManager prefManager;
    private View rootView;
    private ViewHolder viewHolder;

    /**
     * Looks up each widget once from the inflated view; a missing id leaves that field null. The
     * fragment reads these private fields directly because the holder is nested inside it.
     */
    public static class ViewHolder {
        private Button registerButton;
        private EditText usernameText;
        private EditText passwordText;
        private Button loginButton;
        private TextView termText;
        private TextView privacyText;
        private TextView andDisclaimerText;
        private TextView disclaimerText;
        private TextView forgotPasswordText;
        private TextView supportedByText;
        private TextView loginContactText;
        private ImageView referenceView;

        public ViewHolder(View rootView) {
            this.registerButton = rootView.findViewById(R.id.register_button);
            this.usernameText = rootView.findViewById(R.id.login_username);
            this.passwordText = rootView.findViewById(R.id.login_password);
            this.loginButton = rootView.findViewById(R.id.login_button);
            this.termText = rootView.findViewById(R.id.agreement_term);
            this.privacyText = rootView.findViewById(R.id.agreement_privacy);
            this.andDisclaimerText = rootView.findViewById(R.id.agreement_and_disclaimer);
            this.disclaimerText = rootView.findViewById(R.id.agreement_disclaimer);
            this.forgotPasswordText = rootView.findViewById(R.id.login_forgot_password);
            this.supportedByText = rootView.findViewById(R.id.supported_by);
            this.loginContactText = rootView.findViewById(R.id.login_contact);
            this.referenceView = rootView.findViewById(R.id.reference_image);
        }
    }

    /**
     * Factory with no arguments; the adapter calls it whenever it builds its tab list.
     */
    public static Login2Fragment newInstance(){
        return new Login2Fragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        rootView = inflater.inflate(R.layout.fragment_login_two, container, false);
        viewHolder = new ViewHolder(rootView);
        // Keeps the holder on the root view as its tag, so the bindings can be recovered from the
        // view alone.
        rootView.setTag(viewHolder);
        // Must come after viewHolder is set, because init reads it straight away.
        init();
        return rootView;
    }

    private void init() {
        // Created from the host activity, which is attached while onCreateView runs.
        prefManager = new PrefManager(getActivity());
        viewHolder.passwordText.setTypeface(Typeface.DEFAULT);
        // Typed characters are hidden by the transformation method, while the font is set
        // explicitly to Typeface.DEFAULT.
        viewHolder.passwordText.setTransformationMethod(new PasswordTransformationMethod());
        viewHolder.passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent) {
                // Enter key or IME "done" action submits the login
                if ((keyEvent != null && (keyEvent.getKeyCode() == 66)) || (actionID == EditorInfo.IME_ACTION_DONE)) {
                    login();
                }
                // false marks the action as unhandled, so the editor still applies its own default
                // behaviour after the submit.
                return false;
            }
        });
        viewHolder.loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });
        viewHolder.registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Relies on Login2FragmentAdapter.getInstance(), which is set in that class's
                // onCreate and stays null before any adapter is created. changeTabRegister(1)
                // moves the hosting pager to the register page.
                Login2FragmentAdapter.getInstance().changeTabRegister(TAG_REGISTER_TAB);
            }
        });

        // Hands the agreement links and both buttons, with the context, to the Utility colour
        // helpers.
        Utility.changeTextColor(getContext(), viewHolder.termText);
        Utility.changeTextColor(getContext(), viewHolder.privacyText);
        Utility.changeTextColor(getContext(), viewHolder.disclaimerText);
        Utility.changeBackgroundColor(getContext(), viewHolder.loginButton);
        Utility.changeBackgroundColor(getContext(), viewHolder.registerButton);

        // Placed after prefManager is created, because the footer choice reads it.
        setLabelView();

    }

    /**
     * Chooses the footer once per view creation. White-label mode requires the platinum flag to be
     * true and the white-label flag to equal 1. Any other combination, for example a white-label
     * flag of 2, takes the default branch.
     */
    private void setLabelView(){
        if(prefManager.getLayoutPlatinumFlag() && prefManager.getWhiteLabelFlag() == 1){
            this.viewHolder.supportedByText.setVisibility(View.GONE);
            this.viewHolder.referenceView.setVisibility(View.GONE);
            this.viewHolder.andDisclaimerText.setVisibility(View.GONE);
            this.viewHolder.disclaimerText.setVisibility(View.GONE);

            // A stored privacy URL is used whenever it is non-null, including an empty one; null
            // falls back to Utility.URL_SERVER_POLICY. The listener keeps this captured value.
            String url_privacy = prefManager.getUrlPrivacy();
            if(url_privacy != null){
                this.viewHolder.privacyText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url_privacy)));
                    }
                });
            }
            else{
                this.viewHolder.privacyText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utility.URL_SERVER_POLICY)));
                    }
                });
            }

            // Same choice for the terms link, with Utility.URL_SERVER_TERM as the fallback for
            // null.
            String url_term = prefManager.getUrlTerm();
            if(url_term != null){
                this.viewHolder.termText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url_term)));
                    }
                });
            }
            else{
                this.viewHolder.termText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utility.URL_SERVER_TERM)));
                    }
                });
            }

            String url_forgot_password = prefManager.getUrlForgotPassword();
            // Three cases lead to ForgotAct: reset type 1, a null URL, or an empty URL. Checking
            // null first keeps length() from being called on null. Example: reset type 0 with a
            // non-empty URL opens that URL externally instead.
            if(prefManager.getPasswordResetType() == 1 || url_forgot_password == null || url_forgot_password.length() <= 0){
                this.viewHolder.forgotPasswordText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(getContext(), ForgotAct.class));
                    }
                });
            }
            else{
                this.viewHolder.forgotPasswordText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url_forgot_password)));
                    }
                });
            }

            // Shown only for a flag of exactly 1; the stored number is inserted into the
            // login_app_login_contact string using the default locale.
            if(prefManager.getLoginContactFlag() == 1){
                this.viewHolder.loginContactText.setVisibility(View.VISIBLE);

                String login_contact_number = prefManager.getLoginContactNumber();
                this.viewHolder.loginContactText.setText(String.format(Locale.getDefault(), getString(R.string.login_app_login_contact), login_contact_number));
            }
            else{
                this.viewHolder.loginContactText.setVisibility(View.GONE);
            }
        }
        else{

            // Makes the attribution views visible explicitly, whatever their state in the layout.
            this.viewHolder.supportedByText.setVisibility(View.VISIBLE);
            this.viewHolder.referenceView.setVisibility(View.VISIBLE);
            this.viewHolder.andDisclaimerText.setVisibility(View.VISIBLE);
            this.viewHolder.disclaimerText.setVisibility(View.VISIBLE);

            String url_reference = Utility.URL_REFERENCE_JGJK;
            // The request is bound to this fragment's lifecycle through Glide.with(this).
            Glide.with(this)
                    .load(url_reference)
                    .into(this.viewHolder.referenceView);


            this.viewHolder.disclaimerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view){

                    // Each tap creates a fresh dialog whose neutral button just closes it.
                    AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                    alertDialog.setTitle(getString(R.string.disclaimer_title));
                    alertDialog.setMessage(getString(R.string.disclaimer_content));
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.disclaimer_ok), new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i){
                            dialogInterface.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            });
            // The links here ignore PrefManager and always point at the fixed Utility URLs.
            this.viewHolder.termText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utility.URL_SERVER_TERM)));
                }
            });
            this.viewHolder.privacyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utility.URL_SERVER_POLICY)));
                }
            });
            this.viewHolder.forgotPasswordText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getContext(), ForgotAct.class));
                }
            });
            // The contact line is hidden in this mode, whatever the login-contact flag says.
            this.viewHolder.loginContactText.setVisibility(View.GONE);
        }
    }
    /**
     * Trims both inputs, including the password, and forwards even empty strings. The call happens
     * only when the host activity is an LgnAct.
     */
    private void login(){
        if(getActivity() != null && getActivity() instanceof LgnAct){
            String username = viewHolder.usernameText.getText().toString().trim();
            String password = viewHolder.passwordText.getText().toString().trim();
            ((LgnAct) getActivity()).login(username, password);
        }
    }
}
