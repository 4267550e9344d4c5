/*
 * Parses balance history entries from JSON, each with a date string, note, category, amount and
 * currency. The report variant also reads a username. Two static helpers turn a JSON array into a
 * list: one builds a new list, and the other appends to a list the caller supplies.
 */
package com.milalia.gondesselaludihati.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Balance {

    public static final int FROM_ACCOUNT_BALANCE = 1;
    public static final int FROM_MY_APP_BALANCE_REPORT = 2;

    private static final String TAG_CREATION_DATE = "creation_date";
    private static final String TAG_NOTE = "note";
    private static final String TAG_CATEGORY = "category";
    private static final String TAG_AMOUNT = "amount";
    private static final String TAG_CURRENCY = "currency";
    private static final String TAG_USERNAME = "username";

    public String creation_date;
    public String note;
    public int category;
    public long amount;
    public String currency;
    public String username;

    /**
     * A from value other than the two FROM_ constants leaves every field null or 0. Missing keys
     * give the same defaults field by field.
     */
    public Balance(JSONObject object, int from){
        if (from== Balance.FROM_ACCOUNT_BALANCE) {
            try {
                creation_date = !object.isNull(TAG_CREATION_DATE) ? object.getString(TAG_CREATION_DATE) : null;
                note = !object.isNull(TAG_NOTE) ? object.getString(TAG_NOTE) : null;
                category = !object.isNull(TAG_CATEGORY) ? object.getInt(TAG_CATEGORY) : 0;
                // getLong keeps whole amounts beyond int range.
                amount = !object.isNull(TAG_AMOUNT) ? object.getLong(TAG_AMOUNT) : 0;
                currency = !object.isNull(TAG_CURRENCY) ? object.getString(TAG_CURRENCY) : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (from == Balance.FROM_MY_APP_BALANCE_REPORT) {
            try {
                creation_date = !object.isNull(TAG_CREATION_DATE) ? object.getString(TAG_CREATION_DATE) : null;
                note = !object.isNull(TAG_NOTE) ? object.getString(TAG_NOTE) : null;
                category = !object.isNull(TAG_CATEGORY) ? object.getInt(TAG_CATEGORY) : 0;
                amount = !object.isNull(TAG_AMOUNT) ? object.getLong(TAG_AMOUNT) : 0;
                currency = !object.isNull(TAG_CURRENCY) ? object.getString(TAG_CURRENCY) : null;
                username = !object.isNull(TAG_USERNAME) ? object.getString(TAG_USERNAME) : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Elements that are not JSON objects are skipped with a printed trace, so the result can be
     * shorter than the array but is never null.
     */
    public static ArrayList<Balance> fromJsonAccountBalance(JSONArray jsonObjects) {
        ArrayList<Balance> produks = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                produks.add(new Balance(jsonObjects.getJSONObject(i), FROM_ACCOUNT_BALANCE));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return produks;
    }

    /**
     * Appends to the given list and returns that same list, so repeated calls with later arrays
     * add entries in order. With an empty array the list is returned untouched, even if it is
     * null; a null list with any element throws on add.
     */
    public static ArrayList<Balance> fromJsonMyAppBalanceReport(JSONArray jsonObjects, ArrayList<Balance> produks) {
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                produks.add(new Balance(jsonObjects.getJSONObject(i), FROM_MY_APP_BALANCE_REPORT));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return produks;
    }
}
