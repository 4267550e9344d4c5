/*
 * Holds a call-to-action button read from JSON: a type code that picks one of the TYPE_ actions,
 * plus a label, a description and a value string. Both constructor branches read the same six
 * keys. fromJsonMyComponentCTAList maps a JSON array to a list of buttons through the list branch.
 */
package com.milalia.gondesselaludihati.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CTAButton {

    /**
     * Type codes stored in type; a missing or null type key parses to 0, which is TYPE_WA.
     */
    public static final int TYPE_WA          = 0;
    public static final int TYPE_LINE        = 1;
    public static final int TYPE_PHONE       = 2;
    public static final int TYPE_EMAIL       = 3;
    public static final int TYPE_FACEBOOK    = 4;
    public static final int TYPE_TWITTER     = 5;
    public static final int TYPE_INSTAGRAM   = 6;
    public static final int TYPE_LINK        = 7;
    public static final int TYPE_TOPUP        = 8;
    public static final int TYPE_WITHDRAW        = 9;
    public static final int TYPE_MESSAGE     = 10;
    public static final int TYPE_PRODUCT     = 11;
    public static final int TYPE_NEAR_ME     = 12;
    public static final int TYPE_CART        = 13;
    public static final int TYPE_ACCOUNT     = 14;
    public static final int TYPE_SEARCH      = 15;
    public static final int TYPE_REGISTER_DRIVER   = 16;
    public static final int TYPE_REGISTER_PARTNER  = 17;
    public static final int TYPE_FORM = 18;

    /**
     * Mode codes kept apart from the FROM_ codes below, even though the values 0 and 1 overlap.
     */
    public static final int CREATE           = 0;
    public static final int UPDATE           = 1;

    public static final int FROM_MY_COMPONENT_CTA_LIST = 0;
    public static final int FROM_UPDATE_MY_COMPONENT_CTA = 1;

    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_COMPONENT_UNIQUE_ID = "component_unique_id";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_DESCRIPTION = "description";
    private static final String TAG_VALUE = "value";
    private static final String TAG_TYPE = "type";
    private static final String TAG_LABEL = "label";

    public String unique_id;
    /**
     * Neither constructor branch reads component_unique_id, so it stays null unless set after
     * construction.
     */
    public String component_unique_id;
    public String view_uid;
    public String description;
    public String value;
    public int type;
    public String label;

    /**
     * Creates a button with null strings and type 0, which is TYPE_WA, for callers that set the
     * fields themselves.
     */
    public CTAButton(){
    }

    /**
     * Any from other than the two FROM_ codes leaves every string null and type 0. Within a
     * branch, a JSONException such as non-numeric text under type stops parsing at that key with a
     * printed trace, so label, which is read after type, stays null.
     */
    public CTAButton(JSONObject object, int from){
        if(from == FROM_MY_COMPONENT_CTA_LIST) {
            try {
                unique_id              = !object.isNull(TAG_UNIQUE_ID) ? object.getString(TAG_UNIQUE_ID) : null;
                view_uid               = !object.isNull(TAG_VIEW_UID) ? object.getString(TAG_VIEW_UID) : null;
                description            = !object.isNull(TAG_DESCRIPTION) ? object.getString(TAG_DESCRIPTION) : null;
                value                  = !object.isNull(TAG_VALUE) ? object.getString(TAG_VALUE) : null;
                type                   = !object.isNull(TAG_TYPE) ? object.getInt(TAG_TYPE) : 0;
                label                  = !object.isNull(TAG_LABEL) ? object.getString(TAG_LABEL) : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if(from == FROM_UPDATE_MY_COMPONENT_CTA) {
            try {
                unique_id              = !object.isNull(TAG_UNIQUE_ID) ? object.getString(TAG_UNIQUE_ID) : null;
                view_uid               = !object.isNull(TAG_VIEW_UID) ? object.getString(TAG_VIEW_UID) : null;
                description            = !object.isNull(TAG_DESCRIPTION) ? object.getString(TAG_DESCRIPTION) : null;
                value                  = !object.isNull(TAG_VALUE) ? object.getString(TAG_VALUE) : null;
                type                   = !object.isNull(TAG_TYPE) ? object.getInt(TAG_TYPE) : 0;
                label                  = !object.isNull(TAG_LABEL) ? object.getString(TAG_LABEL) : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An element that is not a JSON object is skipped, so the list may be shorter than the array.
     * An empty array yields an empty list, never null.
     */
    public static ArrayList<CTAButton> fromJsonMyComponentCTAList(JSONArray jsonObjects) {
        ArrayList<CTAButton> produks = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                produks.add(new CTAButton(jsonObjects.getJSONObject(i), FROM_MY_COMPONENT_CTA_LIST));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return produks;
    }
}
