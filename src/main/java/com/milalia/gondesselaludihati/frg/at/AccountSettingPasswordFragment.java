/*
 * Lets the user change the account password. On its first view creation it asks the server whether
 * an old password applies, and shows or hides the old-password field to match. The check menu
 * action validates the three fields locally and then posts the old and new password with the user
 * token and language. Both requests are stored in the shared strReq field, which onStop cancels.
 * password_flag decides both the old field's visibility and whether an old password is required.
 */
package com.milalia.gondesselaludihati.frg.at;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountSettingPasswordFragment extends Fragment {

    private static final String TAG = AccountSettingPasswordFragment.class.getSimpleName();

    private static final String TAG_VIEW_PASSWORD = "view_password";
    private static final String TAG_UPDATE_PASSWORD = "update_password";

    private static final String TAG_PASSWORD_FLAG = "password_flag";
    private static final String TAG_OLD_PASSWORD = "old_password";
    private static final String TAG_NEW_PASSWORD = "new_password";

    private View rootView;
    private ViewHolder viewHolder;
    private PrefManager prefManager;
    private StringRequest strReq;

    /**
     * Set to false once the first fetch starts, so recreating the view, e.g. when returning from
     * the back stack, does not repeat the request. onDestroy sets it back, so a later view
     * creation of this object fetches again.
     */
    private Boolean isFirst = true;
    /**
     * 1 means the old password field is shown and must be filled. Any other value from the server
     * hides it and skips that check. It stays 1 until the server answers.
     */
    private int password_flag = 1;

    /**
     * Turning on the options menu here makes the fragment receive onCreateOptionsMenu and add the
     * check action.
     */
    public AccountSettingPasswordFragment() {
        setHasOptionsMenu(true);
    }

    public static AccountSettingPasswordFragment newInstance() {
        return new AccountSettingPasswordFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_account_setting_password, container, false);
        viewHolder = new ViewHolder(rootView);
        rootView.setTag(viewHolder);

        prefManager = new PrefManager(getActivity());
        // The field is shown according to the current flag right away, and the server answer
        // applies it again when it arrives.
        loadPasswordFlag();

        if (isFirst) {
            isFirst = false;
            viewPassword();
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The icon color preference picks the black or the regular check menu. Saving depends on
        // either menu holding an item with id check.
        if (prefManager.getLayoutColorIcon()) {
            menuInflater.inflate(R.menu.chk_black, menu);
        } else {
            menuInflater.inflate(R.menu.chk, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.check) {
            savePassword(menuItem);
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void loadPasswordFlag() {
        viewHolder.oldPasswordText.setVisibility(password_flag == 1 ? View.VISIBLE : View.GONE);
    }

    private void viewPassword() {
        if (Utility.isOnline(getActivity())) {
            viewPasswordOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewPasswordOnline() {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ACCOUNT_SETTING_PASSWORD_VIEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_PASSWORD, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (!jsonObject.getBoolean(Utility.TAG_ERROR)) {
                        // A null password_flag in the response falls back to 1, which keeps the
                        // old password field visible and required.
                        password_flag = jsonObject.isNull(TAG_PASSWORD_FLAG) ? 1 : jsonObject.getInt(TAG_PASSWORD_FLAG);
                        loadPasswordFlag();
                    } else {
                        String errorMsg = jsonObject.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PASSWORD, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged. The field keeps the visibility it already had.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PASSWORD, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Both requests identify the user by the stored token and send the current
                // language code.
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_PASSWORD);
    }

    private void savePassword(MenuItem menuItem) {
        final String oldPassword = viewHolder.oldPasswordText.getText().toString();
        final String newPassword = viewHolder.newPasswordText.getText().toString();
        String confirmPassword = viewHolder.confirmPasswordText.getText().toString();

        // The checks run in order and stop at the first failure, so only one field shows an error
        // at a time. For example, an empty new password with a different confirmation reports only
        // the empty field.
        if (password_flag == 1 && oldPassword.length() == 0) {
            viewHolder.oldPasswordText.setError(getString(R.string.account_setting_password_old_empty));
            return;
        }
        if (newPassword.length() == 0) {
            viewHolder.newPasswordText.setError(getString(R.string.account_setting_password_new_empty));
            return;
        }
        // An empty new password has already returned above, so reaching this check with a match
        // means both new fields hold the same non-empty text.
        if (!newPassword.equals(confirmPassword)) {
            viewHolder.confirmPasswordText.setError(getString(R.string.account_setting_password_not_match));
            return;
        }

        if (Utility.isOnline(getActivity())) {
            savePasswordOnline(menuItem, oldPassword, newPassword);
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void savePasswordOnline(final MenuItem menuItem, final String oldPassword, final String newPassword) {
        // The item stays disabled while the request runs, so repeated taps cannot queue further
        // updates. Both listeners enable it again, and the success listener does so before parsing
        // the response.
        menuItem.setEnabled(false);

        strReq = new StringRequest(Request.Method.POST, Utility.URL_ACCOUNT_SETTING_PASSWORD_UPDATE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_PASSWORD, Utility.TAG_LOG_RESPONSE, response));
                menuItem.setEnabled(true);

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (!jsonObject.getBoolean(Utility.TAG_ERROR)) {
                        Toast.makeText(getContext(), jsonObject.getString(Utility.TAG_MESSAGE), Toast.LENGTH_SHORT).show();
                        // Passing null clears the fields, so no password text stays on screen
                        // after a successful change.
                        viewHolder.oldPasswordText.setText(null);
                        viewHolder.newPasswordText.setText(null);
                        viewHolder.confirmPasswordText.setText(null);
                        // After a successful change the account has a password, so the
                        // old-password field is shown and required from now on.
                        password_flag = 1;
                        loadPasswordFlag();
                    } else {
                        String errorMsg = jsonObject.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_PASSWORD, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_PASSWORD, Utility.TAG_LOG_ERROR, error.getMessage()));
                menuItem.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_OLD_PASSWORD, oldPassword);
                params.put(TAG_NEW_PASSWORD, newPassword);
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_PASSWORD);
    }

    @Override
    public void onStop() {
        // Only the latest request stored in strReq is cancelled. Volley does not deliver a
        // response for a cancelled request.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isFirst = true;
    }

    /**
     * Holds the three password fields, looked up once from the fragment's root view.
     */
    public static class ViewHolder {
        public final EditText oldPasswordText;
        public final EditText newPasswordText;
        public final EditText confirmPasswordText;

        public ViewHolder(View view) {
            oldPasswordText = view.findViewById(R.id.password_old);
            newPasswordText = view.findViewById(R.id.password_new);
            confirmPasswordText = view.findViewById(R.id.password_new_confirm);
        }
    }
}
