/*
 * Lists the districts of the address's city, fetched from a server, and lets the user pick one
 * into the host activity's Address object. init takes the Address from whichever of the two known
 * host activities is present, sets the toolbar title and, when online, posts the city id with the
 * user token and language. The reply fills two arrays of equal size, names and ids, and a tapped
 * row index reads both. Picking a district writes it into the Address and goes back; onStop
 * cancels a pending request.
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

public class DistrictFragment extends Fragment {
    //region --    Constants--
    private static final String TAG = DistrictFragment.class.getSimpleName();
    /**
     * Log label and request-queue tag for this call.
     */
    private static final String TAG_VIEW_DISTRICT = "view_district";
    private static final String TAG_CITY = "city";

    private static final String TAG_DISTRICT = "district";
    /**
     * The server names each entry's id and name with subdistrict keys, while the array itself sits
     * under "district".
     */
    private static final String TAG_DISTRICT_ID = "subdistrict_id";
    private static final String TAG_DISTRICT_NAME = "subdistrict_name";

    //endregion--    Constants--

    //region --    Variabel--
    private View rootView;
    private ViewHolder viewHolder;

    private PrefManager prefManager;

    /**
     * Held so onStop can cancel it if the reply has not arrived yet.
     */
    private StringRequest strReq;

    /**
     * Comes from the host activity in init and receives the chosen district directly.
     */
    private Address address;

    private Boolean updated = false;
    private int selectedPosition = -1;

    /**
     * Parallel to districtsName: index i in both arrays describes the same district.
     */
    int[] districts;
    String[] districtsName;
    //endregion--    Variabel--

    //region --    Constructor--
    public DistrictFragment() {
        // Registers for the options menu; onCreateOptionsMenu adds no items.
        setHasOptionsMenu(true);
    }

    //endregion--    Constructor--

    //region --    Override Methods--
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_dis, container, false);

        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        init();

        return rootView;
    }

    //endregion--    Override Methods--

    //region --    Custom Methods--
    private void init() {
        if (getActivity() instanceof AddressUpdActivity) {
            address = ((AddressUpdActivity) getActivity()).getAddress();
        } else if (getActivity() instanceof AccountSettingAct) {
            address = ((AccountSettingAct) getActivity()).getAddress();
        }

        viewHolder.toolbarText.setText(getString(R.string.my_list_form_select_district));
        viewDistrict();
    }

    private void viewDistrict() {
        if (Utility.isOnline(getActivity())) {
            // Created only when online, right before the request whose getParams reads it.
            prefManager = new PrefManager(getActivity());

            viewDistrictOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewDistrictOnline() {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_VIEW_DISTRICT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_DISTRICT, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                    if (!error) {
                        // A missing or null district array finishes the activity with RESULT_OK
                        // instead of showing a list.
                        if (!jObj.isNull(TAG_DISTRICT)) {
                            JSONArray districtAry = jObj.getJSONArray(TAG_DISTRICT);
                            int districtSize = districtAry.length();

                            // Both arrays are sized to the reply's entry count, so every list row
                            // has an id. An empty array gives an empty list.
                            districtsName = new String[districtSize];
                            districts = new int[districtSize];

                            for (int i = 0; i < districtSize; i++) {
                                // Names are shown as the server sends them; no type prefix is
                                // added, unlike the city list.
                                districtsName[i] = districtAry.getJSONObject(i).getString(TAG_DISTRICT_NAME);
                                districts[i] = districtAry.getJSONObject(i).getInt(TAG_DISTRICT_ID);
                            }

                            ArrayAdapter<String> search = new ArrayAdapter<>(
                                    getActivity(), R.layout.limlip, districtsName);

                            viewHolder.listView.setAdapter(search);

                            viewHolder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    selectedPosition = position;

                                    // Written on every tap with no comparison, because choosing a
                                    // district never invalidates other address fields.
                                    address.district = districts[selectedPosition];
                                    address.district_name = districtsName[selectedPosition];

                                    // Returns to the previous screen with the Address already
                                    // holding the new district.
                                    getActivity().onBackPressed();
                                }
                            });
                        } else {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DISTRICT, Utility.TAG_LOG_ERROR, errorMsg));

                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Bad JSON or a missing key only prints the stack trace. No list and no
                    // message appear if this happens before setAdapter.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are logged only; nothing is shown to the user.
                String errorMsg = error.getMessage();

                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DISTRICT, Utility.TAG_LOG_ERROR, errorMsg));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Evaluated when Volley sends the request; prefManager and address are both set
                // before the request is queued.
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());

                // The city chosen earlier in the Address decides which districts are returned.
                params.put(TAG_CITY, String.valueOf(address.city));

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_DISTRICT);
    }

    //endregion--    Custom Methods--

    //region --    sub-Class--
    public static class ViewHolder {
        public final TextView toolbarText;
        public final ListView listView;

        public ViewHolder(View view, Activity activity) {
            // Looked up through the activity because the toolbar is part of the host activity's
            // layout, not this fragment's.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            listView = view.findViewById(R.id.list);
        }
    }

    //endregion--    sub-Class--

    //region --    Lifecycle Methods--
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater menuInflater) {

    }

    //endregion--    Lifecycle Methods--

    //region --    Destroy Methods--
    @Override
    public void onStop() {
        // Null when the fragment started offline, since no request was created then.
        if (strReq != null) {
            strReq.cancel();
        }

        super.onStop();
    }

    //endregion--    Destroy Methods--
}
