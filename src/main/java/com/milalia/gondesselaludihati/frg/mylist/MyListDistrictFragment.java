/*
 * Lets the user pick a district for the Item obtained from MyListActivity, choosing among the
 * districts of the item's current city. init fetches the item and sets the toolbar title,
 * viewDistrict checks connectivity, and viewDistrictOnline posts the token, language and city id.
 * The reply fills parallel name and id arrays that back a plain ArrayAdapter, and a tap stores
 * both values into the item and goes back. The city picker resets the district to -1 whenever the
 * city changes, and this screen is where a district is set again.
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

public class MyListDistrictFragment extends Fragment {

    private static final String TAG = MyListDistrictFragment.class.getSimpleName();
    private static final String TAG_VIEW_DISTRICT = "view_district";

    private static final String TAG_CITY = "city";
    private static final String TAG_DISTRICT = "district";
    private static final String TAG_DISTRICT_ID = "subdistrict_id";
    private static final String TAG_DISTRICT_NAME = "subdistrict_name";

    private PrefManager prefManager;
    private StringRequest strReq;
    private Item item;

    /**
     * districtsName and districts are parallel arrays: a list position indexes both the shown name
     * and its id.
     */
    String districtsName[];
    int districts[];
    private View rootView;
    private ViewHolder viewHolder;

    public static class ViewHolder {

        public final TextView toolbarText;
        public final ListView listView;

        /**
         * The toolbar title is found through the activity because it lives outside this fragment's
         * layout.
         */
        public ViewHolder(View rootView, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            listView = rootView.findViewById(R.id.list);
        }
    }

    /**
     * setHasOptionsMenu(true) routes menu creation to onCreateOptionsMenu, which adds nothing.
     */
    public MyListDistrictFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_list_district, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        init();

        return rootView;
    }

    /**
     * Left empty, so no menu items are added for this screen.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    private void init() {
        // item is assigned only when the host is a MyListActivity.
        if (getActivity() instanceof MyListActivity) {
            item = ((MyListActivity) getActivity()).getItem();
        }

        viewHolder.toolbarText.setText(getString(R.string.my_list_form_select_district));

        viewDistrict();
    }

    private void viewDistrict() {
        if (Utility.isOnline(getActivity())) {
            // prefManager is created before the request because getParams reads it when the POST
            // body is built.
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

                    if (!jObj.getBoolean(Utility.TAG_ERROR)) {
                        if (!jObj.isNull(TAG_DISTRICT)) {
                            JSONArray jsonArray = jObj.getJSONArray(TAG_DISTRICT);

                            districtsName = new String[jsonArray.length()];
                            districts = new int[jsonArray.length()];
                            for (int i = 0; i < districtsName.length; i++) {
                                // Names are shown exactly as sent, with no type prefix, unlike the
                                // city list.
                                districtsName[i] = jsonArray.getJSONObject(i).getString(TAG_DISTRICT_NAME);
                                districts[i] = jsonArray.getJSONObject(i).getInt(TAG_DISTRICT_ID);
                            }

                            // Uses the same row layout as the province and city pickers.
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.list_my_list_province, districtsName);
                            viewHolder.listView.setAdapter(adapter);
                            viewHolder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // Every tap writes the district, even when it equals the
                                    // current one. No other field of the item is changed.
                                    item.district = districts[position];
                                    item.district_name = districtsName[position];

                                    getActivity().onBackPressed();
                                }
                            });
                        } else {
                            // A successful reply without a district array closes the host activity
                            // with RESULT_OK instead of showing a list.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DISTRICT, Utility.TAG_LOG_ERROR, errorMsg));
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
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DISTRICT, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                // The city id comes from the item, so the city must be chosen first. After a city
                // change, this is the new city's id.
                params.put(TAG_CITY, String.valueOf(item.city));

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_DISTRICT);
    }

    @Override
    public void onStop() {
        // Cancels the in-flight request so its listener does not run after the fragment stops.
        if (strReq != null) {
            strReq.cancel();
        }

        super.onStop();
    }
}
