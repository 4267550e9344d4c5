/*
 * Lets the user choose a delivery option for the cart held by CartAct and writes that choice into
 * the Cart object returned by getCart. onCreateView builds the holder and calls init, which takes
 * the cart, sets the toolbar title and starts the fetch when online. The server's expedition
 * entries become a names array for the list and a parallel Expedition list. A tap, or an automatic
 * pick when exactly one courier entry arrives, resets the cart's delivery fields and then branches
 * on type. Courier entries open ItemViewActivity for a result, which onActivityResult copies into
 * the cart before going back; other types are stored directly. onStop cancels any pending request.
 */
package com.milalia.gondesselaludihati.frg.cart;

import android.app.Activity;
import android.content.Intent;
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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.cart.CartAct;
import com.milalia.gondesselaludihati.act.item.ItemViewActivity;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Cart;
import com.milalia.gondesselaludihati.model.Courrier;
import com.milalia.gondesselaludihati.model.Expedition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cart is shared state with the host activity: this fragment changes its expedition,
 * expeditionType, expedition_type and note fields and never replaces the cart itself.
 */
public class CartExpeditionFragment extends Fragment {

    private final static String TAG = CartExpeditionFragment.class.getSimpleName();

    /**
     * Keys for the POST parameters and the fields of the server response.
     */
    private static final String TAG_APP_VIEW_UID = "app_view_uid";
    private static final String TAG_VIEW_EXPEDITION = "view_expedition";
    private static final String TAG_TYPE = "type";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_COST = "cost";
    private static final String TAG_VERSION = "version";
    private static final String TAG_EXPEDITION = "expedition";
    private static final String TAG_EXPEDITION_NAME = "expedition_name";

    // Courrier
    private static final String TAG_ORIGIN_LAT = "origin_lat";
    private static final String TAG_ORIGIN_LNG = "origin_lng";
    private static final String TAG_ORIGIN_ADDRESS = "origin_address";
    private static final String TAG_DESTINATION_LAT = "destination_lat";
    private static final String TAG_DESTINATION_LNG = "destination_lng";
    private static final String TAG_DESTINATION_ADDRESS = "destination_address";
    private static final String TAG_CUSTOMER_LAT = "customer_lat";
    private static final String TAG_CUSTOMER_LNG = "customer_lng";
    private static final String TAG_SERVICES = "services";
    /**
     * The price extra is read as a long and narrowed to int for the cart cost; note is copied into
     * the cart as it arrives.
     */
    private static final String TAG_PRICE = "price";
    private static final String TAG_NOTE = "note";

    private Boolean updated = false;

    private View rootView;
    private ViewHolder viewHolder;

    private PrefManager prefManager;

    /**
     * Kept in a field so onStop can cancel the request if it is still in flight.
     */
    private StringRequest strReq;

    /**
     * Parallel collections: index i in the names array and in expeditionsList describe the same
     * server entry, so a list position indexes both.
     */
    private String[] expeditions;
    private ArrayList<Expedition> expeditionsList;
    /**
     * Stays -1 until the user taps an entry or a single courier entry is picked automatically.
     */
    private int selectedPosition = -1;

    private Cart cart;

    /**
     * Opts into options-menu callbacks; onCreateOptionsMenu adds nothing, so this fragment
     * contributes no menu items.
     */
    public CartExpeditionFragment() {
        setHasOptionsMenu(true);
    }

    public static class ViewHolder {
        public final ListView listView;
        public final TextView toolbarText;

