/*
 * Converts server JSON into Order objects. The single constructor takes a JSONObject and a from
 * code. That code picks one branch, and each branch copies its own subset of keys into the public
 * fields, so which fields end up set depends on the from code passed. Most keys that are absent or
 * JSON null become 0 for numbers and null for strings. A JSONException ends the current branch
 * early but still yields a constructed object. The static fromJson helpers turn a JSONArray into a
 * list by calling the constructor once per element with a fixed from code, and the int constants
 * name the values stored in the status, payment, category and flag fields.
 */
package com.milalia.gondesselaludihati.model;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One flat holder used for every parse mode. All fields are public and mutable, and no field is
 * guaranteed to be set. A field not read by the chosen branch keeps its Java default: 0 for int
 * and long, null for String, list and Account. So a reader must know which from code built the
 * object before trusting any field, because a 0 may mean either "absent in the JSON" or "never
 * read".
 */
public class Order {

    /**
     * Declared long, but most branches fill it with getInt and widen it. Only the
     * FROM_DRIVER_WAITING and FROM_DRIVER_HISTORY branches read it with getLong.
     */
    public long total_price;
    public String currency;
    /**
     * Holds one of the CATEGORY_ values when present. A missing key gives 0, which is the same
     * value as CATEGORY_PRODUCT, so absence cannot be told apart from that category.
     */
    public int category;
    /**
     * Read only by the FROM_CHECKOUT and FROM_DETAIL_PAYMENT branches, and the FROM_CHECK_PAYMENT
     * branch. It stays 0 in every other mode.
     */
    public int confirmation_code;

    //from constant order param
    public static final int FROM_CHECKOUT               = 0;
    public static final int FROM_DETAIL_PAYMENT         = 1;
    public static final int FROM_CHECK_PAYMENT          = 2;
    public static final int FROM_ACCEPTED_PAYMENT       = 3;
    public static final int FROM_DETAIL                 = 4;
    public static final int FROM_TRACK                  = 5;
    public static final int FROM_DETAIL_SELL            = 6;
    public static final int FROM_ACCOUNT_SHOPPING       = 7;
    public static final int FROM_ACCOUNT_SALES          = 8;
    public static final int FROM_DRIVER                 = 9;
    public static final int FROM_ACCOUNT_DRIVER_VIEW    = 10;
    public static final int FROM_DRIVER_WAITING         = 11;
    public static final int FROM_DRIVER_HISTORY         = 12;

    //Status
    public static final int STATUS_WAITING_PAYMENT      = 1;

    /**
     * STATUS_NEW is 0, which is also what order_status holds whenever the order_status key is
     * missing or null, or is never read by the chosen branch. A default-filled order therefore
     * reads as new.
     */
    public static final int STATUS_NEW                  = 0;

    /**
     * STATUS_WAITING_PAYMENT, STATUS_REVIEW_NEED_REVIEW and STATUS_WITHDRAW_PENDING all equal 1. A
     * comparison against any one of them also matches the other two, so the meaning of a 1 must
     * come from context, such as the category.
     */
    public static final int STATUS_REVIEW_NEED_REVIEW   = 1;

    public static final int STATUS_ACCEPTED_PAYMENT     = 2;
    public static final int STATUS_SEND                 = 3;
    public static final int STATUS_RECEIVE              = 4;
    //pending status for withdrawal
    public static final int STATUS_WITHDRAW_PENDING     = 1;
    /**
     * -99 lies outside the 0 to 4 range of the other status values and is never produced by the
     * JSON defaulting in this class, which only falls back to 0.
     */
    public static final int STATUS_PROCESS_PAYMENT     = -99;
    //payment type
    public static final int PAYMENT_JJ      = 0;
    /**
     * Payment type values are compared against payment_type. A missing payment_type key yields 0,
     * which equals PAYMENT_JJ.
     */
    public static final int PAYMENT_SELLER  = 1;
    public static final int PAYMENT_DIRECT  = 2;
    public static final int PAYMENT_BALANCE = 3;
    public static final int PAYMENT_API     = 4;
    //category
    public static final int CATEGORY_PRODUCT            = 0;
    /**
     * The category values 0 to 6 are distinct from one another, unlike the status values, so a
     * category comparison matches exactly one name.
     */
    public static final int CATEGORY_SERVICE            = 1;
    public static final int CATEGORY_COURRIER           = 2;
    public static final int CATEGORY_PRODUCT_COURRIER   = 3;
    public static final int CATEGORY_TOPUP              = 4;
    public static final int CATEGORY_WITHDRAW           = 5;
    public static final int CATEGORY_PPOB               = 6;
    //use confirmation code
    public static final int USE_CONFIRMATION_CODE_NO    = 0;
    /**
     * These 0/1 pairs describe use_confirmation_code, use_dropship_flag and use_expedition. In
     * each pair the NO value is 0, so a missing key reads as "no".
     */
    public static final int USE_CONFIRMATION_CODE_YES   = 1;
    //use dropship
    public static final int USE_DROPSHIP_NO             = 0;
    public static final int USE_DROPSHIP_YES            = 1;
    //use expedition
    public static final int USE_EXPEDITION_NO            = 0;
    public static final int USE_EXPEDITION_YES           = 1;




