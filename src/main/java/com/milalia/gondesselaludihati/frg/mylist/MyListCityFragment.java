/*
 * Lets the user pick a city for the Item obtained from MyListActivity, choosing among the cities
 * of the item's province. onCreateView builds the holder, and init takes the item from the host,
 * sets the toolbar title and starts viewCity, which checks connectivity before viewCityOnline
 * posts the token, language and province id. The reply fills two parallel arrays, display names
 * and ids, which back a plain ArrayAdapter. Tapping a row writes the choice into the item and goes
 * back to the previous screen.
 */
package com.milalia.gondesselaludihati.frg.mylist;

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
import com.milalia.gondesselaludihati.act.mylist.MyListActivity;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Item;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyListCityFragment extends Fragment {

    private static final String TAG = MyListCityFragment.class.getSimpleName();
    private static final String TAG_VIEW_CITY = "view_city";

    private static final String TAG_PROVINCE = "province";
    private static final String TAG_CITY = "city";
    private static final String TAG_CITY_ID = "city_id";
    private static final String TAG_CITY_NAME = "city_name";
    private static final String TAG_CITY_TYPE = "type";

    private PrefManager prefManager;
    private StringRequest strReq;
    private Item item;

    /**
     * citiesName and cities are parallel arrays: index i in each describes the same row, so a list
     * position indexes both.
     */
    String citiesName[];
    int cities[];
    private View rootView;
    private ViewHolder viewHolder;

    public static class ViewHolder {

        public final TextView toolbarText;
        public final ListView listView;

        /**
         * The toolbar title is looked up in the host activity's layout, not in the fragment's root
         * view.
         */
        public ViewHolder(View rootView, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            listView = rootView.findViewById(R.id.list);
        }
    }

    /**
     * setHasOptionsMenu(true) makes the framework call onCreateOptionsMenu, which adds nothing.
     */
    public MyListCityFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_list_city, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        init();

        return rootView;
    }

    /**
     * Left empty, so this screen adds no menu items of its own.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    private void init() {
        // item is assigned only when the host is a MyListActivity.
        if (getActivity() instanceof MyListActivity) {
            item = ((MyListActivity) getActivity()).getItem();
        }

        viewHolder.toolbarText.setText(getString(R.string.my_list_form_select_city));

        viewCity();
    }

    private void viewCity() {
        if (Utility.isOnline(getActivity())) {
            // prefManager must exist before the request, because getParams reads it when Volley
            // builds the POST body.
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

                    if (!jObj.getBoolean(Utility.TAG_ERROR)) {
                        if (!jObj.isNull(TAG_CITY)) {
                            JSONArray jsonArray = jObj.getJSONArray(TAG_CITY);

                            // Both arrays are sized to the reply, so their indexes match the
                            // adapter positions.
                            citiesName = new String[jsonArray.length()];
                            cities = new int[jsonArray.length()];
                            for (int i = 0; i < citiesName.length; i++) {
                                String cityType = jsonArray.getJSONObject(i).getString(TAG_CITY_TYPE);
                                // A type equal to the district-type string is replaced by its
                                // short form before it is put in front of the name. Any other type
                                // is used as sent; for example, type "T" with name "N" gives "T
                                // N".
                                if (cityType.equals(getString(R.string.rajaongkir_city_type_district))) {
                                    cityType = getString(R.string.rajaongkir_city_type_district_abbr);
                                }

                                citiesName[i] = cityType + " " + jsonArray.getJSONObject(i).getString(TAG_CITY_NAME);
                                cities[i] = jsonArray.getJSONObject(i).getInt(TAG_CITY_ID);
                            }

                            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.list_my_list_province, citiesName);
                            viewHolder.listView.setAdapter(adapter);
                            viewHolder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // Picking a different city resets the district to -1 with an
                                    // empty name, because MyListDistrictFragment lists districts
                                    // by item.city. Picking the same city again keeps the current
                                    // district.
                                    if (item.city != cities[position]) {
                                        item.city = cities[position];
                                        item.city_name = citiesName[position];

                                        item.district = -1;
                                        item.district_name = "";
                                    }

                                    // Goes back to the previous screen whether or not the city
                                    // changed.
                                    getActivity().onBackPressed();
                                }
                            });
                        } else {
                            // A successful reply without a city array closes the host activity
                            // with RESULT_OK instead of showing a list.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CITY, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A parse failure only prints the stack trace, and the list stays empty.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CITY, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                // The province id comes from the item, so the province must be set before this
                // screen opens.
                params.put(TAG_PROVINCE, String.valueOf(item.province));

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_CITY);
    }

    @Override
    public void onStop() {
        // Cancels the in-flight request so its callback does not run against a stopped fragment.
        if (strReq != null) {
            strReq.cancel();
        }

        super.onStop();
    }
}
