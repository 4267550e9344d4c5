/*
 * Collects a complaint note and up to five cropped images for the order whose id comes from the
 * host activity's intent. The note is posted first, and the reply's view_uid links each image
 * upload that follows. Each image is sent as its own request. imagesUri is the one array shared
 * with GiveComplainImageAdapter. A crop result is stored in the slot named by imageIndex, which is
 * set through setImageIndex and kept across state saves. uploadFlag marks the uploads still
 * pending, and checkCloseDialog opens the submitted screen and finishes the activity once none
 * remain.
 */
package com.milalia.gondesselaludihati.frg.ordersell;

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
import com.milalia.gondesselaludihati.act.ordersell.OrderSellSubmittedComplainActivity;
import com.milalia.gondesselaludihati.adpt.ordersell.GiveComplainImageAdapter;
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

public class OrderSellGiveComplainFragment extends Fragment {

    private static final String TAG = OrderSellGiveComplainFragment.class.getSimpleName();
    private ViewHolder viewHolder;
    private View rootView;
    /**
     * One slot per complaint image; a null slot means no image was picked there. Allocated in init
     * and read directly by the adapter.
     */
    private Uri[] imagesUri;
    /**
     * Slot that the next crop result is written into; saved and restored so a result arriving
     * after recreation targets the same slot.
     */
    private int imageIndex;
    /**
     * Id returned by a successful complaint post; null until then, and sent with every image
     * upload.
     */
    private String view_uid;
    private String unique_id;
    private GiveComplainImageAdapter giveComplainImageAdapter;
    private ImageView[] star;

    /**
     * True for each slot whose upload has been started but has not yet returned.
     */
    private boolean[] uploadFlag;
    private PrefManager prefManager;
    private ProgressDialog pDialog;
    /**
     * Holds the most recently built request only; each saveImageOnline call overwrites it.
     */
    private StringRequest strReq;
    /**
     * Keeps every image request by slot so onDestroy can cancel all of them, not just the last one
     * held in strReq.
     */
    private final StringRequest[] imageReqs = new StringRequest[N_IMAGE_COMPLAIN];

    private static final int N_IMAGE_COMPLAIN = 5;

    private static final String IMAGE_INDEX = "image_index";

    private static final String TAG_GIVE_COMPLAIN = "order_sell_give_complain";
    private static final String TAG_SAVE_IMAGE = "save_image";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_NOTE = "note";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_IMAGE = "image";
    private static final String TAG_IMAGE_TYPE = "image_type";
    private static final String TAG_POSITION = "position";