        public ViewHolder(View view, Activity activity) {
            // The toolbar title belongs to the activity's layout rather than the fragment's view,
            // which is why the holder needs the activity.
            toolbarText = activity.findViewById(R.id.toolbar_title);

            listView = view.findViewById(R.id.list);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_cart_exp, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        init();

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result from the courier screen is applied; if it is cancelled, the cart keeps
        // what the tap set, namely the courier Expedition with the cost sent by the server.
        if (requestCode == Utility.REQUEST_CART_GET_COURRIER && resultCode == Activity.RESULT_OK) {
            Courrier courrier = new Courrier();

            courrier.originLat = data.getStringExtra(TAG_ORIGIN_LAT);
            courrier.originLng = data.getStringExtra(TAG_ORIGIN_LNG);
            courrier.originAddress = data.getStringExtra(TAG_ORIGIN_ADDRESS);

            courrier.destinationLat = data.getStringExtra(TAG_DESTINATION_LAT);
            courrier.destinationLng = data.getStringExtra(TAG_DESTINATION_LNG);
            courrier.destinationAddress = data.getStringExtra(TAG_DESTINATION_ADDRESS);

            courrier.customerLat = data.getStringExtra(TAG_CUSTOMER_LAT);
            courrier.customerLng = data.getStringExtra(TAG_CUSTOMER_LNG);

            courrier.services = data.getStringExtra(TAG_SERVICES);

            // A missing price extra gives 0; the int cast keeps only the low 32 bits, so a price
            // above 2147483647 would wrap around.
            long price = data.getLongExtra(TAG_PRICE, 0);
            String note = data.getStringExtra(TAG_NOTE);

            // cart.expeditionType is the courier Expedition that the click handler stored before
            // launching the screen, so the cost, note and courier details land on that entry.
            cart.expeditionType.cost = (int) price;
            cart.note = note;
            cart.expeditionType.courrier = courrier;

            // Returns to the previous screen once the courier choice is complete.
            getActivity().onBackPressed();
        }
    }

