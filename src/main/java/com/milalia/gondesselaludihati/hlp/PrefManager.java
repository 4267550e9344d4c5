/*
 * Keeps the app's session and configuration in one private SharedPreferences file. It holds the
 * login flag and tokens, the language, a server-sent configuration object split into one key per
 * field, the location-tracking switch and driver coordinates, and an origin location copied to and
 * from an Item. Every write goes through apply(), so later reads on the same file see the new
 * value at once while the disk write finishes in the background. Getters return fixed defaults or
 * resource strings until the matching setter has run, so setApp must be called before the
 * configuration getters return server values.
 */
package com.milalia.gondesselaludihati.hlp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.model.Item;

import org.json.JSONObject;

/**
 * Every instance opens the same named file, so separate instances built from any Context read and
 * write the same data.
 */
public class PrefManager {

    /**
     * Renaming this file name would leave all earlier stored values behind in the old file.
     */
    private static final String PREF_NAME = "gondesselaludihati";

    private static final String KEY_IS_LOGGED_IN = "is_logged_in";
    private static final String KEY_USER_TOKEN = "user_token";
    private static final String KEY_BEARER_TOKEN = "bearer_token";
    private static final String KEY_LANGUAGE = "language";

    /**
     * These configuration keys are also the JSON field names that setApp reads, so renaming one
     * changes both the stored key and the field taken from the server object.
     */
    private static final String KEY_LAYOUT_COLOR = "layout_color";
    private static final String KEY_LAYOUT_COLOR_CUSTOM = "layout_color_custom";
    private static final String KEY_LAYOUT_COLOR_CUSTOM_FLAG = "layout_color_custom_flag";
    private static final String KEY_LAYOUT_COLOR_FONT = "layout_color_font";
    private static final String KEY_LAYOUT_COLOR_ICON = "layout_color_icon";
    private static final String KEY_LAYOUT_GOLD_FLAG = "layout_gold_flag";
    private static final String KEY_LAYOUT_PLATINUM_FLAG = "layout_platinum_flag";
    private static final String KEY_LAYOUT_PREMIUM_FLAG = "layout_premium_flag";
    private static final String KEY_HL_DUAL = "hl_dual";

    private static final String KEY_DRIVER_HIDE_MAIN_FLAG = "driver_hide_main_flag";
    private static final String KEY_PARTNER_HIDE_MAIN_FLAG = "partner_hide_main_flag";
    private static final String KEY_PARTNER_ALL_FLAG = "partner_all_flag";
    private static final String KEY_DRIVER_WAITING_FLAG = "driver_waiting_flag";
    private static final String KEY_HIDE_ACCOUNT_DISCUSSION = "hide_account_discussion";
    private static final String KEY_HIDE_ACCOUNT_SHOPPING = "hide_account_shopping";
    private static final String KEY_LOGIN_CONTACT_FLAG = "login_contact_flag";
    private static final String KEY_LOGIN_CONTACT_NUMBER = "login_contact_number";
    private static final String KEY_PASSWORD_RESET_TYPE = "password_reset_type";
    private static final String KEY_LOGIN_LAYOUT = "login_layout";
    private static final String KEY_WHITE_LABEL_FLAG = "white_label_flag";
    private static final String KEY_UPDATE_LOCATION_DURATION = "update_location_duration";

    private static final String KEY_TEXT_DRIVER = "text_driver";
    private static final String KEY_TEXT_DRIVER_MODEL = "text_driver_model";
    private static final String KEY_TEXT_DRIVER_LICENSE_PLATE = "text_driver_license_plate";
    private static final String KEY_URL_FORGOT_PASSWORD = "url_forgot_password";
    private static final String KEY_URL_PRIVACY = "url_privacy";
    private static final String KEY_URL_TERM = "url_term";

    /**
     * Nothing in this class writes these two keys, so their getters return null until a value is
     * stored under them.
     */
    private static final String KEY_DRIVER_NOTIFICATION_URI = "driver_notification_uri";
    private static final String KEY_PARTNER_NOTIFICATION_URI = "partner_notification_uri";

    private static final String KEY_UPDATE_LOCATION_ACTIVE = "update_location_active";
    private static final String KEY_DRIVER_LAT = "driver_lat";
    private static final String KEY_DRIVER_LNG = "driver_lng";

    private static final String KEY_ORIGIN_PROVINCE = "origin_province";
    private static final String KEY_ORIGIN_CITY = "origin_city";
    private static final String KEY_ORIGIN_DISTRICT = "origin_district";
    private static final String KEY_ORIGIN_PROVINCE_NAME = "origin_province_name";
    private static final String KEY_ORIGIN_CITY_NAME = "origin_city_name";
    private static final String KEY_ORIGIN_DISTRICT_NAME = "origin_district_name";

