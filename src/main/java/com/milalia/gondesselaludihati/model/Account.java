/*
 * Turns JSON objects from the server into Account records whose fields are all public and filled
 * by one constructor. The int passed as from selects which branch of that constructor runs, and
 * each branch reads a different subset of keys. The same class therefore serves profile, driver,
 * partner, balance and referral screens, with most fields left at their defaults in any one case.
 * Keys that are absent or JSON null become null for strings and 0 for numbers. The static
 * fromJsonListReferral walks an array and builds one Account per element through the referral
 * branch.
 */
package com.milalia.gondesselaludihati.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Account {
    public static int ADMIN_CS = 1;
    public static int ADMIN_SPV = 2;

    /**
     * Values for driver_status; because a missing driver_status key parses to 0, an account with
     * no driver data reads as DRIVER_NOT.
     */
    public static final int DRIVER_NOT = 0;
    public static final int DRIVER_REGISTER = 1;
    public static final int DRIVER_ACCEPTED = 2;

    /**
     * Values for partner_status; a missing partner_status key parses to 0, which equals
     * PARTNER_NOT.
     */
    public static final int PARTNER_NOT = 0;
    public static final int PARTNER_REGISTER = 1;
    public static final int PARTNER_ACCEPTED = 2;

    /**
     * Codes for the constructor's from argument. The constructor compares against the literal
     * numbers, so each branch matches the constant of the same value: FROM_ACCOUNT_PROFILE_BALANCE
     * is 8 and selects the from == 8 branch. A value with no branch, such as 3, leaves every field
     * at its default.
     */
    public static final int FROM_ACCOUNT_PROFILE = 0;
    public static final int FROM_ACCOUNT_PROFILE_VIEW = 1;
    public static final int FROM_ACCOUNT_DRIVER_VIEW = 2;
    public static final int FROM_ORDER_SELL_DRIVER      = 4;
    public static final int FROM_ORDER_DRIVER = 5;
    public static final int FROM_ACCOUNT_PARTNER_VIEW = 6;
    public static final int FROM_ITEM_COURRIER_DRIVER = 7;
    public static final int FROM_ACCOUNT_PROFILE_BALANCE = 8;
    public static final int FROM_LIST_REFERRAL = 10;

    /**
     * Flag values for verified_email, verified_phone and the need_verified fields; since missing
     * keys parse to 0, an absent flag never equals 1.
     */
    public static final int EMAIL_VERIFIED = 1;
    public static final int PHONE_VERIFIED = 1;

    public static final int NEED_VERIFIED = 1;

    /**
     * JSON key names. Most branches read them from the top-level object, but the from == 0 branch
     * reads the balance, points and rating keys from the nested infos object.
     */
    private static final String TAG_PHOTO = "photo";
    private static final String TAG_USERNAME = "username";
    private static final String TAG_NAME = "name";
    private static final String TAG_PHONE = "phone";
    private static final String TAG_EMAIL = "email";
    private static final String TAG_BIO = "bio";
    private static final String TAG_CURRENCY = "currency";
    private static final String TAG_VERIFIED_EMAIL = "verified_email";
    private static final String TAG_VERIFIED_PHONE = "verified_phone";
    private static final String TAG_APPS = "apps";
    private static final String TAG_TYPES = "types";
    private static final String TAG_ORDER = "order";
    private static final String TAG_ORDERS = "orders";
    private static final String TAG_INFOS = "infos";
    private static final String TAG_CHANGE_USERNAME = "change_username";
    private static final String TAG_SUBSCRIBE = "subscribe";
    private static final String TAG_BALANCE = "balance";
    private static final String TAG_BALANCE_FLAG = "balance_flag";
    private static final String TAG_DRIVER_POINTS_FLAG = "driver_points_flag";
    private static final String TAG_DRIVER_POINTS = "driver_points";
    private static final String TAG_CUSTOMER_POINTS_FLAG = "customer_points_flag";
    private static final String TAG_CUSTOMER_POINTS = "customer_points";
    private static final String TAG_DRIVER_ORDER_FINISH = "driver_order_finish";
    private static final String TAG_DRIVER_RATING = "driver_rating";
    private static final String TAG_APP_NAME = "app_name";
    private static final String TAG_NEED_VERIFIED_EMAIL = "need_verified_email";
    private static final String TAG_NEED_VERIFIED_PHONE = "need_verified_phone";
    private static final String TAG_BALANCE_CUSTOMER_FLAG = "balance_customer_flag";

    private static final String TAG_BALANCE_TOTAL = "balance_total";
    private static final String TAG_DRIVER_STATUS = "driver_status";
    private static final String TAG_PARTNER_STATUS = "partner_status";

    private static final String TAG_DRIVER_LICENSE_PLATE = "driver_license_plate";
    private static final String TAG_DRIVER_MODEL = "driver_model";
    private static final String TAG_DRIVER_TYPE = "driver_type";
    private static final String TAG_DRIVER_ORDER = "driver_order";
    private static final String TAG_DRIVER_AUTO_ACCEPT = "driver_auto_accept";
    private static final String TAG_DRIVER_AUTO_ACCEPT_FLAG = "driver_auto_accept_flag";
    private static final String TAG_PARTNER_ORDER = "partner_order";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_REFERRAL_COMMISION_CUSTOM_APP = "referral_commision_custom_app";

    public String photo;
    public String username;
    public String name;
    public String phone;
    public String email;
    public String bio;
    /**
     * Not filled by the JSON constructor, so it stays null unless a caller assigns it.
     */
    public ArrayList<App> apps;
    public String currency;
    public int verified_email;
    public int verified_phone;
    public int partner_status;
    public int driver_status;
    public int subscribe;
    /**
     * Read with getLong, so whole amounts beyond int range fit. Branch 0 takes it from infos,
     * while branch 8 fills balance_total instead and leaves this at 0.
     */
    public long balance;
    public int balance_flag;
    public int driver_points_flag;
    public int driver_points;
    public int customer_points_flag;
    public int customer_points;
    public int driver_order_finish;
    public double driver_rating;
    public String app_name;
    public String driver_license_plate;
    public String driver_model;
    public int driver_type;
    public int driver_order;
    public int driver_auto_accept;
    public int driver_auto_accept_flag;
    /**
     * Stays null unless the driver-view branch sees a types array; an empty array gives an empty
     * list rather than null.
     */
    public ArrayList<Integer> driverTypes;
    /**
     * order and orders are filled only by the from == 2 branch, which hands their parsing to
     * Order.
     */
    public Order order;
    public ArrayList<Order> orders;
    public int partner_order;
    public int change_username;
    public int need_verified_email;
    public int need_verified_phone;
    public int balance_customer_flag;
    public long balance_total;
    public String view_uid;
    public int referral_commision_custom_app;

    /**
     * Creates an empty Account with every reference null and every number 0, for callers that set
     * the public fields directly.
     */
    public Account(){
    }

    /**
     * Fills only the fields of the branch picked by from. The whole body sits in one try, so a
     * JSONException stops parsing at that key, for example a key holding text where getInt expects
     * a number. Fields assigned earlier in the branch keep their values, later ones keep their
     * defaults, and the partly filled object is still returned instead of the exception
     * propagating.
     */
    public Account(JSONObject object, int from){
        try {
            // Own-profile branch: identity and verification fields come from the top level, and
            // the money and points figures come from the nested infos object.
            if (from == 0) {
                photo = !object.isNull(TAG_PHOTO) ? object.getString(TAG_PHOTO) : null;
                username = !object.isNull(TAG_USERNAME) ? object.getString(TAG_USERNAME) : null;
                name = !object.isNull(TAG_NAME) ? object.getString(TAG_NAME) : null;
                phone = !object.isNull(TAG_PHONE) ? object.getString(TAG_PHONE) : null;
                email = !object.isNull(TAG_EMAIL) ? object.getString(TAG_EMAIL) : null;
                bio = !object.isNull(TAG_BIO) ? object.getString(TAG_BIO) : null;
                currency = !object.isNull(TAG_CURRENCY) ? object.getString(TAG_CURRENCY) : null;
                verified_email = !object.isNull(TAG_VERIFIED_EMAIL) ? object.getInt(TAG_VERIFIED_EMAIL) : 0;
                verified_phone = !object.isNull(TAG_VERIFIED_PHONE) ? object.getInt(TAG_VERIFIED_PHONE) : 0;
                driver_status = !object.isNull(TAG_DRIVER_STATUS) ? object.getInt(TAG_DRIVER_STATUS) : 0;
                partner_status = !object.isNull(TAG_PARTNER_STATUS) ? object.getInt(TAG_PARTNER_STATUS) : 0;
                partner_status = !object.isNull(TAG_PARTNER_STATUS) ? object.getInt(TAG_PARTNER_STATUS) : 0;

                // Without an infos object, all balance, points, rating and need_verified fields
                // stay 0 and app_name stays null. For example, {"infos":{"balance":5000}} sets
                // balance to 5000 and leaves balance_flag and the rest at 0.
                if (!object.isNull(TAG_INFOS)) {
                    JSONObject infos = object.getJSONObject(TAG_INFOS);
                    balance = !infos.isNull(TAG_BALANCE) ? infos.getLong(TAG_BALANCE) : 0;
                    balance_flag = !infos.isNull(TAG_BALANCE_FLAG) ? infos.getInt(TAG_BALANCE_FLAG) : 0;
                    driver_points_flag = !infos.isNull(TAG_DRIVER_POINTS_FLAG) ? infos.getInt(TAG_DRIVER_POINTS_FLAG) : 0;
                    driver_points = !infos.isNull(TAG_DRIVER_POINTS) ? infos.getInt(TAG_DRIVER_POINTS) : 0;
                    customer_points_flag = !infos.isNull(TAG_CUSTOMER_POINTS_FLAG) ? infos.getInt(TAG_CUSTOMER_POINTS_FLAG) : 0;
                    customer_points = !infos.isNull(TAG_CUSTOMER_POINTS) ? infos.getInt(TAG_CUSTOMER_POINTS) : 0;
                    driver_order_finish = !infos.isNull(TAG_DRIVER_ORDER_FINISH) ? infos.getInt(TAG_DRIVER_ORDER_FINISH) : 0;
                    // getDouble keeps a fractional rating such as 4.5; a missing rating is 0.0.
                    driver_rating = !infos.isNull(TAG_DRIVER_RATING) ? infos.getDouble(TAG_DRIVER_RATING) : 0;
                    app_name = !infos.isNull(TAG_APP_NAME) ? infos.getString(TAG_APP_NAME) : null;
                    need_verified_email = !infos.isNull(TAG_NEED_VERIFIED_EMAIL) ? infos.getInt(TAG_NEED_VERIFIED_EMAIL) : 0;
                    need_verified_phone = !infos.isNull(TAG_NEED_VERIFIED_PHONE) ? infos.getInt(TAG_NEED_VERIFIED_PHONE) : 0;
                    balance_customer_flag = !infos.isNull(TAG_BALANCE_CUSTOMER_FLAG) ? infos.getInt(TAG_BALANCE_CUSTOMER_FLAG) : 0;
                }

            } else if (from == 1) {
                // Profile-view branch: reads the editable profile fields plus the change_username
                // and subscribe flags, and nothing financial.
                photo = !object.isNull(TAG_PHOTO) ? object.getString(TAG_PHOTO) : null;
                username = !object.isNull(TAG_USERNAME) ? object.getString(TAG_USERNAME) : null;
                name = !object.isNull(TAG_NAME) ? object.getString(TAG_NAME) : null;
                bio = !object.isNull(TAG_BIO) ? object.getString(TAG_BIO) : null;
                email = !object.isNull(TAG_EMAIL) ? object.getString(TAG_EMAIL) : null;
                phone = !object.isNull(TAG_PHONE) ? object.getString(TAG_PHONE) : null;
                change_username = !object.isNull(TAG_CHANGE_USERNAME) ? object.getInt(TAG_CHANGE_USERNAME) : 0;
                subscribe = !object.isNull(TAG_SUBSCRIBE) ? object.getInt(TAG_SUBSCRIBE) : 0;
            } else if (from == 2) {
                // Driver-view branch: vehicle details, order counters and auto-accept settings,
                // plus an optional current order, an order list and the list of driver types.
                driver_status = !object.isNull(TAG_DRIVER_STATUS) ? object.getInt(TAG_DRIVER_STATUS) : 0;
                driver_license_plate = !object.isNull(TAG_DRIVER_LICENSE_PLATE) ? object.getString(TAG_DRIVER_LICENSE_PLATE) : null;
                driver_model = !object.isNull(TAG_DRIVER_MODEL) ? object.getString(TAG_DRIVER_MODEL) : null;
                driver_type = !object.isNull(TAG_DRIVER_TYPE) ? object.getInt(TAG_DRIVER_TYPE) : 0;
                driver_order = !object.isNull(TAG_DRIVER_ORDER) ? object.getInt(TAG_DRIVER_ORDER) : 0;
                driver_auto_accept = !object.isNull(TAG_DRIVER_AUTO_ACCEPT) ? object.getInt(TAG_DRIVER_AUTO_ACCEPT) : 0;
                driver_auto_accept_flag = !object.isNull(TAG_DRIVER_AUTO_ACCEPT_FLAG) ? object.getInt(TAG_DRIVER_AUTO_ACCEPT_FLAG) : 0;
                // The nested order goes to Order with this class's FROM_LIST_REFERRAL value, 10,
                // as its from code. Order's own handling of that value decides which of its fields
                // are read.
                order = !object.isNull(TAG_ORDER) ? new Order(object.getJSONObject(TAG_ORDER), FROM_LIST_REFERRAL) : null;
                orders = !object.isNull(TAG_ORDERS) ? Order.fromJsonAccountDriverView(object.getJSONArray(TAG_ORDERS)) : null;
                // Reset to null first, so the field is null rather than an empty list when the
                // types key is absent.
                driverTypes = null;
                if (!object.isNull(TAG_TYPES)) {
                    driverTypes = new ArrayList<>();

                    JSONArray jsonArray = object.getJSONArray(TAG_TYPES);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each element has its own guard, so a non-numeric entry is skipped and
                        // the rest are kept: [1, "x", 3] yields [1, 3].
                        try {
                            driverTypes.add(jsonArray.getInt(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (from == 4) {
                // Branches 4, 5 and 7 read the same seven keys: a viewer id, the name, photo and
                // phone, and the vehicle plate, model and type.
                view_uid = !object.isNull(TAG_VIEW_UID) ? object.getString(TAG_VIEW_UID) : null;
                name = !object.isNull(TAG_NAME) ? object.getString(TAG_NAME) : null;
                photo = !object.isNull(TAG_PHOTO) ? object.getString(TAG_PHOTO) : null;
                phone = !object.isNull(TAG_PHONE) ? object.getString(TAG_PHONE) : null;
                driver_license_plate = !object.isNull(TAG_DRIVER_LICENSE_PLATE) ? object.getString(TAG_DRIVER_LICENSE_PLATE) : null;
                driver_model = !object.isNull(TAG_DRIVER_MODEL) ? object.getString(TAG_DRIVER_MODEL) : null;
                driver_type = !object.isNull(TAG_DRIVER_TYPE) ? object.getInt(TAG_DRIVER_TYPE) : 0;
            } else if (from == 5) {
                view_uid = !object.isNull(TAG_VIEW_UID) ? object.getString(TAG_VIEW_UID) : null;
                name = !object.isNull(TAG_NAME) ? object.getString(TAG_NAME) : null;
                photo = !object.isNull(TAG_PHOTO) ? object.getString(TAG_PHOTO) : null;
                phone = !object.isNull(TAG_PHONE) ? object.getString(TAG_PHONE) : null;
                driver_license_plate = !object.isNull(TAG_DRIVER_LICENSE_PLATE) ? object.getString(TAG_DRIVER_LICENSE_PLATE) : null;
                driver_model = !object.isNull(TAG_DRIVER_MODEL) ? object.getString(TAG_DRIVER_MODEL) : null;
                driver_type = !object.isNull(TAG_DRIVER_TYPE) ? object.getInt(TAG_DRIVER_TYPE) : 0;
            }
            else if (from == 6) {
                // Partner-view branch: only the partner status and the order count.
                partner_status = !object.isNull(TAG_PARTNER_STATUS) ? object.getInt(TAG_PARTNER_STATUS) : 0;
                partner_order = !object.isNull(TAG_PARTNER_ORDER) ? object.getInt(TAG_PARTNER_ORDER) : 0;
            } else if (from == 7) {
                view_uid = !object.isNull(TAG_VIEW_UID) ? object.getString(TAG_VIEW_UID) : null;
                name = !object.isNull(TAG_NAME) ? object.getString(TAG_NAME) : null;
                photo = !object.isNull(TAG_PHOTO) ? object.getString(TAG_PHOTO) : null;
                phone = !object.isNull(TAG_PHONE) ? object.getString(TAG_PHONE) : null;
                driver_license_plate = !object.isNull(TAG_DRIVER_LICENSE_PLATE) ? object.getString(TAG_DRIVER_LICENSE_PLATE) : null;
                driver_model = !object.isNull(TAG_DRIVER_MODEL) ? object.getString(TAG_DRIVER_MODEL) : null;
                driver_type = !object.isNull(TAG_DRIVER_TYPE) ? object.getInt(TAG_DRIVER_TYPE) : 0;
            } else if (from == 8) {
                // Balance-profile branch: like branch 0, but every value comes from the top level
                // with no infos object, and it takes balance_total instead of balance.
                view_uid = !object.isNull(TAG_VIEW_UID) ? object.getString(TAG_VIEW_UID) : null;
                photo = !object.isNull(TAG_PHOTO) ? object.getString(TAG_PHOTO) : null;
                username = !object.isNull(TAG_USERNAME) ? object.getString(TAG_USERNAME) : null;
                name = !object.isNull(TAG_NAME) ? object.getString(TAG_NAME) : null;
                phone = !object.isNull(TAG_PHONE) ? object.getString(TAG_PHONE) : null;
                email = !object.isNull(TAG_EMAIL) ? object.getString(TAG_EMAIL) : null;
                bio = !object.isNull(TAG_BIO) ? object.getString(TAG_BIO) : null;
                balance_flag = !object.isNull(TAG_BALANCE_FLAG) ? object.getInt(TAG_BALANCE_FLAG) : 0;
                balance_total = !object.isNull(TAG_BALANCE_TOTAL) ? object.getLong(TAG_BALANCE_TOTAL) : 0;
                app_name = !object.isNull(TAG_APP_NAME) ? object.getString(TAG_APP_NAME) : null;
                currency = !object.isNull(TAG_CURRENCY) ? object.getString(TAG_CURRENCY) : null;
                verified_email = !object.isNull(TAG_VERIFIED_EMAIL) ? object.getInt(TAG_VERIFIED_EMAIL) : 0;
                need_verified_email = !object.isNull(TAG_NEED_VERIFIED_EMAIL) ? object.getInt(TAG_NEED_VERIFIED_EMAIL) : 0;
                verified_phone = !object.isNull(TAG_VERIFIED_PHONE) ? object.getInt(TAG_VERIFIED_PHONE) : 0;
                need_verified_phone = !object.isNull(TAG_NEED_VERIFIED_PHONE) ? object.getInt(TAG_NEED_VERIFIED_PHONE) : 0;
                driver_status = !object.isNull(TAG_DRIVER_STATUS) ? object.getInt(TAG_DRIVER_STATUS) : 0;
                driver_order_finish = !object.isNull(TAG_DRIVER_ORDER_FINISH) ? object.getInt(TAG_DRIVER_ORDER_FINISH) : 0;
                driver_rating = !object.isNull(TAG_DRIVER_RATING) ? object.getDouble(TAG_DRIVER_RATING) : 0;
                driver_points_flag = !object.isNull(TAG_DRIVER_POINTS_FLAG) ? object.getInt(TAG_DRIVER_POINTS_FLAG) : 0;
                driver_points = !object.isNull(TAG_DRIVER_POINTS) ? object.getInt(TAG_DRIVER_POINTS) : 0;
                partner_status = !object.isNull(TAG_PARTNER_STATUS) ? object.getInt(TAG_PARTNER_STATUS) : 0;
            } else if (from == 10) {
                // Referral branch used by fromJsonListReferral: basic identity plus the per-app
                // referral commission, which defaults to 0.
                photo = !object.isNull(TAG_PHOTO) ? object.getString(TAG_PHOTO) : null;
                username = !object.isNull(TAG_USERNAME) ? object.getString(TAG_USERNAME) : null;
                name = !object.isNull(TAG_NAME) ? object.getString(TAG_NAME) : null;
                view_uid = !object.isNull(TAG_VIEW_UID) ? object.getString(TAG_VIEW_UID) : null;
                referral_commision_custom_app = !object.isNull(TAG_REFERRAL_COMMISION_CUSTOM_APP) ? object.getInt(TAG_REFERRAL_COMMISION_CUSTOM_APP) : 0;
            }

        } catch (JSONException e) {
            // Parse failures are only printed, so callers get a partly filled Account and never an
            // exception.
            e.printStackTrace();
        }
    }

    /**
     * Builds one Account per array element through the referral branch. An element that is not a
     * JSON object is skipped with a printed trace, so the list can be shorter than the array. An
     * empty array gives an empty list, and the result is never null.
     */
    public static ArrayList<Account> fromJsonListReferral(JSONArray jsonObjects) {
        ArrayList<Account> referrals = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                referrals.add(new Account(jsonObjects.getJSONObject(i), FROM_LIST_REFERRAL));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return referrals;
    }
}
