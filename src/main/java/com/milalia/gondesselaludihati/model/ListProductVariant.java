/*
 * Builds product-variant entries from JSON, with two modes that differ only in whether unique_id
 * is read. Static factories map each element of a JSONArray to an entry in a new list, keeping
 * array order. Absent or JSON-null keys give null for text and 0 for price and quantity.
 */
package com.milalia.gondesselaludihati.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListProductVariant {

    public static final int FROM_MY_LIST_UPDATE = 0;
    public static final int FROM_ITEM_VIEW = 1;


    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_NAME = "name";
    private static final String TAG_PRICE = "price";
    private static final String TAG_QUANTITY = "quantity";

    public String unique_id;
    public String view_uid;
    public String name;
    /**
     * Never assigned from JSON in this class, so it starts at 0; quantity holds the value read
     * from the payload.
     */
    public int qty;
    public int price;
    public int quantity;

    /**
     * A value of the wrong type raises JSONException, which is printed and swallowed. Earlier
     * fields keep their values and the rest stay at defaults. An unknown mode leaves all fields
     * unset.
     */
    public ListProductVariant(JSONObject data, int where) {
        if (where == FROM_MY_LIST_UPDATE) {
            try {
                this.unique_id = !data.isNull(TAG_UNIQUE_ID) ? data.getString(TAG_UNIQUE_ID) : null;
                this.view_uid = !data.isNull(TAG_VIEW_UID) ? data.getString(TAG_VIEW_UID) : null;
                this.name = !data.isNull(TAG_NAME) ? data.getString(TAG_NAME) : null;
                this.price = !data.isNull(TAG_PRICE) ? data.getInt(TAG_PRICE) : 0;
                this.quantity = !data.isNull(TAG_QUANTITY) ? data.getInt(TAG_QUANTITY) : 0;
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        } else if(where == FROM_ITEM_VIEW) {
            // Same keys as the first branch except unique_id, which stays null here.
            try {
                this.view_uid = !data.isNull(TAG_VIEW_UID) ? data.getString(TAG_VIEW_UID) : null;
                this.name = !data.isNull(TAG_NAME) ? data.getString(TAG_NAME) : null;
                this.price = !data.isNull(TAG_PRICE) ? data.getInt(TAG_PRICE) : 0;
                this.quantity = !data.isNull(TAG_QUANTITY) ? data.getInt(TAG_QUANTITY) : 0;
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Elements that are not JSON objects are printed and skipped rather than failing the whole
     * list.
     */
    public static ArrayList<ListProductVariant> fromJsonMyListUpdate(JSONArray data) {
        ArrayList<ListProductVariant> clsList = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            try {
                clsList.add(new ListProductVariant(data.getJSONObject(i), FROM_MY_LIST_UPDATE));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return clsList;
    }

    /**
     * Identical to fromJsonMyListUpdate except that entries are built in the item-view mode, so
     * unique_id is null on every one.
     */
    public static ArrayList<ListProductVariant> fromJsonItemView(JSONArray data) {
        ArrayList<ListProductVariant> clsList = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            try {
                clsList.add(new ListProductVariant(data.getJSONObject(i), FROM_ITEM_VIEW));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return clsList;
    }
}
