/*
 * Runs the service-booking checkout form: on first view creation it posts for the cart, builds a
 * Cart from the reply, hands it to the host activity, then fetches the account profile to prefill
 * the phone field. The user picks a date and time in dialogs, can check a voucher code, and opens
 * a payment-type screen that replaces this one on the back stack. Checkout validates the form,
 * posts it, and opens an order screen chosen by the returned status. Every request is stored in
 * the one strReq field, which onStop cancels and onResume inspects to decide whether to reload the
 * cart.
 */
package com.milalia.gondesselaludihati.frg.cart;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputLayout;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.cart.CartServiceAct;
import com.milalia.gondesselaludihati.act.ord.OrderAcceptedPaymentActivity;
import com.milalia.gondesselaludihati.act.ord.OrderCheckPaymentActivity;
import com.milalia.gondesselaludihati.act.ord.OrderDetailActivity;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Account;
import com.milalia.gondesselaludihati.model.Cart;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CartServiceFragment extends Fragment {

    private static final String	TAG                         = CartServiceFragment.class.getSimpleName();

    private View					rootView;
    private ViewHolder				viewHolder;
    /**
     * Holds only the most recently created request; each network method overwrites it, so onStop
     * cancels just the latest one and onResume's reload check looks only at that one.
     */
    private StringRequest			strReq;
    /**
     * Filled from the profile response; only its phone is read, to prefill the phone field.
     */
    private Account                 account;
    private PrefManager             prefManager;
    /**
     * Null until the cart response arrives, and stays null if the reply has no cart; checkout
     * refuses to run while it is null, and a payment_type_id of -1 means no payment type has been
     * chosen yet.
     */
    private Cart                    cart;
    /**
     * Set only by a successful voucher check and cleared by any edit of the voucher text, so
     * checkout sends a code only when it was checked against the text now in the field.
     */
    private String                  discount_code;
    /**
     * Voucher value from the check response, 0 when the response lacks it or the voucher text
     * changed.
     */
    private int                     discount_value;

    /**
     * Starts at the current moment, so the date dialog first opens on today; only its year, month
     * and day are ever changed.
     */
    private Calendar selectedCalendar = Calendar.getInstance();
    /**
     * -1 means no time chosen yet; the time dialog then opens at the resource defaults instead,
     * and checkout sends these two fields rather than parsing the time text.
     */
    private int selectedHour = -1;
    private int selectedMinute = -1;

    /**
     * Request cancel tags, POST parameter names and JSON keys used by the requests below.
     */
    private static final String     TAG_VIEW_CART_SERVICE       = "view_cart_service";
    private static final String     TAG_VIEW_CART_APP           = "view_cart_app";
    private static final String     TAG_CATEGORY                = "category";
    private static final String     TAG_STATUS                  = "status";
    private static final String     TAG_ORDER                   = "order";
    private static final String     TAG_CART                    = "cart";
    private static final String     TAG_TOTAL                   = "total";
    private static final String     TAG_SUBTOTAL                = "subtotal";
    private static final String     TAG_PROFILE                 = "profile";
    private static final String     TAG_CHECKOUT_SERVICE        = "checkout_service";
    private static final String     TAG_LOAD_ACCOUNT_PROFILE    = "load_account_profile";
    private static final String     TAG_ITEM_VIEW_UID           = "item_view_uid";
    private static final String     TAG_APP_VIEW_UID            = "app_view_uid";
    private static final String     TAG_PARTNER_VIEW_UID        = "partner_view_uid";
    private static final String     TAG_UNIQUE_ID               = "unique_id";
    private static final String     TAG_DATE                    = "date";
    private static final String     TAG_HOUR                   = "hour";
    private static final String     TAG_MINUTE                  = "minute";
    private static final String     TAG_PHONE                   = "phone";
    private static final String     TAG_NOTE                    = "note";
    private static final String     TAG_PAYMENT_TYPE            = "payment_type";
    private static final String     TAG_PAYMENT_TYPE_TYPE       = "payment_type_type";
    private static final String     TAG_CHECK_DISCOUNT          = "check_discount";
    private static final String     TAG_VOUCHER_CODE            = "voucher_code";
    private static final String     TAG_VOUCHER_NOTE            = "voucher_note";
    private static final String     TAG_VOUCHER_VALUE           = "voucher_value";
    private static final String     TAG_DISCOUNT                = "discount";

    /**
     * Both ids are read from the host activity's intent on every view creation; view_uid
     * identifies the item and app_view_uid the app side of the cart.
     */
    private String	view_uid;
    private String	app_view_uid;
    /**
     * Guards the initial cart load so that recreating the view, as happens when returning from the
     * payment-type screen, does not fetch the cart again; the fragment instance and its cart
     * survive that round trip.
     */
    private Boolean isFirst = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView                    = inflater.inflate(R.layout.ment_crt_svc, container, false);

        // The activity is passed in as well because the toolbar title view lives in the activity
        // layout, not in this fragment's view.
        viewHolder                  = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        Intent	intent          = getActivity().getIntent();
        view_uid= intent.getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID);
        app_view_uid= intent.getStringExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID);

        // Listeners are attached to the freshly inflated views each time, since earlier views are
        // discarded whenever the view is recreated.
        init();

        if(isFirst) {
            isFirst = false;
            viewCart();
        }

        return rootView;
    }

    /**
     * Wires the form: date and time dialogs, the checkout, payment-type and voucher buttons, and
     * the voucher text watcher; it touches only views and listeners, no network.
     */
    private void init() {

        prefManager                 = new PrefManager(getContext());

            viewHolder.toolbarText.setText(getString(R.string.cart_service_view_title));

        // Stores the picked date in selectedCalendar, clears any earlier "empty field" error and
        // rewrites the date text through updateLabel.
        final DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                selectedCalendar.set(Calendar.YEAR,         year);
                selectedCalendar.set(Calendar.MONTH,        month);
                selectedCalendar.set(Calendar.DAY_OF_MONTH, day);
                viewHolder.dateLayout.setErrorEnabled(false);
                updateLabel();
            }
        };

        viewHolder.dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Seeds the dialog from selectedCalendar so reopening shows the last pick;
                // Calendar and DatePicker both count months from 0, so the month passes through
                // unchanged.
                new DatePickerDialog(getActivity(), dateListener,
                        selectedCalendar.get(Calendar.YEAR),
                        selectedCalendar.get(Calendar.MONTH),
                        selectedCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        viewHolder.timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Uses the last chosen hour if any, otherwise the default from resources; the
                // minute below follows the same rule.
                int initialHour =   selectedHour != -1
                        ? selectedHour                                                          :
                        getContext().getResources().getInteger(R.integer.cart_service_form_form_initial_hour);

                int initialMinute =  selectedMinute != -1
                        ? selectedMinute                                                             :
                        getContext().getResources().getInteger(R.integer.cart_service_form_form_initial_minute);

                // The final true makes the dialog use 24-hour mode, matching the zero-padded HH:mm
                // text written on selection.
                TimePickerDialog timePickerDialog = new TimePickerDialog(
                        getContext(),

                        new TimePickerDialog.OnTimeSetListener() {

                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {

                                selectedHour     = hourOfDay;
                                selectedMinute   = minuteOfHour;

                                // For example hour 9 and minute 5 become "09:05"; the time text is
                                // written only here, so checkout's non-empty check means a time
                                // was picked.
                                viewHolder.timeText.setText(String.format(Locale.getDefault(), "%02d:%02d", selectedHour, selectedMinute));
                                viewHolder.timeLayout.setErrorEnabled(false);

                            }

                        },

                        initialHour,

                        initialMinute,

                        true

                );
                timePickerDialog.setTitle(getContext().getString(R.string.cart_service_time_picker));
                timePickerDialog.show();

            }

        });

        viewHolder.checkoutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                checkout();
            }

        });

        viewHolder.paymentTypeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                openPaymentType();
            }

        });

        // Keeps the voucher apply button and discount state in step with what is typed.
        viewHolder.discountTypeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence editable, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The apply button shows only while some code is typed; INVISIBLE keeps its space
                // in the layout so the row does not shift.
                if (editable.length() > 0) {
                    viewHolder.discountTypeButton.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.discountTypeButton.setVisibility(View.INVISIBLE);
                }
                // Any edit voids the last check: after "ABC" is accepted, typing "ABCD" clears
                // discount_code, so checkout sends no voucher until the new text is checked.
                discount_code           = null;
                discount_value          = 0;
                setTotalPriceDiscount();
            }
        });

            viewHolder.discountTypeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    checkDiscount();
                }

            });


        // Tints the two text buttons and the checkout button background through the shared helper.
        Utility.changeTextColor(getContext(),           viewHolder.paymentTypeButton);
        Utility.changeTextColor(getContext(),           viewHolder.discountTypeButton);
        Utility.changeBackgroundColor(getContext(),     viewHolder.checkoutButton);

    }

    /**
     * Loads the cart only when online and logged in; otherwise it shows a toast and the cart stays
     * null.
     */
    private void viewCart () {

        if( Utility.isOnline(getActivity()) ) {

                if ( prefManager.isLoggedIn() ) {
                    viewCartOnline();
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                }

        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Posts the token, language and both ids; on success builds the Cart, shares it and then loads
     * the profile.
     */
    private void viewCartOnline () {

        // Tag used to cancel the request
        String	cancel_req_tag          = TAG_VIEW_CART_APP;
        String	url                     = Utility.URL_CART_VIEW_APP;

        strReq                          = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_CART_APP, Utility.TAG_LOG_RESPONSE, response));

                try {

                    JSONObject jObj     = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                    if (!error) {

                        // A successful reply with a null cart changes nothing, so cart stays null
                        // and checkout will report the missing payment type.
                        if ( !jObj.isNull(TAG_CART) ) {

                            JSONObject  objCart             = jObj.getJSONObject(TAG_CART);
                            cart                            = new Cart(objCart, 2);
                            // Forces a fresh payment-type choice whatever the server sent, which
                            // checkout requires before it will post.
                            cart.payment_type_id            = -1;
                            // The app view id from the intent is stored as the cart's supplier id.
                            cart.supplier_view_uid        = app_view_uid;

                            // Shares the same Cart object with the host activity when it is
                            // CartServiceAct, so changes made through the activity show up in this
                            // fragment's cart.
                            if (getActivity() instanceof CartServiceAct) {
                                ((CartServiceAct)getActivity()).setCart(cart);
                            }

                            // The profile is fetched only after a successful cart load, so the
                            // phone prefill depends on the cart request succeeding.
                            setUseDiscount();
                            loadAccountProfile();


                        }

                    } else {

                        String errorMsg         = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CART_APP, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();

                    }

                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                }

            }

        }, new Response.ErrorListener() {

            // Network failures are only logged; cart stays null and, since the request was not
            // cancelled, onResume will not retry it.
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CART_APP, Utility.TAG_LOG_ERROR, error.getMessage()));
            }

        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN,                   prefManager.getUserToken());
                params.put(Utility.TAG_HL,                      prefManager.getLanguage());
                params.put(TAG_APP_VIEW_UID,                    app_view_uid);
                params.put(TAG_ITEM_VIEW_UID,                   view_uid);
                return params;
            }

        };

        AppController.getInstance().addToRequestQueue(strReq, cancel_req_tag);

    }

    /**
     * Unlike viewCart this shows no toast when offline or logged out; the phone field is simply
     * left unfilled.
     */
    private void loadAccountProfile () {

        if (Utility.isOnline(getActivity())) {

            if (prefManager.isLoggedIn()) {
                loadAccountProfileOnline();
            }

        }

    }

    private void loadAccountProfileOnline () {

        // Tag used to cancel the request
        String	cancel_req_tag          = TAG_LOAD_ACCOUNT_PROFILE;
        String	url                     = Utility.URL_ACCOUNT_PROFILE;

        strReq                          = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_LOAD_ACCOUNT_PROFILE, Utility.TAG_LOG_RESPONSE, response));

                try {

                    JSONObject jObj     = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                    if ( !error ) {

                        // getJSONObject throws when the profile is missing, which lands in the
                        // catch and leaves account unchanged.
                        JSONObject  objProfile      = jObj.getJSONObject(TAG_PROFILE);
                        account                     = new Account(objProfile, 0);

                        loadAccount();
                    }
                    else {

                        String errorMsg         = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_ACCOUNT_PROFILE, Utility.TAG_LOG_ERROR, errorMsg));

                    }

                }
                catch ( JSONException e ) {

                    // JSON error
                    e.printStackTrace();

                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_ACCOUNT_PROFILE, Utility.TAG_LOG_ERROR, error.getMessage()));

            }

        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN,               prefManager.getUserToken());
                params.put(Utility.TAG_HL,                           prefManager.getLanguage());
                // The app id here comes from a string resource, not from the intent's
                // app_view_uid.
                params.put(Utility.TAG_APPUID,                        getString(R.string.app_view_uid));
                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, cancel_req_tag);
    }

    /**
     * Overwrites whatever is in the phone field when the profile arrives, including text typed
     * while the request was pending.
     */
    private void loadAccount () {

        if ( account != null ) {
            viewHolder.phoneText.setText(account.phone);
        }

    }

    /**
     * The voucher section appears only when the cart's discount_flag is 1; any other value hides
     * it and frees its space. Callers must have a non-null cart.
     */
    private void setUseDiscount()
    {
        if ( cart.discount_flag == 1 ) {
            viewHolder.discountLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.discountLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Uses Locale.US so digits and month names stay the same regardless of device language; this
     * text is exactly what checkout sends as the date.
     */
    private void updateLabel() {

        String	myFormat            = getString(R.string.cart_service_form_date_format);
        SimpleDateFormat sdf        = new SimpleDateFormat(myFormat, Locale.US);
        viewHolder.dateText.setText(sdf.format(selectedCalendar.getTime()));
    }

    /**
     * Same online and login checks as viewCart, each failure reported with a toast.
     */
    private void checkDiscount () {

        if( Utility.isOnline(getActivity()) ) {


                if ( prefManager.isLoggedIn() ) {
                    checkDiscountOnline();
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                }

        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Sends the typed code with the cart totals and payment choice; a valid reply sets
     * discount_code, discount_value and the info text.
     */
    private void checkDiscountOnline () {

        // Tag used to cancel the request
        String	cancel_req_tag          = TAG_CHECK_DISCOUNT;
        String	url                     = Utility.URL_CART_CHECK_DISCOUNT;

        // Disabled to block repeated taps while the check runs; it is re-enabled after every
        // reply, on network error and in onStop.
        viewHolder.discountTypeButton.setEnabled(false);

        strReq                          = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CHECK_DISCOUNT, Utility.TAG_LOG_RESPONSE, response));

                try {

                    JSONObject jObj     = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                    if (!error) {

                        // A successful reply without a discount object changes nothing, and the
                        // apply button stays visible for another try.
                        if ( !jObj.isNull(TAG_DISCOUNT) ) {

                            JSONObject  objDiscount     = jObj.getJSONObject(TAG_DISCOUNT);
                            discount_code = !objDiscount.isNull(TAG_VOUCHER_CODE)
                                    ? objDiscount.getString(TAG_VOUCHER_CODE)
                                    : null;
                            String info =          !objDiscount.isNull(TAG_VOUCHER_NOTE)
                                    ? objDiscount.getString(TAG_VOUCHER_NOTE)
                                    : null;
                            // A missing note yields null here, which TextView shows as empty text.
                            viewHolder.discountInfoView.setText(info);
                            discount_value= !objDiscount.isNull(TAG_VOUCHER_VALUE)
                                    ? objDiscount.getInt(TAG_VOUCHER_VALUE)
                                    : 0;

                            setTotalPriceDiscount();

                            // Hides the apply button after an accepted code; the next edit makes
                            // it visible again and clears the accepted code.
                            viewHolder.discountTypeButton.setVisibility(View.INVISIBLE);

                        }

                    } else {
                        String errorMsg         = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECK_DISCOUNT, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                }

                viewHolder.discountTypeButton.setEnabled(true);
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECK_DISCOUNT, Utility.TAG_LOG_ERROR, error.getMessage()));
                viewHolder.discountTypeButton.setEnabled(true);
            }

        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN,               prefManager.getUserToken());
                params.put(Utility.TAG_HL,          prefManager.getLanguage());
                params.put(TAG_APP_VIEW_UID,                    app_view_uid);
                // The cart's total_price goes out as total and total_item as subtotal; category is
                // always 1.
                params.put(TAG_TOTAL,                           String.valueOf(cart.total_price));
                params.put(TAG_SUBTOTAL,                        String.valueOf(cart.total_item));
                params.put(TAG_CATEGORY,                        String.valueOf(1));
                params.put(TAG_VOUCHER_CODE,                    viewHolder.discountTypeText.getText().toString());
                params.put(TAG_PAYMENT_TYPE,                    String.valueOf(cart.payment_type_id));
                params.put(TAG_PAYMENT_TYPE_TYPE,               String.valueOf(cart.payment_type_type));
                // String.valueOf turns a null partner id into the text "null".
                params.put(TAG_PARTNER_VIEW_UID,                String.valueOf(cart.partner_view_uid));
                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, cancel_req_tag);
    }

    /**
     * Checks run in this order and stop at the first failure: date, connection, login, time, then
     * cart and payment type. With both date and time empty, only the date error shows; the time
     * error appears once a date is picked.
     */
    private void checkout () {

        String      errorFormat     = getString(R.string.form_error_empty);

        Boolean     isRun           = true;

        if (viewHolder.dateText.getText().toString().length() == 0) {

            String  fieldName       = getString(R.string.cart_service_form_date);

            viewHolder.dateLayout.setError(String.format(errorFormat, fieldName));

            isRun                   = false;

        }
        else
        if( !Utility.isOnline(getActivity()) ) {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            isRun                   = false;
        }
        else
        if( !prefManager.isLoggedIn() ) {
            Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            isRun                   = false;
        }
        else
        if (viewHolder.timeText.getText().toString().length() == 0) {

            String  fieldName       = getString(R.string.cart_service_form_time);

            viewHolder.timeLayout.setError(String.format(errorFormat, fieldName));

            isRun                   = false;

        }
        else
        if ( cart == null || cart.payment_type_id == -1 ) {
            Toast.makeText(getContext(), R.string.cart_payment_type_not_select_payment_type, Toast.LENGTH_SHORT).show();
            isRun                   = false;
        }

        // Only a form that passed every check reaches the network.
        if (isRun) {
            checkoutOnline();
        }

    }

    /**
     * Posts the booking and, on success, opens the matching order screen and closes this activity.
     */
    private void checkoutOnline () {

        // Tag used to cancel the request
        String	cancel_req_tag          = TAG_CHECKOUT_SERVICE;
        String	url                     = Utility.URL_ORDER_CHECKOUT_SERVICE;

        // Disabled to prevent double submission; every failure path below, the error listener and
        // onStop turn it back on.
        viewHolder.checkoutButton.setEnabled(false);

        strReq                          = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CHECKOUT_SERVICE, Utility.TAG_LOG_RESPONSE, response));


                try {

                    JSONObject jObj     = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                    if (!error) {

                        // Open the order screen matching the returned order status
                        int status = jObj.getJSONObject(TAG_ORDER).getInt(TAG_STATUS);
                        if      ( status    == 1 ) {

                            Intent intent = new Intent(getContext(), OrderCheckPaymentActivity.class);
                            intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID,      jObj.getJSONObject(TAG_ORDER).getString(TAG_UNIQUE_ID));
                            startActivity(intent);

                        }
                        else if ( status    == 2 ) {

                            Intent intent = new Intent(getContext(), OrderAcceptedPaymentActivity.class);
                            intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID,      jObj.getJSONObject(TAG_ORDER).getString(TAG_UNIQUE_ID));
                            startActivity(intent);

                        }
                        else {

                            Intent intent = new Intent(getContext(), OrderDetailActivity.class);
                            intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID,      jObj.getJSONObject(TAG_ORDER).getString(TAG_UNIQUE_ID));
                            startActivity(intent);

                        }

                        // Finishing the host after starting the order screen keeps Back from
                        // returning to a form that was already submitted.
                        getActivity().finish();

                    } else {

                        String errorMsg         = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECKOUT_SERVICE, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        viewHolder.checkoutButton.setEnabled(true);
                    }

                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                    // A malformed success reply, for example one without an order object, lands
                    // here and the form becomes usable again.
                    viewHolder.checkoutButton.setEnabled(true);
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECKOUT_SERVICE, Utility.TAG_LOG_ERROR, error.getMessage()));
                viewHolder.checkoutButton.setEnabled(true);
            }

        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN,                   prefManager.getUserToken());
                params.put(Utility.TAG_HL,          prefManager.getLanguage());
                params.put(TAG_ITEM_VIEW_UID,                   view_uid);
                params.put(TAG_DATE,                            viewHolder.dateText.getText().toString());
                // Hour and minute come from the picker fields, not from the time text, so they are
                // sent as plain numbers such as 9 and 5.
                params.put(TAG_HOUR,                           String.valueOf(selectedHour));
                params.put(TAG_MINUTE,                         String.valueOf(selectedMinute));
                params.put(TAG_PHONE,                           viewHolder.phoneText.getText().toString());
                params.put(TAG_NOTE,                            viewHolder.noteText.getText().toString());
                params.put(TAG_PAYMENT_TYPE,                    String.valueOf(cart.payment_type_id));
                // The voucher is sent only after a successful check of the current text.
                if (discount_code!=null) params.put(TAG_VOUCHER_CODE,  discount_code);
                params.put(Utility.TAG_APPUID,                        getString(R.string.app_view_uid));
                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, cancel_req_tag);

    }

    public void setTotalPriceDiscount() {

    }

    /**
     * Volley delivers no callbacks for a cancelled request, so the buttons are re-enabled here or
     * they would stay disabled.
     */
    @Override
    public void onStop() {

        if (strReq                  != null)    strReq.cancel();

        viewHolder.checkoutButton.setEnabled(true);
        viewHolder.discountTypeButton.setEnabled(true);

        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads only when the cart is still missing and the last request was cancelled, as when
        // the screen was left during the first load; if the cancelled request was the profile,
        // cart is set and nothing is retried.
        if (cart == null && strReq != null && strReq.isCanceled()) {
            viewCart();
        }

        // Refreshes the payment type label and voucher section from the cart each time the screen
        // returns, such as after the payment-type screen.
        if (cart   != null) {

            loadPaymentType();

            setUseDiscount();

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Reset so that any later view creation on this instance fetches the cart again.
        isFirst                     = true;

    }

    /**
     * Hides the keyboard and replaces this fragment with the payment-type screen on the back
     * stack; this fragment's view is destroyed but the instance and its cart remain, so Back
     * recreates the view without a refetch.
     */
    private void openPaymentType () {

        Utility.HideSoftKeyboard(getActivity());

        FragmentTransaction fragmentTransaction = (getActivity()).getSupportFragmentManager().beginTransaction();
        Fragment            fragment            = new PaymentTypeFragment();

        fragmentTransaction.setCustomAnimations(R.anim.animation_enter, R.anim.leave, R.anim.an_leave_bck, R.anim.enter_back);
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.addToBackStack(fragment.getClass().getName());
        fragmentTransaction.commit();

    }

    /**
     * Keeps the existing text when no payment type title has been set on the cart.
     */
    private void loadPaymentType () {

        if ( cart.payment_type_title != null ) {
            viewHolder.paymentTypeText.setText(cart.payment_type_title);
        }

    }

    /**
     * Holds direct references to the form's views; each fragment view creation builds a new
     * holder.
     */
    public static class ViewHolder {

        public final TextView           toolbarText;
        public final TextInputLayout    dateLayout;
        public final TextInputLayout    timeLayout;
        public final EditText           dateText;
        public final EditText           timeText;
        public final EditText           phoneText;
        public final EditText           noteText;
        public final Button             checkoutButton;
        public final TextInputLayout    paymentTypeLayout;
        public final AppCompatEditText           paymentTypeText;
        public final Button             paymentTypeButton;
        public final LinearLayout discountLayout;
        public final EditText           discountTypeText;
        public final Button             discountTypeButton;
        public final TextView discountInfoView;

        public ViewHolder (View view, Activity activity) {

            // The toolbar title is looked up in the activity, so it exists only if the host layout
            // provides it.
            toolbarText                     = activity.findViewById(R.id.toolbar_title);
            dateLayout                      = view.findViewById(R.id.date_layout);
            timeLayout                      = view.findViewById(R.id.time_layout);
            dateText                        = view.findViewById(R.id.date);
            timeText                        = view.findViewById(R.id.time);
            phoneText                       = view.findViewById(R.id.phone);
            noteText                        = view.findViewById(R.id.note);
            checkoutButton                  = view.findViewById(R.id.button_checkout);
            paymentTypeLayout               = view.findViewById(R.id.input_payment_type_layout);
            paymentTypeText                 = view.findViewById(R.id.payment);
            paymentTypeButton               = view.findViewById(R.id.cart_payment_type_button);
            discountLayout                 = view.findViewById(R.id.discount_layout);
            discountTypeText                 = view.findViewById(R.id.discount);
            discountTypeButton               = view.findViewById(R.id.cart_discount_type_button);
            discountInfoView                 = view.findViewById(R.id.discount_info);
        }

    }

}
