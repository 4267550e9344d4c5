/*
 * Lets the user edit or delete a blog-style list entry, using the Item taken from the hosting
 * MyListActivity to fill the title and content fields and an image pager. Saving checks both
 * fields, POSTs the new title and content, and then, if the server returns the list, starts one
 * upload request per image slot that holds a cropped image. The item's uploadFlag array, the
 * uploadFailed field and the progress dialog are shared by these requests, and checkCloseDialog
 * reads them to decide when the work is finished. When saving or deleting succeeds, the activity
 * ends with RESULT_OK.
 */
package com.milalia.gondesselaludihati.frg.mylist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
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

public class MyListBlogUpdateFragment extends MyListFragment {

    /**
     * Log tag made from the class name, so log lines from this screen can be filtered together.
     */
    private static final String TAG = MyListBlogUpdateFragment.class.getSimpleName();
    /**
     * Bundle key for the saved {scrollX, scrollY} pair written in onSaveInstanceState and read
     * back in onViewStateRestored.
     */
    private static final String SCROLL_POSITION = "SCROLL_POSITION";

    private ViewHolder viewHolder;

    private PrefManager prefManager;

    /**
     * Holds only the most recently built request. Each new update, delete or upload replaces it,
     * so onStop can cancel just the last one.
     */
    private StringRequest strReq;
    private Item item;

    /**
     * True until the first onCreateView of this instance fills the form from the item. onCreate
     * and onDestroy set it back to true, so a view that is rebuilt later does not overwrite the
     * fields from the item again.
     */
    private boolean isFirst = true;
    /**
     * Set when any image upload in the current save fails. checkCloseDialog reads it to keep the
     * screen open instead of finishing.
     */
    private boolean uploadFailed;
    private View rootView;
    /**
     * Slot in item.imagesUri that the next crop result fills. It is set through setImageIndex and
     * read in onActivityResult.
     */
    private int imageIndex;
    private ProgressDialog pDialog;
    private MyListImageAdapter myListImageAdapter;

    /**
     * The constants from here to TAG_POSITION are POST parameter keys or Volley request tags. The
     * server reads them by these exact strings, so renaming a value changes the request.
     */
    private static final String TAG_CHANGE_COMPONENT_VIEW_UID = "change_component_view_uid";
    private static final String TAG_CHANGE_PARENT_VIEW_UID = "change_parent_view_uid";
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
    private static final String TAG_LIST = "list";
    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_TITLE = "title";
    private static final String TAG_CONTENT = "content";
    private static final String TAG_DELETE_LIST = "delete_list";
    private static final String TAG_SAVE_MY_LIST_IMAGE = "save_my_list_image";
    private static final String TAG_UPDATE_MY_LIST_BLOG = "update_my_list_blog";
    private static final String TAG_IMAGE = "image";
    private static final String TAG_IMAGE_TYPE = "image_type";
    private static final String TAG_POSITION = "position";

    public MyListBlogUpdateFragment() {
        // Without this call the fragment is never asked to build its check and delete menu.
        setHasOptionsMenu(true);
    }

    public static MyListBlogUpdateFragment newInstance(){
        return new MyListBlogUpdateFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the first-load flag again in case this instance is being recreated.
        isFirst = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The ViewHolder is stored as the root view's tag so the looked-up child views can be
        // reached from the view itself.
        rootView = inflater.inflate(R.layout.fragment_my_list_blog, container, false);
        viewHolder = new ViewHolder(rootView);
        rootView.setTag(viewHolder);

        // init must run before loadListData, because it sets item and prefManager, and
        // loadListData reads both.
        init();

        // Only the first view created by this instance copies title and content from the item and
        // builds the image adapter. On later view creations only the existing adapter is attached
        // to the new pager.
        if (isFirst) {
            isFirst = false;
            loadListData();
            loadList();
        }

        return rootView;
    }

