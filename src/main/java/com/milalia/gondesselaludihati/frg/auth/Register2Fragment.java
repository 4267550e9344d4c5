/*
 * Collects new-account details on a second registration screen and forwards them, trimmed, to the
 * host LgnAct. onCreateView inflates the layout, builds the ViewHolder and only then runs init,
 * because init and every listener reach widgets through that holder. init reads PrefManager and
 * the host's referral flag to show or hide the referral field. It also wires the register, login
 * and password-keyboard actions and tints links and buttons, then ends with setLabelView, which
 * picks one of two footer variants from the same preferences. Submitting, from the button or the
 * keyboard, always goes through register.
 */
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputLayout;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.aut.LgnAct;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;

public class Register2Fragment extends Fragment {


    private static final String TAG = Register2Fragment.class.getSimpleName();

    /**
     * Tab index handed to Login2FragmentAdapter when the login button is pressed; 0 selects the
     * first tab.
     */
    private static final int TAG_LOGIN_TAB = 0;

    /**
     * Built once per onCreateView; init, setLabelView and register all read widgets through it, so
     * it must be set before init runs.
     */
    private ViewHolder viewHolder;

    private View rootView;
    private PrefManager prefManager;

    /**
     * Creates the fragment with no arguments; all state comes from the host activity and
     * PrefManager when the view is built.
     */
    public static Register2Fragment newInstance() {
        return new Register2Fragment();
    }

