/*
 * Edits one list entry's name, description, purchasable flag, price and up to five images, then
 * sends the changes to the server with Volley POST requests. The entry comes from the host
 * MyListActivity; its fields fill the form once per fragment instance, and the check menu action
 * validates the form, copies it back into the shared item and posts the update. A successful
 * update that returns a list object starts one upload request per image slot that holds a Uri.
 * Pending slots are tracked in item.uploadFlag and any failure in uploadFailed, while
 * checkCloseDialog closes the progress dialog and finishes the activity with RESULT_OK once no
 * slot is pending and nothing failed. The delete action asks for confirmation, posts a delete and
 * finishes the activity on success.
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
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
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

/**
 * Extends MyListFragment, which supplies the imageReqs collection that each image upload request
 * is added to.
 */
public class MyListPPOBUpdateFragment extends MyListFragment {
    private static final String TAG = MyListPPOBUpdateFragment.class.getSimpleName();
    /**
     * Bundle key for the ScrollView's x and y offsets, written in onSaveInstanceState and read
     * back in onViewStateRestored.
     */
    private static final String SCROLL_POSITION = "SCROLL_POSITION";

    // Json Node Names
    private static final String TAG_VIEW_UID = "view_uid";
    /**
     * Request and response parameter names; TAG_VIEW_UID and TAG_TITLE are both sent in the update
     * parameters and read from the returned list object.
     */
    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    private static final String TAG_TITLE = "title";
    private static final String TAG_CONTENT = "content";
    private static final String TAG_PURCHASABLE = "purchasable";
    private static final String TAG_PRICE = "price";
    private static final String TAG_CHANGE_COMPONENT_VIEW_UID = "change_component_view_uid";
    private static final String TAG_CHANGE_PARENT_VIEW_UID = "change_parent_view_uid";
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";

    private static final String TAG_IMAGE = "image";
    private static final String TAG_IMAGE_TYPE = "image_type";
    private static final String TAG_POSITION = "position";

    private static final String TAG_LIST = "list";

    /**
     * Volley queue tags, also used as the first bracketed label in the log lines of the matching
     * request.
     */
    private static final String TAG_UPDATE_PARTNER_PPOB = "update_my_list_ppob";
    private static final String TAG_SAVE_PARTNER_IMAGE = "save_my_list_image";
    private static final String TAG_DELETE_LIST = "delete_list";

    private View rootView;
    /**
     * Holds only the most recently built request, so after several image uploads start it refers
     * to the last one; onStop may cancel only this request.
     */
    private StringRequest strReq;
    private ProgressDialog pDialog;
    private PrefManager prefManager;

    /**
     * Created once in loadListData, then set on the pager again after each crop, on every resume
     * and when the view is rebuilt.
     */
    private MyListImageAdapter myListImageAdapter;

    private Item item;
    /**
     * Slot of item.imagesUri that the next successful crop result is written to; set through
     * setImageIndex.
     */
    private int imageIndex;
    private ViewHolder viewHolder;

    /**
     * True until the first view of this fragment instance is built, so the form is filled from
     * item only once; onCreate and onDestroy set it back to true.
     */
    private boolean isFirst = true;
    /**
     * Set when any upload in the current batch fails, which stops checkCloseDialog from finishing
     * the activity when the batch ends.
     */
    private boolean uploadFailed;

    /**
     * Turns on the options menu so the check and delete actions appear for this fragment.
     */
    public MyListPPOBUpdateFragment() {
        // Required empty public constructor
        setHasOptionsMenu(true);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment MyListPPOBUpdateFragment.
     */
    public static MyListPPOBUpdateFragment newInstance() {
        return new MyListPPOBUpdateFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFirst = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_my_list_ppob, container, false);

        viewHolder = new ViewHolder(rootView);

        // The holder is stored as the root view's tag so the looked-up views can also be reached
        // from the view itself.
        rootView.setTag(viewHolder);

        // init must run before loadListData because it sets item and prefManager, which
        // loadListData reads, and creates the progress dialog used by the requests.
        init();

        // On a rebuilt view isFirst is already false, so the form is not refilled from item; the
        // adapter from the first build is set on the new pager by onResume.
        if (isFirst) {
            isFirst = false;

            loadListData();
            loadList();
        }

        return rootView;
    }

