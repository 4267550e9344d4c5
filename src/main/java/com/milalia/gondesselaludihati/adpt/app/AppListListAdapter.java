/*
 * List adapter whose rows show item image, title and price and also act as a small multi-item
 * cart. Depending on item type and purchasable, a row gets a quantity stepper, a buy button that
 * routes to a cart or item screen, or a plain click that opens the item. Stepper taps change qty
 * on the shared Items list, but only when every other item with quantity has the same partner;
 * setCartSummary then recomputes the summary bar. Tapping that bar runs addBulkCart, which posts
 * every item with qty above 0 and, on success, opens CartAct with origin data taken from the
 * reply.
 */
package com.milalia.gondesselaludihati.adpt.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.aut.LgnAct;
import com.milalia.gondesselaludihati.act.cart.CartAct;
import com.milalia.gondesselaludihati.act.cart.CartPPOBAct;
import com.milalia.gondesselaludihati.act.cart.CartServiceAct;
import com.milalia.gondesselaludihati.act.item.ItemViewActivity;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.CTAButton;
import com.milalia.gondesselaludihati.model.Item;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppListListAdapter extends ArrayAdapter<Item> {
    private static final String TAG = AppListListAdapter.class.getSimpleName();

    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_QTY = "qty";
    private static final String TAG_APP_VIEW_UID = "app_view_uid";
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
    private static final String TAG_PARTNER_VIEW_UID = "partner_view_uid";
    private static final String TAG_PROVINCE = "province";
    private static final String TAG_CITY = "city";
    private static final String TAG_DISTRICT = "district";
    private static final String TAG_DISTRICT_NAME = "district_name";
    /**
     * Serves both as the log label and as the tag the bulk request is queued under.
     */
    private static final String TAG_ADD_BULK_CART = "add_bulk_cart";
    private static final String TAG_CART = "cart";
    private static final String TAG_ITEM = "item";

    private Context context;
    private int resource;
    /**
     * Shared with the caller; the steppers write each item's qty, which the summary, the partner
     * check and the bulk post then read.
     */
    private ArrayList<Item> Items;
    private int colorIndex;
    /**
     * Starts at 1; 0 hides the cart controls, greys the text and removes all click listeners of
     * rows bound afterwards.
     */
    private int is_open;

    /**
     * Supplied by the caller and must contain num_item, total_cart and see_cart; setCartSummary
     * shows it only while some item has quantity.
     */
    private RelativeLayout cartSummaryLayout;
    private TextView numItemView;
    private TextView totalCartView;
    private TextView seeCartView;

    private PrefManager prefManager;
    /**
     * Passed to Utility.CTAOnClick only; the bulk cart request uses its own local request.
     */
    private StringRequest strReq;
    private boolean premium_flag;

    public AppListListAdapter(Context context, int viewResourceId,
                   ArrayList<Item> Items, int colorIndex, RelativeLayout cartSummaryLayout,
                   StringRequest _strReq, boolean _premium_flag) {
        super(context, viewResourceId);
        this.context = context;
        resource = viewResourceId;
        this.Items = Items;
        this.colorIndex = colorIndex;
        this.cartSummaryLayout = cartSummaryLayout;
        this.is_open = 1;

        // The summary children are looked up once here, so later summary updates only set their
        // text.
        this.numItemView = this.cartSummaryLayout.findViewById(R.id.num_item);
        this.totalCartView = this.cartSummaryLayout.findViewById(R.id.total_cart);
        this.seeCartView = this.cartSummaryLayout.findViewById(R.id.see_cart);

        Utility.changeTextColorFont(context, this.numItemView);
        Utility.changeTextColorFont(context, this.totalCartView);
        Utility.changeTextColorFont(context, this.seeCartView);

        this.prefManager = new PrefManager(context);

        this.premium_flag = _premium_flag;
        this.strReq = _strReq;

        // Tapping the summary bar starts the bulk add of every item with quantity.
        this.cartSummaryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addBulkCart();
            }
        });
    }

    public void setIsOpen(int _is_open) {
        is_open = _is_open;
    }

    /**
     * Offline shows a toast, a logged-out user is sent to the login screen, and only an online,
     * logged-in user reaches the request.
     */
    private void addBulkCart() {
        // The context is cast to Activity here, so the adapter must be built with an Activity.
        if (Utility.isOnline((Activity) context)) {
            if(this.prefManager.isLoggedIn()) {
                addBulkCartOnline();
            }else {
                Intent intent = new Intent(getContext(), LgnAct.class);
                context.startActivity(intent);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /* region Adjust method for connect to server online */
    private void addBulkCartOnline() {
        // Disabled so that repeated taps send no second request while one is pending; both
        // listeners enable it again.
        this.cartSummaryLayout.setEnabled(false);

        StringRequest strReq = new StringRequest(Request.Method.POST,
                Utility.URL_ITEM_ADD_BULK_CART, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_ADD_BULK_CART, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                    if (!error) {
                        // A success reply without an item object opens nothing and only enables
                        // the bar again.
                        if (!jObj.isNull(TAG_ITEM)) {
                            JSONObject objItem = jObj.getJSONObject(TAG_ITEM);

                            Intent intent = new Intent(getContext(), CartAct.class);
                            intent.putExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID, objItem.getString(TAG_APP_VIEW_UID));
                            // Province, city and district are read as ints; a missing key throws a
                            // JSONException, which is caught below, so no cart screen opens.
                            intent.putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_PROVINCE, objItem.getInt(TAG_PROVINCE));
                            intent.putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_CITY, objItem.getInt(TAG_CITY));
                            intent.putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_DISTRICT, objItem.getInt(TAG_DISTRICT));
                            intent.putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_NAME_DISTRICT, objItem.getString(TAG_DISTRICT_NAME));
                            // Parent and partner ids are optional and become extras only when the
                            // reply holds them.
                            if (!objItem.isNull(TAG_PARENT_VIEW_UID)) {
                                intent.putExtra(Utility.EXTRA_SELECTED_LIST_PARENT_ID, objItem.getString
                                        (TAG_PARENT_VIEW_UID));
                            }
                            if (!objItem.isNull(TAG_PARTNER_VIEW_UID)) {
                                intent.putExtra(Utility.EXTRA_SELECTED_LIST_PARTNER_ID, objItem.getString
                                        (TAG_PARTNER_VIEW_UID));
                            }

                            getContext().startActivity(intent);
                        }

                    } else {
                        // Get the error message
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_ADD_BULK_CART, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT)
                                .show();
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                }
                // Placed after the try/catch so that even a malformed reply enables the bar again.
                cartSummaryLayout.setEnabled(true);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_ADD_BULK_CART, Utility.TAG_LOG_ERROR, error.getMessage()));
                cartSummaryLayout.setEnabled(true);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting the items with a quantity as a JSON array
                Map<String, String> params = new HashMap<String, String>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                // Only items with qty above 0 enter the array; for example quantities 2, 0 and 1
                // give a two-element array with the view_uid and qty of the first and third items.
                JSONArray jsonarr = new JSONArray();
                try {
                    int itemCount = Items.size();
                    for (int i = 0; i < itemCount; i += 1) {
                        if(Items.get(i).qty > 0) {
                            JSONObject itemObj = new JSONObject();
                            itemObj.put(TAG_VIEW_UID, Items.get(i).view_uid);
                            itemObj.put(TAG_QTY, Items.get(i).qty);

                            jsonarr.put(itemObj);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The cart array is sent as a single form field holding the JSON text.
                params.put(TAG_CART, jsonarr.toString());

                return params;
            }

        };

        // Set the tag on the request.
        AppController.getInstance().addToRequestQueue(strReq, TAG_ADD_BULK_CART);
    }
    /* endregion */

    public static class ViewHolder{
        /**
         * Cached in the row tag when a row is first inflated, so recycled rows skip the view
         * lookups.
         */
        public final ImageView image;
        public final TextView titleText;
        public final TextView detailText;
        public final RelativeLayout cartLayout;
        public final TextView qtyText;
        public final Button minusButton;
        public final Button plusButton;
        public final Button buyButton;

        public ViewHolder(View holderView) {
            image = holderView.findViewById(R.id.image);
            titleText = holderView.findViewById(R.id.title);
            detailText = holderView.findViewById(R.id.detail);
            cartLayout = holderView.findViewById(R.id.cart_layout);
            qtyText = holderView.findViewById(R.id.quantity);
            minusButton = holderView.findViewById(R.id.minus);
            plusButton = holderView.findViewById(R.id.plus);
            buyButton = holderView.findViewById(R.id.buy_button);
        }
    }


    @Override
    public View getView(final int _position, View _convertView, ViewGroup _parent) {
        View row = _convertView;
        if(row == null) {
            // inflate a new row
            LayoutInflater inflater = LayoutInflater.from(getContext());
            row = inflater.inflate(resource, _parent, false);
            row.setTag(new ViewHolder(row));
        }
        {
            final ViewHolder viewHolder = (ViewHolder) row.getTag();
            // Every listener is cleared first because the branches below set only some of them;
            // without this, a recycled row would keep an earlier item's click action.
            row.setOnClickListener(null);
            viewHolder.image.setOnClickListener(null);
            viewHolder.titleText.setOnClickListener(null);
            viewHolder.detailText.setOnClickListener(null);
            // The old price is hidden up front; only a non-courier item with a positive
            // pre-discount price shows it again.
            row.findViewById(R.id.price_before_discount).setVisibility(View.GONE);

            final Item item = Items.get(_position);

            // set image
            String imageURL = Utility.URL_ITEM_IMAGE + item.images[0];
            Glide.with(context)
                    .load(imageURL)
                    .apply(Utility.defaultRequestOptions())
                    .into(viewHolder.image);

            // set title
            viewHolder.titleText.setText(item.title);

            // set detail
            if(item.price > 0) {
                // type 3: courier, priced per km
                if (item.type == Item.TYPE_COURRIER) {
                    viewHolder.detailText.setText(String.format(Locale.getDefault(),
                            context.getString(R.string.courrier_price_per_km),
                            item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
                } else {
                    // For example, currency "IDR" and price 15000 under an English locale give
                    // "IDR 15,000"; the old price gets the same format plus a strike-through.
                    viewHolder.detailText.setText(String.format(Locale.getDefault(), "%s %s", item.currency,
                            NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));

                    TextView priceBeforeDiscountText = row.findViewById(R.id.price_before_discount);
                    if(item.price_before_discount > 0) {
                        priceBeforeDiscountText.setVisibility(View.VISIBLE);
                        priceBeforeDiscountText.setText(String.format(Locale.getDefault(), "%s %s", item.currency,
                                NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price_before_discount)));
                        priceBeforeDiscountText.setPaintFlags(priceBeforeDiscountText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                    else {
                        priceBeforeDiscountText.setVisibility(View.GONE);
                    }
                }
                Utility.changeTextColor(context, viewHolder.detailText);
            } else {
                // Clearing the text keeps a recycled row from showing the previous item's price.
                viewHolder.detailText.setText("");
            }

            // One listener shared by the image, title, detail and some buy buttons; it reads the
            // item at click time from Items by position.
            View.OnClickListener itemListner = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // type 8 on a premium list acts as a call-to-action button
                    if(Items.get(_position).type == Item.TYPE_CTA && premium_flag == true){
                        CTAButton ctaButton = new CTAButton();
                        ctaButton.value = Items.get(_position).content;
                        ctaButton.type = Items.get(_position).style;
                        ctaButton.label = Items.get(_position).label_search;
                        Utility.CTAOnClick(context, ctaButton, prefManager, strReq, null);
                    }else {
                        Intent intent = new Intent(context, ItemViewActivity.class);
                        intent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, Items.get(_position).view_uid);
                        ((AppCompatActivity) context).
                                startActivityForResult(intent, Utility.REQUEST_ITEM_VIEW);
                    }
                }
            };

            // The buy button is recoloured on every bind, whether or not it ends up visible.
            Utility.changeBackgroundColor(context, viewHolder.buyButton);

            // Purchasable products with variants get a buy button that opens the item screen to
            // pick a variant; products without variants get the minus and plus stepper.
            if(item.type == Item.TYPE_PRODUCT && item.purchasable == true) {
                if(item.use_variant == true) {
                    viewHolder.cartLayout.setVisibility(View.VISIBLE);
                    viewHolder.buyButton.setVisibility(View.VISIBLE);
                    viewHolder.buyButton.setText(context.getString(R.string.item_view_button_buy_variant));
                    viewHolder.qtyText.setVisibility(View.GONE);
                    viewHolder.minusButton.setVisibility(View.GONE);
                    viewHolder.plusButton.setVisibility(View.GONE);
                    viewHolder.buyButton.setOnClickListener(itemListner);
                } else {
                    viewHolder.cartLayout.setVisibility(View.VISIBLE);
                    viewHolder.buyButton.setVisibility(View.GONE);
                    viewHolder.qtyText.setVisibility(View.VISIBLE);
                    viewHolder.minusButton.setVisibility(View.VISIBLE);
                    viewHolder.plusButton.setVisibility(View.VISIBLE);
                    // The quantity text is filled from item.qty, so a recycled row shows the
                    // model's value and not the previous row's.
                    viewHolder.qtyText.setText(String.valueOf(item.qty));

                    viewHolder.minusButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Checked before any change, so an item cannot gain or lose quantity
                            // while an item from another partner holds some.
                            if(isSamePartner(item)) {
                                try {
                                    // The count is read from the text; minus stops at 0, so 1
                                    // becomes 0 and 0 stays 0. Unreadable text is reset to "0"
                                    // while item.qty keeps its old value.
                                    int qty = Integer.parseInt(viewHolder.qtyText.getText().toString());
                                    if (qty > 0) {
                                        viewHolder.qtyText.setText(String.valueOf(qty - 1));
                                    }
                                    item.qty = Integer.parseInt(viewHolder.qtyText.getText().toString());
                                } catch (NumberFormatException e) {
                                    viewHolder.qtyText.setText("0");
                                }

                                // Runs after each allowed tap, even when the quantity did not
                                // change.
                                setCartSummary();
                            }else {
                                Toast.makeText(getContext(), R.string.not_same_partner, Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    });

                    viewHolder.plusButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(isSamePartner(item)) {
                                try {
                                    int qty = Integer.parseInt(viewHolder.qtyText.getText().toString());
                                    // Plus stops at max_qty unless the item does not use quantity;
                                    // for example with max_qty 3, a count of 3 stays 3, while with
                                    // APP_USE_QUANTITY_NO it becomes 4.
                                    if((qty < item.max_qty) || (item.app_use_quantity == Item.APP_USE_QUANTITY_NO)){
                                        viewHolder.qtyText.setText(String.valueOf(qty + 1));
                                    }
                                    item.qty = Integer.parseInt(viewHolder.qtyText.getText().toString());
                                } catch (NumberFormatException e) {
                                    viewHolder.qtyText.setText("0");
                                }

                                setCartSummary();
                            }else {
                                Toast.makeText(getContext(), R.string.not_same_partner, Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    });
                }

                // For products the image, title and detail open the item, but the row itself stays
                // unclickable so taps on the stepper do not open it.
                viewHolder.image.setOnClickListener(itemListner);
                viewHolder.titleText.setOnClickListener(itemListner);
                viewHolder.detailText.setOnClickListener(itemListner);

            } else if (item.type == Item.TYPE_SERVICE && item.purchasable == true) {
                viewHolder.cartLayout.setVisibility(View.VISIBLE);
                viewHolder.buyButton.setVisibility(View.VISIBLE);
                viewHolder.buyButton.setText(context.getString(R.string.item_view_service_button_buy));
                viewHolder.qtyText.setVisibility(View.GONE);
                viewHolder.minusButton.setVisibility(View.GONE);
                viewHolder.plusButton.setVisibility(View.GONE);
                viewHolder.buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), CartServiceAct.class);
                        intent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, item.view_uid);
                        intent.putExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID, item.app_view_uid);
                        context.startActivity(intent);
                    }
                });
            } else if(item.type == Item.TYPE_COURRIER && item.purchasable == true) {
                viewHolder.cartLayout.setVisibility(View.VISIBLE);
                viewHolder.buyButton.setVisibility(View.VISIBLE);
                viewHolder.buyButton.setText(context.getString(R.string.item_view_button_buy_courier));
                viewHolder.qtyText.setVisibility(View.GONE);
                viewHolder.minusButton.setVisibility(View.GONE);
                viewHolder.plusButton.setVisibility(View.GONE);
                viewHolder.buyButton.setOnClickListener(itemListner);
            } else if(item.type == Item.TYPE_PPOB && item.purchasable == true) {
                viewHolder.cartLayout.setVisibility(View.VISIBLE);
                viewHolder.buyButton.setVisibility(View.VISIBLE);
                viewHolder.buyButton.setText(context.getString(R.string.item_view_button_buy_ppob));
                viewHolder.qtyText.setVisibility(View.GONE);
                viewHolder.minusButton.setVisibility(View.GONE);
                viewHolder.plusButton.setVisibility(View.GONE);
                viewHolder.buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), CartPPOBAct.class);
                        intent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, item.view_uid);
                        intent.putExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID, item.app_view_uid);
                        context.startActivity(intent);
                    }
                });
            } else {
                viewHolder.cartLayout.setVisibility(View.GONE);
                row.setOnClickListener(itemListner);
            }

            // Runs after the type branches so that a closed list overrides every listener and
            // control they set.
            if(is_open == 0) {
                viewHolder.titleText.setTextColor(ContextCompat.getColor(getContext(), R.color.closed));
                viewHolder.cartLayout.setVisibility(View.GONE);
                row.setOnClickListener(null);
                viewHolder.image.setOnClickListener(null);
                viewHolder.titleText.setOnClickListener(null);
                viewHolder.detailText.setOnClickListener(null);
                viewHolder.detailText.setTextColor(ContextCompat.getColor(getContext(), R.color.closed));
            }

            // Applied last, so an item's own button text replaces the label each branch chose,
            // even when the button is hidden.
            if(item.text_buy != null) {
                viewHolder.buyButton.setText(item.text_buy);
            }
        }
        return row;
    }

    /**
     * Returns false when any item with qty above 0 has a partner other than the given item's; a
     * null partner counts as "-1", so two items without a partner match. With no quantities at all
     * it returns true.
     */
    private boolean isSamePartner(Item item) {
        boolean _isSamePartner = true;

        int itemCount = Items.size();
        for(int i=0; i<itemCount; i+=1) {
            if(Items.get(i).qty > 0) {
                String prevPartner = Items.get(i).partner_view_uid != null ? Items.get(i).partner_view_uid : "-1";
                String currentPartner = item.partner_view_uid != null ? item.partner_view_uid : "-1";

                if (!prevPartner.equals(currentPartner)) {
                    _isSamePartner = false;
                    // The first mismatch settles the result, so the loop ends there.
                    break;
                }
            }
        }

        return _isSamePartner;
    }

    @Override
    public int getCount() {
        return Items.size();
    }

    /**
     * Sums price times qty and the unit counts over items with quantity; for example prices 5000 x
     * 2 and 3000 x 1 give 3 items and a total of 13000. The currency shown is that of the last
     * such item.
     */
    private void setCartSummary() {
        int itemCount = Items.size();
        int totalCart = 0;
        int totalItem = 0;
        String currency = "";
        for(int i=0; i<itemCount; i+=1) {
            if(Items.get(i).qty > 0) {
                totalCart += (Items.get(i).price * Items.get(i).qty);
                totalItem += Items.get(i).qty;
                currency = Items.get(i).currency;
            }
        }

        // The bar is shown only while at least one unit is in the cart and hidden again when every
        // quantity is back to 0.
        if(totalItem > 0) {
            cartSummaryLayout.setVisibility(View.VISIBLE);
            numItemView.setText(String.format(Locale.getDefault(), context.getString(R.string.app_view_list_num_item),
                    totalItem));
            totalCartView.setText(String.format(Locale.getDefault(), "%s %s", currency,
                    NumberFormat.getNumberInstance(Locale.getDefault()).format(totalCart)));
        } else {
            cartSummaryLayout.setVisibility(View.GONE);
        }
    }
}