    /**
     * Flag read from the host LgnAct in init; only the exact string "1", together with the
     * platinum layout flag, makes the referral field visible.
     */
    private String referralFlag;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_register_two, container, false);
        viewHolder = new ViewHolder(rootView);
        // Attaching the holder to the root view lets code that only has the view get the already
        // looked-up widgets back.
        rootView.setTag(viewHolder);
        init();
        return rootView;
    }

    private void init() {
        // Created here rather than in a field initializer because it needs the activity, which is
        // available while the fragment's view is being built.
        prefManager = new PrefManager(getActivity());

        viewHolder.passwordText.setTypeface(Typeface.DEFAULT);
        viewHolder.passwordText.setTransformationMethod(new PasswordTransformationMethod());
        // The keyboard's done action or a hardware enter key on the password field submits the
        // form, the same as the register button.
        viewHolder.passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    register();
                }
                // Returning false leaves the action unconsumed, so the system's own handling of it
                // still runs after register.
                return false;
            }
        });

        viewHolder.registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });

        viewHolder.loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the shared Login2FragmentAdapter instance to change to tab TAG_LOGIN_TAB
                // (0); this listener does not call the activity.
                Login2FragmentAdapter.getInstance().changeTabLogin(TAG_LOGIN_TAB);
            }
        });


        // Read once during view creation, so the referral field's visibility stays fixed for this
        // view's life even if the host's flag changes later.
        referralFlag = ((LgnAct) getActivity()).referralFlag();

        // Example: platinum flag true and referralFlag "1" shows the field; flag "0", or platinum
        // off, hides it with GONE so it takes no space.
        if(prefManager.getLayoutPlatinumFlag() && referralFlag.equals("1")){
            viewHolder.registerReferralLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.registerReferralLayout.setVisibility(View.GONE);
        }

        // Colors the three link texts and both buttons through Utility before setLabelView decides
        // which links stay visible.
        Utility.changeTextColor(getContext(), viewHolder.termText);
        Utility.changeTextColor(getContext(), viewHolder.privacyText);
        Utility.changeTextColor(getContext(), viewHolder.disclaimerText);
        Utility.changeBackgroundColor(getContext(), viewHolder.registerButton);
        Utility.changeBackgroundColor(getContext(), viewHolder.loginButton);
        setLabelView();
    }

    /**
     * Chooses the footer. With the platinum layout and white-label flag equal to 1, the
     * supported-by text, reference image and disclaimer are hidden, and the term and privacy links
     * may use URLs stored in PrefManager. Any other combination, for example white-label 0 or 2,
     * shows the full footer with fixed Utility URLs.
     */
    private void setLabelView() {
        if(prefManager.getLayoutPlatinumFlag() && prefManager.getWhiteLabelFlag() == 1){
            viewHolder.supportedByText.setVisibility(View.GONE);
            viewHolder.referenceView.setVisibility(View.GONE);
            viewHolder.andDisclaimerText.setVisibility(View.GONE);
            viewHolder.disclaimerText.setVisibility(View.GONE);

            // A null stored URL falls back to Utility.URL_SERVER_POLICY; the local is captured by
            // the listener, so it must stay effectively final.
            String url_privacy = prefManager.getUrlPrivacy();
            if(url_privacy != null){
                viewHolder.privacyText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url_privacy)));
                    }
                });
            } else {
                viewHolder.privacyText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utility.URL_SERVER_POLICY)));
                    }
                });
            }

            // Same rule as privacy: a stored term URL wins, and null uses Utility.URL_SERVER_TERM.
            String url_term = prefManager.getUrlTerm();
            if(url_term != null){
                viewHolder.termText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url_term)));
                    }
                });
            } else {
                viewHolder.termText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utility.URL_SERVER_TERM)));
                    }
                });
            }

        } else {
            viewHolder.supportedByText.setVisibility(View.VISIBLE);
            viewHolder.referenceView.setVisibility(View.VISIBLE);
            viewHolder.andDisclaimerText.setVisibility(View.VISIBLE);
            viewHolder.disclaimerText.setVisibility(View.VISIBLE);

            String referenceUrl = Utility.URL_REFERENCE_JGJK;

            // Glide.with(this) ties the image request to this fragment's lifecycle, so the load
            // stops along with the fragment.
            Glide.with(this)
                    .load(referenceUrl)
                    .into(viewHolder.referenceView);


            // A new dialog is built on each tap from string resources; its single neutral button
            // only dismisses it.
            viewHolder.disclaimerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog alertDialog = new AlertDialog.Builder(
                            getContext()).create();
                    alertDialog.setTitle(getString(R.string.disclaimer_title));
                    alertDialog.setMessage(getString(R.string.disclaimer_content));
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                            getString(R.string.disclaimer_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
            });

            // In this footer variant the links ignore any URLs stored in PrefManager.
            viewHolder.termText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utility.URL_SERVER_TERM)));
                }
            });

            viewHolder.privacyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utility.URL_SERVER_POLICY)));
                }
            });
        }
    }

    /**
     * Reads all six fields, trimming leading and trailing spaces from each, and passes them in
     * this order to LgnAct.register. The password is trimmed too, so " abc " is sent as "abc", and
     * empty fields go as empty strings. Nothing happens when the fragment is detached or hosted by
     * another activity.
     */
    private void register(){
        if(getActivity() != null && getActivity() instanceof LgnAct){
            String name = viewHolder.nameText.getText().toString().trim();
            String username = viewHolder.usernameText.getText().toString().trim();
            String email = viewHolder.emailText.getText().toString().trim();
            String phone = viewHolder.phoneText.getText().toString().trim();
            String password = viewHolder.passwordText.getText().toString().trim();
            String referral = viewHolder.registerReferralText.getText().toString().trim();

            ((LgnAct) getActivity()).register(name, username, email, phone, password, referral);
        }
    }

    /**
     * Looks up every widget once from the inflated layout so later code never repeats
     * findViewById; all fields are final and set only in the constructor.
     */
    public static class ViewHolder{
        private final EditText nameText;
        /**
         * Shown or hidden as a whole by init; register still reads the text inside it when it is
         * hidden.
         */
        private final TextInputLayout registerReferralLayout;
        private final EditText registerReferralText;
        private final EditText usernameText, emailText, phoneText, passwordText;
        private final TextView termText, privacyText, andDisclaimerText, disclaimerText, supportedByText;
        private final ImageView referenceView;
        private final Button loginButton, registerButton;

        /**
         * Each id must exist in the inflated layout; a missing one leaves its field null.
         */
        public ViewHolder(View view) {
            loginButton = view.findViewById(R.id.login_button);

            nameText = view.findViewById(R.id.register_name);
            usernameText = view.findViewById(R.id.register_username);
            emailText = view.findViewById(R.id.register_email);
            phoneText = view.findViewById(R.id.register_phone);
            passwordText = view.findViewById(R.id.register_password);

            registerButton = view.findViewById(R.id.register_button);

            termText = view.findViewById(R.id.agreement_term);
            privacyText = view.findViewById(R.id.agreement_privacy);
            andDisclaimerText = view.findViewById(R.id.agreement_and_disclaimer);
            disclaimerText = view.findViewById(R.id.agreement_disclaimer);
            supportedByText = view.findViewById(R.id.supported_by);
            referenceView = view.findViewById(R.id.reference_image);
            registerReferralLayout = view.findViewById(R.id.register_referral_layout);
            registerReferralText = view.findViewById(R.id.register_referral);
        }
    }
}
