/*
 * Holds one cart's delivery address, supplier details and item list, filled from a JSON object by
 * one of three parse modes picked with a FROM constant. The two-argument constructor reads a
 * different subset of keys for each mode and hands the items array to the matching Item factory.
 * fromJsonCartHeader turns an array into header-mode carts. updateAddress later overwrites only
 * the address fields. JSON errors are printed and swallowed, so a caller can receive a partly
 * filled object.
 */
package com.milalia.gondesselaludihati.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cart {
    /**
     * JSON keys shared by the constructor and updateAddress; note that the name field is read from
     * the full_name key.
     */
    private static final String TAG_NAME = "full_name";
    private static final String TAG_ADDRESS = "address";
    private static final String TAG_PHONE_NUMBER = "phone_number";
    private static final String TAG_PROVINCE_NAME = "province_name";
    private static final String TAG_CITY_NAME = "city_name";
    private static final String TAG_DISTRICT_NAME = "district_name";
    private static final String TAG_PROVINCE = "province";
    private static final String TAG_CITY = "city";
    private static final String TAG_DISTRICT = "district";
    private static final String TAG_ITEMS = "items";
    private static final String TAG_CURRENCY = "currency";
    private static final String TAG_USE_EXPEDITION = "use_expedition";
    private static final String TAG_USE_DROPSHIP = "use_dropship";
    private static final String TAG_SUPPLIER_VIEW_UID = "supplier_view_uid";
    private static final String TAG_NOTE = "note";
    private static final String TAG_SUPPLIER_NAME = "supplier_name";
    private static final String TAG_SUPPLIER_ICON = "supplier_icon";
    private static final String TAG_DISCOUNT_FLAG = "discount_flag";
    private static final String TAG_TOTAL_ITEM = "total_item";
    private static final String TAG_TOTAL_PRICE = "total_price";
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
    private static final String TAG_PARTNER_VIEW_UID = "partner_view_uid";
    private static final String TAG_APP_VIEW_UID = "app_view_uid";

    /**
     * Values for the constructor's FROM argument; any other value matches no branch and leaves
     * every field null or 0.
     */
    public static final int FROM_CART_VIEW = 0;
    public static final int FROM_CART_HEADER = 1;
    public static final int FROM_CART_VIEW_APP = 2;

    public String name;
    public String address;
    public String phone_number;
    public String province_name;
    public String city_name;
    public String district_name;
    public int province;
    public int city;
    public int district;
    public ArrayList<Item> Items;
    public String currency;
    public int use_expedition;
    public int use_dropship;
    public String supplier_view_uid;
    /**
     * The payment fields are never assigned in this class; they stay null or 0 unless other code
     * sets them.
     */
    public int payment_type_id;
    public String payment_type_title;
    public int payment_type_type;
    public String note;
    public String supplier_name;
    public String supplier_icon;
    public int discount_flag;
    public int total_item;
    public long total_price;
    public String parent_view_uid;
    public String partner_view_uid;
    /**
     * Like weight, origin, origin_name and expeditionType below, these are not filled by any
     * parsing here.
     */
    public String expedition;
    public String expedition_type;

    public int weight;
    public int origin;
    public String origin_name;
    public Expedition expeditionType;

    /**
     * Leaves every field null or 0; since all fields are public they can be assigned afterwards.
     */
    public Cart(){

    }

    /**
     * Each guarded read uses isNull, which is true for an absent key or a JSON null, so such a key
     * yields null for strings and 0 for ints instead of an exception.
     */
    public Cart(JSONObject jsonObject, int FROM) {
        if(FROM == FROM_CART_VIEW) {
            try {
                this.name = (jsonObject.isNull(TAG_NAME)) ? null : jsonObject.getString(TAG_NAME);
                this.address = (jsonObject.isNull(TAG_ADDRESS)) ? null : jsonObject.getString(TAG_ADDRESS);
                this.phone_number = (jsonObject.isNull(TAG_PHONE_NUMBER)) ? null : jsonObject.getString(TAG_PHONE_NUMBER);
                this.province_name = (jsonObject.isNull(TAG_PROVINCE_NAME)) ? null : jsonObject.getString(TAG_PROVINCE_NAME);
                this.city_name = (jsonObject.isNull(TAG_CITY_NAME)) ? null : jsonObject.getString(TAG_CITY_NAME);
                this.district_name = (jsonObject.isNull(TAG_DISTRICT_NAME)) ? null : jsonObject.getString(TAG_DISTRICT_NAME);
                this.province = (jsonObject.isNull(TAG_PROVINCE)) ? 0 : jsonObject.getInt(TAG_PROVINCE);
                this.city = (jsonObject.isNull(TAG_CITY)) ? 0 : jsonObject.getInt(TAG_CITY);
                this.district = (jsonObject.isNull(TAG_DISTRICT)) ? 0 : jsonObject.getInt(TAG_DISTRICT);

                // items has no isNull guard: if it is absent, getJSONArray throws, Items stays
                // null and currency, use_expedition, use_dropship, supplier_view_uid,
                // discount_flag and note are never read because control jumps to the catch.
                this.Items = Item.fromJsonCartView(jsonObject.getJSONArray(TAG_ITEMS));
                this.currency = (jsonObject.isNull(TAG_CURRENCY)) ? null : jsonObject.getString(TAG_CURRENCY);
                this.use_expedition = (jsonObject.isNull(TAG_USE_EXPEDITION)) ? 0 : jsonObject.getInt(TAG_USE_EXPEDITION);
                this.use_dropship = (jsonObject.isNull(TAG_USE_DROPSHIP)) ? 0 : jsonObject.getInt(TAG_USE_DROPSHIP);
                this.supplier_view_uid = (jsonObject.isNull(TAG_SUPPLIER_VIEW_UID)) ? null : jsonObject.getString(TAG_SUPPLIER_VIEW_UID);
                this.discount_flag = (jsonObject.isNull(TAG_DISCOUNT_FLAG)) ? 0 : jsonObject.getInt(TAG_DISCOUNT_FLAG);

                this.note = (jsonObject.isNull(TAG_NOTE)) ? null : jsonObject.getString(TAG_NOTE);

            } catch (JSONException e) {
                // The exception is only printed, so the constructor still returns an object
                // holding whatever was read before the failure.
                e.printStackTrace();
            }
        }
        else if(FROM == FROM_CART_HEADER){
            try {
                this.supplier_name = (jsonObject.isNull(TAG_SUPPLIER_NAME)) ? null : jsonObject.getString(TAG_SUPPLIER_NAME);

                this.province_name = (jsonObject.isNull(TAG_PROVINCE_NAME)) ? null : jsonObject.getString(TAG_PROVINCE_NAME);
                this.city_name = (jsonObject.isNull(TAG_CITY_NAME)) ? null : jsonObject.getString(TAG_CITY_NAME);
                this.district_name = (jsonObject.isNull(TAG_DISTRICT_NAME)) ? null : jsonObject.getString(TAG_DISTRICT_NAME);

                this.province = (jsonObject.isNull(TAG_PROVINCE)) ? 0 : jsonObject.getInt(TAG_PROVINCE);
                this.city = (jsonObject.isNull(TAG_CITY)) ? 0 : jsonObject.getInt(TAG_CITY);
                this.district = (jsonObject.isNull(TAG_DISTRICT)) ? 0 : jsonObject.getInt(TAG_DISTRICT);

                this.supplier_icon = (jsonObject.isNull(TAG_SUPPLIER_ICON)) ? null : jsonObject.getString(TAG_SUPPLIER_ICON);
                this.supplier_view_uid = (jsonObject.isNull(TAG_SUPPLIER_VIEW_UID)) ? null : jsonObject.getString(TAG_SUPPLIER_VIEW_UID);

                // Same unguarded items read as the view mode; a missing array leaves
                // parent_view_uid and partner_view_uid unset as well.
                this.Items = Item.fromJsonCartHeader(jsonObject.getJSONArray(TAG_ITEMS));
                this.parent_view_uid = (jsonObject.isNull(TAG_PARENT_VIEW_UID)) ? null : jsonObject.getString(TAG_PARENT_VIEW_UID);
                this.partner_view_uid = (jsonObject.isNull(TAG_PARTNER_VIEW_UID)) ? null : jsonObject.getString(TAG_PARTNER_VIEW_UID);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if(FROM == FROM_CART_VIEW_APP){
            try {
                this.discount_flag = (jsonObject.isNull(TAG_DISCOUNT_FLAG)) ? 0 : jsonObject.getInt(TAG_DISCOUNT_FLAG);

                this.total_item = (jsonObject.isNull(TAG_TOTAL_ITEM)) ? 0 : jsonObject.getInt(TAG_TOTAL_ITEM);
                // Read as a long, so totals above the int range are kept; an absent total gives 0.
                this.total_price = (jsonObject.isNull(TAG_TOTAL_PRICE)) ? 0 : jsonObject.getLong(TAG_TOTAL_PRICE);

                this.partner_view_uid = (jsonObject.isNull(TAG_PARTNER_VIEW_UID)) ? null : jsonObject.getString(TAG_PARTNER_VIEW_UID);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds header-mode carts in array order. A non-object element makes getJSONObject throw and
     * is skipped, so an array of three whose second element is a string gives a list of two.
     */
    public static ArrayList<Cart> fromJsonCartHeader(JSONArray jsonObjects){
        ArrayList<Cart> Carts = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                Carts.add(new Cart(jsonObjects.getJSONObject(i), FROM_CART_HEADER));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return Carts;
    }

    /**
     * Replaces the nine address fields. An absent key clears the previous value to null or 0
     * rather than keeping it.
     */
    public void updateAddress(JSONObject jsonObject){
        try {
            this.name = (jsonObject.isNull(TAG_NAME)) ? null : jsonObject.getString(TAG_NAME);
            this.address = (jsonObject.isNull(TAG_ADDRESS)) ? null : jsonObject.getString(TAG_ADDRESS);
            this.phone_number = (jsonObject.isNull(TAG_PHONE_NUMBER)) ? null : jsonObject.getString(TAG_PHONE_NUMBER);

            this.province_name = (jsonObject.isNull(TAG_PROVINCE_NAME)) ? null : jsonObject.getString(TAG_PROVINCE_NAME);
            this.city_name = (jsonObject.isNull(TAG_CITY_NAME)) ? null : jsonObject.getString(TAG_CITY_NAME);
            this.district_name = (jsonObject.isNull(TAG_DISTRICT_NAME)) ? null : jsonObject.getString(TAG_DISTRICT_NAME);

            this.province = (jsonObject.isNull(TAG_PROVINCE)) ? 0 : jsonObject.getInt(TAG_PROVINCE);
            this.city = (jsonObject.isNull(TAG_CITY)) ? 0 : jsonObject.getInt(TAG_CITY);
            this.district = (jsonObject.isNull(TAG_DISTRICT)) ? 0 : jsonObject.getInt(TAG_DISTRICT);

        } catch (JSONException e) {
            // A failure partway through leaves the fields already read updated and the rest
            // holding their old values.
            e.printStackTrace();
        }
    }
}
