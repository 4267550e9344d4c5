/*
 * Builds conversation header rows from JSON in a user mode and an admin mode. The user mode reads
 * flat to/from fields and, for app senders, a nested App object. The admin mode reads view-uid
 * keys for the ids and takes the last content, date and role from a nested message that Message
 * parses in its admin mode. Both factories append to a list the caller passes in and return that
 * same list, so repeated calls accumulate rows.
 */
package com.milalia.gondesselaludihati.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageHeader {

    public static final int TYPE_USER = 0;
    public static final int TYPE_APP = 1;
    public static final int TYPE_LOGIN_USER = 2;

    public static final int ROLE_TO = 0;
    public static final int ROLE_FROM = 1;

    /**
     * Message.FROM_MESSAGE_HEADER_ADMIN is defined as this value, so changing it also changes the
     * mode Message uses for the nested message.
     */
    public static final int FROM_MESSAGE_HEADER_ADMIN = 1;
    public static final int FROM_MESSAGE_HEADER = 0;

    private static final String TAG_TO_ID = "to_id";
    private static final String TAG_TO_TYPE = "to_type";
    private static final String TAG_TO_NAME = "to_name";
    private static final String TAG_TO_IMAGE = "to_image";
    private static final String TAG_FROM_ID = "from_id";
    private static final String TAG_FROM_TYPE = "from_type";
    private static final String TAG_FROM_NAME = "from_name";
    private static final String TAG_FROM_IMAGE = "from_image";
    private static final String TAG_LAST_DATE = "last_date";
    private static final String TAG_APP = "app";
    private static final String TAG_LAST_CONTENT = "last_content";
    private static final String TAG_UNREAD = "unread";
    private static final String TAG_ROLE = "role";
    private static final String TAG_IS_ADMIN = "is_admin";
    private static final String TAG_MESSAGE = "message";
    private static final String TAG_LAST_UPDATE_DATE = "last_update_date";
    private static final String TAG_FROM_VIEW_UID = "from_view_uid";
    private static final String TAG_TO_VIEW_UID = "to_view_uid";

    public String to_id;
    public int to_type;
    public String to_name;
    public String to_image;
    public String from_id;
    public int from_type;
    public String from_name;
    public String from_image;
    public String last_date;
    /**
     * Set only in the user mode, and only when from_type equals TYPE_APP and an app key is
     * present; otherwise null.
     */
    public App app;
    public String last_content;
    public int unread;
    public int role;
    public int is_admin;

    /**
     * Missing or JSON-null keys give null for text and 0 for numbers. A JSONException is printed
     * and swallowed, leaving fields after the failing read at defaults. Any other mode value
     * leaves all fields unset.
     */
    public MessageHeader(JSONObject data, int where) {
        if (where == FROM_MESSAGE_HEADER) {
            try {
                this.to_id = !data.isNull(TAG_TO_ID) ? data.getString(TAG_TO_ID) : null;
                this.to_type = !data.isNull(TAG_TO_TYPE) ? data.getInt(TAG_TO_TYPE) : 0;
                this.to_name = !data.isNull(TAG_TO_NAME) ? data.getString(TAG_TO_NAME) : null;
                this.to_image = !data.isNull(TAG_TO_IMAGE) ? data.getString(TAG_TO_IMAGE) : null;
                this.last_date = !data.isNull(TAG_LAST_DATE) ? data.getString(TAG_LAST_DATE) : null;
                this.last_content = !data.isNull(TAG_LAST_CONTENT) ? data.getString(TAG_LAST_CONTENT) : null;
                this.from_id = !data.isNull(TAG_FROM_ID) ? data.getString(TAG_FROM_ID) : null;
                this.from_type = !data.isNull(TAG_FROM_TYPE) ? data.getInt(TAG_FROM_TYPE) : 0;
                this.from_name = !data.isNull(TAG_FROM_NAME) ? data.getString(TAG_FROM_NAME) : null;
                this.from_image = !data.isNull(TAG_FROM_IMAGE) ? data.getString(TAG_FROM_IMAGE) : null;
                this.unread = !data.isNull(TAG_UNREAD) ? data.getInt(TAG_UNREAD) : 0;
                this.role = !data.isNull(TAG_ROLE) ? data.getInt(TAG_ROLE) : 0;
                this.is_admin = !data.isNull(TAG_IS_ADMIN) ? data.getInt(TAG_IS_ADMIN) : 0;

                // Checked after from_type is read, so a sender whose type is not TYPE_APP never
                // gets an App even if the payload contains one.
                if (this.from_type == TYPE_APP) {
                    if(!data.isNull(TAG_APP)) this.app = new App(data.getJSONObject(TAG_APP), 17);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        } else if (where == FROM_MESSAGE_HEADER_ADMIN) {
            try {
                // In this mode the id fields hold the to_view_uid and from_view_uid values rather
                // than to_id and from_id.
                this.to_id = !data.isNull(TAG_TO_VIEW_UID) ? data.getString(TAG_TO_VIEW_UID) : null;
                this.to_type = !data.isNull(TAG_TO_TYPE) ? data.getInt(TAG_TO_TYPE) : 0;
                this.to_name = !data.isNull(TAG_TO_NAME) ? data.getString(TAG_TO_NAME) : null;
                this.to_image = !data.isNull(TAG_TO_IMAGE) ? data.getString(TAG_TO_IMAGE) : null;
                this.from_id = !data.isNull(TAG_FROM_VIEW_UID) ? data.getString(TAG_FROM_VIEW_UID) : null;
                this.from_type = !data.isNull(TAG_FROM_TYPE) ? data.getInt(TAG_FROM_TYPE) : 0;
                this.from_name = !data.isNull(TAG_FROM_NAME) ? data.getString(TAG_FROM_NAME) : null;
                this.from_image = !data.isNull(TAG_FROM_IMAGE) ? data.getString(TAG_FROM_IMAGE) : null;
                this.unread = !data.isNull(TAG_UNREAD) ? data.getInt(TAG_UNREAD) : 0;
                // getJSONObject throws when message is absent or not an object. The catch then
                // leaves last_content, last_date, role and is_admin at their defaults, even if
                // is_admin is in the payload.
                Message lastMessage = new Message(data.getJSONObject(TAG_MESSAGE), Message.FROM_MESSAGE_HEADER_ADMIN);
                // Copied from the nested message, which itself falls back to null content and
                // date, and role 0, for missing keys.
                this.last_content = lastMessage.content;
                this.last_date = lastMessage.creation_date;
                this.role = lastMessage.role;
                this.is_admin = !data.isNull(TAG_IS_ADMIN) ? data.getInt(TAG_IS_ADMIN) : 0;
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Appends user-mode headers after whatever clsList already holds; non-object elements are
     * printed and skipped.
     */
    public static ArrayList<MessageHeader> fromJsonMessageHeader(ArrayList<MessageHeader> clsList, JSONArray data) {
        for (int i = 0; i < data.length(); i++) {
            try {
                clsList.add(new MessageHeader(data.getJSONObject(i), FROM_MESSAGE_HEADER));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return clsList;
    }

    /**
     * Same appending behaviour as fromJsonMessageHeader, using the admin mode.
     */
    public static ArrayList<MessageHeader> fromJsonMessageHeaderAdmin(ArrayList<MessageHeader> clsList, JSONArray data) {
        for (int i = 0; i < data.length(); i++) {
            try {
                clsList.add(new MessageHeader(data.getJSONObject(i), FROM_MESSAGE_HEADER_ADMIN));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return clsList;
    }
}
