/*
 * Shows the user's carts, one row per cart, and checks out the one selected in the list. The carts
 * and an optional checkout button label come from a CartHeaderAct host. The CartHeaderAdapter
 * keeps the selected row, and each later step reads it through getSelectedPosition. Checkout runs
 * local checks in a fixed order, then posts every item of the selected cart with its quantity and
 * checked flag. On success it opens CartAct with the selected cart's origin location and ids and
 * finishes the host. On a server error, a network error or an unreadable reply it re-enables the
 * button for another try, and onStop cancels any pending request.
 */
package com.milalia.gondesselaludihati.frg.cart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.cart.CartAct;
import com.milalia.gondesselaludihati.act.cart.CartHeaderAct;
import com.milalia.gondesselaludihati.adpt.crt.CartHeaderAdapter;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Cart;
import com.milalia.gondesselaludihati.model.Item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartHeaderFragment extends Fragment {

	private static final String TAG = CartHeaderFragment.class.getSimpleName();

	private static final String TAG_QTY = "qty";
	private static final String TAG_CART_UNIQUE_ID = "cart_unique_id";
	private static final String TAG_CHECKED = "checked";
	private static final String TAG_CART = "cart";
	private static final String TAG_CHECKOUT = "checkout";

	private PrefManager prefManager;
	private StringRequest strReq;

	/**
	 * This label is supplied by the host; when it is null the button keeps the text from its
	 * layout.
	 */
	private String checkoutText;

	/**
	 * This list is shared with the adapter, and its indices match the adapter rows, so the
	 * adapter's selected position indexes straight into it.
	 */
	private ArrayList<Cart> Carts;

	/**
	 * Created in loadCarts, and only when there is at least one cart.
	 */
	private CartHeaderAdapter adapter;

	private View rootView;
	private ViewHolder viewHolder;

	public CartHeaderFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.frg_cart_hdr, container, false);
		viewHolder = new ViewHolder(rootView, getActivity());
		rootView.setTag(viewHolder);

		init();

		return rootView;
	}

	private void init() {
		prefManager = new PrefManager(getContext());

		viewHolder.toolbarText.setText(getString(R.string.cart_header_view_title));

		// Both host values are read before loadCarts, which needs Carts to choose between the list
		// and the empty view.
		if (getActivity() instanceof CartHeaderAct) {
			checkoutText = ((CartHeaderAct) getActivity()).getCheckoutText();
		}

		if (checkoutText != null) {
			viewHolder.checkoutButton.setText(checkoutText);
		}

		if (getActivity() instanceof CartHeaderAct) {
			Carts = ((CartHeaderAct) getActivity()).getCarts();
		}

		loadCarts();

		viewHolder.checkoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				checkout();
			}
		});

		Utility.changeBackgroundColor(getContext(), viewHolder.checkoutButton);
	}

	/**
	 * Returns true when at least one item of the selected cart is checked. Items flagged false,
	 * true, false give true, and an empty item list gives false. The loop does not stop at the
	 * first match, which does not change the result.
	 */
	private boolean checkCheckedItems() {
		boolean checked = false;

		// Needs a valid selection; checkout tests for -1 before this runs.
		ArrayList<Item> Items = Carts.get(adapter.getSelectedPosition()).Items;

		int countItem = Items.size();
		for (int i = 0; i < countItem; i++) {
			if (Items.get(i).checked) {
				checked = true;
			}
		}

		return checked;
	}

	/**
	 * The checks form an else-if chain, so only the first failing one shows its message, and the
	 * request is sent only when all pass. The selection check comes first because the item check
	 * indexes Carts with the selected position.
	 */
	private void checkout() {
		// Cek kelengkapan data
		boolean passed = true;

		// Cek apakah ada toko yang terpilih
		if (adapter.getSelectedPosition() == -1) {
			Toast.makeText(getContext(), R.string.cart_header_no_select_error, Toast.LENGTH_SHORT).show();
			passed = false;
		} else if (!prefManager.isLoggedIn()) {
			Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
			passed = false;
		} else if (!checkCheckedItems()) {
			Toast.makeText(getContext(), R.string.cart_header_no_product_error, Toast.LENGTH_SHORT).show();
			passed = false;
		} else if (!Utility.isOnline(getActivity())) {
			Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
			passed = false;
		}

		if (passed) {
			checkoutOnline();
		}
	}

	private void checkoutOnline() {
		// The button stays disabled while the request is pending, so a second tap cannot send
		// another checkout; each failure path below turns it back on.
		viewHolder.checkoutButton.setEnabled(false);

		strReq = new StringRequest(Request.Method.POST, Utility.URL_CART_CHECKOUT, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				String tagJson = TAG_CHECKOUT;
				Log.d(TAG, String.format("[%s][%s] %s", tagJson, Utility.TAG_LOG_RESPONSE, response));

				try {
					JSONObject jObj = new JSONObject(response);
					boolean error = jObj
							.getBoolean(Utility.TAG_ERROR);

					if (!error) {
						Intent cartIntent = new Intent(getContext(), CartAct.class);
						// The selected position is read again from the adapter when the reply
						// arrives, and that cart's location and ids go to CartAct as extras.
						cartIntent.putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_CITY, Carts.get(adapter.getSelectedPosition()).city);
						cartIntent.putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_DISTRICT, Carts.get(adapter.getSelectedPosition()).district);
						cartIntent.putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_NAME_DISTRICT, Carts.get(adapter.getSelectedPosition()).district_name);
						cartIntent.putExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID, Carts.get(adapter.getSelectedPosition()).supplier_view_uid);
						cartIntent.putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_PROVINCE, Carts.get(adapter.getSelectedPosition()).province);
						cartIntent.putExtra(Utility.EXTRA_SELECTED_LIST_PARENT_ID, Carts.get(adapter.getSelectedPosition()).parent_view_uid);
						cartIntent.putExtra(Utility.EXTRA_SELECTED_LIST_PARTNER_ID, Carts.get(adapter.getSelectedPosition()).partner_view_uid);
						startActivity(cartIntent);
						// The host is finished right after starting CartAct, so going back from
						// CartAct does not return to this list.
						getActivity().finish();
					} else {
						String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);

						Log.e(TAG, String.format("[%s][%s] %s", tagJson, Utility.TAG_LOG_ERROR, errorMsg));

						Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
						viewHolder.checkoutButton.setEnabled(true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A reply that is not valid JSON also re-enables the button so the user can
					// retry.
					viewHolder.checkoutButton.setEnabled(true);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				String tagJson = TAG_CHECKOUT;
				Log.e(TAG, String.format("[%s][%s] %s", tagJson, Utility.TAG_LOG_ERROR, error.getMessage()));

				viewHolder.checkoutButton.setEnabled(true);
			}
		}) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();

				params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
				params.put(Utility.TAG_HL, prefManager.getLanguage());

				// Every item of the selected cart is sent, unchecked ones included; an item with
				// quantity 2 that is checked becomes an object with qty 2 and checked "1". The
				// whole array travels as one string under the cart key.
				JSONArray jArray = new JSONArray();
				try {
					ArrayList<Item> Items = Carts.get(adapter.getSelectedPosition()).Items;
					int countProduct = Items.size();
					for (int i = 0; i < countProduct; i++) {
						JSONObject jObj = new JSONObject();
						jObj.put(TAG_CART_UNIQUE_ID, Items.get(i).cart_unique_id);
						jObj.put(TAG_QTY, Items.get(i).qty);
						jObj.put(TAG_CHECKED, (Items.get(i).checked ? "1" : "0"));
						jArray.put(jObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				params.put(TAG_CART, jArray.toString());

				return params;
			}

		};

		AppController.getInstance().addToRequestQueueLong(strReq, TAG_CHECKOUT);
	}

	private void loadCarts() {
		// With no carts the adapter is not created, and the empty view is shown in place of the
		// cart layout.
		if(Carts.size() > 0) {
			adapter = new CartHeaderAdapter(getContext(), R.layout.lst_crt_hdr, Carts, strReq);

			viewHolder.cartList.setAdapter(adapter);
			viewHolder.noCartView.setVisibility(View.GONE);
			viewHolder.cartLayout.setVisibility(View.VISIBLE);
		} else {
			viewHolder.noCartView.setVisibility(View.VISIBLE);
			viewHolder.cartLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStop() {
		if (strReq != null) {
			// Volley delivers no response for a cancelled request, so no callback runs after the
			// fragment stops.
			strReq.cancel();
		}
		super.onStop();
	}

	public static class ViewHolder {
		public final TextView toolbarText;
		public final ListView cartList;
		public final RelativeLayout cartLayout;
		public final TextView noCartView;
		public final Button checkoutButton;

		public ViewHolder(View view, Activity activity) {
			// The toolbar title belongs to the activity's layout, so it is found through the
			// activity rather than the inflated view.
			toolbarText = activity.findViewById(R.id.toolbar_title);
			cartList = view.findViewById(R.id.list_cart);
			checkoutButton = view.findViewById(R.id.button_checkout);
			cartLayout = view.findViewById(R.id.cart_layout);
			noCartView = view.findViewById(R.id.no_cart);
		}
	}

}
