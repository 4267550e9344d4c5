/*
 * Parses courier price tiers from JSON. Each tier has a greater_than threshold and a price, and
 * one source also carries ids. Two list builders walk a JSONArray with a source flag, and elements
 * that fail to parse are printed and skipped.
 */
package com.milalia.gondesselaludihati.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListCourrierPrice {

    public static final int FROM_MY_LIST_UPDATE = 0;
    public static final int FROM_ITEM_VIEW = 1;

    public String unique_id = null;
    public String view_uid = null;
    /**
     * The threshold and the price both default to 0 when absent or JSON null.
     */
    public int greater_than = 0;
    public int price = 0;

    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_GREATER_THAN = "greater_than";
    private static final String TAG_PRICE = "price";

    /**
     * One tier per array element, read with FROM_MY_LIST_UPDATE, which also fills unique_id and
     * view_uid; elements that are not objects are skipped.
     */
    public static ArrayList<ListCourrierPrice> fromJsonMyListUpdate(JSONArray jArray) {
        ArrayList<ListCourrierPrice> data = new ArrayList<>();
        for(int i=0; i < jArray.length(); i++) {
            try {
                data.add(new ListCourrierPrice(jArray.getJSONObject(i), FROM_MY_LIST_UPDATE));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Same walk with FROM_ITEM_VIEW, which reads only the threshold and the price, so both ids
     * stay null.
     */
    public static ArrayList<ListCourrierPrice> fromJsonItemView(JSONArray jArray) {
        ArrayList<ListCourrierPrice> data = new ArrayList<>();
        for(int i=0; i < jArray.length(); i++) {
            try {
                data.add(new ListCourrierPrice(jArray.getJSONObject(i), FROM_ITEM_VIEW));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Every key is optional through isNull. A value that getInt cannot convert throws and ends the
     * try block, leaving later fields at their defaults. Any other flag leaves every field at its
     * default.
     */
    public ListCourrierPrice(JSONObject jObj, int from) {
        if (from == FROM_MY_LIST_UPDATE) {
            try {
                this.unique_id = jObj.isNull(TAG_UNIQUE_ID) ? null : jObj.getString(TAG_UNIQUE_ID);
                this.view_uid = jObj.isNull(TAG_VIEW_UID) ? null : jObj.getString(TAG_VIEW_UID);
                this.greater_than = jObj.isNull(TAG_GREATER_THAN) ? 0 : jObj.getInt(TAG_GREATER_THAN);
                this.price = jObj.isNull(TAG_PRICE) ? 0 : jObj.getInt(TAG_PRICE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (from == FROM_ITEM_VIEW) {
            try {
                this.greater_than = jObj.isNull(TAG_GREATER_THAN) ? 0 : jObj.getInt(TAG_GREATER_THAN);
                this.price = jObj.isNull(TAG_PRICE) ? 0 : jObj.getInt(TAG_PRICE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
