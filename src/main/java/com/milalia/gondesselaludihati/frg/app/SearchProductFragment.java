/*
 * Loads one category of product search results page by page from the search API and shows them in
 * a grid. searchCode comes from the arguments set by newInstance, while the query and label are
 * read from the host SearchAct on each load. loadFirst clears the list and the page counter, and
 * loadSearchProduct checks connectivity. loadSearchProductOnline then builds the GET URL and sends
 * it through the shared request queue; a successful response updates currentPage and numPage and
 * rebuilds the grid. While pages remain, the reload button requests the next page, and a request
 * interrupted by onStop is restarted in onStart.
 */
package com.milalia.gondesselaludihati.frg.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.ap.SearchAct;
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

public class SearchProductFragment extends Fragment {
	private static final String TAG = SearchProductFragment.class.getSimpleName();

	// "load_search_product" req
	private static final String TAG_LOAD_SEARCH_PRODUCT = "load_search_product";

	/**
	 * Query-string keys sent with the search request.
	 */
	private static final String TAG_APP_VIEW_UID = "app_view_uid";
	private static final String TAG_SEARCH_PAGE = "page";
	private static final String TAG_SEARCH_CODE = "code";
	private static final String TAG_SEARCH_QUERY = "param";
	private static final String TAG_SEARCH_LABEL = "label";

	private static final String TAG_SEARCH_PRODUCTS = "products";
	/**
	 * Paging fields of the response's data object; they overwrite currentPage and numPage.
	 */
	private static final String TAG_SEARCH_PRODUCTS_CURRENT_PAGE = "current_page";
	private static final String TAG_SEARCH_PRODUCTS_NUM_PAGE = "last_page";
	private static final String TAG_SEARCH_PRODUCTS_ITEM = "item";

	private View rootView;
	private ViewHolder viewHolder;

	private ArrayList<Item> items;

	private StringRequest strReq;

	private PrefManager prefManager;
	/**
	 * Set directly by newInstance and also stored in the arguments; onCreateView takes the
	 * argument value, which is the one restored when the fragment is recreated.
	 */
	public int searchCode;
	private String query;
	private String label;

	/**
	 * currentPage is the last page loaded, 0 before any; numPage is the last page number reported
	 * by the server.
	 */
	private int currentPage;
	private int numPage;

	public SearchProductFragment() {
		// Required empty public constructor
	}

	public static SearchProductFragment newInstance(int searchCode) {
		SearchProductFragment fragment = new SearchProductFragment();
		fragment.searchCode = searchCode;
		Bundle args = new Bundle();
		args.putInt(TAG_SEARCH_CODE, searchCode);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_search_product, container, false);
		viewHolder = new ViewHolder(rootView);
		rootView.setTag(viewHolder);

		if (getArguments() != null) {
			// Falls back to the field value when the argument is missing.
			searchCode = getArguments().getInt(TAG_SEARCH_CODE, searchCode);
		}

		init();