    @Override
    public void setImageIndex(int imageIndex) {
        this.imageIndex = imageIndex;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The layout icon colour preference chooses which of the two menu resources is inflated.
        if (prefManager.getLayoutColorIcon()) {
            inflater.inflate(R.menu.check_del_black, menu);
        } else {
            inflater.inflate(R.menu.check_del, menu);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only crop results are handled; on success the cropped image's Uri replaces the chosen
        // slot, and setting the same adapter again makes the pager rebuild its pages with the new
        // image.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                // There are edited images
                item.imagesUri[imageIndex] = result.getUri();
                viewHolder.imagePager.setAdapter(myListImageAdapter);

                // Filling slot 0 hides the image error text; filling any other slot leaves it as
                // it is.
                if (imageIndex == 0) {
                    viewHolder.imageErrorText.setVisibility(View.INVISIBLE);
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A failed crop is only logged, and the slot keeps its previous Uri.
                Exception error = result.getError();
                Log.e(Utility.TAG_CROP_IMAGE, error.getMessage());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The MenuItem parameter shadows the item field, so updateList and deleteList receive the
        // menu entry, which they disable while a request is running.
        int id = item.getItemId();

        if (id == R.id.check) {
            Utility.HideSoftKeyboard(getActivity());
            updateList(item);
        } else if (id == R.id.delete) {
            Utility.HideSoftKeyboard(getActivity());
            deleteList(item);
        }

        return super.onOptionsItemSelected(item);
    }

    private void init() {
        // item is read from the host only when the host is a MyListActivity.
        if (getActivity() instanceof MyListActivity) {
            item = ((MyListActivity) getActivity()).getItem();
        }

        prefManager = new PrefManager(getActivity());

        pDialog = new ProgressDialog(getActivity());
        // Not cancelable, so the user cannot close the progress dialog while image uploads run;
        // checkCloseDialog and onStop both base their decisions on whether it is showing.
        pDialog.setCancelable(false);

        // Each of the three watchers clears its field's error as soon as the text changes, undoing
        // the message validateList set; the before and during hooks are left empty.
        viewHolder.nameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                viewHolder.nameLayout.setErrorEnabled(false);
            }
        });

