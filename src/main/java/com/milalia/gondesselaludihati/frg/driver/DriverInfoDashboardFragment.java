/*
 * Runs the driver dashboard: vehicle details, an on-duty switch, an auto-accept checkbox and the
 * driver's active orders. viewDriver posts a view request, and on success loadDriver stores the
 * Account and fills the screen. A click on the switch or the checkbox goes through updateDriver,
 * which sends both states to the server and disables the controls until the reply arrives.
 * resetDriver copies account's flags back onto the controls and re-enables them, and setDutyStatus
 * starts or stops LocationService to match the switch.
 */
package com.milalia.gondesselaludihati.frg.driver;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.ord.OrderDetailActivity;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Account;
import com.milalia.gondesselaludihati.model.Order;
import com.milalia.gondesselaludihati.service.LocationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverInfoDashboardFragment extends Fragment {
    private static final String TAG = DriverInfoDashboardFragment.class.getSimpleName();

    private static final String TAG_VIEW_ACCOUNT_DRIVER = "view_account_driver";
    private static final String TAG_UPDATE_ACCOUNT_DRIVER = "update_account_driver";

    private static final String TAG_ACCOUNT = "account";
    private static final String TAG_MESSAGE = "message";
    private static final String TAG_DRIVER_ORDER = "driver_order";
    private static final String TAG_DRIVER_AUTO_ACCEPT = "driver_auto_accept";

    public static DriverInfoDashboardFragment newInstance() {
        return new DriverInfoDashboardFragment();
    }

    private PrefManager prefManager;
    private ViewHolder viewHolder;
    private View rootView;
    /**
     * Holds only the latest request. Each view or update replaces it, and onStop cancels whatever
     * it holds at that moment.
     */
    private StringRequest strReq;

    /**
     * Set from the last successful view response; a successful update reply writes the sent flags
     * back into it.
     */
    private Account account;

    public DriverInfoDashboardFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_driver_info_dashboard, container, false);
        viewHolder = new ViewHolder(rootView);
        rootView.setTag(viewHolder);

        init();
        viewDriver();

        return rootView;
    }

    /**
     * Any return from an order detail opened from the list reloads the driver, whatever the result
     * code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Utility.REQUEST_ACCOUNT_VIEW_ORDER_SHOPPING) {
            viewDriver();
        }
    }

    private void init() {
        prefManager = new PrefManager(getActivity());

        viewHolder.licensePlateLabel.setText(prefManager.getTextDriverLicensePlate());
        viewHolder.modelLabel.setText(prefManager.getTextDriverModel());

        // Both controls start disabled because resetDriver, which re-enables them, reads account,
        // and account is null until the first load.
        viewHolder.dutySwitch.setEnabled(false);
        viewHolder.autoAcceptCheck.setEnabled(false);

        // These are click listeners, not checked-change listeners, so setChecked calls from
        // resetDriver and updateDriver never send an update.
        viewHolder.dutySwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateDriver();
            }
        });

        viewHolder.autoAcceptCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateDriver();
            }
        });
    }

    /**
     * The view request is sent only when the device is online and the user is logged in. Otherwise
     * a toast is shown and the controls stay as they are.
     */
    private void viewDriver() {
        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                viewDriverOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewDriverOnline() {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ACCOUNT_DRIVER_VIEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_DRIVER, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject json = new JSONObject(response);

                    // A success reply whose account is null or missing changes nothing, so the
                    // controls keep their current state.
                    if (!json.getBoolean(Utility.TAG_ERROR)) {
                        if (!json.isNull(TAG_ACCOUNT)) {
                            account = new Account(json.getJSONObject(TAG_ACCOUNT), Account.FROM_ACCOUNT_DRIVER_VIEW);
                            loadDriver();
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
            // Sent as the POST form fields: user token, language and app id.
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
     * Fills the screen from account and rebuilds the order list on every call.
     */
    private void loadDriver() {
        viewHolder.licensePlateText.setText(account.driver_license_plate);
        viewHolder.modelText.setText(account.driver_model);

        // resetDriver runs before setDutyStatus so the service follows the server's duty flag
        // rather than whatever the switch showed before.
        resetDriver();
        // The checkbox is shown only when the flag is exactly 1.
        viewHolder.autoAcceptCheck.setVisibility(account.driver_auto_accept_flag == 1 ? View.VISIBLE : View.GONE);
        setDutyStatus();

        // A null order list counts as empty. The list is final because the click listener below
        // indexes into it.
        final ArrayList<Order> orders = account.orders != null ? account.orders : new ArrayList<Order>();
        ArrayList<String> orderTexts = new ArrayList<>();
        // The texts are built in list order, so a row's position is also its index in orders.
        for (Order order : orders) {
            orderTexts.add(String.format(Locale.getDefault(), getString(R.string.account_driver_order_active), order.order_no));
        }

        viewHolder.orderList.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.list_driver_info_dashboard_order, orderTexts));
        viewHolder.orderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getContext(), OrderDetailActivity.class);
                intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, orders.get(position).unique_id);
                // Opened for a result, so returning from the detail screen reaches
                // onActivityResult and reloads the dashboard.
                intent.putExtra(Utility.EXTRA_DRIVER_FLAG, 1);
                startActivityForResult(intent, Utility.REQUEST_ACCOUNT_VIEW_ORDER_SHOPPING);
            }
        });
        // With no orders, both the label and the list are hidden.
        viewHolder.orderLabel.setVisibility(orders.size() > 0 ? View.VISIBLE : View.GONE);
        viewHolder.orderList.setVisibility(orders.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads the switch, not account, so it follows what the user currently sees.
     */
    private void setDutyStatus() {
        boolean onDuty = viewHolder.dutySwitch.isChecked();

        viewHolder.statusText.setText(String.format(Locale.getDefault(),
                getString(onDuty ? R.string.driver_info_dashboard_on_duty : R.string.driver_info_dashboard_off_duty),
                prefManager.getTextDriver()));

        Intent intent = new Intent(getContext(), LocationService.class);
        boolean running = Utility.isMyServiceRunning(getContext(), LocationService.class);
        // The service is started only when it is not running and stopped only when it is running,
        // so a second start is avoided. ContextCompat uses the foreground-service start where the
        // platform requires it.
        if (onDuty && !running) {
            ContextCompat.startForegroundService(getContext(), intent);
        } else if (!onDuty && running) {
            getContext().stopService(intent);
        }
    }

    /**
     * Only when the switch is on and neither fine nor coarse location is granted does this request
     * both permissions, turn the switch back off and return without sending anything. A checkbox
     * click while the switch is on also hits this check.
     */
    private void updateDriver() {
        if (viewHolder.dutySwitch.isChecked() &&
                ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, Utility.REQUEST_PERMISSION_LOCATION);
            Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();
            viewHolder.dutySwitch.setChecked(false);
            return;
        }

        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                // Disabling both controls keeps a second update from being sent while one is in
                // flight; resetDriver re-enables them afterwards.
                viewHolder.dutySwitch.setEnabled(false);
                viewHolder.autoAcceptCheck.setEnabled(false);
                // Both flags are sent as "1" or "0" every time, whichever control was clicked.
                updateDriverOnline(viewHolder.dutySwitch.isChecked() ? "1" : "0", viewHolder.autoAcceptCheck.isChecked() ? "1" : "0");
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                // Puts the clicked control back to the state stored in account.
                resetDriver();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            resetDriver();
        }
    }

    private void resetDriver() {
        // Any flag other than 1 shows as unchecked.
        viewHolder.dutySwitch.setChecked(account.driver_order == 1);
        viewHolder.autoAcceptCheck.setChecked(account.driver_auto_accept == 1);
        viewHolder.dutySwitch.setEnabled(true);
        viewHolder.autoAcceptCheck.setEnabled(true);
    }

    private void updateDriverOnline(final String driverOrder, final String driverAutoAccept) {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ACCOUNT_DRIVER_UPDATE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_DRIVER, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject json = new JSONObject(response);

                    if (!json.getBoolean(Utility.TAG_ERROR)) {
                        if (!json.isNull(TAG_MESSAGE)) {
                            Toast.makeText(getContext(), json.getString(TAG_MESSAGE), Toast.LENGTH_SHORT).show();
                        }

                        // The flags are stored only on success, and before setDutyStatus, so the
                        // service follows the confirmed state. For example, switching on sends
                        // "1"; on success driver_order becomes 1, the service starts, and
                        // resetDriver keeps the switch on.
                        account.driver_order = Integer.parseInt(driverOrder);
                        account.driver_auto_accept = Integer.parseInt(driverAutoAccept);
                        setDutyStatus();
                    } else {
                        String errorMsg = json.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_DRIVER, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs after every reply. After a server error or a malformed reply, it reverts
                // the controls to account's earlier flags and re-enables them.
                resetDriver();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_DRIVER, Utility.TAG_LOG_ERROR, error.getMessage()));
                // A network failure also reverts the controls to account's flags and re-enables
                // them.
                resetDriver();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                params.put(TAG_DRIVER_ORDER, driverOrder);
                params.put(TAG_DRIVER_AUTO_ACCEPT, driverAutoAccept);

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_ACCOUNT_DRIVER);
    }

    @Override
    public void onStop() {
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    /**
     * Binds the dashboard views from the fragment's own layout.
     */
    public static class ViewHolder {
        public final TextView statusText;
        public final SwitchCompat dutySwitch;
        public final CheckBox autoAcceptCheck;
        public final TextView licensePlateLabel;
        public final TextView licensePlateText;
        public final TextView modelLabel;
        public final TextView modelText;
        public final TextView orderLabel;
        public final ListView orderList;

        public ViewHolder(View rootView) {
            statusText = rootView.findViewById(R.id.driver_duty_status);
            dutySwitch = rootView.findViewById(R.id.driver_duty);
            autoAcceptCheck = rootView.findViewById(R.id.driver_auto_accept);
            licensePlateLabel = rootView.findViewById(R.id.driver_license_plate_label);
            licensePlateText = rootView.findViewById(R.id.driver_license_plate);
            modelLabel = rootView.findViewById(R.id.driver_model_label);
            modelText = rootView.findViewById(R.id.driver_model);
            orderLabel = rootView.findViewById(R.id.driver_order_label);
            orderList = rootView.findViewById(R.id.driver_order_list);
        }
    }
}
