/*
 * Loads the province list from the server with a Volley POST, shows the names in a ListView, and
 * on a tap writes the chosen province into the Address object that the host activity returns, then
 * goes back. onCreateView builds the ViewHolder and calls init, which takes the address and sets
 * the toolbar title. viewProvince checks connectivity before sending the request. The response
 * fills the parallel arrays provinceNames and provinceIds, which the row click handler reads by
 * position. The pending request is kept in strReq so that onStop can cancel it.
 */
package com.milalia.gondesselaludihati.frg.mer;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.act.AccountSettingAct;
import com.milalia.gondesselaludihati.act.usr.AddressUpdActivity;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Address;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProvinceFragment extends Fragment {
    private final static String TAG = ProvinceFragment.class.getSimpleName();
    private final static String TAG_VIEW_PROVINCE = "view_province";
    private static final String TAG_PROVINCE = "province";
    private static final String TAG_PROVINCE_ID = "province_id";
    /**
     * Same key as TAG_PROVINCE: "province" names the top-level array and also the name field
     * inside each element.
     */
    private static final String TAG_PROVINCE_NAME = "province";
    private View rootView;
    private ViewHolder viewHolder;
    private StringRequest strReq;
    private Address address;
    private PrefManager prefManager;
    private Boolean updated = false;
    /**
     * Stays -1 until a row is tapped.
     */
    private int selectedPosition = -1;
    /**
     * provinceNames and provinceIds are parallel: index i in both describes the same row. Both
     * stay null until a response that holds a province array arrives.
     */
    String[] provinceNames;
    int[] provinceIds;

    public ProvinceFragment() {
        // Turns on options-menu callbacks. The empty onCreateOptionsMenu below adds no items.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_pv, container, false);

        // The toolbar title is looked up in the activity's layout, not in rootView, so the host
        // must provide R.id.toolbar_title.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        init();

        return rootView;
    }

    private void init() {
        // get the current address from the hosting activity
        if (getActivity() instanceof AddressUpdActivity) {
            address = ((AddressUpdActivity) getActivity()).getAddress();
        } else if (getActivity() instanceof AccountSettingAct) {
            address = ((AccountSettingAct) getActivity()).getAddress();
        }

        viewHolder.toolbarText.setText(getString(R.string.my_list_form_select_province));
        viewProvince();
    }

    private void viewProvince() {
        if (Utility.isOnline(getActivity())) {
            // Created before the request is sent because getParams reads the token and language
            // from it when Volley builds the POST body.
            prefManager = new PrefManager(getActivity());
            viewProvinceOnline();
        } else
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
    }

    private void viewProvinceOnline() {
        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_VIEW_PROVINCE, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_PROVINCE, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);
                    if (!error) {
                        // When the province key is missing or null, no list is shown. The host
                        // activity is finished with RESULT_OK instead.
                        if (!jObj.isNull(TAG_PROVINCE)) {
                            JSONArray jsonarray = jObj.getJSONArray(TAG_PROVINCE);
                            int lenArray = jsonarray.length();
                            provinceNames = new String[lenArray];
                            provinceIds = new int[lenArray];
                            // Example: a body of
                            // {"error":false,"province":[{"province_id":5,"province":"A"}]} gives
                            // provinceNames ["A"] and provinceIds [5].
                            for (int i = 0; i < lenArray; i++) {
                                provinceNames[i] = jsonarray.getJSONObject(i).getString(TAG_PROVINCE_NAME);
                                provinceIds[i] = jsonarray.getJSONObject(i).getInt(TAG_PROVINCE_ID);
                            }

                            ArrayAdapter adapter = new ArrayAdapter<>(getActivity(),
                                    R.layout.limlip, provinceNames);
                            viewHolder.listView.setAdapter(adapter);

                            // Click event for single list row
                            viewHolder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view,
                                                        int position, long id) {
                                    selectedPosition = position;
                                    // City and district are cleared only when the province id
                                    // changes, because they belong to the old province. Tapping
                                    // the province already set keeps them.
                                    if (address.province != provinceIds[selectedPosition]) {
                                        address.province = provinceIds[selectedPosition];
                                        address.province_name = provinceNames[selectedPosition];
                                        // clear saved city and district
                                        address.city = -1;
                                        address.city_name = "";
                                        address.district = -1;
                                        address.district_name = "";
                                    }
                                    // Runs whether or not the province changed, and returns to the
                                    // previous screen with the Address already updated in place.
                                    getActivity().onBackPressed();
                                }
                            });
                        } else {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        // With error true, the server message is logged and also shown as a toast.
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PROVINCE, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Malformed JSON is only printed, so the list stays empty and no message
                    // reaches the user.
                    e.printStackTrace();
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP failures are only logged; nothing is shown to the user.
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PROVINCE, Utility.TAG_LOG_ERROR, error.getMessage()));
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Token and language are sent as POST form fields.
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_PROVINCE);
    }

    @Override
    public void onStop() {
        // strReq is null when the device was offline and no request was built. Cancelling stops
        // the callbacks above from running after the fragment has stopped.
        if (strReq != null)
            strReq.cancel();
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    /**
     * Kept as rootView's tag, and holds the two views the response handler fills.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final ListView listView;

        public ViewHolder(View view, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            listView = view.findViewById(R.id.list);
        }
    }
}