    @Override
    public void setImageIndex(int index) {
        this.imageIndex = index;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A user preference picks between two menu resources, probably differing only in icon
        // colour.
        if (prefManager.getLayoutColorIcon()){
            inflater.inflate(R.menu.check_del_black, menu);
        } else {
            inflater.inflate(R.menu.check_del, menu);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from the image cropper are handled here; results for other request codes
        // are ignored.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                // The cropped image's Uri replaces the chosen slot. Setting the same adapter again
                // makes the ViewPager rebuild its pages so the new image appears.
                item.imagesUri[imageIndex] = result.getUri();
                viewHolder.imagePager.setAdapter(myListImageAdapter);
                // The image error text is hidden only when the first slot is filled.
                if (imageIndex == 0){
                    viewHolder.imageErrorText.setVisibility(View.INVISIBLE);
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                // A failed crop is only logged; the slot keeps its previous Uri.
                Log.e(Utility.TAG_CROP_IMAGE, error.getMessage());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Inside this method `item` is the MenuItem parameter and not the Item field. That menu
        // item is passed on so it can be disabled while a request runs and enabled again if the
        // request fails.
        switch(item.getItemId()) {
            case R.id.check:
                Utility.HideSoftKeyboard(getActivity());
                updateList(item);
                break;
            case R.id.delete:
                Utility.HideSoftKeyboard(getActivity());
                deleteList(item);
                break;
        }

        // The super result is returned for every item, including the two handled above.
        return super.onOptionsItemSelected(item);
    }

    private void init() {

        // item is assigned only when the host is a MyListActivity. loadListData and every request
        // read it, so any other host leaves it unset.
        if (getActivity() instanceof MyListActivity) {
            MyListActivity myListActivity = (MyListActivity) getActivity();
            item = myListActivity.getItem();
        }
        prefManager = new PrefManager(getActivity());
        pDialog = new ProgressDialog(getActivity());
        // The progress dialog cannot be dismissed by the user, so it stays up until
        // checkCloseDialog decides the uploads are done.
        pDialog.setCancelable(false);

        // Any edit to the name clears the error shown on its TextInputLayout by validateList.
        viewHolder.nameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.nameLayout.setErrorEnabled(false);
            }
        });