    public OrderSellGiveComplainFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order_sell_give_complain, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        Intent i = getActivity().getIntent();
        // Order id sent as unique_id with every request; null if the extra is absent.
        unique_id = i.getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID);

        init();
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(IMAGE_INDEX, imageIndex);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            imageIndex = savedInstanceState.getInt(IMAGE_INDEX);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUri();
                // Fills the slot chosen earlier. Setting the same adapter again makes the pager
                // rebuild its pages, so the new image appears.
                imagesUri[imageIndex] = resultUri;
                viewHolder.imagePager.setAdapter(giveComplainImageAdapter);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // Crop failures are only logged; the slot keeps its previous value.
                Exception error = result.getError();
                Log.e(Utility.TAG_CROP_IMAGE, error.getMessage());
            }
        }
    }

    public void setImageIndex(int imageIndex) {
        this.imageIndex = imageIndex;
    }

    private void init() {
        prefManager = new PrefManager(getContext());

        viewHolder.toolbarText.setText(getString(R.string.order_sell_give_complain_title));

        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);

        // The adapter receives this same array reference, so writes made in onActivityResult are
        // visible to it without copying.
        imagesUri = new Uri[N_IMAGE_COMPLAIN];
        giveComplainImageAdapter = new GiveComplainImageAdapter(getContext(), imagesUri, this);
        viewHolder.imagePager.setAdapter(giveComplainImageAdapter);

        viewHolder.giveComplainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        Utility.changeBackgroundColor(getContext(),viewHolder.giveComplainButton);
    }

    private void submit() {
        // Disabled to block double submission; every path that does not reach the server turns it
        // back on.
        viewHolder.giveComplainButton.setEnabled(false);

        // A note is required, while images are optional.
        if (viewHolder.noteText.getText().length() > 0) {
            if (Utility.isOnline(getActivity())) {
                if (prefManager.isLoggedIn()) {
                    String note = viewHolder.noteText.getText().toString();
                    submitOnline(note);
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    viewHolder.giveComplainButton.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                viewHolder.giveComplainButton.setEnabled(true);
            }
        } else {
            Toast.makeText(getContext(), R.string.order_sell_give_complain_no_complain, Toast.LENGTH_SHORT).show();
            viewHolder.giveComplainButton.setEnabled(true);
        }

    }

    private void submitOnline(final String note) {
        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_ORDER_SELL_PARTNER_GIVE_COMPLAIN, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_GIVE_COMPLAIN, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);
                    if (!error) {
                        // Kept for saveImageOnline, whose getParams reads it when each upload is
                        // sent.
                        view_uid = jObj.getString(TAG_VIEW_UID);

                        // Flags and uploads are set up together. For example, images in slots 0
                        // and 3 give flags {true,false,false,true,false} and start two uploads.
                        uploadFlag = new boolean[N_IMAGE_COMPLAIN];
                        for (int i = 0; i < N_IMAGE_COMPLAIN; i++) {
                            if (imagesUri[i] != null) {
                                uploadFlag[i] = true;
                                saveImageOnline(i);
                            } else {
                                uploadFlag[i] = false;
                            }
                        }

                        // With no images, the dialog was never shown, so this moves straight to
                        // the submitted screen. Otherwise the pending flags make it wait.
                        checkCloseDialog();

                    } else {
                        String msg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_GIVE_COMPLAIN, Utility.TAG_LOG_ERROR, msg));
                        viewHolder.giveComplainButton.setEnabled(true);
                        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that cannot be parsed leaves the user on this screen with the button
                    // enabled again.
                    viewHolder.giveComplainButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_GIVE_COMPLAIN, Utility.TAG_LOG_ERROR, error.getMessage()));
                viewHolder.giveComplainButton.setEnabled(true);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to give complain url
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);
                params.put(TAG_NOTE, note);

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_GIVE_COMPLAIN);


    }

    private void saveImageOnline(final int position) {

        // All uploads share one progress dialog; showDialog only calls show when it is not already
        // visible.
        pDialog.setMessage(getResources().getString(R.string.upload_image));
        showDialog();

        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_ORDER_SELL_PARTNER_UPLOAD_COMPLAIN_IMAGE, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_IMAGE, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                    // A server-side upload error is logged and re-enables the button, but the slot
                    // still counts as finished below.
                    if (error) {

                        String msg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_IMAGE, Utility.TAG_LOG_ERROR, msg));
                        viewHolder.giveComplainButton.setEnabled(true);
                    }

                    // Clearing the flag on success and on a server-reported error lets
                    // checkCloseDialog finish once the last upload returns, whatever the outcomes.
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
                Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_IMAGE, Utility.TAG_LOG_ERROR, error.getMessage()));
                viewHolder.giveComplainButton.setEnabled(true);
                // Network failures also clear the flag, so a failed upload cannot keep the dialog
                // open forever.
                uploadFlag[position] = false;
                checkCloseDialog();

            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                // Runs when Volley builds the request body, not when the request is created. The
                // type is the URI's file extension, e.g. a path ending in "crop.jpg" gives "jpg".
                File file = new File(imagesUri[position].getPath());
                String type = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());

                Bitmap bitmap = null;
                try {
                    // If decoding fails, bitmap stays null and is passed to Utility.getStringImage
                    // as is.
                    bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imagesUri[position]);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                //get bitmap string
                String image = Utility.getStringImage(bitmap, type);

                // Posting parameters to upload complain image url
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);
                params.put(TAG_VIEW_UID, view_uid);
                params.put(TAG_IMAGE, image);
                params.put(TAG_IMAGE_TYPE, type);
                // Slot index sent so each uploaded image is tied to its position in the complaint.
                params.put(TAG_POSITION, String.valueOf(position));

                return params;
            }
        };

        // Adding request to request queue
        imageReqs[position] = strReq;
        AppController.getInstance().addToRequestQueue(strReq, TAG_SAVE_IMAGE);
    }


    @Override
    public void onDestroy() {
        if (strReq != null) {
            strReq.cancel();
        }
        // Cancels every image upload, because strReq alone would cover only the last one.
        for (StringRequest req : imageReqs) {
            if (req != null) {
                req.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Decides when to leave the screen. While the dialog shows, it leaves only after every flag is
     * false. When the dialog is not showing, which happens when no upload was started, it leaves
     * immediately.
     */
    private void checkCloseDialog() {
        if (pDialog.isShowing()) {
            boolean finish = true;
            // The whole array is scanned; any single pending slot keeps the dialog open.
            for (int i = 0; i < N_IMAGE_COMPLAIN; i++) {
                if (uploadFlag[i]) {
                    finish = false;
                }
            }

            if (finish) {
                pDialog.dismiss();
                startActivity(new Intent(getContext(), OrderSellSubmittedComplainActivity.class));
                getActivity().finish();
            }
        } else {
            pDialog.dismiss();
            startActivity(new Intent(getContext(), OrderSellSubmittedComplainActivity.class));
            getActivity().finish();
        }
    }

    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    public static class ViewHolder {
        public final TextView toolbarText;

        public final Button giveComplainButton;

        public final EditText noteText;

        public final ViewPager imagePager;

        public ViewHolder(View view, final Activity activity) {
            // The title view belongs to the activity layout, so it is looked up there rather than
            // in the fragment's view.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            giveComplainButton = view.findViewById(R.id.button_give_complain);
            noteText = view.findViewById(R.id.give_complain_note);

            imagePager = view.findViewById(R.id.image_pager);

        }
    }
}
