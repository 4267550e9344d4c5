/*
 * Holds one submitted form entry read from JSON: its id, the name from the nested "user" object,
 * and the raw "data" object of answers. Only FROM_VIEW is handled; any other flag leaves every
 * field null, and parse errors are printed and swallowed.
 */
package com.milalia.gondesselaludihati.model;

import org.json.JSONException;
import org.json.JSONObject;

public class FormReport {

    public static final int FROM_VIEW = 3;

    public String _id = null;
    public String name = null;
    public JSONObject jData = null;

    private static final String TAG_ID = "_id";
    private static final String TAG_USER = "user";
    private static final String TAG_NAME = "name";
    private static final String TAG_DATA = "data";

    public FormReport(JSONObject jObj, int from) {
        try {
            if (from == FROM_VIEW) {
                this._id = jObj.isNull(TAG_ID) ? null : jObj.getString(TAG_ID);
                // User
                if (!jObj.isNull(TAG_USER)) {
                    JSONObject jUser = jObj.getJSONObject(TAG_USER);
                    this.name = jUser.isNull(TAG_NAME) ? null : jUser.getString(TAG_NAME);
                }
                this.jData = jObj.isNull(TAG_DATA) ? null : jObj.getJSONObject(TAG_DATA);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
