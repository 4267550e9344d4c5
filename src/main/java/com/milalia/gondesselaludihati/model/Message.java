/*
 * Builds chat messages from JSON in two modes: a full conversation mode and a reduced mode used
 * for the last message nested inside an admin message header. The conversation factory prepends
 * each parsed message to a list the caller supplies, so the caller owns that list and it
 * accumulates across calls.
 */
package com.milalia.gondesselaludihati.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message {

    public static final int TYPE_USER = 0;
    public static final int TYPE_APP = 1;
    public static final int TYPE_LOGIN_USER = 2;

    public static final int MSG_MESSAGE = 0;
    public static final int MSG_IMAGE = 1;
    public static final int MSG_FILE = 2;

    public static final int ROLE_TO = 0;
    public static final int ROLE_FROM = 1;

    public static final int FROM_MESSAGE_CONVERSATION = 0;
    /**
     * Tied to MessageHeader's constant (1) so both classes agree on the admin mode value passed
     * between them.
     */
    public static final int FROM_MESSAGE_HEADER_ADMIN = MessageHeader.FROM_MESSAGE_HEADER_ADMIN;

    private static final String TAG_CONTENT = "content";
    private static final String TAG_TYPE = "type";
    private static final String TAG_CREATION_DATE = "creation_date";
    private static final String TAG_ROLE = "role";
    private static final String TAG_VIEW_UID = "view_uid";

    public String content;
    public int role;
    public int type;
    public String creation_date;
    public String view_uid;

    public Message(JSONObject data, int where) {
        if (where == FROM_MESSAGE_CONVERSATION) {
            try {
                this.content = !data.isNull(TAG_CONTENT) ? data.getString(TAG_CONTENT) : null;
                this.creation_date = !data.isNull(TAG_CREATION_DATE) ? data.getString(TAG_CREATION_DATE) : null;
                this.role = !data.isNull(TAG_ROLE) ? data.getInt(TAG_ROLE) : 0;
                this.type = !data.isNull(TAG_TYPE) ? data.getInt(TAG_TYPE) : 0;
                this.view_uid = !data.isNull(TAG_VIEW_UID) ? data.getString(TAG_VIEW_UID) : null;
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        } else if (where == FROM_MESSAGE_HEADER_ADMIN) {
            // Only content, creation_date and role are read here. Type stays 0, which equals
            // MSG_MESSAGE, and view_uid stays null.
            try {
                this.content = !data.isNull(TAG_CONTENT) ? data.getString(TAG_CONTENT) : null;
                this.creation_date = !data.isNull(TAG_CREATION_DATE) ? data.getString(TAG_CREATION_DATE) : null;
                this.role = !data.isNull(TAG_ROLE) ? data.getInt(TAG_ROLE) : 0;
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Each element is inserted at index 0, which reverses array order and places new messages
     * before existing ones. For example, with messages [x] and data [a, b, c], the result is [c,
     * b, a, x]. The same list object is returned, and non-object elements are skipped.
     */
    public static ArrayList<Message> fromJsonMessageConversation(JSONArray data, ArrayList<Message> messages) {
        for (int i = 0; i < data.length(); i++) {
            try {
                messages.add(0, new Message(data.getJSONObject(i), FROM_MESSAGE_CONVERSATION));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return messages;
    }
}
