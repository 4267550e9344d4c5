/*
 * Turns slider entries from a JSON response into Slider objects, with the kind code choosing which
 * keys the constructor reads. The two static list builders walk a JSONArray and build one Slider
 * per element with a fixed kind, so a caller picks the parsing variant by picking the builder.
 */
package com.milalia.gondesselaludihati.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Slider {
    public static final int FROM_MY_APP_SLIDER_LIST = 0;
    public static final int FROM_UPDATE_MY_SLIDER = 1;
    public static final int FROM_APP_SLIDER_LIST = 2;
    public static final int CREATE = 0;
    public static final int UPDATE = 1;
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_COMPONENT_UNIQUE_ID = "component_unique_id";
    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    private static final String TAG_IMAGE = "image";
    /**
     * Which of these fields get filled depends on the kind; a field whose key is absent or JSON
     * null stays null.
     */
    public String view_uid, app_unique_id, unique_id, image, component_unique_id, component_view_uid;

    public Slider() {

    }

    /**
     * FROM_MY_APP_SLIDER_LIST and FROM_UPDATE_MY_SLIDER read the same four keys, while
     * FROM_APP_SLIDER_LIST reads component_view_uid instead of unique_id and component_unique_id;
     * any other kind leaves every field null.
     */
    public Slider(JSONObject jsonObject, int kind) {
        try {
            if (kind == FROM_MY_APP_SLIDER_LIST) {
                view_uid = !jsonObject.isNull(TAG_VIEW_UID) ? jsonObject.getString(TAG_VIEW_UID) : null;
                unique_id = !jsonObject.isNull(TAG_UNIQUE_ID) ? jsonObject.getString(TAG_UNIQUE_ID) : null;
                image = !jsonObject.isNull(TAG_IMAGE) ? jsonObject.getString(TAG_IMAGE) : null;
                component_unique_id = !jsonObject.isNull(TAG_COMPONENT_UNIQUE_ID) ? jsonObject.getString(TAG_COMPONENT_UNIQUE_ID) : null;
            } else if (kind == FROM_UPDATE_MY_SLIDER) {
                view_uid = !jsonObject.isNull(TAG_VIEW_UID) ? jsonObject.getString(TAG_VIEW_UID) : null;
                unique_id = !jsonObject.isNull(TAG_UNIQUE_ID) ? jsonObject.getString(TAG_UNIQUE_ID) : null;
                image = !jsonObject.isNull(TAG_IMAGE) ? jsonObject.getString(TAG_IMAGE) : null;
                component_unique_id = !jsonObject.isNull(TAG_COMPONENT_UNIQUE_ID) ? jsonObject.getString(TAG_COMPONENT_UNIQUE_ID) : null;
            } else if (kind == FROM_APP_SLIDER_LIST) {
                view_uid = !jsonObject.isNull(TAG_VIEW_UID) ? jsonObject.getString(TAG_VIEW_UID) : null;
                image = !jsonObject.isNull(TAG_IMAGE) ? jsonObject.getString(TAG_IMAGE) : null;
                component_view_uid = !jsonObject.isNull(TAG_COMPONENT_VIEW_UID) ? jsonObject.getString(TAG_COMPONENT_VIEW_UID) : null;
            }
        } catch (JSONException e) {
            // A JSONException stops parsing at the failing key, so fields read before it keep
            // their values and later ones stay null, yet the object is still created.
            e.printStackTrace();
        }
    }

    //MY APP SLIDER LIST: Get all slider from json objects response
    public static ArrayList<Slider> fromJsonMyAppSliderList(JSONArray jsonObjects) {
        // An empty array gives an empty list; an element that is not a JSON object makes
        // getJSONObject throw, and that element is skipped, so the list can be shorter than the
        // array.
        ArrayList<Slider> sliders = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                sliders.add(new Slider(jsonObjects.getJSONObject(i), FROM_MY_APP_SLIDER_LIST));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return sliders;
    }

    //APP SLIDER LIST: Get all slider from json objects response
    public static ArrayList<Slider> fromJsonAppSliderList(JSONArray jsonObjects) {
        // Same loop as the builder above, but each element is parsed with FROM_APP_SLIDER_LIST.
        ArrayList<Slider> sliders = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                sliders.add(new Slider(jsonObjects.getJSONObject(i), FROM_APP_SLIDER_LIST));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return sliders;
    }
}
