/*
 * Edits the user's shipping profile (name, phone, address, province, city, district, subscription
 * and, in two-language apps, language). It also offers account actions: applying for or cancelling
 * a driver account, registering or cancelling a partner account, and logging out everywhere. The
 * first view creation fetches the address, hands the Address to AccountSettingAct when that is the
 * host, fills the form, and then fetches the app's driver and partner settings that decide which
 * buttons appear. Region fields open picker fragments in the same container, and onResume redraws
 * them from Address. All requests share strReq, which onStop cancels and onStart may restart.
 */
package com.milalia.gondesselaludihati.frg.at;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.act.AccountSettingAct;
import com.milalia.gondesselaludihati.act.ap.AppViewActivity;
import com.milalia.gondesselaludihati.act.aut.LgnAct;
import com.milalia.gondesselaludihati.act.driver.DriverRegisterActivity;
import com.milalia.gondesselaludihati.frg.mer.CityFragment;
import com.milalia.gondesselaludihati.frg.mer.DistrictFragment;
import com.milalia.gondesselaludihati.frg.mer.ProvinceFragment;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Address;
import com.milalia.gondesselaludihati.service.LocationService;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountSettingShipmentFragment extends Fragment {

    /**
     * Names for request parameters and response fields. Some of them also serve as Volley request
     * tags and log labels.
     */
    private static final String TAG_ADDRESS = "address";
    private static final String TAG_APP = "app";
    private static final String TAG_CANCEL_ACCOUNT_DRIVER = "cancel_account_driver";
    private static final String TAG_CANCEL_ACCOUNT_PARTNER = "cancel_account_partner";
    private static final String TAG_CITY = "city";
    private static final String TAG_DISTRICT = "district";
    private static final String TAG_DRIVER_FLAG = "driver_flag";
    private static final String TAG_DRIVER_STATUS = "driver_status";
    private static final String TAG_FIREBASE_TOKEN = "firebase_token";
    private static final String TAG_LANGUAGE = "language";
    private static final String TAG_MESSAGE = "message";
    private static final String TAG_NAME = "full_name";
    private static final String TAG_PARTNER_ALL_FLAG = "partner_all_flag";
    private static final String TAG_PARTNER_FLAG = "partner_flag";
    private static final String TAG_PARTNER_STATUS = "partner_status";
    private static final String TAG_PHONE_NUMBER = "phone_number";
    private static final String TAG_PROVINCE = "province";
    private static final String TAG_SUBSCRIBE = "subscribe";
    private static final String TAG_UPDATE_MY_USER_ADDRESS = "update_my_user_address";
    private static final String TAG_USER_ADDRESS = "user_address";
    private static final String TAG_VERSION = "version";
    private static final String TAG_VIEW_APP_DRIVER = "view_app_driver";
    private static final String TAG_VIEW_MY_USER_ADDRESS = "view_my_user_address";
    private static final String TAG_VIEW_UID = "view_uid";

    private static final String TAG = AccountSettingShipmentFragment.class.getSimpleName();
    /**
     * True until the first address fetch starts. onDestroy sets it back to true, so a later view
     * creation of this object fetches again.
     */
    public Boolean isFirst = true;
    private View rootView;
    private ViewHolder viewHolder;
    /**
     * Null until the address response arrives. onResume, validateUserAddress and saveUserAddress
     * all read it. The same object is passed to AccountSettingAct, so the host activity holds the
     * same reference.
     */
    private Address Address;
    private PrefManager prefManager;
    private StringRequest strReq;
    /**
     * Filled from the app settings response. A flag of 1 enables the driver or partner section,
     * and partner_all_flag must be 0 for partner buttons. A status of 0 shows the apply or
     * register button, and 2 shows the cancel button. All start at 0, so no driver or partner
     * button appears before that response.
     */
    private int app_driver_flag;
    private int app_driver_status;
    private int app_partner_flag;
    private int app_partner_all;
    private int app_partner_status;
    /**
     * Set asynchronously by the instance id lookup in init. While it is null, logout-all sends no
     * Firebase token.
     */
    private String firebaseToken;

    /**
     * Enabling the options menu makes this fragment contribute the check action used to save.
     */
    public AccountSettingShipmentFragment() {

        setHasOptionsMenu(true);
    }

    public static AccountSettingShipmentFragment newInstance() {

        AccountSettingShipmentFragment fragment = new AccountSettingShipmentFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater mInflater, ViewGroup mContainer,
                             Bundle savedInstanceState) {

        rootView = mInflater.inflate(R.layout.frgt_act_stg_shp_frm,
                mContainer, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // init must run before the fetch because it creates prefManager, which the request
        // parameters and the later callbacks read.
        init();

        if (isFirst) {
            isFirst = false;
            viewUserAddress();
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

        // The icon color preference decides whether the black or the regular check menu is
        // inflated. Both must contain the check item for saving.
        if (prefManager.getLayoutColorIcon()) {
            menuInflater.inflate(R.menu.chk_black, menu);
        } else if (prefManager.getLayoutColorIcon()) {
            menuInflater.inflate(R.menu.chk_black, menu);
        } else {
            menuInflater.inflate(R.menu.chk, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // Only the check item triggers a save. Every selection is still passed to the superclass,
        // whose result is returned.
        switch (menuItem.getItemId()) {
            case R.id.check:

                saveUserAddress(menuItem);
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Wires up the form. The region buttons open pickers, every text field clears its error as
     * soon as its text changes, and logout-all asks for confirmation first. It also starts the
     * Firebase topic subscription and token lookup, and shows the language spinner only when the
     * app offers two languages. It also creates prefManager, which everything after it relies on.
     */
    private void init() {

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

        // The apply button text is a format string filled with the driver label stored in
        // preferences, so the button uses the app's own word for driver.
        viewHolder.driverButton.setText(String.format(
                Locale.getDefault(),
                getString(R.string.account_driver_apply),
                prefManager.getTextDriver()));

        // Each watcher only acts after a change. Clearing the error on any edit removes the mark
        // that validateUserAddress set as soon as the user starts typing. Because setText also
        // fires afterTextChanged, the region fields lose their errors when loadAddressLocation
        // fills them.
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

        viewHolder.addressText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                viewHolder.addressLayout.setErrorEnabled(false);
            }
        });

        viewHolder.phoneText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                viewHolder.phoneLayout.setErrorEnabled(false);
            }
        });

        viewHolder.provinceText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                viewHolder.provinceLayout.setErrorEnabled(false);
            }
        });

        viewHolder.cityText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                viewHolder.cityLayout.setErrorEnabled(false);
            }
        });

        viewHolder.districtText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                viewHolder.districtLayout.setErrorEnabled(false);
            }
        });

        viewHolder.logoutAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The logout affects every session, so it waits for an explicit Yes. The
                // connectivity check happens only after that tap, and Cancel simply closes the
                // dialog.
                AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                        .setTitle(getContext().getString(R.string.account_setting_shipment_logout_all_confirmation_title))
                        .setMessage(getContext().getString(R.string.account_setting_shipment_logout_all_confirmation_message))
                        .setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                if (Utility.isOnline(getActivity())) {
                                    logoutAllOnline();
                                } else
                                    Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton(getContext().getString(R.string.cancel), null)
                        .create();
                // The show listener from Utility is attached before show() so that it runs when
                // the dialog first appears.
                alertDialog.setOnShowListener(Utility.getDefaultOnShowListener(getContext(), alertDialog));
                alertDialog.show();
            }
        });

        Utility.changeTextColor(getContext(), viewHolder.provinceButton);
        Utility.changeTextColor(getContext(), viewHolder.cityButton);
        Utility.changeTextColor(getContext(), viewHolder.districtButton);
        Utility.changeTextColor(getContext(), viewHolder.logoutAllButton);

        // Subscribes this device to the app's Firebase topic each time the view is built.
        FirebaseMessaging
                .getInstance()
                .subscribeToTopic(Utility.TAG_FIREBASE_TOPIC);

        // The token arrives asynchronously. Because the listener is tied to the activity, it is
        // dropped if the activity stops first, leaving firebaseToken null.
        FirebaseInstanceId
                .getInstance()
                .getInstanceId()
                .addOnSuccessListener(getActivity(), new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {

                        firebaseToken = instanceIdResult.getToken();
                    }
                });

        // In single-language mode the spinner stays hidden and gets no adapter. The position it
        // reports then never reaches the server, because the save request adds the language only
        // in two-language mode.
        if (prefManager.isHLDual()) {
            viewHolder.languageLayout.setVisibility(View.VISIBLE);
            // Entries are read by position only: position 1 is treated as "en" and any other as
            // "in", both when loading and when saving, so the array must keep that order.
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                    R.array.account_language, R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            viewHolder.languageSpinner.setAdapter(adapter);
        } else {
            viewHolder.languageLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Disables the button while the request runs. On success, logoutUser also ends the local
     * session. Server errors and network errors enable the button again. The request carries the
     * user token, the language, the Firebase token when known, and the app uid.
     */
    private void logoutAllOnline() {

        viewHolder.logoutAllButton.setEnabled(false);
        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_LOGOUT_ALL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.d(TAG, String.format("[%s][%s] %s", "logout_all", Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean error = jsonObject.getBoolean(Utility.TAG_ERROR);
                    if (!error) {
                        logoutUser();
                    } else {
                        String error_message = jsonObject.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", "logout_all", Utility.TAG_LOG_ERROR, error_message));
                        viewHolder.logoutAllButton.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.e(TAG, String.format("[%s][%s] %s", "logout_all", Utility.TAG_LOG_ERROR, error.getMessage()));
                viewHolder.logoutAllButton.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();

                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                if (firebaseToken != null)
                    params.put(TAG_FIREBASE_TOKEN, firebaseToken);
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, "logout_all");
    }

    /**
     * Clears the stored login and stops the location service if it is running. It then opens the
     * login screen for a result, and onActivityResult restarts the main view when that screen
     * returns.
     */
    private void logoutUser() {

        // The local logout comes first, so the login screen starts from a signed-out state.
        prefManager.setLogout();
        if (Utility.isMyServiceRunning(getContext(), LocationService.class)) {
            Intent mIntent = new Intent(getContext(), LocationService.class);
            getContext().stopService(mIntent);
        }
        startActivityForResult(new Intent(getActivity(), LgnAct.class), Utility.REQUEST_LOGIN);
    }

    @Override
    public void onResume() {

        super.onResume();

        // Address is null before the first response, so nothing is redrawn then. After that, every
        // resume, such as coming back from a region picker, redraws the region fields and the
        // driver and partner buttons from the current state.
        if (Address != null) {
            loadAddressLocation();
            loadDriver();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Any result from the login screen, including a cancel, opens the main view and closes
        // this activity, since the session was already cleared before the login screen opened.
        if (requestCode == Utility.REQUEST_LOGIN) {
            startActivity(new Intent(getContext(), AppViewActivity.class));
            getActivity().finish();
        }
    }

    /**
     * -1 marks a level that is not set, and such a field is cleared instead of keeping an old
     * name. For example, a set province with city -1 shows the province name and an empty city
     * field, and the cleared fields also drop their error marks through the watchers.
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
     * Hides the keyboard, then replaces the container's content with the province picker using the
     * custom animations. The transaction is added to the back stack, so Back returns to this form
     * and onResume redraws the choice.
     */
    private void openProvince() {

        Utility.HideSoftKeyboard(getActivity());
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        ProvinceFragment fragment = new ProvinceFragment();
        fragmentTransaction.setCustomAnimations(R.anim.nimation_enter, R.anim.nimation_leave, R.anim.nimation_leave_back, R.anim.nimation_enter_back);
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.addToBackStack(fragment.getClass().getName());
        fragmentTransaction.commit();
    }

    /**
     * Same transaction as openProvince, but with the city picker.
     */
    private void openCity() {

        Utility.HideSoftKeyboard(getActivity());
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        CityFragment fragment = new CityFragment();
        fragmentTransaction.setCustomAnimations(R.anim.nimation_enter, R.anim.nimation_leave, R.anim.nimation_leave_back, R.anim.nimation_enter_back);
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.addToBackStack(fragment.getClass().getName());
        fragmentTransaction.commit();
    }

    /**
     * Same transaction as openProvince, but with the district picker.
     */
    private void openDistrict() {

        Utility.HideSoftKeyboard(getActivity());
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        DistrictFragment fragment = new DistrictFragment();
        fragmentTransaction.setCustomAnimations(R.anim.nimation_enter, R.anim.nimation_leave, R.anim.nimation_leave_back, R.anim.nimation_enter_back);
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.addToBackStack(fragment.getClass().getName());
        fragmentTransaction.commit();
    }

    /**
     * When offline, only a message is shown and no request is made, so strReq is not set for
     * onStart to retry.
     */
    private void viewUserAddress() {

        if (Utility.isOnline(getActivity())) {

            viewUserAddressOnline();
        } else
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
    }

    private void viewUserAddressOnline() {

        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_ACCOUNT_SETTING_SHIPMENT_VIEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_USER_ADDRESS, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean error = jsonObject.getBoolean(Utility.TAG_ERROR);
                    if (!error) {
                        // A null user_address ends the screen with RESULT_OK instead of showing an
                        // empty form.
                        if (!jsonObject.isNull(TAG_USER_ADDRESS)) {
                            JSONObject jsonUserAddress = jsonObject.getJSONObject(TAG_USER_ADDRESS);

                            // The Address is handed to the host activity before the form is
                            // filled, so from here on both refer to the same object.
                            Address = new Address(jsonUserAddress, 1);
                            if (getActivity() instanceof AccountSettingAct)
                                ((AccountSettingAct) getActivity()).setAddress(Address);

                            // loadAddress in turn starts the app settings request. The two
                            // requests therefore run one after the other, and strReq ends up
                            // holding the second.
                            loadAddress();

                        } else {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        String error_message = jsonObject.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_USER_ADDRESS, Utility.TAG_LOG_ERROR, error_message));
                        Toast.makeText(getContext(), error_message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Network failure is only logged. Address stays null, so onResume redraws nothing
                // and a save fails the region checks.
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

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_MY_USER_ADDRESS);
    }

    /**
     * A fresh PrefManager is built before the request. When offline, a message is shown and the
     * driver and partner buttons stay hidden.
     */
    private void viewAppDriver() {

        if (Utility.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());
            viewAppDriverOnline();
        } else
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
    }

    private void viewAppDriverOnline() {

        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_APP_VIEW_DRIVER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_APP_DRIVER, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean error = jsonObject.getBoolean(Utility.TAG_ERROR);
                    if (!error) {
                        if (!jsonObject.isNull(TAG_APP)) {
                            JSONObject jsonApp = jsonObject.getJSONObject(TAG_APP);

                            // The driver, partner and partner_all flags are read with getInt and
                            // must be present. A missing one throws a JSONException, which is
                            // caught below before loadDriver runs. The two statuses may be null,
                            // and then count as 0, the value that offers registration.
                            app_driver_flag = jsonApp.getInt(TAG_DRIVER_FLAG);
                            app_driver_status = jsonApp.isNull(TAG_DRIVER_STATUS) ?
                                    0 : jsonApp.getInt(TAG_DRIVER_STATUS);
                            app_partner_flag = jsonApp.getInt(TAG_PARTNER_FLAG);
                            app_partner_all = jsonApp.getInt(TAG_PARTNER_ALL_FLAG);
                            app_partner_status = jsonApp.isNull(TAG_PARTNER_STATUS) ?
                                    0 : jsonApp.getInt(TAG_PARTNER_STATUS);

                            loadDriver();
                        } else {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        String error_message = jsonObject.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_APP_DRIVER, Utility.TAG_LOG_ERROR, error_message));
                        Toast.makeText(getContext(), error_message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_APP_DRIVER, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();

                // The same app uid string is sent under two keys, Utility.TAG_APPUID and view_uid.
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_VIEW_UID, getString(R.string.app_view_uid));

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_APP_DRIVER);
    }

    /**
     * Fills the name, phone and address fields and the subscription box from Address. In
     * two-language mode it also selects the spinner entry for the stored language. It then redraws
     * the region fields and starts the app settings request, whose answer decides the driver and
     * partner buttons.
     */
    private void loadAddress() {

        viewHolder.nameText.setText(Address.name);
        viewHolder.phoneText.setText(Address.phone_number);
        viewHolder.addressText.setText(Address.address);
        // Only a subscribe value of 1 checks the box. Any other value leaves it unchecked.
        viewHolder.subscribeCheck.setChecked(Address.subscribe == 1);
        if (prefManager.isHLDual()) {
            // "en" selects position 1, and every other stored language selects 0, the entry that
            // saving maps to "in".
            if (prefManager.getLanguage().equals("en")) {
                viewHolder.languageSpinner.setSelection(1);
            } else {
                viewHolder.languageSpinner.setSelection(0);
            }
        }

        loadAddressLocation();
        viewAppDriver();
    }

    /**
     * Hides all four account buttons first, so a repeat call, e.g. from onResume after the status
     * changed, starts clean. It then shows at most one driver button and one partner button.
     */
    private void loadDriver() {

        viewHolder.cancelButton.setVisibility(View.GONE);
        viewHolder.driverButton.setVisibility(View.GONE);
        viewHolder.cancelPartnerButton.setVisibility(View.GONE);
        viewHolder.partnerButton.setVisibility(View.GONE);
        // The driver section needs driver flag 1 plus at least one of three conditions: the gold
        // layout is off, the driver hide flag is 0, or the app_type resource is 1. For example,
        // gold layout on, hide flag 1 and app_type 2 hide it even with flag 1.
        if ((!prefManager.getLayoutGoldFlag() ||
                prefManager.getDriverHideMainFlag() == 0 ||
                getActivity().getResources().getInteger(R.integer.app_type) == 1) &&
                app_driver_flag == 1) {
            // Status 0 shows the apply button and status 2 shows the cancel button. Any other
            // status, such as a pending one, leaves both hidden.
            if (app_driver_status == 0) {
                viewHolder.driverButton.setVisibility(View.VISIBLE);
                Utility.changeTextColor(getContext(), viewHolder.driverButton);
                // A new listener is set on every call and replaces the previous one, so repeated
                // calls do not stack handlers.
                viewHolder.driverButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent intent = new Intent(getContext(), DriverRegisterActivity.class);
                        startActivity(intent);
                    }
                });
            } else if (app_driver_status == 2) {
                viewHolder.driverButton.setVisibility(View.GONE);
                viewHolder.cancelButton.setVisibility(View.VISIBLE);
                // The cancel button, dialog title and dialog message all use format strings filled
                // with the driver label from preferences.
                viewHolder.cancelButton.setText(String.format(
                        Locale.getDefault(),
                        getString(R.string.account_driver_cancel),
                        prefManager.getTextDriver()));
                viewHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                                .setTitle(String.format(
                                        Locale.getDefault(),
                                        getContext().getString(R.string.account_driver_cancel_confirmation_title),
                                        prefManager.getTextDriver()))
                                .setMessage(String.format(
                                        Locale.getDefault(),
                                        getContext().getString(R.string.account_driver_cancel_confirmation_message),
                                        prefManager.getTextDriver()))
                                .setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        // The cancel button is passed along so that cancelDriver
                                        // can disable it while the request runs.
                                        cancelDriver(viewHolder.cancelButton);
                                    }
                                })
                                .setNegativeButton(getContext().getString(R.string.cancel), null)
                                .create();
                        alertDialog.setOnShowListener(Utility.getDefaultOnShowListener(getContext(), alertDialog));
                        alertDialog.show();
                    }
                });
            }
        }

        // The partner rule mirrors the driver one, but with app_type 2, and it also requires
        // partner_all_flag to be 0. When that flag is 1, no partner button appears at all. For
        // example, flag 1, all 0 and status 2 show only the partner cancel button.
        if ((!prefManager.getLayoutGoldFlag() ||
                prefManager.getPartnerHideMainFlag() == 0 ||
                getActivity().getResources().getInteger(R.integer.app_type) == 2) &&
                app_partner_flag == 1 &&
                app_partner_all == 0) {
            if (app_partner_status == 0) {
                viewHolder.partnerButton.setVisibility(View.VISIBLE);
                Utility.changeTextColor(getContext(), viewHolder.partnerButton);
                viewHolder.partnerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                                .setTitle(getContext().getString(R.string.account_partner_register_confirmation_title))
                                .setMessage(getContext().getString(R.string.account_partner_register_confirmation_message))
                                .setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        // Registration is sent with status 1 through
                                        // Utility.savePartnerOnline, after the same online and
                                        // login checks as a cancellation.
                                        savePartner(viewHolder.cancelPartnerButton, 1);
                                    }
                                })
                                .setNegativeButton(getContext().getString(R.string.cancel), null)
                                .create();
                        alertDialog.setOnShowListener(Utility.getDefaultOnShowListener(getContext(), alertDialog));
                        alertDialog.show();
                    }
                });
            } else if (app_partner_status == 2) {
                viewHolder.partnerButton.setVisibility(View.GONE);
                viewHolder.cancelPartnerButton.setVisibility(View.VISIBLE);
                viewHolder.cancelPartnerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                                .setTitle(getContext().getString(R.string.account_partner_cancel_confirmation_title))
                                .setMessage(getContext().getString(R.string.account_partner_cancel_confirmation_message))
                                .setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        cancelPartner(viewHolder.cancelPartnerButton);
                                    }
                                })
                                .setNegativeButton(getContext().getString(R.string.cancel), null)
                                .create();
                        alertDialog.setOnShowListener(Utility.getDefaultOnShowListener(getContext(), alertDialog));
                        alertDialog.show();
                    }
                });
            }
        }
    }

    /**
     * Disables the button first. Each path that sends no request enables it again, whether the
     * device is offline or the user is not logged in.
     */
    private void cancelDriver(Button item) {

        item.setEnabled(false);

        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                cancelDriverOnline(item);
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                item.setEnabled(true);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            item.setEnabled(true);
        }
    }

    private void cancelDriverOnline(final Button item) {

        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_ACCOUNT_DRIVER_CANCEL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.d(TAG, String.format("[%s][%s] %s", TAG_CANCEL_ACCOUNT_DRIVER, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean error = jsonObject.getBoolean(Utility.TAG_ERROR);
                    // On success, any server message is shown as a long toast and the activity
                    // finishes with RESULT_OK. The button is not re-enabled on this path because
                    // the screen closes.
                    if (!error) {
                        if (!jsonObject.isNull(TAG_MESSAGE)) {
                            String message = jsonObject.getString(TAG_MESSAGE);
                            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                        }

                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        String error_message = jsonObject.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CANCEL_ACCOUNT_DRIVER, Utility.TAG_LOG_ERROR, error_message));
                        Toast.makeText(getContext(), error_message, Toast.LENGTH_SHORT).show();
                        // Server errors, JSON errors and network errors all enable the button
                        // again, so the user can retry.
                        item.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    item.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.e(TAG, String.format("[%s][%s] %s", TAG_CANCEL_ACCOUNT_DRIVER, Utility.TAG_LOG_ERROR, error.getMessage()));
                item.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();

                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_CANCEL_ACCOUNT_DRIVER);
    }

    /**
     * Uses the same guards as cancelDriver. The request itself is built in Utility, which receives
     * the context, prefManager, strReq, the status and the button.
     */
    private void savePartner(Button item, final int status) {

        item.setEnabled(false);

        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                Utility.savePartnerOnline(getContext(), prefManager, strReq, status, item);
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                item.setEnabled(true);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            item.setEnabled(true);
        }
    }

    /**
     * Uses the same guards as cancelDriver before it sends the partner cancellation.
     */
    private void cancelPartner(Button item) {

        item.setEnabled(false);

        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                cancelPartnerOnline(item);
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                item.setEnabled(true);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            item.setEnabled(true);
        }
    }

    /**
     * Mirrors cancelDriverOnline with the partner cancel URL. Success shows any message and
     * finishes with RESULT_OK, and every failure enables the button again.
     */
    private void cancelPartnerOnline(final Button item) {

        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_ACCOUNT_PARTNER_CANCEL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.d(TAG, String.format("[%s][%s] %s", TAG_CANCEL_ACCOUNT_PARTNER, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean error = jsonObject.getBoolean(Utility.TAG_ERROR);
                    if (!error) {
                        if (!jsonObject.isNull(TAG_MESSAGE)) {
                            String message = jsonObject.getString(TAG_MESSAGE);
                            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                        }

                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        String error_message = jsonObject.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CANCEL_ACCOUNT_PARTNER, Utility.TAG_LOG_ERROR, error_message));
                        Toast.makeText(getContext(), error_message, Toast.LENGTH_SHORT).show();
                        item.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    item.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.e(TAG, String.format("[%s][%s] %s", TAG_CANCEL_ACCOUNT_PARTNER, Utility.TAG_LOG_ERROR, error.getMessage()));
                item.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();

                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_CANCEL_ACCOUNT_PARTNER);
    }

    /**
     * Disables the check item at once. Each path that sends no request enables it again: failed
     * validation, offline, or not logged in.
     */
    private void saveUserAddress(MenuItem item) {

        item.setEnabled(false);

        if (validateUserAddress()) {

            if (Utility.isOnline(getActivity())) {
                if (prefManager.isLoggedIn()) {

                    // Validation has already ensured that Address is not null. Province, city and
                    // district are sent as the numeric ids in Address, not the text in the fields.
                    // Language is "en" for spinner position 1 and "in" otherwise, and subscribe is
                    // "1" or "0".
                    saveUserAddressOnline(item,
                            viewHolder.nameText.getText().toString(),
                            viewHolder.phoneText.getText().toString(),
                            viewHolder.addressText.getText().toString(),
                            String.valueOf(Address.province),
                            String.valueOf(Address.city),
                            String.valueOf(Address.district),
                            viewHolder.languageSpinner.getSelectedItemPosition() == 1 ? "en" : "in",
                            (viewHolder.subscribeCheck.isChecked() ? "1" : "0"));
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    item.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                item.setEnabled(true);
            }
        } else
            item.setEnabled(true);
    }

    private void saveUserAddressOnline(final MenuItem item,
                                       final String name,
                                       final String phone_number,
                                       final String address,
                                       final String province,
                                       final String city,
                                       final String district,
                                       final String language,
                                       final String subscribe) {

        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_ACCOUNT_SETTING_SHIPMENT_UPDATE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_USER_ADDRESS, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean error = jsonObject.getBoolean(Utility.TAG_ERROR);
                    if (!error) {
                        // In two-language mode, a changed language sets RESULT_OK before
                        // finishing, and the new language is then stored. For example, stored "in"
                        // and sent "en" set the result and save "en". An unchanged language
                        // finishes without a result being set here.
                        if (prefManager.isHLDual()) {
                            if (!prefManager.getLanguage().equals(language)) {
                                getActivity().setResult(Activity.RESULT_OK);
                            }

                            prefManager.setLanguage(language);
                        }

                        // The screen closes after any successful save, so the menu item does not
                        // need to be enabled again on this path.
                        getActivity().finish();
                    } else {
                        String error_message = jsonObject.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_USER_ADDRESS, Utility.TAG_LOG_ERROR, error_message));
                        Toast.makeText(getContext(), error_message, Toast.LENGTH_SHORT).show();
                        item.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    item.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_USER_ADDRESS, Utility.TAG_LOG_ERROR, error.getMessage()));
                item.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_NAME, name);
                params.put(TAG_PHONE_NUMBER, phone_number);
                params.put(TAG_ADDRESS, address);
                params.put(TAG_PROVINCE, province);
                params.put(TAG_CITY, city);
                params.put(TAG_DISTRICT, district);
                // Language is sent only in two-language mode, the same condition under which the
                // spinner is shown.
                if (prefManager.isHLDual())
                    params.put(TAG_LANGUAGE, language);
                params.put(TAG_SUBSCRIBE, subscribe);
                // Every update carries version "1".
                params.put(TAG_VERSION, "1");

                return params;
            }

        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_MY_USER_ADDRESS);
    }

    /**
     * Checks every field instead of stopping at the first failure, so all problems are marked at
     * once. It returns false if any check fails.
     */
    private Boolean validateUserAddress() {

        String error_empty = getString(R.string.form_error_empty),
                error_min_length = getString(R.string.form_error_min_length),
                name = getString(R.string.my_user_address_form_name),
                address = getString(R.string.my_user_address_form_address),
                phone_number = getString(R.string.my_user_address_form_phone_number),
                province = getString(R.string.my_user_address_form_province),
                city = getString(R.string.my_user_address_form_city),
                district = getString(R.string.my_user_address_form_district);
        // The minimum lengths come from integer resources. For example, with a name minimum of 3,
        // "Al" gets the minimum-length error and an empty name gets only the empty error, never
        // both.
        int name_min_length = getResources().getInteger(R.integer.my_user_address_form_name_min_length),
                address_min_length = getResources().getInteger(R.integer.my_user_address_form_address_min_length),
                phone_number_min_length = getResources().getInteger(R.integer.my_user_address_form_phone_number_min_length);

        Boolean isValid = true;

        if (viewHolder.nameText.length() == 0) {
            viewHolder.nameLayout.setError(String.format(error_empty, name));
            isValid = false;
        } else if (viewHolder.nameText.length() < name_min_length) {
            viewHolder.nameLayout.setError(String.format(error_min_length, name, name_min_length));
            isValid = false;
        }

        if (viewHolder.addressText.length() == 0) {
            viewHolder.addressLayout.setError(String.format(error_empty, address));
            isValid = false;
        } else if (viewHolder.addressText.length() < address_min_length) {
            viewHolder.addressLayout.setError(String.format(error_min_length, address, address_min_length));
            isValid = false;
        }

        if (viewHolder.phoneText.length() == 0) {
            viewHolder.phoneLayout.setError(String.format(error_empty, phone_number));
            isValid = false;
        } else if (viewHolder.phoneText.length() < phone_number_min_length) {
            viewHolder.phoneLayout.setError(String.format(error_min_length, phone_number, phone_number_min_length));
            isValid = false;
        }

        // The region fields are judged by the names stored in Address, not by the text fields. A
        // null Address fails all three checks.
        if (Address == null || Address.province_name == null) {
            viewHolder.provinceLayout.setError(String.format(error_empty, province));
            isValid = false;
        }

        if (Address == null || Address.city_name == null) {
            viewHolder.cityLayout.setError(String.format(error_empty, city));
            isValid = false;
        }

        if (Address == null || Address.district_name == null) {
            viewHolder.districtLayout.setError(String.format(error_empty, district));
            isValid = false;
        }

        return isValid;
    }

    @Override
    public void onStart() {

        super.onStart();

        // Fetches again only when the last request was cancelled, e.g. by onStop, and no address
        // has been loaded yet. Being stopped mid-fetch therefore retries on return, while a load
        // that never sent a request, as when offline, does not.
        if (strReq != null && strReq.isCanceled() && Address == null) {
            viewUserAddress();
        }
    }

    @Override
    public void onStop() {

        // Only the request currently stored in strReq is cancelled, and Volley delivers no
        // response for it afterwards.
        if (strReq != null)
            strReq.cancel();

        super.onStop();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Lets a later view creation of this object fetch the address again.
        isFirst = true;
    }

    /**
     * Looks up the form views once. The toolbar title is found in the activity rather than in the
     * fragment's view, which is why the activity is passed in.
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
        public final Button driverButton;
        public final Button cancelButton;
        public final Button partnerButton;
        public final Button cancelPartnerButton;

        public final LinearLayout languageLayout;
        public final Spinner languageSpinner;

        public final Button logoutAllButton;

        public final CheckBox subscribeCheck;

        public ViewHolder(View view, Activity activity) {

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
            driverButton = view.findViewById(R.id.driver_button);
            cancelButton = view.findViewById(R.id.button_cancel);
            partnerButton = view.findViewById(R.id.partner_button);
            cancelPartnerButton = view.findViewById(R.id.button_partner_cancel);

            languageLayout = view.findViewById(R.id.language_layout);
            languageSpinner = view.findViewById(R.id.spinner_language);

            logoutAllButton = view.findViewById(R.id.logout_all);

            subscribeCheck = view.findViewById(R.id.subscribe);
        }
    }
}