    //json keys
    private static final String TAG_ORDER_NO                = "order_no";
    /**
     * Each key name must match the server's JSON exactly. A misspelled key is not reported: isNull
     * treats it as absent, and the field silently gets its default of 0 or null.
     */
    private static final String TAG_UNIQUE_ID                = "unique_id";
    private static final String TAG_SUBTOTAL                 = "subtotal";
    private static final String TAG_TOTAL_PRICE              = "total_price";
    private static final String TAG_TOTAL_ITEM               = "total_item";
    private static final String TAG_CURRENCY                 = "currency";
    private static final String TAG_WAYBILL                  = "waybill";
    private static final String TAG_SERVICE                  = "service";
    private static final String TAG_TRACKS                   = "tracks";
    private static final String TAG_FREIGHT_CHARGE           = "freight_charge";
    private static final String TAG_PAYMENT_TYPE             = "payment_type";
    private static final String TAG_USE_CONFIRMATION_CODE    = "use_confirmation_code";
    private static final String TAG_DISCOUNT                 = "discount";
    private static final String TAG_DISCOUNT_CASHBACK        = "discount_cashback";
    private static final String TAG_DISCOUNT_CODE            = "discount_code";
    private static final String TAG_DRIVER_ADJUST_PRICE      = "driver_adjust_price";
    //additional tag
    private static final String TAG_CONFIRMATION_CODE        = "confirmation_code";
    private static final String TAG_CREATION_DATE            = "creation_date";
    private static final String TAG_ORDER_STATUS             = "order_status";
    private static final String TAG_SUPPLIER_ICON            = "supplier_icon";
    private static final String TAG_SUPPLIER_NAME            = "supplier_name";
    private static final String TAG_SUPPLIER_VIEW_UID        = "supplier_view_uid";
    private static final String TAG_PARTNER_VIEW_UID         = "partner_view_uid";
    private static final String TAG_CUSTOMER_VIEW_UID        = "customer_view_uid";
    private static final String TAG_LINES                    = "lines";
    private static final String TAG_NOTE                     = "note";
    private static final String TAG_PROVINCE_NAME            = "province_name";
    private static final String TAG_CITY_NAME                = "city_name";
    private static final String TAG_DISTRICT_NAME            = "district_name";
    private static final String TAG_PHONE_NUMBER             = "phone_number";
    private static final String TAG_FULL_NAME                = "full_name";
    private static final String TAG_EXPEDITION               = "expedition";
    private static final String TAG_ADDRESS                  = "address";
    private static final String TAG_REVIEW_FLAG              = "review_flag";
    private static final String TAG_REJECT_NOTE              = "reject_note";
    private static final String TAG_BOOK_DATE                = "book_date";
    private static final String TAG_HOUR                     = "hour";
    private static final String TAG_MINUTE                   = "minute";
    private static final String TAG_CATEGORY                 = "category";
    private static final String TAG_USE_EXPEDITION           = "use_expedition";
    private static final String TAG_DROPSHIP_NAME            = "dropship_name";
    private static final String TAG_DROPSHIP_PHONE           = "dropship_phone";
    private static final String TAG_USE_DROPSHIP_FLAG        = "use_dropship_flag";
    private static final String TAG_BCA_ACCOUNT_NUMBER       = "bca_account_number";
    private static final String TAG_BCA_ACCOUNT_NAME         = "bca_account_name";
    private static final String TAG_REJECT_DATE              = "reject_date";
    private static final String TAG_REJECT_DAY               = "reject_day";
    private static final String TAG_WITHDRAWAL_FLAG          = "withdrawal_flag";

    /**
     * These driver keys are read only in the FROM_DETAIL and FROM_DETAIL_SELL branches. In every
     * other mode their fields keep their defaults.
     */
    private static final String TAG_DRIVER_FLAG                  = "driver_flag";
    private static final String TAG_DRIVER_ASSIGNED              = "driver_assigned";
    private static final String TAG_CUSTOMER_USERNAME            = "customer_username";
    private static final String TAG_DRIVER_DRIVER_CANCEL         = "driver_driver_cancel";
    private static final String TAG_DRIVER_CUSTOMER_CANCEL       = "driver_customer_cancel";
    private static final String TAG_DRIVER_EMERGENCY_NUMBER      = "driver_emergency_number";
    private static final String TAG_CUSTOMER_NAME                = "customer_name";
    private static final String TAG_CUSTOMER_IMAGE               = "customer_image";
    private static final String TAG_DIRECTIONS                   = "directions";
    private static final String TAG_DRIVER_DONE                  = "driver_done";
    private static final String TAG_PAYMENT_SELLER_NOTE          = "payment_seller_note";
    private static final String TAG_DRIVER_ADJUST_FLAG           = "driver_adjust_flag";
    private static final String TAG_TOTAL_ORDER                  = "total_order";
    private static final String TAG_DRIVER_ADJUST_NOTE           = "driver_adjust_note";
    private static final String TAG_DRIVER_ICON                  = "driver_icon";
    private static final String TAG_DRIVER_OPERATOR              = "driver_operator";
    private static final String TAG_SERVICE_FLAG                 = "service_flag";
    /**
     * Unlike most keys, this one is read with getJSONObject and no isNull guard, and only when
     * driver_assigned is non-null. A missing or null value then throws JSONException and ends the
     * branch.
     */
    private static final String TAG_DRIVER                       = "driver";
    private static final String TAG_HIDE_ORDER_MESSAGE           = "hide_order_message";
    private static final String TAG_PAYMENT_TEXT                 = "payment_text";
    private static final String TAG_PARTNER_NAME                 = "partner_name";