		return rootView;
	}

	private void init() {
		prefManager = new PrefManager(getActivity());

		viewHolder.productGrid.setExpanded(true);

		viewHolder.reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Requests currentPage + 1, so after a successful load this fetches the next page,
				// and after a failure it retries the same page.
				loadSearchProduct();
			}
		});
		Utility.changeTextColor(getContext(), viewHolder.reloadButton);

		// Each new view starts over from page one.
		loadFirst();
	}

	/**
	 * reset items & page, then load search product
	 *
	 */
	public void loadFirst() {
		// A fresh list is handed to the parser on the next response, and the page counter of 0
		// makes the request ask for page 1.
		items = new ArrayList<Item>();
		currentPage = 0;
		loadSearchProduct();
	}

	public void loadSearchProduct() {
		if (Utility.isOnline(getActivity())) {
			if (getActivity() instanceof SearchAct) {
				// Query and label are re-read on every load so that a changed search in SearchAct
				// is picked up; under any other host the previous values stay.
				query = ((SearchAct)getActivity()).getQuery();
				label = ((SearchAct)getActivity()).getLabel();
			}
			loadSearchProductOnline();
		} else {
			// Offline, nothing is requested and the loading and reload views keep their current
			// state.
			Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Function to request load search product via API
	 * */
	public void loadSearchProductOnline() {
		setLoadingLayout();

		// Example: with currentPage 0, searchCode 3 and query "red shoes", the URL ends in
		// ?app_view_uid=...&page=1&code=3&param=red%20shoes& with a trailing & left in place.
		String urlLink = Utility.URL_APP_LIST_SEARCH + "?";
		// add url params
		// app_view_uid
		urlLink += TAG_APP_VIEW_UID + "=" + getString(R.string.app_view_uid) + "&";
		// page
		urlLink += TAG_SEARCH_PAGE + "=" + (currentPage + 1) + "&";
		// code
		urlLink += TAG_SEARCH_CODE + "=" + searchCode + "&";

		// param
		if (query != null) {
			// Only spaces are percent-encoded here; a non-empty label is appended below without
			// encoding.
			urlLink += TAG_SEARCH_QUERY + "=" + query.replaceAll(" ", "%20") + "&";
		}

		// label
		if (label != null && label.length() > 0) {
			urlLink += TAG_SEARCH_LABEL + "=" + label + "&";
		}

		strReq = new StringRequest(Request.Method.GET, urlLink,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.d(TAG, String.format("[%s][%s] %s", TAG_LOAD_SEARCH_PRODUCT, Utility.TAG_LOG_RESPONSE,
								response));
						try {
							JSONObject json = new JSONObject(response);
							// A missing success key throws a JSONException, which falls to the
							// catch and updates the reload button.
							boolean success = json.getBoolean(Utility.TAG_SUCCESS);

							if (success) {
								if (!json.isNull(Utility.TAG_DATA)) {
                                    // The server's current_page replaces the local counter, so the
                                    // next request asks for the page after it.
                                    JSONObject dataProduct = json.getJSONObject(Utility.TAG_DATA);

                                    // currentPage & numPage
									currentPage = dataProduct.getInt(TAG_SEARCH_PRODUCTS_CURRENT_PAGE);
									numPage = dataProduct.getInt(TAG_SEARCH_PRODUCTS_NUM_PAGE);

                                    // The product array sits under a nested data key inside data;
                                    // when it is null, the grid and the reload button state are
                                    // left unchanged.
                                    if (!dataProduct.isNull(Utility.TAG_DATA)) {
                                        // parse product and create views
                                        setSearchProducts(dataProduct.getJSONArray(Utility.TAG_DATA));

										// set reload button
										setReloadButton();
                                    }
								}
							} else {
								// A failure reply shows its message, if any, and always updates
								// the reload button.
								if (!json.isNull(Utility.TAG_MESSAGE)) {
									Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_SEARCH_PRODUCT,
											Utility.TAG_LOG_ERROR, json.getString(Utility.TAG_MESSAGE)));
									Toast.makeText(getContext(),
											json.getString(Utility.TAG_MESSAGE), Toast.LENGTH_SHORT).show();
								}

								// set reload button
								setReloadButton();
							}
						} catch (JSONException e) {
							// JSON error
							e.printStackTrace();

							// set reload button
							setReloadButton();
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// For HTTP errors with a body, a JSON message field is logged and shown as a
				// toast; in every error case the reload button ends up visible and the spinner
				// hidden.
				NetworkResponse networkResponse = error.networkResponse;
				if (networkResponse != null && networkResponse.data != null) {
					String responseError = new String(networkResponse.data);
					Log.i(TAG, responseError);
					try {
						JSONObject json = new JSONObject(responseError);
						if (!json.isNull(Utility.TAG_MESSAGE)) {
							Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_SEARCH_PRODUCT,
									Utility.TAG_LOG_ERROR, json.getString(Utility.TAG_MESSAGE)));
							Toast.makeText(getContext(),
									json.getString(Utility.TAG_MESSAGE), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						// JSON error
						e.printStackTrace();

						// set reload button
						setReloadButton();
					}
				}

				// show reload button so the request can be retried
				viewHolder.reloadButton.setVisibility(View.VISIBLE);
				viewHolder.loadingLayout.setVisibility(View.INVISIBLE);
			}
		}) {

			// passing header
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Sent with every attempt: the JSON accept type, plus the bearer token and
				// language read from prefManager.
				Map<String, String> params = new HashMap<>();
				// add headers <key,value>
				params.put("Accept", "application/json");

				// bearer token
				params.put("Authorization", String.format("Bearer %s",
						prefManager.getBearerToken()));

				// language
				params.put("Accept-Language", prefManager.getLanguage());

				return params;
			}
		};

		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(strReq, TAG_LOAD_SEARCH_PRODUCT);
	}

	/**
	 * Function to parse search product list
	 *
	 * @param dataProductArray
	 * */
	private void setSearchProducts(JSONArray dataProductArray) {
		// The grid gets a new adapter over the whole list after each page; an empty or null result
		// hides the grid and shows the no-product text instead.
		items = Item.fromJsonSearchProduct(items, dataProductArray);

		// show products
		if (items != null && items.size() > 0) {
			viewHolder.productGrid.setAdapter(new SearchProductAdapter(getActivity(), R.layout.list_search_product, items));

			// show grid layout
			viewHolder.productLayout.setVisibility(View.VISIBLE);
			viewHolder.noProductView.setVisibility(View.GONE);
		} else {
			viewHolder.productLayout.setVisibility(View.GONE);
			viewHolder.noProductView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Function to set loading layout
	 *
	 */
	private void setLoadingLayout() {
		viewHolder.reloadButton.setVisibility(View.INVISIBLE);
		viewHolder.loadingLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Function to set reload button
	 *
	 */
	private void setReloadButton() {
		// Example: after page 1 of 3 the button stays visible to load page 2; after page 3 of 3
		// both the button and the spinner are hidden.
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
		// onStop cancels any pending request; if that happened mid-load, with the spinner still
		// showing, the same page is requested again.
		if (strReq != null && strReq.isCanceled() && viewHolder.loadingLayout.getVisibility() == View.VISIBLE) {
			loadSearchProduct();
		}
	}

	@Override
	public void onStop() {
		if (strReq != null) {
			// Cancelling keeps Volley from delivering the response to the views of a stopped
			// fragment.
			strReq.cancel();
		}
		super.onStop();
	}

	public static class ViewHolder {
		public final ExpandableHeightGridView productGrid;
		public final Button reloadButton;
		public final RelativeLayout loadingLayout;
		public final RelativeLayout productLayout;
		public final TextView noProductView;

		public ViewHolder(View rootView) {
			this.productGrid = rootView.findViewById(R.id.search_product_grid);
			this.reloadButton = rootView.findViewById(R.id.search_product_reload_button);
			this.loadingLayout = rootView.findViewById(R.id.search_product_reload_loading);
			this.productLayout = rootView.findViewById(R.id.layout_product);
			this.noProductView = rootView.findViewById(R.id.text_no_product);
		}
	}
}
