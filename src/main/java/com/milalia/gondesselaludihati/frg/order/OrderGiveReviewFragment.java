/*
 * Lets a user rate an order with one to five stars, add a note and attach up to five cropped
 * images, then posts the review and uploads each image as its own request. On view creation it
 * loads the order identified by the host activity's intent extra, so the order number can be shown
 * and opened in detail. Submission first posts the rating and note, and images are uploaded only
 * after a success response. uploadFlag tracks which uploads are still pending, and
 * checkCloseDialog closes the progress dialog and finishes the activity with RESULT_OK once
 * nothing is pending.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.ord.OrderDetailActivity;
import com.milalia.gondesselaludihati.adpt.rer.OrderGiveReviewImageAdapter;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Order;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderGiveReviewFragment extends Fragment {
    private static final String TAG = OrderGiveReviewFragment.class.getSimpleName();
    private static final String TAG_GIVE_REVIEW = "order_give_review";
    private static final String TAG_VIEW_DETAIL = "view_detail";
    private static final String TAG_SAVE_IMAGE = "save_image";

    private static final String TAG_IMAGE = "image";
    private static final String TAG_IMAGE_TYPE = "image_type";
    private static final String TAG_ORDER = "order";

    private static final String TAG_RATING = "rating";
    private static final String TAG_NOTE = "note";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_POSITION = "position";

    private static final String SELECTED_RATING = "selected_rating";
    private static final String IMAGE_INDEX = "image_index";

    /**
     * Number of image slots; it sizes both imagesUri and uploadFlag, while the star row uses its
     * own fixed count of five.
     */
    private static final int N_IMAGE_REVIEW = 5;

    private View rootView;
    private Order order;
    private ProgressDialog pDialog;
    private PrefManager prefManager;

    private ViewHolder viewHolder;
    private OrderGiveReviewImageAdapter imageAdapter;

    private String unique_id;
    /**
     * One-based rating from 1 to 5; -1 means no star has been chosen, and submit rejects that
     * value.
     */
    private int selectedRating = -1;
    /**
     * Slot i holds the cropped image for position i, or null when empty; the adapter is built over
     * this same array, so filling a slot and re-setting the adapter shows the new image.
     */
    private Uri[] imagesUri;
    /**
     * True while the image at that index is still uploading; a new array is allocated on each
     * successful review post.
     */
    private boolean[] uploadFlag;
    /**
     * Slot the next crop result is written to; it is set through setImageIndex before the crop
     * result arrives.
     */
    private int imageIndex;

    /**
     * Holds only the most recently created request, because each request method overwrites it.
     */
    private StringRequest strReq;
    /**
     * Every image upload request is kept here so onDestroy can cancel all of them, not only the
     * last one held in strReq.
     */
    private final List<StringRequest> imageReqs = new ArrayList<>();

    /**
     * Guards the order lookup so it runs on the first view creation of this instance only;
     * onDestroy resets it.
     */
    private Boolean isFirst = true;

    private ImageView[] starViews;

    /**
     * Caches the fragment's views; the toolbar title is looked up in the host activity rather than
     * in the fragment's own layout.
     */
    public static class ViewHolder {
        public final TextView toolbarText;

        public final Button orderNoButton;
        public final Button giveReviewButton;

        public final EditText noteText;

        public final LinearLayout ratingLayout;

        public final ViewPager imagePager;

        public ViewHolder(View view, Activity parent) {
            this.toolbarText = parent.findViewById(R.id.toolbar_title);

            this.orderNoButton = view.findViewById(R.id.order_no);
            this.giveReviewButton = view.findViewById(R.id.button_give_review);

            this.noteText = view.findViewById(R.id.give_review_note);

            this.ratingLayout = view.findViewById(R.id.rating_layout);

            this.imagePager = view.findViewById(R.id.image_pager);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_ord_gv_rvw, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // The order id comes from the host activity's intent, not from fragment arguments, and
        // every request below sends it.
        Intent i = getActivity().getIntent();

        unique_id = i.getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID);

        init();

        if (isFirst) {
            isFirst = false;
            viewOrder();
        }

        return rootView;
    }

    /**
     * Redraws the stars from selectedRating, including a value restored from saved state. With no
     * rating, -1 gives setRating(-2), which leaves every star empty and keeps selectedRating at
     * -1.
     */
    public void onResume() {
        super.onResume();
        setRating(selectedRating - 1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the rating and the active slot index go into the bundle.
        outState.putInt(SELECTED_RATING, selectedRating);
        outState.putInt(IMAGE_INDEX, imageIndex);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Restored values are set before onResume, which uses selectedRating to repaint the stars.
        if (savedInstanceState != null) {
            selectedRating = savedInstanceState.getInt(SELECTED_RATING);
            imageIndex = savedInstanceState.getInt(IMAGE_INDEX);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {

            // Only request code 203 is handled, and its data is read as a CropImage result.
            case 203:

                CropImage.ActivityResult result
                        = CropImage.getActivityResult(intent);

                if (resultCode == Activity.RESULT_OK)
                {
                    // Stores the cropped image in the slot chosen earlier and re-sets the adapter
                    // so the pager rebuilds its pages with the new URI.
                    imagesUri[imageIndex] = result.getUri();
                    viewHolder.imagePager.setAdapter(imageAdapter);
                }
                else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE)
                {
                    Exception error = result.getError();
                    Log.e(Utility.TAG_CROP_IMAGE, error.getMessage());
                }
                break;
        }
    }

    /**
     * Sets which imagesUri slot onActivityResult fills with the next crop result; the image
     * adapter is handed this fragment, so it can reach this method.
     */
    public void setImageIndex(int imageIndex) {
        this.imageIndex = imageIndex;
    }

    private void init() {
        prefManager = new PrefManager(getContext());

        viewHolder.toolbarText.setText(getString(R.string.order_give_review_title));

        pDialog = new ProgressDialog(this.getActivity());
        // The dialog cannot be cancelled, so it stays up until checkCloseDialog dismisses it.
        pDialog.setCancelable(false);

        setCustomRating();

        // Created before the adapter because the adapter is built over this array.
        imagesUri = new Uri[N_IMAGE_REVIEW];

        imageAdapter = new OrderGiveReviewImageAdapter(getContext(), imagesUri, this);
        viewHolder.imagePager.setAdapter(imageAdapter);

        viewHolder.giveReviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        viewHolder.orderNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // order stays null until the detail request succeeds, so taps before then do
                // nothing.
                if (getActivity() != null && order != null) {
                    Intent i = new Intent(getContext(), OrderDetailActivity.class);
                    i.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, order.unique_id);
                    getActivity().startActivity(i);
                }
            }
        });

        Utility.changeTextColor(getContext(), viewHolder.orderNoButton);
        Utility.changeBackgroundColor(getContext(), viewHolder.giveReviewButton);
    }

    /**
     * Rebuilds the five star views from scratch; removeAllViews keeps repeated calls from stacking
     * extra stars. All stars share one LayoutParams sized from dimension resources, with a margin
     * on the right side only.
     */
    public void setCustomRating() {
        viewHolder.ratingLayout.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.order_give_review_rating_star_width),
                getResources().getDimensionPixelSize(R.dimen.order_give_review_rating_star_height));
        params.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.order_give_review_rating_star_margin_end), 0);
        starViews = new ImageView[5];
        for (int i = 0; i < 5; i++) {
            starViews[i] = new ImageView(getActivity());
            starViews[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
            starViews[i].setLayoutParams(params);
            starViews[i].setImageResource(R.drawable.star_transparant);
            viewHolder.ratingLayout.addView(starViews[i]);

            // Final copy of the loop index, so each listener rates its own star.
            final int position = i;
            starViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setRating(position);
                }
            });
        }
    }

    /**
     * Takes a zero-based star index and stores it as a one-based rating, filling every star up to
     * it. For example, tapping the third star gives position 2 and selectedRating 3, with stars 0
     * to 2 filled and stars 3 and 4 empty.
     */
    private void setRating(int position) {
        selectedRating = position + 1;
        for (int i = 0; i < 5; i++) {
            if (i <= position) starViews[i].setImageResource(R.drawable.star);
            else starViews[i].setImageResource(R.drawable.star_transparant);
        }
    }

    /**
     * Checks only connectivity and login; either failure shows a toast and leaves the order number
     * unset.
     */
    private void viewOrder() {
        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                viewOrderOnline();
            }
            else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewOrderOnline() {
        final String msg = "[%s][%s] %s";

        // Posts the token, language and order id. A success response with a non-null order builds
        // the Order and shows its number. Server errors are shown in a toast, while network errors
        // are only logged.
        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_ORDER_VIEW_DETAIL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format(msg, TAG_VIEW_DETAIL, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);

                    if (!jObj.getBoolean(Utility.TAG_ERROR)) {
                        if (!jObj.isNull(TAG_ORDER)) {
                            JSONObject jOrder = jObj.getJSONObject(TAG_ORDER);
                            order = new Order(jOrder, 4);
                            loadOrder();
                        }
                    }
                    else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format(msg, TAG_VIEW_DETAIL, Utility.TAG_LOG_ERROR, errorMsg));

                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format(msg, TAG_VIEW_DETAIL, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_DETAIL);
    }

    private void loadOrder() {
        viewHolder.orderNoButton.setText(order.order_no);
    }

    /**
     * Disables the button first so repeated taps cannot send duplicate reviews. Each early exit
     * below turns it back on, and the network path re-enables it in its failure handlers.
     */
    private void submit() {
        viewHolder.giveReviewButton.setEnabled(false);
        if (selectedRating > 0) {
            if (Utility.isOnline(getActivity())) {
                if (prefManager.isLoggedIn()) {
                    submitOnline(viewHolder.noteText.getText().toString());
                }
                else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    viewHolder.giveReviewButton.setEnabled(true);
                }
            }
            else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                viewHolder.giveReviewButton.setEnabled(true);
            }
        }
        else {
            Toast.makeText(getContext(), R.string.order_give_review_no_rating, Toast.LENGTH_SHORT).show();
            viewHolder.giveReviewButton.setEnabled(true);
        }
    }

    /**
     * Posts the rating and note for the order. Images are sent only after this succeeds, each in
     * its own request tagged with its slot index.
     */
    private void submitOnline(final String note) {
        final String msg = "[%s][%s] %s";

        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_ORDER_GIVE_REVIEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format(msg, TAG_GIVE_REVIEW, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);

                    if (!jObj.getBoolean(Utility.TAG_ERROR)) {
                        // Example: with images in slots 0 and 2, the flags become true, false,
                        // true, false, false and two uploads start; each reply clears its own
                        // flag.
                        uploadFlag = new boolean[N_IMAGE_REVIEW];
                        for (int i = 0; i < N_IMAGE_REVIEW; i++) {
                            if (imagesUri[i] != null) {
                                uploadFlag[i] = true;
                                saveImageOnline(i);
                            }
                            else {
                                uploadFlag[i] = false;
                            }
                        }
                        // With no images the dialog was never shown, so this closes the screen at
                        // once. With images, the dialog is showing and flags are still true, so
                        // nothing happens until every upload has replied.
                        checkCloseDialog();
                    }
                    else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format(msg, TAG_GIVE_REVIEW, Utility.TAG_LOG_ERROR, errorMsg));

                        viewHolder.giveReviewButton.setEnabled(true);
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    viewHolder.giveReviewButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format(msg, TAG_GIVE_REVIEW, Utility.TAG_LOG_ERROR, error.getMessage()));
                viewHolder.giveReviewButton.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);
                params.put(TAG_NOTE, note);
                params.put(TAG_RATING, String.valueOf(selectedRating));

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_GIVE_REVIEW);
    }

    /**
     * Shows the progress dialog and posts one image; showDialog keeps several uploads from opening
     * it twice. The image is read and encoded inside getParams, so the bitmap is loaded only when
     * Volley builds the request body.
     */
    private void saveImageOnline(final int position) {
        final String msg = "[%s][%s] %s";

        pDialog.setMessage(getResources().getString(R.string.upload_image));
        showDialog();

        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_ORDER_UPLOAD_REVIEW_IMAGE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format(msg, TAG_SAVE_IMAGE, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    if (jObj.getBoolean(Utility.TAG_ERROR)) {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format(msg, TAG_SAVE_IMAGE, Utility.TAG_LOG_ERROR, errorMsg));
                        viewHolder.giveReviewButton.setEnabled(true);
                    }
                    // The flag clears whether or not the server reports an error, so a failed
                    // upload still counts as finished for checkCloseDialog.
                    uploadFlag[position] = false;
                    checkCloseDialog();
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    viewHolder.giveReviewButton.setEnabled(true);
                    uploadFlag[position] = false;
                    checkCloseDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format(msg, TAG_SAVE_IMAGE, Utility.TAG_LOG_ERROR, error.getMessage()));
                viewHolder.giveReviewButton.setEnabled(true);
                uploadFlag[position] = false;
                checkCloseDialog();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The extension is taken from the URI's path and is used both for encoding and as
                // the image type parameter.
                String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(imagesUri[position].getPath())).toString());
                Bitmap bitmap = null;
                try {
                    // If reading fails, bitmap stays null and is passed to getStringImage
                    // unchanged.
                    bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imagesUri[position]);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                String image = Utility.getStringImage(bitmap, extension);
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);
                params.put(TAG_IMAGE, image);
                params.put(TAG_IMAGE_TYPE, extension);
                // Sends the zero-based slot index with each image.
                params.put(TAG_POSITION, String.valueOf(position));

                return params;
            }
        };

        imageReqs.add(strReq);
        AppController.getInstance().addToRequestQueue(strReq, TAG_SAVE_IMAGE);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Cancels the last review or detail request and every image upload, so Volley delivers
        // none of their responses to this destroyed fragment.
        if (strReq != null) {
            strReq.cancel();
        }
        for (StringRequest req : imageReqs) req.cancel();
        super.onDestroy();
        isFirst = true;
    }

    /**
     * Finishes the activity with RESULT_OK in two cases: when the dialog is not showing, which
     * happens when no upload was started, or when it is showing and no uploadFlag entry is still
     * true.
     */
    private void checkCloseDialog() {
        if (pDialog.isShowing()) {
            boolean allFinished = true;
            for (int i = 0; i < N_IMAGE_REVIEW; i++) {
                if (uploadFlag[i] == true) {
                    allFinished = false;
                }
            }

            if (allFinished) {
                pDialog.dismiss();

                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        }
        else {
            pDialog.dismiss();

            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    /**
     * Keeps show from being called again when several uploads start in a row.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }
}