    /**
     * Set only by the branches that read TAG_ORDER_NO. The FROM_CHECKOUT, FROM_DETAIL_PAYMENT,
     * FROM_CHECK_PAYMENT and FROM_TRACK branches leave it null.
     */
    public String order_no;
    public int use_confirmation_code;
    public long subtotal;
    /**
     * Filled only in the FROM_DETAIL and FROM_DETAIL_SELL branches; null in every other mode or if
     * the lines key is missing.
     */
    public ArrayList<OrderLine> lines;
    /**
     * Filled only in the FROM_TRACK branch, and stored in the reverse of the JSON array's order.
     */
    public ArrayList<Track> Tracks;
    public int total_item;
    public String service;
    public String expedition;
    public String waybill;
    /**
     * Compared against the STATUS_ constants. The value 1 is ambiguous, as noted on those
     * constants.
     */
    public int order_status;
    public String supplier_icon;
    public String supplier_name;
    public String supplier_view_uid;
    public String partner_view_uid;
    public String customer_view_uid;
    public String note;
    public String province_name;
    public String city_name;
    public String district_name;
    public String phone_number;
    public String full_name;
    public String address;
    public int review_flag;
    public String reject_note;
    public String book_date;
    public int hour;
    public int minute;
    public int use_expedition;
    public int use_dropship_flag;
    public String dropship_name;
    public String dropship_phone;
    public int payment_type;
    /**
     * Read through getInt. The JSON value must be numeric or a numeric string, otherwise
     * JSONException ends the branch.
     */
    public int freight_charge;
    public int discount;
    public String discount_code;
    public int discount_cashback;
    public int driver_flag;
    /**
     * Acts as the gate for parsing the nested driver object. A non-null value here is what makes
     * the constructor read TAG_DRIVER.
     */
    public String driver_assigned;
    public String customer_username;
    public int driver_driver_cancel;
    public int driver_customer_cancel;
    public String driver_emergency_number;
    public String customer_name;
    public String customer_image;
    public String directions;
    public int driver_done;
    public int driver_adjust_price;
    public String payment_seller_note;
    public int driver_adjust_flag;
    public int total_order;
    public String driver_adjust_note;
    public String driver_icon;
    public String driver_operator;
    public int service_flag;
    /**
     * Stays null unless driver_assigned was non-null and the nested driver object was present. The
     * Account parse mode differs between the FROM_DETAIL and FROM_DETAIL_SELL branches.
     */
    public Account driver;
    public int hide_order_message;
    public String payment_text;
    public String partner_name;

    /**
     * Read only in the FROM_ACCOUNT_SHOPPING and FROM_ACCOUNT_SALES branches and the two driver
     * list branches.
     */
    public String creation_date;
    public String unique_id;
    public String reject_date;
    public int reject_day;
    public String bca_account_number;
    public String bca_account_name;
    /**
     * Read only in the FROM_DETAIL_SELL branch.
     */
    public int withdrawal_flag;




