/*
 * Parses point-exchange entries, each pairing a points value with a reward value and a unique_id,
 * from a JSONArray into a new list in array order.
 */
package com.milalia.gondesselaludihati.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Point {

    public static final int FROM_EXCHANGE_REWARD = 0;

    private static final String TAG_POINTS = "points";
    private static final String TAG_REWARD = "reward";
    private static final String TAG_UNIQUE_ID = "unique_id";

    public int points;
    public int reward;
    public String unique_id;

    /**
     * Only FROM_EXCHANGE_REWARD fills fields. Absent or JSON-null keys give 0 for numbers and null
     * for unique_id. A wrongly typed value is printed and leaves later fields at defaults.
     */
    public Point(JSONObject data, int where) {
        if (where == FROM_EXCHANGE_REWARD) {
            try {
                this.points = !data.isNull(TAG_POINTS) ? data.getInt(TAG_POINTS) : 0;
                this.reward = !data.isNull(TAG_REWARD) ? data.getInt(TAG_REWARD) : 0;
                this.unique_id = !data.isNull(TAG_UNIQUE_ID) ? data.getString(TAG_UNIQUE_ID) : null;
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Non-object elements are printed and skipped, so the list can be shorter than the array.
     */
    public static ArrayList<Point> fromJsonPoint(JSONArray data) {
        ArrayList<Point> pointList = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            try {
                pointList.add(new Point(data.getJSONObject(i), FROM_EXCHANGE_REWARD));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return pointList;
    }
}
