/*
 * Builds a registration form inside the LgnAct host: onCreateView inflates its layout, caches the
 * widgets in a ViewHolder and calls init. init wires the register and login actions, decides
 * whether the referral field shows, colors the agreement texts and both buttons through Utility
 * and ends with setLabelView. setLabelView reads PrefManager flags and either hides the credits
 * and links terms and privacy to stored URLs with fallbacks, or shows the credits, loads a
 * reference image with Glide and adds a disclaimer dialog. The register button and the password
 * editor action both call register, which trims the fields and forwards them to the host.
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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputLayout;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.aut.LgnAct;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;

public class Register5Fragment extends Fragment {

    private static final String TAG = Register5Fragment.class.getSimpleName();

    private View rootView;

    /**
     * Set in onCreateView before init runs; every other method depends on it being non-null.
     */
    private ViewHolder viewHolder;

    private PrefManager prefManager;

    /**
     * Copy of the host's referralFlag() result, compared against "1" in init.
     */
    private String referralFlag;

    /**
     * Widget cache for the inflated layout. Unlike the fourth form it has no separate register
     * layout, so there is no background to color beyond the two buttons.
     */
    public static class ViewHolder {

        private Button loginButton;

        private EditText nameText;

        private EditText usernameText;

        private EditText emailText;

        private EditText phoneText;

        private EditText passwordText;

        private Button registerButton;

        private TextView termText;

        private TextView privacyText;

        private TextView andDisclaimerText;

        private TextView disclaimerText;

        private TextView supportedByText;

        private ImageView referenceView;

        private final TextInputLayout registerReferralLayout;

        private final EditText registerReferralText;

        public ViewHolder(View view) {
            this.loginButton = view.findViewById(R.id.login_button);
            this.nameText = view.findViewById(R.id.register_name);
            this.usernameText = view.findViewById(R.id.register_username);
            this.emailText = view.findViewById(R.id.register_email);
            this.phoneText = view.findViewById(R.id.register_phone);
            this.passwordText = view.findViewById(R.id.register_password);
            this.registerButton = view.findViewById(R.id.register_button);
            this.termText = view.findViewById(R.id.agreement_term);
            this.privacyText = view.findViewById(R.id.agreement_privacy);
            this.andDisclaimerText = view.findViewById(R.id.agreement_and_disclaimer);
            this.disclaimerText = view.findViewById(R.id.agreement_disclaimer);
            this.supportedByText = view.findViewById(R.id.supported_by);
            this.referenceView = view.findViewById(R.id.reference_image);
            this.registerReferralLayout = view.findViewById(R.id.register_referral_layout);
            this.registerReferralText = view.findViewById(R.id.register_referral);
        }
    }

    /**
     * Required public no-argument constructor; the framework calls it when recreating the
     * fragment, so any setup belongs in onCreateView or later.
     */
    public Register5Fragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container is passed only for layout parameters; the fragment manager attaches the
        // view afterwards, hence false.
        rootView = inflater.inflate(R.layout.fragment_register_five, container, false);

        viewHolder = new ViewHolder(rootView);
        // Exposes the holder through the root view's tag for code that has only the view.
        rootView.setTag(viewHolder);

        init();

        return rootView;
    }

    private void init() {
        prefManager = new PrefManager(getActivity());

        // The default typeface is fixed before the transformation method masks each character as a
        // dot.
        viewHolder.passwordText.setTypeface(Typeface.DEFAULT);
        viewHolder.passwordText.setTransformationMethod(new PasswordTransformationMethod());
        viewHolder.passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Matches either a non-null key event carrying Enter or the IME Done action; the
                // false return lets the editor continue its own handling.
                if((event!=null&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId== EditorInfo.IME_ACTION_DONE)) {
                    register();
                }
                return false;
            }
        });

        viewHolder.registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                register();
            }
        });

        viewHolder.loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guards against a null or different host before the cast to LgnAct.
                if(getActivity()!=null && getActivity() instanceof LgnAct) {
                    ((LgnAct) getActivity()).openLogin();
                }
            }
        });

        // This cast is unchecked, so hosting this fragment outside LgnAct, or a null referral
        // flag, fails here during onCreateView.
        referralFlag = ((LgnAct) getActivity()).referralFlag();
        // Both conditions must hold to show the referral input; otherwise it is GONE and register
        // still reads its, normally untouched, text.
        if(prefManager.getLayoutPlatinumFlag() && referralFlag.equals("1")){
            viewHolder.registerReferralLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.registerReferralLayout.setVisibility(View.GONE);
        }

        // Only the term, privacy and disclaimer texts are recolored; here the login button gets a
        // background color instead of text and font colors.
        Utility.changeTextColor(getContext(), viewHolder.termText);
        Utility.changeTextColor(getContext(), viewHolder.privacyText);
        Utility.changeTextColor(getContext(), viewHolder.disclaimerText);
        Utility.changeBackgroundColor(getContext(), viewHolder.registerButton);
        Utility.changeBackgroundColor(getContext(), viewHolder.loginButton);
        setLabelView();
    }

    private void setLabelView() {
        // The white-label branch needs the platinum flag as well; white label 1 without platinum
        // still shows the credits branch below.
        if (prefManager.getLayoutPlatinumFlag() && prefManager.getWhiteLabelFlag() == 1) {
            viewHolder.supportedByText.setVisibility(View.GONE);
            viewHolder.referenceView.setVisibility(View.GONE);
            viewHolder.andDisclaimerText.setVisibility(View.GONE);
            viewHolder.disclaimerText.setVisibility(View.GONE);

            // Read once when the view is created; a later change to the preference is not seen
            // until the view is created again.
            String url_privacy = prefManager.getUrlPrivacy();
            if (url_privacy != null) {
                viewHolder.privacyText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The captured local is effectively final, which the anonymous listener
                        // requires.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url_privacy)));
                    }
                });
            } else {
                viewHolder.privacyText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utility.URL_SERVER_POLICY)));
                    }
                });
            }

            // Null from the preference falls back to Utility.URL_SERVER_TERM.
            String url_term = prefManager.getUrlTerm();
            if (url_term != null) {
                viewHolder.termText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url_term)));
                    }
                });
            } else {
                viewHolder.termText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utility.URL_SERVER_TERM)));
                    }
                });
            }
        } else {
            // JGJK Config Label View
            viewHolder.supportedByText.setVisibility(View.VISIBLE);
            viewHolder.referenceView.setVisibility(View.VISIBLE);
            viewHolder.andDisclaimerText.setVisibility(View.VISIBLE);
            viewHolder.disclaimerText.setVisibility(View.VISIBLE);

            String referenceUrl = Utility.URL_REFERENCE_JGJK;
            // Glide loads the image asynchronously into the view and, bound to this fragment,
            // stops with its lifecycle.
            Glide.with(Register5Fragment.this).load(referenceUrl).into(viewHolder.referenceView);

            viewHolder.disclaimerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A fresh dialog per tap avoids keeping a dialog reference across view
                    // recreation.
                    AlertDialog disclaimerDialog = new AlertDialog.Builder(getContext()).create();
                    disclaimerDialog.setTitle(getString(R.string.disclaimer_title));
                    disclaimerDialog.setMessage(getString(R.string.disclaimer_content));
                    disclaimerDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.disclaimer_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    disclaimerDialog.show();
                }
            });

            // The credits branch always uses the fixed server URLs, whatever is stored in
            // preferences.
            viewHolder.termText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utility.URL_SERVER_TERM)));
                }
            });

            viewHolder.privacyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utility.URL_SERVER_POLICY)));
                }
            });
        }
    }

    private void register() {
        // Skips silently when the fragment is no longer attached to an LgnAct.
        if(getActivity()!=null && getActivity() instanceof LgnAct) {
            String name = viewHolder.nameText.getText().toString().trim();
            String username = viewHolder.usernameText.getText().toString().trim();
            String email = viewHolder.emailText.getText().toString().trim();
            String phone = viewHolder.phoneText.getText().toString().trim();
            // The password is trimmed like the other fields before being sent.
            String password = viewHolder.passwordText.getText().toString().trim();
            // The six values go to the host in a fixed order: name, username, email, phone,
            // password, referral code.
            String referralCode = viewHolder.registerReferralText.getText().toString().trim();
            ((LgnAct) getActivity()).register(name, username, email, phone, password, referralCode);
        }
    }
}