    private void init() {
        // The cart is assigned only when the host is CartAct; otherwise the field keeps its null
        // default.
        if (getActivity() instanceof CartAct) {
            cart = ((CartAct) getActivity()).getCart();
        }

        viewHolder.toolbarText.setText(getString(R.string.cart_select_expedition));

        viewExpedition();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    private void viewExpedition() {
        // The preference helper is created only on the online path, and getParams is its only
        // reader in this class.
        if (Utility.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());

            viewExpeditionOnline();
        }
        else {
            // Offline, only a toast is shown and the list stays empty; nothing retries later.
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewExpeditionOnline() {
        // Volley sends the POST and delivers both callbacks on the main thread, so the UI can be
        // updated directly in them.
        strReq = new StringRequest(Request.Method.POST, Utility.URL_VIEW_EXPEDITION_COURRIER,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_EXPEDITION, Utility.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject responseObj = new JSONObject(response);

                            // If the error flag is missing, getBoolean throws and the catch below
                            // only prints the stack trace, leaving the list empty.
                            boolean error = responseObj.getBoolean(Utility.TAG_ERROR);

                            if (!error) {
                                // isNull is true both for a missing key and for a JSON null;
                                // either case ends the activity with RESULT_OK.
                                if (responseObj.isNull(TAG_EXPEDITION) == false) {
                                    JSONArray expeditionsArray = responseObj.getJSONArray(TAG_EXPEDITION);
                                    int expeditionsSize = expeditionsArray.length();
                                    expeditions = new String[expeditionsSize];
                                    expeditionsList = new ArrayList<Expedition>();

                                    for (int i = 0; i < expeditionsSize; i++) {
                                        expeditions[i] = expeditionsArray.getJSONObject(i).getString(TAG_EXPEDITION_NAME);

                                        Expedition expedition = new Expedition();
                                        // An entry's name and type are required and a missing one
                                        // aborts the whole parse before the adapter is set.
                                        // view_uid falls back to null and cost to 0.
                                        expedition.service_name = expeditionsArray.getJSONObject(i).getString(TAG_EXPEDITION_NAME);
                                        expedition.type = expeditionsArray.getJSONObject(i).getInt(TAG_TYPE);
                                        expedition.view_uid = !expeditionsArray.getJSONObject(i).isNull(TAG_VIEW_UID) ? expeditionsArray.getJSONObject(i).getString(TAG_VIEW_UID) : null;
                                        expedition.cost = !expeditionsArray.getJSONObject(i).isNull(TAG_COST) ? expeditionsArray.getJSONObject(i).getInt(TAG_COST) : 0;

                                        expeditionsList.add(expedition);
                                    }

                                    // The adapter shows only the names; the matching Expedition
                                    // objects are looked up by position on click.
                                    ArrayAdapter arrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.li_ca_ex, expeditions);
                                    viewHolder.listView.setAdapter(arrayAdapter);

                                    viewHolder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            selectedPosition = position;

                                            // Clears both delivery type fields first, so a courier
                                            // choice made earlier does not linger after another
                                            // option is picked.
                                            cart.expedition = expeditions[selectedPosition];
                                            cart.expeditionType = null;
                                            cart.expedition_type = null;
                                            Expedition expedition = expeditionsList.get(selectedPosition);
                                            // Courier: the entry's name is copied into service and
                                            // expedition_type, and ItemViewActivity is opened with
                                            // its view uid, courier flag 1 and the cart's parent
                                            // id when set. The result returns through
                                            // onActivityResult.
                                            if (expedition.type == Expedition.TYPE_COURRIER) {
                                                cart.expeditionType = expedition;
                                                cart.expeditionType.service = expeditions[selectedPosition];
                                                cart.expedition_type = expeditions[selectedPosition];
                                                Intent intent = new Intent(getContext(), ItemViewActivity.class);
                                                intent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, expedition.view_uid);
                                                intent.putExtra(Utility.EXTRA_SELECTED_LIST_COURRIER_FLAG, 1);
                                                if (cart.parent_view_uid != null) {
                                                    intent.putExtra(Utility.EXTRA_SELECTED_LIST_PARENT_ID, cart.parent_view_uid);
                                                }
                                                startActivityForResult(intent, Utility.REQUEST_CART_GET_COURRIER);
                                            }
                                            else if (expedition.type == Expedition.TYPE_COD) {
                                                // COD keeps the server entry as is, including its
                                                // cost, then leaves the screen.
                                                cart.expeditionType = expedition;
                                                getActivity().onBackPressed();
                                            }
                                            else {
                                                // Any other type gets a fresh Expedition with
                                                // default field values instead of the server entry.
                                                cart.expeditionType = new Expedition();
                                                getActivity().onBackPressed();
                                            }
                                        }
                                    });

                                    // The automatic pick copies only the courier branch. A single
                                    // COD entry, for example, sets cart.expedition but leaves
                                    // expeditionType null and keeps the list open for a tap.
                                    if (expeditionsSize == 1) {
                                        selectedPosition = 0;

                                        cart.expedition = expeditions[selectedPosition];
                                        cart.expeditionType = null;
                                        cart.expedition_type = null;
                                        Expedition expedition = expeditionsList.get(selectedPosition);
                                        if (expedition.type == Expedition.TYPE_COURRIER) {
                                            cart.expeditionType = expedition;
                                            cart.expeditionType.service = expeditions[selectedPosition];
                                            cart.expedition_type = expeditions[selectedPosition];
                                            Intent intent = new Intent(getContext(), ItemViewActivity.class);
                                            intent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, expedition.view_uid);
                                            intent.putExtra(Utility.EXTRA_SELECTED_LIST_COURRIER_FLAG, 1);
                                            if (cart.parent_view_uid != null) {
                                                intent.putExtra(Utility.EXTRA_SELECTED_LIST_PARENT_ID, cart.parent_view_uid);
                                            }
                                            startActivityForResult(intent, Utility.REQUEST_CART_GET_COURRIER);
                                        }
                                    }
                                }
                                else {
                                    // A response without an expedition list ends the activity with
                                    // RESULT_OK, so no choice is made on this screen.
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            } else {
                                // A server-side error shows the server's message to the user and
                                // logs it.
                                String errorMsg = responseObj.getString(Utility.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_EXPEDITION, Utility.TAG_LOG_ERROR, errorMsg));
                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        // Network failures are only logged; the user sees no message and the list
                        // stays empty.
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_EXPEDITION, Utility.TAG_LOG_ERROR, error.getMessage()));
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_APP_VIEW_UID, getString(R.string.app_view_uid));
                params.put(TAG_VERSION, "1");

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_EXPEDITION);
    }

    @Override
    public void onStop() {
        if (strReq != null) {
            // Cancelling stops Volley from delivering a late response, whose handlers use the
            // context and the host activity.
            strReq.cancel();
        }
        super.onStop();
    }
}
