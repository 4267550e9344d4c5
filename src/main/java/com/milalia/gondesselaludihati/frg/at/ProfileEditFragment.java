/*
 * Lets the signed-in user edit their profile: the first time the view is built it POSTs for the
 * account, fills the name, email, username and phone fields, and lets the user crop a new photo.
 * Tapping the check menu item validates the form, then chains up to three requests: profile
 * update, then an email change if the email differs from the loaded one, then a photo upload if a
 * photo was cropped. The last step that succeeds sets RESULT_OK and finishes the host activity.
 * The steps share account, oldEmail, photoUri and strReq, and the menu item stays disabled while
 * the chain runs. prefManager is only created in viewAccount, so the menu and saving depend on
 * that call having run first.
 */
package com.milalia.gondesselaludihati.frg.at;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputLayout;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.aut.VerifyChangeEmailActivity;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Account;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileEditFragment extends Fragment {

    /**
     * Log tag; the string constants below are the request-queue tags, log labels and JSON or form
     * keys used by the requests.
     */
    private static final String TAG = ProfileEditFragment.class.getSimpleName();
    private static final String TAG_VIEW_ACCOUNT_PROFILE = "view_account_profile";
    private static final String TAG_ACCOUNT = "account";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_ACCOUNT_NAME = "name";
    private static final String TAG_ACCOUNT_USERNAME = "username";
    private static final String TAG_ACCOUNT_EMAIL = "email";
    private static final String TAG_ACCOUNT_BIO = "bio";
    private static final String TAG_ACCOUNT_PHONE = "phone";
    private static final String TAG_ACCOUNT_SUBSCRIBE = "subscribe";
    private static final String TAG_ACCOUNT_IS_VERIFIED = "is_verified";
    private static final String TAG_UPDATE_ACCOUNT_PROFILE = "update_account_profile";
    private static final String TAG_VERSION = "version";
    private static final String TAG_SAVE_ACCOUNT_PROFILE_ICON = "save_account_profile_photo";
    private static final String TAG_IMAGE = "image";
    private static final String TAG_IMAGE_TYPE = "image_type";
    private static final String TAG_CHANGE_EMAIL = "change_email";

    private ViewHolder viewHolder;
    private View rootView;
    private Account account;
    private PrefManager prefManager;
    /**
     * Makes viewAccount run only on the first onCreateView after onCreate, so a view rebuilt for
     * the same fragment instance does not fetch the profile again; onCreate and onDestroy reset it
     * to true.
     */
    private Boolean isFirst = true;
    /**
     * Email as received from the server; saveAccountOnline compares it with the typed email to
     * decide whether to call changeEmailOnline. It stays null when the profile never loaded, and
     * then no email change is sent.
     */
    private String oldEmail;
    /**
     * Set only by a successful crop; when non-null, onResume previews it and the save chain ends
     * with saveAccountIconOnline.
     */
    private Uri photoUri;
    private ProgressDialog pDialog;
    /**
     * Holds only the most recently created request, so onStop can cancel just that one.
     */
    private StringRequest strReq;

    public ProfileEditFragment() {
        // Needed so the host activity calls onCreateOptionsMenu and the check item appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.isFirst = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.frg_act_prf_form, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);
        init();
        // On the first pass the flag is cleared before fetching, so later view rebuilds skip
        // viewAccount while prefManager keeps its value from the first call.
        if (this.isFirst) {
            this.isFirst = false;
            viewAccount();
        }
        return this.rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Picks a black or default check-icon menu from a stored preference; it reads prefManager,
        // which viewAccount sets during the first onCreateView.
        int menuId = (prefManager.getLayoutColorIcon()) ? R.menu.chk_black : R.menu.chk;
        inflater.inflate(menuId, menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the crop request code is handled; a cancelled crop leaves photoUri and the error
        // text unchanged.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                // The preview is not drawn here; onResume runs after the crop activity returns and
                // shows this URI.
                photoUri = result.getUri();
                viewHolder.photoErrorText.setVisibility(View.INVISIBLE);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                // Crop errors are only logged, and photoUri keeps any earlier value.
                Log.e(Utility.TAG_CROP_IMAGE, error.getMessage());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.check) {
            // Saving starts an async chain; the method still returns the superclass result rather
            // than claiming the event.
            saveAccount(item);
        }
        return super.onOptionsItemSelected(item);
    }

    private void init() {
        viewHolder.toolbarText.setText(getString(R.string.account_profile_update_toolbar_title));
        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);
        viewHolder.photoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Aspect ratio and output size come from integer resources, so the cropped photo's
                // shape can change without code edits.
                int xRatio = getResources().getInteger(R.integer.account_profile_photo_aspect_x);
                int yRatio = getResources().getInteger(R.integer.account_profile_photo_aspect_y);
                int outputX = getResources().getInteger(R.integer.account_profile_photo_output_x);
                int outputY = getResources().getInteger(R.integer.account_profile_photo_output_y);
                CropImage.activity()
                        .setAspectRatio(xRatio, yRatio)
                        .setRequestedSize(outputX, outputY)
                        .start(getContext(), ProfileEditFragment.this);
            }
        });
        viewHolder.nameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // validateAccount sets these errors; each watcher clears its field's error as soon
                // as the user edits it.
                viewHolder.nameLayout.setErrorEnabled(false);
            }
        });
        viewHolder.emailText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.emailLayout.setErrorEnabled(false);
            }
        });
        viewHolder.usernameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.usernameLayout.setErrorEnabled(false);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // A cropped photo takes priority over the server photo; FIT_XY and a null background make
        // it fill the image view.
        if (photoUri != null) {
            viewHolder.photoImage.setImageURI(photoUri);
            viewHolder.photoImage.setScaleType(ImageView.ScaleType.FIT_XY);
            viewHolder.photoImage.setBackground(null);
        } else if (account != null && account.photo != null) {
            String imageUrl = Utility.URL_USER_PHOTO + account.photo;
            Glide.with(getContext())
                    .load(imageUrl)
                    .apply(Utility.defaultRequestOptions())
                    .into(viewHolder.photoImage);
            viewHolder.photoImage.setScaleType(ImageView.ScaleType.FIT_XY);
        }
    }

    private void viewAccount() {
        // Created up front so the menu and save action also work when starting offline
        prefManager = new PrefManager(getActivity());
        // Offline there is only a toast and no retry, so the fields stay empty and oldEmail stays
        // null.
        if (Utility.isOnline(getActivity())) {
            viewAccountOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewAccountOnline() {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ACCOUNT_PROFILE_VIEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_PROFILE, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);
                    if (!error) {
                        // With no error flag but no account object, the screen closes with
                        // RESULT_OK instead of showing an empty form.
                        if (!jObj.isNull(TAG_ACCOUNT)) {
                            JSONObject accountObj = jObj.getJSONObject(TAG_ACCOUNT);
                            account = new Account(accountObj, 1);
                            loadAccount();
                        } else {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        // Server-side errors are logged and shown, and the empty form stays open.
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_PROFILE, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged; no toast is shown.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_PROFILE, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the POST body, so token and language are
                // read then, not when the request is created.
                Map<String, String> params = new HashMap<String, String>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ACCOUNT_PROFILE);
    }

    private void loadAccount() {
        viewHolder.nameText.setText(account.name);
        viewHolder.emailText.setText(account.email);
        // Saved here so saving can tell whether the user edited the email.
        oldEmail = account.email;
        viewHolder.usernameText.setText(account.username);
        viewHolder.phoneText.setText(account.phone);
        // A positive change_username value from the server locks the username field; its current
        // text is still sent when saving.
        if (account.change_username > 0) {
            viewHolder.usernameText.setEnabled(false);
        }
        if (account.photo != null) {
            String imageUrl = Utility.URL_USER_PHOTO + account.photo;
            Glide.with(getContext())
                    .load(imageUrl)
                    .apply(Utility.defaultRequestOptions())
                    .into(viewHolder.photoImage);
        }
    }

    private void saveAccount(final MenuItem item) {
        // Disabled to block repeated taps while requests run; each branch that does not start a
        // request re-enables it right away.
        item.setEnabled(false);
        // Validation runs first, so an invalid form never reaches the connectivity or login
        // checks.
        if (validateAccount()) {
            if (Utility.isOnline(getActivity())) {
                if (prefManager.isLoggedIn()) {
                    String name = viewHolder.nameText.getText().toString();
                    String email = viewHolder.emailText.getText().toString();
                    String username = viewHolder.usernameText.getText().toString();
                    String phone = viewHolder.phoneText.getText().toString();
                    // The arguments follow the order email, username, name, phone of
                    // saveAccountOnline, not the order they were read.
                    saveAccountOnline(item, email, username, name, phone);
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    item.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                item.setEnabled(true);
            }
        } else {
            item.setEnabled(true);
        }
    }

    private void saveAccountOnline(final MenuItem item, final String email, final String username, final String name, final String phone) {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ACCOUNT_PROFILE_UPDATE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_PROFILE, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);
                    if (!error) {
                        if (!jObj.isNull(TAG_ACCOUNT)) {
                            JSONObject accountObj = jObj.getJSONObject(TAG_ACCOUNT);
                            String viewUid = accountObj.getString(TAG_VIEW_UID);
                            String accountName = accountObj.getString(TAG_ACCOUNT_NAME);
                            // Example: if the loaded email was A and the field now holds B, the
                            // email-change request runs next; if the field still holds A, the
                            // chain goes straight to the photo upload or to finishing.
                            if (oldEmail != null && !oldEmail.equals(email)) {
                                changeEmailOnline(item, email, viewUid, accountName);
                            } else {
                                if (photoUri != null) {
                                    saveAccountIconOnline(item, viewUid, accountName);
                                } else {
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            }
                        } else {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_PROFILE, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        // On server or parse errors the item is re-enabled so the user can retry
                        // with the form intact.
                        item.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    item.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_PROFILE, Utility.TAG_LOG_ERROR, error.getMessage()));
                item.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_ACCOUNT_NAME, name);
                params.put(TAG_ACCOUNT_EMAIL, email);
                params.put(TAG_ACCOUNT_USERNAME, username);
                params.put(TAG_ACCOUNT_PHONE, phone);
                // A fixed version value is sent with every update.
                params.put(TAG_VERSION, "1");
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_ACCOUNT_PROFILE);
    }

    private void changeEmailOnline(final MenuItem item, final String email, final String viewUid, final String name) {
        // This endpoint uses a different contract from the others: a success flag instead of an
        // error flag, a message field, and a Bearer token in headers instead of a token form
        // parameter.
        strReq = new StringRequest(Request.Method.POST, Utility.URL_APP_CHANGE_EMAIL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CHANGE_EMAIL, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean success = jObj.getBoolean(Utility.TAG_SUCCESS);
                    if (success) {
                        if (!jObj.isNull(Utility.TAG_MESSAGE)) {
                            JSONObject msgObj = jObj.getJSONObject(Utility.TAG_MESSAGE);
                            if (!msgObj.isNull(TAG_ACCOUNT_IS_VERIFIED)) {
                                // Only an is_verified value of 1 opens the verification screen;
                                // the chain still continues to the photo upload or to finishing.
                                if (msgObj.getInt(TAG_ACCOUNT_IS_VERIFIED) == 1) {
                                    // Launching the verify change email
                                    Intent intent = new Intent(getActivity(), VerifyChangeEmailActivity.class);
                                    startActivity(intent);
                                }
                            }
                        }
                        if (photoUri != null) {
                            saveAccountIconOnline(item, viewUid, name);
                        } else {
                            getActivity().setResult(Activity.RESULT_OK);
                            // The activity finishes right after any verification screen is
                            // started, so that screen stays on top.
                            getActivity().finish();
                        }
                    } else {
                        // On failure the message is read as a string, while on success it is read
                        // as an object; the form stays open for correction.
                        String msg = jObj.getString(Utility.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CHANGE_EMAIL, Utility.TAG_LOG_ERROR, msg));
                        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after every response outcome, even when the activity is already finishing.
                item.setEnabled(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                item.setEnabled(true);
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    // Error bodies are logged at info level only; the user sees no message.
                    String responseBody = new String(error.networkResponse.data);
                    Log.i(TAG, responseBody);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Accept", "application/json");
                // Authorization uses the Bearer token from preferences, not the user token sent to
                // the other endpoints.
                params.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                params.put("Accept-Language", prefManager.getLanguage());
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(TAG_ACCOUNT_EMAIL, email);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_CHANGE_EMAIL);
    }

    private void saveAccountIconOnline(final MenuItem item, final String viewUid, final String name) {
        // The progress dialog is shown before queueing; both listeners hide it, and so does onStop
        // when it cancels the request.
        pDialog.setMessage(getResources().getString(R.string.upload_image));
        showDialog();
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ACCOUNT_PROFILE_UPLOAD_PHOTO, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hideDialog();
                Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_ACCOUNT_PROFILE_ICON, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);
                    if (!error) {
                        // A successful upload is the last step of the chain and closes the screen.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_ACCOUNT_PROFILE_ICON, Utility.TAG_LOG_ERROR, errorMsg));
                        // Upload failures re-enable the item but show no toast.
                        item.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    item.setEnabled(true);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideDialog();
                Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_ACCOUNT_PROFILE_ICON, Utility.TAG_LOG_ERROR, error.getMessage()));
                item.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The type is the file extension of the cropped file's path; for example, a path
                // ending in photo.jpg gives jpg, which is sent both to getStringImage and as
                // image_type.
                String type = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(photoUri.getPath())).toString());
                Bitmap bitmap = null;
                try {
                    // The bitmap is decoded when Volley builds the request body; on IOException it
                    // stays null and is still passed to getStringImage.
                    bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), photoUri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String image = Utility.getStringImage(bitmap, type);
                Map<String, String> params = new HashMap<String, String>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_ACCOUNT_NAME, name);
                params.put(TAG_VIEW_UID, viewUid);
                params.put(TAG_IMAGE, image);
                params.put(TAG_IMAGE_TYPE, type);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_SAVE_ACCOUNT_PROFILE_ICON);
    }

    /**
     * Checks email, name and username one after another without stopping early, so every invalid
     * field shows its error at once; phone is not checked.
     */
    private Boolean validateAccount() {
        String formEmptyError = getString(R.string.form_error_empty);
        String formMinError = getString(R.string.form_error_min_length);
        Boolean valid = true;

        String messageEmail = getString(R.string.account_profile_form_email);
        int minLengthEmail = getResources().getInteger(R.integer.account_profile_form_email_min_length);
        // An empty field gets the empty-field message; otherwise the length is compared with a
        // minimum from resources. For example, with a minimum of 3, a two-character value gets the
        // min-length message, formatted with the field label and that minimum.
        if (viewHolder.emailText.length() == 0) {
            viewHolder.emailLayout.setError(String.format(formEmptyError, messageEmail));
            valid = false;
        } else if (viewHolder.emailText.length() < minLengthEmail) {
            viewHolder.emailLayout.setError(String.format(formMinError, messageEmail, minLengthEmail));
            valid = false;
        }

        String messageName = getString(R.string.account_profile_form_name);
        int minLengthName = getResources().getInteger(R.integer.account_profile_form_name_min_length);
        if (viewHolder.nameText.length() == 0) {
            viewHolder.nameLayout.setError(String.format(formEmptyError, messageName));
            valid = false;
        } else if (viewHolder.nameText.length() < minLengthName) {
            viewHolder.nameLayout.setError(String.format(formMinError, messageName, minLengthName));
            valid = false;
        }

        String messageUsername = getString(R.string.account_profile_form_username);
        int minLengthUsername = getResources().getInteger(R.integer.account_profile_form_username_min_length);
        if (viewHolder.usernameText.length() == 0) {
            viewHolder.usernameLayout.setError(String.format(formEmptyError, messageUsername));
            valid = false;
        } else if (viewHolder.usernameText.length() < minLengthUsername) {
            viewHolder.usernameLayout.setError(String.format(formMinError, messageUsername, minLengthUsername));
            valid = false;
        }

        return valid;
    }

    @Override
    public void onStop() {
        // Only the latest request is cancelled, and a cancelled Volley request delivers no
        // callback. Rebuilding the menu then recreates the check item, which would otherwise stay
        // disabled.
        if (strReq != null) {
            strReq.cancel();
            hideDialog();
            getActivity().invalidateOptionsMenu();
        }
        super.onStop();
    }

    private void showDialog() {
        // The isShowing guards make showDialog and hideDialog safe to call repeatedly from
        // listeners and onStop.
        if (!pDialog.isShowing()) {
            pDialog.show();
        }
    }

    private void hideDialog() {
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the first-load flag so a new use of this instance fetches the profile again.
        this.isFirst = true;
    }

    /**
     * Caches the form's views; the fragment stores it as the root view's tag.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final ImageView photoImage;
        public final TextView photoErrorText;
        public final AppCompatEditText emailText;
        public final TextInputLayout emailLayout;
        public final AppCompatEditText nameText;
        public final TextInputLayout nameLayout;
        public final AppCompatEditText usernameText;
        public final TextInputLayout usernameLayout;
        public final AppCompatEditText phoneText;
        public final TextInputLayout phoneLayout;

        public ViewHolder(View v, Activity a) {
            // The toolbar title is looked up in the host activity, not in the fragment's inflated
            // layout.
            toolbarText = a.findViewById(R.id.toolbar_title);
            photoImage = v.findViewById(R.id.account_photo);
            photoErrorText = v.findViewById(R.id.account_photo_error);
            emailText = v.findViewById(R.id.account_email);
            emailLayout = v.findViewById(R.id.account_email_layout);
            nameText = v.findViewById(R.id.account_name);
            nameLayout = v.findViewById(R.id.account_name_layout);
            usernameText = v.findViewById(R.id.account_username);
            usernameLayout = v.findViewById(R.id.account_username_layout);
            phoneText = v.findViewById(R.id.account_phone);
            phoneLayout = v.findViewById(R.id.account_phone_layout);
        }
    }
}
