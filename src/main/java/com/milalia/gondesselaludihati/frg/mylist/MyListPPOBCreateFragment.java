/*
 * Runs a form for creating a new list entry with a name, description, optional price and up to
 * five cropped images, and posts it to the server. The fragment shares one Item with
 * MyListActivity: crop results fill its imagesUri slots, and saving copies the form fields into it
 * before the create request reads them. Pressing the check menu item validates the form, then
 * sends a create request. When the reply carries the new list object, one upload is queued for
 * each filled image slot and tracked in item.uploadFlag. checkCloseDialog finishes the activity
 * with RESULT_OK once no upload is pending, or right away when the reply has no list object.
 */
package com.milalia.gondesselaludihati.frg.mylist;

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
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputLayout;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.mylist.MyListActivity;
import com.milalia.gondesselaludihati.adpt.mylist.MyListImageAdapter;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Item;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyListPPOBCreateFragment extends MyListFragment {
    private static final String TAG = MyListPPOBCreateFragment.class.getSimpleName();

    /**
     * Form keys sent to the create and upload endpoints, and keys read from the create reply's
     * list object.
     */
    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
    private static final String TAG_TITLE = "title";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_CONTENT = "content";
    private static final String TAG_PURCHASABLE = "purchasable";
    private static final String TAG_PRICE = "price";
    private static final String TAG_LIST = "list";
    private static final String TAG_POSITION = "position";

    /**
     * Used both as the bracketed label in log lines and as the Volley tag each request is queued
     * under.
     */
    private static final String TAG_CREATE_MY_LIST_PPOB = "create_my_list_ppob";
    private static final String TAG_VIEW_MY_LIST_INFO = "view_my_list_info";
    private static final String TAG_SAVE_MY_LIST_IMAGE = "save_my_list_image";

    private static final String TAG_IMAGE = "image";
    private static final String TAG_IMAGE_TYPE = "image_type";
    private View rootView;
    private ViewHolder viewHolder;
    /**
     * True until the first onCreateView after onCreate or onDestroy; gates the one-time origin
     * read and list load.
     */
    private boolean isFirst = true;
    private Item item;
    private MyListImageAdapter myListImageAdapter;
    private ProgressDialog pDialog;
    /**
     * Holds whichever request was queued last; each image upload overwrites it, and onStop cancels
     * it only under a condition.
     */
    private StringRequest strReq;
    private PrefManager prefManager;
    /**
     * Image slot, 0 to 4, set through setImageIndex and read when a crop result arrives.
     */
    private int imageIndex;

    /**
     * Bundle key for the scroll view's x and y offsets, saved as a two-element int array.
     */
    private static final String SCROLL_POSITION = "SCROLL_POSITION";

    public MyListPPOBCreateFragment(){
        // Without this the fragment never receives onCreateOptionsMenu, so the check item used for
        // saving would not be added.
        setHasOptionsMenu(true);
    }

    public static MyListPPOBCreateFragment newInstance() {
        return new MyListPPOBCreateFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset here and in onDestroy so a fresh fragment instance repeats the first-view work.
        isFirst = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_list_ppob, container, false);
        viewHolder = new ViewHolder(rootView);
        rootView.setTag(viewHolder);

        // init must come first: it creates prefManager and fetches item, and the block below uses
        // both.
        init();
        if (isFirst) {
            isFirst = false;
            // Runs only on the first view creation, so a view recreated from the back stack, where
            // onDestroy was not called, does not repeat it.
            prefManager.getOrigin(item);
            loadList();
        }

        return rootView;
    }

    @Override
    public void setImageIndex(int index) {
        // Only stores the slot; the Uri is written when onActivityResult receives the crop.
        imageIndex = index;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Chooses between the chk_black and chk menu resources from a stored layout preference.
        if (prefManager.getLayoutColorIcon()){
            inflater.inflate(R.menu.chk_black, menu);
        }else{
            inflater.inflate(R.menu.chk, menu);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result){
        super.onActivityResult(requestCode, resultCode, result);
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
            CropImage.ActivityResult resultCrop = CropImage.getActivityResult(result);
            if (resultCode == Activity.RESULT_OK) {
                // Writes the cropped Uri into the slot chosen by imageIndex; resetting the adapter
                // makes the pager rebuild its pages and show the new image.
                item.imagesUri[imageIndex] = resultCrop.getUri();
                viewHolder.imagePager.setAdapter(myListImageAdapter);
                // validateList requires only slot 0, so only filling that slot clears the image
                // error.
                if (imageIndex == 0) {
                    viewHolder.imageErrorText.setVisibility(View.INVISIBLE);
                }
            }else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE){
                Exception error = resultCrop.getError();
                // A failed crop is only logged; the slot keeps its previous Uri.
                Log.e(Utility.TAG_CROP_IMAGE, error.getMessage());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The parameter shadows the Item field, so item here is the MenuItem; it is passed on so
        // saveList can disable it while saving.
        if (item.getItemId() == R.id.check){
            Utility.HideSoftKeyboard(getActivity());
            saveList(item);
        }

        return super.onOptionsItemSelected(item);
    }

    private void init(){
        // item is taken from the host only when the host is a MyListActivity; the same object is
        // handed to the adapter and changed by this fragment.
        if (getActivity() instanceof MyListActivity){
            item = ((MyListActivity) getActivity()).getItem();
        }

        prefManager = new PrefManager(getActivity());
        pDialog = new ProgressDialog(getActivity());
        // Not cancelable, so the user cannot dismiss it while uploads are still pending.
        pDialog.setCancelable(false);

        // strReq is passed as it is at this moment, null on a first creation because no request
        // has been queued yet.
        myListImageAdapter = new MyListImageAdapter(getContext(), item, this, strReq, prefManager);
        viewHolder.imagePager.setAdapter(myListImageAdapter);

        // Each of the three watchers clears its field's error as soon as the text changes, so an
        // error from validateList goes away once the user edits.
        viewHolder.nameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s){
                viewHolder.nameLayout.setErrorEnabled(false);
            }
        });

        viewHolder.descriptionText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s){
                viewHolder.descriptionLayout.setErrorEnabled(false);
            }
        });

        viewHolder.priceText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s){
                viewHolder.priceLayout.setErrorEnabled(false);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        loadList();
    }

    private void loadList(){
        // Setting the adapter again makes the pager redraw its pages from item.imagesUri.
        viewHolder.imagePager.setAdapter(myListImageAdapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved as {scrollX, scrollY} and read back in onViewStateRestored.
        outState.putIntArray( SCROLL_POSITION, new int[]{viewHolder.scrollView.getScrollX(), viewHolder.scrollView.getScrollY()});
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState == null)
            return;
        final int[] position = savedInstanceState.getIntArray(SCROLL_POSITION);
        if (position != null)
            viewHolder.scrollView.post(new Runnable() {
                public void run() {
                    viewHolder.scrollView.scrollTo(position[0], position[1]);
                }
            });
    }

    private void saveList(MenuItem menuItem){
        // Disabled first so a second tap cannot queue a duplicate create; every branch that does
        // not send a request turns it back on.
        menuItem.setEnabled(false);
        if (validateList()) {
            if (Utility.isOnline(getActivity())) {
                if (prefManager.isLoggedIn()) {
                    String name = viewHolder.nameText.getText().toString();
                    String description = viewHolder.descriptionText.getText().toString();
                    Boolean purchasable = viewHolder.purchasableCheck.isChecked();
                    String priceTmp = viewHolder.priceText.getText().toString();
                    long price = 0;
                    // An empty price stays 0, which can only pass validation when purchasable is
                    // unchecked. Example: "2500" becomes 2500L.
                    if (priceTmp.length() > 0){
                        price = Long.parseLong(priceTmp);
                    }
                    // The form values are copied into the shared item before the request because
                    // getParams reads them from item, not from the views.
                    item.title = name;
                    item.content = description;
                    item.purchasable = purchasable;
                    item.price = price;
                    prefManager.setOrigin(item);
                    saveListOnline(menuItem);
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    menuItem.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                menuItem.setEnabled(true);
            }
        } else {
            menuItem.setEnabled(true);
        }
    }

    private void saveListOnline(MenuItem menuItem){
        strReq = new StringRequest(Request.Method.POST, Utility.URL_PARTNER_CREATE_PPOB, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_PPOB, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    // A false error flag means success; the message key is read only when the flag
                    // is true.
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);
                    if (!error) {
                        // A null or absent list object leaves nothing to attach images to, so the
                        // activity finishes at once with RESULT_OK.
                        if (!jObj.isNull(TAG_LIST)) {
                            JSONObject jListPost = jObj.getJSONObject(TAG_LIST);
                            String view_uid = jListPost.getString(TAG_VIEW_UID);
                            String title = jListPost.getString(TAG_TITLE);
                            // One flag per image slot, true while that slot's upload is
                            // outstanding. Example: slots 0 and 2 filled give
                            // [true,false,true,false,false] and two upload requests.
                            item.uploadFlag = new boolean[5];
                            for (int i = 0; i < 5; i++) {
                                if (item.imagesUri[i] != null) {
                                    item.uploadFlag[i] = true;
                                    saveListImageOnline(menuItem, view_uid, title, i);
                                } else {
                                    item.uploadFlag[i] = false;
                                }
                            }
                            // Called after every flag is set; if any upload was queued the dialog
                            // is showing and this returns without closing, otherwise the activity
                            // finishes here.
                            checkCloseDialog();
                        } else {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_PPOB, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        // Re-enabled so the user can try again after a server-reported error.
                        menuItem.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    menuItem.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_PPOB, Utility.TAG_LOG_ERROR, error.getMessage()));
                menuItem.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_COMPONENT_VIEW_UID, item.component_view_uid);
                params.put(TAG_TITLE, item.title);
                params.put(TAG_CONTENT, item.content);
                params.put(TAG_PURCHASABLE, item.purchasable ? "1" : "0");
                params.put(TAG_PRICE, String.valueOf(item.price));
                if (item.parent_view_uid != null) {
                    params.put(TAG_PARENT_VIEW_UID, item.parent_view_uid);
                }
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_CREATE_MY_LIST_PPOB);
    }

    private void saveListImageOnline(MenuItem menuItem, final String view_uid, final String title, final int position){
        // Called once per upload; showDialog skips show when the dialog is already up, so all
        // uploads share one dialog.
        pDialog.setMessage(getResources().getString(R.string.upload_image));
        showDialog();
        strReq = new StringRequest(Request.Method.POST, Utility.URL_PARTNER_UPLOAD_IMAGE, new Response.Listener < String > () {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);
                    // An error reply is logged and re-enables the menu item, but the slot's flag
                    // is still cleared below, so one failed image does not keep the dialog open.
                    if (error) {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, Utility.TAG_LOG_ERROR, errorMsg));
                        menuItem.setEnabled(true);
                    }
                    item.uploadFlag[position] = false;
                    checkCloseDialog();
                } catch (JSONException e) {
                    // An unreadable reply also counts as finished for this slot.
                    e.printStackTrace();
                    menuItem.setEnabled(true);
                    item.uploadFlag[position] = false;
                    checkCloseDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                // A network failure clears the flag too, so the screen closes once every slot has
                // answered, whether or not it succeeded.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, Utility.TAG_LOG_ERROR, e.getMessage()));
                menuItem.setEnabled(true);
                item.uploadFlag[position] = false;
                checkCloseDialog();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The extension comes from the file path of the cropped Uri, so a path ending in
                // .jpg gives jpg; it is used to encode the image and is sent as image_type.
                String loadedImageUri = Uri.fromFile(new File(item.imagesUri[position].getPath())).toString();
                String imageExtension = MimeTypeMap.getFileExtensionFromUrl(loadedImageUri);
                Bitmap bitmap = null;
                try {
                    // The bitmap is loaded and scaled to fit the maximum width and height from
                    // integer resources before Utility encodes it as a string.
                    bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), item.imagesUri[position]);
                    bitmap = Utility.resizeBitmap(bitmap, getResources().getInteger(R.integer.my_list_image_max_width), getResources().getInteger(R.integer.my_list_image_max_height));
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
                String image = Utility.getStringImage(bitmap, imageExtension);

                Map < String, String > params = new HashMap < > ();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_TITLE, title);
                params.put(TAG_VIEW_UID, view_uid);
                params.put(TAG_IMAGE, image);
                params.put(TAG_IMAGE_TYPE, imageExtension);
                // Tells the server which of the five slots, 0 to 4, this image fills.
                params.put(TAG_POSITION, String.valueOf(position));
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                return params;
            }
        };

        // Recorded in the inherited imageReqs collection; once that holds a request, onStop no
        // longer cancels strReq.
        imageReqs.add(strReq);
        AppController.getInstance().addToRequestQueue(strReq, TAG_SAVE_MY_LIST_IMAGE);
    }

    private Boolean validateList(){
        // Checks every field without returning early, so all errors show at once.
        Boolean valid = true;
        String errorString = getString(R.string.form_error_empty);
        String errorLengthString = getString(R.string.form_error_min_length);
        String name = getString(R.string.my_list_form_ppob_name);
        int nameMinLength = getResources().getInteger(R.integer.my_list_form_name_min_length);
        // Empty and too-short input get different messages; the format strings take the field
        // label and, for length, the minimum. Example: with a minimum of 3, a two-letter name gets
        // the length error.
        if (viewHolder.nameText.length() == 0){
            viewHolder.nameLayout.setError(String.format(errorString, name));
            valid = false;
        }else if (viewHolder.nameText.length() < nameMinLength){
            viewHolder.nameLayout.setError(String.format(errorLengthString, name, nameMinLength));
            valid = false;
        }

        name = getString(R.string.my_list_form_ppob_description);
        // name and nameMinLength are reused for the description checks.
        nameMinLength = getResources().getInteger(R.integer.my_list_form_ppob_description_min_length);
        if (viewHolder.descriptionText.length() == 0){
            viewHolder.descriptionLayout.setError(String.format(errorString, name));
            valid = false;
        }else if (viewHolder.descriptionText.length() < nameMinLength){
            viewHolder.descriptionLayout.setError(String.format(errorLengthString, name, nameMinLength));
            valid = false;
        }

        Boolean purchasable = viewHolder.purchasableCheck.isChecked();
        // Price is required only when purchasable is checked; its value is not checked here.
        if (purchasable) {
            name = getString(R.string.my_list_form_ppob_price);
            if (viewHolder.priceText.length() == 0) {
                viewHolder.priceLayout.setError(String.format(errorString, name));
                valid = false;
            }
        }

        // Only the first image slot is required; slots 1 to 4 may stay empty.
        if (item.imagesUri[0] == null){
            viewHolder.imageErrorText.setVisibility(View.VISIBLE);
            name = getString(R.string.my_list_form_image);
            viewHolder.imageErrorText.setText(String.format(errorString, name));
            valid = false;
        }
        return valid;
    }

    @Override
    public void onStop () {
        // On stop, the last queued request is cancelled only while no image upload has been
        // recorded, so a pending create is dropped but uploads already started run on.
        if (strReq != null && imageReqs.isEmpty()) {
            strReq.cancel();
        }
        super.onStop();
    }

    private void checkCloseDialog(){
        // A reply can arrive after the fragment has left its activity; then nothing is done.
        if (getActivity() == null)
            return;
        // The dialog is showing only if saveListImageOnline ran; the activity then finishes once
        // all five flags are false. Example: [false,false,true,false,false] keeps it open until
        // slot 2 answers.
        if (pDialog.isShowing()){
            boolean isDone = true;
            for (int i = 0; i < 5; i++){
                if (item.uploadFlag[i]){
                    isDone = false;
                }
            }
            if (isDone){
                pDialog.dismiss();
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        }else{
            // No upload was started, so the save is complete.
            pDialog.dismiss();
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    private void showDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        isFirst = true;
    }

    /**
     * Looks up the form's views once per inflation; onCreateView stores it as the root view's tag.
     */
    public static class ViewHolder{
        public final ScrollView scrollView;
        public final ViewPager imagePager;
        public final TextView imageErrorText;
        public final AppCompatEditText nameText;
        public final TextInputLayout nameLayout;
        public final AppCompatEditText descriptionText;
        public final TextInputLayout descriptionLayout;
        public final CheckBox purchasableCheck;
        public final AppCompatEditText priceText;
        public final TextInputLayout priceLayout;

        public ViewHolder(View v){
            scrollView = v.findViewById(R.id.scroll_view);
            imagePager = v.findViewById(R.id.image_pager);
            imageErrorText = v.findViewById(R.id.image_error);
            nameText = v.findViewById(R.id.list_name);
            nameLayout = v.findViewById(R.id.list_name_layout);
            descriptionText = v.findViewById(R.id.list_description);
            descriptionLayout = v.findViewById(R.id.list_description_layout);
            purchasableCheck = v.findViewById(R.id.list_purchasable);
            priceText = v.findViewById(R.id.list_price);
            priceLayout = v.findViewById(R.id.list_price_layout);
        }
    }
}
