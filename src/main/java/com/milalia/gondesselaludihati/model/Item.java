/*
 * Builds Item objects from JSON server responses: one flat model covers many listing kinds, told
 * apart by the TYPE_ codes. The two-argument constructor picks a single branch by its condition
 * code. Each branch reads its own subset of keys through the TAG_ constants, and every field it
 * does not read keeps its Java or initializer default. The static fromJson helpers walk a
 * JSONArray and build one Item per element with a fixed condition, either into a new list or
 * appended to a list the caller passes in. Two private lookups turn server category and
 * sub-category ids into index positions of Utility.ItemCategoryEnum. Place items also carry child
 * Items, parsed through this same constructor with a different condition.
 */
package com.milalia.gondesselaludihati.model;

import android.net.Uri;

import com.milalia.gondesselaludihati.hlp.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Old Item Model for display Menu
 * Include Product, Service, Blog & Place model
 */
public class Item {
    public static final int CREATE = 0;
    public static final int UPDATE = 1;

    // CONDITION FROM MAPPING
    public static final int FROM_HOME = 0;
    /**
     * Condition codes select the constructor branch. Each value from 0 to 16 has exactly one
     * branch, and any other value matches none, so the item keeps only its default field values.
     */
    public static final int FROM_VIEW_MY_COMPONENT_LIST = 1;
    public static final int FROM_UPDATE_MY_LIST = 2;
    public static final int FROM_FEED_PRODUCT_POPULAR = 3;
    public static final int FROM_FEED_PRODUCT_RECOMMENDATION = 4;
    public static final int FROM_FEED_PRODUCT_OTHER = 5;
    public static final int FROM_ITEM_VIEW = 6;
    public static final int FROM_CART_VIEW = 7;
    public static final int FROM_CATEGORY_PRODUCT = 8;
    public static final int FROM_VIEW_MY_APP_LAYOUT = 9;
    public static final int FROM_SEARCH_PRODUCT = 10;
    public static final int FROM_CART_HEADER = 11;
    public static final int FROM_APP_VIEW = 12;
    public static final int FROM_APP_LIST_VIEW = 13;
    public static final int FROM_MY_LIST_SUBMENU = 14;
    public static final int FROM_CART_PPOB_VIEW = 15;
    public static final int FROM_PARTNER_PRODUCT_VIEW = 16;

    // TYPE DATA
    public static final int TYPE_PRODUCT = 0;
    /**
     * Type codes are compared against the parsed type field. Only TYPE_PRODUCT, TYPE_COURRIER and
     * TYPE_PLACE change which extra keys the constructor reads.
     */
    public static final int TYPE_SERVICE = 1;
    public static final int TYPE_BLOG = 2;
    public static final int TYPE_COURRIER = 3;
    public static final int TYPE_PLACE = 4;
    public static final int TYPE_PPOB = 5;
    public static final int TYPE_LINK = 6;
    public static final int TYPE_WIDGET = 7;
    public static final int TYPE_CTA = 8;

    // IMAGE DATA
    public static final int MAIN_IMAGE = 0;
    /**
     * Fixed number of image slots. It sizes the images and imagesUri arrays and bounds the image
     * loops, so it must not exceed the length of TAG_IMAGES, or those loops index past the key
     * array.
     */
    public static final int N_IMAGES = 5;

    public static final int USE_EXPEDITION_YES = 1;

