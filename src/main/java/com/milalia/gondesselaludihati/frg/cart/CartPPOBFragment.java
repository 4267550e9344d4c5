/*
 * Shows one item's cart screen and places its order through form POST requests to the server. When
 * the fragment is first created, it reads the item and app view ids from the host activity's
 * intent and starts two independent loads: one for the cart and one for the item. Each response
 * fills the UI as it arrives. The loaded cart is handed to CartPPOBAct, and its payment type id is
 * set to -1, so checkout is refused until the cart holds another id. PaymentTypeFragment replaces
 * this screen on the back stack, and onResume redraws the payment type and discount state from
 * whatever the cart then holds. A voucher typed by the user is checked by the server before its
 * code is kept for checkout. Checkout opens one of three order screens, chosen by the returned
 * status, and then finishes the host.
 */
package com.milalia.gondesselaludihati.frg.cart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputLayout;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.cart.CartPPOBAct;
import com.milalia.gondesselaludihati.act.ord.OrderAcceptedPaymentActivity;
import com.milalia.gondesselaludihati.act.ord.OrderCheckPaymentActivity;
import com.milalia.gondesselaludihati.act.ord.OrderDetailActivity;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Cart;
import com.milalia.gondesselaludihati.model.Item;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no state across instances; every field below lives only as long as this fragment instance,
 * which survives its view being torn down while it sits on the back stack.
 */
public class CartPPOBFragment extends Fragment {

    /**
     * Log tag; every log line also carries one of the request tags below and a response or error
     * marker.
     */
    private static final String TAG = CartPPOBFragment.class.getSimpleName();
    /**
     * Keys read from server JSON responses.
     */
    private static final String TAG_CART = "cart";
    private static final String TAG_ORDER = "order";
    private static final String TAG_ITEM = "item";
    private static final String TAG_STATUS = "status";
    private static final String TAG_UNIQUE_ID = "unique_id";
    // Tag JSON
    private static final String TAG_CATEGORY = "category";
    /**
     * Extra POST keys sent only when checking a voucher.
     */
    private static final String TAG_PAYMENT_TYPE = "payment_type";
    private static final String TAG_PAYMENT_TYPE_TYPE = "payment_type_type";
    private static final String TAG_PARTNER_VIEW_UID = "partner_view_uid";

    private static final String TAG_NOTE = "note";
    private static final String TAG_VOUCHER_CODE = "voucher_code";
    private static final String TAG_PHONE = "phone";


    /**
     * POST keys that carry the two ids taken from the launching intent.
     */
    private static final String TAG_ITEM_VIEW_UID = "item_view_uid";
    private static final String TAG_APP_VIEW_UID = "app_view_uid";
    /**
     * Request tags, used both to tag queued requests and as the first bracket of each log line.
     */
    private static final String TAG_VIEW_ITEM = "cart_ppob_view_item";
    private static final String TAG_CHECK_DISCOUNT = "check_discount";
    private static final String TAG_CHECKOUT_PPOB = "checkout_ppob";
    private static final String TAG_VIEW_CART_APP = "view_cart_app";

    private static final String TAG_VIEW_CART_PPOB = "view_cart_ppob";

    /**
     * Keys sent when checking a voucher or read back from its discount object.
     */
    private static final String TAG_SUBTOTAL = "subtotal";
    private static final String TAG_TOTAL = "total";
    private static final String TAG_DISCOUNT = "discount";
    private static final String TAG_VOUCHER_VALUE = "voucher_value";
    private static final String TAG_VOUCHER_NOTE = "voucher_note";

    private static final String TAG_PRICE = "price";
    private static final String TAG_CURRENCY = "currency";
    private static final String TAG_TITLE = "title";
    private static final String TAG_CONTENT = "content";
    private static final String TAG_IMAGE = "image";

