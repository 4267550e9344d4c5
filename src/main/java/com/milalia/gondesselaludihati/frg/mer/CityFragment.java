/*
 * Lists the cities of the address's province, fetched from a server, and lets the user pick one
 * into the host activity's Address object. init takes the Address from whichever of the two known
 * host activities is present and sets the activity's toolbar title. When online, it posts the
 * province with the user token and language. The reply fills two parallel lists, display labels
 * and city ids, kept at matching indexes so a tapped row maps to its id. Picking a city writes it
 * into the Address and goes back; onStop cancels a pending request.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityFragment extends Fragment {
    private static final String TAG = CityFragment.class.getSimpleName();

    /**
     * Log label and request-queue tag for this call.
     */
    private static final String TAG_VIEW_CITY = "view_city";

    private static final String TAG_PROVINCE = "province";

    private static final String TAG_CITY = "city";
    private static final String TAG_CITY_ID = "city_id";
    private static final String TAG_CITY_NAME = "city_name";
    /**
     * JSON keys read from each entry of the city array.
     */
    private static final String TAG_CITY_TYPE = "type";

    private View rootView;
    private ViewHolder viewHolder;

    private PrefManager prefManager;

    /**
     * Kept so onStop can cancel the request if the fragment stops before the reply arrives.
     */
    private StringRequest strReq;

    /**
     * Obtained from the host activity in init. Selection writes into this object rather than
     * returning a value.
     */
    private Address address;

    private Boolean updated = false;
    /**
     * Row index of the last tap, or -1 before any tap.
     */
    private int selectedPosition = -1;

    /**
     * Same length and order as citiesName, so index i in both lists refers to the same city.
     */
    ArrayList<Integer> cities;
    ArrayList<String> citiesName;

    public CityFragment() {
        // Registers for the options menu, though onCreateOptionsMenu adds no items.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_cit, container, false);

        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        init();

        return rootView;
    }

    private void init() {
        if (getActivity() instanceof AddressUpdActivity) {
            address = ((AddressUpdActivity) getActivity()).getAddress();
        } else if (getActivity() instanceof AccountSettingAct) {
            address = ((AccountSettingAct) getActivity()).getAddress();
        }

        viewHolder.toolbarText.setText(getString(R.string.my_list_form_select_city));
        viewCity();
    }

    private void viewCity() {
        if (Utility.isOnline(getActivity())) {
            // The preferences object is created only on the online path, before the request whose
            // getParams reads it.
            prefManager = new PrefManager(getActivity());

            viewCityOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewCityOnline() {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_VIEW_CITY, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_CITY, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                    if (!error) {
                        // A missing or null city array leaves nothing to choose, so the activity
                        // is finished with RESULT_OK instead of showing a list.
                        if (!jObj.isNull(TAG_CITY)) {
                            JSONArray cityAry = jObj.getJSONArray(TAG_CITY);
                            int citySize = cityAry.length();

                            citiesName = new ArrayList<>();
                            cities = new ArrayList<>();

                            for (int i = 0; i < citySize; i++) {
                                String cityType = cityAry.getJSONObject(i).getString(TAG_CITY_TYPE);

                                // A type equal to the district label is replaced by its short form
                                // before being joined to the name. For example, that type with
                                // name "Alpha" shows as the abbreviation, a space, then "Alpha";
                                // any other type is shown unchanged.
                                if (cityType.equals(getString(R.string.rajaongkir_city_type_district))) {
                                    cityType = getString(R.string.rajaongkir_city_type_district_abbr);
                                }

                                String cityName = cityAry.getJSONObject(i).getString(TAG_CITY_NAME);

                                citiesName.add(cityType + " " + cityName);
                                cities.add(cityAry.getJSONObject(i).getInt(TAG_CITY_ID));
                            }

                            ArrayAdapter<String> search = new ArrayAdapter<>(
                                    getActivity(), R.layout.limlip, citiesName);

                            viewHolder.listView.setAdapter(search);

                            viewHolder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    selectedPosition = position;

                                    // The district depends on the city, so only when the tapped id
                                    // differs from the stored city is the district reset to -1
                                    // with an empty name. Otherwise the current district is kept.
                                    if (address.city != cities.get(selectedPosition)) {
                                        address.city = cities.get(selectedPosition);
                                        address.city_name = citiesName.get(selectedPosition);

                                        address.district = -1;
                                        address.district_name = "";
                                    }

                                    // Goes back to the previous screen with the Address already
                                    // updated.
                                    getActivity().onBackPressed();
                                }
                            });
                        } else {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CITY, Utility.TAG_LOG_ERROR, errorMsg));

                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON or lacks an expected key only prints the
                    // stack trace. If this happens before setAdapter, no list appears and the user
                    // sees no message.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or server failures are only logged; the user is shown nothing.
                String errorMsg = error.getMessage();

                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CITY, Utility.TAG_LOG_ERROR, errorMsg));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Volley builds these parameters when it sends the request, so prefManager and
                // address must already be set. viewCity and init assign both before the request is
                // queued.
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());

                params.put(TAG_PROVINCE, String.valueOf(address.province));

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_CITY);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater menuInflater) {
    }

    @Override
    public void onStop() {
        // strReq stays null when the fragment was offline at start, because no request was built.
        if (strReq != null) {
            strReq.cancel();
        }

        super.onStop();
    }

    public static class ViewHolder {
        public final TextView toolbarText;
        public final ListView listView;

        public ViewHolder(View view, Activity activity) {
            // The title view belongs to the host activity's layout, so it is found through the
            // activity rather than this fragment's view.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            listView = view.findViewById(R.id.list);
        }
    }
}
