/*
 * Fetches the shipping service options for the cart's chosen courier from the server and lets the
 * user pick one. On view creation it reads the Cart from a CartAct host. If the device is online,
 * it posts the cart's courier, weight, origin and destination, and turns the reply into a flat
 * list of Expedition entries, one per courier service. The list shows one label per entry, and a
 * tap writes the chosen entry into the Cart and hands control to the activity's back handling. A
 * reply with no service list finishes the activity with RESULT_OK, and onStop cancels any pending
 * request.
 */
package com.milalia.gondesselaludihati.frg.cart;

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
import com.milalia.gondesselaludihati.act.cart.CartAct;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Cart;
import com.milalia.gondesselaludihati.model.Expedition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartExpeditionTypeFragment extends Fragment {

	private static final String TAG = CartExpeditionTypeFragment.class.getSimpleName();

	private static final String TAG_EXPEDITION_TYPE = "expedition_type";
	private static final String TAG_CODE = "code";
	private static final String TAG_COSTS = "costs";
	private static final String TAG_SERVICE = "service";
	private static final String TAG_COST = "cost";
	private static final String TAG_VALUE = "value";
	private static final String TAG_ETD = "etd";

	private static final String TAG_EXPEDITION_NAME = "expedition_name";

	private static final String TAG_WEIGHT = "weight";
	private static final String TAG_ORIGIN = "origin";
	private static final String TAG_ORIGIN_NAME = "origin_name";
	private static final String TAG_COURIER = "courier";
	private static final String TAG_DESTINATION = "destination";
	private static final String TAG_DESTINATION_NAME = "destination_name";

	private static final String TAG_VIEW_EXPEDITION_TYPE = "view_expedition_type";

	private PrefManager prefManager;
	private StringRequest strReq;

	/**
	 * Runs parallel to expeditionTypeNames: the label at index i describes expeditions.get(i), so
	 * a tapped list position maps straight back to its Expedition.
	 */
	private ArrayList<Expedition> expeditions;
	private String[] expeditionTypeNames;

	private Cart cart;

	private View rootView;
	private ViewHolder viewHolder;

	private Boolean updated = false;
	/**
	 * Stays -1 until the user taps a row, and then holds the tapped index into expeditions.
	 */
	private int selectedPosition = -1;

	public CartExpeditionTypeFragment() {
		// This flag is what makes onCreateOptionsMenu below get called; that method adds no items.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.frg_cart_exp_type, container, false);
		viewHolder = new ViewHolder(rootView, getActivity());
		rootView.setTag(viewHolder);

		init();

		return rootView;
	}

	private void init() {
		// The Cart comes from the host CartAct, and the click handler later writes the selection
		// into this same reference.
		if (getActivity() instanceof CartAct) {
			cart = ((CartAct) getActivity()).getCart();
		}

		viewHolder.toolbarText.setText(getString(R.string.cart_select_expedition_type));

		viewExpeditionType();
	}

	private void viewExpeditionType() {
		if (Utility.isOnline(getActivity())) {
			// The PrefManager is created only on this path, and getParams reads it when the
			// request is sent, which happens only after this assignment.
			prefManager = new PrefManager(getActivity());

			viewExpeditionTypeOnline();
		} else {
			Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
		}
	}

	private void viewExpeditionTypeOnline() {
		strReq = new StringRequest(Request.Method.POST, Utility.URL_VIEW_EXPEDITION_TYPE, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				String tagJson = TAG_VIEW_EXPEDITION_TYPE;
				Log.d(TAG, String.format("[%s][%s] %s", tagJson, Utility.TAG_LOG_RESPONSE, response));

				try {
					JSONObject jObj = new JSONObject(response);
					// getBoolean throws JSONException when the key is missing, which lands in the
					// catch below and leaves the list unset.
					boolean error = jObj.getBoolean(Utility.TAG_ERROR);

					if (!error) {
						// A missing or JSON-null expedition_type means there is nothing to choose,
						// and the else branch closes the activity.
						if(!jObj.isNull(TAG_EXPEDITION_TYPE)) {
							JSONArray jResult = jObj.getJSONArray(TAG_EXPEDITION_TYPE);
							expeditions = new ArrayList<Expedition>();
							for (int i = 0, countI = jResult.length(); i < countI; i++) {

								// Each outer element is one courier: its code, upper-cased,
								// prefixes the name of every service it lists.
								String expeditionName = jResult.getJSONObject(i).getString(TAG_CODE).toUpperCase();
								JSONArray jCost = jResult.getJSONObject(i).getJSONArray(TAG_COSTS);

								for(int y = 0, countY = jCost.length(); y < countY; y++) {
									Expedition expedition = new Expedition();
									expedition.service = jCost.getJSONObject(y).getString(TAG_SERVICE);
									// For example, code "xyz" with service "REG" gives
									// service_name "XYZ REG", while service keeps just "REG".
									expedition.service_name = expeditionName + " " + jCost.getJSONObject(y).getString(TAG_SERVICE);
									JSONArray serviceCosts = jCost.getJSONObject(y).getJSONArray(TAG_COST);
									// Only the first cost entry of each service is read. An empty
									// cost array makes getJSONObject throw, which aborts parsing
									// so no list is shown.
									JSONObject firstCost = serviceCosts.getJSONObject(0);
									expedition.cost = firstCost.getInt(TAG_VALUE);
									expedition.etd = firstCost.getString(TAG_ETD);
										expeditions.add(expedition);
									}
							}

							int countExpeditions = expeditions.size();
							expeditionTypeNames = new String[countExpeditions];
							for (int i = 0; i < countExpeditions; i++) {
								// Labels are built only after the whole flat list is filled, so
								// both arrays have the same length and order. The cart's currency
								// is passed to getTypeName for the label.
								expeditionTypeNames[i] = expeditions.get(i).getTypeName(getContext(), cart.currency);
							}

							final ArrayAdapter expeditionTypeAdapter = new ArrayAdapter<String>(getActivity(),
									R.layout.li_ca_ex, expeditionTypeNames);
							viewHolder.listView.setAdapter(expeditionTypeAdapter);
							viewHolder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
									selectedPosition = position;
									// Both fields are set: the Expedition object carries cost and
									// ETD, while expedition_type holds only the service string.
									cart.expeditionType = expeditions.get(selectedPosition);
									cart.expedition_type = expeditions.get(selectedPosition).service;
									// Delegates to the activity's back handling instead of
									// finishing it, leaving the host to decide which screen
									// follows.
									getActivity().onBackPressed();
								}
							});
						} else {
							// With no service list the activity is closed as a success, and
							// nothing here writes to the Cart.
							getActivity().setResult(Activity.RESULT_OK);
							getActivity().finish();
						}
					} else {
						String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
						Log.e(TAG, String.format("[%s][%s] %s", tagJson, Utility.TAG_LOG_ERROR, errorMsg));

						Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				String tagJson = TAG_VIEW_EXPEDITION_TYPE;
				// Network failures are only logged, so the list simply stays empty.
				Log.e(TAG, String.format("[%s][%s] %s", tagJson, Utility.TAG_LOG_ERROR, error.getMessage()));
			}
		}) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();

				params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
				params.put(Utility.TAG_HL, prefManager.getLanguage());

				params.put(TAG_COURIER, cart.expedition);
				params.put(TAG_WEIGHT, String.valueOf(cart.weight));
				params.put(TAG_ORIGIN, String.valueOf(cart.origin));
				params.put(TAG_ORIGIN_NAME, cart.origin_name);
				params.put(TAG_DESTINATION, String.valueOf(cart.district));
				params.put(TAG_DESTINATION_NAME, cart.district_name);
				return params;
			}

		};

		AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_EXPEDITION_TYPE);
	}

	@Override
	public void onStop() {
		if (strReq != null) {
			// Volley delivers no response for a cancelled request, so the listeners above do not
			// run after the fragment stops.
			strReq.cancel();
		}
		super.onStop();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}


	public static class ViewHolder {
		public final TextView toolbarText;
		public final ListView listView;

		public ViewHolder(View view, Activity activity) {
			// The toolbar title lives in the activity's layout, not in the fragment's inflated
			// view, so it is looked up on the activity.
			toolbarText = activity.findViewById(R.id.toolbar_title);
			listView = view.findViewById(R.id.list);			
		}
	}

}