    /**
     * Holds only the most recently created request; each online call overwrites it, so onStop can
     * cancel only that last one.
     */
    private StringRequest strReq;
    /**
     * Guards the initial cart and item loads. Replacing this fragment with addToBackStack destroys
     * its view but keeps the instance, so on return onCreateView runs again with this still false
     * and nothing is fetched twice.
     */
    private Boolean isFirst = true;
    /**
     * Stays null until a cart response parses. onResume and checkout test it before touching cart
     * fields.
     */
    private Cart cart;
    private String view_uid;
    private String app_view_uid;
    private Item item;
    private PrefManager prefManager;
    private ViewHolder viewHolder;
    private View rootView;
    /**
     * Set only by a successful voucher check and cleared to null by any edit of the voucher field;
     * checkout sends it only when it is non-null.
     */
    private String discount_code;
    /**
     * Amount from the last accepted voucher, or 0 when none is accepted or the server sent null.
     */
    private int discount_value;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_cart_ppob, container, false);
        // The toolbar title lives in the activity layout, so ViewHolder needs the activity as well
        // as this fragment's view.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // Source of id or action from intent
        Intent intent = getActivity().getIntent();
        // Both ids are read on every view creation but are fetched with only on the first one.
        view_uid = intent.getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID);
        app_view_uid = intent.getStringExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID);

        // Runs on every view creation, because the listeners must be bound to the freshly inflated
        // widgets.
        init();

        if (isFirst) {
            isFirst = false;

            // The two requests are not chained and can finish in either order; each response
            // updates only its own part of the UI.
            viewCart();
            viewItem();
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // setUseDiscount and loadPaymentType read cart fields directly, so nothing is redrawn
        // until the cart request has succeeded. loadItem does its own null check.
        if (cart != null) {
            loadItem();
            loadPaymentType();
            setUseDiscount();
        }
    }

    /**
     * Draws the item card from the loaded item. It is called from the item response and again on
     * every resume, and it returns early until the item exists.
     */
    private void loadItem() {
        if (item == null)
            return;

        String currency = this.item.currency;
        long price = this.item.price;
        String title = this.item.title;
        String content = this.item.content;
        // Only the first image name is used; it is joined to the base image URL to form the full
        // address.
        String url_image = item.images[0];
        url_image = Utility.URL_ITEM_IMAGE + url_image;

        // Display image
        Glide.with(getContext()).load(url_image).apply(Utility.defaultRequestOptions()).into(viewHolder.imageView);

        viewHolder.titleView.setText(title);
        viewHolder.descriptionView.setText(content);
        // The price is grouped by the default locale's number format; for example, currency "ABC"
        // and price 1234567 under an English locale show "ABC 1,234,567".
        viewHolder.priceView.setText(String.format(Locale.getDefault(), "%s %s", currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(price)));
    }

    /**
     * Creates the preference helper and binds every click and text listener; it must run before
     * viewCart and viewItem, which read prefManager.
     */
    private void init() {
        prefManager = new PrefManager(getContext());

        viewHolder.toolbarText.setText(getString(R.string.cart_ppob_view_title));

        viewHolder.checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkout();
            }
        });

        viewHolder.paymentTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPaymentType();
            }
        });

        // Any change to the voucher text invalidates a previously accepted voucher, so a code can
        // never be sent with text that differs from what the server approved.
        viewHolder.discountTypeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The check button appears only while the field has text. INVISIBLE keeps its
                // layout space, so the row does not jump while typing.
                if (s.length() > 0) {
                    viewHolder.discountTypeButton.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.discountTypeButton.setVisibility(View.INVISIBLE);
                }

                // Clearing both fields here means checkout falls back to sending no voucher code
                // until the new text is checked again.
                discount_code = null;

                discount_value = 0;
                setTotalPriceDiscount();
            }
        });

        viewHolder.discountTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkDiscount();
            }
        });

        // Applies the app's theme colours to the price, both buttons and the checkout background.
        Utility.changeTextColor(getContext(), viewHolder.priceView);

        Utility.changeTextColor(getContext(), viewHolder.paymentTypeButton);
        Utility.changeTextColor(getContext(), viewHolder.discountTypeButton);

        Utility.changeBackgroundColor(getContext(), viewHolder.checkoutButton);
    }

    /**
     * View Cart Ppob
     */
    private void viewCart() {
        // Connection is checked first, then login, and only the first failing check shows its
        // toast; nothing retries later.
        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                viewCartOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches the cart for the app and item ids. On success it stores the cart, shares it with the
     * host activity and updates the discount row.
     */
    private void viewCartOnline() {
        // Tag used to cancel the request
        strReq = new StringRequest(
                Request.Method.POST, Utility.URL_CART_VIEW_APP,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_CART_APP, Utility.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jObj = new JSONObject(response);
                            boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                            // Check for error node in json
                            if (!error) {
                                // Source info
                                if (!jObj.isNull(TAG_CART)) {
                                    JSONObject jsonObject = jObj.getJSONObject(TAG_CART);
                                    // The constructor's second argument is passed as given.
                                    cart = new Cart(jsonObject, 2);
                                    // -1 marks "no payment type chosen". checkout refuses to
                                    // proceed while it holds, and the voucher check sends it as it
                                    // stands.
                                    cart.payment_type_id = -1;
                                    // Copies the app view id from the intent into the cart,
                                    // because the server response does not set it here.
                                    cart.supplier_view_uid = app_view_uid;

                                    // Set cart to activity
                                    if (getActivity() instanceof CartPPOBAct) {
                                        ((CartPPOBAct) getActivity()).setCart(cart);
                                    }

                                    // Show or hide the discount input
                                    setUseDiscount();
                                }
                            } else {
                                // Error in cart. Get the error message
                                String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                                // Server-side errors are both logged and shown to the user; cart
                                // stays null in that case.
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CART_APP, Utility.TAG_LOG_ERROR, errorMsg));
                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A malformed response is only printed, leaving cart null, so later
                            // resumes skip all cart-based redraws.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are logged only, with no toast and no retry.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CART_APP, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to URL
                Map<String, String> params = new HashMap<>();
                // Token and language from preferences go with every request in this fragment.
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_APP_VIEW_UID, app_view_uid);
                params.put(TAG_ITEM_VIEW_UID, view_uid);
                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_CART_APP);
    }

    public void setTotalPriceDiscount() {
    }

    /**
     * A discount_flag of exactly 1 shows the voucher row; any other value removes it with GONE, so
     * it takes no space. Requires a non-null cart.
     */
    private void setUseDiscount() {
        if (cart.discount_flag == 1) {
            viewHolder.discountLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.discountLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Check Discount
     */
    private void checkDiscount() {
        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                checkDiscountOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the typed voucher with the cart totals and payment choice. On approval it stores the
     * returned code and value and shows the server's note.
     */
    private void checkDiscountOnline() {
        // Unable to perform action
        viewHolder.discountTypeButton.setEnabled(false);

        // Tag used to cancel the request
        strReq = new StringRequest(
                Request.Method.POST, Utility.URL_CART_CHECK_DISCOUNT,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_CHECK_DISCOUNT, Utility.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jObj = new JSONObject(response);
                            boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                            // Check for error node in json
                            if (!error) {
                                // Save discount data
                                if (!jObj.isNull(TAG_DISCOUNT)) {
                                    JSONObject jsonObject = jObj.getJSONObject(TAG_DISCOUNT);

                                    // The code kept for checkout is the one the server returns,
                                    // not the raw field text.
                                    discount_code = jsonObject.isNull(TAG_VOUCHER_CODE) ? null : jsonObject.getString(TAG_VOUCHER_CODE);

                                    // Get data
                                    String notice = jsonObject.isNull(TAG_VOUCHER_NOTE) ? null : jsonObject.getString(TAG_VOUCHER_NOTE);
                                    // A null note clears the info text.
                                    viewHolder.discountInfoView.setText(notice);
                                    // A missing or null voucher value is treated as 0.
                                    discount_value = jsonObject.isNull(TAG_VOUCHER_VALUE) ? 0 : jsonObject.getInt(TAG_VOUCHER_VALUE);

                                    // Update price
                                    setTotalPriceDiscount();

                                    // Discount code is correct, so disable ui
                                    viewHolder.discountTypeButton.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                // Error in check discount. Get the error message
                                String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECK_DISCOUNT, Utility.TAG_LOG_ERROR, errorMsg));
                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Enable action
                        viewHolder.discountTypeButton.setEnabled(true);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECK_DISCOUNT, Utility.TAG_LOG_ERROR, error.getMessage()));
                // Enable action
                viewHolder.discountTypeButton.setEnabled(true);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to URL
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_APP_VIEW_UID, app_view_uid);
                // Totals and payment fields come from the loaded cart; the voucher code is the
                // current field text.
                params.put(TAG_TOTAL, String.valueOf(cart.total_price));
                params.put(TAG_SUBTOTAL, String.valueOf(cart.total_item));
                // The category is always sent as the fixed value 6.
                params.put(TAG_CATEGORY, String.valueOf(6));
                params.put(TAG_VOUCHER_CODE, viewHolder.discountTypeText.getText().toString());
                params.put(TAG_PAYMENT_TYPE, String.valueOf(cart.payment_type_id));
                params.put(TAG_PAYMENT_TYPE_TYPE, String.valueOf(cart.payment_type_type));
                // String.valueOf turns a null uid into the text "null" rather than failing.
                params.put(TAG_PARTNER_VIEW_UID, String.valueOf(cart.partner_view_uid));
                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_CHECK_DISCOUNT);
    }

    /**
     * Checkout online
     */
    private void checkout() {
        Boolean isCorrect = true;

        if (!Utility.isOnline(getActivity())) {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            isCorrect = false;
        } else if (!prefManager.isLoggedIn()) {
            Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            isCorrect = false;
        } else
            // Check if user has select a payment type yet
            if (cart == null || cart.payment_type_id == -1) {
                Toast.makeText(getContext(), R.string.cart_payment_type_not_select_payment_type, Toast.LENGTH_SHORT).show();
                isCorrect = false;
            }

        if (isCorrect) {
            checkoutOnline();
        }
    }

    /**
     * Posts the order. On success it opens the screen matching the returned order status and
     * closes the host activity.
     */
    private void checkoutOnline() {
        // Disable checkout button
        viewHolder.checkoutButton.setEnabled(false);

        // Tag used to cancel the request
        strReq = new StringRequest(
                Request.Method.POST, Utility.URL_ORDER_CHECKOUT_PPOB,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_CHECKOUT_PPOB, Utility.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jObj = new JSONObject(response);
                            boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                            // Check for error node in json
                            if (!error) {
                                // Get order object
                                int status = jObj.getJSONObject(TAG_ORDER).getInt(TAG_STATUS);

                                // Status 1 opens OrderCheckPaymentActivity and 2 opens
                                // OrderAcceptedPaymentActivity; any other value opens
                                // OrderDetailActivity. Each receives the order's unique_id.
                                if (status == 1) {
                                    // Display order completed info activity
                                    Intent intent = new Intent(getContext(), OrderCheckPaymentActivity.class);
                                    intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, jObj.getJSONObject(TAG_ORDER).getString(TAG_UNIQUE_ID));
                                    startActivity(intent);
                                } else if (status == 2) {
                                    // Display accept payment info activity
                                    Intent intent = new Intent(getContext(), OrderAcceptedPaymentActivity.class);
                                    intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, jObj.getJSONObject(TAG_ORDER).getString(TAG_UNIQUE_ID));
                                    startActivity(intent);
                                } else {
                                    // Display order detail info activity
                                    Intent intent = new Intent(getContext(), OrderDetailActivity.class);
                                    intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, jObj.getJSONObject(TAG_ORDER).getString(TAG_UNIQUE_ID));
                                    startActivity(intent);
                                }

                                // Finishing the host means pressing back from the order screen
                                // does not return to this already-submitted cart.
                                getActivity().finish();
                            } else {
                                // Error in checkout. Get the error message
                                String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECKOUT_PPOB, Utility.TAG_LOG_ERROR, errorMsg));
                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                                // Lets the user retry after a server-reported error.
                                viewHolder.checkoutButton.setEnabled(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A response that cannot be parsed also enables the button again, so
                            // the screen is not left stuck.
                            viewHolder.checkoutButton.setEnabled(true);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECKOUT_PPOB, Utility.TAG_LOG_ERROR, error.getMessage()));
                // Network failures enable the button again but show no message.
                viewHolder.checkoutButton.setEnabled(true);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to URL
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                // Checkout sends the item id, not the app id, along with the free-text note and
                // the chosen payment type.
                params.put(TAG_ITEM_VIEW_UID, view_uid);
                params.put(TAG_NOTE, viewHolder.noteText.getText().toString());
                params.put(TAG_PAYMENT_TYPE, String.valueOf(cart.payment_type_id));

                // The voucher is included only after server approval, which any later edit undoes.
                if (discount_code != null)
                    params.put(TAG_VOUCHER_CODE, discount_code);

                // The app uid comes from a string resource rather than from the intent.
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_CHECKOUT_PPOB);
    }

    /**
     * View the item online
     */
    private void viewItem() {
        // Checking for connection
        if (Utility.isOnline(getActivity())) {
            // Recreated from the activity context; it is the same kind of helper init built from
            // getContext.
            prefManager = new PrefManager(getActivity());
            viewItemOnline();
        } else {
            // notify user
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches the item for the item id and draws it. An error-free response without an item closes
     * the host activity.
     */
    private void viewItemOnline() {
        // Tag used to cancel the request
        strReq = new StringRequest(
                Request.Method.POST, Utility.URL_CART_VIEW_ITEM,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ITEM, Utility.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jObj = new JSONObject(response);
                            boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                            // Check for error node in json
                            if (!error) {
                                // Get item object
                                if (!jObj.isNull(TAG_ITEM)) {
                                    JSONObject jsonObject = jObj.getJSONObject(TAG_ITEM);
                                    // The constructor's second argument is passed as given.
                                    item = new Item(jsonObject, 15);
                                    loadItem();
                                } else {
                                    // An empty item node closes the host screen, since there is
                                    // nothing to show or buy.
                                    getActivity().finish();
                                }
                            } else {
                                // Error in view item. Get the error message
                                String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ITEM, Utility.TAG_LOG_ERROR, errorMsg));
                                // Server errors leave item null, so loadItem keeps returning early
                                // on resume.
                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are logged only; the item card stays empty.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ITEM, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to URL
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                // Only the token, language and item id are posted; the app id is not needed for
                // the item.
                params.put(TAG_ITEM_VIEW_UID, view_uid);
                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ITEM);
    }

    /**
     * Open payment type
     */
    private void openPaymentType() {
        // Hides the keyboard first so it does not stay over the next screen.
        Utility.HideSoftKeyboard(getActivity());
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Fragment
        Fragment fragment = new PaymentTypeFragment();
        // Set animation
        ft.setCustomAnimations(R.anim.animation_enter, R.anim.leave, R.anim.an_leave_bck, R.anim.enter_back);
        // Replaces whatever is in R.id.container; adding to the back stack lets back return here,
        // and that return runs onResume so the payment choice is redrawn.
        ft.replace(R.id.container, fragment);
        ft.addToBackStack(fragment.getClass().getName());
        ft.commit();
    }

    /**
     * Load payment type
     */
    private void loadPaymentType() {
        // A null title leaves the field showing its previous text.
        if (cart.payment_type_title != null) {
            viewHolder.paymentTypeText.setText(cart.payment_type_title);
        }
    }

    /**
     * Cancels the last request so its callbacks do not touch views after the screen stops. Because
     * a cancelled request delivers nothing, both buttons are enabled here instead.
     */
    @Override
    public void onStop() {
        if (strReq != null)
            strReq.cancel();

        viewHolder.checkoutButton.setEnabled(true);
        viewHolder.discountTypeButton.setEnabled(true);

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Resetting the flag means that if this instance builds its view again, both initial loads
        // run again.
        super.onDestroy();

        isFirst = true;
    }

    /**
     * Looks up every widget once so the rest of the fragment reads fields instead of repeating
     * findViewById; it is also stored as the root view's tag.
     */
    public static class ViewHolder {
        // Object
        public final TextView toolbarText;
        public final EditText noteText;
        public final Button checkoutButton;
        public final TextInputLayout paymentTypeLayout;
        public final AppCompatEditText paymentTypeText;
        public final Button paymentTypeButton;
        public final ImageView imageView;
        public final TextView titleView;
        public final TextView descriptionView;
        public final TextView priceView;
        public final LinearLayout discountLayout;
        public final EditText discountTypeText;
        public final Button discountTypeButton;
        public final TextView discountInfoView;

        public ViewHolder(View view, Activity activity) {
            // Searches the activity, not the fragment view, because the toolbar title sits outside
            // this fragment's layout.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            // All remaining widgets are searched for in the inflated fragment view passed in.
            noteText = view.findViewById(R.id.note);
            checkoutButton = view.findViewById(R.id.button_checkout);
            paymentTypeLayout = view.findViewById(R.id.input_payment_type_layout);
            paymentTypeText = view.findViewById(R.id.payment);
            paymentTypeButton = view.findViewById(R.id.cart_payment_type_button);
            imageView = view.findViewById(R.id.image);
            titleView = view.findViewById(R.id.title);
            descriptionView = view.findViewById(R.id.description);
            priceView = view.findViewById(R.id.price);
            discountLayout = view.findViewById(R.id.discount_layout);
            discountTypeText = view.findViewById(R.id.discount);
            discountTypeButton = view.findViewById(R.id.cart_discount_type_button);
            discountInfoView = view.findViewById(R.id.discount_info);
        }
    }

}
