/*
 * Builds a form for creating a product in a list, posts it to a server, then uploads up to five
 * cropped images. The form reads and writes a shared Item taken from the hosting MyListActivity.
 * Province, city and district pickers replace this fragment, and onResume's loadList copies the
 * item's location names back into the fields on return. Saving runs validateList, copies the form
 * into item, sends one create request and, on success, queues one upload per filled image slot,
 * tracking pending uploads in item.uploadFlag; checkCloseDialog finishes the activity with
 * RESULT_OK once none is pending. The isFirst flag limits the origin load and the info request to
 * the first view creation.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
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
 * setImageIndex is overridden from MyListFragment so that a crop result can be stored into the
 * image slot that was chosen before the crop started.
 */
public class MyListProductCreateFragment extends MyListFragment {
    private static final String TAG = MyListProductCreateFragment.class.getSimpleName();

    // view
    private View rootView;
    /**
     * Rebuilt on every onCreateView, so every listener in init is attached again to the new views
     * each time the view is recreated.
     */
    private ViewHolder viewHolder;
    /**
     * Non-cancelable progress dialog shown while images upload; checkCloseDialog also uses
     * isShowing to tell whether any upload was started.
     */
    private ProgressDialog pDialog;

    // data
    private Item item;
    private PrefManager prefManager;
    private MyListImageAdapter myListImageAdapter;
    /**
     * Holds only the most recently built request. viewListOnline, saveListOnline and
     * saveListImageOnline each overwrite it, so onStop can cancel only the last one.
     */
    private StringRequest strReq;
    /**
     * Slot in item.imagesUri, 0 to 4, that the next successful crop result is written to.
     */
    private int imageIndex;
    /**
     * True until the first onCreateView of this instance has run the one-time origin load and
     * server info request; returning from a picker fragment finds it false.
     */
    private boolean isFirst = true;

    // static constant
    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    /**
     * Keys for request parameters and for fields read from response JSON.
     */
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_TITLE = "title";
    private static final String TAG_CONTENT = "content";
    private static final String TAG_APP = "app";
    private static final String TAG_IMAGE = "image";
    private static final String TAG_IMAGE_TYPE = "image_type";
    private static final String TAG_PURCHASABLE = "purchasable";
    private static final String TAG_PRICE = "price";
    private static final String TAG_WEIGHT = "weight";
    private static final String TAG_PROVINCE = "province";
    private static final String TAG_CITY = "city";
    private static final String TAG_DISTRICT = "district";
    private static final String TAG_POSITION = "position";
    private static final String TAG_LIST = "list";
    private static final String TAG_USE_QUANTITY = "use_quantity";
    private static final String TAG_QUANTITY = "quantity";
    private static final String TAG_USE_VARIANT = "use_variant";
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
    /**
     * These three values serve both as log labels and as the request-queue tags passed to
     * addToRequestQueue.
     */
    private static final String TAG_SAVE_MY_LIST_IMAGE = "save_my_list_image";
    private static final String TAG_VIEW_MY_LIST_INFO = "view_my_list_info";
    private static final String TAG_CREATE_MY_LIST_PRODUCT = "create_my_list_product";
    /**
     * Bundle key for an int array holding the scroll view's [scrollX, scrollY].
     */
    private static final String SCROLL_POSITION = "SCROLL_POSITION";

    public MyListProductCreateFragment() {
        // Without this the host never calls onCreateOptionsMenu, and the check action that
        // triggers saving would not appear.
        setHasOptionsMenu(true);
    }

    public static MyListProductCreateFragment newInstance() {
        return new MyListProductCreateFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset here and in onDestroy so that the first view built after creation always runs the
        // full load.
        isFirst = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A fresh view is inflated each call, including when the fragment comes back from the back
        // stack after a picker fragment replaced it.
        rootView = inflater.inflate(R.layout.fragment_my_list_product, container, false);

        viewHolder = new ViewHolder(rootView);
        rootView.setTag(viewHolder);

        // init must run first because it assigns item and prefManager, which both branches below
        // read.
        init();
        if (isFirst) {
            isFirst = false;

            // Fills item from the stored origin before loadList shows its province, city and
            // district names; saveList stores it back with setOrigin.
            prefManager.getOrigin(item);
            loadList();
            viewList();
        } else {
            // On a recreated view the info request is not repeated; the app_use_quantity value it
            // stored in item is reapplied to the new quantity layout instead.
            setUseQuantityLayout();
        }

        return rootView;
    }

