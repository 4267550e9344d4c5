/*
 * Checks the signed-in user's phone number with a server, then shows one of two verification flows
 * chosen by a verified_type value the server returns, and submits the code the user enters.
 * onCreate sets up the toolbar, preferences and a non-cancelable progress dialog, then initOTP
 * wires five single-field code inputs and at once calls validateNumber. That response fills phone
 * and verified_type and calls setVerifyLayout, which records the layout shown in verify_layout;
 * requestPin and requestPinMissCall only offer a new code once verify_layout equals verified_type.
 * requestPinOnline posts verified_type, may start a countdown that re-enables the request
 * controls, and may replace verified_type; verifyPhone and verifyPhoneMisscall post the code and
 * finish with RESULT_OK on success. Every request is stored in the shared strReq field, which
 * onDestroy cancels together with the countdown timer.
 */
package com.milalia.gondesselaludihati.act.aut;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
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
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives in instance fields because the Volley listeners, the countdown timer and the click
 * handlers all run later on the main thread and read or change the same values, above all
 * verified_type, verify_layout and duration.
 */
public class VerifyPhoneActivity extends CustomActivity {
    private static final String TAG = VerifyPhoneActivity.class.getSimpleName();
    /**
     * These four strings serve both as Volley request-queue tags and as the first bracketed part
     * of each log line, so log output can be matched to the call that made it.
     */
    private static final String TAG_VALIDATE_NUMBER = "validate_number";
    private static final String TAG_REQUEST_PIN = "request_pin";
    private static final String TAG_VERIFY_PHONE = "verify_phone";
    private static final String TAG_VERIFY_PHONE_MISSCALL = "verify_phone_misscall";
    /**
     * JSON keys read from the server responses, plus TAG_PIN, which is also the form field name
     * for the submitted code.
     */
    private static final String TAG_PHONE = "phone";
    private static final String TAG_VALID = "valid";
    private static final String TAG_RETRY = "retry";
    private static final String TAG_WAIT_TIME = "wait_time";
    private static final String TAG_COUNT = "count";
    private static final String TAG_VERIFICATION_MESSAGE = "verification_message";
    private static final String TAG_MISSCALL_NUMBER = "misscall_number";
    private static final String TAG_PIN = "pin";
    private static final String TAG_VERIFIED_TYPE = "verified_type";
    /**
     * The verified_type value that selects the layout built from the ViewHolder views; some checks
     * compare against the literal 1, which is the same value.
     */
    private static final int LAYOUT_NEW = 1;
    /**
     * Milliseconds between countdown ticks, so the timer ticks once per second and duration falls
     * by one each tick.
     */
    private static final int countDownInterval = 1000;
    private PrefManager prefManager;
    private EditText input1;
    private EditText input2;
    private EditText input3;
    private EditText input4;
    private EditText input5;
    private Button validateButton;
    /**
     * Holds only the request built most recently; each new request overwrites it, and onDestroy
     * cancels whatever it points to then.
     */
    private StringRequest strReq;
    private ProgressDialog pDialog;
    private TextView headerTextView;
    private TextView subTextView;
    private Button requestButton;
    private String phone;
    /**
     * The verified_type for which setVerifyLayout last built the screen; -1 until that first
     * happens, so it never matches a server value before then.
     */
    private int verify_layout;
    /**
     * Filled from the validate-number response and possibly replaced by a request-pin response; it
     * is 0 until the first response arrives.
     */
    private int verified_type;
    /**
     * Seconds still shown on the countdown labels; set to wait_time when a timer starts and
     * lowered by one in each onTick.
     */
    private int duration;
    /**
     * At most one timer is kept; a new one cancels the previous first, and onDestroy cancels it so
     * its callbacks stop touching views.
     */
    private CountDownTimer counterTimer;
    private ViewHolder viewHolder;
    /**
     * Groups the views of both verification areas, looked up once from the content root so
     * setVerifyLayout and the request callbacks can toggle and fill them without repeated lookups.
     */
    public static class ViewHolder {
        public final LinearLayout misscallConfirmation;
        public final LinearLayout misscallVerification;
        public final LinearLayout verifyPhone;
        public final Button btnAccept;
        public final TextView verificationMessage;
        public final EditText phoneCode;
        public final TextView btnMisscallReset;
        public final TextView phoneNumber;
        public final TextView confirmationMessage;
        public final Button btnVerification;
        public final TextView misscallNumber;
        public ViewHolder(View view){
            misscallConfirmation = view.findViewById(R.id.layout_misscall_confirmation);
            misscallVerification = view.findViewById(R.id.layout_misscall_verification);
            verifyPhone = view.findViewById(R.id.layout_verify_phone);
            btnAccept = view.findViewById(R.id.verify_button_accept);

            confirmationMessage = view.findViewById(R.id.verify_warning_message);
            btnVerification = view.findViewById(R.id.verify_btn_verification);
            phoneNumber = view.findViewById(R.id.verify_phone_number);

            verificationMessage = view.findViewById(R.id.verify_verification_message);
            misscallNumber = view.findViewById(R.id.verify_misscall_number);
            phoneCode = view.findViewById(R.id.verify_phone_code);
            btnMisscallReset = view.findViewById(R.id.verify_btn_misscall_reset);
        }
    }
    /**
     * The order matters: the layout must be set before the ViewHolder looks up views, and
     * prefManager and pDialog must exist before initOTP, because initOTP sends a request whose
     * headers read prefManager and later calls use pDialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_phone);
        View rootView = findViewById(android.R.id.content);
        viewHolder=new ViewHolder(rootView);
        rootView.setTag(viewHolder);

        TextView toolbarTextView = findViewById(R.id.toolbar_title);
       toolbarTextView.setText(getString(R.string.verify_toolbar_title));
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Toolbar styling and the Up arrow are applied only when setSupportActionBar actually
        // produced an action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Clearing the activity title leaves the custom toolbar_title TextView as the only
            // visible title text.
            setTitle(null);
            Utility.changeBackgroundColor(this, toolbar);
            Utility.changeTextColorFont(this, (TextView) toolbar.findViewById(R.id.toolbar_title));
        }
        prefManager = new PrefManager(getApplicationContext());
        pDialog = new ProgressDialog(this);
        // Being non-cancelable keeps the dialog up during a verify request until hideDialog is
        // called from that request's success or error listener.
        pDialog.setCancelable(false);
        initOTP();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up arrow behaves like the system back button; other items go to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Initiate the widget components.
     */
    private void initOTP() {
        // Resetting verify_layout to -1 guarantees the first press of the request button rebuilds
        // the layout before any code request can be sent.
        verify_layout = -1;
        duration = 0;
        input1 = findViewById(R.id.verify_input_1);
        input2 = findViewById(R.id.verify_input_2);
        input3 = findViewById(R.id.verify_input_3);
        input4 = findViewById(R.id.verify_input_4);
        input5 = findViewById(R.id.verify_input_5);

        validateButton = findViewById(R.id.validate_button);
        requestButton = findViewById(R.id.request_button);
        headerTextView = findViewById(R.id.verify_header);
        subTextView = findViewById(R.id.verify_subtext);

        // Colours and fonts for the misscall buttons are set here by view id, while the matching
        // ViewHolder fields point to the same views.
        Utility.changeBackgroundColor(this, findViewById(R.id.verify_button_accept));
        Utility.changeBackgroundColor(this, findViewById(R.id.verify_btn_verification));
        Utility.changeTextColorFont(this, (TextView) findViewById(R.id.verify_button_accept));
        Utility.changeTextColorFont(this, (TextView) findViewById(R.id.verify_btn_verification));
        Utility.changeTextColor(this, validateButton);

        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of the five inputs only has to be non-empty; their lengths are not
                // otherwise checked here, and verifyPhone joins whatever they hold.
                if ((input5.length() > 0) &&
                        input1.getText().length() > 0 &&
                        input2.getText().length() > 0 &&
                        input3.getText().length() > 0 &&
                        input4.getText().length() > 0) {
                    verifyPhone(validateButton, input1, input2, input3, input4, input5);
                } else {
                    Toast.makeText(VerifyPhoneActivity.this, getString(R.string.verify_phone_not_complete), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Focus starts on the first field, and the watchers below pass it forward as each field
        // gets text.
        input1.requestFocus();
        // The first four watchers form a chain: as soon as field N holds any text, focus jumps to
        // field N+1; clearing a field leaves focus where it is.
        input1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    input2.requestFocus();
                }
            }
        });

        input2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    input3.requestFocus();
                }
            }
        });

        input3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    input4.requestFocus();
                }
            }
        });

        input4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    input5.requestFocus();
                }
            }
        });

        // The last field also submits: once it has text and all four earlier fields are non-empty,
        // verifyPhone runs without a button press; any other change here, such as clearing it,
        // shows the incomplete-code toast instead.
        input5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if ((s.length() > 0) &&
                        input1.getText().length() > 0 &&
                        input2.getText().length() > 0 &&
                        input3.getText().length() > 0 &&
                        input4.getText().length() > 0) {
                    verifyPhone(validateButton, input1, input2, input3, input4, input5);
                } else {
                    Toast.makeText(VerifyPhoneActivity.this, getString(R.string.verify_phone_not_complete), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The code fields stay hidden until a request-pin response arrives, which makes them and
        // the validate button visible.
        input1.setVisibility(View.INVISIBLE);
        input2.setVisibility(View.INVISIBLE);
        input3.setVisibility(View.INVISIBLE);
        input4.setVisibility(View.INVISIBLE);
        input5.setVisibility(View.INVISIBLE);

        // The request button goes through requestPin, so the layout and confirmation checks always
        // run before a code is requested.
        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPin();
            }
        });
        // Validate the user phone
        validateNumber();
    }
    /**
     * Request the verification PIN to phone number.
     */
    private void requestPin() {
        // A code can only be requested for the layout currently built. For example, with
        // verify_layout -1 and verified_type 0, the first press only calls setVerifyLayout, which
        // sets verify_layout to 0, and the next press reaches the confirmation dialog. The same
        // happens after a response changes verified_type.
        if (verify_layout != verified_type) {
            setVerifyLayout();
        } else {
            // The user must be online and logged in, and must confirm the dialog; only the
            // positive button sends the request, and Cancel does nothing.
            if (Utility.isOnline(this)) {
                if (prefManager.isLoggedIn()) {
                    AlertDialog dialog = new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.verify_phone_confirmation_title))
                            .setMessage(getString(R.string.verify_phone_confirmation_message))
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                // do something when the button is pressed
                                public void onClick(DialogInterface dialog, int which) {
                                    requestPinOnline();
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), null)
                            .create();
                    // The show listener comes from Utility and is applied before show so it runs
                    // when the dialog appears.
                    dialog.setOnShowListener(Utility.getDefaultOnShowListener(this, dialog));
                    dialog.show();
                } else {
                    Toast.makeText(this, R.string.not_login_error, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Request the verification PIN to phone number.
     */
    private void requestPinMissCall() {
        // Uses the same layout gate, connection and login checks and confirmation dialog as
        // requestPin, and also ends in requestPinOnline; it is started from the accept button of
        // the misscall layout.
        if (verify_layout != verified_type) {
            setVerifyLayout();
        } else {
            if (Utility.isOnline(this)) {
                if (prefManager.isLoggedIn()) {
                    AlertDialog dialog = new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.verify_phone_confirmation_title))
                            .setMessage(getString(R.string.verify_phone_confirmation_message))
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                // do something when the button is pressed
                                public void onClick(DialogInterface dialog, int which) {
                                    requestPinOnline();
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), null)
                            .create();
                    dialog.setOnShowListener(Utility.getDefaultOnShowListener(this, dialog));
                    dialog.show();
                } else {
                    Toast.makeText(this, R.string.not_login_error, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Both request controls are disabled while the request is pending, so a second request cannot
     * start; they are enabled again by the timer's onFinish or by any failure branch below.
     */
    private void requestPinOnline() {
        requestButton.setEnabled(false);
        if(verified_type==LAYOUT_NEW){
           viewHolder.btnMisscallReset.setEnabled(false);
        }
        strReq = new StringRequest(Request.Method.POST, Utility.URL_APP_SMS_REQUEST_CODE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Every response that reaches this listener reveals the code inputs and the
                // validate button, even one that later reports success as false.
                validateButton.setVisibility(View.VISIBLE);
                subTextView.setVisibility(View.VISIBLE);
                input1.setVisibility(View.VISIBLE);
                input2.setVisibility(View.VISIBLE);
                input3.setVisibility(View.VISIBLE);
                input4.setVisibility(View.VISIBLE);
                input5.setVisibility(View.VISIBLE);

                Log.d(TAG, String.format("[%s][%s] %s", TAG_REQUEST_PIN, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean success = jObj.getBoolean(Utility.TAG_SUCCESS);
                    if (success) {
                        if (!jObj.isNull(Utility.TAG_MESSAGE)) {
                            boolean retry = false;
                            // wait_time defaults to 60 seconds when the server omits it; retry
                            // defaults to false, which hides the request button.
                            int wait_time=60;
                            JSONObject jMessage=jObj.getJSONObject(Utility.TAG_MESSAGE);
                            if (!jMessage.isNull(TAG_RETRY)) {
                                retry = jMessage.getBoolean(TAG_RETRY);
                            }
                            if (!jMessage.isNull(TAG_WAIT_TIME)) {
                                wait_time = jMessage.getInt(TAG_WAIT_TIME);
                            }

                            if (!jMessage.isNull(TAG_VERIFICATION_MESSAGE)) {
                                subTextView.setText(jMessage.getString(TAG_VERIFICATION_MESSAGE));
                            }
                            // For the misscall layout the number is shown with a leading plus and
                            // a trailing dash, and the same number is also put into the formatted
                            // verification message.
                            if(!jMessage.isNull(TAG_MISSCALL_NUMBER)&&verified_type == 1){
                                viewHolder.misscallNumber.setText("+"+jMessage.getString(TAG_MISSCALL_NUMBER) + " - ");
                                viewHolder.verificationMessage.setText(String.format(Locale.getDefault(),getString(R.string.verify_verification_message),jMessage.getString(TAG_MISSCALL_NUMBER)));
                            }
                            // On retry a countdown blocks new requests for wait_time seconds;
                            // without retry the request button is hidden, and for type 1 a toast
                            // built from count and wait_time is shown.
                            if(retry){
                                if(verified_type == LAYOUT_NEW) {
                                    viewHolder.misscallVerification.setVisibility(View.VISIBLE);
                                    viewHolder.btnMisscallReset.setEnabled(false);
                                    viewHolder.verifyPhone.setVisibility(View.GONE);
                                }
                                requestButton.setVisibility(View.VISIBLE);
                                requestButton.setEnabled(false);
                                // Cancelling the previous timer keeps two timers from both
                                // lowering duration and writing the labels.
                                if (counterTimer != null) {
                                    counterTimer.cancel();
                                }
                                // For example, with wait_time 60 the timer runs for 60000 ms and
                                // ticks each second; each tick lowers duration before displaying
                                // it, so the labels count 59, 58 and so on. The milliseconds are
                                // computed in int arithmetic.
                                duration = wait_time;
                                counterTimer = new CountDownTimer(wait_time * 1000, countDownInterval) {
                                    // When the countdown ends, both request controls are enabled
                                    // again and the reset label goes back to its plain text in the
                                    // primary colour.
                                    public void onFinish() {
                                        requestButton.setText(getString(R.string.verify_phone_request));
                                        requestButton.setEnabled(true);
                                        viewHolder.btnMisscallReset.setEnabled(true);
                                        viewHolder.btnMisscallReset.setText(getString(R.string.verify_misscall_reset_btn));
                                        viewHolder.btnMisscallReset.setTextColor(ContextCompat.getColor(VerifyPhoneActivity.this,
                                        R.color.colorPrimary));
                                    }

                                    // During the countdown the reset label shows the remaining
                                    // seconds in silver, and the request button shows the same
                                    // number.
                                    public void onTick(long millisUntilFinished) {
                                        duration--;
                                        requestButton.setText(String.format(getString(R.string.verify_phone_request_time), duration));
                                        viewHolder.btnMisscallReset.setText(String.format(getString(R.string.verify_misscall_reset_time),duration));
                                        viewHolder.btnMisscallReset.setTextColor(ContextCompat.getColor(VerifyPhoneActivity.this,
                                                R.color.colorSilver));
                                    }
                                };
                                counterTimer.start();
                            }else{
                                requestButton.setVisibility(View.GONE);
                                if(verified_type == 1) {
                                    // getString throws JSONException if count or wait_time is
                                    // missing; the catch block below then re-enables the request
                                    // controls instead of showing this toast.
                                    Toast.makeText(VerifyPhoneActivity.this, String.format(Locale.getDefault(), getString(R.string.verify_warning_verification_misscall),
                                            jMessage.getString(TAG_COUNT), jMessage.getString(TAG_WAIT_TIME)), Toast.LENGTH_LONG).show();
                                    viewHolder.misscallVerification.setVisibility(View.GONE);
                                }
                            }
                            // verified_type is replaced only after the branches above have used
                            // the old value. The next requestPin call then sees a mismatch with
                            // verify_layout and rebuilds the layout before another request can go
                            // out.
                            if(!jMessage.isNull(TAG_VERIFIED_TYPE)){
                                verified_type=jMessage.getInt(TAG_VERIFIED_TYPE);
                            }
                        } else {
                            // A success with a null message starts no countdown, so the controls
                            // are enabled again right away.
                            requestButton.setEnabled(true);
                            if(verified_type == LAYOUT_NEW) {
                                viewHolder.btnMisscallReset.setEnabled(true);
                            }
                        }
                    } else {
                        // On a reported failure, the server's message is logged and shown, and the
                        // controls come back so the user can try again.
                        String errorMsg = jObj.getString(Utility.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_REQUEST_PIN, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(VerifyPhoneActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                        requestButton.setEnabled(true);
                        if(verified_type == LAYOUT_NEW) {
                            viewHolder.btnMisscallReset.setEnabled(true);
                        }
                    }

                } catch (JSONException e) {
                    // A response that fails to parse leaves the controls enabled, just as a
                    // reported failure does.
                    e.printStackTrace();
                    // JSON error
                    requestButton.setEnabled(true);
                    if(verified_type == LAYOUT_NEW) {
                        viewHolder.btnMisscallReset.setEnabled(true);
                    }
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP error, the body is logged only when the error carries one;
                // the controls are enabled again either way.
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    String responseBody = new String(error.networkResponse.data);
                    Log.i(TAG, responseBody);
                }
                requestButton.setEnabled(true);
                if(verified_type == LAYOUT_NEW) {
                    viewHolder.btnMisscallReset.setEnabled(true);
                }

            }
        }) {
            // All four requests send the same headers: a JSON Accept, a Bearer token and the
            // stored language, read from prefManager when Volley builds the request.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Accept", "application/json");
                params.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                params.put("Accept-Language", prefManager.getLanguage());
                return params;
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // verified_type is read when Volley builds the body, so the value sent is the one
                // current at that moment, sent as its decimal string.
                params.put("verified_type", String.valueOf(verified_type));
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_REQUEST_PIN);
    }
 /**
  * Shows the progress dialog and locks the button and the code field until either listener runs.
  * The whole text of the single field is sent as the pin; the caller has already checked it is
  * exactly five characters long.
  */
 private void verifyPhoneMisscall(final Button btnVerification,final EditText input){
     pDialog.setMessage(getResources().getString(R.string.verify_phone_check));
     showDialog();
     btnVerification.setEnabled(false);
     input.setEnabled(false);
     strReq = new StringRequest(Request.Method.POST, Utility.URL_APP_MISSCALL_VERIFY, new Response.Listener<String>() {

         @Override
         public void onResponse(String response) {
             Log.d(TAG, String.format("[%s][%s] %s", TAG_VERIFY_PHONE_MISSCALL, Utility.TAG_LOG_RESPONSE, response));
             // dismiss the progress dialog
             hideDialog();
             // The controls and dialog are restored before parsing, so they are usable again even
             // if the JSON cannot be read.
             btnVerification.setEnabled(true);
             input.setEnabled(true);

             try {
                 JSONObject jObj = new JSONObject(response);
                 boolean success = jObj.getBoolean(Utility.TAG_SUCCESS);
                 if (success) {
                     String message = jObj.getString(Utility.TAG_MESSAGE);
                     Toast.makeText(VerifyPhoneActivity.this, message, Toast.LENGTH_LONG).show();
                     // The result is set before finish so the calling activity receives RESULT_OK;
                     // a reported failure only shows the message and keeps this screen open.
                     setResult(Activity.RESULT_OK);
                     finish();
                 } else {
                     String errorMsg = jObj.getString(Utility.TAG_MESSAGE);
                     Log.e(TAG, String.format("[%s][%s] %s", TAG_VERIFY_PHONE_MISSCALL, Utility.TAG_LOG_ERROR, errorMsg));
                     Toast.makeText(VerifyPhoneActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                 }

             } catch (JSONException e) {
                 // JSON error
                 Log.e(TAG, String.format("[%s][%s] %s", TAG_VERIFY_PHONE_MISSCALL, Utility.TAG_LOG_RESPONSE, e.getMessage()));
             }

         }
     }, new Response.ErrorListener() {

         @Override
         public void onErrorResponse(VolleyError error) {
             if (error.networkResponse != null && error.networkResponse.data != null) {
                 String responseBody = new String(error.networkResponse.data);
                 Log.i(TAG, responseBody);
             }

             // hide the progress dialog
             hideDialog();
             btnVerification.setEnabled(true);
             input.setEnabled(true);
         }
     }) {
         /**
          * Passing some request headers
          */
         @Override
         public Map<String, String> getHeaders() throws AuthFailureError {
             Map<String, String> params = new HashMap<String, String>();
             params.put("Accept", "application/json");
             params.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
             params.put("Accept-Language", prefManager.getLanguage());
             return params;
         }

         @Override
         protected Map<String, String> getParams() {
             Map<String, String> params = new HashMap<>();
             // The field is read when Volley builds the body; the field stays disabled until a
             // listener runs, so its text is the text that was checked.
             params.put(TAG_PIN, input.getText().toString());
             return params;
         }
     };

     // Adding request to request queue
     AppController.getInstance().addToRequestQueue(strReq, TAG_VERIFY_PHONE_MISSCALL);
 }
    /**
     * Verify Phone pin.
     *
     * @param input1 EditText char-1
     * @param input2 EditText char-2
     * @param input3 EditText char-3
     * @param input4 EditText char-4
     * @param input5 EditText char-5
     */
    private void verifyPhone(final Button validateBtn, final EditText input1, final EditText input2, final EditText input3, final EditText input4, final EditText input5) {
        // Disables the button and all five fields so the code cannot change or be sent twice while
        // the request is pending; both listeners hide the dialog and enable them again.
        pDialog.setMessage(getResources().getString(R.string.verify_phone_check));
        showDialog();
        validateBtn.setEnabled(false);
        input1.setEnabled(false);
        input2.setEnabled(false);
        input3.setEnabled(false);
        input4.setEnabled(false);
        input5.setEnabled(false);
        strReq = new StringRequest(Request.Method.POST, Utility.URL_APP_SMS_VERIFY, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VERIFY_PHONE, Utility.TAG_LOG_RESPONSE, response));
                // dismiss the progress dialog
                hideDialog();
                validateBtn.setEnabled(true);
                input1.setEnabled(true);
                input2.setEnabled(true);
                input3.setEnabled(true);
                input4.setEnabled(true);
                input5.setEnabled(true);
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean success = jObj.getBoolean(Utility.TAG_SUCCESS);
                    if (success) {
                        String message = jObj.getString(Utility.TAG_MESSAGE);
                        Toast.makeText(VerifyPhoneActivity.this, message, Toast.LENGTH_LONG).show();
                        // Success sets RESULT_OK and closes the screen; on failure the message is
                        // shown and the fields remain for another try.
                        setResult(Activity.RESULT_OK);
                        finish();
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VERIFY_PHONE, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(VerifyPhoneActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    // JSON error
                    Log.e(TAG, String.format("[%s][%s] %s", TAG_VERIFY_PHONE, Utility.TAG_LOG_RESPONSE, e.getMessage()));
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    String responseBody = new String(error.networkResponse.data);
                    Log.i(TAG, responseBody);
                }

                // hide the progress dialog
                hideDialog();
                validateBtn.setEnabled(true);
                input1.setEnabled(true);
                input2.setEnabled(true);
                input3.setEnabled(true);
                input4.setEnabled(true);
                input5.setEnabled(true);
            }
        }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Accept", "application/json");
                params.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                params.put("Accept-Language", prefManager.getLanguage());
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The five fields are joined in order with no separator; for example "1", "2",
                // "3", "4" and "5" are sent as the pin "12345".
                params.put(TAG_PIN, String.format("%s%s%s%s%s", input1.getText().toString(), input2.getText().toString(), input3.getText().toString(), input4.getText().toString(), input5.getText().toString()));
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VERIFY_PHONE);
    }
    /**
     * Validate phone number.
     */
    private void validateNumber() {
        // The validate button stays hidden until a request-pin response shows it. This GET request
        // sends no form parameters, only the shared headers.
        validateButton.setVisibility(View.INVISIBLE);

        strReq = new StringRequest(Request.Method.GET, Utility.URL_APP_SMS_VALIDATE_NUMBER, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VALIDATE_NUMBER, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean success = jObj.getBoolean(Utility.TAG_SUCCESS);
                    if (success) {
                        // A success without a data object changes nothing, so the layout is never
                        // built and verify_layout stays -1.
                        if (!jObj.isNull(Utility.TAG_DATA)) {
                            JSONObject jData = jObj.getJSONObject(Utility.TAG_DATA);
                            // phone stays null when the key is absent and is later formatted into
                            // the header text.
                            phone = !jData.isNull(TAG_PHONE) ? jData.getString(TAG_PHONE) : null;

                            boolean valid = false;
                            if (!jData.isNull(TAG_VALID)) {
                                valid = jData.getBoolean(TAG_VALID);

                            }
                            // verified_type is read with getInt, so a missing key throws; the
                            // catch below only logs it, and the screen keeps its initial state.
                            verified_type=jData.getInt(TAG_VERIFIED_TYPE);
                            // A valid number builds the matching layout; an invalid one hides the
                            // request button and puts the number into the not-valid header.
                            if (valid) {
                                setVerifyLayout();
                            } else {
                                requestButton.setVisibility(View.INVISIBLE);
                                headerTextView.setText(String.format(Locale.getDefault(), getString(R.string.verify_phone_number_not_valid), phone));
                            }
                        }
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VALIDATE_NUMBER, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(VerifyPhoneActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    // JSON error
                    Log.e(TAG, String.format("[%s][%s] %s", TAG_VALIDATE_NUMBER, Utility.TAG_LOG_RESPONSE, e.getMessage()));
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    String responseBody = new String(error.networkResponse.data);
                    Log.i(TAG, responseBody);
                }
            }
        }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Accept", "application/json");
                params.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                params.put("Accept-Language", prefManager.getLanguage());
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VALIDATE_NUMBER);
    }

    /**
     * Set the verification layout.
     */
    public void setVerifyLayout() {
        // Recording the type first lets the next requestPin or requestPinMissCall pass their
        // layout check.
        verify_layout=verified_type;
        if(verify_layout==LAYOUT_NEW) {
            viewHolder.misscallConfirmation.setVisibility(View.VISIBLE);
            viewHolder.misscallVerification.setVisibility(View.GONE);
            viewHolder.verifyPhone.setVisibility(View.GONE);
            requestButton.setVisibility(View.GONE);

            // Each of the three bold strings is found with indexOf in the confirmation message,
            // and the span ends at start plus its length, so only the first occurrence is bolded.
            // The message must contain each bold string, since indexOf returns -1 when it does not
            // and the span range would then be invalid.
            SpannableStringBuilder ssBuilder = new SpannableStringBuilder(getString(R.string.verify_misscall_confirmation_message));
            StyleSpan boldOne = new StyleSpan(Typeface.BOLD);
            StyleSpan boldTwo = new StyleSpan(Typeface.BOLD);
            StyleSpan boldThree = new StyleSpan(Typeface.BOLD);
            ssBuilder.setSpan(
                    boldOne,
                    getString(R.string.verify_misscall_confirmation_message).indexOf(getString(R.string.verify_message_bold_one)),
                    getString(R.string.verify_misscall_confirmation_message).indexOf(getString(R.string.verify_message_bold_one)) + String.valueOf(getString(R.string.verify_message_bold_one)).length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssBuilder.setSpan(
                    boldTwo,
                    getString(R.string.verify_misscall_confirmation_message).indexOf(getString(R.string.verify_message_bold_two)),
                    getString(R.string.verify_misscall_confirmation_message).indexOf(getString(R.string.verify_message_bold_two)) + String.valueOf(getString(R.string.verify_message_bold_two)).length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssBuilder.setSpan(
                    boldThree,
                    getString(R.string.verify_misscall_confirmation_message).indexOf(getString(R.string.verify_message_bold_three)),
                    getString(R.string.verify_misscall_confirmation_message).indexOf(getString(R.string.verify_message_bold_three)) + String.valueOf(getString(R.string.verify_message_bold_three)).length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHolder.confirmationMessage.setText(ssBuilder);
            // The number is shown in the misscall confirmation area; in this branch the SMS code
            // inputs stay hidden along with the request button.
            viewHolder.phoneNumber.setText(String.format(Locale.getDefault(), getString(R.string.verify_phone_number_valid), phone));
            // The reset and verification listeners are attached only after accept is first
            // pressed, and each further press replaces them with new ones of the same behaviour.
            viewHolder.btnAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestPinMissCall();
                    viewHolder.btnMisscallReset.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            requestPin();
                        }
                    });
                    viewHolder.btnVerification.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The single code field must hold exactly five characters before
                            // verifyPhoneMisscall is called; any other length only shows a toast.
                            if (viewHolder.phoneCode.length() == 5) {
                                verifyPhoneMisscall(viewHolder.btnVerification,viewHolder.phoneCode);
                            } else {
                                Toast.makeText(VerifyPhoneActivity.this, getString(R.string.verify_phone_not_complete), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
        }
        else{
            // For any other verified_type, the SMS area and request button are shown, the subtext
            // is cleared, and the header shows the number.
            viewHolder.misscallConfirmation.setVisibility(View.GONE);
            viewHolder.misscallVerification.setVisibility(View.GONE);
            viewHolder.verifyPhone.setVisibility(View.VISIBLE);
            requestButton.setVisibility(View.VISIBLE);
            subTextView.setText(null);
            headerTextView.setText(String.format(Locale.getDefault(), getString(R.string.verify_phone_number_valid), phone));
        }
    }
    @Override
    protected void onDestroy() {
        // Cancelling the timer keeps onTick and onFinish from updating views after the activity is
        // destroyed.
        if (counterTimer != null) {
            counterTimer.cancel();
            counterTimer = null;
        }
        // Only the request held in strReq is cancelled; a request replaced by a later one is no
        // longer referenced here.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onDestroy();
    }
    /**
     * Show the ProgressDialog if it is not already showing.
     */
    private void showDialog() {
        // The isShowing check makes repeated calls harmless, so verify calls can call showDialog
        // without tracking the dialog's state.
        if (!pDialog.isShowing())
            pDialog.show();
    }
    /**
     * Dismiss the ProgressDialog if it is showing.
     */
    private void hideDialog() {
        // Dismissing only when showing lets both listeners call this safely, even if the dialog
        // was never shown.
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
}
