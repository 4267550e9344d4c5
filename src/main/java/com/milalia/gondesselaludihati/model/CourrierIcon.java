/*
 * Parses courier icon entries from JSON and arranges them in a list indexed by courrier_type.
 * fromJsonCourrierIcon sizes the list from the vehicle_type string array resource, then puts each
 * parsed icon in the slot for its type.
 */
package com.milalia.gondesselaludihati.model;

import android.content.Context;

import com.milalia.gondesselaludihati.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourrierIcon {

    public static final String TAG_ICON = "icon";
    public static final String TAG_NAME = "name";
    public static final String TAG_OPERATOR = "operator";
    public static final String TAG_COURRIER_TYPE = "courrier_type";

    public static final int FROM_COURRIER_ICON_ALL = 0;

    public String icon;
    public String name;
    public String operator;
    public int courrier_type;

    /**
     * Only FROM_COURRIER_ICON_ALL reads anything; any other mode leaves all four fields null or 0.
     */
    public CourrierIcon(JSONObject jsonObject, int FROM) {
        if(FROM == FROM_COURRIER_ICON_ALL) {
            try {
                this.icon = (jsonObject.isNull(TAG_ICON))? null: jsonObject.getString(TAG_ICON);
                this.name = (jsonObject.isNull(TAG_NAME))? null: jsonObject.getString(TAG_NAME);
                this.operator = (jsonObject.isNull(TAG_OPERATOR))? null: jsonObject.getString(TAG_OPERATOR);
                // An absent type becomes 0, so such an icon lands in the first slot.
                this.courrier_type = (jsonObject.isNull(TAG_COURRIER_TYPE))? 0: jsonObject.getInt(TAG_COURRIER_TYPE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static ArrayList<CourrierIcon> fromJsonCourrierIcon(JSONArray jsonObjects, Context context) {
        ArrayList<CourrierIcon> Icons = new ArrayList<>();

        // one empty slot per vehicle type, filled by index of courrier_type
        String[] vehicleTypeList = context.getResources().getStringArray(R.array.vehicle_type);
        for (int i = 0; i < vehicleTypeList.length; i++) {
            // Slots start as null, and a type with no matching icon stays null, so callers must
            // expect null entries.
            CourrierIcon courrierIcon = null;
            Icons.add(courrierIcon);
        }

        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                CourrierIcon Icon = new CourrierIcon(jsonObjects.getJSONObject(i), FROM_COURRIER_ICON_ALL);
                // With 4 vehicle types, an icon of type 2 replaces slot 2, while one of type 6 is
                // appended after index 3 in arrival order. A later icon of the same in-range type
                // overwrites the earlier one.
                if (Icon.courrier_type < vehicleTypeList.length) {
                    Icons.set(Icon.courrier_type, Icon);
                }
                else{
                    Icons.add(Icon);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return Icons;
    }
}