    /**
     * Parses object according to from. Only the branch whose constant equals from runs, so a from
     * value with no matching branch leaves every field at its default. Each branch catches
     * JSONException and prints the trace. Fields assigned before the failing call keep their
     * values, later ones keep defaults, and the caller gets a normal object with no sign of the
     * failure. A null object throws NullPointerException out of any matching branch, because only
     * JSONException is caught.
     */
    public Order(JSONObject object, int from){
        // Reads payment-instruction data: ids, bank account details, reject date and day, price,
        // confirmation code, currency and category.
        if ( from == FROM_CHECKOUT) {
            try {

                this.unique_id = !object.isNull(TAG_UNIQUE_ID) ? object.getString(TAG_UNIQUE_ID) : null;
                this.bca_account_number = !object.isNull(TAG_BCA_ACCOUNT_NUMBER) ? object.getString(TAG_BCA_ACCOUNT_NUMBER) : null;
                this.bca_account_name = !object.isNull(TAG_BCA_ACCOUNT_NAME) ? object.getString(TAG_BCA_ACCOUNT_NAME) : null;
                this.reject_date = !object.isNull(TAG_REJECT_DATE) ? object.getString(TAG_REJECT_DATE) : null;
                // getInt accepts a number or a numeric string. For example, with
                // {"unique_id":"u1","total_price":"abc"}, unique_id is set to "u1", getInt throws
                // here, and confirmation_code, reject_day, currency and category remain 0 or null.
                this.total_price = object.isNull(TAG_TOTAL_PRICE) ? 0 : object.getInt(TAG_TOTAL_PRICE);
                this.confirmation_code = object.isNull(TAG_CONFIRMATION_CODE) ? 0 : object.getInt(TAG_CONFIRMATION_CODE);
                this.reject_day = object.isNull(TAG_REJECT_DAY) ? 0 : object.getInt(TAG_REJECT_DAY);
                this.currency = !object.isNull(TAG_CURRENCY) ? object.getString(TAG_CURRENCY) : null;
                this.category = object.isNull(TAG_CATEGORY) ? 0 : object.getInt(TAG_CATEGORY);

            } catch (JSONException e) {
                // Swallowing the exception lets construction finish, so the object holds only the
                // fields read before the failure.
                e.printStackTrace();

            }
        } else if ( from == FROM_DETAIL_PAYMENT ) {
            // Reads totals, item count, freight, payment type, confirmation settings, the three
            // discount fields and driver_adjust_price. It does not read bank account or reject
            // fields.
            try {
                this.unique_id = !object.isNull(TAG_UNIQUE_ID) ? object.getString(TAG_UNIQUE_ID) : null;
                this.total_price = object.isNull(TAG_TOTAL_PRICE) ? 0 : object.getInt(TAG_TOTAL_PRICE);
                this.confirmation_code = object.isNull(TAG_CONFIRMATION_CODE) ? 0 : object.getInt(TAG_CONFIRMATION_CODE);
                this.total_item = object.isNull(TAG_TOTAL_ITEM) ? 0 : object.getInt(TAG_TOTAL_ITEM);
                this.freight_charge = object.isNull(TAG_FREIGHT_CHARGE) ? 0 : object.getInt(TAG_FREIGHT_CHARGE);
                this.currency = !object.isNull(TAG_CURRENCY) ? object.getString(TAG_CURRENCY) : null;
                this.payment_type = object.isNull(TAG_PAYMENT_TYPE) ? 0 : object.getInt(TAG_PAYMENT_TYPE);
                this.use_confirmation_code = object.isNull(TAG_USE_CONFIRMATION_CODE) ? 0 : object.getInt(TAG_USE_CONFIRMATION_CODE);
                this.discount = object.isNull(TAG_DISCOUNT) ? 0 : object.getInt(TAG_DISCOUNT);
                this.discount_cashback = object.isNull(TAG_DISCOUNT_CASHBACK) ? 0 : object.getInt(TAG_DISCOUNT_CASHBACK);
                // The ternary is written in the opposite order from its neighbours but has the
                // same effect: null when the key is missing or null, the string otherwise.
                this.discount_code = object.isNull(TAG_DISCOUNT_CODE) ? null : object.getString(TAG_DISCOUNT_CODE);
                this.driver_adjust_price = object.isNull(TAG_DRIVER_ADJUST_PRICE) ? 0 : object.getInt(TAG_DRIVER_ADJUST_PRICE);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ( from == FROM_CHECK_PAYMENT ) {
            // Same keys as the FROM_CHECKOUT branch, minus category, plus payment_type and
            // payment_seller_note.
            try {
                this.unique_id = !object.isNull(TAG_UNIQUE_ID) ? object.getString(TAG_UNIQUE_ID) : null;
                this.bca_account_number = !object.isNull(TAG_BCA_ACCOUNT_NUMBER) ? object.getString(TAG_BCA_ACCOUNT_NUMBER) : null;
                this.bca_account_name = !object.isNull(TAG_BCA_ACCOUNT_NAME) ? object.getString(TAG_BCA_ACCOUNT_NAME) : null;
                this.reject_date = !object.isNull(TAG_REJECT_DATE) ? object.getString(TAG_REJECT_DATE) : null;
                this.total_price = object.isNull(TAG_TOTAL_PRICE) ? 0 : object.getInt(TAG_TOTAL_PRICE);
                this.confirmation_code = object.isNull(TAG_CONFIRMATION_CODE) ? 0 : object.getInt(TAG_CONFIRMATION_CODE);
                this.reject_day = object.isNull(TAG_REJECT_DAY) ? 0 : object.getInt(TAG_REJECT_DAY);
                this.currency = !object.isNull(TAG_CURRENCY) ? object.getString(TAG_CURRENCY) : null;
                this.payment_type = object.isNull(TAG_PAYMENT_TYPE) ? 0 : object.getInt(TAG_PAYMENT_TYPE);
                // Last read in this branch, so any earlier failure leaves it null.
                this.payment_seller_note = !object.isNull(TAG_PAYMENT_SELLER_NOTE) ? object.getString(TAG_PAYMENT_SELLER_NOTE) : null;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (from == FROM_ACCEPTED_PAYMENT) {

            // Reads only the id, total price, currency and order number.
            try {
                this.unique_id = !object.isNull(TAG_UNIQUE_ID) ? object.getString(TAG_UNIQUE_ID) : null;
                this.total_price = object.isNull(TAG_TOTAL_PRICE) ? 0 : object.getInt(TAG_TOTAL_PRICE);
                this.currency = !object.isNull(TAG_CURRENCY) ? object.getString(TAG_CURRENCY) : null;
                this.order_no = !object.isNull(TAG_ORDER_NO) ? object.getString(TAG_ORDER_NO) : null;

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if ( from == FROM_DETAIL ) {

            // Fullest parse: totals, parties, address, booking time, flags, order lines and driver
            // data. The order of assignments matters, because the two unguarded reads (lines and
            // driver) can throw and skip everything after them.
            try {
                this.unique_id = !object.isNull(TAG_UNIQUE_ID) ? object.getString(TAG_UNIQUE_ID) : null;
                this.subtotal = object.isNull(TAG_SUBTOTAL) ? 0 : object.getInt(TAG_SUBTOTAL);
                this.total_price = object.isNull(TAG_TOTAL_PRICE) ? 0 : object.getInt(TAG_TOTAL_PRICE);
                this.currency = !object.isNull(TAG_CURRENCY) ? object.getString(TAG_CURRENCY) : null;
                this.order_no = !object.isNull(TAG_ORDER_NO) ? object.getString(TAG_ORDER_NO) : null;
                this.order_status = object.isNull(TAG_ORDER_STATUS) ? 0 : object.getInt(TAG_ORDER_STATUS);
                this.supplier_icon = !object.isNull(TAG_SUPPLIER_ICON) ? object.getString(TAG_SUPPLIER_ICON) : null;
                this.supplier_name = !object.isNull(TAG_SUPPLIER_NAME) ? object.getString(TAG_SUPPLIER_NAME) : null;
                this.supplier_view_uid = !object.isNull(TAG_SUPPLIER_VIEW_UID) ? object.getString(TAG_SUPPLIER_VIEW_UID) : null;
                this.customer_view_uid = !object.isNull(TAG_CUSTOMER_VIEW_UID) ? object.getString(TAG_CUSTOMER_VIEW_UID) : null;
                // getJSONArray has no isNull guard here. If lines is missing, null or not an
                // array, JSONException is thrown, and note, waybill, the address fields and every
                // later field keep their defaults. OrderLine.fromJsonDetail builds the list.
                this.lines             = OrderLine.fromJsonDetail(object.getJSONArray(TAG_LINES));
                this.note              = !object.isNull(TAG_NOTE) ? object.getString(TAG_NOTE) : null;
                this.waybill = !object.isNull(TAG_WAYBILL) ? object.getString(TAG_WAYBILL) : null;
                this.province_name = !object.isNull(TAG_PROVINCE_NAME) ? object.getString(TAG_PROVINCE_NAME) : null;
                this.city_name = !object.isNull(TAG_CITY_NAME) ? object.getString(TAG_CITY_NAME) : null;
                this.district_name = !object.isNull(TAG_DISTRICT_NAME) ? object.getString(TAG_DISTRICT_NAME) : null;
                this.phone_number = !object.isNull(TAG_PHONE_NUMBER) ? object.getString(TAG_PHONE_NUMBER) : null;
                this.full_name = !object.isNull(TAG_FULL_NAME) ? object.getString(TAG_FULL_NAME) : null;
                this.service = !object.isNull(TAG_SERVICE) ? object.getString(TAG_SERVICE) : null;
                this.expedition = !object.isNull(TAG_EXPEDITION) ? object.getString(TAG_EXPEDITION) : null;
                this.address = !object.isNull(TAG_ADDRESS) ? object.getString(TAG_ADDRESS) : null;
                // review_flag is read in this branch only; the FROM_DETAIL_SELL branch reads
                // withdrawal_flag in this position instead.
                this.review_flag = object.isNull(TAG_REVIEW_FLAG) ? 0 : object.getInt(TAG_REVIEW_FLAG);
                this.reject_note = !object.isNull(TAG_REJECT_NOTE) ? object.getString(TAG_REJECT_NOTE) : null;
                this.book_date = !object.isNull(TAG_BOOK_DATE) ? object.getString(TAG_BOOK_DATE) : null;
                this.hour = object.isNull(TAG_HOUR) ? 0 : object.getInt(TAG_HOUR);
                this.minute = object.isNull(TAG_MINUTE) ? 0 : object.getInt(TAG_MINUTE);
                this.category = object.isNull(TAG_CATEGORY) ? 0 : object.getInt(TAG_CATEGORY);
                this.use_expedition = object.isNull(TAG_USE_EXPEDITION) ? 0 : object.getInt(TAG_USE_EXPEDITION);
                this.use_dropship_flag = object.isNull(TAG_USE_DROPSHIP_FLAG) ? 0 : object.getInt(TAG_USE_DROPSHIP_FLAG);
                this.dropship_name = !object.isNull(TAG_DROPSHIP_NAME) ? object.getString(TAG_DROPSHIP_NAME) : null;
                this.dropship_phone = !object.isNull(TAG_DROPSHIP_PHONE) ? object.getString(TAG_DROPSHIP_PHONE) : null;
                this.payment_type = object.isNull(TAG_PAYMENT_TYPE) ? 0 : object.getInt(TAG_PAYMENT_TYPE);
                this.freight_charge = object.isNull(TAG_FREIGHT_CHARGE) ? 0 : object.getInt(TAG_FREIGHT_CHARGE);
                this.driver_flag = object.isNull(TAG_DRIVER_FLAG) ? 0 : object.getInt(TAG_DRIVER_FLAG);
                this.driver_assigned = !object.isNull(TAG_DRIVER_ASSIGNED) ? object.getString(TAG_DRIVER_ASSIGNED) : null;
                this.customer_username = !object.isNull(TAG_CUSTOMER_USERNAME) ? object.getString(TAG_CUSTOMER_USERNAME) : null;
                this.driver_driver_cancel = object.isNull(TAG_DRIVER_DRIVER_CANCEL) ? 0 : object.getInt(TAG_DRIVER_DRIVER_CANCEL);
                this.driver_customer_cancel = object.isNull(TAG_DRIVER_CUSTOMER_CANCEL) ? 0 : object.getInt(TAG_DRIVER_CUSTOMER_CANCEL);
                // The driver object is fetched only when driver_assigned is present, because
                // getJSONObject throws on a missing key. If driver_assigned is set but the driver
                // key is missing, the throw skips customer_name through payment_text, and the
                // emergency number stays null.
                if (this.driver_assigned!=null){
                    // Account parse mode 5
                    this.driver = new Account(object.getJSONObject(TAG_DRIVER), 5);
                    this.driver_emergency_number = !object.isNull(TAG_DRIVER_EMERGENCY_NUMBER) ? object.getString(TAG_DRIVER_EMERGENCY_NUMBER) : null;
                }
                // Read after the driver block, so in this mode it depends on the nested driver
                // object parsing cleanly.
                this.customer_name = !object.isNull(TAG_CUSTOMER_NAME) ? object.getString(TAG_CUSTOMER_NAME) : null;
                this.customer_image = !object.isNull(TAG_CUSTOMER_IMAGE) ? object.getString(TAG_CUSTOMER_IMAGE) : null;
                this.hide_order_message = object.isNull(TAG_HIDE_ORDER_MESSAGE) ? 0 : object.getInt(TAG_HIDE_ORDER_MESSAGE);
                this.directions = !object.isNull(TAG_DIRECTIONS) ? object.getString(TAG_DIRECTIONS) : null;
                this.partner_view_uid = !object.isNull(TAG_PARTNER_VIEW_UID) ? object.getString(TAG_PARTNER_VIEW_UID) : null;
                this.driver_done = object.isNull(TAG_DRIVER_DONE) ? 0 : object.getInt(TAG_DRIVER_DONE);
                this.payment_seller_note = !object.isNull(TAG_PAYMENT_SELLER_NOTE) ? object.getString(TAG_PAYMENT_SELLER_NOTE) : null;
                this.driver_adjust_flag = object.isNull(TAG_DRIVER_ADJUST_FLAG) ? 0 : object.getInt(TAG_DRIVER_ADJUST_FLAG);
                this.total_order = object.isNull(TAG_TOTAL_ORDER) ? 0 : object.getInt(TAG_TOTAL_ORDER);
                this.driver_adjust_price = object.isNull(TAG_DRIVER_ADJUST_PRICE) ? 0 : object.getInt(TAG_DRIVER_ADJUST_PRICE);
                this.driver_adjust_note = !object.isNull(TAG_DRIVER_ADJUST_NOTE) ? object.getString(TAG_DRIVER_ADJUST_NOTE) : null;
                this.driver_icon = !object.isNull(TAG_DRIVER_ICON) ? object.getString(TAG_DRIVER_ICON) : null;
                this.driver_operator = !object.isNull(TAG_DRIVER_OPERATOR) ? object.getString(TAG_DRIVER_OPERATOR) : null;
                this.service_flag = object.isNull(TAG_SERVICE_FLAG) ? 0 : object.getInt(TAG_SERVICE_FLAG);
                this.payment_text = !object.isNull(TAG_PAYMENT_TEXT) ? object.getString(TAG_PAYMENT_TEXT) : null;


            } catch (JSONException e) {
                e.printStackTrace();
            }

        }  else if ( from == FROM_TRACK ) {

            // Reads only the waybill, service, expedition and the track list. No id or price
            // fields are set in this mode.
            try {
                this.waybill = !object.isNull(TAG_WAYBILL) ? object.getString(TAG_WAYBILL) : null;
                this.service = !object.isNull(TAG_SERVICE) ? object.getString(TAG_SERVICE) : null;
                this.expedition = !object.isNull(TAG_EXPEDITION) ? object.getString(TAG_EXPEDITION) : null;
                //reverse the track order
                this.Tracks            = Track.fromJsonTrack(object.getJSONArray(TAG_TRACKS));
                // Collections.reverse mutates the list in place: a parsed list [a, b, c] becomes
                // [c, b, a], so index 0 holds the entry that came last in the JSON array.
                Collections.reverse(this.Tracks);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (from == FROM_DETAIL_SELL) {
            // Mirrors the FROM_DETAIL branch with these differences: it reads withdrawal_flag
            // instead of review_flag, adds partner_name, uses Account parse mode 4, and does not
            // read driver_emergency_number, customer_image, hide_order_message,
            // payment_seller_note, driver_adjust_flag, total_order or payment_text.
            try {
                this.unique_id = !object.isNull(TAG_UNIQUE_ID) ? object.getString(TAG_UNIQUE_ID) : null;
                this.subtotal = object.isNull(TAG_SUBTOTAL) ? 0 : object.getInt(TAG_SUBTOTAL);
                this.total_price = object.isNull(TAG_TOTAL_PRICE) ? 0 : object.getInt(TAG_TOTAL_PRICE);
                this.currency = !object.isNull(TAG_CURRENCY) ? object.getString(TAG_CURRENCY) : null;
                this.order_no = !object.isNull(TAG_ORDER_NO) ? object.getString(TAG_ORDER_NO) : null;
                this.order_status = object.isNull(TAG_ORDER_STATUS) ? 0 : object.getInt(TAG_ORDER_STATUS);
                this.supplier_icon = !object.isNull(TAG_SUPPLIER_ICON) ? object.getString(TAG_SUPPLIER_ICON) : null;
                this.supplier_name = !object.isNull(TAG_SUPPLIER_NAME) ? object.getString(TAG_SUPPLIER_NAME) : null;
                this.supplier_view_uid = !object.isNull(TAG_SUPPLIER_VIEW_UID) ? object.getString(TAG_SUPPLIER_VIEW_UID) : null;
                this.customer_view_uid = !object.isNull(TAG_CUSTOMER_VIEW_UID) ? object.getString(TAG_CUSTOMER_VIEW_UID) : null;
                // The same unguarded read as in the FROM_DETAIL branch. A missing lines key ends
                // this branch with every later field left at its default.
                this.lines             = OrderLine.fromJsonDetail(object.getJSONArray(TAG_LINES));
                this.note              = !object.isNull(TAG_NOTE) ? object.getString(TAG_NOTE) : null;
                this.waybill = !object.isNull(TAG_WAYBILL) ? object.getString(TAG_WAYBILL) : null;
                this.province_name = !object.isNull(TAG_PROVINCE_NAME) ? object.getString(TAG_PROVINCE_NAME) : null;
                this.city_name = !object.isNull(TAG_CITY_NAME) ? object.getString(TAG_CITY_NAME) : null;
                this.district_name = !object.isNull(TAG_DISTRICT_NAME) ? object.getString(TAG_DISTRICT_NAME) : null;
                this.phone_number = !object.isNull(TAG_PHONE_NUMBER) ? object.getString(TAG_PHONE_NUMBER) : null;
                this.full_name = !object.isNull(TAG_FULL_NAME) ? object.getString(TAG_FULL_NAME) : null;
                this.service = !object.isNull(TAG_SERVICE) ? object.getString(TAG_SERVICE) : null;
                this.expedition = !object.isNull(TAG_EXPEDITION) ? object.getString(TAG_EXPEDITION) : null;
                this.address = !object.isNull(TAG_ADDRESS) ? object.getString(TAG_ADDRESS) : null;
                this.withdrawal_flag = object.isNull(TAG_WITHDRAWAL_FLAG) ? 0 : object.getInt(TAG_WITHDRAWAL_FLAG);
                this.reject_note = !object.isNull(TAG_REJECT_NOTE) ? object.getString(TAG_REJECT_NOTE) : null;
                this.book_date = !object.isNull(TAG_BOOK_DATE) ? object.getString(TAG_BOOK_DATE) : null;
                this.hour = object.isNull(TAG_HOUR) ? 0 : object.getInt(TAG_HOUR);
                this.minute = object.isNull(TAG_MINUTE) ? 0 : object.getInt(TAG_MINUTE);
                this.category = object.isNull(TAG_CATEGORY) ? 0 : object.getInt(TAG_CATEGORY);
                this.use_expedition = object.isNull(TAG_USE_EXPEDITION) ? 0 : object.getInt(TAG_USE_EXPEDITION);
                this.use_dropship_flag = object.isNull(TAG_USE_DROPSHIP_FLAG) ? 0 : object.getInt(TAG_USE_DROPSHIP_FLAG);
                this.dropship_name = !object.isNull(TAG_DROPSHIP_NAME) ? object.getString(TAG_DROPSHIP_NAME) : null;
                this.dropship_phone = !object.isNull(TAG_DROPSHIP_PHONE) ? object.getString(TAG_DROPSHIP_PHONE) : null;
                this.payment_type = object.isNull(TAG_PAYMENT_TYPE) ? 0 : object.getInt(TAG_PAYMENT_TYPE);
                this.freight_charge = object.isNull(TAG_FREIGHT_CHARGE) ? 0 : object.getInt(TAG_FREIGHT_CHARGE);
                this.driver_flag = object.isNull(TAG_DRIVER_FLAG) ? 0 : object.getInt(TAG_DRIVER_FLAG);
                this.driver_assigned = !object.isNull(TAG_DRIVER_ASSIGNED) ? object.getString(TAG_DRIVER_ASSIGNED) : null;
                this.customer_username = !object.isNull(TAG_CUSTOMER_USERNAME) ? object.getString(TAG_CUSTOMER_USERNAME) : null;
                // customer_name is read before the driver block here, so it survives a failure to
                // read the nested driver object, unlike in the FROM_DETAIL branch.
                this.customer_name = !object.isNull(TAG_CUSTOMER_NAME) ? object.getString(TAG_CUSTOMER_NAME) : null;
                // If driver_assigned is set but the driver key is missing, JSONException skips
                // partner_view_uid through partner_name.
                if (this.driver_assigned!=null){
                    // Account parse mode 4
                    this.driver = new Account(object.getJSONObject(TAG_DRIVER), 4);
                }
                this.partner_view_uid = !object.isNull(TAG_PARTNER_VIEW_UID) ? object.getString(TAG_PARTNER_VIEW_UID) : null;
                this.directions = !object.isNull(TAG_DIRECTIONS) ? object.getString(TAG_DIRECTIONS) : null;
                this.driver_done = object.isNull(TAG_DRIVER_DONE) ? 0 : object.getInt(TAG_DRIVER_DONE);
                this.driver_adjust_price = object.isNull(TAG_DRIVER_ADJUST_PRICE) ? 0 : object.getInt(TAG_DRIVER_ADJUST_PRICE);
                this.driver_adjust_note = !object.isNull(TAG_DRIVER_ADJUST_NOTE) ? object.getString(TAG_DRIVER_ADJUST_NOTE) : null;
                this.driver_icon = !object.isNull(TAG_DRIVER_ICON) ? object.getString(TAG_DRIVER_ICON) : null;
                this.driver_operator = !object.isNull(TAG_DRIVER_OPERATOR) ? object.getString(TAG_DRIVER_OPERATOR) : null;
                this.service_flag = object.isNull(TAG_SERVICE_FLAG) ? 0 : object.getInt(TAG_SERVICE_FLAG);
                this.partner_view_uid = !object.isNull(TAG_PARTNER_VIEW_UID) ? object.getString(TAG_PARTNER_VIEW_UID) : null;
                // partner_name is read only here and in the FROM_ACCOUNT_SALES branch.
                this.partner_name = !object.isNull(TAG_PARTNER_NAME) ? object.getString(TAG_PARTNER_NAME) : null;


            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if ( from == FROM_ACCOUNT_SHOPPING ) {

            // Reads list-row fields for this mode: id, creation date, order number, status,
            // supplier icon and name, and category.
            try {
                this.unique_id = !object.isNull(TAG_UNIQUE_ID) ? object.getString(TAG_UNIQUE_ID) : null;
                this.creation_date = !object.isNull(TAG_CREATION_DATE) ? object.getString(TAG_CREATION_DATE) : null;
                this.order_no = !object.isNull(TAG_ORDER_NO) ? object.getString(TAG_ORDER_NO) : null;
                this.order_status = object.isNull(TAG_ORDER_STATUS) ? 0 : object.getInt(TAG_ORDER_STATUS);
                this.supplier_icon = !object.isNull(TAG_SUPPLIER_ICON) ? object.getString(TAG_SUPPLIER_ICON) : null;
                this.supplier_name = !object.isNull(TAG_SUPPLIER_NAME) ? object.getString(TAG_SUPPLIER_NAME) : null;
                this.category = object.isNull(TAG_CATEGORY) ? 0 : object.getInt(TAG_CATEGORY);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ( from == FROM_ACCOUNT_SALES ) {

            // Same keys as the FROM_ACCOUNT_SHOPPING branch, except that customer_name replaces
            // supplier_name and the partner uid and name are added.
            try {
                this.unique_id = !object.isNull(TAG_UNIQUE_ID) ? object.getString(TAG_UNIQUE_ID) : null;
                this.creation_date = !object.isNull(TAG_CREATION_DATE) ? object.getString(TAG_CREATION_DATE) : null;
                this.order_no = !object.isNull(TAG_ORDER_NO) ? object.getString(TAG_ORDER_NO) : null;
                this.order_status = object.isNull(TAG_ORDER_STATUS) ? 0 : object.getInt(TAG_ORDER_STATUS);
                this.supplier_icon = !object.isNull(TAG_SUPPLIER_ICON) ? object.getString(TAG_SUPPLIER_ICON) : null;
                this.customer_name = !object.isNull(TAG_CUSTOMER_NAME) ? object.getString(TAG_CUSTOMER_NAME) : null;
                this.category = object.isNull(TAG_CATEGORY) ? 0 : object.getInt(TAG_CATEGORY);
                this.partner_view_uid = !object.isNull(TAG_PARTNER_VIEW_UID) ? object.getString(TAG_PARTNER_VIEW_UID) : null;
                this.partner_name = !object.isNull(TAG_PARTNER_NAME) ? object.getString(TAG_PARTNER_NAME) : null;

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (from == FROM_ACCOUNT_DRIVER_VIEW){
            // Sets only unique_id and order_no; every other field keeps its default.
            try {
                this.unique_id = !object.isNull(TAG_UNIQUE_ID) ? object.getString(TAG_UNIQUE_ID) : null;
                this.order_no = !object.isNull(TAG_ORDER_NO) ? object.getString(TAG_ORDER_NO) : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if (from == FROM_DRIVER_WAITING){
            // Reads the same keys as the list branches above, plus total price and currency.
            try {
                this.unique_id = !object.isNull(TAG_UNIQUE_ID) ? object.getString(TAG_UNIQUE_ID) : null;
                this.creation_date = !object.isNull(TAG_CREATION_DATE) ? object.getString(TAG_CREATION_DATE) : null;
                this.order_no = !object.isNull(TAG_ORDER_NO) ? object.getString(TAG_ORDER_NO) : null;
                this.order_status = object.isNull(TAG_ORDER_STATUS) ? 0 : object.getInt(TAG_ORDER_STATUS);
                this.supplier_icon = !object.isNull(TAG_SUPPLIER_ICON) ? object.getString(TAG_SUPPLIER_ICON) : null;
                this.supplier_name = !object.isNull(TAG_SUPPLIER_NAME) ? object.getString(TAG_SUPPLIER_NAME) : null;
                // getLong instead of getInt, so a price that does not fit in an int is still read
                // here.
                this.total_price = object.isNull(TAG_TOTAL_PRICE) ? 0 : object.getLong(TAG_TOTAL_PRICE);
                this.currency = !object.isNull(TAG_CURRENCY) ? object.getString(TAG_CURRENCY) : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if (from == FROM_DRIVER_HISTORY){
            // Reads the same keys with the same parsing as the FROM_DRIVER_WAITING branch.
            try {
                this.unique_id = !object.isNull(TAG_UNIQUE_ID) ? object.getString(TAG_UNIQUE_ID) : null;
                this.creation_date = !object.isNull(TAG_CREATION_DATE) ? object.getString(TAG_CREATION_DATE) : null;
                this.order_no = !object.isNull(TAG_ORDER_NO) ? object.getString(TAG_ORDER_NO) : null;
                this.order_status = object.isNull(TAG_ORDER_STATUS) ? 0 : object.getInt(TAG_ORDER_STATUS);
                this.supplier_icon = !object.isNull(TAG_SUPPLIER_ICON) ? object.getString(TAG_SUPPLIER_ICON) : null;
                this.supplier_name = !object.isNull(TAG_SUPPLIER_NAME) ? object.getString(TAG_SUPPLIER_NAME) : null;
                this.total_price = object.isNull(TAG_TOTAL_PRICE) ? 0 : object.getLong(TAG_TOTAL_PRICE);
                this.currency = !object.isNull(TAG_CURRENCY) ? object.getString(TAG_CURRENCY) : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Builds one Order per array element in FROM_ACCOUNT_SHOPPING mode. An empty array returns an
     * empty list, and a null array throws NullPointerException at length().
     */
    public static ArrayList<Order> fromJsonAccountShopping(JSONArray jsonObjects) {
        ArrayList<Order> orderList = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                // The try is inside the loop, so an element that is not a JSON object is skipped
                // and the rest are still parsed. For example, [obj, 5, obj] yields two orders, in
                // array order.
                orderList.add(new Order(jsonObjects.getJSONObject(i), FROM_ACCOUNT_SHOPPING));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A new list is always returned, even if every element was skipped.
        return orderList;
    }

    /**
     * Same loop as fromJsonAccountShopping, with FROM_DRIVER_WAITING mode. Elements that are not
     * objects are skipped, and the order of the rest is kept.
     */
    public static ArrayList<Order> fromJsonDriverWaiting(JSONArray jsonObjects) {
        ArrayList<Order> orderList = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                orderList.add(new Order(jsonObjects.getJSONObject(i), FROM_DRIVER_WAITING));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return orderList;
    }

    /**
     * Same loop with FROM_DRIVER_HISTORY mode. Each resulting Order has total_price read through
     * getLong.
     */
    public static ArrayList<Order> fromJsonDriverHistory(JSONArray jsonObjects) {
        ArrayList<Order> orderList = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                orderList.add(new Order(jsonObjects.getJSONObject(i), FROM_DRIVER_HISTORY));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return orderList;
    }

    /**
     * Same loop with FROM_ACCOUNT_SALES mode. Each resulting Order carries customer_name rather
     * than supplier_name.
     */
    public static ArrayList<Order> fromJsonAccountSales(JSONArray jsonObjects) {
        ArrayList<Order> orderList = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                orderList.add(new Order(jsonObjects.getJSONObject(i), FROM_ACCOUNT_SALES));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return orderList;
    }

    /**
     * Same loop with FROM_ACCOUNT_DRIVER_VIEW mode. Each resulting Order has only unique_id and
     * order_no set.
     */
    public static ArrayList<Order> fromJsonAccountDriverView(JSONArray jsonObjects) {
        ArrayList<Order> orderList = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                orderList.add(new Order(jsonObjects.getJSONObject(i), FROM_ACCOUNT_DRIVER_VIEW));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return orderList;
    }
}