    @Override
    public void setImageIndex(int i) {
        // Records the target slot for the next crop result, which onActivityResult reads.
        this.imageIndex = i;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Two menu variants are picked by the icon color preference; the R.id.check entry is what
        // onOptionsItemSelected reacts to.
        if (prefManager.getLayoutColorIcon()) {
            inflater.inflate(R.menu.chk_black, menu);
        } else {
            inflater.inflate(R.menu.chk, menu);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only crop results are handled; other request codes fall through after the super call.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                // Stores the cropped image URI in the slot set earlier through setImageIndex.
                item.imagesUri[imageIndex] = result.getUri();

                // Setting the adapter again makes the pager rebuild its pages so the new image
                // appears.
                viewHolder.imagePager.setAdapter(myListImageAdapter);

                // Slot 0 is the only image validateList requires, so only filling it clears the
                // missing-image message.
                if (imageIndex == 0) {
                    viewHolder.imageErrorText.setVisibility(View.INVISIBLE);
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // On a crop error only the error message is logged; the slot keeps its previous
                // URI.
                Exception error = result.getError();
                Log.e(Utility.TAG_CROP_IMAGE, error.getMessage());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The parameter named item here is the MenuItem, shadowing the Item field; saveList gets
        // the menu entry so it can disable it while a save is in progress.
        if (item.getItemId() == R.id.check) {
            Utility.HideSoftKeyboard(getActivity());
            saveList(item);
        }

        // The super result is returned even after handling the check item.
        return super.onOptionsItemSelected(item);
    }

    private void init() {
        // item is only assigned when the host is a MyListActivity, and all other methods read
        // item's fields, so this fragment relies on that host.
        if (getActivity() instanceof MyListActivity) {
            item = ((MyListActivity) getActivity()).getItem();
        }

        prefManager = new PrefManager(getActivity());

        // Each location button opens the matching picker; city and district pickers refuse to open
        // until the level above is chosen.
        viewHolder.provinceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openProvince();
            }
        });

