/*
 * Turns JSON discussion entries into objects with public fields. The two static list builders walk
 * a JSONArray and pass each element to the constructor along with a source flag. The flag decides
 * which keys are read, and the account source also reads three list_* keys. Parse failures are
 * printed and swallowed, so callers get partial data rather than an exception.
 */
package com.milalia.gondesselaludihati.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Discussion {
    /**
     * Source flags passed to the constructor; they choose which JSON keys are read.
     */
    public static final int FROM_ITEM_DISCUSSION = 0;
    public static final int FROM_ACCOUNT_DISCUSSION = 1;
    public String view_uid = null;
    public String photo = null;
    public String name = null;
    public String comment = null;
    /**
     * Starts as TYPE_USER, the same fallback the constructor uses when "type" is absent or JSON
     * null.
     */
    public int type = TYPE_USER;
    public String creation_date = null;
    public String list_title = null;
    public String list_image = null;
    public String list_view_uid = null;
    public static final int TYPE_USER = 0;
    public static final int TYPE_APP = 1;
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_PHOTO = "photo";
    private static final String TAG_NAME = "name";
    private static final String TAG_COMMENT = "comment";
    private static final String TAG_TYPE = "type";
    private static final String TAG_CREATION_DATE = "creation_date";
    private static final String TAG_LIST_TITLE = "list_title";
    private static final String TAG_LIST_IMAGE = "list_image";
    private static final String TAG_LIST_VIEW_UID = "list_view_uid";

    /**
     * Builds one Discussion per array element, in array order. An element that is not a JSON
     * object is skipped after its stack trace prints, so the result can be shorter than the array.
     * An empty array gives an empty list.
     */
    public static ArrayList<Discussion> fromItemDiscussion(JSONArray jArray) {
        ArrayList<Discussion> data = new ArrayList<>();
        for(int i=0; i < jArray.length(); i++) {
            try {
                data.add(new Discussion(jArray.getJSONObject(i), FROM_ITEM_DISCUSSION));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Same walk as fromItemDiscussion but with the account flag, so list_title, list_image and
     * list_view_uid are filled as well.
     */
    public static ArrayList<Discussion> fromAccountDiscussion(JSONArray jArray) {
        ArrayList<Discussion> data = new ArrayList<>();
        for(int i=0; i < jArray.length(); i++) {
            try {
                data.add(new Discussion(jArray.getJSONObject(i), FROM_ACCOUNT_DISCUSSION));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * view_uid, photo and name use getString with no isNull check, so a missing key throws and
     * ends the try block, leaving that field and every later one at its default. comment, type and
     * creation_date fall back to null or TYPE_USER when absent. A from value other than the two
     * flags leaves every field at its default.
     */
    public Discussion(JSONObject jDiscussion, int from) {
        if (from == FROM_ITEM_DISCUSSION) {
            try {
                this.view_uid = jDiscussion.getString(TAG_VIEW_UID);
                this.photo = jDiscussion.getString(TAG_PHOTO);
                this.name = jDiscussion.getString(TAG_NAME);
                this.comment = jDiscussion.isNull(TAG_COMMENT) ? null : jDiscussion.getString(TAG_COMMENT);
                this.type = jDiscussion.isNull(TAG_TYPE) ? TYPE_USER : jDiscussion.getInt(TAG_TYPE);
                this.creation_date = jDiscussion.isNull(TAG_CREATION_DATE) ? null : jDiscussion.getString(TAG_CREATION_DATE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (from == FROM_ACCOUNT_DISCUSSION) {
            try {
                this.view_uid = jDiscussion.getString(TAG_VIEW_UID);
                this.photo = jDiscussion.getString(TAG_PHOTO);
                this.name = jDiscussion.getString(TAG_NAME);
                this.comment = jDiscussion.isNull(TAG_COMMENT) ? null : jDiscussion.getString(TAG_COMMENT);
                this.type = jDiscussion.isNull(TAG_TYPE) ? TYPE_USER : jDiscussion.getInt(TAG_TYPE);
                this.creation_date = jDiscussion.isNull(TAG_CREATION_DATE) ? null : jDiscussion.getString(TAG_CREATION_DATE);
                // Only the account source reads these three keys; for item discussions they stay
                // null.
                this.list_title = jDiscussion.isNull(TAG_LIST_TITLE) ? null : jDiscussion.getString(TAG_LIST_TITLE);
                this.list_image = jDiscussion.isNull(TAG_LIST_IMAGE) ? null : jDiscussion.getString(TAG_LIST_IMAGE);
                this.list_view_uid = jDiscussion.isNull(TAG_LIST_VIEW_UID) ? null : jDiscussion.getString(TAG_LIST_VIEW_UID);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
