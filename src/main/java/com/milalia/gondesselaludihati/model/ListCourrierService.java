/*
 * Turns JSON objects into courier-service entries. The constructor reads a different set of keys
 * depending on which of two source modes the caller passes. The two static factories walk a
 * JSONArray, build one entry per element with a fixed mode, and return a new list in array order.
 * Missing or JSON-null keys fall back to null for text, 0 for price and required, and 1 for
 * max_qty.
 */
package com.milalia.gondesselaludihati.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListCourrierService {

    /**
     * Mode values compared in the constructor; any other value leaves every field at its Java
     * default.
     */
    public static final int FROM_MY_LIST_UPDATE = 0;
    public static final int FROM_ITEM_VIEW = 1;


    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_NAME = "name";
    private static final String TAG_PRICE = "price";
    private static final String TAG_REQUIRED = "required";
    private static final String TAG_MAX_QTY = "max_qty";
    private static final String TAG_VIEW_UID = "view_uid";

    public String unique_id;
    public String name;
    public int qty;
    public String view_uid;
    public int price;
    public int required;
    /**
     * Defaults to 1 rather than 0 when the key is absent or null.
     */
    public int max_qty;

    /**
     * If a present value cannot be read as the requested type, the JSONException is printed and
     * swallowed. Fields assigned before it keep their values, later ones stay at defaults, and the
     * partly filled object is still returned.
     */
    public ListCourrierService(JSONObject data, int where) {
        // This mode reads unique_id but never sets qty, so qty stays 0.
        if (where == FROM_MY_LIST_UPDATE) {
            try {
                this.unique_id = !data.isNull(TAG_UNIQUE_ID) ? data.getString(TAG_UNIQUE_ID) : null;
                this.view_uid = !data.isNull(TAG_VIEW_UID) ? data.getString(TAG_VIEW_UID) : null;
                this.name = !data.isNull(TAG_NAME) ? data.getString(TAG_NAME) : null;
                this.price = !data.isNull(TAG_PRICE) ? data.getInt(TAG_PRICE) : 0;
                this.required = !data.isNull(TAG_REQUIRED) ? data.getInt(TAG_REQUIRED) : 0;
                this.max_qty = !data.isNull(TAG_MAX_QTY) ? data.getInt(TAG_MAX_QTY) : 1;
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        } else if(where == FROM_ITEM_VIEW) {
            // This mode skips unique_id, which stays null, and derives a starting qty from
            // required.
            try {
                this.view_uid = !data.isNull(TAG_VIEW_UID) ? data.getString(TAG_VIEW_UID) : null;
                this.name = !data.isNull(TAG_NAME) ? data.getString(TAG_NAME) : null;
                this.price = !data.isNull(TAG_PRICE) ? data.getInt(TAG_PRICE) : 0;
                this.required = !data.isNull(TAG_REQUIRED) ? data.getInt(TAG_REQUIRED) : 0;
                this.max_qty = !data.isNull(TAG_MAX_QTY) ? data.getInt(TAG_MAX_QTY) : 1;
                // A required value of 1 gives qty 1; any other value, including 0 or 2, gives qty
                // 0.
                if(this.required == 1) this.qty = 1;
                else this.qty = 0;
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * An element that is not a JSON object is printed and skipped, so the result can be shorter
     * than the array; an empty array yields an empty list.
     */
    public static ArrayList<ListCourrierService> fromJsonMyListUpdate(JSONArray data) {
        ArrayList<ListCourrierService> clsList = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            try {
                clsList.add(new ListCourrierService(data.getJSONObject(i), FROM_MY_LIST_UPDATE));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return clsList;
    }

    /**
     * Same skipping rule as fromJsonMyListUpdate, but each entry also gets its starting qty from
     * required.
     */
    public static ArrayList<ListCourrierService> fromJsonItemView(JSONArray data) {
        ArrayList<ListCourrierService> clsList = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            try {
                clsList.add(new ListCourrierService(data.getJSONObject(i), FROM_ITEM_VIEW));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return clsList;
    }
}
