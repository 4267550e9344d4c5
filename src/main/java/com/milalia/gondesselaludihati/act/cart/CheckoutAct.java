package com.milalia.gondesselaludihati.act.cart;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.CustomActivity;
import com.milalia.gondesselaludihati.frg.cart.CheckoutBankTransferFragment;
import com.milalia.gondesselaludihati.frg.cart.CheckoutSuccessFragment;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Order;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the checkout for the order id from the intent, then adds a fragment that reads the result
 * through getOrder.
 */
public class CheckoutAct extends CustomActivity {
    private static final String TAG = CheckoutAct.class.getSimpleName();

    private static final String TAG_VIEW_CHECKOUT = "view_checkout";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_ORDER = "order";

    private PrefManager prefManager;
    private StringRequest strReq;

    private String unique_id;
    /**
     * Set only by a successful response, so it stays null before that and after any failure.
     */
    private Order order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(this);
        setContentView(prefManager.getLayoutColorIcon() ? R.layout.act_def_black : R.layout.act_def);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(null);
            Utility.changeBackgroundColor(this, toolbar);
            Utility.changeTextColorFont(this, (TextView) toolbar.findViewById(R.id.toolbar_title));
        }

        // Null when the extra is absent, and it is sent as is.
        unique_id = getIntent().getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID);

        // The request runs only on first creation. After recreation nothing is reloaded and order
        // stays null while the restored fragment shows again.
        if (savedInstanceState == null) {
            viewCheckout();
        }
    }

    private void viewCheckout() {
        // Offline only shows a toast, with no retry and no fragment added.
        if (Utility.isOnline(this)) {
            viewCheckoutOnline();
        } else {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewCheckoutOnline() {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ORDER_VIEW_CHECKOUT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_CHECKOUT, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                    if (!error) {
                        // Must be assigned before the fragment is added, because the fragment
                        // reads it through getOrder.
                        order = new Order(jObj.getJSONObject(TAG_ORDER), Order.FROM_CHECKOUT);

                        // Bank transfer instructions when the order is paid to an account, otherwise the plain "order created" screen
                        Fragment fragment = order.bca_account_number != null ? new CheckoutBankTransferFragment() : new CheckoutSuccessFragment();
                        // The response can arrive after state is saved, where commit() would
                        // throw, so this commit accepts losing the transaction instead.
                        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commitAllowingStateLoss();
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CHECKOUT, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(CheckoutAct.this, errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged, with no message to the user.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CHECKOUT, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_CHECKOUT);
    }

    public Order getOrder() {
        return order;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops the listeners from touching this activity after it is destroyed.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onDestroy();
    }
}
