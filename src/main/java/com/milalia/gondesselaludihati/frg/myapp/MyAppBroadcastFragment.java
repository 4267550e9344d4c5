/*
 * Lets the user send a broadcast to a chosen audience, either as typed text or as a cropped image.
 * The spinner position does three jobs: it picks the info text, it picks the confirmation message,
 * and it is sent as the audience type. The text path confirms and then posts the comment with
 * format "0". The image path runs the crop activity, confirms the result in onActivityResult,
 * uploads the image, then sends the message the server returns through the same broadcast call
 * with format "1". Both paths store their Volley request in strReq, so onStop can cancel whichever
 * request was created last.
 */
package com.milalia.gondesselaludihati.frg.myapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAppBroadcastFragment extends Fragment {

    private static final String TAG = MyAppBroadcastFragment.class.getSimpleName();

    /**
     * Used as log prefixes and as request queue tags, one per endpoint.
     */
    private static final String TAG_UPDATE_MY_APP_BROADCAST = "update_my_app_broadcast";
    private static final String TAG_UPLOAD_IMAGE_BROADCAST = "upload_image_broadcast";

    /**
     * Form field names for the broadcast post; the image fields below belong to the upload
     * request.
     */
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_TYPE = "type";
    private static final String TAG_CONTENT = "content";
    private static final String TAG_FORMAT = "format";

    private static final String TAG_IMAGE = "image";
    private static final String TAG_IMAGE_TYPE = "image_type";
    private static final String TAG_ADMIN_FLAG = "admin_flag";

    /**
     * Label order must match the USER_* indices below, because the selected position is sent
     * unchanged as the type field (0 = all, 1 = driver, 2 = customer, 3 = partner).
     */
    public static String[] usersStatus = {"Semua", "Driver", "Customer", "Mitra"};

    public static int USER_ALL = 0;
    public static int USER_DRIVER = 1;
    public static int USER_CUSTOMER = 2;
    public static int USER_PARTNER = 3;

    /**
     * Sent as the format field; FORMAT_IMAGE marks content that is the message returned by the
     * image upload rather than typed text.
     */
    public static String FORMAT_MESSAGE = "0";
    public static String FORMAT_IMAGE = "1";

    private ProgressDialog pDialog;
    /**
     * Holds only the most recently created request, which is the one onStop can cancel.
     */
    private StringRequest strReq;
    private PrefManager prefManager;

    private ViewHolder viewHolder;

    /**
     * view_uid comes from a string resource; the two flags come from the launching intent and only
     * preset the spinner.
     */
    private String view_uid;
    private int driver_flag;
    private int partner_flag;

    /**
     * Caches the views once per onCreateView; the toolbar title is looked up in the host activity,
     * because the toolbar is not part of the fragment layout.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final TextView infoText;
        public final EditText commentText;
        public final Button sendButton;
        public final Spinner userSpinner;
        public final ImageButton photoButton;

        public ViewHolder(View view, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            infoText = view.findViewById(R.id.my_app_broadcast_info);
            commentText = view.findViewById(R.id.comment);
            sendButton = view.findViewById(R.id.send_broadcast);
            userSpinner = view.findViewById(R.id.my_app_user_spinner);
            photoButton = view.findViewById(R.id.btn_photo);
        }
    }

    private View rootView;

    public MyAppBroadcastFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_app_broadcast, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        Intent intent = getActivity().getIntent();

        // The intent extras default to 0 when absent, which leaves the spinner on position 0 (all
        // users).
        view_uid = getString(R.string.app_view_uid);
        driver_flag = intent.getIntExtra(Utility.EXTRA_DRIVER_FLAG, 0);
        partner_flag = intent.getIntExtra(Utility.EXTRA_PARTNER_FLAG, 0);

        init();

        return rootView;
    }

    private void init() {

        // Without a context the spinner gets no adapter or listener, but the rest of init still
        // runs.
        if (getContext() != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                    R.layout.simple_spinner_item, usersStatus);
            adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            viewHolder.userSpinner.setAdapter(adapter);

            // If both flags are 1, the second setSelection overrides the first, so the spinner
            // ends on partner (3), not driver (1).
            if (driver_flag == 1) {
                viewHolder.userSpinner.setSelection(USER_DRIVER);
            }

            if (partner_flag == 1) {
                viewHolder.userSpinner.setSelection(USER_PARTNER);
            }

            // Re-reads the selection on every change, so the info text always describes the
            // current audience.
            viewHolder.userSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    setInfoText();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // Called directly so the info text is set for the initial or preset selection without
            // waiting for the listener.
            setInfoText();
        }

        // Non-cancelable, so the user cannot dismiss it during an image upload; only the upload
        // path shows it.
        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);

        prefManager = new PrefManager(getActivity());

        viewHolder.toolbarText.setText(getString(R.string.my_app_broadcast));

        viewHolder.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read once at click time and captured for the confirmation callback, so later
                // edits to the field are not sent.
                final String comment = viewHolder.commentText.getText().toString();

                // An empty field does nothing and shows no message; whitespace-only text passes,
                // since only the length is checked.
                if (comment.length() > 0) {

                    int spinnerPosition = viewHolder.userSpinner.getSelectedItemPosition();

                    String confirmationMessage;

                    // Position 0 (all users), or any unexpected position, falls through to the
                    // generic confirmation.
                    if (spinnerPosition == USER_CUSTOMER) {
                        confirmationMessage = getString(R.string.my_app_broadcast_confirmation_message_customer);
                    } else if (spinnerPosition == USER_DRIVER) {
                        confirmationMessage = getString(R.string.my_app_broadcast_confirmation_message_driver);
                    } else if (spinnerPosition == USER_PARTNER) {
                        confirmationMessage = getString(R.string.my_app_broadcast_confirmation_message_partner);
                    } else {
                        confirmationMessage = getString(R.string.my_app_broadcast_confirmation_message);
                    }

                    AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                            .setTitle(getString(R.string.my_app_broadcast_confirmation_title))
                            .setMessage(confirmationMessage)
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Sending happens only after the user confirms; choosing
                                    // cancel just closes the dialog.
                                    sendBroadcast(comment, FORMAT_MESSAGE);
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), null).create();

                    alertDialog.setOnShowListener(Utility.getDefaultOnShowListener(getContext(), alertDialog));
                    alertDialog.show();
                }
            }
        });

        viewHolder.photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing the fragment makes the crop result return to this fragment's
                // onActivityResult.
                CropImage.activity().start(getContext(), MyAppBroadcastFragment.this);
            }
        });

        Utility.changeBackgroundColor(getContext(), viewHolder.sendButton);
        Utility.changeBackgroundColor(getContext(), viewHolder.photoButton);
    }

    /**
     * Uses the same position-to-message mapping as the confirmation dialogs, with position 0
     * taking the generic text.
     */
    private void setInfoText() {
        int spinnerPosition = viewHolder.userSpinner.getSelectedItemPosition();

        if (spinnerPosition == USER_CUSTOMER) {
            viewHolder.infoText.setText(getString(R.string.my_app_broadcast_info_customer));
        } else if (spinnerPosition == USER_DRIVER) {
            viewHolder.infoText.setText(getString(R.string.my_app_broadcast_info_driver));
        } else if (spinnerPosition == USER_PARTNER) {
            viewHolder.infoText.setText(getString(R.string.my_app_broadcast_info_partner));
        } else {
            viewHolder.infoText.setText(getString(R.string.my_app_broadcast_info));
        }
    }

    /**
     * Checks connectivity first, then login, and shows a toast if either check fails. Only the
     * send button is disabled while the request runs; the photo button stays usable.
     */
    private void sendBroadcast(String comment, String format) {
        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                viewHolder.sendButton.setEnabled(false);
                sendBroadcastOnline(comment, format);
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the broadcast with bearer-token headers and form fields; the Volley callbacks decide
     * whether the screen closes or the button is re-enabled.
     */
    private void sendBroadcastOnline(final String comment, final String format) {
        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_APP_BROADCAST, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_APP_BROADCAST,
                        Utility.TAG_LOG_RESPONSE,
                        response));

                try {
                    JSONObject jsonRootObject = new JSONObject(response);
                    // This endpoint reports its outcome as a success boolean; if the key is
                    // missing, getBoolean throws and the catch block re-enables the button.
                    boolean success = jsonRootObject.getBoolean(Utility.TAG_SUCCESS);
                    if (success) {
                        Toast.makeText(getContext(), getString(R.string.my_app_broadcast_success),
                                Toast.LENGTH_SHORT).show();
                        // Returns RESULT_OK to the caller and closes the host activity once the
                        // broadcast is accepted.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        String errorMessage = jsonRootObject.getString(Utility.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_APP_BROADCAST,
                                Utility.TAG_LOG_ERROR,
                                errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                    // The button is re-enabled on both the success and the error branch, so it is
                    // never left disabled after a parsed response.
                    viewHolder.sendButton.setEnabled(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    viewHolder.sendButton.setEnabled(true);
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Only the raw error body is logged, when one exists; the user sees no message,
                // only a re-enabled button.
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    String jsonError = new String(response.data);
                    Log.i(TAG, jsonError);
                }

                viewHolder.sendButton.setEnabled(true);
            }
        }) //this is the part, that adds the header to the request
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                params.put("Accept", "application/json");
                // Header authentication uses the stored bearer token, unlike the upload request,
                // which puts the user token in its form fields.
                params.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                params.put("Accept-Language", prefManager.getLanguage());

                return params;
            }


            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put(TAG_VIEW_UID, view_uid);
                // Volley builds the body after queuing, so this reads the spinner at that moment;
                // the value is normally the same as at confirmation.
                params.put(TAG_TYPE, String.valueOf(viewHolder.userSpinner.getSelectedItemPosition()));
                params.put(TAG_CONTENT, comment);
                params.put(TAG_FORMAT, format);

                return params;
            }
        };
        // Queued under the update tag, through the queue method that the upload request does not
        // use.
        AppController.getInstance().addToRequestQueueLong(strReq, TAG_UPDATE_MY_APP_BROADCAST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the crop request code is handled; a result with any other code is ignored here.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            final CropImage.ActivityResult result = CropImage.getActivityResult(data);
            // A cancelled crop matches neither branch and is ignored silently.
            if (resultCode == Activity.RESULT_OK) {
                int spinnerPosition = viewHolder.userSpinner.getSelectedItemPosition();

                String confirmationMessage;

                if (spinnerPosition == USER_CUSTOMER) {
                    confirmationMessage = getString(R.string.my_app_broadcast_confirmation_message_customer);
                } else if (spinnerPosition == USER_DRIVER) {
                    confirmationMessage = getString(R.string.my_app_broadcast_confirmation_message_driver);
                } else if (spinnerPosition == USER_PARTNER) {
                    confirmationMessage = getString(R.string.my_app_broadcast_confirmation_message_partner);
                } else {
                    confirmationMessage = getString(R.string.my_app_broadcast_confirmation_message);
                }

                AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.my_app_broadcast_confirmation_title))
                        .setMessage(confirmationMessage)
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The dialog callback uses the URI of the cropped file from the
                                // captured crop result.
                                uploadImageBroadcast(result.getUri());
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), null).create();

                alertDialog.setOnShowListener(Utility.getDefaultOnShowListener(getContext(), alertDialog));
                alertDialog.show();
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A crop failure is only logged; no dialog or toast is shown.
                Exception error = result.getError();
                Log.e(Utility.TAG_CROP_IMAGE, error.getMessage());
            }
        }
    }

    /**
     * Checks only connectivity; the login check runs later, in sendBroadcast, after the image has
     * been uploaded.
     */
    private void uploadImageBroadcast(Uri photoUri) {
        if (Utility.isOnline(getActivity())) {
            uploadImageBroadcastOnline(photoUri);
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the progress dialog and disables both buttons until either callback runs, so a second
     * upload or a text send cannot start meanwhile.
     */
    private void uploadImageBroadcastOnline(final Uri photoUri) {
        pDialog.setMessage(getResources().getString(R.string.upload_image));
        showDialog();

        viewHolder.sendButton.setEnabled(false);
        viewHolder.photoButton.setEnabled(false);

        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_MESSAGE_CONVERSATION_UPLOAD_BROADCAST_IMAGE, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                hideDialog();

                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPLOAD_IMAGE_BROADCAST,
                        Utility.TAG_LOG_RESPONSE,
                        response));

                try {
                    JSONObject jsonRootObject = new JSONObject(response);
                    // This endpoint reports its outcome through an error boolean, the inverse of
                    // the broadcast endpoint's success flag, and takes its message from a
                    // different key.
                    boolean error = jsonRootObject.getBoolean(Utility.TAG_ERROR);
                    if (!error) {
                        // The message returned by the upload becomes the broadcast content; if it
                        // is null, nothing is broadcast and only the buttons are re-enabled.
                        if (!jsonRootObject.isNull(Utility.TAG_MESSAGE)) {
                            String message = jsonRootObject.getString(Utility.TAG_MESSAGE);
                            sendBroadcast(message, FORMAT_IMAGE);
                        }
                    } else {
                        String errorMessage = jsonRootObject.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_UPLOAD_IMAGE_BROADCAST,
                                Utility.TAG_LOG_ERROR,
                                errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs after the success, error and JSON-failure branches alike, so both buttons
                // are always restored once a response arrives.
                viewHolder.sendButton.setEnabled(true);
                viewHolder.photoButton.setEnabled(true);

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hideDialog();

                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPLOAD_IMAGE_BROADCAST,
                        Utility.TAG_LOG_ERROR,
                        error.getMessage()));

                viewHolder.sendButton.setEnabled(true);
                viewHolder.photoButton.setEnabled(true);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // The extension is taken from the URI's file path and is used both to encode the
                // image and as the image_type field.
                String fileExtension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(photoUri.getPath())).toString());
                Bitmap bitmap = null;
                try {
                    // The bitmap is loaded, then scaled to the maximum width and height set in the
                    // integer resources; if loading throws IOException, bitmap stays null when it
                    // is encoded.
                    bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), photoUri);
                    bitmap = Utility.getBitmapByMax(bitmap, getResources().getInteger(R.integer.message_photo_max_width),
                            getResources().getInteger(R.integer.message_photo_max_height));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                String imageString = Utility.getStringImage(bitmap, fileExtension);

                Map<String, String> params = new HashMap<>();
                // This request carries the user token and language as form fields instead of
                // headers.
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());

                params.put(TAG_VIEW_UID, view_uid);
                params.put(TAG_TYPE, String.valueOf(viewHolder.userSpinner.getSelectedItemPosition()));

                params.put(TAG_IMAGE, imageString);
                params.put(TAG_IMAGE_TYPE, fileExtension);
                // The admin flag is always sent as "1" for this upload.
                params.put(TAG_ADMIN_FLAG, "1");

                return params;
            }

        };
        // The same text as TAG_UPLOAD_IMAGE_BROADCAST, so both names give the same queue tag.
        String tag_string_request = "upload_image_broadcast";
        AppController.getInstance().addToRequestQueue(strReq, tag_string_request);
    }

    /**
     * Cancelling stops Volley from delivering either callback, so this method itself hides the
     * dialog and re-enables the buttons, which would otherwise stay disabled.
     */
    @Override
    public void onStop() {
        if (strReq != null) {
            strReq.cancel();
            hideDialog();
            viewHolder.sendButton.setEnabled(true);
            viewHolder.photoButton.setEnabled(true);
        }
        super.onStop();
    }

    /**
     * Both dialog helpers check isShowing first, so repeated show or hide calls from callbacks and
     * onStop have no further effect.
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
