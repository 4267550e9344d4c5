/*
 * Parses a shipping address from a JSON object into public fields, with the from code choosing
 * which keys are read. Both branches read the name, address and phone plus the region ids and
 * names. The account-setting branch also reads bank account details and a subscribe flag.
 */
package com.milalia.gondesselaludihati.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Address {
    public static final int FROM_UPDATE_ADDRESS = 0;
    public static final int FROM_ACCOUNT_SETTING_SHIPMENT = 1;

    /**
     * The name field is read from the full_name key, not from name.
     */
    private static final String TAG_NAME = "full_name";
    private static final String TAG_ADDRESS = "address";
    private static final String TAG_PHONE_NUMBER = "phone_number";
    private static final String TAG_PROVINCE = "province";
    private static final String TAG_CITY = "city";
    private static final String TAG_DISTRICT = "district";
    private static final String TAG_PROVINCE_NAME = "province_name";
    private static final String TAG_CITY_NAME = "city_name";
    private static final String TAG_DISTRICT_NAME = "district_name";
    private static final String TAG_BANK_ACCOUNT_NAME = "bank_account_name";
    private static final String TAG_BANK_ACCOUNT_NUMBER = "bank_account_number";
    private static final String TAG_SUBSCRIBE = "subscribe";

    public String name;
    public String address;
    public String phone_number;
    /**
     * Region ids start at -1, but both parsing branches overwrite them with 0 when the key is
     * missing or null. So -1 survives only when from matches neither branch, or when a
     * JSONException stops parsing before that field.
     */
    public int province = -1;
    public int city = -1;
    public int district = -1;
    public String province_name;
    public String city_name;
    public String district_name;
    private static final String TAG_CURRENCY = "currency";
    public String bank_account_name;
    public String bank_account_number;
    public int subscribe;

    /**
     * Each branch has its own try. A key of the wrong type, such as text where getInt expects a
     * number, ends that branch early with a printed trace. Earlier fields keep their parsed values
     * and later ones keep their initial ones.
     */
    public Address(JSONObject object, int from){
        if (from == FROM_UPDATE_ADDRESS) {
            try {
                name = !object.isNull(TAG_NAME) ? object.getString(TAG_NAME) : null;
                address = !object.isNull(TAG_ADDRESS) ? object.getString(TAG_ADDRESS) : null;
                phone_number = !object.isNull(TAG_PHONE_NUMBER) ? object.getString(TAG_PHONE_NUMBER) : null;
                province = !object.isNull(TAG_PROVINCE) ? object.getInt(TAG_PROVINCE) : 0;
                city = !object.isNull(TAG_CITY) ? object.getInt(TAG_CITY) : 0;
                district = !object.isNull(TAG_DISTRICT) ? object.getInt(TAG_DISTRICT) : 0;
                province_name = !object.isNull(TAG_PROVINCE_NAME) ? object.getString(TAG_PROVINCE_NAME) : null;
                city_name = !object.isNull(TAG_CITY_NAME) ? object.getString(TAG_CITY_NAME) : null;
                district_name = !object.isNull(TAG_DISTRICT_NAME) ? object.getString(TAG_DISTRICT_NAME) : null;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (from == FROM_ACCOUNT_SETTING_SHIPMENT) {
            try {
                name = !object.isNull(TAG_NAME) ? object.getString(TAG_NAME) : null;
                address = !object.isNull(TAG_ADDRESS) ? object.getString(TAG_ADDRESS) : null;
                phone_number = !object.isNull(TAG_PHONE_NUMBER) ? object.getString(TAG_PHONE_NUMBER) : null;
                province = !object.isNull(TAG_PROVINCE) ? object.getInt(TAG_PROVINCE) : 0;
                city = !object.isNull(TAG_CITY) ? object.getInt(TAG_CITY) : 0;
                district = !object.isNull(TAG_DISTRICT) ? object.getInt(TAG_DISTRICT) : 0;
                province_name = !object.isNull(TAG_PROVINCE_NAME) ? object.getString(TAG_PROVINCE_NAME) : null;
                city_name = !object.isNull(TAG_CITY_NAME) ? object.getString(TAG_CITY_NAME) : null;
                district_name = !object.isNull(TAG_DISTRICT_NAME) ? object.getString(TAG_DISTRICT_NAME) : null;
                bank_account_name = !object.isNull(TAG_BANK_ACCOUNT_NAME) ? object.getString(TAG_BANK_ACCOUNT_NAME) : null;
                bank_account_number = !object.isNull(TAG_BANK_ACCOUNT_NUMBER) ? object.getString(TAG_BANK_ACCOUNT_NUMBER) : null;
                // Unlike every other number here, a missing subscribe defaults to 1 rather than 0.
                subscribe = !object.isNull(TAG_SUBSCRIBE) ? object.getInt(TAG_SUBSCRIBE) : 1;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