        viewHolder.cityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCity();
            }
        });

        viewHolder.districtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDistrict();
            }
        });

        pDialog = new ProgressDialog(getActivity());
        // Not cancelable, so the dialog stays until checkCloseDialog dismisses it after all
        // uploads finish.
        pDialog.setCancelable(false);

        // The adapter receives item, this fragment and the value strReq holds at this moment, and
        // is recreated with each view.
        myListImageAdapter = new MyListImageAdapter(getContext(), item, this, strReq, prefManager);
        viewHolder.imagePager.setAdapter(myListImageAdapter);

        // Each of these watchers clears its layout's error after any edit, so a message set by
        // validateList goes away as soon as the user changes that field.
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

        viewHolder.descriptionText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.descriptionLayout.setErrorEnabled(false);
            }
        });

        viewHolder.provinceText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.provinceLayout.setErrorEnabled(false);
            }
        });

        viewHolder.cityText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.cityLayout.setErrorEnabled(false);
            }
        });

        viewHolder.districtText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.districtLayout.setErrorEnabled(false);
            }
        });

        viewHolder.priceText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.priceLayout.setErrorEnabled(false);
            }
        });

        viewHolder.weightText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.weightLayout.setErrorEnabled(false);
            }
        });

        // Any change of the purchasable box re-runs the whole enable and disable pass.
        viewHolder.purchasableCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setPurchasableStatus();
            }
        });

        // Applied once now so the initial checkbox state is reflected, for example an unchecked
        // box disabling weight and location controls.
        setPurchasableStatus();

        // A click listener rather than a checked-change listener, so only user clicks on the box
        // toggle the variant controls.
        viewHolder.useVariantCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setUseVariant();
            }
        });

        viewHolder.useVariantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The variant button only shows a toast; it opens nothing.
                Toast.makeText(getContext(), R.string.my_list_form_product_use_variant_button_error, Toast.LENGTH_SHORT).show();
            }
        });

        // Colors the variant button background and the three location buttons' text through
        // Utility helpers.
        Utility.changeBackgroundColor(getContext(), viewHolder.useVariantButton);
        Utility.changeTextColor(getContext(), viewHolder.provinceButton);
        Utility.changeTextColor(getContext(), viewHolder.cityButton);
        Utility.changeTextColor(getContext(), viewHolder.districtButton);
    }

    private void setUseVariant() {
        // Variant mode shows the variant list and button and disables quantity input; unchecking
        // restores quantity.
        if (viewHolder.useVariantCheck.isChecked()) {
            viewHolder.useVariantButton.setVisibility(View.VISIBLE);
            viewHolder.useVariantList.setVisibility(View.VISIBLE);

            viewHolder.quantityLayout.setEnabled(false);
        } else {
            viewHolder.useVariantButton.setVisibility(View.GONE);
            viewHolder.useVariantList.setVisibility(View.GONE);

            viewHolder.quantityLayout.setEnabled(true);
        }
    }

    private void setPurchasableStatus() {
        // Example: purchasable checked and variant checked gives quantity disabled, weight and
        // locations enabled; purchasable unchecked disables quantity, weight, locations and all
        // variant controls.
        Boolean purchasableStatus = viewHolder.purchasableCheck.isChecked();

        if (viewHolder.useVariantCheck.isChecked()) {
            viewHolder.quantityLayout.setEnabled(false);
        } else {
            viewHolder.quantityLayout.setEnabled(purchasableStatus);
        }

        viewHolder.weightText.setEnabled(purchasableStatus);
        viewHolder.provinceButton.setEnabled(purchasableStatus);
        viewHolder.cityButton.setEnabled(purchasableStatus);
        viewHolder.districtButton.setEnabled(purchasableStatus);

        // Errors on these fields are cleared because validateList only checks them while
        // purchasable is checked.
        viewHolder.weightLayout.setErrorEnabled(false);
        viewHolder.provinceLayout.setErrorEnabled(false);
        viewHolder.cityLayout.setErrorEnabled(false);
        viewHolder.districtLayout.setErrorEnabled(false);

        // Disabling the variant checkbox here means setUseVariant can only be triggered by a user
        // click while purchasable is checked.
        viewHolder.useVariantCheck.setEnabled(purchasableStatus);
        viewHolder.useVariantList.setEnabled(purchasableStatus);
        viewHolder.useVariantButton.setEnabled(purchasableStatus);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, picking up any change to item's location fields made while a
        // picker fragment was shown in this fragment's place.
        loadList();
    }

    private void loadList() {
        // A value of -1 means not chosen, and the field is emptied; otherwise the stored name is
        // shown.
        if (item.province != -1) {
            viewHolder.provinceText.setText(item.province_name);
        } else {
            viewHolder.provinceText.setText(null);
        }

        if (item.city != -1) {
            viewHolder.cityText.setText(item.city_name);
        } else {
            viewHolder.cityText.setText(null);
        }

        if (item.district != -1) {
            viewHolder.districtText.setText(item.district_name);
        } else {
            viewHolder.districtText.setText(null);
        }

        // Resetting the adapter also refreshes the image pages after returning from elsewhere.
        viewHolder.imagePager.setAdapter(myListImageAdapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the scroll offset so onViewStateRestored can return the form to the same place.
        outState.putIntArray(SCROLL_POSITION,
                new int[]{ viewHolder.scrollView.getScrollX(), viewHolder.scrollView.getScrollY()});
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            final int[] position = savedInstanceState.getIntArray(SCROLL_POSITION);
            if(position != null)
                viewHolder.scrollView.post(new Runnable() {
                    public void run() {
                        viewHolder.scrollView.scrollTo(position[0], position[1]);
                    }
                });
        }
    }

    private void openProvince() {
        Utility.HideSoftKeyboard(getActivity());

        // Replaces the container's content with the picker and adds it to the back stack, so Back
        // returns here and onCreateView runs again with isFirst false.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment newFragment = new MyListProvinceFragment();
        fragmentTransaction.setCustomAnimations(R.anim.my_list_animation_enter,
                R.anim.my_list_animation_leave,
                R.anim.my_list_animation_leave_back,
                R.anim.my_list_animation_enter_back);
        fragmentTransaction.replace(R.id.container, newFragment);
        fragmentTransaction.addToBackStack(newFragment.getClass().getName());
        fragmentTransaction.commit();
    }

    private void openCity() {
        Utility.HideSoftKeyboard(getActivity());

        // The city picker needs a chosen province; without one only a toast is shown.
        if (item.province != -1) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment newFragment = new MyListCityFragment();
            fragmentTransaction.setCustomAnimations(R.anim.my_list_animation_enter,
                    R.anim.my_list_animation_leave,
                    R.anim.my_list_animation_leave_back,
                    R.anim.my_list_animation_enter_back);
            fragmentTransaction.replace(R.id.container, newFragment);
            fragmentTransaction.addToBackStack(newFragment.getClass().getName());
            fragmentTransaction.commit();
        } else {
            Toast.makeText(getContext(), R.string.my_list_form_not_select_province, Toast.LENGTH_SHORT).show();
        }
    }

    private void openDistrict() {
        Utility.HideSoftKeyboard(getActivity());

        // The district picker needs a chosen city, in the same way as the city picker needs a
        // province.
        if (item.city != -1) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment newFragment = new MyListDistrictFragment();
            fragmentTransaction.setCustomAnimations(R.anim.my_list_animation_enter,
                    R.anim.my_list_animation_leave,
                    R.anim.my_list_animation_leave_back,
                    R.anim.my_list_animation_enter_back);
            fragmentTransaction.replace(R.id.container, newFragment);
            fragmentTransaction.addToBackStack(newFragment.getClass().getName());
            fragmentTransaction.commit();
        } else {
            Toast.makeText(getContext(), R.string.my_list_form_not_select_city, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewList() {
        // Offline, no request is sent and app_use_quantity keeps its current value.
        if (Utility.isOnline(getActivity())) {
            viewListOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewListOnline() {
        // Asks the server for list info; the only value used is use_quantity, which decides
        // whether the quantity field is shown.
        strReq = new StringRequest(Request.Method.POST, Utility.URL_PARTNER_INFO, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST_INFO, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Responses carry an error flag; when it is set, the message field is logged
                    // and shown as a toast.
                    boolean error = jsonObject.getBoolean(Utility.TAG_ERROR);

                    if (!error) {
                        // A null or missing list leaves item.app_use_quantity unchanged.
                        if (!jsonObject.isNull(TAG_LIST)) {
                            JSONObject list = jsonObject.getJSONObject(TAG_LIST);
                            item.app_use_quantity = list.getInt(TAG_USE_QUANTITY);

                            setUseQuantityLayout();
                        }
                    } else {
                        String message = jsonObject.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST_INFO, Utility.TAG_LOG_ERROR, message));
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Malformed JSON is only printed; the quantity layout is left as it was.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST_INFO, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_COMPONENT_VIEW_UID, item.component_view_uid);
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_MY_LIST_INFO);
    }

    private void setUseQuantityLayout() {
        // Only the value 1 shows the quantity field; 0 or any other value hides it.
        if (item.app_use_quantity == 1) {
            viewHolder.quantityLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.quantityLayout.setVisibility(View.GONE);
        }
    }

    private void saveList(final MenuItem menuItem) {
        // The menu entry is disabled at once to block double submission, and every early return
        // below enables it again.
        menuItem.setEnabled(false);

        // validateList is called before the other checks, so field errors show even when offline
        // or logged out.
        Boolean valid = validateList();

        if (valid) {
            if (Utility.isOnline(getActivity())) {
                if (prefManager.isLoggedIn()) {
                    final String title = viewHolder.nameText.getText().toString();
                    final String content = viewHolder.descriptionText.getText().toString();

                    Boolean purchasableStatus = viewHolder.purchasableCheck.isChecked();

                    final String priceText = viewHolder.priceText.getText().toString();
                    final String weightText = viewHolder.weightText.getText().toString();
                    final String quantityText = viewHolder.quantityText.getText().toString();

                    long price;
                    int weight;
                    int quantity;

                    // Empty text becomes 0, which happens for price and weight only when
                    // purchasable is unchecked, since validation requires them otherwise; "15000"
                    // becomes 15000, and price is parsed as a long.
                    price = priceText.length() > 0 ? Long.parseLong(priceText) : 0;
                    weight = weightText.length() > 0 ? Integer.parseInt(weightText) : 0;
                    quantity = quantityText.length() > 0 ? Integer.parseInt(quantityText) : 0;

                    this.item.title = title;
                    this.item.content = content;
                    this.item.purchasable = purchasableStatus;
                    this.item.price = price;
                    this.item.weight = weight;
                    this.item.quantity = quantity;
                    this.item.use_variant = viewHolder.useVariantCheck.isChecked();

                    // Stores the item's origin so the next form's getOrigin call starts from this
                    // location.
                    prefManager.setOrigin(this.item);

                    // The menu entry stays disabled here; saveListOnline's failure paths enable it
                    // again.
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
        // Sends the product fields from item; the reply's list object holds the new product's view
        // uid and title, which are needed to attach images.
        strReq = new StringRequest(Request.Method.POST, Utility.URL_PARTNER_CREATE_PRODUCT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_PRODUCT, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean error = jsonObject.getBoolean(Utility.TAG_ERROR);

                    if (!error) {
                        // With a list in the reply, image uploads start; without one, the activity
                        // finishes at once with RESULT_OK.
                        if (!jsonObject.isNull(TAG_LIST)) {
                            JSONObject list = jsonObject.getJSONObject(TAG_LIST);
                            String viewUid = list.getString(TAG_VIEW_UID);
                            final String title = list.getString(TAG_TITLE);

                            // Five flags match the five image slots; true marks an upload still
                            // pending, and checkCloseDialog waits until all are false.
                            item.uploadFlag = new boolean[5];
                            for (int i = 0; i < 5; i++) {
                                // Empty slots are skipped, so only filled slots get a request;
                                // slot 0 is always filled because validateList requires it.
                                if (item.imagesUri[i] != null) {
                                    item.uploadFlag[i] = true;
                                    saveListImageOnline(menuItem, viewUid, title, i);
                                } else {
                                    item.uploadFlag[i] = false;
                                }
                            }

                            // Volley delivers responses on the main thread, so no upload reply can
                            // clear a flag before this loop ends; this call sees the dialog
                            // showing with flags pending and keeps it open.
                            checkCloseDialog();
                        } else {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        String message = jsonObject.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_PRODUCT, Utility.TAG_LOG_ERROR, message));
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        // A server-reported error keeps the user on the form with the check action
                        // enabled again.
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
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_PRODUCT, Utility.TAG_LOG_ERROR, error.getMessage()));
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
                // Booleans are sent as "1" or "0".
                params.put(TAG_PURCHASABLE, item.purchasable ? "1" : "0");
                params.put(TAG_PRICE, String.valueOf(item.price));
                params.put(TAG_WEIGHT, String.valueOf(item.weight));
                // Unchosen locations go out as "-1", which is possible only when purchasable is
                // unchecked.
                params.put(TAG_PROVINCE, String.valueOf(item.province));
                params.put(TAG_CITY, String.valueOf(item.city));
                params.put(TAG_DISTRICT, String.valueOf(item.district));
                params.put(TAG_QUANTITY, String.valueOf(item.quantity));
                params.put(TAG_USE_VARIANT, item.use_variant ? "1" : "0");
                // parent_view_uid is sent only when item has one.
                if (item.parent_view_uid != null) {
                    params.put(TAG_PARENT_VIEW_UID, item.parent_view_uid);
                }
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_CREATE_MY_LIST_PRODUCT);
    }

    private void saveListImageOnline(final MenuItem menuItem, final String viewUid, final String title, final int position) {
        // Every upload calls showDialog, which shows the dialog only if it is not already visible,
        // so several uploads share one dialog.
        pDialog.setMessage(getResources().getString(R.string.upload_image));
        showDialog();

        // Uploads one image slot for the product named by viewUid; position tells the server which
        // slot it is.
        strReq = new StringRequest(Request.Method.POST, Utility.URL_PARTNER_UPLOAD_IMAGE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean error = jsonObject.getBoolean(Utility.TAG_ERROR);

                    // A server error only logs and enables the menu entry; the slot's flag is
                    // still cleared below, so the activity can still finish.
                    if (error) {
                        String message = jsonObject.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, Utility.TAG_LOG_ERROR, message));
                        menuItem.setEnabled(true);
                    }

                    // Clearing the flag, whatever the outcome, makes the last reply to arrive
                    // close the dialog and finish the activity.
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
                // Network failures also clear the flag, so a failed upload still counts as
                // finished.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, Utility.TAG_LOG_ERROR, error.getMessage()));
                menuItem.setEnabled(true);
                item.uploadFlag[position] = false;
                checkCloseDialog();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The extension is taken from a file URI built from the image path and is also
                // sent as image_type.
                String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(
                        new File(item.imagesUri[position].getPath())).toString());
                Bitmap bitmap = null;
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), item.imagesUri[position]);
                    // Scales the bitmap against the max width and height integer resources before
                    // encoding.
                    bitmap = Utility.resizeBitmap(bitmap, getResources().getInteger(R.integer.my_list_image_max_width),
                            getResources().getInteger(R.integer.my_list_image_max_height));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Utility.getStringImage turns the bitmap into the string sent as the image
                // parameter, using the extension found above.
                String image = Utility.getStringImage(bitmap, extension);

                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_TITLE, title);
                params.put(TAG_VIEW_UID, viewUid);
                params.put(TAG_IMAGE, image);
                params.put(TAG_IMAGE_TYPE, extension);
                params.put(TAG_POSITION, String.valueOf(position));
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }
        };

        // The request is recorded in imageReqs before queuing; once that list is non-empty, onStop
        // no longer cancels strReq.
        imageReqs.add(strReq);
        AppController.getInstance().addToRequestQueue(strReq, TAG_SAVE_MY_LIST_IMAGE);
    }

    private Boolean validateList() {
        // Every check runs without stopping early, so all failing fields show their errors at
        // once.
        String errorEmptyMessage = getString(R.string.form_error_empty);
        String errorMinCharacterMessage = getString(R.string.form_error_min_length);

        Boolean valid = true;
        String field;
        int minCharacter;

        field = getString(R.string.my_list_form_product_name);
        minCharacter = getResources().getInteger(R.integer.my_list_form_name_min_length);
        // Example with a minimum of 3: empty text gives the empty message, "ab" gives the
        // minimum-length message formatted with the field name and 3, and "abc" passes.
        if (viewHolder.nameText.length() == 0) {
            viewHolder.nameLayout.setError(String.format(errorEmptyMessage, field));
            valid = false;
        } else if (viewHolder.nameText.length() < minCharacter) {
            viewHolder.nameLayout.setError(String.format(errorMinCharacterMessage, field, minCharacter));
            valid = false;
        }

        field = getString(R.string.my_list_form_product_description);
        minCharacter = getResources().getInteger(R.integer.my_list_form_product_description_min_length);
        if (viewHolder.descriptionText.length() == 0) {
            viewHolder.descriptionLayout.setError(String.format(errorEmptyMessage, field));
            valid = false;
        } else if (viewHolder.descriptionText.length() < minCharacter) {
            viewHolder.descriptionLayout.setError(String.format(errorMinCharacterMessage, field, minCharacter));
            valid = false;
        }

        Boolean purchasable = viewHolder.purchasableCheck.isChecked();
        // Price, weight and location are required only for purchasable products; price and weight
        // are only checked for being non-empty.
        if (purchasable) {
            field = getString(R.string.my_list_form_product_price);
            if (viewHolder.priceText.length() == 0) {
                viewHolder.priceLayout.setError(String.format(errorEmptyMessage, field));
                valid = false;
            }

            field = getString(R.string.my_list_form_product_weight);
            if (viewHolder.weightText.length() == 0) {
                viewHolder.weightLayout.setError(String.format(errorEmptyMessage, field));
                valid = false;
            }

            field = getString(R.string.my_list_form_product_province);
            // Locations are checked on item, not on the text fields, so a chosen id also needs its
            // name.
            if (item.province == -1 || item.province_name == null) {
                viewHolder.provinceLayout.setError(String.format(errorEmptyMessage, field));
                valid = false;
            }

            field = getString(R.string.my_list_form_product_city);
            if (item.city == -1 || item.city_name == null) {
                viewHolder.cityLayout.setError(String.format(errorEmptyMessage, field));
                valid = false;
            }

            field = getString(R.string.my_list_form_product_district);
            if (item.district == -1 || item.district_name == null) {
                viewHolder.districtLayout.setError(String.format(errorEmptyMessage, field));
                valid = false;
            }
        }

        // Only image slot 0 is required; slots 1 to 4 may stay empty.
        if (item.imagesUri[0] == null) {
            field = getString(R.string.my_list_form_image);
            viewHolder.imageErrorText.setVisibility(View.VISIBLE);
            viewHolder.imageErrorText.setText(String.format(errorEmptyMessage, field));
            valid = false;
        }

        return valid;
    }

    @Override
    public void onStop() {
        // strReq is cancelled only if no image upload was ever queued, so stopping mid-upload
        // leaves the uploads running.
        if (strReq != null && imageReqs.isEmpty()) {
            strReq.cancel();
        }

        super.onStop();
    }

    private void checkCloseDialog() {
        // A showing dialog means uploads were started: it is closed only when all five flags are
        // false, for example [false, false, false, false, false], while [false, true, false,
        // false, false] keeps it open.
        if (pDialog.isShowing()) {
            boolean closeDialog = true;
            for (int i = 0; i < 5; i++) {
                if (item.uploadFlag[i]) {
                    closeDialog = false;
                }
            }

            if (closeDialog) {
                pDialog.dismiss();

                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        } else {
            // If the dialog never appeared, no upload was started, so the activity finishes at
            // once.
            pDialog.dismiss();

            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    private void showDialog() {
        // The check keeps a second upload from calling show on a dialog already visible.
        if (!pDialog.isShowing()) {
            pDialog.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Paired with the reset in onCreate so a new lifecycle starts with the first-view load.
        isFirst = true;
    }

    /**
     * Holds the form's views, looked up once per inflated layout and stored as the root view's
     * tag.
     */
    public static class ViewHolder {
        public final TextInputLayout nameLayout;
        public final AppCompatEditText nameText;
        public final AppCompatEditText descriptionText;
        public final TextInputLayout descriptionLayout;
        public final CheckBox purchasableCheck;
        public final AppCompatEditText quantityText;
        public final TextInputLayout quantityLayout;
        public final AppCompatEditText priceText;
        public final TextInputLayout priceLayout;
        public final AppCompatEditText weightText;
        public final TextInputLayout weightLayout;
        public final AppCompatEditText provinceText;
        public final TextInputLayout provinceLayout;
        public final Button provinceButton;
        public final AppCompatEditText cityText;
        public final TextInputLayout cityLayout;
        public final Button cityButton;
        public final AppCompatEditText districtText;
        public final TextInputLayout districtLayout;
        public final Button districtButton;
        public final ViewPager imagePager;
        public final TextView imageErrorText;
        public final CheckBox useVariantCheck;
        public final Button useVariantButton;
        public final ListView useVariantList;
        public final ScrollView scrollView;

        public ViewHolder(View view) {
            // Each field is found by id in the given root view, so the layout must contain all
            // these ids.
            scrollView = view.findViewById(R.id.scroll_view);
            imagePager = view.findViewById(R.id.image_pager);
            imageErrorText = view.findViewById(R.id.image_error);
            nameText = view.findViewById(R.id.list_name);
            nameLayout = view.findViewById(R.id.list_name_layout);
            descriptionText = view.findViewById(R.id.list_description);
            descriptionLayout = view.findViewById(R.id.list_description_layout);
            purchasableCheck = view.findViewById(R.id.list_purchasable);
            quantityText = view.findViewById(R.id.list_quantity);
            quantityLayout = view.findViewById(R.id.list_quantity_layout);
            priceText = view.findViewById(R.id.list_price);
            priceLayout = view.findViewById(R.id.list_price_layout);
            weightText = view.findViewById(R.id.list_weight);
            weightLayout = view.findViewById(R.id.list_weight_layout);
            provinceButton = view.findViewById(R.id.list_province_button);
            provinceText = view.findViewById(R.id.list_province);
            provinceLayout = view.findViewById(R.id.list_province_layout);
            cityButton = view.findViewById(R.id.list_city_button);
            cityText = view.findViewById(R.id.list_city);
            cityLayout = view.findViewById(R.id.list_city_layout);
            districtButton = view.findViewById(R.id.list_district_button);
            districtText = view.findViewById(R.id.list_district);
            districtLayout = view.findViewById(R.id.list_district_layout);
            useVariantCheck = view.findViewById(R.id.list_use_variant);
            useVariantButton = view.findViewById(R.id.list_use_variant_button);
            useVariantList = view.findViewById(R.id.list_use_variant_list);
        }
    }
}
