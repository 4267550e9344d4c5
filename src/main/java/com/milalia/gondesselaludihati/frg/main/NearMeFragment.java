/*
 * Shows a paged grid of products near the device, fetched from a server by POST. onCreateView
 * builds the ViewHolder and calls init, which wires the reload button and calls loadFirst.
 * loadFirst resets the list and page, then gets a location (last known fix, or one update after a
 * permission request) before calling loadNearMe. loadNearMe takes query and label from a NearMeAct
 * host and sends the request. The response updates currentPage and numPage, and these decide
 * whether the reload button offers the next page. onStop cancels the pending request and any
 * pending location listener, and onStart restarts the lookup if it was cut off.
 */
package com.milalia.gondesselaludihati.frg.main;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.main.NearMeAct;
import com.milalia.gondesselaludihati.adpt.app.SearchProductAdapter;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Item;
import com.milalia.gondesselaludihati.widget.ExpandableHeightGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearMeFragment extends Fragment {
	private static final String TAG = NearMeFragment.class.getSimpleName();

	/**
	 * Used both as the log prefix and as the tag under which the request is queued.
	 */
	private static final String TAG_LOAD_NEAR_ME = "load_near_me";

	/**
	 * Names of the POST parameters sent in getParams.
	 */
	private static final String TAG_PAGE = "page";
	private static final String TAG_QUERY = "param";
	private static final String TAG_LABEL = "label";
	private static final String TAG_LAT = "lat";
	private static final String TAG_LNG = "lng";

	/**
	 * Keys read from the response; the paging values and item array sit inside the "products"
	 * object.
	 */
	private static final String TAG_PRODUCTS = "products";
	private static final String TAG_PRODUCTS_CURRENT_PAGE = "current_page";
	private static final String TAG_PRODUCTS_NUM_PAGE = "last_page";
	private static final String TAG_PRODUCTS_ITEM = "item";

	private View rootView;
	private ViewHolder viewHolder;

	/**
	 * Accumulated items for the grid; loadFirst replaces it with an empty list.
	 */
	private ArrayList<Item> items;

	/**
	 * Kept so onStop can cancel the request still in flight.
	 */
	private StringRequest strReq;
	private PrefManager prefManager;

	private String query;
	private String label;
	/**
	 * Null until a fix is obtained; once set, loadFirst skips the lookup and reuses it.
	 */
	private Location location;
	/**
	 * Non-null only while a single location update is pending, which tells onStop whether there is
	 * anything to unregister.
	 */
	private LocationListener locationListener;
	/**
	 * Set when onStop removed a pending listener, so onStart knows to restart the lookup.
	 */
	private boolean locationPaused;

	/**
	 * Last page received, 0 before any response; the next request asks for currentPage + 1.
	 */
	private int currentPage;
	/**
	 * Last page reported by the server; for example, currentPage 2 and numPage 5 leaves the reload
	 * button visible, and a tap requests page 3.
	 */
	private int numPage;

	public NearMeFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_near_me, container, false);
		viewHolder = new ViewHolder(rootView);
		rootView.setTag(viewHolder);

		init();

		return rootView;
	}

	private void init() {
		prefManager = new PrefManager(getActivity());

		viewHolder.itemGrid.setExpanded(true);

		// currentPage is not reset here, so each tap fetches the following page rather than
		// starting over.
		viewHolder.reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loadNearMe();
			}
		});
		Utility.changeTextColor(getContext(), viewHolder.reloadButton);

		loadFirst();
	}

	/**
	 * reset items & page, then load the items near the current location
	 */
	public void loadFirst() {
		// Resetting to 0 makes the first request ask for page 1.
		items = new ArrayList<Item>();
		currentPage = 0;
		if (location == null)
			loadLocation();
		else
			loadNearMe();
	}

	private void loadLocation() {
		// Permission is requested only when neither is granted, because either one is enough. The
		// method then returns, and onRequestPermissionsResult resumes the lookup.
		if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
					Utility.REQUEST_PERMISSION_LOCATION);
			Toast.makeText(getContext(), R.string.permission_location_error, Toast.LENGTH_LONG).show();
			return;
		}

		LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
		// With enabledOnly set to true, only enabled providers are considered, so null means none
		// is enabled.
		String provider = locationManager.getBestProvider(new Criteria(), true);
		if (provider == null) {
			Toast.makeText(getContext(), R.string.permission_location_error_when_granted, Toast.LENGTH_LONG).show();
			return;
		}

		// The cached fix may be null, and in that case a single fresh update is requested instead.
		location = locationManager.getLastKnownLocation(provider);
		if (location != null) {
			loadNearMe();
		} else {
			Toast.makeText(getContext(), R.string.permission_location_error_wait, Toast.LENGTH_LONG).show();
			locationListener = new LocationListener() {
				@Override
				public void onLocationChanged(Location newLocation) {
					// Clearing the field first means onStop has no listener left to remove.
					locationListener = null;
					location = newLocation;
					loadNearMe();
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}
			};
			// A null looper delivers the callback on the calling thread's looper.
			locationManager.requestSingleUpdate(provider, locationListener, null);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The request order is fine then coarse, so a grant at either index is accepted.
		if (requestCode == Utility.REQUEST_PERMISSION_LOCATION && grantResults.length > 0
				&& (grantResults[0] == PackageManager.PERMISSION_GRANTED
				|| (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED))) {
			loadLocation();
		}
	}

	public void loadNearMe() {
		// query and label are refreshed only when hosted by NearMeAct; otherwise earlier values,
		// initially null, are kept.
		if (Utility.isOnline(getActivity())) {
			if (getActivity() instanceof NearMeAct) {
				query = ((NearMeAct) getActivity()).getQuery();
				label = ((NearMeAct) getActivity()).getLabel();
			}
			loadNearMeOnline();
		} else {
			Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
		}
	}

	private void loadNearMeOnline() {
		setLoadingLayout();

		strReq = new StringRequest(Request.Method.POST, Utility.URL_SEARCH_NEAR_ME_APP,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.d(TAG, String.format("[%s][%s] %s", TAG_LOAD_NEAR_ME, Utility.TAG_LOG_RESPONSE, response));
						try {
							JSONObject json = new JSONObject(response);
							// A false error flag means products holds the paging fields and the
							// item array.
							if (!json.getBoolean(Utility.TAG_ERROR)) {
								JSONObject products = json.getJSONObject(TAG_PRODUCTS);
								// Paging values are stored before setItems so that
								// setReloadButton, which runs afterwards, sees them.
								currentPage = products.getInt(TAG_PRODUCTS_CURRENT_PAGE);
								numPage = products.getInt(TAG_PRODUCTS_NUM_PAGE);
								setItems(products.getJSONArray(TAG_PRODUCTS_ITEM));
							} else {
								String errorMsg = json.getString(Utility.TAG_ERROR_MESSAGE);
								Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_NEAR_ME, Utility.TAG_LOG_ERROR, errorMsg));
								Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							// On a parse failure the list is left as it was, but execution still
							// reaches setReloadButton, which hides the spinner.
							e.printStackTrace();
						}
						// Runs after success, a server error and a parse failure alike.
						setReloadButton();
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_NEAR_ME, Utility.TAG_LOG_ERROR, error.getMessage()));
				setReloadButton();
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
				params.put(Utility.TAG_HL, prefManager.getLanguage());
				params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
				// First load: currentPage 0 sends "1"; after page 1 arrives, the next tap sends
				// "2".
				params.put(TAG_PAGE, String.valueOf(currentPage + 1));
				params.put(TAG_LAT, String.valueOf(location.getLatitude()));
				params.put(TAG_LNG, String.valueOf(location.getLongitude()));
				// query is sent even when empty, while label is sent only when non-empty.
				if (query != null)
					params.put(TAG_QUERY, query);
				if (label != null && label.length() > 0)
					params.put(TAG_LABEL, label);
				return params;
			}
		};

		AppController.getInstance().addToRequestQueue(strReq, TAG_LOAD_NEAR_ME);
	}

	private void setItems(JSONArray itemArray) {
		// Passes the accumulated list together with the new page's array and keeps what
		// Item.fromJsonSearchProduct returns.
		items = Item.fromJsonSearchProduct(items, itemArray);

		if (items.size() > 0) {
			// A new adapter over the whole list is set on every response.
			viewHolder.itemGrid.setAdapter(new SearchProductAdapter(getActivity(), R.layout.list_search_product, items));
			viewHolder.itemLayout.setVisibility(View.VISIBLE);
			viewHolder.noItemView.setVisibility(View.GONE);
		} else {
			viewHolder.itemLayout.setVisibility(View.GONE);
			viewHolder.noItemView.setVisibility(View.VISIBLE);
		}
	}

	private void setLoadingLayout() {
		// INVISIBLE rather than GONE keeps the button's space, so the layout does not shift.
		viewHolder.reloadButton.setVisibility(View.INVISIBLE);
		viewHolder.loadingLayout.setVisibility(View.VISIBLE);
	}

	private void setReloadButton() {
		// When currentPage has reached numPage (e.g. 3 of 3), both the button and the spinner are
		// hidden because no page remains.
		if (currentPage < numPage) {
			viewHolder.reloadButton.setVisibility(View.VISIBLE);
			viewHolder.loadingLayout.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.reloadButton.setVisibility(View.INVISIBLE);
			viewHolder.loadingLayout.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Restarts only a lookup that onStop interrupted and that never produced a fix.
		if (locationPaused && location == null) {
			locationPaused = false;
			loadLocation();
		}
	}

	@Override
	public void onStop() {
		// Cancelling stops the response callbacks from updating views after the fragment stops.
		if (strReq != null) {
			strReq.cancel();
		}
		if (locationListener != null) {
			((LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
			locationListener = null;
			locationPaused = true;
		}
		super.onStop();
	}

	/**
	 * Looks up the fragment's views once; onCreateView also stores it as the root view's tag.
	 */
	public static class ViewHolder {
		public final ExpandableHeightGridView itemGrid;
		public final Button reloadButton;
		public final RelativeLayout loadingLayout;
		public final RelativeLayout itemLayout;
		public final TextView noItemView;

		public ViewHolder(View rootView) {
			this.itemGrid = rootView.findViewById(R.id.near_me_grid);
			this.reloadButton = rootView.findViewById(R.id.near_me_reload_button);
			this.loadingLayout = rootView.findViewById(R.id.near_me_reload_loading);
			this.itemLayout = rootView.findViewById(R.id.layout_near_me);
			this.noItemView = rootView.findViewById(R.id.text_no_near_me);
		}
	}
}
