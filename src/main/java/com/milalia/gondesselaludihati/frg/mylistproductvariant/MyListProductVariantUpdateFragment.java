/*
 * Edits or deletes one product variant in a list. It reads the list and variant ids and the
 * variant's current name, price and quantity from the host activity's intent, and fills a form
 * with them. The check menu item validates the form and POSTs an update. The delete item asks for
 * confirmation before POSTing a delete. Both requests go through the shared AppController queue. A
 * JSON reply with error false sets RESULT_OK and finishes the activity; any other outcome shows or
 * logs the problem and re-enables the tapped menu item. viewHolder and prefManager are assigned in
 * onCreateView through init, and the save, delete and menu code reads them afterwards.
 */
package com.milalia.gondesselaludihati.frg.mylistproductvariant;

import android.app.Activity;
import android.content.DialogInterface;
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

import androidx.appcompat.app.AlertDialog;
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

public class MyListProductVariantUpdateFragment extends Fragment {
    /**
     * Prefix for every log line this class writes.
     */
    private static final String TAG = MyListProductVariantUpdateFragment.class.getSimpleName();

    // Tag used to cancel the request
    private static final String TAG_UPDATE_MY_LIST_PRODUCT_VARIANT_UPDATE = "my_list_product_variant_update";
    private static final String TAG_UPDATE_MY_LIST_PRODUCT_VARIANT_DELETE = "my_list_product_variant_delete";

    /**
     * Keys of the form fields POSTed to the server; the ids go with both requests, and name, price
     * and quantity go only with the update.
     */
    private static final String TAG_LIST_VIEW_UID = "list_view_uid";
    private static final String TAG_VIEW_UID = "view_uid";

    private static final String TAG_NAME = "name";
    private static final String TAG_PRICE = "price";
    private static final String TAG_QUANTITY = "quantity";

    private View rootView;

    /**
     * Reset to true in onCreate and cleared on the first onCreateView, so the form is filled from
     * the intent only once per fragment instance. A later view recreation does not call loadPrice
     * again.
     */
    private boolean isFirst = true;

    /**
     * Both ids come from the intent in init and identify the row in every update and delete
     * request.
     */
    private String list_view_uid;
    private String view_uid;

    /**
     * Defaults apply when an extra is absent: price becomes -1 and quantity becomes 0, and the
     * form then shows those numbers.
     */
    private int init_price;
    private int init_quantity;
    private String init_name;

    private ViewHolder viewHolder;

    private PrefManager prefManager;

    /**
     * Holds only the most recently built request, so onStop can cancel at most that one.
     */
    private StringRequest strReq;

