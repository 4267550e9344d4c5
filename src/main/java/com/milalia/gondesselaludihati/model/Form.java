/*
 * Parses forms from JSON in three shapes chosen by a source flag. For two of those shapes it hands
 * the "lines" array to FormLine's matching list builder. fromJsonMyAppForm maps a whole array
 * using the list shape. Errors are printed and swallowed, leaving fields at their defaults.
 */
package com.milalia.gondesselaludihati.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Form {

    public static final int FROM_MY_APP_FORM = 0;
    public static final int FROM_MY_APP_FORM_FORM = 1;
    public static final int FROM_FORM_VIEW = 2;

    public String unique_id = null;
    public String view_uid = null;
    public String name = null;
    /**
     * The no-argument constructor sets this to an empty list. The JSON constructor leaves it null
     * unless a "lines" array is present.
     */
    public ArrayList<FormLine> lines = null;

    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_NAME = "name";
    private static final String TAG_LINES = "lines";

    public Form() {
        this.lines = new ArrayList<>();
    }

    /**
     * One Form per array element, in order, read with FROM_MY_APP_FORM, so only unique_id,
     * view_uid and name are set and lines stays null. Elements that are not objects are skipped.
     */
    public static ArrayList<Form> fromJsonMyAppForm(JSONArray jArray) {
        ArrayList<Form> data = new ArrayList<>();
        for(int i=0; i < jArray.length(); i++) {
            try {
                data.add(new Form(jArray.getJSONObject(i), FROM_MY_APP_FORM));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Every key is optional through isNull. The form source reads unique_id but not view_uid; the
     * view source reads view_uid but not unique_id. An unknown flag leaves every field null.
     */
    public Form(JSONObject jObj, int from) {
        try {
            if (from == FROM_MY_APP_FORM) {
                this.unique_id = jObj.isNull(TAG_UNIQUE_ID) ? null : jObj.getString(TAG_UNIQUE_ID);
                this.view_uid = jObj.isNull(TAG_VIEW_UID) ? null : jObj.getString(TAG_VIEW_UID);
                this.name = jObj.isNull(TAG_NAME) ? null : jObj.getString(TAG_NAME);
            } else if (from == FROM_MY_APP_FORM_FORM) {
                this.unique_id = jObj.isNull(TAG_UNIQUE_ID) ? null : jObj.getString(TAG_UNIQUE_ID);
                this.name = jObj.isNull(TAG_NAME) ? null : jObj.getString(TAG_NAME);
                // Lines
                if (!jObj.isNull(TAG_LINES)) {
                    // FormLine's flag values differ from Form's (there FROM_MY_APP_FORM_FORM is
                    // 0), so the matching builder is called instead of passing this flag on.
                    this.lines = FormLine.fromJsonMyAppFormForm(jObj.getJSONArray(TAG_LINES));
                }
            } else if (from == FROM_FORM_VIEW) {
                this.view_uid = jObj.isNull(TAG_VIEW_UID) ? null : jObj.getString(TAG_VIEW_UID);
                this.name = jObj.isNull(TAG_NAME) ? null : jObj.getString(TAG_NAME);
                // Lines
                if (!jObj.isNull(TAG_LINES)) {
                    this.lines = FormLine.fromJsonFormView(jObj.getJSONArray(TAG_LINES));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
