/*
 * Provides an edit screen for an existing service listing: it fills a form from the Item held by
 * the host activity, validates the form, posts the changes to a partner update endpoint, then
 * uploads each selected image in its own request, and can also delete the listing after a
 * confirmation. Data moves from item into the widgets in loadListData, back into item in
 * updateList, and out as form fields in the getParams overrides. The uploadFlag array,
 * uploadFailed and the progress dialog are shared state that checkCloseDialog reads after each
 * upload reply to decide when to finish the activity.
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
import android.widget.CompoundButton;
import android.widget.ListView;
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
import com.milalia.gondesselaludihati.adpt.mylist.WorkingHourAdapter;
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

public class MyListServiceUpdateFragment extends MyListFragment {
    private static final String TAG = MyListServiceUpdateFragment.class.getSimpleName();

    /**
     * Volley queue tags and log prefixes, one per kind of request this screen sends.
     */
    private static final String TAG_UPDATE_MY_LIST_SERVICE = "update_my_list_service";
    private static final String TAG_DELETE_LIST = "delete_list";
    private static final String TAG_SAVE_MY_LIST_IMAGE = "save_my_list_image";

    /**
     * Form field names sent in the POST bodies built by the getParams overrides.
     */
    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_TITLE = "title";
    private static final String TAG_CONTENT = "content";
    private static final String TAG_PURCHASABLE = "purchasable";
    private static final String TAG_PRICE = "price";
    private static final String TAG_WORKING_HOUR = "working_hour";
    private static final String TAG_BY_APPOINTMENT = "by_appointment";
    /**
     * Per-day parameter names, indexed 0 to 6 to match item.WorkingHours; index 0 maps to the
     * "day_1" / "day1_..." keys, so the two arrays must stay the same length and order.
     */
    private static final String[] TAG_DAYS = new String[]{"day_1", "day_2", "day_3", "day_4", "day_5", "day_6", "day_7"};
    private static final String[] TAG_START_HOURS = new String[]{"day1_start_hour", "day2_start_hour", "day3_start_hour", "day4_start_hour", "day5_start_hour", "day6_start_hour", "day7_start_hour"};
    private static final String[] TAG_START_MINUTES = new String[]{"day1_start_minute", "day2_start_minute", "day3_start_minute", "day4_start_minute", "day5_start_minute", "day6_start_minute", "day7_start_minute"};
    private static final String[] TAG_END_HOURS = new String[]{"day1_end_hour", "day2_end_hour", "day3_end_hour", "day4_end_hour", "day5_end_hour", "day6_end_hour", "day7_end_hour"};
    private static final String[] TAG_END_MINUTES = new String[]{"day1_end_minute", "day2_end_minute", "day3_end_minute", "day4_end_minute", "day5_end_minute", "day6_end_minute", "day7_end_minute"};
    private static final String TAG_CHANGE_COMPONENT_VIEW_UID = "change_component_view_uid";
    private static final String TAG_CHANGE_PARENT_VIEW_UID = "change_parent_view_uid";
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
    private static final String TAG_IMAGE = "image";
    private static final String TAG_IMAGE_TYPE = "image_type";
    private static final String TAG_POSITION = "position";
    private static final String TAG_LIST = "list";
    /**
     * Bundle key for the saved scroll offset, stored as a two-element {x, y} int array.
     */
    private static final String SCROLL_POSITION = "SCROLL_POSITION";

    private View rootView;
    private ViewHolder viewHolder;
    private PrefManager prefManager;
    private MyListImageAdapter myListImageAdapter;
    /**
     * Holds only the most recently created request; when several images upload at once, earlier
     * upload requests are no longer referenced here, so onStop can cancel at most this one.
     */
    private StringRequest strReq;
    private ProgressDialog pDialog;
    /**
     * Slot in item.imagesUri that the next crop result is written to; set from outside through
     * setImageIndex before the crop screen is started.
     */
    private int imageIndex;
    /**
     * Gates loadListData so the form is filled from item only on the first view creation of this
     * fragment instance; onCreate and onDestroy reset it to true.
     */
    private boolean isFirst = true;
    /**
     * Set to false before an upload batch starts and to true by any upload reply that fails, so
     * checkCloseDialog keeps the screen open when any image did not save.
     */
    private boolean uploadFailed;

    /**
     * Listing being edited; the same object the host activity returns, so edits written here are
     * visible to the activity and to the image adapter.
     */
    private Item item;

    public MyListServiceUpdateFragment() {
        // Needed so the fragment's onCreateOptionsMenu and onOptionsItemSelected are called at
        // all.
        setHasOptionsMenu(true);
    }

    public static MyListServiceUpdateFragment newInstance() {
        return new MyListServiceUpdateFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isFirst = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // init must run after viewHolder is built because it attaches listeners and adapters to
        // the held views.
        rootView = inflater.inflate(R.layout.fragment_my_list_service, container, false);

        viewHolder = new ViewHolder(rootView);
        rootView.setTag(viewHolder);

        init();

        // On a later view creation in the same instance, the form is not refilled from item, so
        // values the user typed are not overwritten.
        if (isFirst) {
            isFirst = false;

            loadListData();
        }

        return rootView;
    }

    @Override
    public void setImageIndex(int index) {
        this.imageIndex = index;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The preference picks between two menu resources with the same check and delete items;
        // this relies on init having already created prefManager.
        if (prefManager.getLayoutColorIcon()) {
            inflater.inflate(R.menu.check_del_black, menu);
        } else {
            inflater.inflate(R.menu.check_del, menu);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only crop results are handled; other request codes are passed to the superclass and
        // otherwise ignored.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                // Stores the cropped image URI in the slot chosen by setImageIndex, so a crop for
                // slot 3 replaces only imagesUri[3].
                item.imagesUri[imageIndex] = result.getUri();

                // Setting the same adapter again forces the pager to rebuild its pages and show
                // the new image.
                viewHolder.imagePager.setAdapter(myListImageAdapter);

                // The error text concerns the first image, so it is hidden only when slot 0 gets
                // an image.
                if (imageIndex == 0) {
                    viewHolder.imageErrorText.setVisibility(View.INVISIBLE);
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Log.e(Utility.TAG_CROP_IMAGE, error.getMessage());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The delete path only opens a confirmation dialog; both paths hide the keyboard first so
        // toasts and error hints are not covered.
        int id = menuItem.getItemId();

        if (id == R.id.check) {
            Utility.HideSoftKeyboard(getActivity());
            updateList(menuItem);
        } else if (id == R.id.delete) {
            Utility.HideSoftKeyboard(getActivity());
            deleteList(menuItem);
        }

        return super.onOptionsItemSelected(menuItem);
    }

    private void init() {
        // item stays unassigned when the host is some other activity; the rest of the class reads
        // item without a check.
        if (getActivity() instanceof MyListActivity) {
            item = ((MyListActivity) getActivity()).getItem();
        }

        prefManager = new PrefManager(getActivity());

        // The progress dialog cannot be cancelled by the user, so it stays up until
        // checkCloseDialog dismisses it.
        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);

        // strReq is usually null here, since no request has been created yet when the view is
        // first built.
        myListImageAdapter = new MyListImageAdapter(getContext(), item, this, strReq, prefManager);
        viewHolder.imagePager.setAdapter(myListImageAdapter);

        // Each watcher clears its field's error as soon as the text changes, so a message set by
        // validateList disappears once the user starts fixing the field.
        viewHolder.nameText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                viewHolder.nameLayout.setErrorEnabled(false);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        viewHolder.descriptionText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                viewHolder.descriptionLayout.setErrorEnabled(false);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        viewHolder.priceText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                viewHolder.priceLayout.setErrorEnabled(false);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        // Toggling the working-hour box shows or hides the per-day schedule list.
        viewHolder.workingHourButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setWorkingHourFrameStatus();
            }
        });

        setWorkingHourFrame();

        // Called once at setup so the list visibility matches the box's state before the user
        // touches it.
        setWorkingHourFrameStatus();
    }

    private void setWorkingHourFrame() {
        // The adapter gets item.WorkingHours directly, so edits made in the schedule rows change
        // item itself and are later read by validateList and getParams.
        WorkingHourAdapter workingHourAdapter = new WorkingHourAdapter(getActivity(), R.layout.frame_schedule_working_hour, item.WorkingHours);
        viewHolder.scheduleWorkingHourGroup.setAdapter(workingHourAdapter);
    }

    private void setWorkingHourFrameStatus() {
        // GONE rather than INVISIBLE so the hidden schedule takes no room in the scroll view.
        if (viewHolder.workingHourButton.isChecked()) {
            viewHolder.scheduleWorkingHourGroup.setVisibility(View.VISIBLE);
        } else {
            viewHolder.scheduleWorkingHourGroup.setVisibility(View.GONE);
        }
    }

    private void loadListData() {
        viewHolder.nameText.setText(item.title);
        viewHolder.descriptionText.setText(item.content);
        // Price is a number on item and is shown as its decimal text, so 0 shows as "0".
        viewHolder.priceText.setText(String.valueOf(item.price));
        viewHolder.purchasableCheck.setChecked(item.purchasable);
        viewHolder.workingHourButton.setChecked(item.working_hour);
        viewHolder.byAppoinmentButton.setChecked(item.by_appoinment);

        // Replaces the adapter built in init with a new one for the same item, which onResume then
        // reattaches.
        myListImageAdapter = new MyListImageAdapter(getContext(), item, this, strReq, prefManager);
        viewHolder.imagePager.setAdapter(myListImageAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reattaching the adapter on every resume makes the pager redraw, picking up any image
        // URIs changed while the screen was paused.
        viewHolder.imagePager.setAdapter(myListImageAdapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves both scroll offsets, for example {0, 840}, so the form can be returned to the same
        // place after recreation.
        outState.putIntArray(SCROLL_POSITION, new int[]{viewHolder.scrollView.getScrollX(), viewHolder.scrollView.getScrollY()});
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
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
        // Disabled at once to block double submits; each branch that does not send a request turns
        // it back on, and the request callbacks do so on failure.
        menuItem.setEnabled(false);

        if (validateList()) {
            if (Utility.isOnline(getActivity())) {
                if (prefManager.isLoggedIn()) {
                    // The form is copied into item only after validation, network and login checks
                    // all pass, so a rejected attempt leaves item unchanged.
                    String priceString = viewHolder.priceText.getText().toString();

                    item.title = viewHolder.nameText.getText().toString();
                    item.content = viewHolder.descriptionText.getText().toString();
                    item.purchasable = viewHolder.purchasableCheck.isChecked();
                    // An empty price becomes 0, which validateList allows only when the
                    // purchasable box is unchecked; "15000" becomes 15000.
                    item.price = priceString.length() > 0 ? Long.parseLong(priceString) : 0;

                    item.working_hour = viewHolder.workingHourButton.isChecked();
                    item.by_appoinment = viewHolder.byAppoinmentButton.isChecked();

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
        // On success with a returned list, the image uploads start; with no list in the reply the
        // activity finishes at once with RESULT_OK.
        strReq = new StringRequest(Request.Method.POST, Utility.URL_PARTNER_UPDATE_SERVICE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_SERVICE, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);

                    if (!jObj.getBoolean(Utility.TAG_ERROR)) {
                        if (!jObj.isNull(TAG_LIST)) {
                            JSONObject listObj = jObj.getJSONObject(TAG_LIST);

                            // The view_uid and title from the reply, not the values on item, are
                            // passed to each image upload.
                            String view_uid = listObj.getString(TAG_VIEW_UID);
                            String title = listObj.getString(TAG_TITLE);

                            // Each slot that holds a URI is marked pending and gets its own upload
                            // request; for images in slots 0 and 2 the flags start as {true,
                            // false, true, false, false}. This loop reads five slots of imagesUri.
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

                            // When at least one upload was started, showDialog has made the dialog
                            // visible, so this call waits for pending flags; when none were
                            // started, the dialog is not showing and the activity finishes right
                            // away.
                            checkCloseDialog();
                        } else {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_SERVICE, Utility.TAG_LOG_ERROR, errorMsg));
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
                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_SERVICE, Utility.TAG_LOG_ERROR, error.getMessage()));
                menuItem.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                // Every request sends the user token, language and app id alongside its own
                // fields.
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_COMPONENT_VIEW_UID, item.component_view_uid);
                params.put(TAG_VIEW_UID, item.view_uid);

                params.put(TAG_TITLE, item.title);
                params.put(TAG_CONTENT, item.content);

                // Booleans are sent as "1" or "0".
                params.put(TAG_PURCHASABLE, item.purchasable ? "1" : "0");
                params.put(TAG_PRICE, String.valueOf(item.price));

                params.put(TAG_WORKING_HOUR, item.working_hour ? "1" : "0");
                params.put(TAG_BY_APPOINTMENT, item.by_appoinment ? "1" : "0");

                // Adds five fields per day for all seven days, 35 entries in total, whether or not
                // the day is checked.
                for (int i = 0; i < 7; i++) {
                    params.put(TAG_DAYS[i], item.WorkingHours[i].dayCheck ? "1" : "0");
                    params.put(TAG_START_HOURS[i], String.valueOf(item.WorkingHours[i].startTimeHour));
                    params.put(TAG_START_MINUTES[i], String.valueOf(item.WorkingHours[i].startTimeMinute));
                    params.put(TAG_END_HOURS[i], String.valueOf(item.WorkingHours[i].endTimeHour));
                    params.put(TAG_END_MINUTES[i], String.valueOf(item.WorkingHours[i].endTimeMinute));
                }

                // The change flags are sent only when set; when they are false the keys are left
                // out of the request entirely, not sent as "0".
                if (item.change_menu) {
                    params.put(TAG_CHANGE_COMPONENT_VIEW_UID, "1");
                }

                if (item.change_parent) {
                    params.put(TAG_CHANGE_PARENT_VIEW_UID, "1");
                    // parent_view_uid is added only when a parent change is flagged and the value
                    // is non-null.
                    if (item.parent_view_uid != null)
                        params.put(TAG_PARENT_VIEW_UID, item.parent_view_uid);
                }

                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_MY_LIST_SERVICE);
    }

    private void deleteList(final MenuItem menuItem) {
        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                // Nothing is sent and the menu item stays enabled until the user confirms; cancel
                // just closes the dialog.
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
        // Disabled only once the user has confirmed, and turned back on by any failure path below.
        menuItem.setEnabled(false);

        strReq = new StringRequest(Request.Method.POST, Utility.URL_PARTNER_DELETE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_DELETE_LIST, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);

                    // On success the host activity gets RESULT_OK and closes, the same result the
                    // update path returns.
                    if (!jObj.getBoolean(Utility.TAG_ERROR)) {
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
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

        AppController.getInstance().addToRequestQueue(strReq, TAG_DELETE_LIST);
    }

    private void saveListImageOnline(final MenuItem menuItem, final String view_uid, final String title, final int position) {
        // Every upload in a batch calls this; showDialog shows the dialog only once, and the
        // message text is simply set again.
        pDialog.setMessage(getResources().getString(R.string.upload_image));
        showDialog();

        strReq = new StringRequest(Request.Method.POST, Utility.URL_PARTNER_UPLOAD_IMAGE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);

                    // A server-side error marks the batch as failed but, like success, still
                    // clears this slot's flag so the batch can complete.
                    if (jObj.getBoolean(Utility.TAG_ERROR)) {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        uploadFailed = true;
                        menuItem.setEnabled(true);
                    }

                    // Clearing the flag before checkCloseDialog is what lets the last reply of a
                    // batch close the dialog.
                    item.uploadFlag[position] = false;
                    checkCloseDialog();
                } catch (JSONException e) {
                    e.printStackTrace();
                    menuItem.setEnabled(true);
                    // A reply that is not valid JSON and a network error are both treated as a
                    // failed upload for this slot.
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
            @Override
            protected Map<String, String> getParams() {
                // The file extension is taken from the URI's path and sent both as the image type
                // and to the image encoder.
                String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(item.imagesUri[position].getPath())).toString());

                // On IOException the bitmap stays null and is passed to Utility.getStringImage as
                // is.
                Bitmap image = null;
                try {
                    image = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), item.imagesUri[position]);
                    // The bitmap is resized to the maximum width and height held in integer
                    // resources before encoding.
                    image = Utility.resizeBitmap(image, getResources().getInteger(R.integer.my_list_image_max_width), getResources().getInteger(R.integer.my_list_image_max_height));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_TITLE, title);
                params.put(TAG_VIEW_UID, view_uid);
                params.put(TAG_IMAGE, Utility.getStringImage(image, extension));
                params.put(TAG_IMAGE_TYPE, extension);
                // position is the slot index 0 to 4, telling the server which image this is.
                params.put(TAG_POSITION, String.valueOf(position));
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }
        };

        // imageReqs is a collection inherited from the parent fragment; each upload request is
        // added to it as well as to the queue.
        imageReqs.add(strReq);
        AppController.getInstance().addToRequestQueue(strReq, TAG_SAVE_MY_LIST_IMAGE);
    }

    private Boolean validateList() {
        // Every field is checked in turn, so all text-field errors are shown together rather than
        // one at a time.
        String emptyError = getString(R.string.form_error_empty);
        String minLengthError = getString(R.string.form_error_min_length);

        Boolean valid = true;

        String labelName = getString(R.string.my_list_form_product_name);
        int minName = getResources().getInteger(R.integer.my_list_form_name_min_length);
        // An empty name gets the empty-field message; a non-empty name shorter than the resource
        // minimum gets the min-length message with that minimum filled in.
        if (viewHolder.nameText.length() == 0) {
            viewHolder.nameLayout.setError(String.format(emptyError, labelName));
            valid = false;
        } else if (viewHolder.nameText.length() < minName) {
            viewHolder.nameLayout.setError(String.format(minLengthError, labelName, minName));
            valid = false;
        }

        String labelDescription = getString(R.string.my_list_form_product_description);
        int minDescription = getResources().getInteger(R.integer.my_list_form_product_description_min_length);
        if (viewHolder.descriptionText.length() == 0) {
            viewHolder.descriptionLayout.setError(String.format(emptyError, labelDescription));
            valid = false;
        } else if (viewHolder.descriptionText.length() < minDescription) {
            viewHolder.descriptionLayout.setError(String.format(minLengthError, labelDescription, minDescription));
            valid = false;
        }

        // Price is required only when the listing is purchasable.
        if (viewHolder.purchasableCheck.isChecked()) {
            String labelPrice = getString(R.string.my_list_form_product_price);
            if (viewHolder.priceText.length() == 0) {
                viewHolder.priceLayout.setError(String.format(emptyError, labelPrice));
                valid = false;
            }
        }

        String startTimeLabel = getString(R.string.my_list_form_schedule_working_hour_start_time);
        String endTimeLabel = getString(R.string.my_list_form_schedule_working_hour_end_time);

        // Schedule checks run only after all form fields pass, and the valid guard in each
        // condition stops at the first bad value, so at most one toast is shown.
        if (valid) {
            for (int i = 0; i < 7; i++) {
                // Day names come from a string array resource indexed like WorkingHours, with
                // entry i naming day i.
                String day = getResources().getStringArray(R.array.working_hour_days)[i];

                // -1 marks an unset time; a checked day whose start hour is -1 or above 24 fails,
                // for example day index 2 with startTimeHour -1 shows the start-time message for
                // that day's name.
                if (item.WorkingHours[i].dayCheck && valid && (item.WorkingHours[i].startTimeHour == -1 || item.WorkingHours[i].startTimeHour > 24)) {
                    Toast.makeText(getActivity(), String.format(getString(R.string.my_list_service_time_error), startTimeLabel, day), Toast.LENGTH_SHORT).show();
                    valid = false;
                }

                // Minutes use the same rule with an upper bound of 60: -1 or anything above 60
                // fails.
                if (item.WorkingHours[i].dayCheck && valid && (item.WorkingHours[i].startTimeMinute == -1 || item.WorkingHours[i].startTimeMinute > 60)) {
                    Toast.makeText(getActivity(), String.format(getString(R.string.my_list_service_time_error), startTimeLabel, day), Toast.LENGTH_SHORT).show();
                    valid = false;
                }

                if (item.WorkingHours[i].dayCheck && valid && (item.WorkingHours[i].endTimeHour == -1 || item.WorkingHours[i].endTimeHour > 24)) {
                    Toast.makeText(getActivity(), String.format(getString(R.string.my_list_service_time_error), endTimeLabel, day), Toast.LENGTH_SHORT).show();
                    valid = false;
                }

                if (item.WorkingHours[i].dayCheck && valid && (item.WorkingHours[i].endTimeMinute == -1 || item.WorkingHours[i].endTimeMinute > 60)) {
                    Toast.makeText(getActivity(), String.format(getString(R.string.my_list_service_time_error), endTimeLabel, day), Toast.LENGTH_SHORT).show();
                    valid = false;
                }
            }
        }

        return valid;
    }

    @Override
    public void onStop() {
        // While the progress dialog is showing, uploads are in flight and are left running;
        // otherwise the last created request is cancelled.
        if (strReq != null && !pDialog.isShowing()) {
            strReq.cancel();
        }

        super.onStop();
    }

    private void checkCloseDialog() {
        // A showing dialog means an upload batch is in progress; the screen closes only when no
        // uploadFlag entry is still true.
        if (pDialog.isShowing()) {
            boolean completed = true;
            for (int i = 0; i < 5; i++) {
                if (item.uploadFlag[i]) {
                    completed = false;
                }
            }

            // After the last reply the dialog is always dismissed, but the activity finishes only
            // if no upload failed; after a failure the screen stays open with the menu item
            // enabled for another try.
            if (completed) {
                pDialog.dismiss();

                if (!uploadFailed) {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            }
        } else {
            // Reached when no uploads were started, so there is nothing to wait for and the update
            // alone counts as success.
            pDialog.dismiss();

            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    private void showDialog() {
        // Guards against showing the dialog again when several uploads start in one batch.
        if (!pDialog.isShowing()) {
            pDialog.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        isFirst = true;
    }

    /**
     * Caches the form's views, looked up once per inflated layout and stored as the root view's
     * tag.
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
        public final CheckBox workingHourButton;
        public final CheckBox byAppoinmentButton;
        /**
         * ListView that holds one row per weekday from WorkingHourAdapter.
         */
        public final ListView scheduleWorkingHourGroup;

        public ViewHolder(View v) {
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

            workingHourButton = v.findViewById(R.id.list_service_schedule_working_hour);
            byAppoinmentButton = v.findViewById(R.id.list_service_schedule_by_appointment);
            scheduleWorkingHourGroup = v.findViewById(R.id.list_service_schedule_working_hour_group);
        }
    }
}
