/*
 * Builds one app model from a JSON object, reading the set of fields that the FROM code selects.
 * FROM_MESSAGE_HEADER fills only name and icon. FROM_APP_VIEW fills every field, using defaults
 * for absent keys, and turns the components and sliders arrays into lists through
 * Component.fromJsonAppView and Slider.fromJsonAppSliderList. Any other code leaves all fields at
 * Java defaults, including null lists. A JSONException is printed and swallowed, so fields read
 * before the failing key keep their values and the rest keep their defaults.
 */
package com.milalia.gondesselaludihati.model;

import android.graphics.Color;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class App {

    private static final String TAG_NAME = "name";
    private static final String TAG_ICON = "icon";
    private static final String TAG_LAYOUT = "layout";
    private static final String TAG_FONT_TYPE = "font_type";
    private static final String TAG_COL_NUM = "col_num";
    private static final String TAG_HEADER = "header";
    private static final String TAG_BORDER_TYPE = "border_type";
    private static final String TAG_NUM_LIST = "num_list";
    private static final String TAG_SLIDER_INTERVAL = "slider_interval";
    private static final String TAG_COLOR_FONT = "color_font";
    private static final String TAG_ADMIN_STATUS = "admin_status";
    private static final String TAG_USE_LABEL_FLAG = "use_label_flag";
    private static final String TAG_LABEL_DEFAULT = "label_default";
    private static final String TAG_PREMIUM_FLAG = "premium_flag";
    private static final String TAG_CURRENCY = "currency";
    private static final String TAG_BALANCE_TOTAL = "balance_total";
    private static final String TAG_USER_NAME = "user_name";
    private static final String TAG_USER_USERNAME = "user_username";
    private static final String TAG_USER_VIEW_UID = "user_view_uid";
    private static final String TAG_COMPONENTS = "components";
    private static final String TAG_SLIDERS = "sliders";

    /**
     * These are the only two FROM values the constructor acts on; they are compared with ==, so
     * any other int builds an empty model.
     */
    public static final int FROM_MESSAGE_HEADER = 17;
    public static final int FROM_APP_VIEW = 34;

    public String name;
    public String icon;
    public int layout;
    public int font_type;
    public int col_num;
    public int header;
    public int border_type;
    public int num_list;
    public int slider_interval;
    public int color_font;
    public int admin_status;
    public int use_label_flag;
    public String label_default;
    public boolean premium_flag;
    public String currency;
    public long balance_total;
    public String user_name;
    public String user_username;
    public String user_view_uid;

    public ArrayList<Component> components;
    public ArrayList<Slider> sliders;

    /**
     * Both start at -1 through their initialisers, and the constructor never touches them,
     * whatever FROM is.
     */
    public int selectedComponent = -1;
    public int lastPosition = -1;

    public App(JSONObject jsonObject, int FROM) {
        try {
            if (FROM == FROM_MESSAGE_HEADER) {
                // isNull is true both for a missing key and for an explicit JSON null, so either
                // case yields a Java null here rather than the text null.
                this.name = (jsonObject.isNull(TAG_NAME)) ? null : jsonObject.getString(TAG_NAME);
                this.icon = (jsonObject.isNull(TAG_ICON)) ? null : jsonObject.getString(TAG_ICON);
            }
            else if (FROM == FROM_APP_VIEW) {
                this.name = (jsonObject.isNull(TAG_NAME)) ? null : jsonObject.getString(TAG_NAME);
                this.icon = (jsonObject.isNull(TAG_ICON)) ? null : jsonObject.getString(TAG_ICON);

                // Absent keys fall back to fixed defaults: layout 0, font_type 1, col_num 3,
                // slider_interval 5, color_font Color.WHITE, and 0 or null for the others. getInt
                // also accepts a numeric string such as "3"; a value it cannot convert throws and
                // stops the parse at this key.
                this.layout = (jsonObject.isNull(TAG_LAYOUT)) ? 0 : jsonObject.getInt(TAG_LAYOUT);
                this.font_type = (jsonObject.isNull(TAG_FONT_TYPE)) ? 1 : jsonObject.getInt(TAG_FONT_TYPE);
                this.col_num = (jsonObject.isNull(TAG_COL_NUM)) ? 3 : jsonObject.getInt(TAG_COL_NUM);
                this.header = (jsonObject.isNull(TAG_HEADER)) ? 0 : jsonObject.getInt(TAG_HEADER);
                this.border_type = (jsonObject.isNull(TAG_BORDER_TYPE)) ? 0 : jsonObject.getInt(TAG_BORDER_TYPE);
                this.num_list = (jsonObject.isNull(TAG_NUM_LIST)) ? 0 : jsonObject.getInt(TAG_NUM_LIST);
                this.slider_interval = (jsonObject.isNull(TAG_SLIDER_INTERVAL)) ? 5 : jsonObject.getInt(TAG_SLIDER_INTERVAL);
                this.color_font = (jsonObject.isNull(TAG_COLOR_FONT)) ? Color.WHITE : jsonObject.getInt(TAG_COLOR_FONT);
                this.admin_status = (jsonObject.isNull(TAG_ADMIN_STATUS)) ? 0 : jsonObject.getInt(TAG_ADMIN_STATUS);
                this.use_label_flag = (jsonObject.isNull(TAG_USE_LABEL_FLAG)) ? 0 : jsonObject.getInt(TAG_USE_LABEL_FLAG);
                this.label_default = (jsonObject.isNull(TAG_LABEL_DEFAULT)) ? null : jsonObject.getString(TAG_LABEL_DEFAULT);
                // This is true only for a present value equal to 1; an absent key, null, 0 or 2
                // all give false.
                this.premium_flag = !jsonObject.isNull(TAG_PREMIUM_FLAG) && jsonObject.getInt(TAG_PREMIUM_FLAG) == 1;
                this.currency = (jsonObject.isNull(TAG_CURRENCY)) ? null : jsonObject.getString(TAG_CURRENCY);
                this.balance_total = (jsonObject.isNull(TAG_BALANCE_TOTAL)) ? 0 : jsonObject.getLong(TAG_BALANCE_TOTAL);
                this.user_name = (jsonObject.isNull(TAG_USER_NAME)) ? null : jsonObject.getString(TAG_USER_NAME);
                this.user_username = (jsonObject.isNull(TAG_USER_USERNAME)) ? null : jsonObject.getString(TAG_USER_USERNAME);
                this.user_view_uid = (jsonObject.isNull(TAG_USER_VIEW_UID)) ? null : jsonObject.getString(TAG_USER_VIEW_UID);

                // Absent arrays give empty lists, so after a complete FROM_APP_VIEW parse these
                // are non-null; they stay null for FROM_MESSAGE_HEADER or when an earlier key
                // threw.
                this.components = (jsonObject.isNull(TAG_COMPONENTS)) ? new ArrayList<Component>() : Component.fromJsonAppView(jsonObject.getJSONArray(TAG_COMPONENTS));
                this.sliders = (jsonObject.isNull(TAG_SLIDERS)) ? new ArrayList<Slider>() : Slider.fromJsonAppSliderList(jsonObject.getJSONArray(TAG_SLIDERS));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
