/*
 * Parses order detail lines from JSON into flat objects holding title, pricing, quantity,
 * addresses, coordinates, distance and a category code. Only the FROM_DETAIL mode fills fields.
 * fromJsonDetail applies that mode to every element of an array and returns the lines in array
 * order.
 */
package com.milalia.gondesselaludihati.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderLine {

    /**
     * Category codes compared against the category field; 0 is also the value used when category
     * is absent.
     */
    public static final int CATEGORY_PRODUCT = 0;
    public static final int CATEGORY_SERVICE = 1;
    public static final int CATEGORY_COURRIER = 2;
    public static final int CATEGORY_PLACE = 3;
    public static final int CATEGORY_COURRIER_SERVICE = 5;


    private static final String TAG_TITLE = "title";
    private static final String TAG_IMAGE = "image";
    private static final String TAG_CURRENCY = "currency";
    private static final String TAG_PRICE = "price";
    private static final String TAG_QUANTITY = "quantity";
    private static final String TAG_ORIGIN_ADDRESS = "origin_address";
    private static final String TAG_DESTINATION_ADDRESS = "destination_address";
    private static final String TAG_DISTANCE_TEXT = "distance_text";
    private static final String TAG_DISTANCE = "distance";
    private static final String TAG_CATEGORY = "category";
    private static final String TAG_SERVICE_ID = "service_id";
    private static final String TAG_ORIGIN_LAT = "origin_lat";
    private static final String TAG_ORIGIN_LNG = "origin_lng";
    private static final String TAG_DESTINATION_LAT = "destination_lat";
    private static final String TAG_DESTINATION_LNG = "destination_lng";
    private static final String TAG_TEXT_QUANTITY = "text_quantity";
    private static final String TAG_DESTINATION_DIRECTIONS = "destination_directions";

    public String title;
    public String image;
    public String currency;
    public long price;
    public int quantity;
    public String origin_address;
    public String destination_address;
    public String distance_text;
    public int distance;
    public int category;
    public String service_id;
    public String text_quantity;
    public String destination_directions;

    public double origin_lat;
    public double origin_lng;
    public double destination_lat;
    public double destination_lng;

    /**
     * The only mode the constructor handles; any other value leaves every field at its default.
     */
    public static final int FROM_DETAIL =  0;

    public OrderLine(JSONObject data, int where) {

        if (where == FROM_DETAIL) {

            try {
                // These five keys are required. A missing or wrongly typed one throws
                // JSONException before any optional field is read, so addresses stay null, numbers
                // stay 0, and service_id stays null rather than "-1".
                this.title = data.getString(TAG_TITLE);
                this.image = data.getString(TAG_IMAGE);
                this.currency = data.getString(TAG_CURRENCY);
                // Read as an int and widened into the long field.
                this.price = data.getInt(TAG_PRICE);
                this.quantity = data.getInt(TAG_QUANTITY);
                // From here on, absent or JSON-null keys fall back to null for text and 0 for
                // numbers, so a line without coordinates sits at 0,0.
                this.origin_address = !data.isNull(TAG_ORIGIN_ADDRESS) ? data.getString(TAG_ORIGIN_ADDRESS) : null;
                this.destination_address = !data.isNull(TAG_DESTINATION_ADDRESS) ? data.getString(TAG_DESTINATION_ADDRESS) : null;
                this.distance_text = !data.isNull(TAG_DISTANCE_TEXT) ? data.getString(TAG_DISTANCE_TEXT) : null;
                this.distance = !data.isNull(TAG_DISTANCE) ? data.getInt(TAG_DISTANCE) : 0;
                this.origin_lat = !data.isNull(TAG_ORIGIN_LAT) ? data.getDouble(TAG_ORIGIN_LAT) : 0;
                this.origin_lng = !data.isNull(TAG_ORIGIN_LNG) ? data.getDouble(TAG_ORIGIN_LNG) : 0;
                this.destination_lat = !data.isNull(TAG_DESTINATION_LAT)? data.getDouble(TAG_DESTINATION_LAT) : 0;
                this.destination_lng = !data.isNull(TAG_DESTINATION_LNG)? data.getDouble(TAG_DESTINATION_LNG) : 0;
                // An absent category falls back to 0, the same value as CATEGORY_PRODUCT.
                this.category = !data.isNull(TAG_CATEGORY)? data.getInt(TAG_CATEGORY) : 0;
                // An absent service_id becomes the string "-1" instead of null, so a check for a
                // missing id must compare against "-1", not null.
                this.service_id = !data.isNull(TAG_SERVICE_ID)? data.getString(TAG_SERVICE_ID) : "-1";
                this.text_quantity = !data.isNull(TAG_TEXT_QUANTITY) ? data.getString(TAG_TEXT_QUANTITY) : null;
                this.destination_directions = !data.isNull(TAG_DESTINATION_DIRECTIONS) ? data.getString(TAG_DESTINATION_DIRECTIONS) : null;
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Non-object elements are printed and skipped; an empty array gives an empty list.
     */
    public static ArrayList<OrderLine> fromJsonDetail(JSONArray data) {

        ArrayList<OrderLine> clsList = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            try {
                clsList.add(new OrderLine(data.getJSONObject(i), FROM_DETAIL));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return clsList;
    }
}
