/*
 * Edits an existing product entry held in the item object shared with the host MyListActivity. The
 * form is filled from item once, and the user then edits the text fields and checkboxes, crops
 * images into slots, and picks province, city and district in fragments swapped into the same
 * container. The check menu validates the form, copies its values into item and posts them. When
 * the server returns the saved list, each image slot with a Uri is uploaded as its own request,
 * and uploadFlag counts the pending slots under a progress dialog. Once none remain and none
 * failed, the activity finishes with RESULT_OK. Variants are edited in separate activities and
 * reloaded from the server on return, and the delete menu posts a delete after a confirmation.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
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
import com.milalia.gondesselaludihati.act.mylistproductvariant.MyListProductVariantCreateActivity;
import com.milalia.gondesselaludihati.act.mylistproductvariant.MyListProductVariantUpdateActivity;
import com.milalia.gondesselaludihati.adpt.mylist.MyListImageAdapter;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Item;
import com.milalia.gondesselaludihati.model.ListProductVariant;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The supertype chain declares the setImageIndex hook overridden here and the imageReqs collection
 * that image uploads are added to.
 */
public class MyListProductUpdateFragment extends MyListFragment {
    private static final String TAG = MyListProductUpdateFragment.class.getSimpleName();

    private View rootView;
    private ViewHolder viewHolder;
    private ProgressDialog pDialog;

    /**
     * Shared with the host activity and the image adapter; form edits are written into it, and
     * every request reads its fields when building parameters.
     */
    private Item item;
    private PrefManager prefManager;
    private MyListImageAdapter myListImageAdapter;
    /**
     * Holds only the most recently created request; each network method overwrites it, so onStop
     * can reach just the latest one.
     */
    private StringRequest strReq;
    /**
     * The image slot that the next successful crop result fills.
     */
    private int imageIndex;
    /**
     * True after onCreate and after onDestroy. The first onCreateView clears it after filling the
     * form, so when the view is rebuilt on return from a back-stack fragment, the user's edits are
     * not overwritten with item's stored values.
     */
    private boolean isFirst = true;
    /**
     * Set by any failed upload in the current batch and reset before each batch; while set,
     * checkCloseDialog dismisses the dialog but does not finish the activity.
     */
    private boolean uploadFailed;

    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_TITLE = "title";
    private static final String TAG_CONTENT = "content";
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
    private static final String TAG_QUANTITY = "quantity";
    private static final String TAG_USE_VARIANT = "use_variant";
    private static final String TAG_CHANGE_COMPONENT_VIEW_UID = "change_component_view_uid";
    private static final String TAG_CHANGE_PARENT_VIEW_UID = "change_parent_view_uid";
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
    private static final String TAG_SAVE_MY_LIST_IMAGE = "save_my_list_image";
    private static final String TAG_VIEW_MY_LIST = "view_my_list";
    private static final String TAG_UPDATE_MY_LIST_PRODUCT = "update_my_list_product";
    private static final String TAG_DELETE_LIST = "delete_list";
    /**
     * Bundle key for the scroll view's saved [x, y] offsets.
     */
    private static final String SCROLL_POSITION = "SCROLL_POSITION";

    public MyListProductUpdateFragment() {
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
    }

    public static MyListProductUpdateFragment newInstance() {
        return new MyListProductUpdateFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFirst = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_list_product, container, false);

        // The holder is also kept as the root view's tag, next to the viewHolder field.
        viewHolder = new ViewHolder(rootView);
        rootView.setTag(viewHolder);

        // init must come first: it fetches item and prefManager, which loadListData and the three
        // setup calls below dereference.
        init();
        if (isFirst) {
            isFirst = false;

            loadListData();
        }
        // These run on every view creation because they only derive visibility and enabled state
        // from item and the checkboxes.
        setUseQuantityLayout();
        setUseVariant();
        loadVariants();

