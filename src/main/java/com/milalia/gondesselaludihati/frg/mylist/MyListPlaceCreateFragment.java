/*
 * Builds the form for creating a place entry: name, description, images, an optional origin with
 * address, coordinates and a weekly schedule, a display style and a hide-image flag. The form's
 * values collect in the Item taken from the hosting MyListActivity. The check menu action
 * validates the form, copies the widget values into the Item and posts it to the create-place
 * endpoint. If the reply returns the created list, each chosen image is posted separately, a
 * per-slot uploadFlag array tracks pending uploads, and checkCloseDialog finishes the activity
 * with RESULT_OK once none remain. The origin checkbox shows or hides the origin and schedule
 * widgets, and the scroll position survives state restore.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.main.PlacePickerAct;
import com.milalia.gondesselaludihati.act.mylist.MyListActivity;
import com.milalia.gondesselaludihati.adpt.mylist.MyListImageAdapter;
import com.milalia.gondesselaludihati.adpt.mylist.WorkingHourAdapter;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Item;
import com.milalia.gondesselaludihati.model.WorkingHour;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyListPlaceCreateFragment extends MyListFragment {
    private static final String TAG = MyListPlaceCreateFragment.class.getSimpleName();

    /**
     * Bundle key for a two-element int array holding the scroll view's x and y offsets.
     */
    private static final String SCROLL_POSITION = "SCROLL_POSITION";

    /**
     * Keys for POST parameters and for fields of the server's JSON reply.
     */
    private static final String TAG_VIEW_UID = "view_uid", TAG_LIST = "list";
    private static final String TAG_POSITION = "position", TAG_IMAGE = "image", TAG_IMAGE_TYPE = "image_type";
    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid", TAG_PARENT_VIEW_UID = "parent_view_uid";
    private static final String TAG_TITLE = "title", TAG_CONTENT = "content";
    /**
     * Per-day parameter names, indexed 0 to 6 in step with item.WorkingHours and the
     * R.array.working_hour_days labels used in validation.
     */
    private static final String[] TAG_DAYS = {"day_1", "day_2", "day_3", "day_4", "day_5", "day_6", "day_7"};
    private static final String[] TAG_START_HOURS = {
            "day1_start_hour", "day2_start_hour", "day3_start_hour", "day4_start_hour",
            "day5_start_hour", "day6_start_hour", "day7_start_hour"
    };
    private static final String[] TAG_START_MINUTES = {
            "day1_start_minute", "day2_start_minute", "day3_start_minute", "day4_start_minute",
            "day5_start_minute", "day6_start_minute", "day7_start_minute"
    };
    private static final String[] TAG_END_HOURS = {
            "day1_end_hour", "day2_end_hour", "day3_end_hour", "day4_end_hour",
            "day5_end_hour", "day6_end_hour", "day7_end_hour"
    };
    private static final String[] TAG_END_MINUTES = {
            "day1_end_minute", "day2_end_minute", "day3_end_minute", "day4_end_minute",
            "day5_end_minute", "day6_end_minute", "day7_end_minute"
    };
    private static final String TAG_WORKING_HOUR = "working_hour", TAG_BY_APPOINTMENT = "by_appointment";
    private static final String TAG_ORIGIN_ADDRESS = "origin_address", TAG_ORIGIN_LAT = "origin_lat", TAG_ORIGIN_LNG = "origin_lng";
    private static final String TAG_HIDE_IMAGE_FLAG = "hide_image_flag", TAG_SET_ORIGIN_FLAG = "set_origin_flag";
    private static final String TAG_PURCHASABLE = "purchasable";
    private static final String TAG_PRICE = "price";
    private static final String TAG_STYLE = "style";

    /**
     * Each value serves both as the log prefix and as the Volley request-queue tag for its
     * request.
     */
    private static final String TAG_CREATE_MY_LIST_PLACE = "create_my_list_place", TAG_SAVE_MY_LIST_IMAGE = "save_my_list_image";

    private ViewHolder viewHolder;
    /**
     * Shared with the hosting activity and only assigned when that activity is a MyListActivity;
     * the rest of the fragment treats it as non-null.
     */
    private Item item;
    private MyListImageAdapter myListImageAdapter;
    private PrefManager prefManager;

    private ProgressDialog pDialog;
    /**
     * Holds the most recently created request. Each image upload overwrites it, so onDestroy
     * reaches only the last one. init passes its current value to the image adapter.
     */
    private StringRequest strReq;
    /**
     * Image slot that receives the next crop result in onActivityResult; set through
     * setImageIndex.
     */
    private int imageIndex;

    /**
     * True until the first view is built for this instance. It stops later view recreations from
     * wiping the schedule the user entered. onCreate and onDestroy set it back to true.
     */
    private boolean isFirst = true;

    private View rootView;

    /**
     * Enabling the options menu is what makes the check action, and so saving, available.
     */
    public MyListPlaceCreateFragment() {
        setHasOptionsMenu(true);
    }

    public static MyListPlaceCreateFragment newInstance() {
        return new MyListPlaceCreateFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isFirst = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_list_place, container, false);
        viewHolder = new ViewHolder(rootView);
        rootView.setTag(viewHolder);

        if (getActivity() instanceof MyListActivity) {
            item = ((MyListActivity) getActivity()).getItem();
        }

        // Only the first view build fills the seven schedule slots with fresh WorkingHour objects.
        // A view rebuilt later, for example from the back stack, keeps the existing entries. The
        // Item's WorkingHours array needs at least seven slots.
        if (isFirst) {
            isFirst = false;

            for (int i = 0; i < 7; i++) {
                item.WorkingHours[i] = new WorkingHour();
            }
        }

        // init must run before loadList, because loadList attaches the adapter that init creates.
        init();
        loadList();

        return rootView;
    }

    /**
     * Records the slot a crop result should fill; the value is read later when that result
     * arrives.
     */
    @Override
    public void setImageIndex(int index) {
        this.imageIndex = index;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // prefManager is assigned in init, so this relies on onCreateView having run first. The
        // preference picks the black or the default check-icon menu.
        if (prefManager.getLayoutColorIcon()) {
            inflater.inflate(R.menu.chk_black, menu);
        } else {
            inflater.inflate(R.menu.chk, menu);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful crop stores the cropped Uri in the slot chosen earlier. An error is only
        // logged. Other result codes, such as a cancel, leave the slot unchanged.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                item.imagesUri[imageIndex] = result.getUri();
                // Setting the adapter again makes the ViewPager rebuild its pages, so the new
                // image appears.
                viewHolder.imagePager.setAdapter(myListImageAdapter);
                // validateList requires only slot 0, so only filling that slot clears the
                // missing-image message.
                if (imageIndex == 0) {
                    viewHolder.imageErrorText.setVisibility(View.INVISIBLE);
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception exception = result.getError();
                Log.e(Utility.TAG_CROP_IMAGE, exception.getMessage());
            }
        } else if (requestCode == Utility.REQUEST_MY_LIST_PLACE_SELECT_ORIGIN) {
            // Coordinates fall back to 0.0 when the extras are absent. The address shows in the
            // text field when onResume calls loadList.
            if (resultCode == Activity.RESULT_OK) {
                item.origin_lat = data.getDoubleExtra(Utility.TAG_PLACE_LAT, 0.0);
                item.origin_lng = data.getDoubleExtra(Utility.TAG_PLACE_LNG, 0.0);
                item.origin_address = data.getStringExtra(Utility.TAG_PLACE_NAME);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.check) {
            Utility.HideSoftKeyboard(getActivity());
            // saveList disables the menu item first, so repeated taps cannot start a second save
            // while one is in progress.
            saveList(menuItem);
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Builds helpers that need the Activity and wires every listener. It runs on each
     * onCreateView, so a rebuilt view gets new listeners and adapters over the same Item.
     */
    private void init() {
        prefManager = new PrefManager(getActivity());

        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);

        // The image adapter works on the shared Item, so images it places in item.imagesUri are
        // the ones later validated and uploaded.
        myListImageAdapter = new MyListImageAdapter(getContext(), item, this, strReq, prefManager);
        viewHolder.imagePager.setAdapter(myListImageAdapter);

        // Each edit clears the error that validateList may have set, so the message disappears as
        // soon as the user types.
        viewHolder.nameText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                viewHolder.nameLayout.setErrorEnabled(false);
            }
        });
        viewHolder.descriptionText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                viewHolder.descriptionLayout.setErrorEnabled(false);
            }
        });
        viewHolder.originButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), PlacePickerAct.class);
                startActivityForResult(intent, Utility.REQUEST_MY_LIST_PLACE_SELECT_ORIGIN);
            }
        });

        // Labels follow the enum's declared order, so the spinner position equals the enum
        // ordinal; saveList sends that position as item.style.
        if (getContext() != null) {
            String[] componentListStyleSpinner = new String[Utility.MyComponentListStyleEnum.values().length];
            for (int i = 0; i < Utility.MyComponentListStyleEnum.values().length; i++) {
                componentListStyleSpinner[i] = getString(Utility.MyComponentListStyleEnum.values()[i].getTitleId());
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item_my_component_list_style, componentListStyleSpinner);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_my_component_list_style);
            viewHolder.styleSpinner.setAdapter(adapter);
        }

        viewHolder.originFlagCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setOriginStatus();
            }
        });

        // Applies the initial checkbox state right away so hidden widgets start hidden, not only
        // after the first toggle.
        setOriginStatus();

        // The schedule list is backed by the same WorkingHours array that validateList checks and
        // saveListOnline sends.
        viewHolder.scheduleWorkingHourGroup.setAdapter(new WorkingHourAdapter(getActivity(), R.layout.frame_schedule_working_hour, item.WorkingHours));

        // Children can only be added once the place exists
        viewHolder.addListFab.setVisibility(View.GONE);
        viewHolder.listFrame.setVisibility(View.GONE);
        viewHolder.reloadButton.setVisibility(View.GONE);
        viewHolder.loadingLayout.setVisibility(View.GONE);

        // Applies the app's text colour to the origin button.
        Utility.changeTextColor(getContext(), viewHolder.originButton);
    }

    /**
     * Makes the origin field, its button and the schedule list visible and enabled only while the
     * origin checkbox is ticked, and clears any old origin error.
     */
    private void setOriginStatus() {
        boolean originFlag = viewHolder.originFlagCheck.isChecked();
        int visibility = originFlag ? View.VISIBLE : View.GONE;

        viewHolder.originText.setVisibility(visibility);
        viewHolder.originButton.setVisibility(visibility);
        viewHolder.originLayout.setVisibility(visibility);
        viewHolder.scheduleWorkingHourGroup.setVisibility(visibility);
        viewHolder.scheduleWorkingHourLabel.setVisibility(visibility);

        viewHolder.originText.setEnabled(originFlag);
        viewHolder.originButton.setEnabled(originFlag);
        viewHolder.originLayout.setErrorEnabled(false);
        viewHolder.scheduleWorkingHourGroup.setEnabled(originFlag);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs again on every resume, so an address picked in PlacePickerAct appears once the
        // fragment returns.
        loadList();
    }

    /**
     * Reattaches the image adapter and shows the stored origin address; a null address leaves the
     * field empty.
     */
    private void loadList() {
        viewHolder.imagePager.setAdapter(myListImageAdapter);
        viewHolder.originText.setText(item.origin_address);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the scroll offset is stored here; field contents rely on the views' own saved state
        // and on the shared Item.
        outState.putIntArray(SCROLL_POSITION, new int[]{viewHolder.scrollView.getScrollX(), viewHolder.scrollView.getScrollY()});
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            final int[] scrollPosition = savedInstanceState.getIntArray(SCROLL_POSITION);
            if (scrollPosition != null) {
                // Posting defers the scroll until the view has been laid out; scrolling earlier
                // would have no content height to move within.
                viewHolder.scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        viewHolder.scrollView.scrollTo(scrollPosition[0], scrollPosition[1]);
                    }
                });
            }
        }
    }

    /**
     * Runs three checks in order: form validity, network, then login. Each failure turns the menu
     * item back on. On success the item stays disabled until a response handler re-enables it or
     * the activity finishes.
     */
    private void saveList(final MenuItem menuItem) {
        menuItem.setEnabled(false);

        if (validateList()) {
            if (Utility.isOnline(getActivity())) {
                if (prefManager.isLoggedIn()) {
                    // Widget values are copied into the Item only now, after validation passes,
                    // because getParams reads them from the Item.
                    item.title = viewHolder.nameText.getText().toString();
                    item.content = viewHolder.descriptionText.getText().toString();
                    item.hide_image_flag = viewHolder.hideImageFlagCheck.isChecked();
                    item.set_origin_flag = viewHolder.originFlagCheck.isChecked();
                    item.style = viewHolder.styleSpinner.getSelectedItemPosition();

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

    private void saveListOnline(final MenuItem menuItem) {
        // Posts the place. A reply without error and with a list object leads to image uploads
        // under the returned uid and title. A reply without a list finishes the activity at once.
        // An error reply, a parse failure or a network error re-enables the menu item.
        strReq = new StringRequest(Request.Method.POST, Utility.URL_PARTNER_CREATE_PLACE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_PLACE, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);

                    if (!jObj.getBoolean(Utility.TAG_ERROR)) {
                        if (!jObj.isNull(TAG_LIST)) {
                            JSONObject listObj = jObj.getJSONObject(TAG_LIST);

                            String listUid = listObj.getString(TAG_VIEW_UID);
                            String listTitle = listObj.getString(TAG_TITLE);

                            // Marks each of the five slots that has an image as pending and starts
                            // its upload. Example: images in slots 0 and 2 give flags {true,
                            // false, true, false, false} and two requests.
                            item.uploadFlag = new boolean[5];
                            for (int i = 0; i < 5; i++) {
                                if (item.imagesUri[i] != null) {
                                    item.uploadFlag[i] = true;
                                    saveListImageOnline(menuItem, listUid, listTitle, i);
                                } else {
                                    item.uploadFlag[i] = false;
                                }
                            }

                            // If any upload started, the dialog is showing and this waits for
                            // pending flags. If no slot had an image, the dialog never appeared
                            // and the activity finishes now.
                            checkCloseDialog();
                        } else {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_PLACE, Utility.TAG_LOG_ERROR, errorMsg));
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
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_PLACE, Utility.TAG_LOG_ERROR, error.getMessage()));
                menuItem.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());

                params.put(TAG_COMPONENT_VIEW_UID, item.component_view_uid);
                params.put(TAG_TITLE, item.title);
                params.put(TAG_CONTENT, item.content);
                params.put(TAG_PURCHASABLE, item.purchasable ? "1" : "0");
                params.put(TAG_PRICE, String.valueOf(item.price));
                params.put(TAG_WORKING_HOUR, item.working_hour ? "1" : "0");
                params.put(TAG_BY_APPOINTMENT, item.by_appoinment ? "1" : "0");
                params.put(TAG_HIDE_IMAGE_FLAG, item.hide_image_flag ? "1" : "0");
                params.put(TAG_SET_ORIGIN_FLAG, item.set_origin_flag ? "1" : "0");
                // Origin coordinates and all 35 per-day schedule fields are sent only when the
                // origin flag is set.
                if (item.set_origin_flag) {
                    params.put(TAG_ORIGIN_ADDRESS, item.origin_address);
                    params.put(TAG_ORIGIN_LAT, String.valueOf(item.origin_lat));
                    params.put(TAG_ORIGIN_LNG, String.valueOf(item.origin_lng));

                    for (int i = 0; i < 7; i++) {
                        params.put(TAG_DAYS[i], item.WorkingHours[i].dayCheck ? "1" : "0");
                        params.put(TAG_START_HOURS[i], String.valueOf(item.WorkingHours[i].startTimeHour));
                        params.put(TAG_START_MINUTES[i], String.valueOf(item.WorkingHours[i].startTimeMinute));
                        params.put(TAG_END_HOURS[i], String.valueOf(item.WorkingHours[i].endTimeHour));
                        params.put(TAG_END_MINUTES[i], String.valueOf(item.WorkingHours[i].endTimeMinute));
                    }
                }
                params.put(TAG_STYLE, String.valueOf(item.style));

                // The parent uid is optional and omitted when null.
                if (item.parent_view_uid != null) {
                    params.put(TAG_PARENT_VIEW_UID, item.parent_view_uid);
                }
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_CREATE_MY_LIST_PLACE);
    }

    /**
     * Uploads one image slot, showing the progress dialog first. On every outcome (success, error
     * reply, parse failure or network error) the slot's flag is cleared and checkCloseDialog runs,
     * so the last upload to finish closes the activity. Every failure also re-enables the menu
     * item.
     */
    private void saveListImageOnline(final MenuItem menuItem, final String viewUid, final String listTitle, final int position) {
        pDialog.setMessage(getResources().getString(R.string.upload_image));
        showDialog();

        strReq = new StringRequest(Request.Method.POST, Utility.URL_PARTNER_UPLOAD_IMAGE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);

                    // An error reply is logged, but the slot is still cleared below, so a failed
                    // upload does not keep the activity open.
                    if (jObj.getBoolean(Utility.TAG_ERROR)) {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, Utility.TAG_LOG_ERROR, errorMsg));
                        menuItem.setEnabled(true);
                    }

                    item.uploadFlag[position] = false;
                    checkCloseDialog();
                } catch (JSONException e) {
                    e.printStackTrace();
                    menuItem.setEnabled(true);
                    item.uploadFlag[position] = false;
                    checkCloseDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, Utility.TAG_LOG_ERROR, error.getMessage()));
                menuItem.setEnabled(true);
                item.uploadFlag[position] = false;
                checkCloseDialog();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The extension comes from the file path of the cropped Uri and is sent both to
                // encode the image and as its type.
                String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(item.imagesUri[position].getPath())).toString());
                Bitmap bitmap = null;
                try {
                    // Volley calls getParams when it builds the request body, so the bitmap is
                    // loaded and resized only then. If loading throws IOException, bitmap stays
                    // null.
                    bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), item.imagesUri[position]);
                    bitmap = Utility.resizeBitmap(bitmap, getResources().getInteger(R.integer.my_list_image_max_width), getResources().getInteger(R.integer.my_list_image_max_height));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_TITLE, listTitle);
                params.put(TAG_VIEW_UID, viewUid);
                params.put(TAG_IMAGE, Utility.getStringImage(bitmap, extension));
                params.put(TAG_IMAGE_TYPE, extension);
                params.put(TAG_POSITION, String.valueOf(position));
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }
        };

        // The request is kept in the inherited imageReqs list as well as queued.
        imageReqs.add(strReq);
        AppController.getInstance().addToRequestQueue(strReq, TAG_SAVE_MY_LIST_IMAGE);
    }

    /**
     * Checks name, description and the first image, setting every failing field's error so they
     * all show together. Schedule values are checked only if those pass. A ticked origin with no
     * address returns false whatever else passed.
     */
    private Boolean validateList() {
        String formError = getString(R.string.form_error_empty);
        String textLength = getString(R.string.form_error_min_length);
        Boolean isValid = true;

        String formName = getString(R.string.my_list_form_product_name);
        int minName = getResources().getInteger(R.integer.my_list_form_name_min_length);
        // Example: with a minimum length of 3, empty text shows the empty-field message, and "ab"
        // shows the minimum-length message with 3 filled in.
        if (viewHolder.nameText.length() == 0) {
            viewHolder.nameLayout.setError(String.format(formError, formName));
            isValid = false;
        } else if (viewHolder.nameText.length() < minName) {
            viewHolder.nameLayout.setError(String.format(textLength, formName, minName));
            isValid = false;
        }

        String formDescription = getString(R.string.my_list_form_product_description);
        int minDescription = getResources().getInteger(R.integer.my_list_form_product_description_min_length);
        if (viewHolder.descriptionText.length() == 0) {
            viewHolder.descriptionLayout.setError(String.format(formError, formDescription));
            isValid = false;
        } else if (viewHolder.descriptionText.length() < minDescription) {
            viewHolder.descriptionLayout.setError(String.format(textLength, formDescription, minDescription));
            isValid = false;
        }

        if (item.imagesUri[0] == null) {
            viewHolder.imageErrorText.setVisibility(View.VISIBLE);
            viewHolder.imageErrorText.setText(String.format(formError, getString(R.string.my_list_form_image)));
            isValid = false;
        }

        if (viewHolder.originFlagCheck.isChecked()) {
            String timeFrom = getString(R.string.my_list_form_schedule_working_hour_start_time);
            String timeTo = getString(R.string.my_list_form_schedule_working_hour_end_time);
            String formTime = getString(R.string.my_list_place_time_error);

            // Each condition includes isValid, so after the first bad value no further checks
            // match and exactly one toast appears. Only days with dayCheck set are checked.
            if (isValid) {
                for (int i = 0; i < 7; i++) {
                    String day = getResources().getStringArray(R.array.working_hour_days)[i];

                    // -1 marks an unset time. Hours pass from 0 to 24 and minutes from 0 to 60 as
                    // written. Example: a start hour of 25 fails; 24 passes.
                    if (item.WorkingHours[i].dayCheck && isValid &&
                            (item.WorkingHours[i].startTimeHour == -1 || item.WorkingHours[i].startTimeHour > 24)) {
                        Toast.makeText(getActivity(), String.format(formTime, timeFrom, day), Toast.LENGTH_SHORT).show();
                        isValid = false;
                    }
                    if (item.WorkingHours[i].dayCheck && isValid &&
                            (item.WorkingHours[i].startTimeMinute == -1 || item.WorkingHours[i].startTimeMinute > 60)) {
                        Toast.makeText(getActivity(), String.format(formTime, timeFrom, day), Toast.LENGTH_SHORT).show();
                        isValid = false;
                    }
                    if (item.WorkingHours[i].dayCheck && isValid &&
                            (item.WorkingHours[i].endTimeHour == -1 || item.WorkingHours[i].endTimeHour > 24)) {
                        Toast.makeText(getActivity(), String.format(formTime, timeTo, day), Toast.LENGTH_SHORT).show();
                        isValid = false;
                    }
                    if (item.WorkingHours[i].dayCheck && isValid &&
                            (item.WorkingHours[i].endTimeMinute == -1 || item.WorkingHours[i].endTimeMinute > 60)) {
                        Toast.makeText(getActivity(), String.format(formTime, timeTo, day), Toast.LENGTH_SHORT).show();
                        isValid = false;
                    }
                }
            }

            // Returns straight away, so this toast can appear after a schedule toast; any field
            // errors set above stay visible.
            if (item.origin_address == null) {
                Toast.makeText(getContext(), R.string.my_list_form_place_origin_error, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        return isValid;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * With the dialog showing, it finishes only once all five uploadFlag entries are false.
     * Example: flags {false, false, true, false, false} keep waiting. With no dialog showing, it
     * finishes at once.
     */
    private void checkCloseDialog() {
        if (pDialog.isShowing()) {
            boolean allDone = true;
            for (int i = 0; i < 5; i++) {
                if (item.uploadFlag[i]) {
                    allDone = false;
                }
            }
            if (allDone) {
                pDialog.dismiss();
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        } else {
            pDialog.dismiss();
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    /**
     * The check stops repeated uploads from showing the dialog again while it is already visible.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    @Override
    public void onDestroy() {
        // Cancels only the request held in strReq, which is the most recent one created.
        if (strReq != null)
            strReq.cancel();

        super.onDestroy();

        // Resetting after destruction lets the next view build start from fresh WorkingHour
        // objects.
        isFirst = true;
    }

    /**
     * Looks up every widget of the place form once from the inflated root; onCreateView also
     * stores it as the root view's tag.
     */
    public static class ViewHolder {
        public final ScrollView scrollView;
        public final ViewPager imagePager;
        public final TextView imageErrorText;
        public final AppCompatEditText nameText, descriptionText;
        public final TextInputLayout nameLayout, descriptionLayout;
        public final Button originButton;
        public final AppCompatEditText originText;
        public final TextInputLayout originLayout;
        public final FloatingActionButton addListFab;
        public final FrameLayout listFrame;
        public final Spinner styleSpinner;

        public final ListView scheduleWorkingHourGroup;
        public final TextView scheduleWorkingHourLabel;

        public final Button reloadButton;
        public final RelativeLayout loadingLayout;

        public final CheckBox originFlagCheck, hideImageFlagCheck;

        public ViewHolder(View itemView) {
            scrollView = itemView.findViewById(R.id.scroll_view);

            imagePager = itemView.findViewById(R.id.image_pager);
            imageErrorText = itemView.findViewById(R.id.image_error);

            nameText = itemView.findViewById(R.id.list_name);
            nameLayout = itemView.findViewById(R.id.list_name_layout);

            descriptionText = itemView.findViewById(R.id.list_description);
            descriptionLayout = itemView.findViewById(R.id.list_description_layout);

            scheduleWorkingHourLabel = itemView.findViewById(R.id.list_place_schedule_working_hour_label);
            scheduleWorkingHourGroup = itemView.findViewById(R.id.list_place_schedule_working_hour_group);

            originButton = itemView.findViewById(R.id.list_origin_button);
            originText = itemView.findViewById(R.id.list_origin);
            originLayout = itemView.findViewById(R.id.list_origin_layout);

            addListFab = itemView.findViewById(R.id.list_fab);
            listFrame = itemView.findViewById(R.id.frame_list);
            styleSpinner = itemView.findViewById(R.id.component_style_spinner);

            reloadButton = itemView.findViewById(R.id.my_component_list_form_reload_button);
            loadingLayout = itemView.findViewById(R.id.my_component_list_form_reload_loading);

            originFlagCheck = itemView.findViewById(R.id.list_origin_flag);
            hideImageFlagCheck = itemView.findViewById(R.id.list_hide_image_flag);
        }
    }
}
