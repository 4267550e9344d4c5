/*
 * Shows the order list on the admin orders page. When the view is created, and only if the device
 * is online and logged in, it posts the token, language and app UID to the admin sales endpoint
 * through Volley. The "order" array in the reply is parsed into Order objects, which fill a
 * ListView, or an empty-state text is shown instead. The first visible row is saved in the
 * instance state and restored after the adapter is set. The list reloads when an activity started
 * with REQUEST_ADMIN_VIEW_ORDER_SALES returns, and a pending request is cancelled in onStop.
 */
package com.milalia.gondesselaludihati.frg.admin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.adpt.admin.AdminInfoSalesAdapter;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Order;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment untuk menampilkan pesanan penjualan pada halaman admin
 */
public class AdminInfoSalesFragment extends Fragment {

	private ViewHolder viewHolder; // view holder untuk halaman ini
	private PrefManager prefManager;
	private View rootView;
	/**
	 * The last parsed list, replaced by each successful response.
	 */
	private ArrayList<Order> orders;

	// tag untuk logging dan json
	private static final String TAG = AdminInfoSalesFragment.class.getSimpleName();
	private static final String TAG_VIEW_ACCOUNT_SALES = "view_account_sales"; // tag view account sales

	private static final String TAG_ORDER = "order";

	// variable untuk mengatur item pada list view
	private static final String SCROLL_POSITION = "SCROLL_POSITION";
	/**
	 * The first visible row to scroll back to; 0 means stay at the top.
	 */
	private int listPosition;

	private StringRequest strReq;

	public static AdminInfoSalesFragment newInstance() {
		return new AdminInfoSalesFragment();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_admin_info_sales, container, false);
		viewHolder = new ViewHolder(rootView, getActivity());
		rootView.setTag(viewHolder);

		// inisialisasi halaman
		init();

		// Restored before viewOrder so that loadOrders can scroll to the saved row when the reply
		// arrives.
		if (savedInstanceState != null) {
			listPosition = savedInstanceState.getInt(SCROLL_POSITION);
		}

		// fungsi untuk menampilkan pesanan pada halaman ini
		viewOrder();

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// State can be saved while no view exists, so the holder and the list are checked first.
		if (outState != null && viewHolder != null && viewHolder.listOrder != null) {
			outState.putInt(SCROLL_POSITION, viewHolder.listOrder.getFirstVisiblePosition());
			// Also kept in the field, so a view rebuilt by this same instance returns to the same
			// row.
			listPosition = viewHolder.listOrder.getFirstVisiblePosition();
		}
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null) {
			listPosition = savedInstanceState.getInt(SCROLL_POSITION);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The result code is ignored, so the list reloads even when the started activity was
		// cancelled.
		if (requestCode == Utility.REQUEST_ADMIN_VIEW_ORDER_SALES) {
			viewOrder();
		}
	}

	/**
	 * initialisasi untuk halaman ini
	 */
	private void init() {
		prefManager = new PrefManager(getActivity());
	}

	/**
	 * function view order , conditional
	 */
	private void viewOrder() {
		// When offline, a toast is shown and no request is made; when logged out, nothing happens
		// at all.
		if (Utility.isOnline(getActivity())) {
			prefManager = new PrefManager(getActivity());
			if (prefManager.isLoggedIn()) {
				viewOrderOnline();
			}
		} else {
			Toast.makeText(getActivity(), R.string.no_connection_error,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * function online untuk menampilkan pesanan
	 */
	private void viewOrderOnline() {
		// set status list view menjadi invisble
		viewHolder.listOrder.setVisibility(View.INVISIBLE);

		// request json object
		strReq = new StringRequest(Request.Method.POST,
				Utility.URL_ADMIN_VIEW_SALES, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.d(TAG, String.format("[%s][%s] %s",
								TAG_VIEW_ACCOUNT_SALES, Utility.TAG_LOG_RESPONSE,
								response));

						// The list was made invisible before sending. It becomes visible only
						// through loadOrders when error is false and "order" is present; an error
						// reply shows its message in a toast, and malformed JSON is only printed.
						try {
							JSONObject json = new JSONObject(response);
							// cek error message
							if (!json.getBoolean(Utility.TAG_ERROR)) {
								// ambil daftar pesanan
								if (!json.isNull(TAG_ORDER)) {
									orders = Order.fromJsonAccountSales(json.getJSONArray(TAG_ORDER));
									loadOrders();
								}
							} else {
								String errorMessage = json
										.getString(Utility.TAG_ERROR_MESSAGE);
								Log.e(TAG, String.format("[%s][%s] %s",
										TAG_VIEW_ACCOUNT_SALES,
										Utility.TAG_LOG_ERROR, errorMessage));

								Toast.makeText(getActivity(), errorMessage,
										Toast.LENGTH_SHORT).show();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

				}, new Response.ErrorListener() {

					// A network failure is only logged, so the list stays invisible and the user
					// sees no message.
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, String.format("[%s][%s] %s",
								TAG_VIEW_ACCOUNT_SALES, Utility.TAG_LOG_ERROR,
								error.getMessage()));

					}
				}) {
			// The map is sent as the POST form body.
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
				params.put(Utility.TAG_HL, prefManager.getLanguage());
				params.put(Utility.TAG_APPUID,getString(R.string.app_view_uid));
				return params;
			}
		};

		// The tag groups this request in the shared Volley queue.
		AppController.getInstance().addToRequestQueue(strReq,
				TAG_VIEW_ACCOUNT_SALES);

	}
	@Override
	public void onStop() {
		if (strReq != null) {
			strReq.cancel();
		}
		super.onStop();
	}

	/**
	 * Fills the list from orders, or shows the empty-state text when orders is null or empty.
	 */
	private void loadOrders() {

		if (orders != null && orders.size() > 0) {
			viewHolder.listOrder.setVisibility(View.VISIBLE);
			viewHolder.noOrderView.setVisibility(View.GONE);
			// buat adapter list pesanan
			viewHolder.listOrder.setAdapter(new AdminInfoSalesAdapter(getActivity(),
					R.layout.list_admin_info_sales, orders, this));
			// atur list agar kembali ke posisi semula
			if (listPosition != 0) {
				// Posting delays setSelection until the list has laid out the new adapter; row 0
				// is skipped because a new adapter already starts at the top.
				viewHolder.listOrder.post(new Runnable() {
					@Override
					public void run() {
						viewHolder.listOrder.setSelection(listPosition);
					}
				});
			}
			viewHolder.listOrder.setVisibility(View.VISIBLE);
		} else {
			viewHolder.listOrder.setVisibility(View.GONE);
			viewHolder.noOrderView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * View Holder untuk halaman ini
	 */
	public static class ViewHolder {
		public final ListView listOrder;
		public final TextView noOrderView;
		public final TextView toolbarText;
		public ViewHolder(View root, Activity activity) {
			// The toolbar text is looked up in the activity, while the list and the empty view
			// come from this fragment's layout.
			toolbarText = activity.findViewById(R.id.toolbar_title);
			listOrder = root.findViewById(R.id.order_list);
			noOrderView = root.findViewById(R.id.no_order);

		}
	}
}
