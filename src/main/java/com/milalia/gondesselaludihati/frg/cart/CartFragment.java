/*
 * Shows the signed-in user's cart for one store and turns it into an order. onCreateView loads the
 * cart from the server once per fragment instance, copies the launch intent's store and origin
 * values into it, and loadCart paints the address, item rows, shipping, payment, dropship and
 * voucher sections. The shipping, service-type and payment pickers open as replacement fragments
 * on the back stack and work on the same Cart object, so this fragment's view is rebuilt from that
 * object when the user comes back. Editing the address, deleting an item or editing the voucher
 * text resets whatever those changes made stale, and every change ends in setTotal. checkout
 * validates the choices in a fixed order before checkoutOnline posts the order and opens the order
 * screen that fits the returned status.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.cart.CartAct;
import com.milalia.gondesselaludihati.act.cart.CheckoutAct;
import com.milalia.gondesselaludihati.act.ord.OrderAcceptedPaymentActivity;
import com.milalia.gondesselaludihati.act.ord.OrderCheckPaymentActivity;
import com.milalia.gondesselaludihati.act.ord.OrderDetailActivity;
import com.milalia.gondesselaludihati.act.usr.AddressUpdActivity;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Cart;
import com.milalia.gondesselaludihati.model.Courrier;
import com.milalia.gondesselaludihati.model.Expedition;
import com.milalia.gondesselaludihati.model.Item;
import com.milalia.gondesselaludihati.model.Order;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartFragment extends Fragment {

    private static final String TAG = CartFragment.class.getSimpleName();

    /**
     * Tags naming each request, used both in log lines and when queueing requests with
     * AppController.
     */
    private static final String TAG_VIEW_CART = "view_cart";
    private static final String TAG_VIEW_ADDRESS = "view_address";
    private static final String TAG_VIEW_EXPEDITION = "view_expedition";
    private static final String TAG_DELETE_CART = "delete_cart";
    private static final String TAG_CHECK_DISCOUNT = "check_discount";
    private static final String TAG_CHECKOUT = "checkout";

    /**
     * Keys for request parameters and for fields read from the server's JSON replies.
     */
    private static final String TAG_CART = "cart";
    private static final String TAG_ADDRESS = "address";
    private static final String TAG_EXPEDITION = "expedition";
    private static final String TAG_EXPEDITION_NAME = "expedition_name";
    private static final String TAG_TYPE = "type";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_COST = "cost";
    private static final String TAG_APP_VIEW_UID = "app_view_uid";
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
    private static final String TAG_PARTNER_VIEW_UID = "partner_view_uid";
    private static final String TAG_CART_UNIQUE_ID = "cart_unique_id";
    private static final String TAG_ORIGIN = "origin";
    private static final String TAG_DESTINATION = "destination";
    private static final String TAG_WEIGHT = "weight";
    private static final String TAG_DISCOUNT = "discount";
    private static final String TAG_VOUCHER_CODE = "voucher_code";
    private static final String TAG_VOUCHER_NOTE = "voucher_note";
    private static final String TAG_VOUCHER_VALUE = "voucher_value";
    private static final String TAG_CATEGORY = "category";
    private static final String TAG_TOTAL = "total";
    private static final String TAG_SUBTOTAL = "subtotal";
    private static final String TAG_PAYMENT_TYPE = "payment_type";
    private static final String TAG_PAYMENT_TYPE_TYPE = "payment_type_type";
    private static final String TAG_EXPEDITION_TYPE = "expedition_type";
    private static final String TAG_FREIGHT_CHARGE = "freight_charge";
    private static final String TAG_NOTE = "note";
    private static final String TAG_USE_DROPSHIP_FLAG = "use_dropship_flag";
    private static final String TAG_DROPSHIP_NAME = "dropship_name";
    private static final String TAG_DROPSHIP_PHONE = "dropship_phone";
    private static final String TAG_ORDER = "order";
    private static final String TAG_STATUS = "status";
    private static final String TAG_UNIQUE_ID = "unique_id";

    // Courier booking, as ItemViewCourrierFragment returns it
    private static final String TAG_ITEM_VIEW_UID = "item_view_uid";
    private static final String TAG_ORIGIN_LAT = "origin_lat";
    private static final String TAG_ORIGIN_LNG = "origin_lng";
    private static final String TAG_ORIGIN_ADDRESS = "origin_address";
    private static final String TAG_DESTINATION_LAT = "destination_lat";
    private static final String TAG_DESTINATION_LNG = "destination_lng";
    private static final String TAG_DESTINATION_ADDRESS = "destination_address";
    private static final String TAG_CUSTOMER_LAT = "customer_lat";
    private static final String TAG_CUSTOMER_LNG = "customer_lng";
    private static final String TAG_SERVICES = "services";
    private static final String TAG_PRICE = "price";

    /**
     * Root of the inflated layout; it stays INVISIBLE until the cart has been loaded at least
     * once.
     */
    private View rootView;
    private ViewHolder viewHolder;
    /**
     * Only the most recently created request is kept here, so onStop cancels that one alone and
     * onResume inspects its state.
     */
    private StringRequest strReq;
    private PrefManager prefManager;
    /**
     * Null until the first cart reply is parsed; after that it outlives view re-creation, holding
     * the picked expedition, payment type and note while child fragments are shown.
     */
    private Cart cart;
    /**
     * Guards the initial cart fetch so that returning from a child fragment, which rebuilds the
     * view, does not fetch and overwrite the cart again.
     */
    private Boolean isFirst = true;

    private String app_view_uid;
    private String parent_view_uid;
    private String partner_view_uid;
    /**
     * Falls back to 0 when the launch intent carries no origin district.
     */
    private int origin_district;
    private String origin_name_district;

    /**
     * Voucher that the server accepted: code null and value 0 mean none is applied, and both are
     * cleared whenever the subtotal, freight or voucher text may have changed.
     */
    private String discount_code;
    private int discount_value;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs on first show and again each time this fragment is popped back from the back stack,
        // because replace() tears down its view but keeps the instance and its fields.
        rootView = inflater.inflate(R.layout.frg_cart, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // The store, parent, partner and origin values come from the host activity's intent, not
        // from fragment arguments, so every fragment of that activity reads the same ones.
        Intent intent = getActivity().getIntent();
        app_view_uid = intent.getStringExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID);
        parent_view_uid = intent.getStringExtra(Utility.EXTRA_SELECTED_LIST_PARENT_ID);
        partner_view_uid = intent.getStringExtra(Utility.EXTRA_SELECTED_LIST_PARTNER_ID);
        origin_district = intent.getIntExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_DISTRICT, 0);
        origin_name_district = intent.getStringExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_NAME_DISTRICT);

        // Back from the expedition/payment screens the voucher has to be checked again
        discount_code = null;
        // A discount value of 0 keeps the discount line hidden in setTotal until a voucher is
        // accepted again.
        discount_value = 0;

        // init must run before viewCart, because viewCart and its request read prefManager, which
        // init creates.
        init();

        if (isFirst) {
            isFirst = false;
            viewCart();
        }

        // On the very first pass cart is still null, since viewCart only queues an asynchronous
        // request; the view then stays invisible until the reply calls loadCart. On later passes
        // the retained cart is repainted at once.
        if (cart != null) {
            loadCart();
        } else {
            rootView.setVisibility(View.INVISIBLE);
        }

        return rootView;
    }

    /**
     * Wires listeners on the freshly inflated views; it runs on every onCreateView because each
     * rebuilt view needs its own listeners.
     */
    private void init() {
        prefManager = new PrefManager(getContext());

        viewHolder.toolbarText.setText(getString(R.string.cart_view_title));

        viewHolder.addressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), AddressUpdActivity.class);
                // The result comes back through onActivityResult, which refetches the address only
                // on RESULT_OK.
                startActivityForResult(intent, Utility.REQUEST_CART_UPDATE_ADDRESS);
            }
        });

        viewHolder.expeditionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing a shipper needs a destination, so without an address only a message is
                // shown.
                if (cart.address == null) {
                    Toast.makeText(getContext(), R.string.cart_address_empty, Toast.LENGTH_SHORT).show();
                } else {
                    openFragment(new CartExpeditionFragment());
                }
            }
        });

        viewHolder.expeditionTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFragment(new CartExpeditionTypeFragment());
            }
        });

        viewHolder.paymentTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFragment(new PaymentTypeFragment());
            }
        });

        // The dropship name and phone fields follow the checkbox; they start hidden below, and the
        // listener shows them again if the box is checked.
        viewHolder.dropshipCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                viewHolder.dropshipNameText.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                viewHolder.dropshipPhoneText.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        viewHolder.dropshipNameText.setVisibility(View.GONE);
        viewHolder.dropshipPhoneText.setVisibility(View.GONE);

        // Any edit to the voucher field drops an already accepted voucher, so the shown total
        // never includes a discount for a code that is no longer in the field.
        viewHolder.discountText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // INVISIBLE rather than GONE keeps the button's space in the layout while the
                // field is empty.
                viewHolder.discountButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                viewHolder.discountInfoText.setText(null);
                discount_code = null;
                discount_value = 0;
                setTotal();
            }
        });

        viewHolder.discountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkDiscount();
            }
        });

        viewHolder.checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkout();
            }
        });

        // Applies the app's colour to these views through Utility.
        Utility.changeTextColor(getContext(), viewHolder.addressButton);
        Utility.changeTextColor(getContext(), viewHolder.expeditionButton);
        Utility.changeTextColor(getContext(), viewHolder.expeditionTypeButton);
        Utility.changeTextColor(getContext(), viewHolder.paymentTypeButton);
        Utility.changeTextColor(getContext(), viewHolder.discountButton);
        Utility.changeTextColor(getContext(), viewHolder.totalText);
        Utility.changeBackgroundColor(getContext(), viewHolder.checkoutButton);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Utility.REQUEST_CART_UPDATE_ADDRESS && resultCode == Activity.RESULT_OK) {
            viewAddress();
        }
    }

    /**
     * Shows a short message instead of requesting when the device is offline or the user is not
     * signed in; either way cart stays null and the view stays hidden.
     */
    private void viewCart() {
        if (!Utility.isOnline(getActivity())) {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        } else if (!prefManager.isLoggedIn()) {
            Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
        } else {
            viewCartOnline();
        }
    }

    /**
     * Posts the token, language, store id and optional parent and partner ids; on success it
     * builds the Cart, fills in the values the server reply does not contain and paints the
     * screen.
     */
    private void viewCartOnline() {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_CART_VIEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_CART, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                    if (!error) {
                        // Parse failures are only printed, leaving cart null and the screen
                        // invisible; network errors are only logged, with no message to the user.
                        cart = new Cart(jObj.getJSONObject(TAG_CART), Cart.FROM_CART_VIEW);
                        // -1 marks that no payment type has been picked yet; checkout refuses to
                        // continue while it stays -1.
                        cart.payment_type_id = -1;
                        cart.supplier_view_uid = app_view_uid;
                        cart.parent_view_uid = parent_view_uid;
                        cart.partner_view_uid = partner_view_uid;
                        cart.origin = origin_district;
                        cart.origin_name = origin_name_district;
                        // Weight has to be set before viewExpedition, which sends it to the
                        // server.
                        setWeight();

                        // The host activity keeps a reference to the same Cart, through which the
                        // picker fragments can see and change it.
                        if (getActivity() instanceof CartAct) {
                            ((CartAct) getActivity()).setCart(cart);
                        }

                        loadCart();

                        // Loading the expedition list after loadCart lets the screen show first;
                        // viewExpedition repaints if it auto-selects a shipper.
                        if (cart.use_expedition == Order.USE_EXPEDITION_YES) {
                            viewExpedition();
                        }
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CART, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CART, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_APP_VIEW_UID, app_view_uid);
                // Parent and partner ids are sent only when the intent carried them.
                if (parent_view_uid != null) params.put(TAG_PARENT_VIEW_UID, parent_view_uid);
                if (partner_view_uid != null) params.put(TAG_PARTNER_VIEW_UID, partner_view_uid);
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_CART);
    }

    /**
     * Recomputes the parcel weight from scratch as the sum of weight times quantity, e.g. items of
     * weight 250 with qty 2 and 500 with qty 1 give 250 × 2 + 500 × 1 = 1000; it runs after the
     * first load and after each deletion.
     */
    private void setWeight() {
        cart.weight = 0;
        for (Item item : cart.Items) {
            cart.weight += item.weight * item.qty;
        }
    }

    /**
     * Repaints the whole screen from cart and can be called any number of times: the item rows are
     * removed and re-inflated, so no row is duplicated.
     */
    private void loadCart() {
        rootView.setVisibility(View.VISIBLE);

        // The name line and the multi-line address are filled only when the cart has them;
        // otherwise both are cleared.
        viewHolder.addressNameText.setText(cart.name != null ? String.format(Locale.getDefault(), "%s (%s)", cart.name, cart.phone_number) : null);
        viewHolder.addressText.setText(cart.address != null ? String.format(Locale.getDefault(), "%s\n%s, %s, %s",
                cart.address, cart.district_name, cart.city_name, cart.province_name) : null);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        viewHolder.itemsLayout.removeAllViews();
        // The delete listener captures the Item object itself, which deleteItem later removes from
        // cart.Items by that reference.
        for (final Item item : cart.Items) {
            View itemView = inflater.inflate(R.layout.list_cart_item, viewHolder.itemsLayout, false);
            ItemViewHolder itemViewHolder = new ItemViewHolder(itemView);

            itemViewHolder.titleText.setText(item.title);
            itemViewHolder.priceText.setText(String.format(Locale.getDefault(), "%s %s", item.currency,
                    NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
            itemViewHolder.qtyText.setText(String.format(Locale.getDefault(), getString(R.string.cart_item_quantity), item.qty));
            Utility.changeTextColor(getContext(), itemViewHolder.priceText);
            // The row image is the item's image at index Item.MAIN_IMAGE, appended to the image
            // base URL.
            Glide.with(getContext()).load(Utility.URL_ITEM_IMAGE + item.images[Item.MAIN_IMAGE])
                    .apply(Utility.defaultRequestOptions()).into(itemViewHolder.image);

            itemViewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteItem(item);
                }
            });

            viewHolder.itemsLayout.addView(itemView);
        }

        // The shipping section appears only for carts that use expedition; the service-type row
        // inside it is shown only when the picked shipper is of TYPE_EXPEDITION, and its text
        // stays empty until a service string has been chosen.
        if (cart.use_expedition == Order.USE_EXPEDITION_YES) {
            viewHolder.expeditionLayout.setVisibility(View.VISIBLE);
            viewHolder.expeditionText.setText(cart.expedition);

            if (cart.expeditionType != null && cart.expeditionType.type == Expedition.TYPE_EXPEDITION) {
                viewHolder.expeditionTypeLayout.setVisibility(View.VISIBLE);
                viewHolder.expeditionTypeText.setText(cart.expedition_type != null ? cart.expeditionType.getTypeName(getContext(), cart.currency) : null);
            } else {
                viewHolder.expeditionTypeLayout.setVisibility(View.GONE);
            }
        } else {
            viewHolder.expeditionLayout.setVisibility(View.GONE);
        }

        viewHolder.dropshipLayout.setVisibility(cart.use_dropship == Order.USE_DROPSHIP_YES ? View.VISIBLE : View.GONE);
        // Restores the note that openFragment saved into the cart before the view was torn down.
        viewHolder.noteText.setText(cart.note);
        viewHolder.paymentTypeText.setText(cart.payment_type_title);
        // The voucher field is offered only when the cart reports discount_flag 1.
        viewHolder.discountLayout.setVisibility(cart.discount_flag == 1 ? View.VISIBLE : View.GONE);

        setTotal();
    }

    /**
     * Sums price times quantity over all items into a long, e.g. 15000 × 3 + 20000 × 1 = 65000; it
     * is recomputed on each call rather than cached, so it always matches the current item list.
     */
    private long getSubtotal() {
        long subtotal = 0;
        for (Item item : cart.Items) {
            subtotal += item.price * item.qty;
        }
        return subtotal;
    }

    /**
     * Freight is 0 until some expedition has been picked.
     */
    private long getFreightCharge() {
        return cart.expeditionType != null ? cart.expeditionType.cost : 0;
    }

    /**
     * The applied voucher value is subtracted last, e.g. 65000 + 10000 − 5000 = 70000.
     */
    private long getTotal() {
        return getSubtotal() + getFreightCharge() - discount_value;
    }

    /**
     * Prefixes the cart's currency and groups digits by the device locale, e.g. a currency of Rp
     * with an English locale turns 70000 into "Rp 70,000".
     */
    private String formatPrice(long price) {
        return String.format(Locale.getDefault(), "%s %s", cart.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(price));
    }

    /**
     * The discount row is hidden while no voucher value applies; the other three lines are always
     * rewritten.
     */
    private void setTotal() {
        viewHolder.subtotalText.setText(String.format(Locale.getDefault(), getString(R.string.cart_subtotal), formatPrice(getSubtotal())));
        viewHolder.freightText.setText(String.format(Locale.getDefault(), getString(R.string.cart_freight_charge), formatPrice(getFreightCharge())));
        viewHolder.discountValueText.setText(String.format(Locale.getDefault(), getString(R.string.cart_discount_value), formatPrice(discount_value)));
        viewHolder.discountValueText.setVisibility(discount_value > 0 ? View.VISIBLE : View.GONE);
        viewHolder.totalText.setText(String.format(Locale.getDefault(), getString(R.string.cart_total), formatPrice(getTotal())));
    }

    /**
     * A courier booking changes the checkout URL, the category sent when checking a voucher and
     * the extra booking fields in the order.
     */
    private boolean isCourrier() {
        return cart.expeditionType != null && cart.expeditionType.type == Expedition.TYPE_COURRIER;
    }

    /**
     * Swaps a picker fragment into the activity's container on the back stack, so Back returns
     * here and onCreateView rebuilds the view from the retained cart.
     */
    private void openFragment(Fragment fragment) {
        Utility.HideSoftKeyboard(getActivity());
        // The note field lives in the view that replace() destroys, so its text is saved into the
        // cart first; loadCart puts it back.
        cart.note = viewHolder.noteText.getText().toString();

        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        // Animations are given in enter, exit, pop-enter, pop-exit order.
        fragmentTransaction.setCustomAnimations(R.anim.animation_enter, R.anim.leave, R.anim.an_leave_bck, R.anim.enter_back);
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.addToBackStack(fragment.getClass().getName());
        fragmentTransaction.commit();
    }

    // The store's expeditions: one that needs no booking is taken at once
    private void viewExpedition() {
        // The request carries the origin district, the destination district of the cart's address
        // and the total weight, all as strings.
        strReq = new StringRequest(Request.Method.POST, Utility.URL_VIEW_EXPEDITION, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_EXPEDITION, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                    if (!error) {
                        // Acts only when the server offers exactly one expedition and none has
                        // been picked yet, so a manual choice is never overwritten and several
                        // choices are left to the user.
                        if (!jObj.isNull(TAG_EXPEDITION) && jObj.getJSONArray(TAG_EXPEDITION).length() == 1 && cart.expeditionType == null) {
                            JSONObject jExpedition = jObj.getJSONArray(TAG_EXPEDITION).getJSONObject(0);

                            Expedition expedition = new Expedition();
                            expedition.service_name = jExpedition.getString(TAG_EXPEDITION_NAME);
                            expedition.type = jExpedition.getInt(TAG_TYPE);
                            expedition.view_uid = !jExpedition.isNull(TAG_VIEW_UID) ? jExpedition.getString(TAG_VIEW_UID) : null;
                            // A missing cost counts as 0.
                            expedition.cost = !jExpedition.isNull(TAG_COST) ? jExpedition.getInt(TAG_COST) : 0;

                            // A COD entry is taken whole, cost included.
                            if (expedition.type == Expedition.TYPE_COD) {
                                cart.expedition = expedition.service_name;
                                cart.expeditionType = expedition;
                            } else if (expedition.type == Expedition.TYPE_EXPEDITION) {
                                cart.expedition = expedition.service_name;
                                cart.expeditionType = new Expedition();
                            }
                            loadCart();
                        }
                    } else {
                        // Server-side errors here are only logged, without a message to the user.
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_EXPEDITION, Utility.TAG_LOG_ERROR, errorMsg));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_EXPEDITION, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_APP_VIEW_UID, app_view_uid);
                params.put(TAG_ORIGIN, String.valueOf(cart.origin));
                params.put(TAG_DESTINATION, String.valueOf(cart.district));
                params.put(TAG_WEIGHT, String.valueOf(cart.weight));
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_EXPEDITION);
    }

    /**
     * Refetches the saved address after it was edited and folds it into the cart.
     */
    private void viewAddress() {
        if (!Utility.isOnline(getActivity())) {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }

        strReq = new StringRequest(Request.Method.POST, Utility.URL_CART_VIEW_ADDRESS, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ADDRESS, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                    if (!error) {
                        cart.updateAddress(jObj.getJSONObject(TAG_ADDRESS));

                        // The shipping cost depends on the destination
                        if (cart.expeditionType != null && cart.expeditionType.type != Expedition.TYPE_COD) {
                            cart.expedition = null;
                            cart.expeditionType = null;
                            cart.expedition_type = null;
                        }
                        loadCart();
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ADDRESS, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ADDRESS, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Only the token and language are sent; the reply holds the user's current
                // address.
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ADDRESS);
    }

    /**
     * Removes one row on the server, identified by the item's cart_unique_id, and changes the
     * local list only after the server confirms it.
     */
    private void deleteItem(final Item item) {
        if (!Utility.isOnline(getActivity())) {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }

        strReq = new StringRequest(Request.Method.POST, Utility.URL_CART_DELETE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_DELETE_CART, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                    if (!error) {
                        cart.Items.remove(item);

                        // When the last item is gone the screen has nothing to show, so the
                        // activity closes with RESULT_OK instead of repainting.
                        if (cart.Items.isEmpty()) {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                            return;
                        }

                        // A lighter parcel costs another price
                        setWeight();
                        // The voucher was checked against the old subtotal
                        discount_code = null;
                        discount_value = 0;
                        viewHolder.discountInfoText.setText(null);
                        // The voucher text stays in the field, so the button is shown again
                        // whenever there is still a code to re-check.
                        viewHolder.discountButton.setVisibility(viewHolder.discountText.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                        // A chosen TYPE_EXPEDITION service was priced for the old weight, so it is
                        // dropped back to an empty selection; COD and courier selections are kept.
                        if (cart.expeditionType != null && cart.expeditionType.type == Expedition.TYPE_EXPEDITION) {
                            cart.expeditionType = new Expedition();
                            cart.expedition_type = null;
                        }
                        loadCart();
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_DELETE_CART, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_DELETE_CART, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_CART_UNIQUE_ID, item.cart_unique_id);
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_DELETE_CART);
    }

    /**
     * Asks the server to validate the code typed in the voucher field against the current order
     * and applies the returned value when the reply carries a discount.
     */
    private void checkDiscount() {
        if (!Utility.isOnline(getActivity())) {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled to block repeated taps while the request is in flight; every path re-enables
        // it, including onStop, which covers a request cancelled before any reply.
        viewHolder.discountButton.setEnabled(false);

        strReq = new StringRequest(Request.Method.POST, Utility.URL_CART_CHECK_DISCOUNT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CHECK_DISCOUNT, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                    if (!error) {
                        // An error-free reply without a discount object changes nothing on screen.
                        if (!jObj.isNull(TAG_DISCOUNT)) {
                            JSONObject objDiscount = jObj.getJSONObject(TAG_DISCOUNT);
                            String code = !objDiscount.isNull(TAG_VOUCHER_CODE) ? objDiscount.getString(TAG_VOUCHER_CODE) : null;
                            String info = !objDiscount.isNull(TAG_VOUCHER_NOTE) ? objDiscount.getString(TAG_VOUCHER_NOTE) : null;
                            int value = !objDiscount.isNull(TAG_VOUCHER_VALUE) ? objDiscount.getInt(TAG_VOUCHER_VALUE) : 0;

                            // The button hides once a voucher is applied and only reappears when
                            // the voucher text is edited.
                            viewHolder.discountButton.setVisibility(View.INVISIBLE);
                            viewHolder.discountInfoText.setText(info);
                            // The stored code is the one the server returned, which checkoutOnline
                            // sends.
                            discount_code = code;
                            discount_value = value;
                            setTotal();
                        }
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECK_DISCOUNT, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                viewHolder.discountButton.setEnabled(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECK_DISCOUNT, Utility.TAG_LOG_ERROR, error.getMessage()));
                viewHolder.discountButton.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_APP_VIEW_UID, app_view_uid);
                // The total sent is subtotal plus freight, before any discount, e.g. 65000 + 10000
                // gives "75000".
                params.put(TAG_TOTAL, String.valueOf(getSubtotal() + getFreightCharge()));
                params.put(TAG_SUBTOTAL, String.valueOf(getSubtotal()));
                params.put(TAG_CATEGORY, String.valueOf(isCourrier() ? Order.CATEGORY_PRODUCT_COURRIER : Order.CATEGORY_PRODUCT));
                // The code sent is the raw field text, as typed.
                params.put(TAG_VOUCHER_CODE, viewHolder.discountText.getText().toString());
                params.put(TAG_PAYMENT_TYPE, String.valueOf(cart.payment_type_id));
                params.put(TAG_PAYMENT_TYPE_TYPE, String.valueOf(cart.payment_type_type));
                // Unlike checkout, the partner id is always sent here, as the text "null" when
                // absent.
                params.put(TAG_PARTNER_VIEW_UID, String.valueOf(cart.partner_view_uid));
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_CHECK_DISCOUNT);
    }

    /**
     * Checks preconditions in a fixed order and stops at the first that fails: connection, login,
     * address, shipper, shipping service, payment type, then the dropship name and phone; only if
     * every check passes is the order posted.
     */
    private void checkout() {
        // A format string that the dropship checks fill with the name of the empty field.
        String errorFormat = getString(R.string.form_error_empty);

        if (!Utility.isOnline(getActivity())) {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        } else if (!prefManager.isLoggedIn()) {
            Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
        } else if (cart.address == null) {
            Toast.makeText(getContext(), R.string.cart_address_empty, Toast.LENGTH_SHORT).show();
        } else if (cart.use_expedition == Order.USE_EXPEDITION_YES && cart.expeditionType == null) {
            Toast.makeText(getContext(), R.string.cart_expedition_not_select, Toast.LENGTH_SHORT).show();
        } else if (cart.use_expedition == Order.USE_EXPEDITION_YES && cart.expeditionType.type == Expedition.TYPE_EXPEDITION && cart.expedition_type == null) {
            Toast.makeText(getContext(), R.string.cart_expedition_type_not_select, Toast.LENGTH_SHORT).show();
        } else if (cart.payment_type_id == -1) {
            Toast.makeText(getContext(), R.string.cart_payment_type_not_select_payment_type, Toast.LENGTH_SHORT).show();
        } else if (viewHolder.dropshipCheck.isChecked() && viewHolder.dropshipNameText.getText().toString().trim().length() == 0) {
            viewHolder.dropshipNameText.setError(String.format(errorFormat, getString(R.string.cart_dropship_name)));
        } else if (viewHolder.dropshipCheck.isChecked() && viewHolder.dropshipPhoneText.getText().toString().trim().length() == 0) {
            viewHolder.dropshipPhoneText.setError(String.format(errorFormat, getString(R.string.cart_dropship_phone)));
        } else {
            checkoutOnline();
        }
    }

    /**
     * Posts the order and, on success, opens an order screen and closes the cart activity with
     * RESULT_OK so the caller can react.
     */
    private void checkoutOnline() {
        // Disabled against double submission; error replies, parse failures, network errors and
        // onStop enable it again.
        viewHolder.checkoutButton.setEnabled(false);

        // Computed once before the request, so the URL chosen here and the booking fields added in
        // getParams stay in agreement.
        final boolean courrier = isCourrier();

        strReq = new StringRequest(Request.Method.POST, courrier ? Utility.URL_ORDER_CHECKOUT_COURRIER : Utility.URL_ORDER_CHECKOUT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CHECKOUT, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                    if (!error) {
                        // Open the order screen matching the returned order status
                        int status = jObj.getJSONObject(TAG_ORDER).getInt(TAG_STATUS);
                        Intent intent;
                        if (status == Order.STATUS_WAITING_PAYMENT) {
                            // Transfer to the platform's account: show the transfer instructions
                            intent = new Intent(getContext(), cart.payment_type_type == Order.PAYMENT_JJ ? CheckoutAct.class : OrderCheckPaymentActivity.class);
                        } else if (status == Order.STATUS_ACCEPTED_PAYMENT) {
                            intent = new Intent(getContext(), OrderAcceptedPaymentActivity.class);
                        } else {
                            intent = new Intent(getContext(), OrderDetailActivity.class);
                        }
                        // Each target screen receives the order's unique_id from the reply.
                        intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, jObj.getJSONObject(TAG_ORDER).getString(TAG_UNIQUE_ID));
                        startActivity(intent);

                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECKOUT, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        viewHolder.checkoutButton.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    viewHolder.checkoutButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECKOUT, Utility.TAG_LOG_ERROR, error.getMessage()));
                viewHolder.checkoutButton.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                // The app's own id comes from a string resource, while app_view_uid is the store
                // id from the launch intent.
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                params.put(TAG_APP_VIEW_UID, app_view_uid);
                if (cart.parent_view_uid != null) params.put(TAG_PARENT_VIEW_UID, cart.parent_view_uid);
                if (cart.partner_view_uid != null) params.put(TAG_PARTNER_VIEW_UID, cart.partner_view_uid);
                params.put(TAG_NOTE, viewHolder.noteText.getText().toString());
                params.put(TAG_PAYMENT_TYPE, String.valueOf(cart.payment_type_id));
                // Only a voucher the server accepted is sent, never unchecked text from the field.
                if (discount_code != null) params.put(TAG_VOUCHER_CODE, discount_code);

                // Shipper, service and freight are sent only for carts that use expedition; the
                // service string is omitted when none applies, as with COD.
                if (cart.use_expedition == Order.USE_EXPEDITION_YES) {
                    params.put(TAG_EXPEDITION, cart.expedition);
                    if (cart.expedition_type != null) params.put(TAG_EXPEDITION_TYPE, cart.expedition_type);
                    params.put(TAG_FREIGHT_CHARGE, String.valueOf(getFreightCharge()));
                }

                boolean dropship = viewHolder.dropshipCheck.isChecked();
                // The flag is sent as "1" or "0"; name and phone are added only when it is "1".
                params.put(TAG_USE_DROPSHIP_FLAG, dropship ? "1" : "0");
                if (dropship) {
                    params.put(TAG_DROPSHIP_NAME, viewHolder.dropshipNameText.getText().toString());
                    params.put(TAG_DROPSHIP_PHONE, viewHolder.dropshipPhoneText.getText().toString());
                }

                // Courier orders also carry the booking stored on the picked expedition; missing
                // addresses become empty strings and missing services an empty JSON array "[]",
                // while customer coordinates are sent only when present.
                if (courrier) {
                    Courrier booking = cart.expeditionType.courrier;
                    params.put(TAG_ITEM_VIEW_UID, cart.expeditionType.view_uid);
                    params.put(TAG_ORIGIN_LAT, booking.originLat);
                    params.put(TAG_ORIGIN_LNG, booking.originLng);
                    params.put(TAG_ORIGIN_ADDRESS, booking.originAddress != null ? booking.originAddress : "");
                    params.put(TAG_DESTINATION_LAT, booking.destinationLat);
                    params.put(TAG_DESTINATION_LNG, booking.destinationLng);
                    params.put(TAG_DESTINATION_ADDRESS, booking.destinationAddress != null ? booking.destinationAddress : "");
                    if (booking.customerLat != null) params.put(TAG_CUSTOMER_LAT, booking.customerLat);
                    if (booking.customerLng != null) params.put(TAG_CUSTOMER_LNG, booking.customerLng);
                    params.put(TAG_SERVICES, booking.services != null ? booking.services : new JSONArray().toString());
                    // The courier price sent is the same cost that getFreightCharge used for the
                    // freight line.
                    params.put(TAG_PRICE, String.valueOf(cart.expeditionType.cost));
                }
                return params;
            }
        };

        // The checkout request is queued through addToRequestQueueLong, unlike the other requests
        // here.
        AppController.getInstance().addToRequestQueueLong(strReq, TAG_CHECKOUT);
    }

    @Override
    public void onStop() {
        if (strReq != null) {
            strReq.cancel();
        }
        viewHolder.checkoutButton.setEnabled(true);
        viewHolder.discountButton.setEnabled(true);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (cart == null && strReq != null && strReq.isCanceled()) {
            viewCart();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isFirst = true;
    }

    /**
     * Looks up every view of the cart layout once, so listeners and loadCart never search the view
     * tree again.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final TextView addressNameText;
        public final TextView addressText;
        public final Button addressButton;
        public final LinearLayout itemsLayout;
        public final LinearLayout expeditionLayout;
        public final TextView expeditionText;
        public final Button expeditionButton;
        public final LinearLayout expeditionTypeLayout;
        public final TextView expeditionTypeText;
        public final Button expeditionTypeButton;
        public final LinearLayout dropshipLayout;
        public final CheckBox dropshipCheck;
        public final EditText dropshipNameText;
        public final EditText dropshipPhoneText;
        public final EditText noteText;
        public final TextView paymentTypeText;
        public final Button paymentTypeButton;
        public final LinearLayout discountLayout;
        public final EditText discountText;
        public final Button discountButton;
        public final TextView discountInfoText;
        public final TextView subtotalText;
        public final TextView freightText;
        public final TextView discountValueText;
        public final TextView totalText;
        public final Button checkoutButton;

        public ViewHolder(View view, Activity activity) {
            // The toolbar title is looked up in the activity, since the toolbar is not part of the
            // fragment's inflated layout.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            addressNameText = view.findViewById(R.id.cart_address_name);
            addressText = view.findViewById(R.id.cart_address);
            addressButton = view.findViewById(R.id.cart_address_button);
            itemsLayout = view.findViewById(R.id.cart_items);
            expeditionLayout = view.findViewById(R.id.cart_expedition_layout);
            expeditionText = view.findViewById(R.id.cart_expedition);
            expeditionButton = view.findViewById(R.id.cart_expedition_button);
            expeditionTypeLayout = view.findViewById(R.id.cart_expedition_type_layout);
            expeditionTypeText = view.findViewById(R.id.cart_expedition_type);
            expeditionTypeButton = view.findViewById(R.id.cart_expedition_type_button);
            dropshipLayout = view.findViewById(R.id.cart_dropship_layout);
            dropshipCheck = view.findViewById(R.id.cart_dropship_check);
            dropshipNameText = view.findViewById(R.id.cart_dropship_name);
            dropshipPhoneText = view.findViewById(R.id.cart_dropship_phone);
            noteText = view.findViewById(R.id.note);
            paymentTypeText = view.findViewById(R.id.payment);
            paymentTypeButton = view.findViewById(R.id.cart_payment_type_button);
            discountLayout = view.findViewById(R.id.discount_layout);
            discountText = view.findViewById(R.id.discount);
            discountButton = view.findViewById(R.id.cart_discount_type_button);
            discountInfoText = view.findViewById(R.id.discount_info);
            subtotalText = view.findViewById(R.id.cart_subtotal);
            freightText = view.findViewById(R.id.cart_freight);
            discountValueText = view.findViewById(R.id.cart_discount);
            totalText = view.findViewById(R.id.cart_total);
            checkoutButton = view.findViewById(R.id.button_checkout);
        }
    }

    /**
     * Holds the views of one inflated cart row; loadCart creates one per item on every repaint.
     */
    public static class ItemViewHolder {
        public final ImageView image;
        public final TextView titleText;
        public final TextView priceText;
        public final TextView qtyText;
        public final ImageButton deleteButton;

        public ItemViewHolder(View view) {
            image = view.findViewById(R.id.image);
            titleText = view.findViewById(R.id.title);
            priceText = view.findViewById(R.id.price);
            qtyText = view.findViewById(R.id.quantity);
            deleteButton = view.findViewById(R.id.delete);
        }
    }
}