        viewHolder.descriptionText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                viewHolder.descriptionLayout.setErrorEnabled(false);
            }
        });

        viewHolder.priceText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                viewHolder.priceLayout.setErrorEnabled(false);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Setting the adapter again makes the pager rebuild its pages each time the fragment
        // returns to the foreground.
        loadList();
    }

    private void loadListData() {
        viewHolder.nameText.setText(item.title);
        viewHolder.descriptionText.setText(item.content);
        // The price is shown as its decimal string, so a stored 0 appears as "0" and not as an
        // empty field.
        viewHolder.priceText.setText(String.valueOf(item.price));
        viewHolder.purchasableCheck.setChecked(item.purchasable);

        // The adapter is given this fragment, strReq and prefManager along with the item whose
        // images it shows.
        myListImageAdapter = new MyListImageAdapter(getContext(), item, this, strReq, prefManager);
        viewHolder.imagePager.setAdapter(myListImageAdapter);
    }

    private void loadList() {
        viewHolder.imagePager.setAdapter(myListImageAdapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the x and y scroll offsets as a two-element array under SCROLL_POSITION.
        final int[] position = {viewHolder.scrollView.getScrollX(), viewHolder.scrollView.getScrollY()};
        outState.putIntArray(SCROLL_POSITION, position);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            final int[] position = savedInstanceState.getIntArray(SCROLL_POSITION);
            if (position != null)
                viewHolder.scrollView.post(new Runnable() {
                    public void run() {
                        viewHolder.scrollView.scrollTo(position[0], position[1]);
                    }
                });
        }
    }

    private void updateList(final MenuItem menuItem) {
        // Disabling the check item blocks a second submit while validation and the request run;
        // each branch below that does not send the request enables it again.
        menuItem.setEnabled(false);

        if (validateList()) {
            // Get network status
            final boolean isInternetPresent = Utility.isOnline(getActivity());
            if (isInternetPresent) {
                if (prefManager.isLoggedIn()) {
                    String name = viewHolder.nameText.getText().toString();
                    String description = viewHolder.descriptionText.getText().toString();
                    Boolean purchasable = viewHolder.purchasableCheck.isChecked();
                    String priceText = viewHolder.priceText.getText().toString();
                    // An empty price field becomes 0, which validateList allows only when
                    // purchasable is unchecked; for example, an entry that is not purchasable with
                    // a blank price is sent with price 0.
                    long price = 0;
                    if (priceText.length() > 0) {
                        price = Long.parseLong(priceText);
                    }

                    // The form is copied into item before the request because getParams reads
                    // title, content, purchasable and price from item, not from the views.
                    item.title = name;
                    item.content = description;
                    item.purchasable = purchasable;
                    item.price = price;
                    prefManager.setOrigin(item);

                    updateListOnline(menuItem);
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

    private void updateListOnline(final MenuItem menuItem) {
        // Posts the edited fields; the response decides between uploading images, finishing at
        // once, or enabling the check item again.
        strReq = new StringRequest(Request.Method.POST, Utility.URL_PARTNER_UPDATE_PPOB,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_PARTNER_PPOB, Utility.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject responseObj = new JSONObject(response);

                            // Check for error node in json
                            if (!responseObj.getBoolean(Utility.TAG_ERROR)) {
                                // With error false, a non-null list object means the entry was
                                // saved and its images follow; a null list finishes the activity
                                // with RESULT_OK without uploading anything.
                                if (!responseObj.isNull(TAG_LIST)) {
                                    // Everything is good
                                    JSONObject listObj = responseObj.getJSONObject(TAG_LIST);

                                    // The uploads use the view_uid and title returned by the
                                    // server, not the values held in item.
                                    String view_uid = listObj.getString(TAG_VIEW_UID);
                                    String title = listObj.getString(TAG_TITLE);

                                    // Save the images
                                    item.uploadFlag = new boolean[5];
                                    uploadFailed = false;
                                    for (int i = 0; i < 5; i++) {
                                        if (item.imagesUri[i] != null) {
                                            item.uploadFlag[i] = true;

                                            saveListImageOnline(menuItem, view_uid, title, i);
                                        } else {
                                            item.uploadFlag[i] = false;
                                        }
                                    }

                                    // Runs before any upload response arrives: if an upload
                                    // started, the dialog is showing and the pending flags keep it
                                    // open; with no images the dialog is not showing, so the
                                    // activity finishes straight away.
                                    checkCloseDialog();
                                } else {
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            } else {
                                // Show server error
                                String errorMessage = responseObj.getString(Utility.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_PARTNER_PPOB, Utility.TAG_LOG_ERROR, errorMessage));
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();

                                menuItem.setEnabled(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            menuItem.setEnabled(true);
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network or HTTP failure only logs and enables the check item again;
                        // the form and item keep the edited values.
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_PARTNER_PPOB, Utility.TAG_LOG_ERROR, error.getMessage()));

                        menuItem.setEnabled(true);
                    }
                }) {

            /**
             * Passing the request parameters
             */
            @Override
            protected Map<String, String> getParams() {
                // Called when Volley builds the request body, so the values reflect item at that
                // moment.
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());

                params.put(TAG_COMPONENT_VIEW_UID, item.component_view_uid);
                params.put(TAG_VIEW_UID, item.view_uid);
                params.put(TAG_TITLE, item.title);
                params.put(TAG_CONTENT, item.content);
                // The boolean is sent as "1" or "0".
                params.put(TAG_PURCHASABLE, item.purchasable ? "1" : "0");

                params.put(TAG_PRICE, String.valueOf(item.price));

                // Change flags are sent only when set; the parent uid is added only when
                // change_parent is set and the uid is not null, otherwise the key is left out.
                if (item.change_menu) {
                    params.put(TAG_CHANGE_COMPONENT_VIEW_UID, "1");
                }

                if (item.change_parent) {
                    params.put(TAG_CHANGE_PARENT_VIEW_UID, "1");
                    if (item.parent_view_uid != null)
                        params.put(TAG_PARENT_VIEW_UID, item.parent_view_uid);
                }

                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_PARTNER_PPOB);
    }

    private void deleteList(final MenuItem menuItem) {
        // Get network status
        final boolean isInternetPresent = Utility.isOnline(getActivity());
        // Only the positive button sends the request; cancelling or failing these checks leaves
        // the delete item enabled, because only deleteListOnline disables it.
        if (isInternetPresent) {
            if (prefManager.isLoggedIn()) {
                // Ask for delete confirmation
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.my_list_delete_confirmation_title))
                        .setMessage(getString(R.string.my_list_delete_confirmation_message))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                deleteListOnline(menuItem);
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), null)
                        .create();

                // The shared show listener from Utility is attached before show so it runs when
                // the dialog appears.
                dialog.setOnShowListener(Utility.getDefaultOnShowListener(getContext(), dialog));

                dialog.show();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void deleteListOnline(final MenuItem menuItem) {
        // Stays disabled until a response arrives; each error path enables it again and success
        // finishes the activity.
        menuItem.setEnabled(false);

        strReq = new StringRequest(Request.Method.POST, Utility.URL_PARTNER_DELETE,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_DELETE_LIST, Utility.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject responseObj = new JSONObject(response);

                            // Check for error node in json
                            if (responseObj.getBoolean(Utility.TAG_ERROR)) {
                                // Show server error
                                String errorMessage = responseObj.getString(Utility.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_DELETE_LIST, Utility.TAG_LOG_ERROR, errorMessage));
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();

                                menuItem.setEnabled(true);
                            } else {
                                // Everything is good
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            menuItem.setEnabled(true);
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_DELETE_LIST, Utility.TAG_LOG_ERROR, error.getMessage()));

                        menuItem.setEnabled(true);
                    }
                }) {

            /**
             * Passing the request parameters
             */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());

                // The entry to delete is identified by component_view_uid and view_uid; no form
                // values are sent.
                params.put(TAG_COMPONENT_VIEW_UID, item.component_view_uid);
                params.put(TAG_VIEW_UID, item.view_uid);

                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_DELETE_LIST);
    }

    /**
     * Uploads the image in one slot; each outcome handled here clears that slot's flag and calls
     * checkCloseDialog, so the batch ends even when some uploads fail.
     */
    private void saveListImageOnline(final MenuItem menuItem, final String view_uid, final String name, final int position) {
        pDialog.setMessage(getResources().getString(R.string.upload_image));
        // showDialog leaves a visible dialog alone, so several uploads in one batch share a single
        // progress dialog.
        showDialog();

        strReq = new StringRequest(Request.Method.POST, Utility.URL_PARTNER_UPLOAD_IMAGE,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_PARTNER_IMAGE, Utility.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jObj = new JSONObject(response);

                            // Check for error node in json
                            if (jObj.getBoolean(Utility.TAG_ERROR)) {
                                // Show server error
                                String errorMessage = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_PARTNER_IMAGE, Utility.TAG_LOG_ERROR, errorMessage));
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();

                                // A server error marks the batch as failed but still falls through
                                // to clear the flag below, so the dialog closes once the others
                                // finish and the user stays on the form to try again.
                                uploadFailed = true;
                                menuItem.setEnabled(true);
                            }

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
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_PARTNER_IMAGE, Utility.TAG_LOG_ERROR, error.getMessage()));

                        menuItem.setEnabled(true);
                        uploadFailed = true;

                        item.uploadFlag[position] = false;
                        checkCloseDialog();
                    }
                }) {

            /**
             * Passing the request parameters
             */
            @Override
            protected Map<String, String> getParams() {
                Bitmap myBitmap = null;

                // The extension of the Uri's path, e.g. "jpg" for a file ending in .jpg, is sent
                // as image_type and also passed to getStringImage.
                String path = Uri.fromFile(new File(item.imagesUri[position].getPath())).toString();
                String image_type = MimeTypeMap.getFileExtensionFromUrl(path);

                try {
                    // The bitmap is read through the content resolver and scaled by
                    // Utility.resizeBitmap to the maximum width and height taken from integer
                    // resources; an IOException is only printed.
                    myBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), item.imagesUri[position]);
                    //Resize the image
                    myBitmap = Utility.resizeBitmap(myBitmap, getResources().getInteger(R.integer.my_list_image_max_width), getResources().getInteger(R.integer.my_list_image_max_height));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                String image = Utility.getStringImage(myBitmap, image_type);

                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_TITLE, name);
                params.put(TAG_VIEW_UID, view_uid);
                params.put(TAG_IMAGE, image);
                params.put(TAG_IMAGE_TYPE, image_type);
                // position tells the server which of the five slots the image belongs to.
                params.put(TAG_POSITION, String.valueOf(position));
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }
        };

        // The request is kept in imageReqs as well as queued; strReq is overwritten by each new
        // upload.
        imageReqs.add(strReq);
        AppController.getInstance().addToRequestQueue(strReq, TAG_SAVE_PARTNER_IMAGE);
    }

    /**
     * Checks every field without stopping at the first failure, so all error messages appear at
     * once; returns false if any check failed.
     */
    private Boolean validateList() {
        // Value of EditText validation flag
        Boolean valid = true;
        Boolean invalid = false;

        // Name
        // Set the error message
        String emptyError = getString(R.string.form_error_empty);
        String min_length_error = getString(R.string.form_error_min_length);

        String nameFieldText = getString(R.string.my_list_form_ppob_name);
        int minNameLength = getResources().getInteger(R.integer.my_list_form_name_min_length);
        // Empty and too-short names get different messages; e.g. if the minimum were 3, "ab" gets
        // the minimum-length message formatted with the field name and 3.
        if (viewHolder.nameText.length() == 0) {
            viewHolder.nameLayout.setError(String.format(emptyError, nameFieldText));
            valid = invalid;
        } else if (viewHolder.nameText.length() < minNameLength) {
            viewHolder.nameLayout.setError(String.format(min_length_error, nameFieldText, minNameLength));
            valid = invalid;
        }

        // Description
        String descriptionFieldText = getString(R.string.my_list_form_ppob_description);
        int minDescriptionLength = getResources().getInteger(R.integer.my_list_form_ppob_description_min_length);
        if (viewHolder.descriptionText.length() == 0) {
            viewHolder.descriptionLayout.setError(String.format(emptyError, descriptionFieldText));
            valid = invalid;
        } else if (viewHolder.descriptionText.length() < minDescriptionLength) {
            viewHolder.descriptionLayout.setError(String.format(min_length_error, descriptionFieldText, minDescriptionLength));
            valid = invalid;
        }

        // Price
        Boolean purchasable = viewHolder.purchasableCheck.isChecked();
        // Price is required only when purchasable is checked, and only its presence is checked
        // here.
        if (purchasable) {
            String priceFieldText = getString(R.string.my_list_form_ppob_price);
            if (viewHolder.priceText.length() == 0) {
                viewHolder.priceLayout.setError(String.format(emptyError, priceFieldText));
                valid = invalid;
            }
        }

        return valid;
    }

    @Override
    public void onStop() {
        // Cancels on stop only while no progress dialog is showing, so image uploads in progress
        // keep running; only the request held in strReq is cancelled.
        if (strReq != null && !pDialog.isShowing()) {
            strReq.cancel();
        }

        super.onStop();
    }

    /**
     * While the dialog shows, it closes only when no uploadFlag slot is still true, e.g. [false,
     * false, true, false, false] keeps it open until the slot 2 response arrives. It then finishes
     * with RESULT_OK unless an upload failed, in which case the form stays open. When the dialog
     * is not showing, as after an update with no images, it finishes at once.
     */
    private void checkCloseDialog() {
        if (pDialog.isShowing()) {
            boolean isOK = true;

            for (int i = 0; i < 5; i++) {
                if (item.uploadFlag[i]) {
                    isOK = false;
                }
            }

            if (isOK) {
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
        // Avoids calling show on a dialog that is already visible when several uploads start one
        // after another.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Together with onCreate, makes the next creation of this fragment fill the form from item
        // again.
        isFirst = true;
    }

    /**
     * Looks up the form's views once per inflated root view of fragment_my_list_ppob, so the
     * fragment reaches them through fields and not repeated lookups.
     */
    public static class ViewHolder {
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

        public ViewHolder(View itemView) {
            this.scrollView = itemView.findViewById(R.id.scroll_view);
            this.imagePager = itemView.findViewById(R.id.image_pager);
            this.imageErrorText = itemView.findViewById(R.id.image_error);
            this.nameText = itemView.findViewById(R.id.list_name);
            this.nameLayout = itemView.findViewById(R.id.list_name_layout);
            this.descriptionText = itemView.findViewById(R.id.list_description);
            this.descriptionLayout = itemView.findViewById(R.id.list_description_layout);
            this.purchasableCheck = itemView.findViewById(R.id.list_purchasable);
            this.priceText = itemView.findViewById(R.id.list_price);
            this.priceLayout = itemView.findViewById(R.id.list_price_layout);
        }
    }
}
