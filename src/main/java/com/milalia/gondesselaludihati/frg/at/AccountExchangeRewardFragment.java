/*
 * Shows the user's point balance and a list of rewards to exchange points for, each loaded by its
 * own authenticated Volley GET. onCreateView inflates the layout, then init starts the reward-list
 * request and viewBalance starts the balance request, so both are in flight together. Each request
 * runs only after an online check, and the two share the strReq field, prefManager and viewHolder.
 * A list response becomes Point items bound to a RecyclerView adapter, and a balance response is
 * formatted with the device locale. A null data field in either response finishes the host
 * activity with RESULT_OK, and onStop cancels whichever request strReq last held.
 */
package com.milalia.gondesselaludihati.frg.at;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.adpt.at.AccountExchangeRewardAdapter;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Point;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountExchangeRewardFragment extends Fragment {

    // Tag
    private static final String TAG_VIEW_BALANCE_POINT = "view_balance_point";
    /**
     * Used both as a label in log lines and as the tag the request is queued under.
     */
    private static final String TAG_LIST_EXCHANGE_REWARD = "list_exchange_reward";

    // Tag Json obj
    private static final String TAG_INFOS = "infos";
    /**
     * Keys inside the balance response's data object: data.infos.customer_points holds the
     * balance.
     */
    private static final String TAG_CUSTOMER_POINTS = "customer_points";

    // Tag
    private static final String TAG = AccountExchangeRewardFragment.class.getSimpleName();

    // View Holder
    private ViewHolder viewHolder;

    // String
    private String balance;

    /**
     * Replaced by each online check before a request is sent, and read again by getHeaders each
     * time Volley builds the headers.
     */
    private PrefManager prefManager;
    /**
     * Filled only from a successful list response; null until then.
     */
    private ArrayList<Point> points;

    // Instance Variable
    private View rootView;

    // Volley
    private StringRequest strReq;
    /**
     * The adapter is built inside the list response callback, so it does not exist until that
     * response arrives.
     */
    private AccountExchangeRewardAdapter accountExchangeRewardAdapter;

    /**
     * The order matters: init queues the reward-list request first, then viewBalance queues the
     * balance request and overwrites strReq with it.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_account_exchange, container, false);
        // The activity is passed because the toolbar title lives in the host activity's layout,
        // not in this fragment's view.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        init();
        viewBalance();
        return rootView;
    }

    public static class ViewHolder {
        public final TextView toolbarText;
        public final TextView balancePoint;
        public final RecyclerView listReward;
        public final TextView changePointLabel;

        public ViewHolder(View rootView, Activity activity) {
            // Looked up in the activity, so the title is shared with whatever else the activity
            // shows.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            balancePoint = rootView.findViewById(R.id.balance_point);
            listReward = rootView.findViewById(R.id.list_reward);
            changePointLabel = rootView.findViewById(R.id.change_point_label);
        }
    }

    /**
     * listExchangeReward runs before prefManager is assigned here; when online it creates its own
     * PrefManager first, so the queued request's headers have one. This line then replaces it with
     * a fresh instance.
     */
    private void init() {
        listExchangeReward();
        prefManager = new PrefManager(getActivity());
        viewHolder.toolbarText.setText(getString(R.string.account_exchange_title));
    }

    /**
     * Offline, only a toast appears and no request is made, so the balance view keeps its layout
     * text.
     */
    public void viewBalance() {
        if (Utility.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());
            viewBalanceOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void listExchangeReward() {
        if (Utility.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());
            listExchangeRewardOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void listExchangeRewardOnline() {
        // The URL is the reward base URL, a slash, then the app_view_uid string resource.
        strReq = new StringRequest(Request.Method.GET, String.format("%s/%s", Utility.URL_ACCOUNT_EXCHANGE_REWARD, getString(R.string.app_view_uid)), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_LIST_EXCHANGE_REWARD, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject rootJSON = new JSONObject(response);

                    // A missing or non-boolean success key throws JSONException; the catch below
                    // only prints it, so nothing changes on screen.
                    boolean success = rootJSON.getBoolean(Utility.TAG_SUCCESS);
                    if (success) {
                        if (!rootJSON.isNull(Utility.TAG_DATA)) {
                            JSONArray dataJSON = rootJSON.getJSONArray(Utility.TAG_DATA);

                            // Parse the reward list and show it
                            points = Point.fromJsonPoint(dataJSON);
                            // strReq is read when the response arrives; by then viewBalanceOnline
                            // has normally assigned its own request to the field, so the adapter
                            // receives that value.
                            accountExchangeRewardAdapter = new AccountExchangeRewardAdapter(getContext(), points, AccountExchangeRewardFragment.this, prefManager, strReq);
                            viewHolder.listReward.setAdapter(accountExchangeRewardAdapter);
                            viewHolder.listReward.setLayoutManager(new LinearLayoutManager(getContext()));
                        } else {
                            // Stop the activity
                            getActivity().setResult(Activity.RESULT_OK);
                            // A success response with null data ends the screen instead of showing
                            // an empty list.
                            getActivity().finish();
                        }
                    } else {
                        // On success == false the server message is only logged; the list stays
                        // empty.
                        String message = rootJSON.getString(Utility.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_LIST_EXCHANGE_REWARD, Utility.TAG_LOG_ERROR, message));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley leaves networkResponse null when no HTTP response came back, for example
                // on a timeout; in that case nothing is logged.
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    // The body bytes are decoded with the platform default charset.
                    String errorFair = new String(response.data);
                    Log.i(TAG, errorFair);
                }
            }
        }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Built fresh for every call, so a token or language changed in preferences is
                // picked up on the next send.
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }

        };

        // Add request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_LIST_EXCHANGE_REWARD);
    }

    private void viewBalanceOnline() {
        strReq = new StringRequest(Request.Method.GET, Utility.URL_ACCOUNT_PROFILE_NEW, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_BALANCE_POINT, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject rootObj = new JSONObject(response);

                    boolean success = rootObj.getBoolean(Utility.TAG_SUCCESS);
                    if (success) {
                        if (!rootObj.isNull(Utility.TAG_DATA)) {
                            JSONObject dataObj = rootObj.getJSONObject(Utility.TAG_DATA);
                            // A data object without infos throws JSONException, which is caught
                            // below; the balance text is then left unchanged.
                            JSONObject infoObj = dataObj.getJSONObject(TAG_INFOS);

                            // Read the point balance and show it
                            balance = infoObj.getString(TAG_CUSTOMER_POINTS);

                            NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
                            // parseInt needs a whole-number string in int range. Grouping follows
                            // the device locale: "12345" shows as 12,345 in an English locale and
                            // 12.345 in a German one.
                            viewHolder.balancePoint.setText(numberFormat.format(Integer.parseInt(balance)));
                        } else {
                            // Stop the activity
                            getActivity().setResult(Activity.RESULT_OK);
                            // As in the list request, null data finishes the activity with
                            // RESULT_OK.
                            getActivity().finish();
                        }
                    } else {
                        String message = rootObj.getString(Utility.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_BALANCE_POINT, Utility.TAG_LOG_ERROR, message));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    String errorFair = new String(response.data);
                    Log.i(TAG, errorFair);
                }
            }
        }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }

        };

        // Add request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_BALANCE_POINT);
    }

    @Override
    public void onStop() {
        // Only the request currently held in strReq is cancelled; because both requests share the
        // field, this is normally the balance request.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }
}
