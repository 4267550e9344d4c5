/*
 * Lets the user pick a payment method for the cart owned by the hosting cart activity.
 * onCreateView binds the views and calls init, which takes the activity's Cart and starts the
 * load. If the device is online, a Volley POST sends the user token, language, supplier uid and
 * expedition type. The returned payment types fill a list through PaymentTypeAdapter, which is
 * given this fragment so a tap can call selectItem. selectItem writes the choice into the shared
 * Cart and goes back; onStop cancels any request still pending.
 */
package com.milalia.gondesselaludihati.frg.cart;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.cart.CartAct;
import com.milalia.gondesselaludihati.act.cart.CartPPOBAct;
import com.milalia.gondesselaludihati.act.cart.CartServiceAct;
import com.milalia.gondesselaludihati.adpt.crt.PaymentTypeAdapter;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Cart;
import com.milalia.gondesselaludihati.model.PaymentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentTypeFragment extends Fragment {

    private static final String TAG = PaymentTypeFragment.class.getSimpleName();

    // Json Tag
    private static final String TAG_VIEW_PAYMENT_TYPE = "view_payment_type";
    private static final String TAG_APP_VIEW_UID = "app_view_uid";
    private static final String TAG_EXPEDITION_TYPE = "expedition_type";
    private static final String TAG_PAYMENT_TYPE = "payment_type";
    private static final String TAG_ID = "id";
    private static final String TAG_TITLE = "title";
    private static final String TAG_DETAIL = "detail";
    private static final String TAG_TYPE = "type";

    // Variables
    private Boolean
            updated = false;

    /**
     * Stays -1 until selectItem stores a tapped row index.
     */
    private int
            selectedPosition = -1;

    private StringRequest
            strReq;

    private PrefManager
            prefManager;

    /**
     * Stays null until a response carrying payment types arrives; selectItem indexes into it, so
     * it only works once the list has been filled.
     */
    private ArrayList<PaymentType>
            types;

    /**
     * Shared with the host activity, so changes made here are seen by the cart screen. Stays null
     * if the host is not one of the three cart activities.
     */
    private Cart
            cart;

    // Objects
    private  ViewHolder viewHolder;
    private View rootView;

    public PaymentTypeFragment() {
        // The fragment takes part in the options menu, but onCreateOptionsMenu below adds nothing
        // to it.
        setHasOptionsMenu(true);
    }

    public static class ViewHolder
    {
        public final TextView toolbarText;
        public final ListView listView;

        /**
         * The toolbar title lives in the activity's layout and the list in the fragment's own
         * layout, so both views are needed for lookup.
         */
        public ViewHolder(View view, Activity activity)
        {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            listView = view.findViewById(R.id.list);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_cart_payment_type, container, false);

        // Binding Layout
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        init();

        return rootView;
    }

    private void init()
    {
        // The three cart activities expose getCart separately, so each type is checked in turn.
        if (getActivity() instanceof CartAct)
            cart = ((CartAct)getActivity()).getCart();
        else if (getActivity() instanceof CartServiceAct)
            cart = ((CartServiceAct)getActivity()).getCart();
        else if (getActivity() instanceof CartPPOBAct)
            cart = ((CartPPOBAct)getActivity()).getCart();

        viewHolder.toolbarText.setText(getString(R.string.cart_select_payment_type));

        viewExpedition();
    }

    private void viewExpedition()
    {
        if (Utility.isOnline(getActivity()))
        {
            // getParams reads prefManager, and the request is only built after this line sets it.
            prefManager = new PrefManager(getActivity());
            viewExpeditionOnline();
        }
        else
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
    }

    private void viewExpeditionOnline()
    {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_CART_PAYMENT_TYPE, response -> {
            Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_PAYMENT_TYPE, Utility.TAG_LOG_RESPONSE, response));

            try {
                JSONObject jObj = new JSONObject(response);
                boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                if (!error)
                {
                    // When the server returns no payment types, the activity finishes with
                    // RESULT_OK at once and no choice is offered.
                    if (!jObj.isNull(TAG_PAYMENT_TYPE))
                    {
                        JSONArray jsonArray = jObj.getJSONArray(TAG_PAYMENT_TYPE);

                        int l = jsonArray.length();

                        // A new list is built for each response, so an earlier load is replaced
                        // rather than appended to.
                        types = new ArrayList<>();
                        for (int i = 0; i < l; i++)
                        {
                            PaymentType type = new PaymentType();
                            type.id = jsonArray.getJSONObject(i).getInt(TAG_ID);
                            type.title = jsonArray.getJSONObject(i).getString(TAG_TITLE);
                            type.detail = jsonArray.getJSONObject(i).getString(TAG_DETAIL);
                            type.type = jsonArray.getJSONObject(i).getInt(TAG_TYPE);

                            types.add(type);
                        }

                        // Passing this lets the adapter call selectItem with the tapped position.
                        PaymentTypeAdapter paymentTypeAdapter = new PaymentTypeAdapter(getActivity(),
                                R.layout.list_cart_payment_type, types, this);

                        viewHolder.listView.setAdapter(paymentTypeAdapter);
                    }
                    else
                    {
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                }
                else {
                    // When the server reports an error, its message is logged and shown to the
                    // user, and the list stays empty.
                    String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);

                    Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PAYMENT_TYPE, Utility.TAG_LOG_ERROR, errorMsg));

                    Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                }
            }
            catch (JSONException e) {
                // Malformed JSON is only printed, so the screen stays without any list.
                e.printStackTrace();
            }
        }, error ->
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PAYMENT_TYPE, Utility.TAG_LOG_ERROR, error.getMessage()))) {

            @Override
            protected Map<String, String> getParams() {
                // Posting params to payment type url
                Map<String, String> params = new HashMap<>();
                // Volley calls getParams while building the POST body, which happens after the
                // request has been queued.
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_APP_VIEW_UID, cart.supplier_view_uid);

                // The expedition type goes out as its numeric type in text form, for example type
                // 2 is sent as "2", and is left out when no expedition has been chosen.
                if (cart != null && cart.expeditionType != null)
                    params.put(TAG_EXPEDITION_TYPE, String.valueOf(cart.expeditionType.type));

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_PAYMENT_TYPE);
    }

    public void selectItem(int position)
    {
        selectedPosition = position;

        // Id, title and type are all copied from the same row, so the cart's three payment fields
        // always describe one payment type.
        cart.payment_type_id = types.get(selectedPosition).id;
        cart.payment_type_title = types.get(selectedPosition).title;
        cart.payment_type_type = types.get(selectedPosition).type;

        // back to the cart screen
        getActivity().onBackPressed();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onStop() {
        // Cancelling here stops a late response from touching the list or the activity after the
        // fragment has stopped. The request is null when the device was offline, because it was
        // never built.
        if (strReq != null)
            strReq.cancel();

        super.onStop();
    }
}
