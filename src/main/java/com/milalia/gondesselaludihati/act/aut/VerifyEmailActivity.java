/*
 * Screen where the user types a verification code and either submits it or asks the server to send
 * a new one. Both actions POST the stored user token and language through Volley, then read a JSON
 * reply whose boolean error field picks the branch. A successful validation sets RESULT_OK and
 * finishes, so the caller learns the outcome from its activity result. Subclasses change only the
 * header, through getHeaderTextId. Both requests share the strReq field, and onStop cancels
 * whichever was started last and re-enables both buttons.
 */
package com.milalia.gondesselaludihati.act.aut;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class VerifyEmailActivity extends CustomActivity {
    private static final String TAG = VerifyEmailActivity.class.getSimpleName();

    /**
     * These tags serve as log prefixes and as the queue tag given to addToRequestQueue for each
     * request.
     */
    private static final String TAG_VERIFY_EMAIL = "verify_email";
    private static final String TAG_VERIFY_EMAIL_VALIDATE = "verify_email_validate";
    /**
     * Form field name under which the entered code is sent to the validate endpoint.
     */
    private static final String TAG_CODE = "code";

    private PrefManager prefManager;
    /**
     * Holds only the most recently started request; starting a second request replaces the
     * reference to the first.
     */
    private StringRequest strReq;
    /**
     * Shown only while a validation runs, not while a new code is being requested.
     */
    private ProgressDialog pDialog;
    private ViewHolder viewHolder;

    /**
     * Caches the four views, looked up once from the content root in onCreate.
     */
    public static class ViewHolder {
        public final TextView headerText;
        public final EditText codeText;
        public final Button validateButton;
        public final Button requestButton;

        public ViewHolder(View view) {
            headerText = view.findViewById(R.id.verify_email_header);
            codeText = view.findViewById(R.id.verify_email_code);
            validateButton = view.findViewById(R.id.verify_email_validate_button);
            requestButton = view.findViewById(R.id.verify_email_request_button);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_email);
        View rootView = findViewById(android.R.id.content);
        viewHolder = new ViewHolder(rootView);
        // The holder is also stored as the content root's tag, so code holding only the root view
        // can reach the cached views.
        rootView.setTag(viewHolder);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.verify_email_toolbar_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The visible title comes from the custom toolbar TextView, so the default action bar
            // title is cleared to keep it from showing as well.
            setTitle(null);
            Utility.changeBackgroundColor(this, toolbar);
            Utility.changeTextColorFont(this, toolbarTitle);
        }

        prefManager = new PrefManager(getApplicationContext());
        pDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot close it while validation runs; only hideDialog
        // closes it, from the response, the error or onStop.
        pDialog.setCancelable(false);

        // Calls the overridable hook, so a subclass's header string is used here.
        viewHolder.headerText.setText(getHeaderTextId());
        Utility.changeBackgroundColor(this, viewHolder.validateButton);
        Utility.changeTextColor(this, viewHolder.requestButton);

        viewHolder.validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed first, so an entry of only spaces counts as empty and no
                // request is sent.
                String code = viewHolder.codeText.getText().toString().trim();
                if (code.length() == 0) {
                    Toast.makeText(VerifyEmailActivity.this, R.string.verify_email_code_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                validate(code);
            }
        });

        viewHolder.requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCode();
            }
        });
    }

    /**
     * Subclasses override this to supply a different header string resource.
     */
    protected int getHeaderTextId() {
        return R.string.verify_email_header;
    }

    /**
     * Checks connectivity, shows the progress dialog, disables the validate button, then queues a
     * POST carrying the token, language and code.
     */
    private void validate(final String code) {
        if (!Utility.isOnline(this)) {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }
        pDialog.setMessage(getString(R.string.verify_email_check));
        showDialog();
        // Keeps the user from sending the same code twice while a reply is pending.
        viewHolder.validateButton.setEnabled(false);

        strReq = new StringRequest(Request.Method.POST, Utility.URL_VERIFY_EMAIL_VALIDATE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VERIFY_EMAIL_VALIDATE, Utility.TAG_LOG_RESPONSE, response));
                hideDialog();
                // The button is re-enabled before parsing, so it recovers even if the reply is not
                // valid JSON.
                viewHolder.validateButton.setEnabled(true);
                try {
                    JSONObject jObj = new JSONObject(response);
                    // A reply without a boolean error field throws JSONException, which is only
                    // logged, and the screen stays open.
                    if (!jObj.getBoolean(Utility.TAG_ERROR)) {
                        Toast.makeText(VerifyEmailActivity.this, jObj.getString(Utility.TAG_MESSAGE), Toast.LENGTH_LONG).show();
                        // The result is set before finish so the caller receives RESULT_OK.
                        setResult(Activity.RESULT_OK);
                        finish();
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VERIFY_EMAIL_VALIDATE, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(VerifyEmailActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // A parse failure is only logged; the user sees no message.
                    Log.e(TAG, String.format("[%s][%s] %s", TAG_VERIFY_EMAIL_VALIDATE, Utility.TAG_LOG_RESPONSE, e.getMessage()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP error nothing is shown to the user; the dialog closes and
                // the button can be pressed again.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VERIFY_EMAIL_VALIDATE, Utility.TAG_LOG_ERROR, error.getMessage()));
                hideDialog();
                viewHolder.validateButton.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_CODE, code);
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VERIFY_EMAIL_VALIDATE);
    }

    /**
     * Asks the server for a new code. No progress dialog is shown; only the request button is
     * disabled until a reply or error arrives.
     */
    private void requestCode() {
        if (!Utility.isOnline(this)) {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }
        viewHolder.requestButton.setEnabled(false);

        strReq = new StringRequest(Request.Method.POST, Utility.URL_VERIFY_EMAIL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VERIFY_EMAIL, Utility.TAG_LOG_RESPONSE, response));
                viewHolder.requestButton.setEnabled(true);
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (!jObj.getBoolean(Utility.TAG_ERROR)) {
                        // On success the server message is shown, but the screen stays open so the
                        // user can enter the code.
                        Toast.makeText(VerifyEmailActivity.this, jObj.getString(Utility.TAG_MESSAGE), Toast.LENGTH_LONG).show();
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VERIFY_EMAIL, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(VerifyEmailActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, String.format("[%s][%s] %s", TAG_VERIFY_EMAIL, Utility.TAG_LOG_RESPONSE, e.getMessage()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VERIFY_EMAIL, Utility.TAG_LOG_ERROR, error.getMessage()));
                viewHolder.requestButton.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Same token and language as validation, with no code field.
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VERIFY_EMAIL);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        // Volley does not deliver responses for a cancelled request, so the listeners that would
        // re-enable the buttons never run; they are re-enabled here instead.
        if (strReq != null) {
            strReq.cancel();
            viewHolder.validateButton.setEnabled(true);
            viewHolder.requestButton.setEnabled(true);
        }
        // Runs even when no request was made; hideDialog does nothing if the dialog is not
        // showing.
        hideDialog();
        super.onStop();
    }

    private void showDialog() {
        // The isShowing checks let showDialog and hideDialog be called repeatedly without extra
        // show or dismiss calls.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
}
