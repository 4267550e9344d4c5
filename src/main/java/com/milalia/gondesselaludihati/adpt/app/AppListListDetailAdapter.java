/*
 * Shows a list of shop items in rows and lets the user build a cart from them. getView binds each
 * row and chooses its controls from the item's type and purchasable flag: a quantity stepper, a
 * buy button leading to a cart or item screen, or a plain click-through. The stepper writes
 * quantities straight into the shared Items list, which setCartSummary sums to refresh the summary
 * bar and which isSamePartner checks so the cart holds only one partner's goods. Tapping the
 * summary bar runs addBulkCart, which posts every item with a positive quantity to the server and
 * opens the cart screen from the reply.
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

import androidx.annotation.NonNull;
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

public class AppListListDetailAdapter extends ArrayAdapter<Item> {
    private static final String TAG = AppListListDetailAdapter.class.getSimpleName();
    private static final String TAG_ITEM = "item";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_QTY = "qty";
    private static final String TAG_CART = "cart";
    private static final String TAG_PROVINCE = "province";
    private static final String TAG_CITY ="city";
    private static final String TAG_DISTRICT="district";
    private static final String TAG_DISTRICT_NAME="district_name";
    private static final String TAG_APP_VIEW_UID = "app_view_uid";
    private static final String TAG_PARENT_VIEW_UID="parent_view_uid";
    private static final String TAG_PARTNER_VIEW_UID = "partner_view_uid";
    private static final String TAG_ADD_BULK_CART = "add_bulk_cart";
    /**
     * Used for inflating, for Glide and for starting screens; addBulkCart casts it to Activity and
     * openItemListener to AppCompatActivity, so it must be an AppCompatActivity.
     */
    private Context context;
    private int resource;
    /**
     * Summary bar outside the list; it must contain the num_item, total_cart and see_cart views
     * looked up in the constructor, and tapping it submits the cart.
     */
    private RelativeLayout cartSummaryLayout;
    private PrefManager prefManager;
    /**
     * Only passed on to Utility.CTAOnClick for premium call-to-action rows.
     */
    private StringRequest strReq;
    /**
     * The adapter's real data: super gets no list, so getCount and every lookup go through this
     * field, and the quantity buttons change the qty of its Item objects in place.
     */
    private ArrayList<Item> Items;
    private boolean premium_flag;
    /**
     * Starts at 1; a value of 0 greys out rows and removes their controls in getView.
     */
    private int is_open;
    private int colorIndex;
    private TextView numItemView, totalCartView, seeCartView;

    /**
     * Caches the three summary text views once, so setCartSummary can update them without repeated
     * lookups.
     */
    public AppListListDetailAdapter(Context context, int resource, ArrayList<Item> items, int colorIndex, RelativeLayout cartSummaryLayout, StringRequest strReq, boolean premium_flag) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.Items = items;
        this.colorIndex = colorIndex;

        this.cartSummaryLayout = cartSummaryLayout;
        prefManager = new PrefManager(context);

        this.premium_flag = premium_flag;
        this.strReq = strReq;

        numItemView = cartSummaryLayout.findViewById(R.id.num_item);
        totalCartView = cartSummaryLayout.findViewById(R.id.total_cart);
        seeCartView = cartSummaryLayout.findViewById(R.id.see_cart);
        is_open = 1;
        Utility.changeTextColorFont(context, numItemView);
        Utility.changeTextColorFont(context, totalCartView);
        Utility.changeTextColorFont(context, seeCartView);

        cartSummaryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addBulkCart();
            }
        });
    }

    /**
     * Only stores the flag; rows already on screen keep their look until getView binds them again.
     */
    public void setIsOpen(int is_open){
        this.is_open = is_open;
    }

    /**
     * Needs a connection and a logged-in user; without a login it opens LgnAct instead, so the
     * user has to tap the bar again after signing in.
     */
    private void addBulkCart() {
        if(Utility.isOnline((Activity) context)) {
            if (prefManager.isLoggedIn()) {
                addBulkCartOnline();
            } else {
                Intent intent = new Intent(getContext(), LgnAct.class);
                context.startActivity(intent);
            }
        }
        else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Disables the summary bar until the request ends, so repeated taps cannot send duplicate
     * carts; both the success and the error listener turn it back on.
     */
    private void addBulkCartOnline() {
        cartSummaryLayout.setEnabled(false);
        StringRequest request = new StringRequest(Request.Method.POST, Utility.URL_ITEM_ADD_BULK_CART, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_ADD_BULK_CART, Utility.TAG_LOG_RESPONSE, response));
                try {
                    // A reply with error false and a non-null item opens CartAct with the app,
                    // origin province, city and district of that item; parent and partner ids go
                    // in only when the server sends them.
                    JSONObject responseObj = new JSONObject(response);
                    boolean error = responseObj.getBoolean(Utility.TAG_ERROR);
                    if(!error){
                        if(!responseObj.isNull(TAG_ITEM)) {
                            JSONObject itemObj = responseObj.getJSONObject(TAG_ITEM);
                            Intent intent = new Intent(getContext(), CartAct.class);
                            intent.putExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID,itemObj.getString(TAG_APP_VIEW_UID));
                            intent.putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_PROVINCE,itemObj.getInt(TAG_PROVINCE));
                            intent.putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_CITY,itemObj.getInt(TAG_CITY));
                            intent.putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_DISTRICT,itemObj.getInt(TAG_DISTRICT));
                            intent.putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_NAME_DISTRICT,itemObj.getString(TAG_DISTRICT_NAME));
                            if(!itemObj.isNull(TAG_PARENT_VIEW_UID))
                                intent.putExtra(Utility.EXTRA_SELECTED_LIST_PARENT_ID,itemObj.getString(TAG_PARENT_VIEW_UID));
                            if(!itemObj.isNull(TAG_PARTNER_VIEW_UID))
                                intent.putExtra(Utility.EXTRA_SELECTED_LIST_PARTNER_ID,itemObj.getString(TAG_PARTNER_VIEW_UID));
                            getContext().startActivity(intent);
                        }
                    } else {
                        String errorMsg = responseObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_ADD_BULK_CART, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Sits after the catch so the bar is also re-enabled when the reply cannot be
                // parsed, even though no screen is opened in that case.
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
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                // Only rows with a positive quantity are sent, each as an object with view_uid and
                // qty; for example quantities 2, 0 and 1 send an array of two objects.
                JSONArray itemArr = new JSONArray();
                try {
                    int listSize = Items.size();
                    for(int i=0; i<listSize; i++) {
                        if(Items.get(i).qty > 0) {
                            JSONObject obj = new JSONObject();
                            obj.put(TAG_VIEW_UID, Items.get(i).view_uid);
                            obj.put(TAG_QTY, Items.get(i).qty);
                            itemArr.put(obj);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                params.put(TAG_CART, itemArr.toString());
                return params;
            }
        };
        // Add the request to the queue
        AppController.getInstance().addToRequestQueue(request, TAG_ADD_BULK_CART);
    }

    /**
     * Fills one row; because rows are recycled, every branch below must set the visibility and
     * listeners it relies on.
     */
    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        final ViewHolder viewHolder;
        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }
        else {
            // A reused row still carries the listeners and struck-through price of the item it
            // showed before, so they are cleared before binding the new item.
            viewHolder = (ViewHolder) convertView.getTag();
            convertView.setOnClickListener(null);
            viewHolder.image.setOnClickListener(null);
            viewHolder.titleText.setOnClickListener(null);
            viewHolder.detailText.setOnClickListener(null);
            convertView.findViewById(R.id.price_before_discount).setVisibility(View.GONE);
        }
        {
            final Item item = Items.get(position);

            // Only the first image of the item is shown, so images must hold at least one entry.
            String imageUrl = Utility.URL_ITEM_IMAGE + item.images[0];
            Glide.with(context)
                    .load(imageUrl)
                    .apply(Utility.defaultRequestOptions())
                    .into(viewHolder.image);
            viewHolder.titleText.setText(item.title);

            // Set price
            if(item.price > 0) {
                if(item.type == Item.TYPE_COURRIER) {// item type courier
                    viewHolder.detailText.setText("");
                }
                else {
                    viewHolder.detailText.setText(String.format(Locale.getDefault(), "%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
                    TextView priceBeforeDiscountView = convertView.findViewById(R.id.price_before_discount);
                    // A positive earlier price is shown next to the current one with a
                    // strike-through flag; otherwise it is hidden, so a recycled row does not show
                    // an old value.
                    if(item.price_before_discount > 0) {
                        priceBeforeDiscountView.setVisibility(View.VISIBLE);
                        priceBeforeDiscountView.setText(String.format(Locale.getDefault(), "%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price_before_discount)));
                        priceBeforeDiscountView.setPaintFlags(priceBeforeDiscountView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                    else {
                        priceBeforeDiscountView.setVisibility(View.GONE);
                    }
                }
                Utility.changeTextColor(context, viewHolder.detailText);
            }
            else {
                viewHolder.detailText.setText("");
            }

            viewHolder.contentText.setText(item.content);

            // Reads Items at tap time through the captured position. Call-to-action rows go to
            // Utility.CTAOnClick when premium_flag is set, with content as the value, style as the
            // type and label_search as the label; every other row opens ItemViewActivity for a
            // result under REQUEST_ITEM_VIEW.
            View.OnClickListener openItemListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(Items.get(position).type == Item.TYPE_CTA && premium_flag) {
                        CTAButton button = new CTAButton();
                        button.value = Items.get(position).content;
                        button.type = Items.get(position).style;
                        button.label = Items.get(position).label_search;
                        Utility.CTAOnClick(context, button, prefManager, strReq, null);
                    }
                    else {
                        Intent intent = new Intent(context, ItemViewActivity.class);
                        intent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, Items.get(position).view_uid);
                        ((AppCompatActivity)context).startActivityForResult(intent, Utility.REQUEST_ITEM_VIEW);
                    }
                }
            };

            // Set cart layout
            Utility.changeBackgroundColor(context, viewHolder.buyButton);
            // Purchasable products with variants get a buy button that opens the item page so a
            // variant can be picked; products without variants get the quantity stepper instead.
            if(item.type == Item.TYPE_PRODUCT && item.purchasable) {
                if(item.use_variant) {
                    viewHolder.cartLayout.setVisibility(View.VISIBLE);
                    viewHolder.buyButton.setVisibility(View.VISIBLE);
                    viewHolder.buyButton.setText(context.getString(R.string.item_view_button_buy_variant));
                    // Hide qty
                    viewHolder.qtyText.setVisibility(View.GONE);
                    viewHolder.minusButton.setVisibility(View.GONE);
                    viewHolder.plusButton.setVisibility(View.GONE);
                    viewHolder.buyButton.setOnClickListener(openItemListener);
                }
                else {
                    viewHolder.cartLayout.setVisibility(View.VISIBLE);
                    viewHolder.buyButton.setVisibility(View.GONE);
                    // Show qty
                    viewHolder.qtyText.setVisibility(View.VISIBLE);
                    viewHolder.minusButton.setVisibility(View.VISIBLE);
                    viewHolder.plusButton.setVisibility(View.VISIBLE);
                    // Set qty
                    viewHolder.qtyText.setText(String.valueOf(item.qty));
                    // Keeps the shown number and item.qty equal: the text is parsed, lowered by
                    // one while above zero, then read back into item.qty; e.g. "2" becomes "1" and
                    // qty 1, while "0" stays "0".
                    viewHolder.minusButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Changes are refused while another item from a different partner
                            // already has a positive quantity, so a bulk cart mixes no partners.
                            if(isSamePartner(item)) {
                                try {
                                    int tempQty = Integer.parseInt(viewHolder.qtyText.getText().toString());
                                    if (tempQty > 0) {
                                        viewHolder.qtyText.setText(String.valueOf(tempQty - 1));
                                    }
                                    item.qty = Integer.parseInt(viewHolder.qtyText.getText().toString());
                                }
                                catch (NumberFormatException e){
                                    // Unreadable text resets the display to "0"; the summary is
                                    // recalculated either way.
                                    viewHolder.qtyText.setText("0");
                                }
                                setCartSummary();
                            }
                            else {
                                Toast.makeText(getContext(), R.string.not_same_partner, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    viewHolder.plusButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(isSamePartner(item)) {
                                try {
                                    int tempQty = Integer.parseInt(viewHolder.qtyText.getText().toString());
                                    // The cap applies only when app_use_quantity is not
                                    // APP_USE_QUANTITY_NO; e.g. with max_qty 3, "3" stays "3", and
                                    // with the cap off it goes to "4".
                                    if (tempQty < item.max_qty || item.app_use_quantity == Item.APP_USE_QUANTITY_NO) {
                                        viewHolder.qtyText.setText(String.valueOf(tempQty + 1));
                                    }
                                    item.qty = Integer.parseInt(viewHolder.qtyText.getText().toString());
                                }
                                catch (NumberFormatException e) {
                                    viewHolder.qtyText.setText("0");
                                }
                                setCartSummary();
                            }
                            else {
                                Toast.makeText(getContext(), R.string.not_same_partner, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                // For products, taps on the image, title and price open the item page, while the
                // cart controls keep their own listeners.
                viewHolder.image.setOnClickListener(openItemListener);
                viewHolder.titleText.setOnClickListener(openItemListener);
                viewHolder.detailText.setOnClickListener(openItemListener);
            }
            else if (item.type == Item.TYPE_SERVICE && item.purchasable) {
                viewHolder.cartLayout.setVisibility(View.VISIBLE);
                viewHolder.buyButton.setVisibility(View.VISIBLE);
                viewHolder.buyButton.setText(context.getString(R.string.item_view_service_button_buy));
                // Hide qty
                viewHolder.qtyText.setVisibility(View.GONE);
                viewHolder.minusButton.setVisibility(View.GONE);
                viewHolder.plusButton.setVisibility(View.GONE);
                // Set buy button
                viewHolder.buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), CartServiceAct.class);
                        intent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID,item.view_uid);
                        intent.putExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID,item.app_view_uid);
                        context.startActivity(intent);
                    }
                });
            }
            else if (item.type == Item.TYPE_COURRIER && item.purchasable) {
                viewHolder.cartLayout.setVisibility(View.VISIBLE);
                viewHolder.buyButton.setVisibility(View.VISIBLE);
                viewHolder.buyButton.setText(context.getString(R.string.item_view_button_buy_courier));
                // Hide qty
                viewHolder.qtyText.setVisibility(View.GONE);
                viewHolder.minusButton.setVisibility(View.GONE);
                viewHolder.plusButton.setVisibility(View.GONE);
                // Set buy button
                viewHolder.buyButton.setOnClickListener(openItemListener);
            }
            else if(item.type == Item.TYPE_PPOB && item.purchasable){
                viewHolder.cartLayout.setVisibility(View.VISIBLE);
                viewHolder.buyButton.setVisibility(View.VISIBLE);
                viewHolder.buyButton.setText(context.getString(R.string.item_view_button_buy_ppob));
                // Hide qty
                viewHolder.qtyText.setVisibility(View.GONE);
                viewHolder.minusButton.setVisibility(View.GONE);
                viewHolder.plusButton.setVisibility(View.GONE);
                // Set buy button
                viewHolder.buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), CartPPOBAct.class);
                        intent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID,item.view_uid);
                        intent.putExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID,item.app_view_uid);
                        context.startActivity(intent);
                    }
                });
            }
            else {
                // Rows that cannot be bought have no cart controls; the whole row opens the item
                // instead.
                viewHolder.cartLayout.setVisibility(View.GONE);
                // Set openItemListener
                convertView.setOnClickListener(openItemListener);
            }

            if(Items.get(position).type != 8) {
                viewHolder.contentText.setText(item.content);
            }

            // Runs after the type branches so a closed state wins over them: titles and prices
            // turn the closed color, cart controls are hidden and every listener set above is
            // removed.
            if(is_open == 0){
                viewHolder.titleText.setTextColor(ContextCompat.getColor(getContext(),R.color.closed));
                viewHolder.cartLayout.setVisibility(View.GONE);
                convertView.setOnClickListener(null);
                viewHolder.image.setOnClickListener(null);
                viewHolder.titleText.setOnClickListener(null);
                viewHolder.detailText.setOnClickListener(null);
                viewHolder.detailText.setTextColor(ContextCompat.getColor(getContext(), R.color.closed));
            }

            // Checked last so a label supplied by the item replaces the label chosen by the type
            // branch.
            if(item.text_buy != null)
                viewHolder.buyButton.setText(item.text_buy);
        }
        return convertView;
    }

    /**
     * Compares partner ids of all items with a positive quantity against the given item, with null
     * ids counting as "-1" so two items without a partner match. With no quantities yet it returns
     * true; e.g. if item A (partner "p1") has qty 1, item B with "p2" is refused, while A itself
     * is allowed.
     */
    private boolean isSamePartner(Item item) {
        int listSize = Items.size();
        for(int i=0; i<listSize; i++) {
            if(Items.get(i).qty > 0) {
                String partner1 = Items.get(i).partner_view_uid;
                String partner2 = item.partner_view_uid;

                if(partner1 == null) {
                    partner1 = "-1";
                }
                if(partner2 == null) {
                    partner2 = "-1";
                }

                if(!partner1.equals(partner2)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Adds qty times price and the quantities of all items with a positive quantity; e.g. 2 at
     * 5000 and 1 at 3000 give 3 items and 13000. The currency shown is that of the last counted
     * item, and the bar is hidden once the total quantity drops to zero.
     */
    private void setCartSummary() {
        int listSize = Items.size();
        int totalQty = 0, totalPrice = 0;
        String currency="";
        for(int i=0; i<listSize; i++) {
            if(Items.get(i).qty > 0) {
                totalPrice += (Items.get(i).qty * Items.get(i).price);
                totalQty += Items.get(i).qty;
                currency = Items.get(i).currency;
            }
        }
        if(totalQty > 0) {
            cartSummaryLayout.setVisibility(View.VISIBLE);
            numItemView.setText(String.format(Locale.getDefault(), context.getString(R.string.app_view_list_num_item), totalQty));
            totalCartView.setText(String.format(Locale.getDefault(),"%s %s", currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(totalPrice)));
        }
        else {
            cartSummaryLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Counts the field list because the list given to ArrayAdapter is left empty.
     */
    @Override
    public int getCount() {
        return Items.size();
    }

    /**
     * Holds the row's child views, found once when the row is inflated and kept in the row's tag,
     * so recycled rows skip the lookups.
     */
    public static class ViewHolder {
        public final TextView titleText;
        public final ImageView image;
        public final TextView detailText;
        public final TextView contentText;
        public final RelativeLayout cartLayout;
        public final TextView qtyText;
        public final Button minusButton;
        public final Button plusButton;
        public final Button buyButton;
        public ViewHolder(View view){
            image = view.findViewById(R.id.image);
            titleText = view.findViewById(R.id.title);
            detailText = view.findViewById(R.id.detail);
            contentText = view.findViewById(R.id.content);
            cartLayout = view.findViewById(R.id.cart_layout);
            qtyText = view.findViewById(R.id.quantity);
            minusButton = view.findViewById(R.id.minus);
            plusButton = view.findViewById(R.id.plus);
            buyButton = view.findViewById(R.id.buy_button);
        }
    }
}