        return rootView;
    }

    @Override
    public void setImageIndex(int i) {
        this.imageIndex = i;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The preference picks the black-icon variant of the same check and delete menu.
        if (prefManager.getLayoutColorIcon()) {
            inflater.inflate(R.menu.check_del_black, menu);
        } else {
            inflater.inflate(R.menu.check_del, menu);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                // The cropped image is only stored in its slot here; it is uploaded later by
                // updateListOnline. Setting the adapter again makes the pager rebuild its pages so
                // the new image shows.
                item.imagesUri[imageIndex] = result.getUri();

                viewHolder.imagePager.setAdapter(myListImageAdapter);

                // Only slot 0 clears the image error text; filling other slots leaves it as it
                // was.
                if (imageIndex == 0) {
                    viewHolder.imageErrorText.setVisibility(View.INVISIBLE);
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Log.e(Utility.TAG_CROP_IMAGE, error.getMessage());
            }
        } else if (requestCode == Utility.REQUEST_MY_LIST_PRODUCT_VARIANT_CREATE || requestCode == Utility.REQUEST_MY_LIST_PRODUCT_VARIANT_UPDATE) {
            if (resultCode == Activity.RESULT_OK) {
                viewList();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Both actions hide the keyboard first; the super call runs whichever item was picked.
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
        // item is only set when the host is MyListActivity; every later method uses it without a
        // null check.
        if (getActivity() instanceof MyListActivity) {
            item = ((MyListActivity) getActivity()).getItem();
        }

        prefManager = new PrefManager(getActivity());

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

        // Not cancelable, so uploads cannot be hidden by a tap; checkCloseDialog and onStop use
        // isShowing to tell whether an upload batch is running.
        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);

        // Created here as well as in loadListData, so the pager has an adapter even when
        // loadListData is skipped on a rebuilt view.
        myListImageAdapter = new MyListImageAdapter(getContext(), item, this, strReq, prefManager);
        viewHolder.imagePager.setAdapter(myListImageAdapter);

        // Each field watcher, this one and the three below, turns off its layout's error as soon
        // as the text changes, so an old validation message goes away once the user types.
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

        viewHolder.purchasableCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Re-evaluates which dependent fields are enabled whenever purchasable flips.
                setPurchasableStatus();
            }
        });

        viewHolder.useVariantCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setUseVariant();
            }
        });

        viewHolder.useVariantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens variant creation for this list, passing its view_uid and whether the app
                // uses quantities; the result returns to onActivityResult.
                Intent intent = new Intent(getContext(), MyListProductVariantCreateActivity.class);
                intent.putExtra(Utility.EXTRA_SELECTED_LIST_ID, item.view_uid);
                intent.putExtra(Utility.EXTRA_SELECTED_APP_USE_QUANTITY, item.app_use_quantity);
                startActivityForResult(intent, Utility.REQUEST_MY_LIST_PRODUCT_VARIANT_CREATE);
            }
        });

        viewHolder.useVariantList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are built by loadVariants in listProductVariants order, so position indexes
                // the tapped variant directly.
                ListProductVariant variant = item.listProductVariants.get(position);

                Intent intent = new Intent(getContext(), MyListProductVariantUpdateActivity.class);
                intent.putExtra(Utility.EXTRA_SELECTED_LIST_ID, item.view_uid);
                intent.putExtra(Utility.EXTRA_SELECTED_LIST_PRODUCT_VARIANT_ID, variant.view_uid);
                intent.putExtra(Utility.EXTRA_SELECTED_LIST_PRODUCT_VARIANT_NAME, variant.name);
                intent.putExtra(Utility.EXTRA_SELECTED_LIST_PRODUCT_VARIANT_PRICE, variant.price);
                intent.putExtra(Utility.EXTRA_SELECTED_LIST_PRODUCT_VARIANT_QUANTITY, variant.quantity);
                intent.putExtra(Utility.EXTRA_SELECTED_APP_USE_QUANTITY, item.app_use_quantity);
                startActivityForResult(intent, Utility.REQUEST_MY_LIST_PRODUCT_VARIANT_UPDATE);
            }
        });

        Utility.changeBackgroundColor(getContext(), viewHolder.useVariantButton);
        Utility.changeTextColor(getContext(), viewHolder.provinceButton);
        Utility.changeTextColor(getContext(), viewHolder.cityButton);
        Utility.changeTextColor(getContext(), viewHolder.districtButton);
    }

    private void loadListData() {
        // Copies stored values into the form; numbers go through String.valueOf, so a zero price
        // shows as "0", not blank.
        viewHolder.nameText.setText(item.title);
        viewHolder.descriptionText.setText(item.content);
        viewHolder.priceText.setText(String.valueOf(item.price));
        viewHolder.weightText.setText(String.valueOf(item.weight));
        viewHolder.quantityText.setText(String.valueOf(item.quantity));
        viewHolder.purchasableCheck.setChecked(item.purchasable);
        viewHolder.useVariantCheck.setChecked(item.use_variant);

        // Called explicitly because setChecked fires the listener only when the state actually
        // changes.
        setPurchasableStatus();

        // Replaces the adapter made in init with a fresh one over the same item.
        myListImageAdapter = new MyListImageAdapter(getContext(), item, this, strReq, prefManager);
        viewHolder.imagePager.setAdapter(myListImageAdapter);
    }

    /**
     * The quantity field is enabled only when variants are off and the product is purchasable. For
     * example, purchasable on and variants on disables it; purchasable on and variants off enables
     * it; purchasable off disables it. setPurchasableStatus applies the same rule.
     */
    private void setUseVariant() {
        if (viewHolder.useVariantCheck.isChecked()) {
            viewHolder.useVariantButton.setVisibility(View.VISIBLE);
            viewHolder.useVariantList.setVisibility(View.VISIBLE);

            viewHolder.quantityLayout.setEnabled(false);
        } else {
            viewHolder.useVariantButton.setVisibility(View.GONE);
            viewHolder.useVariantList.setVisibility(View.GONE);

            viewHolder.quantityLayout.setEnabled(viewHolder.purchasableCheck.isChecked());
        }
    }

    /**
     * Each row is the string resource filled with variant name, item currency and a locale-grouped
     * price. For example, 15000 formats as "15,000" under an English locale. A null variant list
     * gives an empty list.
     */
    private void loadVariants() {
        ArrayList<String> variants = new ArrayList<>();
        if (item.listProductVariants != null) {
            for (ListProductVariant variant : item.listProductVariants) {
                variants.add(String.format(Locale.getDefault(), getString(R.string.my_list_form_product_variant_item),
                        variant.name, item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(variant.price)));
            }
        }

        viewHolder.useVariantList.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.list_my_list_product_variant, variants));
    }

    /**
     * Purchasable gates weight, location and the variant controls. Their errors are cleared here
     * so a message from a failed check does not stay on a field that just became disabled.
     */
    private void setPurchasableStatus() {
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

        viewHolder.weightLayout.setErrorEnabled(false);
        viewHolder.provinceLayout.setErrorEnabled(false);
        viewHolder.cityLayout.setErrorEnabled(false);
        viewHolder.districtLayout.setErrorEnabled(false);

        viewHolder.useVariantCheck.setEnabled(purchasableStatus);
        viewHolder.useVariantList.setEnabled(purchasableStatus);
        viewHolder.useVariantButton.setEnabled(purchasableStatus);
    }

    private void setUseQuantityLayout() {
        // Only the value 1 shows the quantity field; any other value hides it.
        if (item.app_use_quantity == 1) {
            viewHolder.quantityLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.quantityLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on each resume, including return from the location pickers, so the location texts
        // and images always reflect item.
        loadList();
    }

    private void loadList() {
        // Each of the three location fields uses -1 for "nothing chosen", and its text is then
        // emptied.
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

        // The adapter is set again so the pager redraws from item's current image Uris.
        viewHolder.imagePager.setAdapter(myListImageAdapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the scroll offset is saved here; field contents rely on the views' own state
        // saving.
        outState.putIntArray(SCROLL_POSITION,
                new int[]{viewHolder.scrollView.getScrollX(), viewHolder.scrollView.getScrollY()});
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

    /**
     * Replaces this fragment in the shared container and records it on the back stack under the
     * class name, so back returns to the form. The city and district openers below do the same.
     */
    private void openProvince() {
        Utility.HideSoftKeyboard(getActivity());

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

        // A city can be picked only after a province, since -1 means none is set; otherwise only a
        // toast is shown.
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

        // Likewise, a district needs a chosen city first.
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
        if (Utility.isOnline(getActivity())) {
            viewListOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewListOnline() {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_PARTNER_VIEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // Only the variant list is taken from the fetched entry; the other fields of
                    // item keep the user's unsaved edits.
                    if (!jsonObject.getBoolean(Utility.TAG_ERROR)) {
                        if (!jsonObject.isNull(TAG_LIST)) {
                            Item loaded = new Item(jsonObject.getJSONObject(TAG_LIST), Item.FROM_UPDATE_MY_LIST);
                            item.listProductVariants = loaded.listProductVariants;

                            loadVariants();
                        }
                    } else {
                        String message = jsonObject.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST, Utility.TAG_LOG_ERROR, message));
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                // The component and entry ids identify which list entry to fetch.
                params.put(TAG_COMPONENT_VIEW_UID, item.component_view_uid);
                params.put(TAG_VIEW_UID, item.view_uid);
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_MY_LIST);
    }

    private void updateList(final MenuItem item) {
        // Disabled at once so a second tap cannot send again. Each path that ends without a
        // request re-enables it; after a request, the callbacks decide.
        item.setEnabled(false);

        if (validateList()) {
            if (Utility.isOnline(getActivity())) {
                if (prefManager.isLoggedIn()) {
                    String price = viewHolder.priceText.getText().toString();
                    String weight = viewHolder.weightText.getText().toString();
                    String quantity = viewHolder.quantityText.getText().toString();

                    this.item.title = viewHolder.nameText.getText().toString();
                    this.item.content = viewHolder.descriptionText.getText().toString();
                    this.item.purchasable = viewHolder.purchasableCheck.isChecked();
                    // Empty number fields become 0. They can only be empty here when purchasable
                    // is off, since validateList requires price and weight otherwise. For example,
                    // a blank weight on a non-purchasable item is sent as "0".
                    this.item.price = price.length() > 0 ? Long.parseLong(price) : 0;
                    this.item.weight = weight.length() > 0 ? Integer.parseInt(weight) : 0;
                    this.item.quantity = quantity.length() > 0 ? Integer.parseInt(quantity) : 0;
                    this.item.use_variant = viewHolder.useVariantCheck.isChecked();

                    prefManager.setOrigin(this.item);

                    // item now holds the form's values, and getParams reads them when the request
                    // is built.
                    updateListOnline(item);
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    item.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                item.setEnabled(true);
            }
        } else {
            item.setEnabled(true);
        }
    }

    private void updateListOnline(final MenuItem menuItem) {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_PARTNER_UPDATE_PRODUCT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_PRODUCT, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // A saved entry in the response starts the image uploads under the id and
                    // title the server returned; no entry finishes the screen at once.
                    if (!jsonObject.getBoolean(Utility.TAG_ERROR)) {
                        if (!jsonObject.isNull(TAG_LIST)) {
                            JSONObject list = jsonObject.getJSONObject(TAG_LIST);
                            String viewUid = list.getString(TAG_VIEW_UID);
                            String title = list.getString(TAG_TITLE);

                            // Five slots, 0 to 4, where true means an upload is still pending.
                            // Each flag is set before its request is queued. Volley delivers
                            // responses on the main thread, so this loop ends before any callback
                            // can clear a flag.
                            item.uploadFlag = new boolean[5];
                            uploadFailed = false;
                            for (int i = 0; i < 5; i++) {
                                if (item.imagesUri[i] != null) {
                                    item.uploadFlag[i] = true;
                                    saveListImageOnline(menuItem, viewUid, title, i);
                                } else {
                                    item.uploadFlag[i] = false;
                                }
                            }

                            // With no images queued, the dialog was never shown, so the else
                            // branch of checkCloseDialog finishes the screen. With uploads
                            // pending, the dialog is showing and it waits.
                            checkCloseDialog();
                        } else {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        String message = jsonObject.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_PRODUCT, Utility.TAG_LOG_ERROR, message));
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        // A server-reported error re-enables the check item so the user can
                        // correct the form and submit again.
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
                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_PRODUCT, Utility.TAG_LOG_ERROR, error.getMessage()));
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
                params.put(TAG_PURCHASABLE, item.purchasable ? "1" : "0");
                params.put(TAG_PRICE, String.valueOf(item.price));
                params.put(TAG_WEIGHT, String.valueOf(item.weight));
                params.put(TAG_PROVINCE, String.valueOf(item.province));
                params.put(TAG_CITY, String.valueOf(item.city));
                params.put(TAG_DISTRICT, String.valueOf(item.district));
                params.put(TAG_QUANTITY, String.valueOf(item.quantity));
                params.put(TAG_USE_VARIANT, item.use_variant ? "1" : "0");
                // The change flags add their parameters only when set, and the parent id is sent
                // only when it is non-null.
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

        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_MY_LIST_PRODUCT);
    }

    private void deleteList(final MenuItem menuItem) {
        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                // Delete runs only after the user confirms; cancel just closes the dialog.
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
        // Disabled only once the user has confirmed, and re-enabled on any failure.
        menuItem.setEnabled(false);

        strReq = new StringRequest(Request.Method.POST, Utility.URL_PARTNER_DELETE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_DELETE_LIST, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    if (!jsonObject.getBoolean(Utility.TAG_ERROR)) {
                        // On success the screen closes with RESULT_OK, so the caller can refresh.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        String message = jsonObject.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_DELETE_LIST, Utility.TAG_LOG_ERROR, message));
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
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

    private void saveListImageOnline(final MenuItem menuItem, final String viewUid, final String title, final int position) {
        // Every upload sets the same message; showDialog shows the dialog only for the first one
        // in a batch.
        pDialog.setMessage(getResources().getString(R.string.upload_image));
        showDialog();

        strReq = new StringRequest(Request.Method.POST, Utility.URL_PARTNER_UPLOAD_IMAGE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // An error reply counts as a failed upload but still falls through to clear
                    // this slot's flag.
                    if (jsonObject.getBoolean(Utility.TAG_ERROR)) {
                        String message = jsonObject.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, Utility.TAG_LOG_ERROR, message));
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        uploadFailed = true;
                        menuItem.setEnabled(true);
                    }

                    // The flag is cleared whatever the outcome, so the dialog can close once every
                    // slot has answered. A failure also sets uploadFailed and re-enables the check
                    // item so the user can retry.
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
            @Override
            protected Map<String, String> getParams() {
                // The extension is taken from the image path. For example, a path ending in
                // "crop.png" gives "png", which is sent as the image type and passed to
                // getStringImage.
                String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(
                        new File(item.imagesUri[position].getPath())).toString());
                Bitmap bitmap = null;
                try {
                    // Decodes the image, then scales it down to the max width and height from
                    // resources before encoding.
                    bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), item.imagesUri[position]);
                    bitmap = Utility.resizeBitmap(bitmap, getResources().getInteger(R.integer.my_list_image_max_width),
                            getResources().getInteger(R.integer.my_list_image_max_height));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_TITLE, title);
                params.put(TAG_VIEW_UID, viewUid);
                params.put(TAG_IMAGE, Utility.getStringImage(bitmap, extension));
                params.put(TAG_IMAGE_TYPE, extension);
                params.put(TAG_POSITION, String.valueOf(position));
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }
        };

        // Kept in the inherited imageReqs collection as well as strReq, which the next upload
        // overwrites.
        imageReqs.add(strReq);
        AppController.getInstance().addToRequestQueue(strReq, TAG_SAVE_MY_LIST_IMAGE);
    }

    /**
     * Checks every field without stopping at the first failure, so all errors show at once. Price,
     * weight and location are required only when the product is purchasable.
     */
    private Boolean validateList() {
        String errorEmptyMessage = getString(R.string.form_error_empty);
        String errorMinCharacterMessage = getString(R.string.form_error_min_length);

        Boolean valid = true;
        String field;
        int minCharacter;

        field = getString(R.string.my_list_form_product_name);
        minCharacter = getResources().getInteger(R.integer.my_list_form_name_min_length);
        // An empty field gets the empty message; a short one gets the minimum-length message. For
        // example, with a minimum of 3, "ab" gets the length error.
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

        if (viewHolder.purchasableCheck.isChecked()) {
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
            // A location counts as chosen only when both its id is set and its name is non-null.
            // The city and district checks below follow the same rule.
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

        return valid;
    }

    @Override
    public void onStop() {
        // Cancels only when no progress dialog is showing, so an upload batch in progress keeps
        // running when the screen stops.
        if (strReq != null && !pDialog.isShowing()) {
            strReq.cancel();
        }

        super.onStop();
    }

    /**
     * Runs after the update reply and after each upload reply. For example, with flags [false,
     * true, false, false, false], one upload is pending and the dialog stays open. When all are
     * false, it dismisses and finishes unless uploadFailed is set.
     */
    private void checkCloseDialog() {
        if (pDialog.isShowing()) {
            boolean closeDialog = true;
            for (int i = 0; i < 5; i++) {
                if (item.uploadFlag[i]) {
                    closeDialog = false;
                }
            }

            if (closeDialog) {
                pDialog.dismiss();

                if (!uploadFailed) {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            }
        } else {
            // Reached when no upload showed the dialog, which means no image was queued, so the
            // save is complete.
            pDialog.dismiss();

            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    private void showDialog() {
        // Guarded so that starting several uploads does not show the same dialog again.
        if (!pDialog.isShowing()) {
            pDialog.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Lets the next instance of the form fill its fields from item again.
        isFirst = true;
    }

    /**
     * Caches every form view once per inflated layout, so the handlers above do not repeat
     * findViewById calls.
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
