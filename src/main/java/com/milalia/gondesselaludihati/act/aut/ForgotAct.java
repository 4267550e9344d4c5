/*
 * Walks a user through a three-step password reset: enter an email, confirm a code, then set a new
 * password. Each step's button checks its input locally and then POSTs to its own endpoint. Only a
 * response whose error flag is false moves the screen to the next step through showStep. The email
 * accepted in step one and the code accepted in step two are kept in fields and sent again with
 * later requests, so the steps must run in order. All three calls share one StringRequest field
 * and one progress dialog, and onStop cancels the latest request and hides the dialog.
 */
package com.milalia.gondesselaludihati.act.aut;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.CustomActivity;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotAct extends CustomActivity {
    private static final String TAG = ForgotAct.class.getSimpleName();

    /**
     * Used both in log lines and as the request-queue tag for each call.
     */
    private static final String TAG_FORGOT = "forgot";
    private static final String TAG_RESET_CHECK = "reset_check";
    private static final String TAG_RESET = "reset";

    /**
     * Form field names for the POST bodies.
     */
    private static final String TAG_EMAIL = "email";
    private static final String TAG_CODE = "code";
    private static final String TAG_PASSWORD = "password";

    private PrefManager prefManager;
    private StringRequest strReq;
    private ProgressDialog pDialog;
    private ViewHolder viewHolder;

    /**
     * email is set only when the send step passes validation, and code only after the server
     * accepts it; reset reads both.
     */
    private String email;
    private String code;

    /**
     * Caches the views of all three step layouts so showStep and the click handlers can reach them
     * through fields.
     */
    public static class ViewHolder {
        public final LinearLayout emailLayout;
        public final EditText emailText;
        public final Button sendButton;
        public final LinearLayout codeLayout;
        public final TextView codeMessage;
        public final EditText codeText;
        public final Button checkButton;
        public final Button resendButton;
        public final LinearLayout passwordLayout;
        public final EditText passwordText;
        public final EditText confirmPasswordText;
        public final Button resetButton;

        public ViewHolder(View view) {
            emailLayout = view.findViewById(R.id.forgot_email_layout);
            emailText = view.findViewById(R.id.forgot_email);
            sendButton = view.findViewById(R.id.forgot_send_button);
            codeLayout = view.findViewById(R.id.forgot_code_layout);
            codeMessage = view.findViewById(R.id.forgot_code_message);
            codeText = view.findViewById(R.id.forgot_code);
            checkButton = view.findViewById(R.id.forgot_check_button);
            resendButton = view.findViewById(R.id.forgot_resend_button);
            passwordLayout = view.findViewById(R.id.forgot_password_layout);
            passwordText = view.findViewById(R.id.forgot_password);
            confirmPasswordText = view.findViewById(R.id.forgot_confirm_password);
            resetButton = view.findViewById(R.id.forgot_reset_button);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot);
        View rootView = findViewById(android.R.id.content);
        viewHolder = new ViewHolder(rootView);
        rootView.setTag(viewHolder);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.forgot_toolbar_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(null);
            Utility.changeBackgroundColor(this, toolbar);
            Utility.changeTextColorFont(this, toolbarTitle);
        }

        prefManager = new PrefManager(getApplicationContext());
        pDialog = new ProgressDialog(this);
        // The dialog is not cancelable, so the user cannot dismiss it while a request is pending;
        // hideDialog in the callbacks and in onStop closes it.
        pDialog.setCancelable(false);

        init();
    }

    private void init() {
        // Applies the themed colours from Utility; the resend button gets the text colour instead
        // of a background.
        Utility.changeBackgroundColor(this, viewHolder.sendButton);
        Utility.changeBackgroundColor(this, viewHolder.checkButton);
        Utility.changeBackgroundColor(this, viewHolder.resetButton);
        Utility.changeTextColor(this, viewHolder.resendButton);

        viewHolder.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed before validation and storage, so surrounding spaces never reach the
                // server.
                String input = viewHolder.emailText.getText().toString().trim();
                if (!Utility.isValidEmail(input)) {
                    viewHolder.emailText.setError(getString(R.string.forgot_email_not_valid));
                    return;
                }
                email = input;
                forgot();
            }
        });

        // Resends to the email stored in step one without rereading the field, so edits made to
        // the email box after a send are not picked up.
        viewHolder.resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgot();
            }
        });

        viewHolder.checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is checked here; whether the code is correct is left to the
                // server.
                String input = viewHolder.codeText.getText().toString().trim();
                if (input.length() == 0) {
                    viewHolder.codeText.setError(getString(R.string.forgot_code_empty));
                    return;
                }
                // The trimmed input is passed along and is stored only on success.
                resetCheck(input);
            }
        });

        viewHolder.resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The password is not trimmed, so spaces count, and both fields must match
                // exactly.
                String password = viewHolder.passwordText.getText().toString();
                if (password.length() == 0) {
                    viewHolder.passwordText.setError(getString(R.string.forgot_password_empty));
                    return;
                }
                if (!password.equals(viewHolder.confirmPasswordText.getText().toString())) {
                    viewHolder.confirmPasswordText.setError(getString(R.string.forgot_password_not_match));
                    return;
                }
                reset(password);
            }
        });
    }

    /**
     * Shows exactly one of the three step layouts, compared by reference; any other argument hides
     * all three.
     */
    private void showStep(LinearLayout step) {
        viewHolder.emailLayout.setVisibility(step == viewHolder.emailLayout ? View.VISIBLE : View.GONE);
        viewHolder.codeLayout.setVisibility(step == viewHolder.codeLayout ? View.VISIBLE : View.GONE);
        viewHolder.passwordLayout.setVisibility(step == viewHolder.passwordLayout ? View.VISIBLE : View.GONE);
    }

    /**
     * First step, also used by resend; when offline it shows a toast and sends nothing.
     */
    private void forgot() {
        if (!Utility.isOnline(this)) {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }
        pDialog.setMessage(getString(R.string.forgot_send_progress));
        showDialog();

        strReq = new StringRequest(Request.Method.POST, Utility.URL_FORGOT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_FORGOT, Utility.TAG_LOG_RESPONSE, response));
                hideDialog();
                try {
                    JSONObject jObj = new JSONObject(response);
                    // The server signals success with a false error flag; the success message
                    // becomes the prompt above the code box, and any earlier code text is cleared.
                    if (!jObj.getBoolean(Utility.TAG_ERROR)) {
                        viewHolder.codeMessage.setText(jObj.getString(Utility.TAG_MESSAGE));
                        viewHolder.codeText.setText(null);
                        showStep(viewHolder.codeLayout);
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_FORGOT, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(ForgotAct.this, errorMsg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, String.format("[%s][%s] %s", TAG_FORGOT, Utility.TAG_LOG_RESPONSE, e.getMessage()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failures only log and close the dialog, leaving the step
                // unchanged.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_FORGOT, Utility.TAG_LOG_ERROR, error.getMessage()));
                hideDialog();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(TAG_EMAIL, email);
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                // The language and app-uid keys from Utility are sent with all three calls.
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_FORGOT);
    }

    /**
     * Second step: checks the code against the email stored in step one.
     */
    private void resetCheck(final String input) {
        if (!Utility.isOnline(this)) {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }
        pDialog.setMessage(getString(R.string.forgot_check_progress));
        showDialog();

        strReq = new StringRequest(Request.Method.POST, Utility.URL_RESET_CHECK, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_RESET_CHECK, Utility.TAG_LOG_RESPONSE, response));
                hideDialog();
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (!jObj.getBoolean(Utility.TAG_ERROR)) {
                        // The code is remembered only once accepted, so reset sends the code the
                        // server confirmed.
                        code = input;
                        showStep(viewHolder.passwordLayout);
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_RESET_CHECK, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(ForgotAct.this, errorMsg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, String.format("[%s][%s] %s", TAG_RESET_CHECK, Utility.TAG_LOG_RESPONSE, e.getMessage()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_RESET_CHECK, Utility.TAG_LOG_ERROR, error.getMessage()));
                hideDialog();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(TAG_EMAIL, email);
                params.put(TAG_CODE, input);
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_RESET_CHECK);
    }

    /**
     * Final step: sends the email, the stored code and the new password; on success it shows the
     * server message and closes the screen.
     */
    private void reset(final String password) {
        if (!Utility.isOnline(this)) {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }
        pDialog.setMessage(getString(R.string.forgot_reset_progress));
        showDialog();

        strReq = new StringRequest(Request.Method.POST, Utility.URL_RESET, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_RESET, Utility.TAG_LOG_RESPONSE, response));
                hideDialog();
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (!jObj.getBoolean(Utility.TAG_ERROR)) {
                        Toast.makeText(ForgotAct.this, jObj.getString(Utility.TAG_MESSAGE), Toast.LENGTH_LONG).show();
                        // Closing here returns to whichever screen started this one.
                        finish();
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_RESET, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(ForgotAct.this, errorMsg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, String.format("[%s][%s] %s", TAG_RESET, Utility.TAG_LOG_RESPONSE, e.getMessage()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_RESET, Utility.TAG_LOG_ERROR, error.getMessage()));
                hideDialog();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(TAG_EMAIL, email);
                params.put(TAG_CODE, code);
                params.put(TAG_PASSWORD, password);
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_RESET);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        if (strReq != null) {
            strReq.cancel();
        }
        hideDialog();
        super.onStop();
    }

    /**
     * Guarded so a second show while the dialog is visible, or a hide while it is already hidden,
     * does nothing.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
}
