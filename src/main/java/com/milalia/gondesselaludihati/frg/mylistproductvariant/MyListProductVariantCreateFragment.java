/*
 * Form that creates a product variant under the list whose uid arrives in the activity's intent.
 * When the view is created, init reads the intent to show or hide the quantity field, creates the
 * PrefManager, and clears the name error on each edit. The toolbar title is set only on the first
 * view creation. The check menu item calls saveVariant, which disables the item, requires a
 * non-empty name, checks connectivity and login, then posts token, language, list uid, name,
 * price, quantity and app uid. Success finishes the activity with RESULT_OK, each failure path
 * re-enables the item for a retry, and onStop cancels a pending request.
 */
package com.milalia.gondesselaludihati.frg.mylistproductvariant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputLayout;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyListProductVariantCreateFragment extends Fragment {

    private static final String TAG = MyListProductVariantCreateFragment.class.getSimpleName();
    private static final String TAG_CREATE_MY_LIST_PRODUCT_VARIANT_CREATE = "my_list_product_variant_create";

    private static final String TAG_LIST_VIEW_UID = "list_view_uid";
    private static final String TAG_NAME = "name";
    private static final String TAG_PRICE = "price";
    private static final String TAG_QUANTITY = "quantity";

    private PrefManager prefManager;
    private StringRequest strReq;
    private View rootView;
    private String list_view_uid;
    /**
     * Reset to true in onCreate and cleared after the first onCreateView, so a view rebuilt for
     * the same fragment instance skips loadVariant.
     */
    private boolean isFirst = true;

    private ViewHolder viewHolder;

    /**
     * The toolbar title comes from the activity's layout; the three name/price/quantity pairs of
     * input layout and edit text come from the fragment's view.
     */
    public static class ViewHolder {

        public final TextView toolbarText;
        public final TextInputLayout nameLayout;
        public final AppCompatEditText nameText;
        public final TextInputLayout priceLayout;
        public final AppCompatEditText priceText;
        public final TextInputLayout quantityLayout;
        public final AppCompatEditText quantityText;

        public ViewHolder(View rootView, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            nameText = rootView.findViewById(R.id.button_name);
            nameLayout = rootView.findViewById(R.id.button_name_layout);
            priceText = rootView.findViewById(R.id.button_price);
            priceLayout = rootView.findViewById(R.id.button_price_layout);
            quantityText = rootView.findViewById(R.id.button_quantity);
            quantityLayout = rootView.findViewById(R.id.button_quantity_layout);
        }
    }

    public MyListProductVariantCreateFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFirst = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_my_list_product_variant_form, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // init runs before loadVariant because it creates prefManager, which onCreateOptionsMenu
        // and saving depend on.
        init();

        if (isFirst) {
            isFirst = false;
            loadVariant();
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Reads prefManager, so it relies on onCreateView having already run init. When the layout
        // colour icon preference is true, the black check icon menu is used.
        if (prefManager.getLayoutColorIcon()) {
            inflater.inflate(R.menu.chk_black, menu);
        } else {
            inflater.inflate(R.menu.chk, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.check) {
            Utility.HideSoftKeyboard(getActivity());
            // The keyboard is hidden first so the toast or error is not covered.
            saveVariant(item);
        }

        // The parent's result is returned even after handling the check, so the click is not
        // reported as consumed here.
        return super.onOptionsItemSelected(item);
    }

    private void init() {

        Intent i = getActivity().getIntent();
        list_view_uid = i.getStringExtra(Utility.EXTRA_SELECTED_LIST_ID);

        // An extra of 1 shows the quantity field; a missing extra defaults to 0 and hides it. The
        // field's text is still posted either way.
        boolean app_use_quantity = i.getIntExtra(Utility.EXTRA_SELECTED_APP_USE_QUANTITY, 0) == 1;

        if (app_use_quantity) {
            viewHolder.quantityLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.quantityLayout.setVisibility(View.GONE);
        }

        prefManager = new PrefManager(getActivity());

        viewHolder.nameText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Clears the error set by validatePriceCustom as soon as the user edits the name.
                viewHolder.nameLayout.setErrorEnabled(false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

        });
    }

    private void loadVariant() {
        viewHolder.toolbarText.setText(getString(R.string.my_list_product_variant_create_title));
    }

    private void saveVariant(final MenuItem menuItem) {
        // Disabled before any check so repeated taps cannot queue duplicate requests; every branch
        // below that does not finish the activity enables it again.
        menuItem.setEnabled(false);
        // Only the name is checked; price and quantity are sent exactly as typed.
        if (validatePriceCustom()) {
            if (Utility.isOnline(getActivity())) {

                // Login is checked only after connectivity, so an offline user sees the connection
                // toast first.
                if (prefManager.isLoggedIn()) {
                    saveListOnline(menuItem, viewHolder.nameText.getText().toString(),
                            viewHolder.priceText.getText().toString(),
                            viewHolder.quantityText.getText().toString());
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    menuItem.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                menuItem.setEnabled(true);
            }
        } else {
            menuItem.setEnabled(true);
        }
    }

    private void saveListOnline(final MenuItem menuItem,
                                final String name,
                                final String price,
                                final String quantity) {
        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_PARTNER_PRODUCT_VARIANT_CREATE, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_PRODUCT_VARIANT_CREATE, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                    if (!error) {

                        // Creating success
                        getActivity().setResult(Activity.RESULT_OK);
                        // Finishing with RESULT_OK lets the caller react to the new variant; the
                        // menu item stays disabled because the screen is closing.
                        getActivity().finish();

                    } else {
                        // Error occurs
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_PRODUCT_VARIANT_CREATE, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();

                        // Re-enabled so the user can correct the input and send again.
                        menuItem.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An unparsable reply is treated like a failure: the trace is printed and a
                    // retry is allowed.
                    menuItem.setEnabled(true);
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_PRODUCT_VARIANT_CREATE,
                        Utility.TAG_LOG_ERROR,
                        error.getMessage()));
                // A network failure is only logged, with no toast, but the check item becomes
                // usable again.
                menuItem.setEnabled(true);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                // list_view_uid is the value read from the intent in init.
                params.put(TAG_LIST_VIEW_UID, list_view_uid);
                params.put(TAG_NAME, name);
                params.put(TAG_PRICE, price);
                params.put(TAG_QUANTITY, quantity);
                // The app uid comes from a string resource, not from the user.
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_CREATE_MY_LIST_PRODUCT_VARIANT_CREATE);
    }

    /**
     * Checks only the name field. When it is empty, the localized field label is formatted into
     * the empty-field message and shown on the name layout, and false is returned.
     */
    private Boolean validatePriceCustom() {
        String defaultText = getString(R.string.form_error_empty);
        boolean fullfilled = true;

        String name = getString(R.string.my_list_product_variant_name);

        if (viewHolder.nameText.length() == 0) {
            fullfilled = false;
            viewHolder.nameLayout.setError(String.format(defaultText, name));
        }

        return fullfilled;
    }

    @Override
    public void onStop() {
        // Cancels a pending save so its callbacks do not run after the fragment stops; the menu
        // item is not re-enabled in that case.
        if (strReq != null) {
            strReq.cancel();
        }

        super.onStop();
    }

}
