/*
 * Builds a login screen fragment that reads a username and password and passes them to the hosting
 * LgnAct, and wires links for terms, privacy, forgot password and a disclaimer. onCreateView
 * inflates the layout, caches its views in a ViewHolder and calls init. init sets up password
 * masking, listeners and colors, then calls setLabelView, which picks one of two link setups from
 * stored preferences. With the platinum layout flag set and the white label flag equal to 1, links
 * come from preference URLs with fallbacks and branding is hidden; otherwise fixed server URLs, a
 * remote reference image and a disclaimer dialog are used.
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
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.aut.ForgotAct;
import com.milalia.gondesselaludihati.act.aut.LgnAct;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;

import java.util.Locale;

public class Login5Fragment extends Fragment {
    private static final String TAG = Login5Fragment.class.getSimpleName();
    /**
     * Assigned in onCreateView; init, setLabelView and login all dereference it, so they rely on
     * onCreateView having run first.
     */
    private ViewHolder viewHolder;
    private PrefManager prefManager;

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_login_five, container, false);
        viewHolder = new ViewHolder(rootView);
        // Stores the holder on the root view as well, while this class itself reads it through the
        // field.
        rootView.setTag(viewHolder);

        init();

        return rootView;
    }

    private void init() {
        // Created on each init call, before setLabelView reads the flags and URLs from it.
        prefManager = new PrefManager(getActivity());

        // Resets the font to the default and then reapplies masking, so the field keeps hiding
        // characters while using the default typeface.
        viewHolder.passwordText.setTypeface(Typeface.DEFAULT);
        viewHolder.passwordText.setTransformationMethod(new PasswordTransformationMethod());
        viewHolder.passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires for a hardware Enter key event (event is non-null) or the keyboard's Done
                // action; returning false lets the system carry on with its own handling of the
                // action.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    login();
                }
                return false;
            }
        });
        viewHolder.loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        viewHolder.registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the host is not an LgnAct the tap does nothing.
                if (getActivity() != null && getActivity() instanceof LgnAct) {
                    ((LgnAct) getActivity()).openRegister();
                }
            }
        });

        // Color helpers are applied to all three link texts and both buttons before setLabelView
        // decides which of them stay visible.
        Utility.changeTextColor(getContext(), viewHolder.termText);
        Utility.changeTextColor(getContext(), viewHolder.privacyText);
        Utility.changeTextColor(getContext(), viewHolder.disclaimerText);

        Utility.changeBackgroundColor(getContext(), viewHolder.loginButton);
        Utility.changeBackgroundColor(getContext(), viewHolder.registerButton);

        setLabelView();
    }

    private void setLabelView() {
        // Both conditions must hold: a platinum flag of true with a white label flag of 2 falls
        // through to the default branch.
        if (prefManager.getLayoutPlatinumFlag() && prefManager.getWhiteLabelFlag() == 1) {
            viewHolder.supportedByText.setVisibility(View.GONE);
            viewHolder.referenceView.setVisibility(View.GONE);

            viewHolder.andDisclaimerText.setVisibility(View.GONE);
            viewHolder.disclaimerText.setVisibility(View.GONE);

            // Only null selects the fallback server URL; an empty string is still parsed and
            // opened.
            String url_privacy = prefManager.getUrlPrivacy();
            if (url_privacy != null) {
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

            String url_term = prefManager.getUrlTerm();
            if (url_term != null) {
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

            String url_forgot_password = prefManager.getUrlForgotPassword();
            // The browser URL is used only when the reset type is not 1 and the URL is non-empty:
            // type 1 always opens ForgotAct, type 0 with "" opens ForgotAct, type 0 with a
            // non-empty URL opens the browser.
            boolean useUrl = (prefManager.getPasswordResetType() != 1) && (url_forgot_password != null) && (url_forgot_password.length() > 0);
            if (useUrl) {
                viewHolder.forgotPasswordText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url_forgot_password)));
                    }
                });
            } else {
                viewHolder.forgotPasswordText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(getContext(), ForgotAct.class));
                    }
                });
            }

            // When the contact flag is 1, the stored contact number is formatted into the string
            // resource using the device's default locale; any other value hides the text.
            if (prefManager.getLoginContactFlag() == 1) {
                viewHolder.loginContactText.setVisibility(View.VISIBLE);
                String loginContactNumber = prefManager.getLoginContactNumber();
                viewHolder.loginContactText.setText(String.format(Locale.getDefault(), getString(R.string.login_app_login_contact), loginContactNumber));
            } else {
                viewHolder.loginContactText.setVisibility(View.GONE);
            }
        } else {
            viewHolder.supportedByText.setVisibility(View.VISIBLE);
            viewHolder.referenceView.setVisibility(View.VISIBLE);

            viewHolder.andDisclaimerText.setVisibility(View.VISIBLE);
            viewHolder.disclaimerText.setVisibility(View.VISIBLE);

            // Glide ties the image request to this fragment's lifecycle and loads the remote
            // reference image into the ImageView.
            String referenceUrl = Utility.URL_REFERENCE_JGJK;
            Glide.with(this)
                    .load(referenceUrl)
                    .into(viewHolder.referenceView);

            // This branch is the only one that attaches a click handler to the disclaimer text;
            // the white label branch hides it instead.
            viewHolder.disclaimerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A new dialog is built on every tap; its single neutral button only dismisses
                    // it.
                    final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                    alertDialog.setTitle(getString(R.string.disclaimer_title));
                    alertDialog.setMessage(getString(R.string.disclaimer_content));
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.disclaimer_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
            });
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
            // In this branch forgot password always opens ForgotAct, regardless of any stored
            // reset type or URL.
            viewHolder.forgotPasswordText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getContext(), ForgotAct.class));
                }
            });

            // Hidden regardless of the stored contact flag, since that flag is only read in the
            // white label branch.
            viewHolder.loginContactText.setVisibility(View.GONE);
        }
    }

    /**
     * Shared by the login button and the keyboard action; validation and the actual sign-in are
     * left to LgnAct.
     */
    private void login() {
        if (getActivity() != null && getActivity() instanceof LgnAct) {
            String username = viewHolder.usernameText.getText().toString().trim();
            // Both values are trimmed, so leading or trailing spaces in a password are dropped
            // before they reach LgnAct.
            String password = viewHolder.passwordText.getText().toString().trim();
            ((LgnAct) getActivity()).login(username, password);
        }
    }

    /**
     * Looks up each view once by id when constructed; the fields are private but still reachable
     * from the enclosing fragment because the class is nested.
     */
    public static class ViewHolder {
        private EditText usernameText, passwordText;
        private Button loginButton, registerButton;
        private TextView termText, privacyText, disclaimerText, andDisclaimerText, supportedByText, forgotPasswordText, loginContactText;
        private ImageView referenceView;

        public ViewHolder(View rootView) {
            registerButton = rootView.findViewById(R.id.register_button);
            usernameText = rootView.findViewById(R.id.login_username);
            passwordText = rootView.findViewById(R.id.login_password);
            loginButton = rootView.findViewById(R.id.login_button);
            termText = rootView.findViewById(R.id.agreement_term);
            privacyText = rootView.findViewById(R.id.agreement_privacy);
            andDisclaimerText = rootView.findViewById(R.id.agreement_and_disclaimer);
            disclaimerText = rootView.findViewById(R.id.agreement_disclaimer);
            forgotPasswordText = rootView.findViewById(R.id.login_forgot_password);
            supportedByText = rootView.findViewById(R.id.supported_by);
            loginContactText = rootView.findViewById(R.id.login_contact);
            referenceView = rootView.findViewById(R.id.reference_image);
        }
    }
}
