/*
 * Parses slide entries, each an image string and an int type, from the objects of a JSONArray into
 * a new list in array order.
 */
package com.milalia.gondesselaludihati.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Slide {

    private static final String TAG_IMAGE = "image";
    private static final String TAG_TYPE = "type";

    public String image;
    public int type;

    /**
     * Neither key is null-checked. A missing image skips the type read, leaving null and 0, and
     * the JSONException is only printed.
     */
    public Slide(JSONObject data) {
        try {
            this.image = data.getString(TAG_IMAGE);
            this.type = data.getInt(TAG_TYPE);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Non-object elements are printed and skipped; an empty array gives an empty list.
     */
    public static ArrayList<Slide> fromJson(JSONArray data) {
        ArrayList<Slide> clsList = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            try {
                clsList.add(new Slide(data.getJSONObject(i)));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return clsList;
    }
}