    public MyListProductVariantUpdateFragment() {
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
        // be invoked, and the check and delete actions would never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFirst = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_my_list_product_variant_form, container, false);
        // The holder receives the activity as well as the root view because the toolbar title is
        // looked up in the activity's layout, not in this fragment's.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);
        // init must run before loadPrice, because loadPrice shows the init_ values that init
        // copies from the intent.
        init();

        // Load price
        if (isFirst) {
            isFirst = false;
            loadPrice();
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The black icon variant is inflated when the preference asks for it. Both menus must
        // define the check and delete ids that onOptionsItemSelected tests.
        if (prefManager.getLayoutColorIcon()) {
            inflater.inflate(R.menu.check_del_black, menu);
        } else {
            inflater.inflate(R.menu.check_del, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int i = menuItem.getItemId();
        if (i == R.id.check) {
            // The keyboard is hidden first so that toasts and the confirmation dialog are not
            // covered.
            Utility.HideSoftKeyboard(getActivity());
            savePrice(menuItem);

        } else if (i == R.id.delete) {
            Utility.HideSoftKeyboard(getActivity());
            deletePrice(menuItem);

        }

        // The value returned comes from the superclass for every item, including the two handled
        // above.
        return super.onOptionsItemSelected(menuItem);
    }

    private void init() {
        // Get intent extra data
        Intent intent = getActivity().getIntent();
        // Each value is read from the activity's intent, not from fragment arguments, so the
        // fragment depends on the launching activity having put these extras.
        list_view_uid = intent.getStringExtra(Utility.EXTRA_SELECTED_LIST_ID);
        view_uid = intent.getStringExtra(Utility.EXTRA_SELECTED_LIST_PRODUCT_VARIANT_ID);
        init_name = intent.getStringExtra(Utility.EXTRA_SELECTED_LIST_PRODUCT_VARIANT_NAME);
        init_price = intent.getIntExtra(Utility.EXTRA_SELECTED_LIST_PRODUCT_VARIANT_PRICE, -1);
        init_quantity = intent.getIntExtra(Utility.EXTRA_SELECTED_LIST_PRODUCT_VARIANT_QUANTITY, 0);

        // The quantity field is shown only when this extra equals exactly 1. When it is hidden,
        // its text still holds init_quantity and is sent with every update.
        if (intent.getIntExtra(Utility.EXTRA_SELECTED_APP_USE_QUANTITY, 0) == 1) {
            viewHolder.quantityLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.quantityLayout.setVisibility(View.GONE);
        }

        // Created here rather than in onCreate, so it exists only after the first onCreateView.
        prefManager = new PrefManager(getActivity());

        // Checking for changes
        viewHolder.nameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.nameLayout.setErrorEnabled(false);
            }
        });
        viewHolder.priceText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.priceLayout.setErrorEnabled(false);
            }
        });
    }

    /**
     * Runs once from onCreateView. It sets the toolbar title and copies the intent values into the
     * three fields as text, for example price 15000 becomes "15000".
     */
    private void loadPrice() {
        viewHolder.toolbarText.setText(getString(R.string.my_list_product_variant_update_title));
        viewHolder.nameText.setText(String.valueOf(init_name));
        viewHolder.priceText.setText(String.valueOf(init_price));
        viewHolder.quantityText.setText(String.valueOf(init_quantity));
    }

    /**
     * The item is disabled at once to block a second tap. Each rejecting branch (invalid form,
     * offline, not logged in) re-enables it. On the online path it stays disabled until the
     * response or error callback re-enables it or the activity finishes.
     */
    private void savePrice(final MenuItem menuItem) {
        menuItem.setEnabled(false);
        if (validatePriceCustom()) {
            if (Utility.isOnline(getActivity())) {
                if (prefManager.isLoggedIn()) {
                    savePriceOnline(menuItem,
                            viewHolder.nameText.getText().toString(),
                            viewHolder.priceText.getText().toString(),
                            viewHolder.quantityText.getText().toString()
                    );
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

    /**
     * The parameters are captured as final strings when the method is called, so edits made after
     * tapping do not change what is sent.
     */
    private void savePriceOnline(final MenuItem menuItem,
                                 final String name,
                                 final String price,
                                 final String quantity) {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_PARTNER_PRODUCT_VARIANT_UPDATE,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_PRODUCT_VARIANT_UPDATE, Utility.TAG_LOG_RESPONSE, response));
                        try {
                            JSONObject jObj = new JSONObject(response);
                            // getBoolean throws JSONException when the key is missing or not a
                            // boolean. The catch below then re-enables the item without any
                            // message.
                            boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                            if (!error) {
                                // On success the caller sees RESULT_OK and this screen closes, so
                                // the item is deliberately left disabled.
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            } else {
                                String errorMessage = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_PRODUCT_VARIANT_UPDATE, Utility.TAG_LOG_ERROR, errorMessage));
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                                menuItem.setEnabled(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            menuItem.setEnabled(true);
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures are only logged. No toast is shown, but the item
                // becomes usable again.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_PRODUCT_VARIANT_UPDATE, Utility.TAG_LOG_ERROR, error.getMessage()));
                menuItem.setEnabled(true);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to update url
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_LIST_VIEW_UID, list_view_uid);
                params.put(TAG_VIEW_UID, view_uid);
                params.put(TAG_NAME, name);
                params.put(TAG_PRICE, price);
                params.put(TAG_QUANTITY, quantity);
                // Sends the app's own uid from resources with the other fields.
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_MY_LIST_PRODUCT_VARIANT_UPDATE);
    }

    /**
     * Same online and login checks as savePrice, but without form validation, because deletion
     * needs only the two ids.
     */
    private void deletePrice(final MenuItem menuItem) {
        menuItem.setEnabled(false);
        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.my_list_product_variant_confirmation_title))
                        .setMessage(getString(R.string.my_list_product_variant_confirmation_message))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The item stays disabled here and is re-enabled only by
                                // deletePriceOnline's callbacks.
                                deletePriceOnline(menuItem);
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both cancel paths, the button and the back or outside tap, must
                                // re-enable the item, or delete would stay dead.
                                menuItem.setEnabled(true);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                menuItem.setEnabled(true);
                            }
                        })
                        .create();
                // The shared show listener from Utility is attached before show() so that it runs
                // when the dialog appears.
                dialog.setOnShowListener(Utility.getDefaultOnShowListener(getContext(), dialog));
                dialog.show();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                menuItem.setEnabled(true);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            menuItem.setEnabled(true);
        }
    }

    /**
     * Mirrors savePriceOnline with the delete URL and a smaller parameter set, and uses the same
     * success rule of error false, RESULT_OK and finish.
     */
    private void deletePriceOnline(final MenuItem menuItem) {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_PARTNER_PRODUCT_VARIANT_DELETE,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_PRODUCT_VARIANT_DELETE, Utility.TAG_LOG_RESPONSE, response));
                        try {
                            JSONObject jObj = new JSONObject(response);
                            boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                            if (!error) {
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            } else {
                                String errorMessage = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_PRODUCT_VARIANT_DELETE, Utility.TAG_LOG_ERROR, errorMessage));
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                                menuItem.setEnabled(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            menuItem.setEnabled(true);
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_PRODUCT_VARIANT_DELETE, Utility.TAG_LOG_ERROR, error.getMessage()));
                menuItem.setEnabled(true);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to delete url
                Map<String, String> params = new HashMap<>();
                // Only identity, language and the two ids are posted; name, price and quantity are
                // not needed to delete.
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_LIST_VIEW_UID, list_view_uid);
                params.put(TAG_VIEW_UID, view_uid);
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_MY_LIST_PRODUCT_VARIANT_DELETE);
    }

    /**
     * Every check runs without returning early, so all empty fields are flagged at once. For
     * example, empty name and price mark both layouts and return false, while "Tea" and "5000"
     * return true. Quantity is not checked, and price is checked only for emptiness.
     */
    private Boolean validatePriceCustom() {
        String emptyFormError = getString(R.string.form_error_empty);

        Boolean valid = true;

        String label = getString(R.string.my_list_product_variant_name);
        if (viewHolder.nameText.length() == 0) {
            // form_error_empty is used as a format pattern with the field label as its argument.
            viewHolder.nameLayout.setError(String.format(emptyFormError, label));
            valid = false;
        }

        // label is reused for the price field's own name from resources.
        label = getString(R.string.my_list_product_variant_price_button_description);
        if (viewHolder.priceText.length() == 0) {
            viewHolder.priceLayout.setError(String.format(emptyFormError, label));
            valid = false;
        }


        return valid;
    }

    @Override
    public void onStop() {
        // Canceling the last request stops its callbacks when the screen is no longer visible.
        // Null is checked because no request exists until save or delete has been confirmed.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    /**
     * Looks up every form view once in the constructor. onCreateView stores it as the root view's
     * tag and in the viewHolder field.
     */
    public static class ViewHolder {
        public final TextView toolbarText;

        public final AppCompatEditText nameText;
        public final TextInputLayout nameLayout;
        public final AppCompatEditText priceText;
        public final TextInputLayout priceLayout;
        public final AppCompatEditText quantityText;
        public final TextInputLayout quantityLayout;

        public ViewHolder(View view, Activity activity) {
            // Looked up on the activity rather than on the fragment view, because the toolbar
            // title is not part of the inflated form layout.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            nameText = view.findViewById(R.id.button_name);
            nameLayout = view.findViewById(R.id.button_name_layout);
            priceText = view.findViewById(R.id.button_price);
            priceLayout = view.findViewById(R.id.button_price_layout);
            quantityText = view.findViewById(R.id.button_quantity);
            quantityLayout = view.findViewById(R.id.button_quantity_layout);
        }
    }
}