        // The description uses a separate TextView for its error, and any edit hides that TextView
        // again.
        viewHolder.descriptionText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.descriptionErrorText.setVisibility(View.GONE);
            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();
        // Attaches the adapter to the pager again each time the fragment resumes, so image changes
        // made while it was paused are shown.
        loadList();
    }

    private void loadListData() {
        viewHolder.nameText.setText(item.title);
        viewHolder.descriptionText.setText(item.content);

        // The adapter gets this fragment and the current values of strReq and prefManager.
        myListImageAdapter = new MyListImageAdapter(getContext(), item, this, strReq, prefManager);
        viewHolder.imagePager.setAdapter(myListImageAdapter);
    }

    private void loadList() {
        viewHolder.imagePager.setAdapter(myListImageAdapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both scroll offsets are saved, although only vertical scrolling is likely to matter for
        // a ScrollView.
        int[] scrollPosition = {viewHolder.scrollView.getScrollX(), viewHolder.scrollView.getScrollY()};
        outState.putIntArray(SCROLL_POSITION, scrollPosition);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            final int[] position = savedInstanceState.getIntArray(SCROLL_POSITION);
            // Scrolling is posted to run after layout. Calling scrollTo at once would run before
            // the restored content has been measured, and the offset could be clamped or lost.
            if (position != null)
                viewHolder.scrollView.post(new Runnable() {
                    public void run() {
                        viewHolder.scrollView.scrollTo(position[0], position[1]);
                    }
                });
        }
    }

    /**
     * Inside this method `item` is the MenuItem parameter, so the form values are written through
     * this.item. The menu item is disabled first to block repeated taps, and each path that does
     * not send a request enables it again.
     */
    private void updateList(final MenuItem item) {
        item.setEnabled(false);
        if (validateList()) {
            if (Utility.isOnline(getActivity())) {
                if (prefManager.isLoggedIn()) {
                    String name = viewHolder.nameText.getText().toString();
                    String description = viewHolder.descriptionText.getText().toString();
                    // The edited text is copied into the item before the request is built, because
                    // getParams reads item.title and item.content and not the text fields.
                    this.item.title = name;
                    this.item.content = description;
                    updateListOnline(item);
                } else {
                    Toast.makeText(getContext(), com.milalia.gondesselaludihati.R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    item.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), com.milalia.gondesselaludihati.R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                item.setEnabled(true);
            }
        } else {
            item.setEnabled(true);
        }
    }

    /**
     * Sends the edited entry. In getParams `item` is the fragment's Item field, because the
     * MenuItem parameter here is named menuItem.
     */
    private void updateListOnline(final MenuItem menuItem) {
        String tag_request = TAG_UPDATE_MY_LIST_BLOG;

        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_PARTNER_UPDATE_BLOG, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_BLOG, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                    if (!error) {
                        // A successful reply with a list object starts the image uploads. A reply
                        // without one finishes the activity at once with RESULT_OK.
                        if (!jObj.isNull(TAG_LIST)) {
                            JSONObject jList = jObj.getJSONObject(TAG_LIST);
                            String view_uid = jList.getString(TAG_VIEW_UID);
                            String name = jList.getString(TAG_TITLE);

                            // A new array of five flags is made for each save, and uploadFailed is
                            // cleared, so the results of an earlier save cannot affect this one.
                            MyListBlogUpdateFragment.this.item.uploadFlag = new boolean[5];
                            uploadFailed = false;
                            // For each of the five slots that holds a Uri, the flag is set to true
                            // before its upload is queued, and the response handlers set it back
                            // to false. Volley delivers responses on the main thread, which is
                            // still running this loop, so all flags are set before any of them can
                            // be cleared.
                            for (int i=0;i<5;i++){
                                if (MyListBlogUpdateFragment.this.item.imagesUri[i] != null){
                                    MyListBlogUpdateFragment.this.item.uploadFlag[i] = true;
                                    saveListImageOnline(menuItem, view_uid, name, i);
                                } else {
                                    MyListBlogUpdateFragment.this.item.uploadFlag[i] = false;
                                }
                            }

                            // When no slot had an image, the dialog was never shown, so
                            // checkCloseDialog takes its else branch and finishes at once.
                            // Otherwise it sees pending flags and leaves the dialog up.
                            checkCloseDialog();
                        } else{
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        // Error in json. Get the error message
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_BLOG, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        menuItem.setEnabled(true);
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON, or that lacks a key read above, is only
                    // printed. The menu item is enabled so the user can try again.
                    e.printStackTrace();
                    menuItem.setEnabled(true);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_BLOG, Utility.TAG_LOG_ERROR, error.getMessage()));
                menuItem.setEnabled(true);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_COMPONENT_VIEW_UID, item.component_view_uid);
                params.put(TAG_VIEW_UID, item.view_uid);
                params.put(TAG_TITLE, item.title);
                params.put(TAG_CONTENT, item.content);
                // The change flags are sent as "1" only when set, and are left out otherwise. The
                // parent uid is added only when a parent change is requested and a parent uid
                // exists.
                if (item.change_menu) {
                    params.put(TAG_CHANGE_COMPONENT_VIEW_UID, "1");
                }
                if (item.change_parent) {
                    params.put(TAG_CHANGE_PARENT_VIEW_UID, "1");
                    if (item.parent_view_uid != null) {
                        params.put(TAG_PARENT_VIEW_UID, item.parent_view_uid);
                    }
                }
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                return params;
            }

        };

        AppController.getInstance().addToRequestQueue(strReq, tag_request);
    }

    /**
     * The menu item stays enabled while the confirmation dialog is open. It is disabled only in
     * deleteListOnline, after the user confirms.
     */
    private void deleteList(final MenuItem item) {
        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                AlertDialog deleteDialog = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.my_list_delete_confirmation_title))
                        .setMessage(getString(R.string.my_list_delete_confirmation_message))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                deleteListOnline(item);
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), null).create();

                // Utility supplies a show listener for the dialog, presumably to style its
                // buttons.
                deleteDialog.setOnShowListener(Utility.getDefaultOnShowListener(getContext(), deleteDialog));
                deleteDialog.show();
            } else {
                Toast.makeText(getContext(), com.milalia.gondesselaludihati.R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), com.milalia.gondesselaludihati.R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deletes the entry identified by its component and view uids, then finishes with RESULT_OK on
     * success. On any failure the menu item is enabled again.
     */
    private void deleteListOnline(final MenuItem menuItem) {
        menuItem.setEnabled(false);
        String tag_request = TAG_DELETE_LIST;

        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_PARTNER_DELETE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_DELETE_LIST, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                    if (!error) {
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        // Error in json. Get the error message
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_DELETE_LIST, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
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
                Log.e(TAG, String.format("[%s][%s] %s", TAG_DELETE_LIST, Utility.TAG_LOG_ERROR, error.getMessage()));
                menuItem.setEnabled(true);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_COMPONENT_VIEW_UID, item.component_view_uid);
                params.put(TAG_VIEW_UID, item.view_uid);
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                return params;
            }

        };

        AppController.getInstance().addToRequestQueue(strReq, tag_request);
    }

    /**
     * Uploads one image slot for the entry that was just saved. view_uid and name come from the
     * server's reply rather than from the item. Every outcome clears the slot's flag and calls
     * checkCloseDialog, so the dialog cannot be left waiting.
     */
    private void saveListImageOnline(final MenuItem menuItem, final String view_uid, final String name, final int position) {
        String tag_request = TAG_SAVE_MY_LIST_IMAGE;
        pDialog.setMessage(getResources().getString(com.milalia.gondesselaludihati.R.string.upload_image));
        // When several slots are uploaded, each call reaches this point. showDialog only shows the
        // dialog if it is not already showing.
        showDialog();

        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_PARTNER_UPLOAD_IMAGE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                    if (error) {
                        // Error in json. Get the error message
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        // A server-reported error marks the whole save as failed. Execution still
                        // falls through to clear the slot's flag below.
                        uploadFailed = true;
                        menuItem.setEnabled(true);
                    }
                    // Runs after both success and a reported error, so this slot no longer counts
                    // as pending.
                    item.uploadFlag[position] = false;
                    checkCloseDialog();
                } catch (JSONException e) {
                    e.printStackTrace();
                    menuItem.setEnabled(true);
                    uploadFailed = true;
                    item.uploadFlag[position] = false;
                    checkCloseDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, Utility.TAG_LOG_ERROR, error.getMessage()));
                menuItem.setEnabled(true);
                uploadFailed = true;
                item.uploadFlag[position] = false;
                checkCloseDialog();
            }
        }) {

            // Volley calls this when it builds the request body, so the image is decoded and
            // resized at that point and not when the request is queued.
            @Override
            protected Map<String, String> getParams() {
                // The extension taken from the Uri's file path, for example "jpg" for a path
                // ending in ".jpg", is used both to encode the image and as the image_type
                // parameter.
                String image_mime_type =  MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(item.imagesUri[position].getPath())).toString());
                Bitmap uploadImageBitmap = null;

                try {
                    uploadImageBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), item.imagesUri[position]);
                    // The bitmap is scaled using the max width and max height integer resources
                    // before it is encoded.
                    uploadImageBitmap = Utility.resizeBitmap(uploadImageBitmap, getResources().getInteger(com.milalia.gondesselaludihati.R.integer.my_list_image_max_width), getResources().getInteger(com.milalia.gondesselaludihati.R.integer.my_list_image_max_height));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                String encodedImage = Utility.getStringImage(uploadImageBitmap, image_mime_type);

                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_TITLE, name);
                params.put(TAG_VIEW_UID, view_uid);
                params.put(TAG_IMAGE, encodedImage);
                params.put(TAG_IMAGE_TYPE, image_mime_type);
                // The slot index goes with the image, so the server can store it in the matching
                // position.
                params.put(TAG_POSITION, String.valueOf(position));
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                return params;
            }

        };

        // The request is also added to imageReqs, a collection this class does not declare.
        imageReqs.add(strReq);
        AppController.getInstance().addToRequestQueue(strReq, tag_request);
    }

    /**
     * Both fields are always checked so that every error appears at once. For example, with a
     * minimum of 3 and the name "ab", the length 2 is below 3, so the min-length message, filled
     * with the field name and 3, is shown.
     */
    private Boolean validateList() {
        String emptyText = getString(R.string.form_error_empty);
        String lengthText = getString(R.string.form_error_min_length);
        String nameField = getString(R.string.my_list_form_blog_name);
        int lengthMin = getResources().getInteger(com.milalia.gondesselaludihati.R.integer.my_list_form_name_min_length);
        boolean canSubmit = true;

        // An empty field gets the "empty" message. Only a non-empty field that is too short gets
        // the min-length message.
        if (viewHolder.nameText.length() == 0) {
            viewHolder.nameLayout.setError(String.format(emptyText, nameField));
            canSubmit = false;
        } else if (viewHolder.nameText.length() < lengthMin) {
            viewHolder.nameLayout.setError(String.format(lengthText, nameField, lengthMin));
            canSubmit = false;
        }

        // The description has its own minimum length resource and shows its error in a separate
        // TextView rather than on a TextInputLayout.
        String descriptionField = getString(R.string.my_list_form_blog_description);
        int descriptionLengthMin = getResources().getInteger(com.milalia.gondesselaludihati.R.integer.my_list_form_blog_description_min_length);
        if (viewHolder.descriptionText.length() == 0) {
            viewHolder.descriptionErrorText.setText(String.format(emptyText, descriptionField));
            viewHolder.descriptionErrorText.setVisibility(View.VISIBLE);
            canSubmit = false;
        } else if (viewHolder.descriptionText.length() < descriptionLengthMin) {
            viewHolder.descriptionErrorText.setText(String.format(lengthText, descriptionField, descriptionLengthMin));
            viewHolder.descriptionErrorText.setVisibility(View.VISIBLE);
            canSubmit = false;
        }

        return canSubmit;
    }

    @Override
    public void onStop() {
        // The last request is cancelled only when the upload dialog is not showing, so uploads
        // that are running continue. Rebuilding the options menu gives fresh, enabled items in
        // place of one left disabled by the cancelled request.
        if (strReq != null && !pDialog.isShowing()) {
            strReq.cancel();
            getActivity().invalidateOptionsMenu();
        }
        super.onStop();
    }

    /**
     * Decides whether saving has finished. While the dialog shows, it waits until every flag is
     * false, then dismisses. It finishes with RESULT_OK only if no upload failed; otherwise the
     * screen stays open with the menu item enabled. With no dialog (no images were sent), it
     * finishes at once.
     */
    private void checkCloseDialog(){
        if (pDialog.isShowing()){
            boolean uploadComplete = true;
            // Any true flag among the five slots means an upload is still pending. For example,
            // flags [false, true, false, false, false] keep the dialog up.
            for (int i=0;i<5;i++){
                if (item.uploadFlag[i]){
                    uploadComplete = false;
                }
            }
            if (uploadComplete) {
                pDialog.dismiss();
                if (!uploadFailed) {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            }
        } else {
            pDialog.dismiss();
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    private void showDialog() {
        // Prevents a second show call while uploads from the same save are already showing the
        // dialog.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sets the flag again so a new instance state starts with a full load from the item.
        isFirst = true;
    }

    /**
     * Caches the form's child views, looked up once per inflated root, so the rest of the fragment
     * does not repeat findViewById calls.
     */
    public static class ViewHolder {
        public final ScrollView scrollView;
        public final ViewPager imagePager;
        public final TextView imageErrorText;
        public final AppCompatEditText nameText;
        public final TextInputLayout nameLayout;
        public final EditText descriptionText;
        public final TextView descriptionErrorText;

        public ViewHolder(View view) {
            this.scrollView = view.findViewById(com.milalia.gondesselaludihati.R.id.scroll_view);
            this.imagePager = view.findViewById(com.milalia.gondesselaludihati.R.id.image_pager);
            this.imageErrorText = view.findViewById(com.milalia.gondesselaludihati.R.id.image_error);
            this.nameText = view.findViewById(R.id.list_name);
            this.nameLayout = view.findViewById(R.id.list_name_layout);
            this.descriptionText = view.findViewById(R.id.list_description);
            this.descriptionErrorText = view.findViewById(R.id.description_error);

        }
    }

}
