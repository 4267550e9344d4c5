/*
 * Lets the user pick a province for the Item being edited in the hosting MyListActivity. When the
 * view is created, it takes the Item from the activity and sets the toolbar title. If the device
 * is online, it then posts the user's token and language to the province endpoint. The JSON reply
 * fills two parallel arrays, names for display and ids for the model, which back a ListView.
 * Tapping a row writes the chosen province into the Item, clears city and district when the
 * province differs, and goes back. A reply without a province array finishes the activity with
 * RESULT_OK, and onStop cancels any request still pending.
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

public class MyListProvinceFragment extends Fragment {

    private static final String TAG = MyListProvinceFragment.class.getSimpleName();
    private static final String TAG_VIEW_PROVINCE = "view_province";

    private static final String TAG_PROVINCE = "province";
    private static final String TAG_PROVINCE_ID = "province_id";
    /**
     * Same key as TAG_PROVINCE: it names the array at the top level of the reply and also the name
     * field inside each array element.
     */
    private static final String TAG_PROVINCE_NAME = "province";

    private PrefManager prefManager;
    private StringRequest strReq;
    private Item item;

    private Boolean updated;
    /**
     * Stays -1 until a row is tapped, then holds that row's position.
     */
    private int selectedPosition;

    /**
     * provincesName and provinces are parallel: index i in both describes element i of the reply
     * array, so a list position indexes either one.
     */
    String provincesName[];
    int provinces[];
    private View rootView;
    private ViewHolder viewHolder;

    /**
     * The toolbar title belongs to the activity's layout, so it is looked up through the activity,
     * while the list comes from the fragment's own root view.
     */
    public static class ViewHolder {

        public final TextView toolbarText;
        public final ListView listView;

        public ViewHolder(View rootView, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            listView = rootView.findViewById(R.id.list);
        }
    }

    public MyListProvinceFragment() {
        updated = false;
        selectedPosition = -1;

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_my_list_province, container, false);
        // The holder must exist before init runs, because init and the response handler reach
        // every view through it.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        init();

        return rootView;
    }

    /**
     * Adds no items, so despite setHasOptionsMenu the fragment puts nothing into the activity's
     * menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    private void init() {

        // Only a MyListActivity host supplies the Item that the row click handler edits.
        if (getActivity() instanceof MyListActivity) {
            item = ((MyListActivity) getActivity()).getItem();
        }

        viewHolder.toolbarText.setText(getString(R.string.my_list_form_select_province));

        viewProvince();
    }

    private void viewProvince() {
        if (Utility.isOnline(getActivity())) {
            // prefManager is assigned only on this path; getParams reads it, so it must be set
            // before the request is queued.
            prefManager = new PrefManager(getActivity());

            viewProvinceOnline();

        } else {
            // Offline: only a toast is shown, no request is made and the list stays empty.
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewProvinceOnline() {
        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_VIEW_PROVINCE,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_PROVINCE, Utility.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jObj = new JSONObject(response);
                            // getBoolean throws JSONException when the flag is missing; the catch
                            // below only prints the trace, so the user sees nothing.
                            boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                            if (!error) {

                                // isNull is true both when the key is absent and when it holds
                                // JSON null; either case takes the finish branch below.
                                if (!jObj.isNull(TAG_PROVINCE)) {

                                    // Processing Json array as listView
                                    JSONArray jsonArray = jObj.getJSONArray(TAG_PROVINCE);

                                    // looping through all provinces
                                    provincesName = new String[jsonArray.length()];
                                    provinces = new int[jsonArray.length()];
                                    // For a reply array [{"province_id":3,"province":"A"}], this
                                    // yields provincesName[0] = "A" and provinces[0] = 3.
                                    for (int i = 0; i < provincesName.length; i++) {
                                        provincesName[i] = jsonArray.getJSONObject(i).getString(TAG_PROVINCE_NAME);
                                        provinces[i] = jsonArray.getJSONObject(i).getInt(TAG_PROVINCE_ID);
                                    }

                                    ArrayAdapter adapter = new ArrayAdapter<>(getActivity(), R.layout.list_my_list_province,
                                            provincesName);
                                    viewHolder.listView.setAdapter(adapter);
                                    viewHolder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            // ListView Clicked item value
                                            selectedPosition = position;
                                            // Compared before the overwrite. For example,
                                            // item.province 3 and a tapped id 5 gives true, so the
                                            // city and district below are reset to -1 and "".
                                            boolean provinceChanged = item.province != provinces[selectedPosition];
                                            item.province = provinces[selectedPosition];
                                            item.province_name = provincesName[selectedPosition];

                                            if (provinceChanged) {
                                                item.city = -1;
                                                item.city_name = "";
                                                item.district = -1;
                                                item.district_name = "";
                                            }

                                            // Returns to the previous screen; the choice is
                                            // carried in the Item object obtained from the
                                            // activity, not in a result.
                                            getActivity().onBackPressed();
                                        }
                                    });
                                } else {
                                    // With no province array there is nothing to choose, so the
                                    // whole activity ends instead of just leaving this fragment.
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }

                            } else {
                                // Error occurs
                                String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                                // The server's message is both logged and shown to the user.
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PROVINCE, Utility.TAG_LOG_ERROR, errorMsg));
                                Toast.makeText(getContext(),
                                        errorMsg,
                                        Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            // A malformed reply is only printed; the list stays as it was.
                            e.printStackTrace();
                        }
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged; no toast appears.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PROVINCE, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<>();
                // Volley calls getParams when it builds the POST body, so the token and language
                // are read at send time.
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
        // Cancelling keeps Volley from delivering a late response to a fragment that is no longer
        // visible.
        if (strReq != null) {
            strReq.cancel();
        }

        super.onStop();
    }

}
