/*
 * Renders each Discount in the list it was given as a row showing its code, quantity, a cashback
 * or discount label, a percent or price value and an optional end date, with edit, copy and delete
 * buttons. Edit opens DiscountUpdateActivity through the fragment, so the result comes back to
 * that fragment. Copy puts the code on the clipboard. Delete checks connection and login, asks for
 * confirmation, then sends an authorized DELETE request through the shared Volley queue. On a
 * success flag in the JSON reply, it asks the fragment to remove the row at that position.
 */
package com.milalia.gondesselaludihati.adpt.discount;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.discount.DiscountUpdateActivity;
import com.milalia.gondesselaludihati.frg.partner.PartnerInfoDiscountFragment;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Discount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter untuk list Diskon
 */

public class DiscountAdapter extends ArrayAdapter<Discount> {

    private static final String TAG = DiscountAdapter.class.getSimpleName();
    /**
     * Request tag, used both as the log prefix for delete responses and as the tag the delete
     * request is queued under.
     */
    private static final String TAG_UPDATE_DISCOUNT_DELETE = "discount_delete";

    /**
     * Holds the row's child views, found by id from the inflated layout; getView builds one per
     * call.
     */
    public static class ViewHolder {
        public final TextView descriptionText;
        public final ImageButton updateButton;
        public final TextView discountQty;
        public final TextView discountStyleText;
        public final TextView priceOffText;
        public final TextView expirationText;
        public final ImageButton copyButton;
        public final ImageButton deleteButton;
        public final LinearLayout buttonLayout;

        public ViewHolder(View root) {
            descriptionText = root.findViewById(R.id.description);
            updateButton = root.findViewById(R.id.update_button);
            discountQty = root.findViewById(R.id.partner_info_discount_qty);
            discountStyleText = root.findViewById(R.id.partner_info_discount_style);
            priceOffText = root.findViewById(R.id.partner_info_discount_expiration_price_off);
            expirationText = root.findViewById(R.id.partner_info_discount_expiration_date);
            copyButton = root.findViewById(R.id.copy_button);
            deleteButton = root.findViewById(R.id.delete_button);
            buttonLayout = root.findViewById(R.id.button_layout);
        }

    }

    private Context context;
    private int resource;
    /**
     * The caller's list, read directly for every position and count, so changes the caller makes
     * to it show on the next redraw.
     */
    private ArrayList<Discount> discounts;
    private PartnerInfoDiscountFragment fragment;
    /**
     * Whatever request is passed in is replaced by each new delete request built in
     * deleteDiscountOnline.
     */
    private StringRequest strReq;
    private PrefManager prefManager;

