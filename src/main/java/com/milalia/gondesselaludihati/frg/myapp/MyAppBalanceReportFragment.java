/*
 * Shows an app's balance report as a header, three currency amounts (total, admin, users) and a
 * paged list of Balance rows, all loaded from two POST endpoints through Volley. The first request
 * fills every cached field and the list; the reload button then requests further pages, sending
 * the stored current page and redrawing the list from what Balance.fromJsonMyAppBalanceReport
 * returns. currentPage and numPage, set only by responses, decide whether the reload button is
 * shown. Fields outlive the view, so when the view is re-created the cached data is redrawn
 * without a network call. strReq holds the latest request so onStop can cancel it.
 */
package com.milalia.gondesselaludihati.frg.myapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.adpt.myapp.MyAppBalanceDetailAdapter;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Balance;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAppBalanceReportFragment extends Fragment {
    /**
     * Log tag used for every response and error line written by this fragment.
     */
    private static final String TAG = MyAppBalanceReportFragment.class.getSimpleName();

    /**
     * Keys read from the "result" object of both responses; currentPage is also sent back as a
     * request parameter.
     */
    private static final String TAG_RESULT = "result";
    private static final String TAG_APP_NAME = "app_name";
    private static final String TAG_CURRENCY = "currency";
    private static final String TAG_TOTAL = "total";
    private static final String TAG_ADMIN = "admin";
    private static final String TAG_USERS = "users";
    private static final String TAG_BALANCE = "balance";
    private static final String TAG_CURRENT_PAGE = "currentPage";
    private static final String TAG_NUM_PAGE = "numPage";

    /**
     * Each of these labels the log lines and serves as the Volley queue tag for its request.
     */
    private static final String TAG_VIEW_MY_APP_BALANCE_REPORT = "view_my_app_balance_report";
    private static final String TAG_VIEW_MY_APP_BALANCE_REPORT_TRANSACTION = "view_my_app_balance_report_transaction";

    /**
     * Parameter key for the value read from R.string.app_view_uid.
     */
    private static final String TAG_VIEW_UID = "view_uid";

    private static final String TAG_USERS_VIEW_UID = "users_view_uid";
    private static final String TAG_BALANCE_ADJUST_ADMIN = "balance_adjust_admin";
    /**
     * Parameter key sent with the value "1" in both requests.
     */
    private static final String TAG_ADMIN_FLAG = "admin_flag";

    // Layouts
    private View rootView;
    /**
     * Rebuilt on every onCreateView, so it always points at the current view's widgets.
     */
    private ViewHolder viewHolder;

    // Pref Manager
    private PrefManager prefManager;

    /**
     * Each new request overwrites this, so onStop cancels only the most recent one.
     */
    private StringRequest strReq;

    // Variables
    private Boolean isFirst = true;

    /**
     * Set on each onCreateView before any request is built, because both getParams methods read
     * it.
     */
    private String view_uid;

    /**
     * Filled by the first response; strings fall back to null and amounts to 0 when the key is
     * absent or JSON null.
     */
    private String app_name;
    private String currency;
    private long total;
    private long admin;
    private long users;
    private ArrayList<Balance> balances;

    /**
     * Both start at 0, so setReloadButton hides the reload button until a response supplies real
     * values.
     */
    private int currentPage;
    private int numPage;

    /**
     * Kept public and empty because the framework re-creates fragments through the no-argument
     * constructor.
     */
    public MyAppBalanceReportFragment() {

    }

    /**
     * Takes no arguments, so nothing is passed through a Bundle.
     */
    public static MyAppBalanceReportFragment newInstance() {
        return new MyAppBalanceReportFragment();
    }

    /**
     * Three cases: the first call fetches the report; a later call with cached balances only
     * redraws from fields; a later call with no cached list (the earlier fetch gave no data)
     * fetches again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_app_balance_report, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // Read before init and before any request because both getParams methods send it.
        view_uid = getString(R.string.app_view_uid);

        init();

        if(isFirst) {
            isFirst = false;

            viewAppBalanceReport();
        }
        else if(balances != null) {
            loadAppBalanceReport();
            setReloadButton();
        }
        else
            viewAppBalanceReport();

        return rootView;
    }

    /**
     * Sets the toolbar title, wires the reload button to the page request, and applies Utility's
     * background and text colours to the three amount blocks.
     */
    private void init() {
        viewHolder.toolbarText.setText(getString(R.string.my_app_balance_report_title));

        viewHolder.reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewAppBalanceReportTransaction();
            }
        });

        Utility.changeBackgroundColor(getContext(), viewHolder.totalLayout);
        Utility.changeBackgroundColor(getContext(), viewHolder.adminLayout);
        Utility.changeBackgroundColor(getContext(), viewHolder.usersLayout);

        Utility.changeTextColorFont(getContext(), viewHolder.totalLabel);
        Utility.changeTextColorFont(getContext(), viewHolder.adminLabel);
        Utility.changeTextColorFont(getContext(), viewHolder.usersLabel);

        Utility.changeTextColorFont(getContext(), viewHolder.totalText);
        Utility.changeTextColorFont(getContext(), viewHolder.adminText);
        Utility.changeTextColorFont(getContext(), viewHolder.usersText);
    }

    /**
     * PrefManager is created only here and in the page request's entry point, and getParams needs
     * it, so the Online methods must be reached through these entry points.
     */
    public void viewAppBalanceReport() {
        if(Utility.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());

            viewAppBalanceReportOnline();
        }
        else
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the first report request; its listener fills every cached field and draws the report.
     */
    private void viewAppBalanceReportOnline() {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_MY_APP_VIEW_BALANCE_REPORT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_APP_BALANCE_REPORT, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                    if(!error) {
                        // A successful reply with a null or missing result closes the hosting
                        // activity.
                        if(!jObj.isNull(TAG_RESULT)) {
                            JSONObject json_result = jObj.getJSONObject(TAG_RESULT);

                            app_name = !json_result.isNull(TAG_APP_NAME) ? json_result.getString(TAG_APP_NAME) : null;
                            currency = !json_result.isNull(TAG_CURRENCY) ? json_result.getString(TAG_CURRENCY) : null;
                            total = !json_result.isNull(TAG_TOTAL) ? json_result.getLong(TAG_TOTAL) : 0;
                            admin = !json_result.isNull(TAG_ADMIN) ? json_result.getLong(TAG_ADMIN) : 0;
                            users = !json_result.isNull(TAG_USERS) ? json_result.getLong(TAG_USERS) : 0;

                            // Starting from an empty list makes the first page replace any rows
                            // cached from an earlier load.
                            balances = new ArrayList<>();
                            balances = Balance.fromJsonMyAppBalanceReport(json_result.getJSONArray(TAG_BALANCE), balances);

                            // Load Balance Report
                            loadAppBalanceReport();

                            // For example currentPage 1 and numPage 3 make setReloadButton show
                            // the button.
                            currentPage = json_result.getInt(TAG_CURRENT_PAGE);
                            numPage = json_result.getInt(TAG_NUM_PAGE);
                            // Reload Button
                            setReloadButton();
                        }
                        else
                            getActivity().finish();
                    }
                    else {
                        // A server-side error leaves the cached fields untouched and only logs and
                        // toasts the message.
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_APP_BALANCE_REPORT, Utility.TAG_LOG_ERROR, errorMsg));

                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A malformed reply is only printed; nothing on screen changes.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged; the user sees no message for the first
                // request.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_APP_BALANCE_REPORT, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Unlike the page request, no page number is sent here.
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_VIEW_UID, view_uid);
                params.put(TAG_ADMIN_FLAG, "1");

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_MY_APP_BALANCE_REPORT);
    }

    /**
     * Same connectivity check as viewAppBalanceReport, used by the reload button.
     */
    public void viewAppBalanceReportTransaction() {
        if(Utility.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());

            viewAppBalanceReportTransactionOnline();
        }
        else
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Fetches the next page and swaps the list's adapter to show the result.
     */
    private void viewAppBalanceReportTransactionOnline() {
        // Hides the button first; an INVISIBLE view takes no clicks, so a second tap cannot queue
        // another request while this one runs.
        setLoadingLayout();

        strReq = new StringRequest(Request.Method.POST, Utility.URL_MY_APP_VIEW_BALANCE_REPORT_TRANSACTION, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_APP_BALANCE_REPORT_TRANSACTION, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                    if(!error) {
                        if(!jObj.isNull(TAG_RESULT)) {
                            JSONObject json_result = jObj.getJSONObject(TAG_RESULT);

                            // The cached list is passed in, and whatever list comes back becomes
                            // the new cache.
                            balances = Balance.fromJsonMyAppBalanceReport(json_result.getJSONArray(TAG_BALANCE), balances);

                            if(balances != null && balances.size() > 0) {
                                viewHolder.detailList.setAdapter(new MyAppBalanceDetailAdapter(getActivity(),
                                        R.layout.list_my_app_balance_report_detail, balances));
                            }

                            // The reply sets the page state that the next tap sends; after page 2
                            // of 3 the button stays, after page 3 of 3 it is hidden.
                            currentPage = json_result.getInt(TAG_CURRENT_PAGE);
                            numPage = json_result.getInt(TAG_NUM_PAGE);
                        }
                        else
                            getActivity().finish();
                    }
                    else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_APP_BALANCE_REPORT_TRANSACTION, Utility.TAG_LOG_ERROR, errorMsg));

                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }

                    // Called on every path, including the catch and error listener, so the loading
                    // view is always hidden; on failure the page state is unchanged, so the button
                    // returns for another try.
                    setReloadButton();
                } catch (JSONException e) {
                    e.printStackTrace();

                    setReloadButton();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_APP_BALANCE_REPORT_TRANSACTION, Utility.TAG_LOG_ERROR, error.getMessage()));

                setReloadButton();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_VIEW_UID, view_uid);
                // The stored page goes to the server, and the reply reports the page now reached.
                params.put(TAG_CURRENT_PAGE, String.valueOf(currentPage));
                params.put(TAG_ADMIN_FLAG, "1");

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_MY_APP_BALANCE_REPORT_TRANSACTION);
    }

    /**
     * Redraws the header, amounts and list from cached fields only, with no network call.
     */
    private void loadAppBalanceReport() {
        viewHolder.headerText.setText(app_name);
        // Amounts get default-locale grouping after the currency text, e.g. currency "USD" and
        // total 1234567 in a US locale give "USD 1,234,567".
        viewHolder.totalText.setText(String.format(Locale.getDefault(), "%s %s", currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(total)));
        viewHolder.adminText.setText(String.format(Locale.getDefault(), "%s %s", currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(admin)));
        viewHolder.usersText.setText(String.format(Locale.getDefault(), "%s %s", currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(users)));

        // An empty or null list leaves whatever adapter the ListView already has.
        if(balances != null && balances.size() > 0) {
            viewHolder.detailList.setAdapter(new MyAppBalanceDetailAdapter(getActivity(),
                    R.layout.list_my_app_balance_report_detail, balances));
        }
    }

    /**
     * Shows the loading view in place of the reload button while a page request runs.
     */
    private void setLoadingLayout() {
        viewHolder.reloadButton.setVisibility(View.INVISIBLE);

        viewHolder.loadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the loading view on both branches; the button appears only while pages remain, e.g.
     * currentPage 2 and numPage 2 hide it.
     */
    private void setReloadButton() {
        if(currentPage < numPage) {
            viewHolder.reloadButton.setVisibility(View.VISIBLE);

            viewHolder.loadingLayout.setVisibility(View.INVISIBLE);
        }
        else {
            viewHolder.reloadButton.setVisibility(View.INVISIBLE);

            viewHolder.loadingLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Cancelling stops Volley from delivering a response to listeners that would touch views after
     * the fragment stops.
     */
    @Override
    public void onStop() {
        // Cancel the pending volley request
        if(strReq != null)
            strReq.cancel();

        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        isFirst = true;
    }

    /**
     * Looks up every widget once per inflated view so later code reads fields instead of calling
     * findViewById.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final TextView headerText;
        public final TextView totalText;
        public final TextView adminText;
        public final TextView usersText;
        public final TextView totalLabel;
        public final TextView adminLabel;
        public final TextView usersLabel;
        public ListView detailList;
        public final LinearLayout totalLayout;
        public final RelativeLayout adminLayout;
        public final LinearLayout usersLayout;
        public final Button reloadButton;
        public final RelativeLayout loadingLayout;

        public ViewHolder(View view, Activity activity) {
            // Looked up in the hosting activity, not the fragment layout, so the activity must
            // contain this id.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            headerText = view.findViewById(R.id.header);
            totalText = view.findViewById(R.id.total_value);
            adminText = view.findViewById(R.id.admin_value);
            usersText = view.findViewById(R.id.users_value);
            totalLabel = view.findViewById(R.id.total_label);
            adminLabel = view.findViewById(R.id.admin_label);
            usersLabel = view.findViewById(R.id.users_label);
            detailList = view.findViewById(R.id.detail_list);
            totalLayout = view.findViewById(R.id.total_layout);
            adminLayout = view.findViewById(R.id.admin_layout);
            usersLayout = view.findViewById(R.id.users_layout);
            reloadButton = view.findViewById(R.id.my_app_balance_report_reload_button);
            loadingLayout = view.findViewById(R.id.my_app_balance_report_reload_loading);
        }
    }
}
