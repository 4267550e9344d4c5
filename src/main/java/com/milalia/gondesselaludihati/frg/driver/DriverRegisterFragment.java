/*
 * Lets a signed-in user apply as a driver, edit the license plate, vehicle model and vehicle
 * types, and, once status is 2, toggle order intake and share location on a map. Each action
 * follows the same path: a helper checks connectivity, login, input and location permission, then
 * sends a Volley request. The response handler updates the shared fields and views, and may close
 * the host activity with RESULT_OK. The account, form flags, type list, location request and the
 * latest request live in fields that later callbacks read. The account fetch must finish before
 * loadDriver, and loadDriver runs before the vehicle-type fetch, so saved types can be
 * preselected.
 */
package com.milalia.gondesselaludihati.frg.driver;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.textfield.TextInputLayout;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.ord.OrderDetailActivity;
import com.milalia.gondesselaludihati.frg.form.FormViewFragment;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Account;
import com.milalia.gondesselaludihati.model.CourrierIcon;
import com.milalia.gondesselaludihati.model.DriverType;
import com.milalia.gondesselaludihati.widget.dialog.DriverTypeDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverRegisterFragment extends Fragment {
    private static final String TAG = DriverRegisterFragment.class.getSimpleName();

    /**
     * Tags passed to the request queue for each call, also used as the first bracket in log lines
     * so responses can be told apart.
     */
    private static final String TAG_VIEW_ACCOUNT_DRIVER = "view_account_driver";

    private static final String TAG_VIEW_APP_DRIVER_ICON = "view_app_driver_icon";

    private static final String TAG_UPDATE_ACCOUNT_DRIVER = "update_account_driver";
    private static final String TAG_UPDATE_ACCOUNT_DRIVER_ORDER = "update_account_driver_order";
    private static final String TAG_UPDATE_ACCOUNT_DRIVER_LOCATION = "update_account_driver_location";
    private static final String TAG_SAVE_ACCOUNT_DRIVER_ICON = "save_account_driver_photo";

    /**
     * Keys read from JSON responses and sent as form or query parameters to the server.
     */
    private static final String TAG_ACCOUNT = "account";
    private static final String TAG_RESULT = "result";
    private static final String TAG_MESSAGE = "message";
    private static final String TAG_DRIVER_ORDER = "driver_order";
    private static final String TAG_DRIVER_LICENSE_PLATE = "driver_license_plate";
    private static final String TAG_DRIVER_STATUS = "driver_status";
    private static final String TAG_DRIVER_MODEL = "driver_model";
    private static final String TAG_DRIVER_LAT = "driver_lat";
    private static final String TAG_DRIVER_LNG = "driver_lng";
    private static final String TAG_DRIVER_REGISTER_FORM_VIEW_UID = "driver_register_form_view_uid";
    private static final String TAG_DRIVER_REGISTER_FORM_FLAG = "driver_register_form_flag";
    private static final String TAG_DRIVER_TYPES = "driver_types";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_IMAGE = "image";
    private static final String TAG_IMAGE_TYPE = "image_type";

    private View rootView;
    private ViewHolder viewHolder;

    /**
     * Fused location client created in init; every location read and update subscription goes
     * through it.
     */
    FusedLocationProviderClient mFusedLocationClient;
    /**
     * Shared by saveDriver and updateDriverLocation; whichever path last falls back to live
     * updates overwrites both fields, and the callback unsubscribes using the field's current
     * value.
     */
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;

    /**
     * Filled by the account fetch; loadDriver, the vehicle-type preselection and onResume all read
     * it, and it stays null until that response parses.
     */
    private Account account;
    /**
     * Both come from the account response, defaulting to 0 and null when absent; together they
     * decide whether an extra form is attached and must be satisfied before applying.
     */
    private int driver_register_form_flag;
    private String driver_register_form_view_uid;
    /**
     * Stays null unless loadDriver attached a form; saveDriver and saveDriverOnline treat null as
     * "no form present".
     */
    private FormViewFragment formViewFragment;

    /**
     * Null until the icon endpoint returns a list; onResume uses null as the signal to fetch
     * again.
     */
    private ArrayList<CourrierIcon> courrierIcons;
    /**
     * Vehicle types shown to the user; may hold null placeholders that every reader skips.
     */
    private ArrayList<DriverType> types;

    /**
     * Holds only the most recently created request, since each online helper replaces it; onStop
     * cancels whatever it points to.
     */
    private StringRequest strReq;
    private PrefManager prefManager;

    private Boolean isFirst = true;

    public DriverRegisterFragment() { setHasOptionsMenu(true); }

    /**
     * Returning from the order detail screen reloads the account whatever the result code, so a
     * finished or changed order is reflected.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Utility.REQUEST_DRIVER_REGISTER_DETAIL)
            viewDriver();

        super.onActivityResult(requestCode, resultCode, data);
    }

    public static DriverRegisterFragment newInstance() { return new DriverRegisterFragment(); }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        isFirst = true;

        super.onCreate(savedInstanceState);
    }

    /**
     * init must run before viewDriver because the request's getParams reads prefManager, which
     * init creates.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_driver_register, container, false);
        // The holder takes the activity as well as the root view because the toolbar title lives
        // in the host activity's layout, not in this fragment's.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        init();
        viewDriver();

        return rootView;
    }

    /**
     * Sets up preferences, the location client, labels and error clearing; it sends no request and
     * does not wait for the permission answer.
     */
    private void init() {
        prefManager = new PrefManager(getActivity());
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());

        // Permission is requested only when neither fine nor coarse location is granted; the
        // result is not awaited here, so later steps check again.
        if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, Utility.REQUEST_PERMISSION_LOCATION_ONMAPREADY);
            Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();
        }

        // The app_type integer resource chooses the toolbar title: 1 shows the app name, any other
        // value shows the driver label from preferences.
        if (getResources().getInteger(R.integer.app_type) == 1) {
            viewHolder.toolbarText.setText(getString(R.string.app_name));
        } else {
            viewHolder.toolbarText.setText(prefManager.getTextDriver());
        }

        viewHolder.modelLayout.setHint(prefManager.getTextDriverModel());
        viewHolder.licensePlateLayout.setHint(prefManager.getTextDriverLicensePlate());

        // The apply label is a format string with one slot filled by the driver label, for example
        // "Apply as %s" with "Courier" gives "Apply as Courier".
        viewHolder.applyButton.setText(String.format(Locale.getDefault(), getString(R.string.account_driver_apply), prefManager.getTextDriver()));

        // Both watchers clear the field's error as soon as the text changes, so errors set by
        // validateDriver vanish while the user types.
        viewHolder.licensePlateText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.licensePlateLayout.setErrorEnabled(false);
            }
        });

        viewHolder.modelText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.modelLayout.setErrorEnabled(false);
            }
        });
    }

    /**
     * Offline devices get a toast and no request; nothing retries automatically except
     * onActivityResult calling this again.
     */
    private void viewDriver() {
        if (Utility.isOnline(getActivity()))
            viewDriverOnline();
        else
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Fetches the current driver account by POST with the user token, language and app id as form
     * parameters.
     */
    private void viewDriverOnline() {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ACCOUNT_DRIVER_VIEW, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_DRIVER, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject json = new JSONObject(response);

                    // This endpoint signals failure through the error flag and error-message key,
                    // unlike the icon and register endpoints, which use success and message.
                    if (! json.getBoolean(Utility.TAG_ERROR)) {
                        if (! json.isNull(TAG_ACCOUNT)) {
                            JSONObject jsonDriver = json.getJSONObject(TAG_ACCOUNT);
                            // On a present account the flags are stored before loadDriver, since
                            // loadDriver reads them to decide whether to attach the form.
                            account = new Account(jsonDriver, 2);

                            // Missing keys fall back to flag 0 and a null uid, which later means
                            // no extra form is needed.
                            driver_register_form_flag = (! json.isNull(TAG_DRIVER_REGISTER_FORM_FLAG)) ? json.getInt(TAG_DRIVER_REGISTER_FORM_FLAG) : 0;
                            driver_register_form_view_uid = (! json.isNull(TAG_DRIVER_REGISTER_FORM_VIEW_UID)) ? json.getString(TAG_DRIVER_REGISTER_FORM_VIEW_UID) : null;

                            loadDriver();
                        } else {
                            // A response without an account closes the host activity with
                            // RESULT_OK instead of showing an empty form.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        String errorMsg = json.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_DRIVER, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_DRIVER, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            // Sends the token in the form body; this request adds no Authorization header.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ACCOUNT_DRIVER);
    }

    /**
     * Same online guard as viewDriver, used for the vehicle type list.
     */
    private void viewAppDriverIcon() {
        if (Utility.isOnline(getActivity()))
            viewAppDriverIconOnline();
        else
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Fetches the vehicle icons for this app by GET, with the app id appended to the URL path and
     * a bearer token in the headers.
     */
    private void viewAppDriverIconOnline() {
        strReq = new StringRequest(Request.Method.GET, Utility.URL_APP_COURRIER_ICON_VIEW_ALL + getString(R.string.app_view_uid), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_APP_DRIVER_ICON, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject json = new JSONObject(response);

                    // Success is read from the success key; on failure the message key is shown.
                    if (json.getBoolean(Utility.TAG_SUCCESS)) {
                        if (! json.isNull(Utility.TAG_DATA)) {
                            // The context is passed so icon data can be turned into app objects; a
                            // null result switches to the string-array fallback below.
                            courrierIcons = CourrierIcon.fromJsonCourrierIcon(json.getJSONArray(Utility.TAG_DATA), getContext());

                            // Fallback list: one type per vehicle_type string, with the array
                            // index as the type id, for example index 2 gives DriverType(2, third
                            // string).
                            if (getContext() != null && courrierIcons == null) {
                                String[] courrierTypes = getResources().getStringArray(R.array.vehicle_type);
                                types = new ArrayList<>();

                                for (int i = 0, len = courrierTypes.length; i < len; i ++) {
                                    DriverType type = new DriverType(i, courrierTypes[i]);

                                    // A type starts selected when its id is among the account's
                                    // saved driver types, so reopening the screen shows earlier
                                    // choices.
                                    if (account != null &&
                                        account.driverTypes != null &&
                                        account.driverTypes.size() > 0 &&
                                        account.driverTypes.contains(type.type))
                                        type.selected = true;

                                    types.add(type);
                                }
                            }

                            // One entry per icon, keeping positions aligned with the icon list.
                            // Named icons use their own type id; unnamed ones fall back to the
                            // string array at the same index; beyond the array a null placeholder
                            // is stored. Example: three icons, only the first named, array of two
                            // strings gives [icon type, DriverType(1, array[1]), null].
                            if (getContext() != null && courrierIcons != null) {
                                String[] courrierTypes = getResources().getStringArray(R.array.vehicle_type);
                                types = new ArrayList<>();

                                for (int i = 0, len = courrierIcons.size(); i < len; i ++) {
                                    CourrierIcon courrierIcon = courrierIcons.get(i);

                                    if (courrierIcon != null && courrierIcon.name != null) {
                                        DriverType type = new DriverType(courrierIcon.courrier_type, courrierIcon.name);

                                        if (account != null &&
                                            account.driverTypes != null &&
                                            account.driverTypes.size() > 0 &&
                                            account.driverTypes.contains(type.type))
                                            type.selected = true;

                                        types.add(type);
                                    } else if (i < courrierTypes.length) {
                                        DriverType type = new DriverType(i, courrierTypes[i]);

                                        if (account != null &&
                                            account.driverTypes != null &&
                                            account.driverTypes.size() > 0 &&
                                            account.driverTypes.contains(type.type))
                                            type.selected = true;

                                        types.add(type);
                                    } else {
                                        types.add(null);
                                    }
                                }
                            }

                            // Types is only rebuilt while the fragment has a context; otherwise it
                            // keeps its earlier value, possibly null, and the button is left
                            // without a listener.
                            if (types != null) {
                                viewHolder.typeButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The dialog receives this fragment; getTypes and setTypes
                                        // are the public members it can reach.
                                        new DriverTypeDialog(DriverRegisterFragment.this).show(getActivity().getSupportFragmentManager(), TAG_DRIVER_TYPES);
                                    }
                                });

                                // Refreshes the summary label immediately so preselected types
                                // show before any dialog is opened.
                                setTypes();
                            }
                        } else {
                            // A successful response with no data closes the host activity with
                            // RESULT_OK.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        String errorMsg = json.getString(Utility.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_APP_DRIVER_ICON, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Only the raw error body is logged; the user sees no message for a failed icon
                // request.
                NetworkResponse response = error.networkResponse;

                if (response != null && response.data != null) {
                    String errorStr = new String(response.data);
                    Log.i(TAG, errorStr);
                }
            }

        }) {
            // Authorizes with the stored bearer token and asks for JSON in the user's language.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();

                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_APP_DRIVER_ICON);
    }

    /**
     * Returns the live list, not a copy, so flipping selected on an entry changes what setTypes
     * and saveDriver read.
     */
    public ArrayList<DriverType> getTypes() { return types; }

    /**
     * Builds the comma-separated summary of selected type names; types must be non-null here or
     * the loop throws.
     */
    public void setTypes() {
        String typeStr = "";

        for (DriverType type : types) {
            if (type != null && type.name != null && type.selected) {
                // Each selected name is prefixed with ", ", so two picks "Car" and "Bike" give ",
                // Car, Bike"; the substring below drops the first two characters to give "Car,
                // Bike".
                typeStr += ", " + type.name;
            }
        }

        if (typeStr.length() > 0) {
            viewHolder.typeLabelText.setText(typeStr.substring(2));
        } else {
            // With nothing selected the label is cleared rather than left showing an older
            // summary.
            viewHolder.typeLabelText.setText(null);
        }
    }

    /**
     * Fills the form from the account, then shows controls by driver status, optionally attaches
     * the extra form and the active-order link, and finally fetches vehicle types.
     */
    private void loadDriver() {
        viewHolder.licensePlateText.setText(account.driver_license_plate);
        viewHolder.modelText.setText(account.driver_model);
        // The order checkbox is ticked only when driver_order is exactly 1.
        viewHolder.orderCheck.setChecked(account.driver_order == 1);

        // All three status controls are hidden first so the branches below only have to reveal
        // what applies; with status 1 none of them is shown.
        viewHolder.applyButton.setVisibility(View.GONE);
        viewHolder.orderCheck.setVisibility(View.GONE);
        viewHolder.updateButton.setVisibility(View.GONE);

        Utility.changeBackgroundColor(getContext(), viewHolder.typeButton);

        // Status 0 keeps the fields editable and offers the apply button, which sends status 1.
        if (account.driver_status == 0) {
            viewHolder.applyButton.setVisibility(View.VISIBLE);

            Utility.changeBackgroundColor(getContext(), viewHolder.applyButton);
            viewHolder.applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveDriver(viewHolder.applyButton, 1);
                }
            });

            viewHolder.mapView.setVisibility(View.GONE);

            viewHolder.modelText.setEnabled(true);
            viewHolder.licensePlateText.setEnabled(true);
            viewHolder.typeButton.setEnabled(true);
        } else if (account.driver_status == 2) {
            viewHolder.orderCheck.setVisibility(View.VISIBLE);
            viewHolder.updateButton.setVisibility(View.VISIBLE);

            Utility.changeBackgroundColor(getContext(), viewHolder.updateButton);
            viewHolder.updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateDriver(viewHolder.updateButton);
                }
            });

            viewHolder.modelText.setEnabled(false);
            viewHolder.licensePlateText.setEnabled(false);
            viewHolder.typeButton.setEnabled(false);

            updateDriverLocation();
        }

        // The extra form is attached only for status 0 or 1, when the flag is 1 and a non-empty
        // form uid was returned.
        if ((account.driver_status == 0 || account.driver_status == 1) && driver_register_form_flag == 1 && driver_register_form_view_uid != null && driver_register_form_view_uid.length() > 0) {
            // Built with mode 1 and the form uid and placed in the container_form view through a
            // committed transaction.
            formViewFragment = FormViewFragment.newInstance(1, driver_register_form_view_uid);

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(R.id.container_form, formViewFragment);
            ft.commit();
        }

        // An active order exposes a link showing its number; opening it starts the detail screen
        // for a result so this screen reloads afterwards.
        if (account.order != null) {
            viewHolder.orderActiveButton.setVisibility(View.VISIBLE);

            Utility.changeTextColor(getContext(), viewHolder.orderActiveButton);
            viewHolder.orderActiveButton.setText(String.format(Locale.getDefault(), getString(R.string.account_driver_order_active), account.order.order_no));
            viewHolder.orderActiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent menuIntent = new Intent(getContext(), OrderDetailActivity.class);
                    // The detail screen is told it is opened by a driver and which order to load
                    // by its unique id.
                    menuIntent.putExtra(Utility.EXTRA_DRIVER_FLAG, 1);
                    menuIntent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, account.order.unique_id);
                    startActivityForResult(menuIntent, Utility.REQUEST_DRIVER_REGISTER_DETAIL);
                }
            });
        } else {
            viewHolder.orderActiveButton.setVisibility(View.GONE);
        }

        // Runs last so the account, and with it the saved driver types, is already set when the
        // type list is built.
        viewAppDriverIcon();
    }

    /**
     * Validates, checks the extra form, connectivity, login and permission, then obtains a
     * location before registering. The button is disabled at once to block repeat taps, and each
     * early exit re-enables it.
     */
    private void saveDriver(final Button item, final int status) {
        item.setEnabled(false);

        if (validateDriver()) {
            // With a non-zero form flag the save stops if no form was attached, or if the form
            // neither validates nor is already marked filled.
            if (driver_register_form_flag != 0 && (formViewFragment == null || (! formViewFragment.validate() && ! formViewFragment.filled))) {
                item.setEnabled(true); return;
            }

            if (Utility.isOnline(getActivity())) {
                if (prefManager.isLoggedIn()) {
                    // Field values are read now, before the asynchronous location lookup, so the
                    // request uses what was on screen at tap time.
                    final String driverLicensePlate = viewHolder.licensePlateText.getText().toString();
                    final String driverModel = viewHolder.modelText.getText().toString();

                    // Selected type ids are joined with a leading comma, for example ids 0 and 2
                    // give ",0,2", and substring(1) later yields "0,2".
                    String driverTypes = "";
                    if (types != null) for (DriverType type : types) {
                        if (type != null && type.name != null && type.selected) {
                            driverTypes += "," + type.type;
                        }
                    }

                    // Without any location permission the request is re-issued and the save stops,
                    // since a location is required.
                    if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, Utility.REQUEST_PERMISSION_LOCATION_ONMAPREADY);
                        Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();
                        item.setEnabled(true);
                        return;
                    }

                    // A final copy is needed for use inside the listener and location callback.
                    final String driverTypesLabel = driverTypes;
                    // The success listener is bound to the activity and receives the cached last
                    // location, which may be null.
                    mFusedLocationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {

                        @Override
                        public void onSuccess(final Location location) {
                            if (location != null) {
                                // An empty type string means nothing was selected; the user is
                                // told to pick a type and no request is sent.
                                if (driverTypesLabel.length() > 0)
                                    saveDriverOnline(item, driverLicensePlate, driverModel, status, location, driverTypesLabel.substring(1));
                                else {
                                    Toast.makeText(getContext(), getString(R.string.empty_driver_type), Toast.LENGTH_LONG).show();
                                    item.setEnabled(true);
                                }
                            } else {
                                // Without a cached fix the message says either that location
                                // services are off or that the user should wait.
                                if (! Utility.isLocationEnabled(getContext())) {
                                    Toast.makeText(getContext(), getString(R.string.permission_location_error_when_granted), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getContext(), getString(R.string.permission_location_error_wait), Toast.LENGTH_LONG).show();
                                }

                                // Falls back to live high-accuracy updates every 3000 ms; the
                                // button stays disabled until a fix arrives and the callback
                                // continues.
                                locationRequest = LocationRequest.create();
                                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                                locationRequest.setInterval(3000);

                                locationCallback = new LocationCallback() {
                                    @Override
                                    public void onLocationResult(LocationResult locationResult) {
                                        if (locationResult == null) return;

                                        // Each non-null location in the delivered batch runs the
                                        // same type check and save as the cached path.
                                        for (Location location : locationResult.getLocations()) {
                                            if (location != null)
                                            {
                                                if (driverTypesLabel.length() > 0)
                                                    saveDriverOnline(item, driverLicensePlate, driverModel, status, location, driverTypesLabel.substring(1));
                                                else {
                                                    Toast.makeText(getContext(), getString(R.string.empty_driver_type), Toast.LENGTH_LONG).show();
                                                    item.setEnabled(true);
                                                }
                                            }
                                        }

                                        // Unsubscribes after the first delivered batch so location
                                        // stops being tracked once a position is available.
                                        if (mFusedLocationClient != null)
                                            mFusedLocationClient.removeLocationUpdates(locationCallback);
                                    }
                                };

                                // Location calls must sit behind a permission check, so it is
                                // repeated here before subscribing.
                                if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    return;
                                }

                                // Callbacks arrive on the looper of the thread running this
                                // listener, which the activity-bound task delivers on.
                                mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                            }
                        }
                    });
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
     * Sends the registration with the given status, fields, coordinates and comma-separated type
     * ids; the button is re-enabled when any response or error arrives.
     */
    private void saveDriverOnline(final Button item, final String driverLicensePlate, final String driverModel, final int status, final Location location, final String driverTypes) {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_USER_DRIVER_REGISTER, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_DRIVER, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject json = new JSONObject(response);

                    // A server message is shown on success when present, before deciding whether
                    // to close.
                    if (json.getBoolean(Utility.TAG_SUCCESS)) {
                        if (! json.isNull(TAG_MESSAGE)) {
                            String successMsg = json.getString(TAG_MESSAGE);
                            Toast.makeText(getContext(), successMsg, Toast.LENGTH_LONG).show();
                        }

                        // If an extra form is attached and not yet filled, its own save runs
                        // instead of closing; otherwise the host activity finishes with RESULT_OK.
                        if (driver_register_form_flag == 1 && formViewFragment != null && ! formViewFragment.filled) {
                            formViewFragment.saveOnline();
                        } else {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        String errorMsg = json.getString(Utility.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_DRIVER, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs after both success and failure parsing, including a JSON exception, so the
                // button is never left disabled after a reply.
                item.setEnabled(true);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                item.setEnabled(true);

                NetworkResponse response = error.networkResponse;

                if (response != null && response.data != null) {
                    String errorStr = new String(response.data);
                    Log.i(TAG, errorStr);
                }
            }

        }) {
            // Carries the bearer token in the header while getParams also sends the user token in
            // the body.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();

                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_DRIVER_LICENSE_PLATE, driverLicensePlate);
                params.put(TAG_DRIVER_MODEL, driverModel);
                params.put(TAG_DRIVER_STATUS, String.valueOf(status));
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                // Coordinates are added only for a non-null location; both callers pass one.
                if (location != null) {
                    params.put(TAG_DRIVER_LAT, String.valueOf(location.getLatitude()));
                    params.put(TAG_DRIVER_LNG, String.valueOf(location.getLongitude()));
                }

                params.put(TAG_DRIVER_TYPES, driverTypes);

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_ACCOUNT_DRIVER);
    }

    /**
     * Saves the order-intake toggle for status 2 drivers together with the current location; the
     * button stays disabled until the request completes or an exit path re-enables it.
     */
    private void updateDriver(final Button item) {
        item.setEnabled(false);

        if (validateDriver()) {
            if (Utility.isOnline(getActivity())) {
                if (prefManager.isLoggedIn()) {
                    // The checkbox state is sent as the string "1" or "0".
                    final String driverOrder = viewHolder.orderCheck.isChecked() ? "1" : "0";

                    if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, Utility.REQUEST_PERMISSION_LOCATION_ONMAPREADY);
                        Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();
                        item.setEnabled(true);
                    } else {
                        // Unlike saveDriver, this path does not subscribe to live updates; a null
                        // cached location only shows a message and re-enables the button.
                        mFusedLocationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {

                            @Override
                            public void onSuccess(Location location) {
                                if (location != null) {
                                    updateDriverOnline(item, driverOrder, location);
                                } else {
                                    Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();
                                    item.setEnabled(true);
                                }
                            }
                        });
                    }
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
     * Posts the order flag and coordinates, then redraws the map from the coordinates echoed back
     * in result.account.
     */
    private void updateDriverOnline(final Button item, final String driverOrder, final Location location) {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ACCOUNT_DRIVER_UPDATE_ORDER, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_DRIVER_ORDER, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject json = new JSONObject(response);

                    // Uses the error flag and error-message keys, like the account fetch.
                    if (! json.getBoolean(Utility.TAG_ERROR)) {
                        if (! json.isNull(TAG_MESSAGE)) {
                            String successMsg = json.getString(TAG_MESSAGE);
                            Toast.makeText(getContext(), successMsg, Toast.LENGTH_SHORT).show();
                        }

                        if (! json.isNull(TAG_RESULT)) {
                            JSONObject jsonAccount = json.getJSONObject(TAG_RESULT);

                            if (! jsonAccount.isNull(TAG_ACCOUNT)) {
                                JSONObject jsonDriver = jsonAccount.getJSONObject(TAG_ACCOUNT);

                                // The map is drawn only when both the echoed latitude and
                                // longitude are present.
                                if (! jsonDriver.isNull(TAG_DRIVER_LAT) && ! jsonDriver.isNull(TAG_DRIVER_LNG)) {
                                    loadDriverMap(jsonDriver.getString(TAG_DRIVER_LAT), jsonDriver.getString(TAG_DRIVER_LNG));
                                }
                            }
                        }
                    } else {
                        String errorMsg = json.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_DRIVER_ORDER, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }

                    // After a parsed reply the button comes back 800 ms later rather than at once;
                    // parse failures and network errors re-enable it immediately.
                    item.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            item.setEnabled(true);
                        }
                    }, 800);
                } catch (JSONException e) {
                    e.printStackTrace();
                    item.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_DRIVER_ORDER, Utility.TAG_LOG_ERROR, error.getMessage()));
                item.setEnabled(true);
            }
        }) {

            // Form body with token, language, order flag, app id and, when given, the coordinates
            // as decimal strings.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_DRIVER_ORDER, driverOrder);
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                if (location != null) {
                    params.put(TAG_DRIVER_LAT, String.valueOf(location.getLatitude()));
                    params.put(TAG_DRIVER_LNG, String.valueOf(location.getLongitude()));
                }

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_ACCOUNT_DRIVER_ORDER);
    }

    /**
     * Pushes the driver's position; it does nothing when offline or logged out, and with no
     * permission it only requests it and shows a toast.
     */
    private void updateDriverLocation() {
        if (Utility.isOnline(getActivity()) && prefManager.isLoggedIn()) {
            if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, Utility.REQUEST_PERMISSION_LOCATION_ONMAPREADY);
                Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();
            } else {
                mFusedLocationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {

                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            updateDriverLocationOnline(location);
                        } else {
                            // With location services off the user is told, and the update button
                            // is shown so the update can be tried by hand.
                            if (! Utility.isLocationEnabled(getContext())) {
                                Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();
                                viewHolder.updateButton.setVisibility(View.VISIBLE);
                            }

                            // Subscribes to 3000 ms high-accuracy updates and unsubscribes after
                            // the first batch, as in saveDriver.
                            locationRequest = LocationRequest.create();
                            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                            locationRequest.setInterval(3000);

                            locationCallback = new LocationCallback() {
                                @Override
                                public void onLocationResult(LocationResult locationResult) {
                                    if (locationResult == null) return;

                                    for (Location location : locationResult.getLocations()) {
                                        if (location != null)
                                        {
                                            // Every non-null location in the batch is posted, each
                                            // as its own request.
                                            updateDriverLocationOnline(location);
                                        }
                                    }

                                    if (mFusedLocationClient != null)
                                        mFusedLocationClient.removeLocationUpdates(locationCallback);
                                }
                            };

                            // Permission is checked again because the location API requires it
                            // before subscribing.
                            if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }

                            mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                        }
                    }
                });
            }
        }
    }

    /**
     * Posts coordinates and, without checking any success flag, shows the map when result.account
     * contains both latitude and longitude.
     */
    private void updateDriverLocationOnline(final Location location) {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ACCOUNT_DRIVER_UPDATE_LOCATION, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_DRIVER_LOCATION, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject json = new JSONObject(response);

                    if (! json.isNull(TAG_RESULT)) {
                        JSONObject jsonAccount = json.getJSONObject(TAG_RESULT);

                        if (!jsonAccount.isNull(TAG_ACCOUNT)) {
                            JSONObject jsonDriver = jsonAccount.getJSONObject(TAG_ACCOUNT);

                            if (!jsonDriver.isNull(TAG_DRIVER_LAT) && !jsonDriver.isNull(TAG_DRIVER_LNG)) {
                                loadDriverMap(jsonDriver.getString(TAG_DRIVER_LAT), jsonDriver.getString(TAG_DRIVER_LNG));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged; the user sees nothing and no retry is scheduled.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_DRIVER_LOCATION, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                if (location != null) {
                    params.put(TAG_DRIVER_LAT, String.valueOf(location.getLatitude()));
                    params.put(TAG_DRIVER_LNG, String.valueOf(location.getLongitude()));
                }

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_ACCOUNT_DRIVER_LOCATION);
    }

    /**
     * Shows the map view and centres it on the given coordinates with a marker; both strings must
     * parse as decimal numbers.
     */
    private void loadDriverMap(final String latStr, final String lngStr) {
        if (latStr == null || lngStr == null) return;

        viewHolder.mapView.setVisibility(View.VISIBLE);

        // The map view receives a fresh empty bundle and is created and resumed here, the first
        // time it is needed.
        Bundle mapViewBundle = new Bundle();
        viewHolder.mapView.onCreate(mapViewBundle);
        viewHolder.mapView.onResume();
        viewHolder.mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                Double lat = Double.parseDouble(latStr);
                Double lng = Double.parseDouble(lngStr);
                LatLng position = new LatLng(lat, lng);
                googleMap.addMarker(new MarkerOptions().position(position).title(getString(R.string.account_driver_map_marker)));
                // Zoom comes from an integer resource, and the camera jumps there without
                // animation.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, getContext().getResources().getInteger(R.integer.account_driver_default_zoom_map)));

                // The blue my-location layer is enabled only with a location permission; without
                // one the marker is still drawn.
                if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                googleMap.setMyLocationEnabled(true);
            }
        });
    }

    /**
     * Checks that plate and model are both non-empty; both are checked without stopping early, so
     * both errors can show at once.
     */
    private Boolean validateDriver() {
        Boolean status = true;
        String formError = getString(R.string.form_error_empty);

        String driverLicensePlate = getString(R.string.account_driver_form_license_plate);
        if (viewHolder.licensePlateText.length() == 0) {
            // The empty-field message is a format string filled with the field's label, for
            // example "%s is required" with "License plate".
            viewHolder.licensePlateLayout.setError(String.format(formError, driverLicensePlate));
            status = false;
        }

        String driverModel = getString(R.string.account_driver_form_model);
        if (viewHolder.modelText.length() == 0) {
            viewHolder.modelLayout.setError(String.format(formError, driverModel));
            status = false;
        }

        return status;
    }

    /**
     * Retries the vehicle-type fetch when the account has loaded but no icon list was stored,
     * which also covers the string-array fallback case.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (account != null && courrierIcons == null)
            viewAppDriverIcon();
    }

    /**
     * Cancels only the request stored last, so a reply cannot arrive after the fragment has
     * stopped.
     */
    @Override
    public void onStop() {
        if (strReq != null)
            strReq.cancel();

        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isFirst = true;
    }

    /**
     * Caches the fragment's views once per inflate; every field is final and looked up in the
     * constructor.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final AppCompatEditText licensePlateText;
        public final TextInputLayout licensePlateLayout;
        public final AppCompatEditText modelText;
        public final TextInputLayout modelLayout;
        public final Button applyButton;
        public final CheckBox orderCheck;
        public final Button updateButton;
        public final Button orderActiveButton;
        public final Button typeButton;
        public final TextView typeLabelText;
        public final MapView mapView;

        /**
         * All views come from the inflated root except the toolbar title, which must exist in the
         * activity's own layout.
         */
        public ViewHolder(View v, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            licensePlateText = v.findViewById(R.id.driver_license_plate);
            licensePlateLayout = v.findViewById(R.id.driver_license_plate_layout);
            modelText = v.findViewById(R.id.driver_model);
            modelLayout = v.findViewById(R.id.driver_model_layout);
            applyButton = v.findViewById(R.id.button_apply);
            orderCheck = v.findViewById(R.id.driver_order);
            updateButton = v.findViewById(R.id.button_update);
            orderActiveButton = v.findViewById(R.id.driver_order_active);
            typeButton = v.findViewById(R.id.type_button);
            typeLabelText = v.findViewById(R.id.type_label);
            mapView = v.findViewById(R.id.map_view);
        }
    }
}