    //COURRIER PARAM
    public static int COURRIER_TYPE_MOTOR = 0;
    /**
     * Courier kind codes. Unlike the other constant groups these are non-final statics, so they
     * are not compile-time constants and cannot serve as switch case labels.
     */
    public static int COURRIER_TYPE_CAR = 1;
    public static int COURRIER_TYPE_MINI_TRUCK = 2;
    public static int COURRIER_TYPE_TRUCK = 3;
    public static int COURRIER_TYPE_MINI_BUS = 4;
    public static int COURRIER_TYPE_BUS = 5;
    public static int COURRIER_TYPE_TRICYCLE = 6;
    public static int COURRIER_TYPE_SERVICE = 7;
    public static int COURRIER_TYPE_OTHER = 8;
    public String parent_unique_id;
    public String component_unique_id;
    public String view_uid;
    public String currency;
    public String title;
    public String content;
    /**
     * The initial -1 means no category. The parsing branches instead store 0 when the key is null
     * or missing, and -1 when the id matches no enum entry.
     */
    public int category = -1;
    public int sub_category = -1;
    public boolean purchasable;
    public int type;
    /**
     * Region ids start at -1 here, but the parsing branches write 0 when the key is null or
     * missing, so a parsed item never keeps -1 from this initializer.
     */
    public int province = -1;
    public int city = -1;
    public int district = -1;
    public int app_use_quantity = 0;
    /**
     * Has no initializer, so it holds Java's default 0; it pairs with APP_USE_QUANTITY_YES = 1 as
     * values for app_use_quantity.
     */
    public static int APP_USE_QUANTITY_NO;
    public static int APP_USE_QUANTITY_YES = 1;
    public int quantity;
    public int weight;
    /**
     * Slot i pairs with key TAG_IMAGES[i]. Most list branches fill only slot MAIN_IMAGE and leave
     * the other four null.
     */
    public String[] images = new String[N_IMAGES];
    /**
     * Not allocated here, so it stays null until something assigns it.
     */
    public boolean uploadFlag[];
    public boolean working_hour;
    public boolean by_appoinment;
    /**
     * One entry per day key in TAG_DAYS. The initializer allocates the array but each element
     * stays null until a parsing branch creates a WorkingHour for it.
     */
    public WorkingHour[] WorkingHours = new WorkingHour[N_WORKING_HOURS];
    public String province_name;
    public String city_name;
    public String district_name;
    public long min_price;
    public boolean premium_flag;
    public boolean set_origin_flag;
    public double origin_lat;
    public double origin_lng;
    public String origin_address;
    public boolean set_expedition_flag;
    public boolean set_destination_flag;
    public double destination_lat;
    public double destination_lng;
    public String destination_address;
    public int courrier_type;
    public int style;
    /**
     * Same size as images. No branch in this class fills it, so its slots stay null after parsing.
     */
    public Uri[] imagesUri = new Uri[N_IMAGES];
    /**
     * Set only by the update and item-view branches, and only for certain types or flags;
     * otherwise it stays null.
     */
    public ArrayList<ListProductVariant> listProductVariants;
    public ArrayList<ListCourrierPrice> listCourrierPrices;
    public ArrayList<ListCourrierService> listCourrierServices;
    public boolean add_service;
    public boolean use_variant;
    public int max_distance;
    public String parent_view_uid;
    public String parent_name;
    public String expedition;
    public String app_name;
    public String app_icon;
    public int like;
    public boolean flag_like;
    public int seen;
    public String share;
    public int sold;
    public boolean checked;
    public int qty;
    public int app_use_expedition = 0;
    public boolean change_parent;
    public boolean change_menu;
    public String component_view_uid;
    public String component_name;
    public ArrayList<Review> Reviews;
    /**
     * Child items of a place. It stays null unless a branch assigns it. The update branch, once it
     * reaches that step, always assigns a list, which may be empty.
     */
    public ArrayList<Item> listChildren;
    /**
     * Holds only the present image values, in key order, while images keeps one positional slot
     * per key. Only the item-view branch builds it.
     */
    public ArrayList<String> imagesView;
    public int hide_info_like;
    public int hide_info;
    public int hide_info_seller;
    public int hide_info_product;
    public int hide_info_rating;
    public int hide_info_message;
    public int hide_info_menu;
    public String app_view_uid;
    public int review_rating;
    public int review_count;
    public int seller_rating;
    public int seller_discussion_rate;
    public int seller_message_rate;
    public int discussion_count;
    public String user_name;
    public String user_phone;
    public int driver_flag;
    public String cart_unique_id;
    public int max_qty;
    public boolean price_custom;
    /**
     * Paging values for a place's children. When the keys are absent they default to 0 for places,
     * while non-place items in the update branch get 1.
     */
    public int numPage;
    public int currentPage;
    public int status;
    public boolean hide_image_flag;
    public String label_search;
    public String variant_view_uid;
    public String partner_view_uid;
    public int col_num;
    public int header;
    public int discount_flag;
    public String unique_id;
    public int is_open;
    public String close_status;
    public String text_buy;
    public int price_before_discount;
    public String text_quantity;
    public String courrier_icon;
    public String courrier_operator;
    public boolean courrier_show_warning;
    public int multi_flag;
    public int multi_limit;
    public long price;
    /**
     * JSON key names read by the constructor; changing any value changes which response field
     * fills the matching property.
     */
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_TITLE = "title";
    private static final String TAG_PRICE = "price";
    private static final String TAG_IMAGE = "image";
    private static final String TAG_CONTENT = "content";
    private static final String TAG_PROVINCE = "province";
    private static final String TAG_CITY = "city";
    private static final String TAG_DISTRICT = "district";
    private static final String TAG_PROVINCE_NAME = "province_name";
    private static final String TAG_CITY_NAME = "city_name";
    private static final String TAG_DISTRICT_NAME = "district_name";
    private static final String TAG_CATEGORY = "category_id";
    private static final String TAG_SUB_CATEGORY = "sub_category_id";
    private static final String TAG_CURRENCY = "currency";
    private static final String TAG_STATUS = "status";
    private static final String TAG_TYPE = "type";
    private static final String TAG_WEIGHT = "weight";
    private static final String TAG_QUANTITY = "quantity";
    private static final String TAG_USE_QUANTITY = "use_quantity";
    private static final String TAG_EXPEDITION = "expedition";
    private static final String TAG_APP_ICON = "app_icon";
    private static final String TAG_APP_NAME = "app_name";
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
    private static final String TAG_PARENT_NAME = "parent_name";
    private static final String TAG_LIKE = "num_like";
    private static final String TAG_FLAG_LIKE = "flag_like";
    private static final String TAG_SEEN = "seen";
    private static final String TAG_SHARE = "share";
    private static final String TAG_SOLD = "sold";
    private static final String TAG_COURRIER_TYPE = "courrier_type";
    private static final String TAG_COURRIER_OPERATOR = "courrier_operator";
    private static final String TAG_COURRIER_ICON = "courrier_icon";
    private static final String TAG_COURRIER_SHOW_WARNING = "courrier_show_warning";
    /**
     * Key for image slot i. The first entry is the same key as TAG_IMAGE, so slot MAIN_IMAGE reads
     * the same field in every branch.
     */
    private static final String[] TAG_IMAGES = new String[]{"image", "image2", "image3", "image4", "image5"};
    /**
     * Sizes WorkingHours and bounds the day loops. Each of the five per-day key arrays below has
     * exactly seven entries, so this must stay 7 or the loops fall out of step with them.
     */
    public static final int N_WORKING_HOURS = 7;
    private static final String TAG_WORKING_HOUR = "working_hour";
    private static final String TAG_BY_APPOINTMENT = "by_appointment";
    /**
     * Index i of every per-day array refers to the same day, so WorkingHours[i] is built from
     * day_(i+1) and the matching day(i+1)_ hour and minute keys.
     */
    private static final String[] TAG_DAYS = new String[]{"day_1", "day_2", "day_3", "day_4", "day_5", "day_6", "day_7"};
    private static final String[] TAG_START_HOURS = new String[]{"day1_start_hour", "day2_start_hour", "day3_start_hour", "day4_start_hour", "day5_start_hour", "day6_start_hour", "day7_start_hour"};
    private static final String[] TAG_START_MINUTES = new String[]{"day1_start_minute", "day2_start_minute", "day3_start_minute", "day4_start_minute", "day5_start_minute", "day6_start_minute", "day7_start_minute"};
    private static final String[] TAG_END_HOURS = new String[]{"day1_end_hour", "day2_end_hour", "day3_end_hour", "day4_end_hour", "day5_end_hour", "day6_end_hour", "day7_end_hour"};
    private static final String[] TAG_END_MINUTES = new String[]{"day1_end_minute", "day2_end_minute", "day3_end_minute", "day4_end_minute", "day5_end_minute", "day6_end_minute", "day7_end_minute"};
    private static final String TAG_PREMIUM_FLAG = "premium_flag";
    private static final String TAG_USE_VARIANT = "use_variant";
    private static final String TAG_MAX_DISTANCE = "max_distance";
    private static final String TAG_DRIVER_FLAG = "driver_flag";
    private static final String TAG_STYLE = "style";
    private static final String TAG_USE_EXPEDITION = "use_expedition";
    private static final String TAG_PURCHASABLE = "purchasable";
    private static final String TAG_PRICE_CUSTOM = "price_custom";
    private static final String TAG_ADD_SERVICE = "add_service";
    private static final String TAG_APP_VIEW_UID = "app_view_uid";
    private static final String TAG_REVIEW_RATING = "review_rating";
    private static final String TAG_REVIEW_COUNT = "review_count";
    private static final String TAG_DISCUSSION_COUNT = "discussion_count";
    private static final String TAG_SELLER_RATING = "seller_rating";
    private static final String TAG_SELLER_DISCUSSION_RATE = "seller_discussion_rate";
    private static final String TAG_SELLER_MESSAGE_RATE = "seller_message_rate";
    private static final String TAG_USER_NAME = "user_name";
    private static final String TAG_USER_PHONE = "user_phone";
    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    private static final String TAG_COMPONENT_NAME = "component_name";
    private static final String TAG_MIN_PRICE = "min_price";
    private static final String TAG_ORIGIN_LAT = "origin_lat";
    private static final String TAG_ORIGIN_LNG = "origin_lng";
    private static final String TAG_ORIGIN_ADDRESS = "origin_address";
    private static final String TAG_DESTINATION_LAT = "destination_lat";
    private static final String TAG_DESTINATION_LNG = "destination_lng";
    private static final String TAG_DESTINATION_ADDRESS = "destination_address";
    private static final String TAG_LIST_PRODUCT_VARIANT = "list_product_variant";
    private static final String TAG_LIST_COURRIER_SERVICE = "list_courrier_service";
    private static final String TAG_LIST_COURRIER_PRICE = "list_courrier_price";
    private static final String TAG_LIST_CHILDREN = "list_children";
    private static final String TAG_HIDE_INFO_LIKE = "hide_info_like";
    private static final String TAG_HIDE_INFO = "hide_info";
    private static final String TAG_HIDE_INFO_SELLER = "hide_info_seller";
    private static final String TAG_HIDE_INFO_PRODUCT = "hide_info_product";
    private static final String TAG_HIDE_INFO_RATING = "hide_info_rating";
    private static final String TAG_HIDE_INFO_MESSAGE = "hide_info_message";
    private static final String TAG_HIDE_INFO_MENU = "hide_info_menu";
    private static final String TAG_CHECKED = "checked";
    private static final String TAG_QTY = "qty";
    private static final String TAG_SET_ORIGIN_FLAG = "set_origin_flag";
    private static final String TAG_SET_EXPEDITION_FLAG = "set_expedition_flag";
    private static final String TAG_SET_DESTINATION_FLAG = "set_destination_flag";
    private static final String TAG_CART_UNIQUE_ID = "cart_unique_id";
    private static final String TAG_MAX_QTY = "max_qty";
    private static final String TAG_CURRENT_PAGE = "currentPage";
    private static final String TAG_NUM_PAGE = "numPage";
    private static final String TAG_IS_OPEN = "is_open";
    private static final String TAG_HIDE_IMAGE_FLAG = "hide_image_flag";
    private static final String TAG_LABEL_SEARCH = "label_search";
    private static final String TAG_VARIANT_VIEW_UID = "variant_view_uid";
    private static final String TAG_PARTNER_VIEW_UID = "partner_view_uid";
    private static final String TAG_COL_NUM = "col_num";
    private static final String TAG_HEADER = "header";
    private static final String TAG_DISCOUNT_FLAG = "discount_flag";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_CLOSE_STATUS = "close_status";
    private static final String TAG_TEXT_BUY = "text_buy";
    private static final String TAG_TEXT_QUANTITY = "text_quantity";
    private static final String TAG_PRICE_BEFORE_DISCOUNT = "price_before_discount";
    private static final String TAG_MULTI_FLAG = "multi_flag";
    private static final String TAG_MULTI_LIMIT = "multi_limit";