    public DiscountAdapter(Context context, int resource, ArrayList<Discount> discounts, PartnerInfoDiscountFragment fragment, StringRequest strReq, PrefManager prefManager) {
        // Only the resource goes to the superclass, so ArrayAdapter's own item list stays empty
        // and getCount must read discounts instead.
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.discounts = discounts;
        this.fragment = fragment;
        this.strReq = strReq;
        this.prefManager = prefManager;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new layout is inflated only when the list has no recycled row to hand back.
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        // The holder is rebuilt on every call, including for recycled rows, so the findViewById
        // lookups repeat on each bind.
        final ViewHolder holder = new ViewHolder(convertView);
        convertView.setTag(holder);

        final Discount discount = discounts.get(position);

        // Assign Description
        holder.descriptionText.setText(
                String.format(Locale.getDefault(), context.getString(R.string.discount_description), discount.code));

        // Update Button
        holder.updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentDiscountUpdate = new Intent(context, DiscountUpdateActivity.class);
                intentDiscountUpdate.putExtra(Utility.EXTRA_SELECTED_DISCOUNT_ID, discount.unique_id);
                // Started from the fragment rather than the context, so the result with
                // REQUEST_MY_DISCOUNT_UPDATE goes to the fragment's onActivityResult.
                fragment.startActivityForResult(intentDiscountUpdate, Utility.REQUEST_MY_DISCOUNT_UPDATE);
            }
        });

        // Assign Discount Qty
        holder.discountQty.setText(discount.quantity + "x");

        // Assign Discount Style & Value
        if (discount.style == 1) {
            holder.discountStyleText.setText(context.getString(R.string.partner_info_discount_label_cashback));
        } else {
            holder.discountStyleText.setText(context.getString(R.string.partner_info_discount_label_discount));
        }

        // A type of 1 picks the percent format and any other type the price format; the value goes
        // in as a string, so 10 is passed as "10" with no locale grouping.
        if (discount.type == 1) {
            holder.priceOffText.setText(
                    String.format(
                            Locale.getDefault(),
                            context.getString(R.string.partner_info_discount_type_percent), String.valueOf(discount.value)));
        } else {
            holder.priceOffText.setText(
                    String.format(
                            Locale.getDefault(),
                            context.getString(R.string.partner_info_discount_type_price), String.valueOf(discount.value)));
        }

        // Assign Expiration Date
        if (discount.end_date != null) {
            holder.expirationText.setText(context.getString(R.string.partner_info_discount_label_active) + Utility.getDateInTimezoneString(discount.end_date));
        } else {
            holder.expirationText.setText("");
        }

        holder.copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip label is fixed; only discount.code becomes the copied text.
                ClipData clip = ClipData.newPlainText("Copied Text", discount.code);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, context.getString(R.string.partner_info_discount_alert_copied), Toast.LENGTH_SHORT).show();
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id and position are captured when the row is bound, so the click acts on the
                // discount shown at bind time.
                deleteDiscount(discount.unique_id, position);
            }
        });

        Utility.changeBackgroundColor(getContext(), holder.buttonLayout);
        Utility.changeBackgroundColor(getContext(), holder.discountQty);

        // Both branches set all three icons, so a recycled row never keeps icons from the other
        // scheme.
        if(prefManager.getLayoutColorIcon()){
            holder.updateButton.setImageResource(R.drawable.ic_edit_discount_black);
            holder.copyButton.setImageResource(R.drawable.ic_copy_discount_black);
            holder.deleteButton.setImageResource(R.drawable.ic_delete_discount_black);
        }else{
            holder.updateButton.setImageResource(R.drawable.ic_edit_discount);
            holder.copyButton.setImageResource(R.drawable.ic_copy_discount);
            holder.deleteButton.setImageResource(R.drawable.ic_delete_discount);
        }

        return convertView;
    }

    private void deleteDiscount(final String unique_id, final int pos) {
        // The context is cast to Activity here and in the dialog builder, so the adapter must be
        // created with an Activity context or a ClassCastException follows.
        if (Utility.isOnline((Activity) context)) {
            if (prefManager.isLoggedIn()) {

                // The dialog only confirms; the request is sent only from the positive button, and
                // the null negative listener just dismisses it.
                AlertDialog dialog = new AlertDialog.Builder((Activity) context)
                        .setTitle(context.getString(R.string.discount_delete_confirmation_title))
                        .setMessage(context.getString(R.string.discount_delete_confirmation_message))
                        .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                deleteDiscountOnline(unique_id, pos);
                            }
                        })
                        .setNegativeButton(context.getString(R.string.cancel), null)
                        .create();
                dialog.setOnShowListener(Utility.getDefaultOnShowListener(getContext(), dialog));
                dialog.show();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void deleteDiscountOnline(final String unique_id, final int pos) {
        // The URL is the partner discount base plus "/" and the id, so id abc gives a path ending
        // in /abc.
        strReq = new StringRequest(Request.Method.DELETE, String.format("%s/%s", Utility.URL_APP_PARTNER_DISCOUNT, unique_id),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_DISCOUNT_DELETE, Utility.TAG_LOG_RESPONSE, response));
                        try {
                            JSONObject jObj = new JSONObject(response);
                            // A missing success key throws JSONException, which is only printed,
                            // so the user sees no message and the row stays.
                            boolean success = jObj.getBoolean(Utility.TAG_SUCCESS);
                            if (success) {
                                // Removal of the row is left to the fragment, which gets the
                                // position captured at bind time.
                                fragment.deleteAppDiscount(pos);
                            } else {
                                String errorMsg = jObj.getString(Utility.TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_DISCOUNT_DELETE, Utility.TAG_LOG_ERROR, errorMsg));
                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // JSON error
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged, and only when a response body exists; no toast
                // is shown.
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    String json = new String(response.data);
                    Log.i(TAG, json);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Each request asks for JSON, sends the stored token as a Bearer credential and
                // passes the user's language.
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }
        }

        ;

        AppController.getInstance().

                addToRequestQueue(strReq, TAG_UPDATE_DISCOUNT_DELETE);
    }


    @Override
    public int getCount() {
        // Reads the external list, since the superclass holds no items.
        return discounts.size();
    }
}
