/*
 * Loads the cart header entries and a checkout text from the server, then hosts a
 * CartHeaderFragment that reads them back through getCarts and getCheckoutText. The request is
 * made only when the activity is first created, not when it is recreated with saved state. The
 * fragment is added only after a reply without an error, once both fields are set, so the getters
 * return null before then. onDestroy cancels the request if one is still pending.
 */
package com.milalia.gondesselaludihati.act.cart;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.CustomActivity;
import com.milalia.gondesselaludihati.frg.cart.CartHeaderFragment;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Cart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CartHeaderAct extends CustomActivity {
    private static final String TAG = CartHeaderAct.class.getSimpleName();

    private static final String TAG_VIEW_CART_HEADER = "view_cart_header";
    private static final String TAG_CART = "cart";
    private static final String TAG_CHECKOUT_TEXT = "checkout_text";

    private PrefManager prefManager;
    private StringRequest strReq;

    /**
     * Filled from the reply before the fragment is added; null until then.
     */
    private ArrayList<Cart> carts;
    /**
     * May stay null even after a reply without an error when the reply has no checkout_text value.
     */
    private String checkoutText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(this);
        // The stored layout preference picks one of two activity layouts.
        setContentView(prefManager.getLayoutColorIcon() ? R.layout.act_def_black : R.layout.act_def);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(null);
            Utility.changeBackgroundColor(this, toolbar);
            Utility.changeTextColorFont(this, (TextView) toolbar.findViewById(R.id.toolbar_title));
        }

        // A recreated activity has saved state, so this skips the fetch and avoids adding the
        // fragment a second time.
        if (savedInstanceState == null) {
            viewCartHeader();
        }
    }

    private void viewCartHeader() {
        // When offline, only a toast is shown; there is no retry, and the container stays empty.
        if (Utility.isOnline(this)) {
            viewCartHeaderOnline();
        } else {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewCartHeaderOnline() {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_CART_HEADER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_CART_HEADER, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    // A reply without a boolean error field throws JSONException, which is only
                    // printed.
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                    if (!error) {
                        // JSONObject.isNull is true for both a missing key and an explicit null,
                        // and either case gives an empty list, so the fragment never receives a
                        // null list from a reply without an error.
                        carts = !jObj.isNull(TAG_CART) ? Cart.fromJsonCartHeader(jObj.getJSONArray(TAG_CART)) : new ArrayList<Cart>();
                        checkoutText = !jObj.isNull(TAG_CHECKOUT_TEXT) ? jObj.getString(TAG_CHECKOUT_TEXT) : null;

                        // Both fields are assigned above before the fragment is added, so the
                        // fragment can read them. commitAllowingStateLoss lets the commit go ahead
                        // when the reply arrives after the state was saved, where a plain commit
                        // would throw IllegalStateException.
                        getSupportFragmentManager().beginTransaction().add(R.id.container, new CartHeaderFragment()).commitAllowingStateLoss();
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CART_HEADER, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(CartHeaderAct.this, errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A parse failure is only printed, and no fragment is added.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors are only logged, and the screen stays empty.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CART_HEADER, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                // Besides the token and language, the app's view uid from a string resource is
                // sent.
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_CART_HEADER);
    }

    /**
     * Returns null when called before a reply without an error has been received.
     */
    public ArrayList<Cart> getCarts() {
        return carts;
    }

    public String getCheckoutText() {
        return checkoutText;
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
        // Cancelling stops Volley from delivering the reply, so no fragment transaction is
        // attempted on a destroyed activity.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onDestroy();
    }
}