    /**
     * Empty item, image and working hour slots are allocated by the field initializers
     */
    public Item() {
    }

    /**
     * Constructor to convert JSON object into a Java class instance
     */
    public Item(JSONObject object, int condition) {
        // Fresh arrays are allocated before branching, so every instance starts with null image,
        // URI and working-hour slots whatever the condition is.
        images = new String[N_IMAGES];
        imagesUri = new Uri[N_IMAGES];
        WorkingHours = new WorkingHour[N_WORKING_HOURS];

        // Exactly one branch runs. A condition outside 0..16 matches none and leaves every field
        // at its default.
        if (condition == FROM_HOME) {
            // Any JSONException, such as getString on a missing key, is printed and swallowed, so
            // the constructor never throws it. Fields assigned before the failing read keep their
            // values; every later read in that branch is skipped.
            try {
                // Home, the three feed branches, category and search read the same five keys.
                // view_uid, title, image and currency are required, and price is optional.
                view_uid = object.getString(TAG_VIEW_UID);
                title = object.getString(TAG_TITLE);
                images[MAIN_IMAGE] = object.getString(TAG_IMAGE);
                currency = object.getString(TAG_CURRENCY);
                // isNull is true for a missing key as well as for JSON null, so price falls back
                // to 0 there. A bare getLong would throw on a missing key.
                price = !object.isNull(TAG_PRICE) ? object.getLong(TAG_PRICE) : 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (condition == FROM_VIEW_MY_COMPONENT_LIST) {
            try {
                // Same reads as the home mapping, plus a required purchasable flag.
                view_uid = object.getString(TAG_VIEW_UID);
                title = object.getString(TAG_TITLE);
                images[MAIN_IMAGE] = object.getString(TAG_IMAGE);
                currency = object.getString(TAG_CURRENCY);
                price = !object.isNull(TAG_PRICE) ? object.getLong(TAG_PRICE) : 0;
                currency = object.getString(TAG_CURRENCY);
                // The flag arrives as an integer and only 1 counts as true, so 0, 2 or -1 all give
                // false.
                purchasable = object.getInt(TAG_PURCHASABLE) == 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (condition == FROM_UPDATE_MY_LIST) {
            // Reads attributes, region ids and names, all five images, weekly hours, origin and
            // destination data, then type-specific lists. view_uid is not read in this branch.
            try {
                // Optional strings are read behind the isNull guard and fall back to null, so
                // callers must null-check them.
                component_view_uid = !object.isNull(TAG_COMPONENT_VIEW_UID) ? object.getString(TAG_COMPONENT_VIEW_UID) : null;
                component_name = !object.isNull(TAG_COMPONENT_NAME) ? object.getString(TAG_COMPONENT_NAME) : null;

                parent_view_uid = !object.isNull(TAG_PARENT_VIEW_UID) ? object.getString(TAG_PARENT_VIEW_UID) : null;
                parent_name = !object.isNull(TAG_PARENT_NAME) ? object.getString(TAG_PARENT_NAME) : null;

                title = object.getString(TAG_TITLE);
                content = !object.isNull(TAG_CONTENT) ? object.getString(TAG_CONTENT) : null;
                // getCategory turns the server category id into an ItemCategoryEnum index. An
                // absent key gives 0 and an unknown id gives -1.
                this.category = !object.isNull(TAG_CATEGORY) ? getCategory(object.getInt(TAG_CATEGORY)) : 0;
                // Must run after category is set, because getSubCategory looks inside the enum
                // entry at that index. If category is -1, any present id yields -1. An absent
                // sub_category_id yields 0 whatever the category is.
                this.sub_category = !object.isNull(TAG_SUB_CATEGORY) ? getSubCategory(this.category, object.getInt(TAG_SUB_CATEGORY)) : 0;
                purchasable = object.getInt(TAG_PURCHASABLE) == 1;
                currency = !object.isNull(TAG_CURRENCY) ? object.getString(TAG_CURRENCY) : null;
                price = !object.isNull(TAG_PRICE) ? object.getLong(TAG_PRICE) : 0;
                quantity = !object.isNull(TAG_QUANTITY) ? object.getInt(TAG_QUANTITY) : 0;
                weight = !object.isNull(TAG_WEIGHT) ? object.getInt(TAG_WEIGHT) : 0;
                province = !object.isNull(TAG_PROVINCE) ? object.getInt(TAG_PROVINCE) : 0;
                city = !object.isNull(TAG_CITY) ? object.getInt(TAG_CITY) : 0;
                district = !object.isNull(TAG_DISTRICT) ? object.getInt(TAG_DISTRICT) : 0;
                province_name = !object.isNull(TAG_PROVINCE_NAME) ? object.getString(TAG_PROVINCE_NAME) : null;
                city_name = !object.isNull(TAG_CITY_NAME) ? object.getString(TAG_CITY_NAME) : null;
                district_name = !object.isNull(TAG_DISTRICT_NAME) ? object.getString(TAG_DISTRICT_NAME) : null;
                app_use_quantity = !object.isNull(TAG_USE_QUANTITY) ? object.getInt(TAG_USE_QUANTITY) : 0;
                // type has no isNull fallback here. If the key is missing, the read throws and
                // every later step of this branch is skipped, including images, hours and the
                // type-specific lists.
                type = object.getInt(TAG_TYPE);

                // Reads all five image keys in order. A missing key stops the loop and skips the
                // rest of the branch.
                for (int i = 0; i < N_IMAGES; i++) {
                    images[i] = object.getString(TAG_IMAGES[i]);
                }

                working_hour = object.getInt(TAG_WORKING_HOUR) == 1;
                by_appoinment = object.getInt(TAG_BY_APPOINTMENT) == 1;

                // Builds one WorkingHour per day. Absent values default to an unchecked 08:00 to
                // 17:00 window. For example, day_3 = 1 with no hour keys gives WorkingHours[2]
                // checked from 8:00 to 17:00. Unlike the item-view branch, position is not
                // assigned here.
                for (int i = 0; i < N_WORKING_HOURS; i++) {
                    WorkingHours[i] = new WorkingHour();
                    WorkingHours[i].dayCheck = (!object.isNull(TAG_DAYS[i]) ? object.getInt(TAG_DAYS[i]) == 1 : false);
                    WorkingHours[i].startTimeHour = !object.isNull(TAG_START_HOURS[i]) ? object.getInt(TAG_START_HOURS[i]) : 8;
                    WorkingHours[i].startTimeMinute = !object.isNull(TAG_START_MINUTES[i]) ? object.getInt(TAG_START_MINUTES[i]) : 0;
                    WorkingHours[i].endTimeHour = !object.isNull(TAG_END_HOURS[i]) ? object.getInt(TAG_END_HOURS[i]) : 17;
                    WorkingHours[i].endTimeMinute = !object.isNull(TAG_END_MINUTES[i]) ? object.getInt(TAG_END_MINUTES[i]) : 0;
                }
                min_price = !object.isNull(TAG_MIN_PRICE) ? object.getLong(TAG_MIN_PRICE) : 0;

                // The origin, expedition and destination flags are required integers. The
                // coordinates next to them default to 0 and the addresses to null.
                set_origin_flag = object.getInt(TAG_SET_ORIGIN_FLAG) == 1;
                origin_lat = !object.isNull(TAG_ORIGIN_LAT) ? object.getDouble(TAG_ORIGIN_LAT) : 0;
                origin_lng = !object.isNull(TAG_ORIGIN_LNG) ? object.getDouble(TAG_ORIGIN_LNG) : 0;
                origin_address = !object.isNull(TAG_ORIGIN_ADDRESS) ? object.getString(TAG_ORIGIN_ADDRESS) : null;

                set_expedition_flag = object.getInt(TAG_SET_EXPEDITION_FLAG) == 1;
                set_destination_flag = object.getInt(TAG_SET_DESTINATION_FLAG) == 1;
                destination_lat = !object.isNull(TAG_DESTINATION_LAT) ? object.getDouble(TAG_DESTINATION_LAT) : 0;
                destination_lng = !object.isNull(TAG_DESTINATION_LNG) ? object.getDouble(TAG_DESTINATION_LNG) : 0;
                destination_address = !object.isNull(TAG_DESTINATION_ADDRESS) ? object.getString(TAG_DESTINATION_ADDRESS) : null;

                // Optional boolean flags combine the isNull guard with == 1, so an absent value
                // and 0 both give false.
                premium_flag = !object.isNull(TAG_PREMIUM_FLAG) ? object.getInt(TAG_PREMIUM_FLAG) == 1 : false;
                courrier_show_warning = !object.isNull(TAG_COURRIER_SHOW_WARNING) ? object.getInt(TAG_COURRIER_SHOW_WARNING) == 1 : false;
                courrier_type = !object.isNull(TAG_COURRIER_TYPE) ? object.getInt(TAG_COURRIER_TYPE) : 0;
                // price_custom, add_service and use_variant have no guard, so each key must be
                // present or the rest of the branch is skipped.
                price_custom = object.getInt(TAG_PRICE_CUSTOM) == 1;
                add_service = object.getInt(TAG_ADD_SERVICE) == 1;
                use_variant = object.getInt(TAG_USE_VARIANT) == 1;
                // A missing or null max_distance defaults to 10000.
                max_distance = !object.isNull(TAG_MAX_DISTANCE) ? object.getInt(TAG_MAX_DISTANCE) : 10000;
                style = !object.isNull(TAG_STYLE) ? object.getInt(TAG_STYLE) : 0;

                // getJSONArray requires its key, so a product without list_product_variant throws
                // here and skips every later field.
                if (type == TYPE_PRODUCT) {
                    listProductVariants = ListProductVariant.fromJsonMyListUpdate(object.getJSONArray(TAG_LIST_PRODUCT_VARIANT));
                }

                // Courier prices are read before services. If the price list is missing, the
                // service list is never parsed and both fields stay null.
                if (type == TYPE_COURRIER) {
                    listCourrierPrices = ListCourrierPrice.fromJsonMyListUpdate(object.getJSONArray(TAG_LIST_COURRIER_PRICE));
                }

                if (type == TYPE_COURRIER) {
                    listCourrierServices = ListCourrierService.fromJsonMyListUpdate(object.getJSONArray(TAG_LIST_COURRIER_SERVICE));
                }

                // Place children are parsed with the FROM_VIEW_MY_COMPONENT_LIST condition. That
                // branch reads no list_children key, so nesting stops at one level. For places,
                // list_children itself is required.
                if (type == TYPE_PLACE) {
                    numPage = !object.isNull(TAG_NUM_PAGE) ? object.getInt(TAG_NUM_PAGE) : 0;
                    currentPage = !object.isNull(TAG_CURRENT_PAGE) ? object.getInt(TAG_CURRENT_PAGE) : 0;
                    listChildren = fromJsonMyComponentList(object.getJSONArray(TAG_LIST_CHILDREN), new ArrayList<Item>());
                } else {
                    // Non-place items get an empty list and page 1 of 1, so listChildren is never
                    // null once this step runs.
                    listChildren = new ArrayList<>();
                    numPage = 1;
                    currentPage = 1;
                }

                // status defaults to 1 when the key is null or missing.
                status = !object.isNull(TAG_STATUS) ? object.getInt(TAG_STATUS) : 1;
                hide_image_flag = object.getInt(TAG_HIDE_IMAGE_FLAG) == 1;
                label_search = !object.isNull(TAG_LABEL_SEARCH) ? object.getString(TAG_LABEL_SEARCH) : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (condition == FROM_FEED_PRODUCT_POPULAR) {
            try {
                view_uid = object.getString(TAG_VIEW_UID);
                title = object.getString(TAG_TITLE);
                images[MAIN_IMAGE] = object.getString(TAG_IMAGE);
                currency = object.getString(TAG_CURRENCY);
                price = !object.isNull(TAG_PRICE) ? object.getLong(TAG_PRICE) : 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (condition == FROM_FEED_PRODUCT_RECOMMENDATION) {
            try {
                view_uid = object.getString(TAG_VIEW_UID);
                title = object.getString(TAG_TITLE);
                images[MAIN_IMAGE] = object.getString(TAG_IMAGE);
                currency = object.getString(TAG_CURRENCY);
                price = !object.isNull(TAG_PRICE) ? object.getLong(TAG_PRICE) : 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (condition == FROM_FEED_PRODUCT_OTHER) {
            try {
                view_uid = object.getString(TAG_VIEW_UID);
                title = object.getString(TAG_TITLE);
                images[MAIN_IMAGE] = object.getString(TAG_IMAGE);
                currency = object.getString(TAG_CURRENCY);
                price = !object.isNull(TAG_PRICE) ? object.getLong(TAG_PRICE) : 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (condition == FROM_ITEM_VIEW) {
            try {
                // The widest mapping. content and currency are required here, unlike the update
                // branch where both may be null.
                view_uid = object.getString(TAG_VIEW_UID);
                title = object.getString(TAG_TITLE);
                content = object.getString(TAG_CONTENT);
                currency = object.getString(TAG_CURRENCY);
                this.category = !object.isNull(TAG_CATEGORY) ? getCategory(object.getInt(TAG_CATEGORY)) : 0;
                this.sub_category = !object.isNull(TAG_SUB_CATEGORY) ? getSubCategory(this.category, object.getInt(TAG_SUB_CATEGORY)) : 0;
                purchasable = object.getInt(TAG_PURCHASABLE) == 1;
                price = !object.isNull(TAG_PRICE) ? object.getLong(TAG_PRICE) : 0;
                quantity = !object.isNull(TAG_QUANTITY) ? object.getInt(TAG_QUANTITY) : 0;
                weight = !object.isNull(TAG_WEIGHT) ? object.getInt(TAG_WEIGHT) : 0;
                province = !object.isNull(TAG_PROVINCE) ? object.getInt(TAG_PROVINCE) : 0;
                city = !object.isNull(TAG_CITY) ? object.getInt(TAG_CITY) : 0;
                district = !object.isNull(TAG_DISTRICT) ? object.getInt(TAG_DISTRICT) : 0;
                province_name = !object.isNull(TAG_PROVINCE_NAME) ? object.getString(TAG_PROVINCE_NAME) : null;
                city_name = !object.isNull(TAG_CITY_NAME) ? object.getString(TAG_CITY_NAME) : null;
                district_name = !object.isNull(TAG_DISTRICT_NAME) ? object.getString(TAG_DISTRICT_NAME) : null;
                app_use_quantity = !object.isNull(TAG_USE_QUANTITY) ? object.getInt(TAG_USE_QUANTITY) : 0;
                app_use_expedition = !object.isNull(TAG_USE_EXPEDITION) ? object.getInt(TAG_USE_EXPEDITION) : 0;
                type = object.getInt(TAG_TYPE);
                expedition = !object.isNull(TAG_EXPEDITION) ? object.getString(TAG_EXPEDITION) : null;
                app_name = !object.isNull(TAG_APP_NAME) ? object.getString(TAG_APP_NAME) : null;
                app_icon = !object.isNull(TAG_APP_ICON) ? object.getString(TAG_APP_ICON) : null;
                sold = !object.isNull(TAG_SOLD) ? object.getInt(TAG_SOLD) : 0;
                seen = !object.isNull(TAG_SEEN) ? object.getInt(TAG_SEEN) : 0;
                like = !object.isNull(TAG_LIKE) ? object.getInt(TAG_LIKE) : 0;
                // Any positive flag_like counts as liked, unlike the == 1 checks used for other
                // flags. A value of 2 gives true here, while purchasable = 2 gives false. The key
                // is required.
                flag_like = object.getInt(TAG_FLAG_LIKE) > 0;

                review_rating = !object.isNull(TAG_REVIEW_RATING) ? object.getInt(TAG_REVIEW_RATING) : 0;
                review_count = !object.isNull(TAG_REVIEW_COUNT) ? object.getInt(TAG_REVIEW_COUNT) : 0;
                seller_rating = !object.isNull(TAG_SELLER_RATING) ? object.getInt(TAG_SELLER_RATING) : 0;
                seller_discussion_rate = !object.isNull(TAG_SELLER_DISCUSSION_RATE) ? object.getInt(TAG_SELLER_DISCUSSION_RATE) : 0;
                seller_message_rate = !object.isNull(TAG_SELLER_MESSAGE_RATE) ? object.getInt(TAG_SELLER_MESSAGE_RATE) : 0;
                app_view_uid = !object.isNull(TAG_APP_VIEW_UID) ? object.getString(TAG_APP_VIEW_UID) : null;
                discussion_count = !object.isNull(TAG_DISCUSSION_COUNT) ? object.getInt(TAG_DISCUSSION_COUNT) : 0;
                purchasable = object.getInt(TAG_PURCHASABLE) == 1;
                share = !object.isNull(TAG_SHARE) ? object.getString(TAG_SHARE) : null;

                // imagesView collects only the non-null image keys, in key order. For example,
                // values present only at image and image3 give a two-element list.
                imagesView = new ArrayList<>();

                for (int i = 0; i < N_IMAGES; i++) {
                    if (!object.isNull(TAG_IMAGES[i])) {
                        imagesView.add(object.getString(TAG_IMAGES[i]));
                    }
                    images[i] = object.getString(TAG_IMAGES[i]);
                }

                working_hour = object.getInt(TAG_WORKING_HOUR) == 1;
                by_appoinment = object.getInt(TAG_BY_APPOINTMENT) == 1;

                // Same day loop as the update branch, but each entry also records its index in
                // position.
                for (int i = 0; i < N_WORKING_HOURS; i++) {
                    WorkingHours[i] = new WorkingHour();
                    WorkingHours[i].position = i;
                    WorkingHours[i].dayCheck = (!object.isNull(TAG_DAYS[i]) ? object.getInt(TAG_DAYS[i]) == 1 : false);
                    WorkingHours[i].startTimeHour = !object.isNull(TAG_START_HOURS[i]) ? object.getInt(TAG_START_HOURS[i]) : 8;
                    WorkingHours[i].startTimeMinute = !object.isNull(TAG_START_MINUTES[i]) ? object.getInt(TAG_START_MINUTES[i]) : 0;
                    WorkingHours[i].endTimeHour = !object.isNull(TAG_END_HOURS[i]) ? object.getInt(TAG_END_HOURS[i]) : 17;
                    WorkingHours[i].endTimeMinute = !object.isNull(TAG_END_MINUTES[i]) ? object.getInt(TAG_END_MINUTES[i]) : 0;
                }
                min_price = !object.isNull(TAG_MIN_PRICE) ? object.getLong(TAG_MIN_PRICE) : 0;
                user_name = !object.isNull(TAG_USER_NAME) ? object.getString(TAG_USER_NAME) : null;
                user_phone = !object.isNull(TAG_USER_PHONE) ? object.getString(TAG_USER_PHONE) : null;

                set_origin_flag = object.getInt(TAG_SET_ORIGIN_FLAG) == 1;
                origin_lat = !object.isNull(TAG_ORIGIN_LAT) ? object.getDouble(TAG_ORIGIN_LAT) : 0;
                origin_lng = !object.isNull(TAG_ORIGIN_LNG) ? object.getDouble(TAG_ORIGIN_LNG) : 0;
                origin_address = !object.isNull(TAG_ORIGIN_ADDRESS) ? object.getString(TAG_ORIGIN_ADDRESS) : null;

                set_destination_flag = object.getInt(TAG_SET_DESTINATION_FLAG) == 1;
                destination_lat = !object.isNull(TAG_DESTINATION_LAT) ? object.getDouble(TAG_DESTINATION_LAT) : 0;
                destination_lng = !object.isNull(TAG_DESTINATION_LNG) ? object.getDouble(TAG_DESTINATION_LNG) : 0;
                destination_address = !object.isNull(TAG_DESTINATION_ADDRESS) ? object.getString(TAG_DESTINATION_ADDRESS) : null;

                // reviews is a required array handed to Review.fromItemView. If it is missing,
                // every field from premium_flag onward keeps its default.
                Reviews = Review.fromItemView(object.getJSONArray("reviews"));
                premium_flag = !object.isNull(TAG_PREMIUM_FLAG) ? object.getInt(TAG_PREMIUM_FLAG) == 1 : false;
                hide_info_like = !object.isNull(TAG_HIDE_INFO_LIKE) ? object.getInt(TAG_HIDE_INFO_LIKE) : 0;
                hide_info = !object.isNull(TAG_HIDE_INFO) ? object.getInt(TAG_HIDE_INFO) : 0;
                hide_info_seller = !object.isNull(TAG_HIDE_INFO_SELLER) ? object.getInt(TAG_HIDE_INFO_SELLER) : 0;
                hide_info_product = !object.isNull(TAG_HIDE_INFO_PRODUCT) ? object.getInt(TAG_HIDE_INFO_PRODUCT) : 0;
                hide_info_rating = !object.isNull(TAG_HIDE_INFO_RATING) ? object.getInt(TAG_HIDE_INFO_RATING) : 0;
                hide_info_message = !object.isNull(TAG_HIDE_INFO_MESSAGE) ? object.getInt(TAG_HIDE_INFO_MESSAGE) : 0;
                hide_info_menu = !object.isNull(TAG_HIDE_INFO_MENU) ? object.getInt(TAG_HIDE_INFO_MENU) : 0;
                driver_flag = !object.isNull(TAG_DRIVER_FLAG) ? object.getInt(TAG_DRIVER_FLAG) : 0;

                courrier_type = !object.isNull(TAG_COURRIER_TYPE) ? object.getInt(TAG_COURRIER_TYPE) : 0;
                price_custom = object.getInt(TAG_PRICE_CUSTOM) == 1;
                add_service = object.getInt(TAG_ADD_SERVICE) == 1;
                max_distance = !object.isNull(TAG_MAX_DISTANCE) ? object.getInt(TAG_MAX_DISTANCE) : 10000;
                style = !object.isNull(TAG_STYLE) ? object.getInt(TAG_STYLE) : 0;
                // col_num defaults to 3 and header to 0 when absent.
                col_num = !object.isNull(TAG_COL_NUM) ? object.getInt(TAG_COL_NUM) : 3;
                header = !object.isNull(TAG_HEADER) ? object.getInt(TAG_HEADER) : 0;

                // Here the courier lists are guarded by isNull, so a missing list leaves the field
                // null instead of ending the branch.
                if (type == TYPE_COURRIER && !object.isNull(TAG_LIST_COURRIER_PRICE)) {
                    listCourrierPrices = ListCourrierPrice.fromJsonItemView(object.getJSONArray(TAG_LIST_COURRIER_PRICE));
                }

                if (type == TYPE_COURRIER && !object.isNull(TAG_LIST_COURRIER_SERVICE)) {
                    listCourrierServices = ListCourrierService.fromJsonItemView(object.getJSONArray(TAG_LIST_COURRIER_SERVICE));
                }

                // Place children are built by fromJsonListChildren with the FROM_APP_LIST_VIEW
                // mapping, which reads no nested list, so children have no children of their own.
                // For other types listChildren stays null.
                if (type == TYPE_PLACE) {
                    numPage = !object.isNull(TAG_NUM_PAGE) ? object.getInt(TAG_NUM_PAGE) : 0;
                    currentPage = !object.isNull(TAG_CURRENT_PAGE) ? object.getInt(TAG_CURRENT_PAGE) : 0;
                    listChildren = fromJsonListChildren(object.getJSONArray(TAG_LIST_CHILDREN), new ArrayList<Item>());
                }

                parent_view_uid = !object.isNull(TAG_PARENT_VIEW_UID) ? object.getString(TAG_PARENT_VIEW_UID) : null;
                // Because of the short-circuit, an absent use_variant is false and getInt is never
                // called. The variant array is read only when the flag equals 1, and it is then
                // required.
                use_variant = !object.isNull(TAG_USE_VARIANT) && object.getInt(TAG_USE_VARIANT) == 1;
                if (use_variant) {
                    listProductVariants = ListProductVariant.fromJsonItemView(object.getJSONArray(TAG_LIST_PRODUCT_VARIANT));
                }
                partner_view_uid = !object.isNull(TAG_PARTNER_VIEW_UID) ? object.getString(TAG_PARTNER_VIEW_UID) : null;
                hide_image_flag = object.getInt(TAG_HIDE_IMAGE_FLAG) == 1;
                discount_flag = !object.isNull(TAG_DISCOUNT_FLAG) ? object.getInt(TAG_DISCOUNT_FLAG) : 0;
                label_search = !object.isNull(TAG_LABEL_SEARCH) ? object.getString(TAG_LABEL_SEARCH) : null;
                // is_open defaults to 1 when the key is null or missing.
                is_open = !object.isNull(TAG_IS_OPEN) ? object.getInt(TAG_IS_OPEN) : 1;
                close_status = !object.isNull(TAG_CLOSE_STATUS) ? object.getString(TAG_CLOSE_STATUS) : null;
                text_buy = !object.isNull(TAG_TEXT_BUY) ? object.getString(TAG_TEXT_BUY) : null;
                price_before_discount = !object.isNull(TAG_PRICE_BEFORE_DISCOUNT) ? object.getInt(TAG_PRICE_BEFORE_DISCOUNT) : 0;
                text_quantity = !object.isNull(TAG_TEXT_QUANTITY) ? object.getString(TAG_TEXT_QUANTITY) : null;
                courrier_icon = !object.isNull(TAG_COURRIER_ICON) ? object.getString(TAG_COURRIER_ICON) : null;
                courrier_operator = !object.isNull(TAG_COURRIER_OPERATOR) ? object.getString(TAG_COURRIER_OPERATOR) : null;

                multi_flag = !object.isNull(TAG_MULTI_FLAG) ? object.getInt(TAG_MULTI_FLAG) : 0;
                multi_limit = !object.isNull(TAG_MULTI_LIMIT) ? object.getInt(TAG_MULTI_LIMIT) : 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (condition == FROM_CART_VIEW) {
            try {
                // type defaults to 0, the TYPE_PRODUCT code, when absent. cart_unique_id, title,
                // image and currency are required.
                type = !object.isNull(TAG_TYPE) ? object.getInt(TAG_TYPE) : 0;
                cart_unique_id = object.getString(TAG_CART_UNIQUE_ID);
                title = object.getString(TAG_TITLE);
                images[MAIN_IMAGE] = object.getString(TAG_IMAGE);
                currency = object.getString(TAG_CURRENCY);
                price = !object.isNull(TAG_PRICE) ? object.getLong(TAG_PRICE) : 0;
                qty = !object.isNull(TAG_QTY) ? object.getInt(TAG_QTY) : 0;
                max_qty = !object.isNull(TAG_MAX_QTY) ? object.getInt(TAG_MAX_QTY) : 0;
                weight = !object.isNull(TAG_WEIGHT) ? object.getInt(TAG_WEIGHT) : 0;
                view_uid = !object.isNull("list_view_uid") ? object.getString("list_view_uid") : null; // list_view_uid of product
                app_use_quantity = !object.isNull(TAG_USE_QUANTITY) ? object.getInt(TAG_USE_QUANTITY) : 0;
                variant_view_uid = !object.isNull(TAG_VARIANT_VIEW_UID) ? object.getString(TAG_VARIANT_VIEW_UID) : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (condition == FROM_CATEGORY_PRODUCT) {
            try {
                view_uid = object.getString(TAG_VIEW_UID);
                title = object.getString(TAG_TITLE);
                images[MAIN_IMAGE] = object.getString(TAG_IMAGE);
                currency = object.getString(TAG_CURRENCY);
                price = !object.isNull(TAG_PRICE) ? object.getLong(TAG_PRICE) : 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (condition == FROM_VIEW_MY_APP_LAYOUT) {
            try {
                // unique_id is required and read first, so if it is missing even view_uid stays
                // unset.
                unique_id = object.getString(TAG_UNIQUE_ID);
                view_uid = object.getString(TAG_VIEW_UID);
                title = object.getString(TAG_TITLE);
                images[MAIN_IMAGE] = object.getString(TAG_IMAGE);
                currency = object.getString(TAG_CURRENCY);
                price = !object.isNull(TAG_PRICE) ? object.getLong(TAG_PRICE) : 0;
                currency = object.getString(TAG_CURRENCY);
                purchasable = object.getInt(TAG_PURCHASABLE) == 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (condition == FROM_SEARCH_PRODUCT) {
            try {
                view_uid = object.getString(TAG_VIEW_UID);
                title = object.getString(TAG_TITLE);
                images[MAIN_IMAGE] = object.getString(TAG_IMAGE);
                currency = object.getString(TAG_CURRENCY);
                price = !object.isNull(TAG_PRICE) ? object.getLong(TAG_PRICE) : 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (condition == FROM_CART_HEADER) {
            // Same reads as the cart view without the quantity-mode and variant fields, plus the
            // checked flag.
            try {
                type = !object.isNull(TAG_TYPE) ? object.getInt(TAG_TYPE) : 0;
                cart_unique_id = object.getString(TAG_CART_UNIQUE_ID);
                title = object.getString(TAG_TITLE);
                images[MAIN_IMAGE] = object.getString(TAG_IMAGE);
                currency = object.getString(TAG_CURRENCY);
                price = !object.isNull(TAG_PRICE) ? object.getLong(TAG_PRICE) : 0;
                qty = !object.isNull(TAG_QTY) ? object.getInt(TAG_QTY) : 0;
                max_qty = !object.isNull(TAG_MAX_QTY) ? object.getInt(TAG_MAX_QTY) : 0;
                weight = !object.isNull(TAG_WEIGHT) ? object.getInt(TAG_WEIGHT) : 0;
                view_uid = !object.isNull("list_view_uid") ? object.getString("list_view_uid") : null; // list_view_uid of product
                // checked is true when the key is missing or null; otherwise only 1 gives true and
                // 0 gives false.
                checked = object.isNull(TAG_CHECKED) || object.getInt(TAG_CHECKED) == 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (condition == FROM_APP_VIEW) {
            // type, content and the limits are optional here. use_variant is parsed, but no
            // variant list is read in this branch.
            try {
                view_uid = object.getString(TAG_VIEW_UID);
                title = object.getString(TAG_TITLE);
                images[MAIN_IMAGE] = object.getString(TAG_IMAGE);
                currency = object.getString(TAG_CURRENCY);
                price = !object.isNull(TAG_PRICE) ? object.getLong(TAG_PRICE) : 0;
                currency = object.getString(TAG_CURRENCY);
                purchasable = object.getInt(TAG_PURCHASABLE) == 1;
                type = !object.isNull(TAG_TYPE) ? object.getInt(TAG_TYPE) : 0;
                content = !object.isNull(TAG_CONTENT) ? object.getString(TAG_CONTENT) : null;
                max_qty = !object.isNull(TAG_MAX_QTY) ? object.getInt(TAG_MAX_QTY) : 0;
                app_use_quantity = !object.isNull(TAG_USE_QUANTITY) ? object.getInt(TAG_USE_QUANTITY) : 0;
                app_view_uid = !object.isNull(TAG_APP_VIEW_UID) ? object.getString(TAG_APP_VIEW_UID) : null;
                use_variant = !object.isNull(TAG_USE_VARIANT) && object.getInt(TAG_USE_VARIANT) == 1;
                partner_view_uid = !object.isNull(TAG_PARTNER_VIEW_UID) ? object.getString(TAG_PARTNER_VIEW_UID) : null;
                style = !object.isNull(TAG_STYLE) ? object.getInt(TAG_STYLE) : 0;
                label_search = !object.isNull(TAG_LABEL_SEARCH) ? object.getString(TAG_LABEL_SEARCH) : null;
                text_buy = !object.isNull(TAG_TEXT_BUY) ? object.getString(TAG_TEXT_BUY) : null;
                price_before_discount = !object.isNull(TAG_PRICE_BEFORE_DISCOUNT) ? object.getInt(TAG_PRICE_BEFORE_DISCOUNT) : 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (condition == FROM_APP_LIST_VIEW) {
            // Same reads as the app view except use_variant. The same mapping also builds a
            // place's children in the item-view branch.
            try {
                view_uid = object.getString(TAG_VIEW_UID);
                title = object.getString(TAG_TITLE);
                images[MAIN_IMAGE] = object.getString(TAG_IMAGE);
                currency = object.getString(TAG_CURRENCY);
                price = !object.isNull(TAG_PRICE) ? object.getLong(TAG_PRICE) : 0;
                currency = object.getString(TAG_CURRENCY);
                purchasable = object.getInt(TAG_PURCHASABLE) == 1;
                type = !object.isNull(TAG_TYPE) ? object.getInt(TAG_TYPE) : 0;
                content = !object.isNull(TAG_CONTENT) ? object.getString(TAG_CONTENT) : null;
                max_qty = !object.isNull(TAG_MAX_QTY) ? object.getInt(TAG_MAX_QTY) : 0;
                app_use_quantity = !object.isNull(TAG_USE_QUANTITY) ? object.getInt(TAG_USE_QUANTITY) : 0;
                app_view_uid = !object.isNull(TAG_APP_VIEW_UID) ? object.getString(TAG_APP_VIEW_UID) : null;
                partner_view_uid = !object.isNull(TAG_PARTNER_VIEW_UID) ? object.getString(TAG_PARTNER_VIEW_UID) : null;
                style = !object.isNull(TAG_STYLE) ? object.getInt(TAG_STYLE) : 0;
                label_search = !object.isNull(TAG_LABEL_SEARCH) ? object.getString(TAG_LABEL_SEARCH) : null;
                text_buy = !object.isNull(TAG_TEXT_BUY) ? object.getString(TAG_TEXT_BUY) : null;
                price_before_discount = !object.isNull(TAG_PRICE_BEFORE_DISCOUNT) ? object.getInt(TAG_PRICE_BEFORE_DISCOUNT) : 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (condition == FROM_MY_LIST_SUBMENU) {
            // Submenu entries hold only view_uid and title, and both are required.
            try {
                view_uid = object.getString(TAG_VIEW_UID);
                title = object.getString(TAG_TITLE);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (condition == FROM_CART_PPOB_VIEW) {
            // No view_uid is read. content is optional, while title, image and currency are
            // required.
            try {
                title = object.getString(TAG_TITLE);
                images[MAIN_IMAGE] = object.getString(TAG_IMAGE);
                currency = object.getString(TAG_CURRENCY);
                price = !object.isNull(TAG_PRICE) ? object.getLong(TAG_PRICE) : 0;
                content = !object.isNull(TAG_CONTENT) ? object.getString(TAG_CONTENT) : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (condition == FROM_PARTNER_PRODUCT_VIEW) {
            // component_view_uid and content are optional, and type defaults to 0 when absent.
            try {
                view_uid = object.getString(TAG_VIEW_UID);
                component_view_uid = !object.isNull(TAG_COMPONENT_VIEW_UID) ? object.getString(TAG_COMPONENT_VIEW_UID) : null;
                title = object.getString(TAG_TITLE);
                images[MAIN_IMAGE] = object.getString(TAG_IMAGE);
                currency = object.getString(TAG_CURRENCY);
                price = !object.isNull(TAG_PRICE) ? object.getLong(TAG_PRICE) : 0;
                type = !object.isNull(TAG_TYPE) ? object.getInt(TAG_TYPE) : 0;
                content = !object.isNull(TAG_CONTENT) ? object.getString(TAG_CONTENT) : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deserialze JSON response in to array of Java class instance
     * @param array JSONArray response to be deserialize
     */
    public static ArrayList<Item> fromJsonHome(JSONArray array) {
        // Builds one FROM_HOME item per element. An element that is not a JSON object is skipped
        // by the catch, while a malformed object still yields a partly filled item, because the
        // constructor swallows its own errors. An empty array returns an empty list, and a null
        // array throws NullPointerException at array.length().
        ArrayList<Item> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object;
            try {
                object = array.getJSONObject(i);
                result.add(new Item(object, FROM_HOME));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Deserialze JSON response in to array of Java class instance
     * @param array JSONArray response to be deserialize
     */
    public static ArrayList<Item> fromJsonMyComponentList(JSONArray array) {
        // Returns a new list of FROM_VIEW_MY_COMPONENT_LIST items. The overload below appends into
        // an existing list instead.
        ArrayList<Item> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object;
            try {
                object = array.getJSONObject(i);
                result.add(new Item(object, FROM_VIEW_MY_COMPONENT_LIST));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Deserialze JSON response in to array of Java class instance
     * @param array JSONArray response to be deserialize
     * @param result Collection container, can be used to store child item
     */
    public static ArrayList<Item> fromJsonMyComponentList(JSONArray array, ArrayList<Item> result) {
        // Appends to the given list and returns that same list, so the list must be non-null. The
        // update branch passes a fresh list for a place's children.
        for (int i = 0; i < array.length(); i++) {
            JSONObject object;
            try {
                object = array.getJSONObject(i);
                result.add(new Item(object, FROM_VIEW_MY_COMPONENT_LIST));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Each element uses the FROM_VIEW_MY_APP_LAYOUT mapping, which requires unique_id; when it is
     * missing, the item is still added with only default fields.
     */
    public static ArrayList<Item> fromJsonMyAppLayout(JSONArray array) {
        ArrayList<Item> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object;
            try {
                object = array.getJSONObject(i);
                result.add(new Item(object, FROM_VIEW_MY_APP_LAYOUT));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Each element uses the FROM_APP_VIEW mapping, collected into a new list in array order.
     */
    public static ArrayList<Item> fromJsonAppView(JSONArray array) {
        ArrayList<Item> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object;
            try {
                object = array.getJSONObject(i);
                result.add(new Item(object, FROM_APP_VIEW));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Each element uses the FROM_FEED_PRODUCT_POPULAR mapping, which reads only the five basic
     * listing keys.
     */
    public static ArrayList<Item> fromJsonFeedProductPopular(JSONArray array) {
        ArrayList<Item> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object;
            try {
                object = array.getJSONObject(i);
                result.add(new Item(object, FROM_FEED_PRODUCT_POPULAR));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Each element uses the FROM_FEED_PRODUCT_RECOMMENDATION mapping, which reads only the five
     * basic listing keys.
     */
    public static ArrayList<Item> fromJsonFeedProductRecommendation(JSONArray array) {
        ArrayList<Item> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object;
            try {
                object = array.getJSONObject(i);
                result.add(new Item(object, FROM_FEED_PRODUCT_RECOMMENDATION));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Appends to the caller's list and returns it. Two calls with arrays of 3 and 2 objects leave
     * 5 items in that one list.
     */
    public static ArrayList<Item> fromJsonFeedProductOther(ArrayList<Item> result, JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject object;
            try {
                object = array.getJSONObject(i);
                result.add(new Item(object, FROM_FEED_PRODUCT_OTHER));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Appends FROM_CATEGORY_PRODUCT items to the supplied list and returns the same list.
     */
    public static ArrayList<Item> fromJsonCategoryProduct(ArrayList<Item> result, JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject object;
            try {
                object = array.getJSONObject(i);
                result.add(new Item(object, FROM_CATEGORY_PRODUCT));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Appends FROM_SEARCH_PRODUCT items to the supplied list and returns the same list.
     */
    public static ArrayList<Item> fromJsonSearchProduct(ArrayList<Item> result, JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject object;
            try {
                object = array.getJSONObject(i);
                result.add(new Item(object, FROM_SEARCH_PRODUCT));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Each element uses the FROM_CART_VIEW mapping, where view_uid comes from list_view_uid.
     */
    public static ArrayList<Item> fromJsonCartView(JSONArray array) {
        ArrayList<Item> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object;
            try {
                object = array.getJSONObject(i);
                result.add(new Item(object, FROM_CART_VIEW));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Each element uses the FROM_CART_HEADER mapping, which adds the checked flag.
     */
    public static ArrayList<Item> fromJsonCartHeader(JSONArray array) {
        ArrayList<Item> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object;
            try {
                object = array.getJSONObject(i);
                result.add(new Item(object, FROM_CART_HEADER));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Appends FROM_APP_LIST_VIEW items to the supplied list and returns the same list.
     */
    public static ArrayList<Item> fromJsonAppListView(ArrayList<Item> result, JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject object;
            try {
                object = array.getJSONObject(i);
                result.add(new Item(object, FROM_APP_LIST_VIEW));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Appends FROM_PARTNER_PRODUCT_VIEW items to the supplied list and returns the same list.
     */
    public static ArrayList<Item> fromJsonPartnerProductView(ArrayList<Item> result, JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject object;
            try {
                object = array.getJSONObject(i);
                result.add(new Item(object, FROM_PARTNER_PRODUCT_VIEW));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Map category of Item returned in JSON response with
     * elements collection in ItemCategoryEnum
     *
     * @param category category id of Item
     * @return index position of category enumerate
     */
    private int getCategory(int category) {
        // Linear search over the enum constants. It returns the index of the first constant whose
        // category id equals the argument, or -1. For example, if the constant at index 2 has id
        // 7, an input of 7 returns 2.
        int enumSize = Utility.ItemCategoryEnum.values().length;

        for (int i = 0; i < enumSize; i++) {
            if (Utility.ItemCategoryEnum.values()[i].getCategoryId() == category) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Map sub category of Item returned in JSON response with
     * elements collection in ItemCategoryEnum
     *
     * @param category index position of category enumerate
     * @param subCategory sub category id of Item
     * @return index position of sub category
     */
    private int getSubCategory(int category, int subCategory) {
        // A negative category index, as getCategory returns for an unknown id, goes straight to -1
        // and is never used to index values().
        if (category >= 0) {
            int enumSize = Utility.ItemCategoryEnum.values()[category].getItemSubCategory().length;

            // Returns the position within that category's sub-category array, not the sub-category
            // id. If two entries share an id, the first one wins.
            for (int i = 0; i < enumSize; i++) {
                if (Utility.ItemCategoryEnum.values()[category].getItemSubCategory()[i].getSubCategoryId() == subCategory) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Child items use the FROM_APP_LIST_VIEW mapping and are appended to the supplied list, which
     * is then returned.
     */
    public static ArrayList<Item> fromJsonListChildren(JSONArray array, ArrayList<Item> result) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject object;
            try {
                object = array.getJSONObject(i);
                result.add(new Item(object, FROM_APP_LIST_VIEW));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Appends FROM_MY_LIST_SUBMENU items, each holding only view_uid and title, to the supplied
     * list.
     */
    public static ArrayList<Item> fromJsonMylistSubmenu(JSONArray array, ArrayList<Item> result) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject object;
            try {
                object = array.getJSONObject(i);
                result.add(new Item(object, FROM_MY_LIST_SUBMENU));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
