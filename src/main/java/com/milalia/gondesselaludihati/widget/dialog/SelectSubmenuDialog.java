/*
 * Shows a dialog that fetches submenus from the server with a Volley POST and lists them. Picking
 * one sets the shared Item's parent fields and marks the parent as changed, then asks the owning
 * fragment to reload and closes. init must run before the dialog is shown, because its fields are
 * not saved to the Bundle. If the system recreates the dialog without them, it dismisses itself.
 * The request is sent only when the device is online and the user is logged in; otherwise a toast
 * explains why.
 */
package com.milalia.gondesselaludihati.widget.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.adpt.mylist.SelectSubmenuAdapter;
import com.milalia.gondesselaludihati.frg.mylist.MyListFormFragment;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectSubmenuDialog extends DialogFragment {

	/**
	 * Owner told to reload after a pick; it is null when init was never called on this instance.
	 */
	private MyListFormFragment fragment;
	private PrefManager prefManager;
	/**
	 * Replaced by the request built in loadListSubmenuOnline, so the value passed to init is not
	 * sent.
	 */
	private StringRequest strReq;
	/**
	 * Supplies the request's component and view ids, and takes the chosen parent's id and name.
	 */
	private Item item;
	/**
	 * Stays null until a successful response, so nothing can be clicked before then.
	 */
	private ArrayList<Item> items;
	private ListView submenuList;

	private static final String TAG = SelectSubmenuDialog.class.getSimpleName();
	private static final String TAG_LOAD_LIST_SUBMENU = "load_list_submenu";
	private static final String TAG_ITEMS = "items";
	private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";
	private static final String TAG_VIEW_UID = "view_uid";
	private static final String TAG_VERSION = "version";
	private static final String TAG_UNIQUE_ID = "unique_id";

	public SelectSubmenuDialog() {

	}

	public void init(StringRequest strReq, PrefManager prefManager, Item item, MyListFormFragment fragment) {
		this.strReq = strReq;
		this.prefManager = prefManager;
		this.item = item;
		this.fragment = fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Brought back by the system without its owner: close it
		if (fragment == null) {
			dismiss();
			return null;
		}
		View view = inflater.inflate(R.layout.dialog_select_submenu, container);
		// Hides the dialog window's title bar.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		submenuList = view.findViewById(R.id.submenu_list);

		// The request is asynchronous, so the list stays empty until the response arrives and
		// loadSubmenu sets the adapter.
		loadListSubmenu();

		submenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// The adapter is built from this same list, so the clicked row's position indexes
				// the matching entry.
				item.parent_view_uid = items.get(position).view_uid;
				item.parent_name = items.get(position).title;
				item.change_parent = true;
				// Runs after the item is changed so the fragment's reload sees the new parent.
				fragment.loadList();
				dismiss();
			}
		});

		return view;
	}

	private void loadListSubmenu() {
		if (Utility.isOnline(getActivity())) {
			if (prefManager.isLoggedIn()) {
				loadListSubmenuOnline();
			} else Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
		} else Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
	}


	private void loadListSubmenuOnline() {
		strReq = new StringRequest(Request.Method.POST, Utility.URL_PARTNER_VIEW_COMPONENT_SUBMENU, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.d(TAG, String.format("[%s][%s] %s", TAG_LOAD_LIST_SUBMENU, Utility.TAG_LOG_RESPONSE, response));
				try {
					JSONObject obj = new JSONObject(response);

					if (!obj.getBoolean(Utility.TAG_ERROR)) {
						// A fresh list on each response, so a missing or null items key shows an
						// empty list.
						items = new ArrayList<>();

						if (!obj.isNull(TAG_ITEMS)) items = Item.fromJsonMylistSubmenu(obj.getJSONArray(TAG_ITEMS), items);
						loadSubmenu();
					} else {
						// error occurred
						String errorMsg = obj.getString(Utility.TAG_ERROR_MESSAGE);
						Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_LIST_SUBMENU, Utility.TAG_LOG_ERROR, errorMsg));
					}
				} catch (JSONException e) {
					// Malformed JSON is only printed; the list keeps whatever it showed before.
					e.printStackTrace();
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Network failures are only logged; the user gets no message.
				Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_LIST_SUBMENU, Utility.TAG_LOG_ERROR, error.getMessage()));
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
				params.put(Utility.TAG_HL, prefManager.getLanguage());
				params.put(TAG_COMPONENT_VIEW_UID, item.component_view_uid);
				params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
				// The view id is sent only when the item has one.
				if (item.view_uid != null) params.put(TAG_VIEW_UID, item.view_uid);
				params.put(TAG_VERSION, "1");

				return params;
			}
		};

		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(strReq, TAG_LOAD_LIST_SUBMENU);
	}

	private void loadSubmenu() {
		// Guards against a call before any response has set the list.
		if (items != null) {
			SelectSubmenuAdapter adapter = new SelectSubmenuAdapter(getActivity(), R.layout.list_select_submenu, items);
			submenuList.setAdapter(adapter);
		}
	}

}
