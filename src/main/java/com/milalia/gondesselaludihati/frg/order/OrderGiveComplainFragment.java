/*
 * Lets the user file a complaint on an order with a note and up to five cropped images. The order
 * id comes from the host activity's intent. The pager adapter gets the shared imagesUri array and
 * this fragment; setImageIndex records which slot the next crop result fills, and onActivityResult
 * writes the cropped Uri there and rebinds the adapter. Submitting posts the note first; on
 * success, the returned view_uid is used to upload each chosen image in its own request, with
 * uploadFlag tracking which uploads are still open. checkCloseDialog runs after the note response
 * and after each upload ends; once nothing is open it opens the submitted-complaint screen and
 * finishes the activity.
 */
package com.milalia.gondesselaludihati.frg.order;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.ord.OrderSubmittedComplainActivity;
import com.milalia.gondesselaludihati.adpt.rer.OrderGiveComplainImageAdapter;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderGiveComplainFragment extends Fragment {
    private static final String TAG = OrderGiveComplainFragment.class.getSimpleName();

    /**
     * Used as log labels and as Volley queue tags.
     */
    private static final String TAG_GIVE_COMPLAIN = "order_give_complain";
    private static final String TAG_SAVE_IMAGE  = "save_image";

    private static final String TAG_UNIQUE_ID   = "unique_id";
    private static final String TAG_VIEW_UID    = "view_uid";
    private static final String TAG_IMAGE       = "image";
    private static final String TAG_IMAGE_TYPE  = "image_type";
    private static final String TAG_POSITION    = "position";
    private static final String TAG_NOTE        = "note";
    /**
     * Bundle key under which imageIndex survives recreation.
     */
    private static final String IMAGE_INDEX     = "image_index";

    /**
     * Number of image slots. It sizes imagesUri and uploadFlag and bounds every loop over them.
     */
    private static final int N_IMAGE_COMPLAIN    = 5;


    private PrefManager prefManager;
    /**
     * Latest request only; pendingRequests keeps all of them so they can be cancelled.
     */
    private StringRequest strReq;
    /**
     * Grows by one for each note submit and each image upload, and is cleared only in onDestroy.
     */
    private final List<StringRequest> pendingRequests = new ArrayList<>();
    private View rootView;
    private ProgressDialog pDialog;
    private OrderGiveComplainImageAdapter imageAdapter;

    private ImageView[] star;

    private ViewHolder viewHolder;
    private String unique_id;
    private String view_uid;

    /**
     * Slots stay null until an image is cropped into them. The same array is given to the adapter,
     * so writes here show after the pager is rebound.
     */
    private Uri[] imagesUri;
    /**
     * Slot that the next crop result is written into.
     */
    private int imageIndex;

    /**
     * True while that slot's upload has not reported back; allocated anew on each successful note
     * submit.
     */
    private boolean[] uploadFlag;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.ord_gv_cmp, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        unique_id = getActivity().getIntent().getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID);

        init();

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the index is saved, so a crop result that arrives after recreation still lands in
        // the slot that was chosen.
        outState.putInt(IMAGE_INDEX, imageIndex);

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Null on first creation, in which case the index keeps its current value.
        if (savedInstanceState != null) {
            // Restore the selected image index
            imageIndex = savedInstanceState.getInt(IMAGE_INDEX);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == Activity.RESULT_OK) {
                    // Stores the crop in the chosen slot; setting the same adapter again makes the
                    // pager rebuild its pages with the new Uri.
                    this.imagesUri[imageIndex] = result.getUri();
                    viewHolder.imagePager.setAdapter(imageAdapter);

                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    // A crop error is logged only, and any other result code is ignored, so the
                    // slot keeps its earlier value.
                    Exception error = result.getError();
                    Log.e(Utility.TAG_CROP_IMAGE, error.getMessage());
                }
                break;
        }
    }

    /**
     * Public so it can be set from outside the fragment. The value indexes imagesUri, so it must
     * be within 0..4.
     */
    public void setImageIndex(int imageIndex) {
        this.imageIndex = imageIndex;
    }

    private void init() {

        prefManager = new PrefManager(getContext());

        viewHolder.toolbarText.setText(getString(R.string.order_give_complain_title));

        // Progress dialog
        pDialog = new ProgressDialog(getActivity());
        // Not cancellable, so the user cannot dismiss it while uploads are still running.
        pDialog.setCancelable(false);

        // Image adapter
        imagesUri = new Uri[N_IMAGE_COMPLAIN];
        imageAdapter = new OrderGiveComplainImageAdapter(getContext(), imagesUri, this);
        viewHolder.imagePager.setAdapter(imageAdapter);

        // button
        viewHolder.giveComplainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        Utility.changeBackgroundColor(getContext(), viewHolder.giveComplainButton);

    }

    private void submit() {
        // Disabled first to block double submits; every early exit and every failed response
        // re-enables it.
        viewHolder.giveComplainButton.setEnabled(false);
        // Only the length is checked, so an empty note is rejected but whitespace passes.
        if (viewHolder.noteText.getText().length() > 0) {
            if (Utility.isOnline(getActivity())) {
                if (prefManager.isLoggedIn()) {
                    submitOnline(viewHolder.noteText.getText().toString());
                } else {
                    viewHolder.giveComplainButton.setEnabled(true);
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                }
            } else {
                viewHolder.giveComplainButton.setEnabled(true);
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            viewHolder.giveComplainButton.setEnabled(true);
            Toast.makeText(getContext(), R.string.order_give_complain_no_complain, Toast.LENGTH_SHORT).show();
        }
    }


    private void submitOnline(final String note) {

        strReq = new StringRequest(Request.Method.POST, Utility.URL_ORDER_GIVE_COMPLAIN, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.d(TAG, String.format("[%s][%s] %s", TAG_GIVE_COMPLAIN, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject responseObject = new JSONObject(response);

                    // Complaint saved, upload the selected images
                    if (!responseObject.getBoolean(Utility.TAG_ERROR)) {

                        // view_uid ties each image upload to the complaint the server just saved.
                        view_uid = responseObject.getString(TAG_VIEW_UID);
                        uploadFlag = new boolean[N_IMAGE_COMPLAIN];

                        for (int i = 0; i < N_IMAGE_COMPLAIN; i++) {
                            if (imagesUri[i] != null) {
                                // Set before the upload is queued, so checkCloseDialog cannot
                                // close early before this upload reports back.
                                uploadFlag[i] = true;
                                saveImageOnline(i);
                            } else {
                                uploadFlag[i] = false;
                            }
                        }

                        // With no images chosen, no dialog was shown, so checkCloseDialog finishes
                        // at once. If slots 0 and 2 were chosen, the flags are [T,F,T,F,F], the
                        // dialog is showing, and the screen waits for both uploads.
                        checkCloseDialog();

                    } else {
                        // Get the error message
                        String errorMessage = responseObject.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_GIVE_COMPLAIN, Utility.TAG_LOG_ERROR, errorMessage));
                        // A server error keeps the user on the form with the button enabled to
                        // retry.
                        viewHolder.giveComplainButton.setEnabled(true);

                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    viewHolder.giveComplainButton.setEnabled(true);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String errorMessage = error.getMessage();
                Log.e(TAG, String.format("[%s][%s] %s", TAG_GIVE_COMPLAIN, Utility.TAG_LOG_ERROR, errorMessage));
                viewHolder.giveComplainButton.setEnabled(true);

            }
        }) {
            /**
             * Passing request parameters
             */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);
                params.put(TAG_NOTE, note);
                return params;
            }
        };

        // Adding request to request queue
        pendingRequests.add(strReq);
        AppController.getInstance().addToRequestQueue(strReq, TAG_GIVE_COMPLAIN);

    }


    /**
     * Shows the progress dialog and queues one upload for one slot; several calls in a row share
     * the same dialog.
     */
    private void saveImageOnline(final int position) {
        pDialog.setMessage(getResources().getString(R.string.upload_image));
        showDialog();

        strReq = new StringRequest(Request.Method.POST, Utility.URL_ORDER_UPLOAD_COMPLAIN_IMAGE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_IMAGE, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject responseObject = new JSONObject(response);

                    // A server error re-enables the button but still clears the flag below, so a
                    // failed upload does not block completion.
                    if (responseObject.getBoolean(Utility.TAG_ERROR)) {
                        // Get the error message
                        String errorMessage = responseObject.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_IMAGE, Utility.TAG_LOG_ERROR, errorMessage));
                        viewHolder.giveComplainButton.setEnabled(true);

                    }
                    // Cleared on success and on every failure path, so each started upload ends
                    // its slot exactly once.
                    uploadFlag[position] = false;
                    checkCloseDialog();

                } catch (JSONException e) {
                    e.printStackTrace();
                    viewHolder.giveComplainButton.setEnabled(true);
                    uploadFlag[position] = false;
                    checkCloseDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String errorMessage = error.getMessage();
                Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_IMAGE, Utility.TAG_LOG_ERROR, errorMessage));
                viewHolder.giveComplainButton.setEnabled(true);
                uploadFlag[position] = false;
                checkCloseDialog();
            }
        }) {
            /**
             * Passing request parameters
             */
            @Override
            protected Map<String, String> getParams() {
                // The bitmap is read and encoded only when the request body is built, not when the
                // request is queued.
                Bitmap bm = null;
                // The extension is taken from the Uri's path; for example, a path ending in ".jpg"
                // gives "jpg", which is also sent as image_type.
                String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(imagesUri[position].getPath())).toString());

                try {
                    // On IOException bm stays null and is passed on to getStringImage as it is.
                    bm = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imagesUri[position]);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String image = Utility.getStringImage(bm, extension);

                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);
                params.put(TAG_VIEW_UID, view_uid);
                params.put(TAG_IMAGE, image);
                params.put(TAG_IMAGE_TYPE, extension);
                // Tells the server which of the five slots this image belongs to.
                params.put(TAG_POSITION, String.valueOf(position));
                return params;
            }
        };

        pendingRequests.add(strReq);
        AppController.getInstance().addToRequestQueue(strReq, TAG_SAVE_IMAGE);

    }

    @Override
    public void onDestroy() {
        // Cancels every request queued during the fragment's life, not only the latest one.
        for (StringRequest request : pendingRequests) request.cancel();
        pendingRequests.clear();
        // Dismissed here so the dialog's window does not outlive the fragment.
        if (pDialog != null && pDialog.isShowing()) pDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Decides when the complaint flow is finished and moves on to the submitted screen.
     */
    private void checkCloseDialog() {
        if (pDialog.isShowing()) {
            boolean dialogClose = true;
            // Scans all slots; any single true flag keeps the dialog open.
            for (int i = 0; i < N_IMAGE_COMPLAIN; i++) {
                if (uploadFlag[i]) {
                    dialogClose = false;
                }
            }
            if (dialogClose) {
                pDialog.dismiss();
                startActivity(new Intent(getContext(), OrderSubmittedComplainActivity.class));
                getActivity().finish();
            }
        } else {
            // A hidden dialog means no upload was started, for example when no image was chosen,
            // so the flow finishes right away.
            pDialog.dismiss();
            startActivity(new Intent(getContext(), OrderSubmittedComplainActivity.class));
            getActivity().finish();
        }
    }

    private void showDialog() {
        // Shows only once, so the second and later uploads reuse the open dialog.
        if (!pDialog.isShowing()) {
            pDialog.show();
        }
    }

    /**
     * Holds the form's views.
     */
    public static class ViewHolder {
        public final ViewPager imagePager;
        public final TextView toolbarText;
        public final Button giveComplainButton;
        public final EditText noteText;


        public ViewHolder(View view, Activity activity) {
            // The toolbar belongs to the activity's layout, so it is found through the activity.
            this.toolbarText = activity.findViewById(R.id.toolbar_title);

            // Bawah
            this.giveComplainButton = view.findViewById(R.id.button_give_complain);

            // Review
            this.noteText = view.findViewById(R.id.give_complain_note);

            // Image
            this.imagePager = view.findViewById(R.id.image_pager);

        }
    }
}
