/*
 * Parses onboarding entries, each an image string and a seq number, from the objects of a
 * JSONArray; fromJson collects them in array order.
 */
package com.milalia.gondesselaludihati.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Onboard {

    private static final String TAG_IMAGE = "image";
    private static final String TAG_SEQ = "seq";

    public String image;
    public int seq;

    /**
     * Both keys are read without a null check. If image is missing, the JSONException also skips
     * seq, leaving null and 0, and the object is still built.
     */
    public Onboard(JSONObject data) {
        try {
            this.image = data.getString(TAG_IMAGE);
            this.seq = data.getInt(TAG_SEQ);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Non-object elements are printed and skipped; an empty array gives an empty list.
     */
    public static ArrayList<Onboard> fromJson(JSONArray data) {
        ArrayList<Onboard> clsList = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            try {
                clsList.add(new Onboard(data.getJSONObject(i)));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return clsList;
    }
}
