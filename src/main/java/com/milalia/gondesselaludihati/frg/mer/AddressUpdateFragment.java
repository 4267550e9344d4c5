/*
 * Shows and edits the signed-in user's saved address in a form. On the first creation of its view
 * it fetches the address from the server, keeps it in the Address field and shares it with the
 * host when the host is an AddressUpdActivity. Province, city and district are picked in other
 * fragments that replace this one in R.id.container, and onResume copies their names from the
 * shared Address object into the matching fields. The check menu item validates the form and posts
 * the typed values together with the stored location ids; success sets RESULT_OK and finishes the
 * activity. Editing a field clears its error, and onStop cancels the latest request.
 */
package com.milalia.gondesselaludihati.frg.mer;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputLayout;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.usr.AddressUpdActivity;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Address;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressUpdateFragment extends Fragment {

    private static final String TAG = AddressUpdateFragment.class.getSimpleName();
    /**
     * Tags for the two Volley requests; they name the request in the queue and prefix each log
     * line.
     */
    private static final String TAG_VIEW_MY_USER_ADDRESS = "view_my_user_address";
    private static final String TAG_UPDATE_MY_USER_ADDRESS = "update_my_user_address";
    /**
     * Key of the address object inside the view response.
     */
    private static final String TAG_USER_ADDRESS = "user_address";
    /**
     * Parameter names posted to the update endpoint, one for each form value.
     */
    private static final String TAG_ADDRESS = "address";
    private static final String TAG_NAME = "full_name";
    private static final String TAG_PHONE_NUMBER = "phone_number";
    private static final String TAG_PROVINCE = "province";
    private static final String TAG_CITY = "city";
    private static final String TAG_DISTRICT = "district";
    private View rootView;
    /**
     * Holds only the most recent request, so onStop can cancel only that one.
     */
    private StringRequest strReq;
    /**
     * Assigned in viewUserAddress, not in init. The options menu and the save path read it, so
     * both depend on the first view creation having run that method.
     */
    private PrefManager prefManager;
    private ViewHolder viewHolder;
    /**
     * Null until a view response carries an address. An id of -1 means that part of the location
     * has not been chosen, as loadAddressLocation reads it.
     */
    private Address Address;
    /**
     * Replacing this fragment with a picker on the back stack destroys and later recreates its
     * view. This flag stops the refetch on the way back, which would otherwise replace the shared
     * Address and lose the pick. onDestroy sets it back to true.
     */
    private Boolean isFirst = true;

    /**
     * The menu flag set here makes the host call onCreateOptionsMenu, which supplies the check
     * item used for saving.
     */
    public AddressUpdateFragment() {
        // Required empty public constructor
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated again on every return from a picker, so init must rewire every
        // listener.
        rootView = inflater.inflate(R.layout.frag_user_frm, container, false);

        // Manage the view
        viewHolder = new ViewHolder(rootView, getActivity());
        // Stores the holder on the root view so code holding only the view can reach the widgets.
        rootView.setTag(viewHolder);

        // Initialize all components
        init();

        // Only the first view of this fragment instance loads from the server; later views rely on
        // onResume to refill the location fields.
        if (isFirst) {
            isFirst = false;
            viewUserAddress();
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Both menu resources are expected to contain the R.id.check item; the preference only
        // picks which one is inflated.
        if (prefManager.getLayoutColorIcon()) {
            inflater.inflate(R.menu.chk_black, menu);
        } else {
            inflater.inflate(R.menu.chk, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The item is handed on so it can stay disabled while a save is in flight.
        if (itemId == R.id.check) {
            saveUserAddress(item);
        }

        // Other items, such as home, fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the toolbar title, opens a picker from each location button, clears a field's error as
     * soon as it changes, and tints the three picker buttons.
     */
    private void init() {
        // Set toolbar title
        viewHolder.toolbarText.setText(R.string.my_user_address_toolbar_title);

        // Manage Province
        viewHolder.provinceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProvince();
            }
        });

        // Manage City
        viewHolder.cityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCity();
            }
        });

        // Manage District
        viewHolder.districtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDistrict();
            }
        });

        // Manage name section
        viewHolder.nameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Removes the error that validateUserAddress set, so the message disappears on the
                // first edit.
                viewHolder.nameLayout.setErrorEnabled(false);
            }
        });

        // Manage address section
        viewHolder.addressText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.addressLayout.setErrorEnabled(false);
            }
        });

        // Manage phone number section
        viewHolder.phoneText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.phoneLayout.setErrorEnabled(false);
            }
        });

        // Manage province section
        viewHolder.provinceText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // setText in loadAddressLocation also fires this watcher, so filling in a newly
                // picked province clears its error.
                viewHolder.provinceLayout.setErrorEnabled(false);
            }
        });

        // Manage city section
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

        // Manage district section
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

        // Tinted after the listeners are set, on every view creation, because the buttons are new
        // objects each time.
        Utility.changeTextColor(getContext(), viewHolder.provinceButton);
        Utility.changeTextColor(getContext(), viewHolder.cityButton);
        Utility.changeTextColor(getContext(), viewHolder.districtButton);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs again after each return from a picker, which is how a new pick reaches the screen;
        // before the first response there is nothing to show.
        if (Address != null) {
            loadAddressLocation();
        }
    }

    /**
     * Each of the three parts is shown by name when its id is set and cleared otherwise. For
     * example, province 12 with city -1 shows the province name and leaves the city field empty.
     */
    private void loadAddressLocation() {
        if (Address.province != -1) {
            viewHolder.provinceText.setText(Address.province_name);
        } else {
            viewHolder.provinceText.setText(null);
        }

        if (Address.city != -1) {
            viewHolder.cityText.setText(Address.city_name);
        } else {
            viewHolder.cityText.setText(null);
        }

        if (Address.district != -1) {
            viewHolder.districtText.setText(Address.district_name);
        } else {
            viewHolder.districtText.setText(null);
        }
    }

    /**
     * Hides the keyboard so it does not stay over the picker. The replace is added to the back
     * stack, so Back returns to this form and triggers onResume. The four animations are enter and
     * exit for opening, then pop-enter and pop-exit for returning.
     */
    private void openProvince() {
        // Hide keyboard first
        Utility.HideSoftKeyboard(getActivity());
        // Open Fragment
        FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
        ProvinceFragment fragment = new ProvinceFragment();
        trans.setCustomAnimations(
                R.anim.nimation_enter,
                R.anim.nimation_leave,
                R.anim.nimation_leave_back,
                R.anim.nimation_enter_back);
        trans.replace(R.id.container, fragment);
        trans.addToBackStack(fragment.getClass().getName());
        trans.commit();
    }

    /**
     * Same transaction pattern as openProvince, with the city picker.
     */
    private void openCity() {
        // Hide keyboard first
        Utility.HideSoftKeyboard(getActivity());
        // Open Fragment
        FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
        CityFragment fragment = new CityFragment();
        trans.setCustomAnimations(
                R.anim.nimation_enter,
                R.anim.nimation_leave,
                R.anim.nimation_leave_back,
                R.anim.nimation_enter_back);
        trans.replace(R.id.container, fragment);
        trans.addToBackStack(fragment.getClass().getName());
        trans.commit();
    }

    /**
     * Same transaction pattern as openProvince, with the district picker.
     */
    private void openDistrict() {
        // Hide keyboard first
        Utility.HideSoftKeyboard(getActivity());
        // Open Fragment
        FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
        DistrictFragment fragment = new DistrictFragment();
        trans.setCustomAnimations(
                R.anim.nimation_enter,
                R.anim.nimation_leave,
                R.anim.nimation_leave_back,
                R.anim.nimation_enter_back);
        trans.replace(R.id.container, fragment);
        trans.addToBackStack(fragment.getClass().getName());
        trans.commit();
    }

    /**
     * Creates the preferences helper before the online check, so it exists even when the device is
     * offline.
     */
    private void viewUserAddress() {
        prefManager = new PrefManager(getActivity());
        // User is accessing from online
        if (Utility.isOnline(getActivity())) {
            viewUserAddressOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewUserAddressOnline() {
        // POST with the user token and language. The response either fills the form or closes the
        // activity.
        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_MY_USER_ADDRESS_VIEW, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_USER_ADDRESS, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean error = jsonObject.getBoolean(Utility.TAG_ERROR);
                    if (!error) {
                        // A null user_address means the user has no saved address yet.
                        if (!jsonObject.isNull(TAG_USER_ADDRESS)) {
                            JSONObject jsonArray = jsonObject.getJSONObject(TAG_USER_ADDRESS);
                            // The field is assigned before the host gets it and the form is
                            // filled, so validation and saving later see the same object.
                            Address = new com.milalia.gondesselaludihati.model.Address(jsonArray, 0);
                            if (getActivity() instanceof AddressUpdActivity) {
                                ((AddressUpdActivity) getActivity()).setAddress(Address);
                            }
                            loadAddress();
                        }
                        else{ //jika jsonnya null
                            // With no saved address the activity closes at once, reporting
                            // RESULT_OK to its caller.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    }
                    else {
                        // The server sent an error flag; its message is logged and shown, and the
                        // form stays empty.
                        String errorMessage = jsonObject.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_USER_ADDRESS, Utility.TAG_LOG_ERROR, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    // A response that fails to parse is only printed; the form stays as it was.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure is only logged; the user sees no message.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_USER_ADDRESS, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_MY_USER_ADDRESS);
    }

    private void loadAddress() {
        // Fills the three typed fields from the fetched object, then the location fields through
        // the shared helper.
        viewHolder.nameText.setText(Address.name);
        viewHolder.phoneText.setText(Address.phone_number);
        viewHolder.addressText.setText(Address.address);

        loadAddressLocation();
    }

    /**
     * Disables the item at once to block a double tap. Every path that sends nothing enables it
     * again. When a request is sent, only its failure callbacks enable it, because success
     * finishes the activity.
     */
    private void saveUserAddress(MenuItem item) {
        item.setEnabled(false);

        // Validation fails when Address is null, so the send call that follows can read Address
        // ids without a null check.
        if (validateUserAddress()) {
            // User is accessing from online
            if (Utility.isOnline(getActivity())) {
                // Check if user is logged in
                if (prefManager.isLoggedIn()) {
                    // Update my Address to database online
                    saveUserAddressOnline(item, viewHolder.nameText.getText().toString(), viewHolder.phoneText.getText().toString(), viewHolder.addressText.getText().toString(), String.valueOf(Address.province), String.valueOf(Address.city), String.valueOf(Address.district));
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

    /**
     * The values are captured as final strings when the user taps, so later edits do not change
     * what getParams posts. The location ids are sent as decimal strings made from the Address
     * ints.
     */
    private void saveUserAddressOnline(final MenuItem item, final String name, final String phoneNumber, final String address, final String province, final String city, final String district) {
        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_MY_USER_ADDRESS_UPDATE, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_USER_ADDRESS, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean error = jsonObject.getBoolean(Utility.TAG_ERROR);
                    if (!error) {
                        // Success closes the activity with RESULT_OK; the item is not enabled
                        // again.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                    else {
                        String errorMessage = jsonObject.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_USER_ADDRESS, Utility.TAG_LOG_ERROR, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        // Enabling the item again lets the user fix the input and retry.
                        item.setEnabled(true);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A response that fails to parse also unlocks the item, so the form does not
                    // stay stuck.
                    item.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_USER_ADDRESS, Utility.TAG_LOG_ERROR, error.getMessage()));
                // A network failure unlocks the item for another try.
                item.setEnabled(true);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Declare parameters
                Map<String, String> params = new HashMap<String, String>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_NAME, name);
                params.put(TAG_PHONE_NUMBER, phoneNumber);
                params.put(TAG_ADDRESS, address);
                params.put(TAG_PROVINCE, province);
                params.put(TAG_CITY, city);
                params.put(TAG_DISTRICT, district);

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_MY_USER_ADDRESS);
    }

    /**
     * Checks every field without stopping at the first failure, so all errors show together, and
     * returns false if any check failed. An empty field gets the empty message. A shorter one gets
     * the minimum-length message, formatted with the field label and the integer resource. For
     * example, with a minimum of 3, "Al" has length 2 and gets the minimum-length error.
     */
    private Boolean validateUserAddress() {
        // Field error message
        String errorEmpty = getString(R.string.form_error_empty);
        // Formatted later with the field label and the minimum length, in that order.
        String errorMinLength = getString(R.string.form_error_min_length);

        // Declare init
        int minLength;
        String errorMessage;
        String fieldName;
        Boolean validateSuccess = true;

        // Check name
        fieldName = getString(R.string.my_user_address_form_name);
        minLength = getResources().getInteger(R.integer.my_user_address_form_name_min_length);
        // length() counts every character, spaces included, because the text is not trimmed.
        if (viewHolder.nameText.length() == 0) {
            errorMessage = String.format(errorEmpty, fieldName);
            viewHolder.nameLayout.setError(errorMessage);
            validateSuccess = false;
        } else if (viewHolder.nameText.length() < minLength) {
            errorMessage = String.format(errorMinLength, fieldName, minLength);
            viewHolder.nameLayout.setError(errorMessage);
            validateSuccess = false;
        }

        // Check address
        fieldName = getString(R.string.my_user_address_form_address);
        minLength = getResources().getInteger(R.integer.my_user_address_form_address_min_length);
        if (viewHolder.addressText.length() == 0) {
            errorMessage = String.format(errorEmpty, fieldName);
            viewHolder.addressLayout.setError(errorMessage);
            validateSuccess = false;
        } else if (viewHolder.addressText.length() < minLength) {
            errorMessage = String.format(errorMinLength, fieldName, minLength);
            viewHolder.addressLayout.setError(errorMessage);
            validateSuccess = false;
        }

        // Check phone number
        fieldName = getString(R.string.my_user_address_form_phone_number);
        minLength = getResources().getInteger(R.integer.my_user_address_form_phone_number_min_length);
        if (viewHolder.phoneText.length() == 0) {
            errorMessage = String.format(errorEmpty, fieldName);
            viewHolder.phoneLayout.setError(errorMessage);
            validateSuccess = false;
        } else if (viewHolder.phoneText.length() < minLength) {
            errorMessage = String.format(errorMinLength, fieldName, minLength);
            viewHolder.phoneLayout.setError(errorMessage);
            validateSuccess = false;
        }

        // Check province
        fieldName = getString(R.string.my_user_address_form_province);
        // The location parts are judged by the names held in Address, not by the text fields. A
        // null Address marks all three as missing.
        if (Address == null || Address.province_name == null) {
            errorMessage = String.format(errorEmpty, fieldName);
            viewHolder.provinceLayout.setError(errorMessage);
            validateSuccess = false;
        }

        // Check city
        fieldName = getString(R.string.my_user_address_form_city);
        if (Address == null || Address.city_name == null) {
            errorMessage = String.format(errorEmpty, fieldName);
            viewHolder.cityLayout.setError(errorMessage);
            validateSuccess = false;
        }

        // Check district
        fieldName = getString(R.string.my_user_address_form_district);
        if (Address == null || Address.district_name == null) {
            errorMessage = String.format(errorEmpty, fieldName);
            viewHolder.districtLayout.setError(errorMessage);
            validateSuccess = false;
        }

        return validateSuccess;
    }

    @Override
    public void onStop() {
        // Cancelling stops the response callbacks from running against a view that is no longer
        // visible.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets a new creation of this instance fetch from the server again.
        isFirst = true;
    }

    /**
     * Keeps the form widgets looked up once for each inflated view.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final AppCompatEditText nameText;
        public final TextInputLayout nameLayout;
        public final AppCompatEditText addressText;
        public final TextInputLayout addressLayout;
        public final AppCompatEditText phoneText;
        public final TextInputLayout phoneLayout;
        public final Button provinceButton;
        public final AppCompatEditText provinceText;
        public final TextInputLayout provinceLayout;
        public final Button cityButton;
        public final AppCompatEditText cityText;
        public final TextInputLayout cityLayout;
        public final Button districtButton;
        public final AppCompatEditText districtText;
        public final TextInputLayout districtLayout;

        public ViewHolder(View view, Activity activity) {
            // The toolbar title belongs to the host activity's layout, so it is found there rather
            // than in the fragment view.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            nameText = view.findViewById(R.id.address_name);
            nameLayout = view.findViewById(R.id.address_name_layout);
            addressText = view.findViewById(R.id.address_address);
            addressLayout = view.findViewById(R.id.address_address_layout);
            phoneText = view.findViewById(R.id.address_phone_number);
            phoneLayout = view.findViewById(R.id.address_phone_number_layout);
            provinceButton = view.findViewById(R.id.address_province_button);
            provinceText = view.findViewById(R.id.address_province);
            provinceLayout = view.findViewById(R.id.address_province_layout);
            cityButton = view.findViewById(R.id.address_city_button);
            cityText = view.findViewById(R.id.address_city);
            cityLayout = view.findViewById(R.id.address_city_layout);
            districtButton = view.findViewById(R.id.address_district_button);
            districtText = view.findViewById(R.id.address_district);
            districtLayout = view.findViewById(R.id.address_district_layout);
        }
    }
}
