package com.milalia.gondesselaludihati.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Discount read from JSON. The FROM code chooses which keys are read, and an unknown code leaves
 * every field at null or 0.
 */
public class Discount {

    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_CODE = "code";
    private static final String TAG_CATEGORY = "category";
    private static final String TAG_PAYMENT_TYPE = "payment_type";
    private static final String TAG_TYPE = "type";
    private static final String TAG_STYLE = "style";
    private static final String TAG_VALUE = "value";
    private static final String TAG_MIN_PRICE = "min_price";
    private static final String TAG_MAX_PRICE = "max_price";
    private static final String TAG_START_DATE = "start_date";
    private static final String TAG_END_DATE = "end_date";
    private static final String TAG_QUANTITY = "quantity";

    public static final int FROM_PARTNER_INFO_DISCOUNT = 0;
    public static final int FROM_DISCOUNT_VIEW = 1;

    public String unique_id;
    public String code;
    public int category;
    public int payment_type;
    public int type;
    public int style;
    public int value;
    public int min_price;
    public int max_price;
    public String start_date;
    public String end_date;
    public int quantity;

    public Discount(JSONObject jsonObject, int FROM) {
        // This branch never reads payment_type or start_date, so payment_type stays 0 and
        // start_date stays null. end_date is read last, so any earlier failure leaves it null.
        if(FROM == FROM_PARTNER_INFO_DISCOUNT) {
            try {
                this.unique_id = (jsonObject.isNull(TAG_UNIQUE_ID))? null: jsonObject.getString(TAG_UNIQUE_ID);
                this.code = (jsonObject.isNull(TAG_CODE))? null: jsonObject.getString(TAG_CODE);
                this.category = (jsonObject.isNull(TAG_CATEGORY))? 0: jsonObject.getInt(TAG_CATEGORY);
                this.type = (jsonObject.isNull(TAG_TYPE))? 0: jsonObject.getInt(TAG_TYPE);
                this.style = (jsonObject.isNull(TAG_STYLE))? 0: jsonObject.getInt(TAG_STYLE);
                this.value = (jsonObject.isNull(TAG_VALUE))? 0: jsonObject.getInt(TAG_VALUE);
                this.min_price = (jsonObject.isNull(TAG_MIN_PRICE))? 0: jsonObject.getInt(TAG_MIN_PRICE);
                this.max_price = (jsonObject.isNull(TAG_MAX_PRICE))? 0: jsonObject.getInt(TAG_MAX_PRICE);
                // quantity defaults to 10000 when absent or null. If an earlier read throws,
                // quantity keeps Java's 0 instead.
                this.quantity = (jsonObject.isNull(TAG_QUANTITY))? 10000: jsonObject.getInt(TAG_QUANTITY);
                this.end_date = (jsonObject.isNull(TAG_END_DATE))? null: jsonObject.getString(TAG_END_DATE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if(FROM == FROM_DISCOUNT_VIEW) {
            try {
                this.unique_id = (jsonObject.isNull(TAG_UNIQUE_ID))? null: jsonObject.getString(TAG_UNIQUE_ID);
                this.code = (jsonObject.isNull(TAG_CODE))? null: jsonObject.getString(TAG_CODE);
                this.category = (jsonObject.isNull(TAG_CATEGORY))? 0: jsonObject.getInt(TAG_CATEGORY);
                // An absent payment_type gives -1, unlike the partner-info branch, where it is
                // left at 0.
                this.payment_type = (jsonObject.isNull(TAG_PAYMENT_TYPE))? -1: jsonObject.getInt(TAG_PAYMENT_TYPE);
                this.type = (jsonObject.isNull(TAG_TYPE))? 0: jsonObject.getInt(TAG_TYPE);
                this.style = (jsonObject.isNull(TAG_STYLE))? 0: jsonObject.getInt(TAG_STYLE);
                this.value = (jsonObject.isNull(TAG_VALUE))? 0: jsonObject.getInt(TAG_VALUE);
                this.min_price = (jsonObject.isNull(TAG_MIN_PRICE))? 0: jsonObject.getInt(TAG_MIN_PRICE);
                this.max_price = (jsonObject.isNull(TAG_MAX_PRICE))? 0: jsonObject.getInt(TAG_MAX_PRICE);
                this.start_date = (jsonObject.isNull(TAG_START_DATE))? null: jsonObject.getString(TAG_START_DATE);
                this.end_date = (jsonObject.isNull(TAG_END_DATE))? null: jsonObject.getString(TAG_END_DATE);
                this.quantity = (jsonObject.isNull(TAG_QUANTITY))? 10000: jsonObject.getInt(TAG_QUANTITY);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An element that is not a JSON object is skipped and order is kept; an empty array gives an
     * empty list.
     */
    public static ArrayList<Discount> fromJsonPartnerInfoDiscount(JSONArray jsonObjects) {
        ArrayList<Discount> Discounts = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                Discounts.add(new Discount(jsonObjects.getJSONObject(i), FROM_PARTNER_INFO_DISCOUNT));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return Discounts;
    }
}
