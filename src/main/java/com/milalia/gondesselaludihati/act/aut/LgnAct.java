/*
 * Hosts the login and registration flow in a single fragment container. On first start it fetches
 * the app's auth settings, and whatever the outcome it shows a login fragment chosen by the saved
 * layout number. When the settings list onboarding pages, it stacks an onboarding fragment on top.
 * The public methods openLogin, openRegister, popBackStack, login, register and referralFlag let
 * other code swap the fragment, submit credentials or read the flag. login and register POST the
 * form and both pass the reply to signIn, which stores the token. The Firebase instance token is
 * fetched in the background and attached to those POSTs once it has arrived.
 */
package com.milalia.gondesselaludihati.act.aut;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.CustomActivity;
import com.milalia.gondesselaludihati.frg.auth.Login1Fragment;
import com.milalia.gondesselaludihati.frg.auth.Login2FragmentAdapter;
import com.milalia.gondesselaludihati.frg.auth.Login3Fragment;
import com.milalia.gondesselaludihati.frg.auth.Login4Fragment;
import com.milalia.gondesselaludihati.frg.auth.Login5Fragment;
import com.milalia.gondesselaludihati.frg.auth.LoginDefaultFragment;
import com.milalia.gondesselaludihati.frg.auth.OnboardFragment;
import com.milalia.gondesselaludihati.frg.auth.Register1Fragment;
import com.milalia.gondesselaludihati.frg.auth.Register3Fragment;
import com.milalia.gondesselaludihati.frg.auth.Register4Fragment;
import com.milalia.gondesselaludihati.frg.auth.Register5Fragment;
import com.milalia.gondesselaludihati.frg.auth.RegisterDefaultFragment;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LgnAct extends CustomActivity {
    private static final String TAG = LgnAct.class.getSimpleName();

    private static final String TAG_VIEW_AUTH = "view_auth";
    private static final String TAG_LOGIN = "login";
    private static final String TAG_REGISTER = "register";

    /**
     * Keys read from the auth settings response, plus form field names for the POST bodies.
     */
    private static final String TAG_ONBOARDS = "onboards";
    private static final String TAG_REFERRAL_FLAG = "referral_flag";
    private static final String TAG_NAME = "name";
    private static final String TAG_USERNAME = "username";
    private static final String TAG_EMAIL = "email";
    private static final String TAG_PHONE = "phone";
    private static final String TAG_PASSWORD = "password";
    private static final String TAG_REFERRAL = "referral";
    private static final String TAG_FIREBASE_TOKEN = "firebase_token";

    /**
     * Saved login-layout values that pick a numbered fragment pair; any other value falls back to
     * the default fragments.
     */
    private static final int LOGIN_LAYOUT_1 = 1;
    private static final int LOGIN_LAYOUT_2 = 2;
    private static final int LOGIN_LAYOUT_3 = 3;
    private static final int LOGIN_LAYOUT_4 = 4;
    private static final int LOGIN_LAYOUT_5 = 5;

    private PrefManager prefManager;
    private StringRequest strReq;
    private ProgressDialog pDialog;
    private TextView toolbarTitle;

    /**
     * Stays "0" until the server sends a value, and is kept across re-creation through the saved
     * state.
     */
    private String referralFlag = "0";
    /**
     * Null until the Firebase task succeeds; requests sent before then leave out the token field.
     */
    private String firebaseToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(this);
        // The saved preference picks between two layout files before any view lookup.
        setContentView(prefManager.getLayoutColorIcon() ? R.layout.act_def_black : R.layout.act_def);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(null);
            Utility.changeBackgroundColor(this, toolbar);
            Utility.changeTextColorFont(this, toolbarTitle);
        }

        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);

        if (savedInstanceState != null) {
            // Falls back to the current value when the key is missing.
            referralFlag = savedInstanceState.getString(TAG_REFERRAL_FLAG, referralFlag);
        }

        // The listener is scoped to this activity, so it is removed when the activity stops and a
        // token arriving after that is not stored.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        firebaseToken = instanceIdResult.getToken();
                    }
                });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // An empty container means nothing has been shown yet; after re-creation the restored
        // fragment skips the fetch, and a fetch cancelled by onStop before any fragment was added
        // runs again on the next start.
        if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
            viewAuth();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(TAG_REFERRAL_FLAG, referralFlag);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Server-provided referral flag as a string, "0" by default.
     */
    public String referralFlag() {
        return referralFlag;
    }

    /**
     * Replaces the container without a back-stack entry, so moving between login and register adds
     * nothing for back to return to.
     */
    public void openLogin() {
        toolbarTitle.setText(R.string.login_title);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, loginFragment()).commit();
    }

    public void openRegister() {
        toolbarTitle.setText(R.string.register_title);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, registerFragment()).commit();
    }

    public void popBackStack() {
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Layout 2 returns Login2FragmentAdapter for both login and register; any other value picks
     * the matching pair, so a saved 4 gives Login4Fragment here and Register4Fragment below.
     */
    private Fragment loginFragment() {
        switch (prefManager.getLoginLayout()) {
            case LOGIN_LAYOUT_1:
                return new Login1Fragment();
            case LOGIN_LAYOUT_2:
                return Login2FragmentAdapter.newInstance();
            case LOGIN_LAYOUT_3:
                return new Login3Fragment();
            case LOGIN_LAYOUT_4:
                return new Login4Fragment();
            case LOGIN_LAYOUT_5:
                return new Login5Fragment();
            default:
                return new LoginDefaultFragment();
        }
    }

    private Fragment registerFragment() {
        switch (prefManager.getLoginLayout()) {
            case LOGIN_LAYOUT_1:
                return new Register1Fragment();
            case LOGIN_LAYOUT_2:
                return Login2FragmentAdapter.newInstance();
            case LOGIN_LAYOUT_3:
                return new Register3Fragment();
            case LOGIN_LAYOUT_4:
                return new Register4Fragment();
            case LOGIN_LAYOUT_5:
                return new Register5Fragment();
            default:
                return new RegisterDefaultFragment();
        }
    }

    /**
     * Added to the back stack on top of the login fragment, so back or popBackStack returns to
     * login rather than closing the screen.
     */
    private void openOnboard() {
        toolbarTitle.setText(null);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new OnboardFragment())
                .addToBackStack(OnboardFragment.class.getName())
                .commit();
    }

    /**
     * When offline, the login screen opens directly with the default referral flag and no
     * onboarding.
     */
    private void viewAuth() {
        if (Utility.isOnline(this)) {
            viewAuthOnline();
        } else {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            openLogin();
        }
    }

    private void viewAuthOnline() {
        strReq = new StringRequest(Request.Method.GET, Utility.URL_AUTH + getString(R.string.app_view_uid), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_AUTH, Utility.TAG_LOG_RESPONSE, response));

                // Stays false on any failure, so a bad or empty response still ends on the login
                // screen.
                boolean onboard = false;
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (jObj.getBoolean(Utility.TAG_SUCCESS)) {
                        if (!jObj.isNull(Utility.TAG_DATA)) {
                            JSONObject data = jObj.getJSONObject(Utility.TAG_DATA);
                            if (!data.isNull(TAG_REFERRAL_FLAG)) {
                                referralFlag = data.getString(TAG_REFERRAL_FLAG);
                            }
                            // Onboarding is shown only when the onboards key is present, not null
                            // and a non-empty array.
                            onboard = !data.isNull(TAG_ONBOARDS) && data.getJSONArray(TAG_ONBOARDS).length() > 0;
                        }
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_AUTH, Utility.TAG_LOG_ERROR, errorMsg));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_AUTH, Utility.TAG_LOG_RESPONSE, e.getMessage()));
                }

                // Login is committed first and onboarding then replaces it with a back-stack
                // entry, so popping that entry brings the login fragment back.
                openLogin();
                if (onboard) {
                    openOnboard();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_AUTH, Utility.TAG_LOG_ERROR, error.getMessage()));
                // A network failure falls back to login so the container is not left empty.
                openLogin();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                params.put("Accept-Language", prefManager.getLanguage());
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_AUTH);
    }

    /**
     * When offline it shows a toast and returns without a request; otherwise it shows the progress
     * dialog and POSTs the credentials with language, app uid and, if ready, the Firebase token.
     */
    public void login(final String username, final String password) {
        if (!Utility.isOnline(this)) {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }

        pDialog.setMessage(getString(R.string.login_progress));
        showDialog();

        strReq = new StringRequest(Request.Method.POST, Utility.URL_LOGIN, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // the response carries the user token, so it is not written to the log
                Log.d(TAG, String.format("[%s][%s] %s", TAG_LOGIN, Utility.TAG_LOG_RESPONSE, "response received"));
                hideDialog();
                signIn(TAG_LOGIN, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_LOGIN, Utility.TAG_LOG_ERROR, error.getMessage()));
                hideDialog();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(TAG_USERNAME, username);
                params.put(TAG_PASSWORD, password);
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                if (firebaseToken != null) {
                    params.put(TAG_FIREBASE_TOKEN, firebaseToken);
                }
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_LOGIN);
    }

    /**
     * Same flow as login but with the registration fields; the reply goes through the same signIn
     * handling.
     */
    public void register(final String name, final String username, final String email, final String phone, final String password, final String referral) {
        if (!Utility.isOnline(this)) {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }

        pDialog.setMessage(getString(R.string.register_progress));
        showDialog();

        strReq = new StringRequest(Request.Method.POST, Utility.URL_REGISTER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // the response carries the user token, so it is not written to the log
                Log.d(TAG, String.format("[%s][%s] %s", TAG_REGISTER, Utility.TAG_LOG_RESPONSE, "response received"));
                hideDialog();
                signIn(TAG_REGISTER, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_REGISTER, Utility.TAG_LOG_ERROR, error.getMessage()));
                hideDialog();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(TAG_NAME, name);
                params.put(TAG_USERNAME, username);
                params.put(TAG_EMAIL, email);
                params.put(TAG_PHONE, phone);
                params.put(TAG_PASSWORD, password);
                params.put(TAG_REFERRAL, referral);
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                if (firebaseToken != null) {
                    params.put(TAG_FIREBASE_TOKEN, firebaseToken);
                }
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_REGISTER);
    }

    /**
     * Shared reply handler for login and register: a false error flag means the token key holds
     * the user token, which setLogin saves before Utility.loadBearerToken is called with the
     * current request field and true. Otherwise the server's error message is logged under logTag
     * and shown.
     */
    private void signIn(String logTag, String response) {
        try {
            JSONObject jObj = new JSONObject(response);
            if (!jObj.getBoolean(Utility.TAG_ERROR)) {
                prefManager.setLogin(jObj.getString(Utility.TAG_TOKEN));
                Utility.loadBearerToken(this, prefManager, strReq, TAG, true);
            } else {
                String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                Log.e(TAG, String.format("[%s][%s] %s", logTag, Utility.TAG_LOG_ERROR, errorMsg));
                Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            Log.e(TAG, String.format("[%s][%s] %s", logTag, Utility.TAG_LOG_RESPONSE, e.getMessage()));
        }
    }

    @Override
    protected void onStop() {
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
