/*
 * Shows the partner's discounts in a list loaded from the server, and lets the user add new ones.
 * When the view is created, it wires up the add button and starts a GET request that carries the
 * bearer token. A successful response replaces the `discounts` list and rebuilds the adapter. That
 * adapter gets this fragment, the current request and `prefManager`, and `deleteAppDiscount` is
 * the call that lets a row be removed and the list redrawn. A create or update screen that returns
 * `RESULT_OK` triggers a fresh fetch, and `onStop` cancels whatever request is pending.
 */
package com.milalia.gondesselaludihati.frg.partner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.discount.DiscountCreateActivity;
import com.milalia.gondesselaludihati.adpt.discount.DiscountAdapter;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Discount;
import com.milalia.gondesselaludihati.widget.NonScrollLV;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PartnerInfoDiscountFragment extends Fragment {

    private static final String TAG = PartnerInfoDiscountFragment.class.getSimpleName();
    /**
     * Used both as the log prefix and as the Volley queue tag for the discount request.
     */
    private static final String TAG_VIEW_PARTNER_INFO_DISCOUNT = "view_my_app_discount";

    private View rootView;
    private ViewHolder viewHolder;
    private PrefManager prefManager;
    private ArrayList<Discount> discounts;
    private StringRequest strReq;
    private Boolean isFirst = true;

    public PartnerInfoDiscountFragment() {
        setHasOptionsMenu(true);
    }

    public static PartnerInfoDiscountFragment newInstance() {
        return new PartnerInfoDiscountFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_partner_info_discount, container, false);
        // `toolbarText` is looked up in the host activity, so the activity's layout must contain
        // `toolbar_title` before this runs.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);
        // `init` runs before the fetch, so the add button is wired even when the device is
        // offline.
        init();
        viewAppDiscount();
        return rootView;
    }

    private void init() {
        prefManager = new PrefManager(getActivity());

        viewHolder.addFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), DiscountCreateActivity.class);
                // The fragment's own `startActivityForResult` is used, so the result comes back to
                // this fragment's `onActivityResult` rather than only to the activity.
                startActivityForResult(intent, Utility.REQUEST_MY_DISCOUNT_CREATE);
            }
        });
        Utility.changeBackgroundTintColor(getContext(), viewHolder.addFab);
        // When the layout-colour preference is set, the default plus icon is swapped for a black
        // one.
        if (prefManager.getLayoutColorIcon()) {
            viewHolder.addFab.setImageResource(R.drawable.plus_black);
        }
    }

    private void viewAppDiscount() {
        // When offline, only a toast is shown. When online but not logged in, nothing happens and
        // the current list stays as it is.
        if (Utility.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());
            if (prefManager.isLoggedIn()) {
                viewAppDiscountOnline();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewAppDiscountOnline() {
        // The request is kept in a field so that `onStop` can cancel it and the adapter can be
        // handed it.
        strReq = new StringRequest(
                Request.Method.GET, Utility.URL_APP_PARTNER_DISCOUNT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_PARTNER_INFO_DISCOUNT, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean status = jsonObject.getBoolean(Utility.TAG_SUCCESS);
                    if (status) {
                        // Starting from an empty list means a null or empty `data` array still
                        // rebuilds the adapter with no rows. For example, `data: []` leaves
                        // `discounts` empty and clears the rows shown before.
                        discounts = new ArrayList<>();
                        if (!jsonObject.isNull(Utility.TAG_DATA) && jsonObject.getJSONArray(Utility.TAG_DATA).length() > 0) {
                            discounts = Discount.fromJsonPartnerInfoDiscount(jsonObject.getJSONArray(Utility.TAG_DATA));
                        }
                        loadAppDiscount();
                    } else {
                        // When `success` is false, the server's message is logged and shown, and
                        // the list stays unchanged.
                        String message = jsonObject.getString(Utility.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PARTNER_INFO_DISCOUNT, Utility.TAG_LOG_ERROR, message));
                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors are only logged; the user gets no feedback.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PARTNER_INFO_DISCOUNT, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_PARTNER_INFO_DISCOUNT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A result with either the create or the update code reloads the whole list. A cancelled
        // result leaves the list untouched.
        if (requestCode == Utility.REQUEST_MY_DISCOUNT_CREATE || requestCode == Utility.REQUEST_MY_DISCOUNT_UPDATE) {
            if (resultCode == Activity.RESULT_OK) {
                viewAppDiscount();
            }
        }
    }

    private void loadAppDiscount() {
        // A new adapter is built on every reload instead of notifying the old one. The fragment is
        // passed in so the adapter can call back into it.
        DiscountAdapter adapter = new DiscountAdapter(getContext(), R.layout.list_partner_info_discount,
                discounts, PartnerInfoDiscountFragment.this, strReq, prefManager);
        viewHolder.discountList.setAdapter(adapter);
    }

    /**
     * `position` must be a valid index into `discounts`, which exists only after a successful
     * load. The item is removed locally only, and then the adapter is rebuilt.
     */
    public void deleteAppDiscount(int position) {
        discounts.remove(position);
        loadAppDiscount();
    }

    @Override
    public void onStop() {
        // `strReq` is null until the first request has been made. Cancelling stops Volley from
        // delivering a response to a stopped fragment.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isFirst = true;
    }

    /**
     * Holds the views that `onCreateView` looks up once and stores in the root view's tag.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final FloatingActionButton addFab;
        public final NonScrollLV discountList;

        public ViewHolder(View rootView, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            addFab = rootView.findViewById(R.id.add_discount_fab);
            discountList = rootView.findViewById(R.id.discount_list);
        }
    }
}