    private static final String DEFAULT_LANGUAGE = "in";
    /**
     * Used both when the configuration JSON lacks the field and when the key was never stored, so
     * both paths give the same 30.
     */
    private static final int DEFAULT_UPDATE_LOCATION_DURATION = 30;

    /**
     * Kept so the driver text getters can resolve their fallback resource strings each time they
     * are called.
     */
    private final Context context;
    private final SharedPreferences pref;

    public PrefManager(Context context) {
        this.context = context;
        this.pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Both values go into one edit, so they are stored together; the bearer token is left as it
     * was.
     */
    public void setLogin(String userToken) {
        pref.edit()
                .putBoolean(KEY_IS_LOGGED_IN, true)
                .putString(KEY_USER_TOKEN, userToken)
                .apply();
    }

    /**
     * Only the three session keys are removed; configuration, language, location and origin values
     * survive a logout. Afterwards isLoggedIn gives false and both token getters give "".
     */
    public void setLogout() {
        pref.edit()
                .remove(KEY_IS_LOGGED_IN)
                .remove(KEY_USER_TOKEN)
                .remove(KEY_BEARER_TOKEN)
                .apply();
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(KEY_IS_LOGGED_IN, false);
    }

    /**
     * Returns "" rather than null when no token is stored, so callers can test emptiness without a
     * null check.
     */
    public String getUserToken() {
        return pref.getString(KEY_USER_TOKEN, "");
    }

    public void setBearerToken(String bearerToken) {
        pref.edit().putString(KEY_BEARER_TOKEN, bearerToken).apply();
    }

    public String getBearerToken() {
        return pref.getString(KEY_BEARER_TOKEN, "");
    }

    public void setLanguage(String language) {
        pref.edit().putString(KEY_LANGUAGE, language).apply();
    }

    public String getLanguage() {
        return pref.getString(KEY_LANGUAGE, DEFAULT_LANGUAGE);
    }

    /**
     * Overwrites every configuration key on each call, so a field missing from a later object
     * falls back to its default instead of keeping the old value. optInt returns the given default
     * when the field is absent or not numeric, and it parses numeric strings, so "1" gives 1. The
     * five flags stored as booleans are true only for exactly 1: 2 gives false. For string fields,
     * isNull is true for a missing field or a JSON null, and putString with null removes the key,
     * so the getter then falls back to its default.
     */
    public void setApp(JSONObject app) {
        pref.edit()
                .putInt(KEY_LAYOUT_COLOR, app.optInt(KEY_LAYOUT_COLOR, 0))
                .putInt(KEY_LAYOUT_COLOR_CUSTOM, app.optInt(KEY_LAYOUT_COLOR_CUSTOM, 0))
                .putInt(KEY_LAYOUT_COLOR_CUSTOM_FLAG, app.optInt(KEY_LAYOUT_COLOR_CUSTOM_FLAG, 0))
                .putInt(KEY_LAYOUT_COLOR_FONT, app.optInt(KEY_LAYOUT_COLOR_FONT, Color.WHITE))
                .putBoolean(KEY_LAYOUT_COLOR_ICON, app.optInt(KEY_LAYOUT_COLOR_ICON, 0) == 1)
                .putBoolean(KEY_LAYOUT_GOLD_FLAG, app.optInt(KEY_LAYOUT_GOLD_FLAG, 0) == 1)
                .putBoolean(KEY_LAYOUT_PLATINUM_FLAG, app.optInt(KEY_LAYOUT_PLATINUM_FLAG, 0) == 1)
                .putBoolean(KEY_LAYOUT_PREMIUM_FLAG, app.optInt(KEY_LAYOUT_PREMIUM_FLAG, 0) == 1)
                .putBoolean(KEY_HL_DUAL, app.optInt(KEY_HL_DUAL, 0) == 1)
                .putInt(KEY_DRIVER_HIDE_MAIN_FLAG, app.optInt(KEY_DRIVER_HIDE_MAIN_FLAG, 0))
                .putInt(KEY_PARTNER_HIDE_MAIN_FLAG, app.optInt(KEY_PARTNER_HIDE_MAIN_FLAG, 0))
                .putInt(KEY_PARTNER_ALL_FLAG, app.optInt(KEY_PARTNER_ALL_FLAG, 0))
                .putInt(KEY_DRIVER_WAITING_FLAG, app.optInt(KEY_DRIVER_WAITING_FLAG, 0))
                .putInt(KEY_HIDE_ACCOUNT_DISCUSSION, app.optInt(KEY_HIDE_ACCOUNT_DISCUSSION, 0))
                .putInt(KEY_HIDE_ACCOUNT_SHOPPING, app.optInt(KEY_HIDE_ACCOUNT_SHOPPING, 0))
                .putInt(KEY_LOGIN_CONTACT_FLAG, app.optInt(KEY_LOGIN_CONTACT_FLAG, 0))
                .putString(KEY_LOGIN_CONTACT_NUMBER, app.isNull(KEY_LOGIN_CONTACT_NUMBER) ? null : app.optString(KEY_LOGIN_CONTACT_NUMBER))
                .putInt(KEY_PASSWORD_RESET_TYPE, app.optInt(KEY_PASSWORD_RESET_TYPE, 0))
                .putInt(KEY_LOGIN_LAYOUT, app.optInt(KEY_LOGIN_LAYOUT, 0))
                .putInt(KEY_WHITE_LABEL_FLAG, app.optInt(KEY_WHITE_LABEL_FLAG, 0))
                .putInt(KEY_UPDATE_LOCATION_DURATION, app.optInt(KEY_UPDATE_LOCATION_DURATION, DEFAULT_UPDATE_LOCATION_DURATION))
                .putString(KEY_TEXT_DRIVER, app.isNull(KEY_TEXT_DRIVER) ? null : app.optString(KEY_TEXT_DRIVER))
                .putString(KEY_TEXT_DRIVER_MODEL, app.isNull(KEY_TEXT_DRIVER_MODEL) ? null : app.optString(KEY_TEXT_DRIVER_MODEL))
                .putString(KEY_TEXT_DRIVER_LICENSE_PLATE, app.isNull(KEY_TEXT_DRIVER_LICENSE_PLATE) ? null : app.optString(KEY_TEXT_DRIVER_LICENSE_PLATE))
                .putString(KEY_URL_FORGOT_PASSWORD, app.isNull(KEY_URL_FORGOT_PASSWORD) ? null : app.optString(KEY_URL_FORGOT_PASSWORD))
                .putString(KEY_URL_PRIVACY, app.isNull(KEY_URL_PRIVACY) ? null : app.optString(KEY_URL_PRIVACY))
                .putString(KEY_URL_TERM, app.isNull(KEY_URL_TERM) ? null : app.optString(KEY_URL_TERM))
                .apply();
    }

    /**
     * The default 0 matches the value setApp writes when the field is absent, so never-configured
     * and configured-without-field read the same.
     */
    public int getLayoutColor() {
        return pref.getInt(KEY_LAYOUT_COLOR, 0);
    }

    public int getLayoutColorCustom() {
        return pref.getInt(KEY_LAYOUT_COLOR_CUSTOM, 0);
    }

    public int getLayoutColorCustomFlag() {
        return pref.getInt(KEY_LAYOUT_COLOR_CUSTOM_FLAG, 0);
    }

    /**
     * Color.WHITE is an ARGB int; this default matches the one setApp uses.
     */
    public int getLayoutColorFont() {
        return pref.getInt(KEY_LAYOUT_COLOR_FONT, Color.WHITE);
    }

    /**
     * Read as a boolean because setApp stores this key with putBoolean; reading it with getInt
     * would fail with a ClassCastException.
     */
    public boolean getLayoutColorIcon() {
        return pref.getBoolean(KEY_LAYOUT_COLOR_ICON, false);
    }

    public boolean getLayoutGoldFlag() {
        return pref.getBoolean(KEY_LAYOUT_GOLD_FLAG, false);
    }

    public boolean getLayoutPlatinumFlag() {
        return pref.getBoolean(KEY_LAYOUT_PLATINUM_FLAG, false);
    }

    public boolean getLayoutPremiumFlag() {
        return pref.getBoolean(KEY_LAYOUT_PREMIUM_FLAG, false);
    }

    public boolean isHLDual() {
        return pref.getBoolean(KEY_HL_DUAL, false);
    }

    public int getDriverHideMainFlag() {
        return pref.getInt(KEY_DRIVER_HIDE_MAIN_FLAG, 0);
    }

    public int getPartnerHideMainFlag() {
        return pref.getInt(KEY_PARTNER_HIDE_MAIN_FLAG, 0);
    }

    public int getPartnerAllFlag() {
        return pref.getInt(KEY_PARTNER_ALL_FLAG, 0);
    }

    public int getDriverWaitingFlag() {
        return pref.getInt(KEY_DRIVER_WAITING_FLAG, 0);
    }

    public int getHideAccountDiscussion() {
        return pref.getInt(KEY_HIDE_ACCOUNT_DISCUSSION, 0);
    }

    public int getHideAccountShopping() {
        return pref.getInt(KEY_HIDE_ACCOUNT_SHOPPING, 0);
    }

    public int getLoginContactFlag() {
        return pref.getInt(KEY_LOGIN_CONTACT_FLAG, 0);
    }

    /**
     * Null means either that no configuration has been stored or that the server sent no value,
     * because setApp removes the key in that case.
     */
    public String getLoginContactNumber() {
        return pref.getString(KEY_LOGIN_CONTACT_NUMBER, null);
    }

    public int getPasswordResetType() {
        return pref.getInt(KEY_PASSWORD_RESET_TYPE, 0);
    }

    public int getLoginLayout() {
        return pref.getInt(KEY_LOGIN_LAYOUT, 0);
    }

    public int getWhiteLabelFlag() {
        return pref.getInt(KEY_WHITE_LABEL_FLAG, 0);
    }

    public int getUpdateLocationDuration() {
        return pref.getInt(KEY_UPDATE_LOCATION_DURATION, DEFAULT_UPDATE_LOCATION_DURATION);
    }

    /**
     * When the key is absent, the fallback is a string resource resolved through the stored
     * context at call time, so it follows that context's current locale. For example, a
     * configuration with "text_driver": null gives the resource text, not null.
     */
    public String getTextDriver() {
        return pref.getString(KEY_TEXT_DRIVER, context.getString(R.string.driver));
    }

    public String getTextDriverModel() {
        return pref.getString(KEY_TEXT_DRIVER_MODEL, context.getString(R.string.account_driver_form_model));
    }

    public String getTextDriverLicensePlate() {
        return pref.getString(KEY_TEXT_DRIVER_LICENSE_PLATE, context.getString(R.string.account_driver_form_license_plate));
    }

    /**
     * The three URL getters return null when the configuration omitted the field or set it to
     * null, so callers must handle null.
     */
    public String getUrlForgotPassword() {
        return pref.getString(KEY_URL_FORGOT_PASSWORD, null);
    }

    public String getUrlPrivacy() {
        return pref.getString(KEY_URL_PRIVACY, null);
    }

    public String getUrlTerm() {
        return pref.getString(KEY_URL_TERM, null);
    }

    public String getDriverNotificationUri() {
        return pref.getString(KEY_DRIVER_NOTIFICATION_URI, null);
    }

    public String getPartnerNotificationUri() {
        return pref.getString(KEY_PARTNER_NOTIFICATION_URI, null);
    }

    /**
     * Stored apart from the configuration keys, so setApp and setLogout leave this switch
     * unchanged.
     */
    public void setUpdateLocationActive(boolean active) {
        pref.edit().putBoolean(KEY_UPDATE_LOCATION_ACTIVE, active).apply();
    }

    public boolean getUpdateLocationActive() {
        return pref.getBoolean(KEY_UPDATE_LOCATION_ACTIVE, false);
    }

    /**
     * The coordinates are kept as strings exactly as passed and are written in one edit, so both
     * change together.
     */
    public void setDriverLocation(String lat, String lng) {
        pref.edit()
                .putString(KEY_DRIVER_LAT, lat)
                .putString(KEY_DRIVER_LNG, lng)
                .apply();
    }

    /**
     * The item must be non-null; a null name field removes that name key instead of storing null.
     */
    public void setOrigin(Item item) {
        pref.edit()
                .putInt(KEY_ORIGIN_PROVINCE, item.province)
                .putInt(KEY_ORIGIN_CITY, item.city)
                .putInt(KEY_ORIGIN_DISTRICT, item.district)
                .putString(KEY_ORIGIN_PROVINCE_NAME, item.province_name)
                .putString(KEY_ORIGIN_CITY_NAME, item.city_name)
                .putString(KEY_ORIGIN_DISTRICT_NAME, item.district_name)
                .apply();
    }

    /**
     * Fills the given Item in place instead of returning a new one, overwriting all six fields.
     * The IDs default to -1 and the names to null, so before any setOrigin call item.province,
     * item.city and item.district become -1 and the three names become null.
     */
    public void getOrigin(Item item) {
        item.province = pref.getInt(KEY_ORIGIN_PROVINCE, -1);
        item.city = pref.getInt(KEY_ORIGIN_CITY, -1);
        item.district = pref.getInt(KEY_ORIGIN_DISTRICT, -1);
        item.province_name = pref.getString(KEY_ORIGIN_PROVINCE_NAME, null);
        item.city_name = pref.getString(KEY_ORIGIN_CITY_NAME, null);
        item.district_name = pref.getString(KEY_ORIGIN_DISTRICT_NAME, null);
    }
}
