/*
 * Describes one component of an app layout, parsed from JSON in one of seven modes picked by a
 * FROM constant, with an int category whose known values are the CATEGORY constants. The
 * constructor reads a mode-specific set of keys. For the list and CTA categories, and always in
 * list mode, it hands the nested array to an Item or CTAButton factory. The static fromJson
 * methods map a JSON array to components in one fixed mode, and changeList later swaps the item
 * list. JSON errors are printed and swallowed, leaving a partly filled object.
 */
package com.milalia.gondesselaludihati.model;

import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Component {

    /**
     * JSON keys for the constructor; the paging keys are camelCase while the rest use underscores.
     */
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_NAME = "name";
    private static final String TAG_ICON = "icon";
    private static final String TAG_SEQ = "seq";
    private static final String TAG_ATTR1 = "attr1";
    private static final String TAG_ATTR2 = "attr2";
    private static final String TAG_ATTR3 = "attr3";
    private static final String TAG_CATEGORY = "category";
    private static final String TAG_LIST = "list";
    private static final String TAG_CTA = "cta";
    private static final String TAG_BACKGROUND = "background";
    private static final String TAG_ALPHA = "alpha";
    private static final String TAG_NUM_PAGE = "numPage";
    private static final String TAG_CURRENT_PAGE = "currentPage";
    private static final String TAG_LIST_COUNT = "list_count";
    private static final String TAG_SIZE = "size";


    /**
     * Modes for the constructor; a value outside 0 to 6 matches no branch and leaves every field
     * null or 0.
     */
    public static final int FROM_MY_APP_LAYOUT = 0;
    public static final int FROM_MY_COMPONENT_VIEW_TEXT = 1;
    public static final int FROM_MY_COMPONENT_VIEW_LINK = 2;
    public static final int FROM_MY_COMPONENT_VIEW_MAP = 3;
    public static final int FROM_MY_COMPONENT_VIEW_LIST = 4;
    public static final int FROM_APP_VIEW = 5;
    public static final int FROM_PARTNER_PRODUCT_VIEW = 6;

    /**
     * Values compared with the parsed category; only CATEGORY_LIST and CATEGORY_CTA change which
     * nested array the constructor reads.
     */
    public static final int CATEGORY_TEXT = 0;
    public static final int CATEGORY_LIST = 1;
    public static final int CATEGORY_MAP = 2;
    public static final int CATEGORY_LINK = 3;
    public static final int CATEGORY_CTA = 4;
    public static final int CATEGORY_HTML = 5;

    public static final int LIST_STYLE_LIST = 0;
    public static final int LIST_STYLE_GRID = 1;
    public static final int LIST_STYLE_GRID_INFO = 2;
    public static final int LIST_STYLE_GRID_SPACE = 3;
    public static final int LIST_STYLE_LIST_DETAIL = 4;

    public String unique_id;
    public String view_uid;
    public String name;
    public String icon;
    public int seq;
    public String attr1;
    public String attr2;
    public String attr3;
    /**
     * Defaults to 0 when the alpha key is absent or null.
     */
    public int alpha;

    public int category;

    /**
     * Filled only for list components, or in list mode, and replaced by changeList; null
     * otherwise.
     */
    public ArrayList<Item> Items;

    public ArrayList<CTAButton> ctas;

    public String background;
    /**
     * No code in this class assigns webView or loadingLayout; both are null after construction.
     */
    public WebView webView;
    public RelativeLayout loadingLayout;
    public int numPage;
    public int currentPage;

    public int list_count;

    /**
     * Defaults to 1 when absent, unlike the other int fields, which default to 0.
     */
    public int size;

    /**
     * The whole body sits in one try, so a JSONException in any branch abandons the rest of that
     * branch and returns the fields read so far.
     */
    public Component(JSONObject jsonObject, int FROM) {
        try {
            if(FROM == FROM_MY_APP_LAYOUT) {
                this.unique_id = (jsonObject.isNull(TAG_UNIQUE_ID)) ? null : jsonObject.getString(TAG_UNIQUE_ID);
                this.view_uid = (jsonObject.isNull(TAG_VIEW_UID)) ? null : jsonObject.getString(TAG_VIEW_UID);
                this.name = (jsonObject.isNull(TAG_NAME)) ? null : jsonObject.getString(TAG_NAME);
                this.icon = (jsonObject.isNull(TAG_ICON)) ? null : jsonObject.getString(TAG_ICON);

                // seq and category are read without an isNull guard. If seq is missing it throws,
                // and attr1, attr2, category, the nested lists, background and alpha stay default,
                // so category reads as 0, the same as CATEGORY_TEXT.
                this.seq = jsonObject.getInt(TAG_SEQ);

                this.attr1 = (jsonObject.isNull(TAG_ATTR1)) ? null : jsonObject.getString(TAG_ATTR1);
                this.attr2 = (jsonObject.isNull(TAG_ATTR2)) ? null : jsonObject.getString(TAG_ATTR2);

                this.category = jsonObject.getInt(TAG_CATEGORY);

                // The category picks the nested array: list reads list into Items, CTA reads cta
                // into ctas, and every other category leaves both null. A missing array throws and
                // skips background and alpha.
                if(this.category == CATEGORY_LIST) {
                    this.Items = Item.fromJsonMyAppLayout(jsonObject.getJSONArray(TAG_LIST));
                }
                else if(this.category == CATEGORY_CTA) {
                    this.ctas = CTAButton.fromJsonMyComponentCTAList(jsonObject.getJSONArray(TAG_CTA));
                }

                this.background = (jsonObject.isNull(TAG_BACKGROUND)) ? null : jsonObject.getString(TAG_BACKGROUND);
                this.alpha = (jsonObject.isNull(TAG_ALPHA)) ? 0 : jsonObject.getInt(TAG_ALPHA);
            }
            else if(FROM == FROM_MY_COMPONENT_VIEW_TEXT) {
                this.unique_id = (jsonObject.isNull(TAG_UNIQUE_ID)) ? null : jsonObject.getString(TAG_UNIQUE_ID);
                this.view_uid = (jsonObject.isNull(TAG_VIEW_UID)) ? null : jsonObject.getString(TAG_VIEW_UID);
                this.name = (jsonObject.isNull(TAG_NAME)) ? null : jsonObject.getString(TAG_NAME);
                this.icon = (jsonObject.isNull(TAG_ICON)) ? null : jsonObject.getString(TAG_ICON);

                this.attr1 = (jsonObject.isNull(TAG_ATTR1)) ? null : jsonObject.getString(TAG_ATTR1);

                this.background = (jsonObject.isNull(TAG_BACKGROUND)) ? null : jsonObject.getString(TAG_BACKGROUND);
                this.alpha = (jsonObject.isNull(TAG_ALPHA)) ? 0 : jsonObject.getInt(TAG_ALPHA);
            }
            else if(FROM == FROM_MY_COMPONENT_VIEW_LINK) {
                this.unique_id = (jsonObject.isNull(TAG_UNIQUE_ID)) ? null : jsonObject.getString(TAG_UNIQUE_ID);
                this.view_uid = (jsonObject.isNull(TAG_VIEW_UID)) ? null : jsonObject.getString(TAG_VIEW_UID);
                this.name = (jsonObject.isNull(TAG_NAME)) ? null : jsonObject.getString(TAG_NAME);
                this.icon = (jsonObject.isNull(TAG_ICON)) ? null : jsonObject.getString(TAG_ICON);

                this.attr1 = (jsonObject.isNull(TAG_ATTR1)) ? null : jsonObject.getString(TAG_ATTR1);

                this.background = (jsonObject.isNull(TAG_BACKGROUND)) ? null : jsonObject.getString(TAG_BACKGROUND);
                this.alpha = (jsonObject.isNull(TAG_ALPHA)) ? 0 : jsonObject.getInt(TAG_ALPHA);
            }
            else if(FROM == FROM_MY_COMPONENT_VIEW_MAP) {
                this.unique_id = (jsonObject.isNull(TAG_UNIQUE_ID)) ? null : jsonObject.getString(TAG_UNIQUE_ID);
                this.view_uid = (jsonObject.isNull(TAG_VIEW_UID)) ? null : jsonObject.getString(TAG_VIEW_UID);
                this.name = (jsonObject.isNull(TAG_NAME)) ? null : jsonObject.getString(TAG_NAME);
                this.icon = (jsonObject.isNull(TAG_ICON)) ? null : jsonObject.getString(TAG_ICON);

                this.attr1 = (jsonObject.isNull(TAG_ATTR1)) ? null : jsonObject.getString(TAG_ATTR1);
                this.attr2 = (jsonObject.isNull(TAG_ATTR2)) ? null : jsonObject.getString(TAG_ATTR2);

                this.background = (jsonObject.isNull(TAG_BACKGROUND)) ? null : jsonObject.getString(TAG_BACKGROUND);
                this.alpha = (jsonObject.isNull(TAG_ALPHA)) ? 0 : jsonObject.getInt(TAG_ALPHA);
            }
            else if(FROM == FROM_MY_COMPONENT_VIEW_LIST) {
                this.unique_id = (jsonObject.isNull(TAG_UNIQUE_ID)) ? null : jsonObject.getString(TAG_UNIQUE_ID);
                this.view_uid = (jsonObject.isNull(TAG_VIEW_UID)) ? null : jsonObject.getString(TAG_VIEW_UID);
                this.name = (jsonObject.isNull(TAG_NAME)) ? null : jsonObject.getString(TAG_NAME);
                this.icon = (jsonObject.isNull(TAG_ICON)) ? null : jsonObject.getString(TAG_ICON);

                this.attr1 = (jsonObject.isNull(TAG_ATTR1)) ? null : jsonObject.getString(TAG_ATTR1);

                this.Items = Item.fromJsonMyComponentList(jsonObject.getJSONArray(TAG_LIST));

                this.background = (jsonObject.isNull(TAG_BACKGROUND)) ? null : jsonObject.getString(TAG_BACKGROUND);
                this.alpha = (jsonObject.isNull(TAG_ALPHA)) ? 0 : jsonObject.getInt(TAG_ALPHA);
            }
            else if(FROM == FROM_APP_VIEW) {
                this.view_uid = (jsonObject.isNull(TAG_VIEW_UID)) ? null : jsonObject.getString(TAG_VIEW_UID);
                this.name = (jsonObject.isNull(TAG_NAME)) ? null : jsonObject.getString(TAG_NAME);
                this.icon = (jsonObject.isNull(TAG_ICON)) ? null : jsonObject.getString(TAG_ICON);
                this.seq = jsonObject.getInt(TAG_SEQ);
                this.attr1 = (jsonObject.isNull(TAG_ATTR1)) ? null : jsonObject.getString(TAG_ATTR1);
                this.attr2 = (jsonObject.isNull(TAG_ATTR2)) ? null : jsonObject.getString(TAG_ATTR2);
                this.attr3 = (jsonObject.isNull(TAG_ATTR3)) ? null : jsonObject.getString(TAG_ATTR3);

                this.category = jsonObject.getInt(TAG_CATEGORY);
                this.numPage = (jsonObject.isNull(TAG_NUM_PAGE)) ? 0 : jsonObject.getInt(TAG_NUM_PAGE);
                this.currentPage = (jsonObject.isNull(TAG_CURRENT_PAGE)) ? 0 : jsonObject.getInt(TAG_CURRENT_PAGE);

                // List items go through the app-view Item parser, while CTA buttons use the same
                // factory as layout mode.
                if(this.category == CATEGORY_LIST) {
                    this.Items = Item.fromJsonAppView(jsonObject.getJSONArray(TAG_LIST));
                }
                else if(this.category == CATEGORY_CTA) {
                    this.ctas = CTAButton.fromJsonMyComponentCTAList(jsonObject.getJSONArray(TAG_CTA));
                }

                this.background = (jsonObject.isNull(TAG_BACKGROUND)) ? null : jsonObject.getString(TAG_BACKGROUND);
                this.alpha = (jsonObject.isNull(TAG_ALPHA)) ? 0 : jsonObject.getInt(TAG_ALPHA);

                this.list_count = (jsonObject.isNull(TAG_LIST_COUNT)) ? 0 : jsonObject.getInt(TAG_LIST_COUNT);
                // An object with no size and no list_count key ends with size 1 and list_count 0.
                this.size = (jsonObject.isNull(TAG_SIZE)) ? 1 : jsonObject.getInt(TAG_SIZE);
            }
            else if(FROM == FROM_PARTNER_PRODUCT_VIEW){
                this.view_uid = (jsonObject.isNull(TAG_VIEW_UID)) ? null : jsonObject.getString(TAG_VIEW_UID);
                this.name = (jsonObject.isNull(TAG_NAME)) ? null : jsonObject.getString(TAG_NAME);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the list-mode Item parser. If the list key is missing, the assignment never runs and
     * Items keeps its previous list.
     */
    public void changeList(JSONObject jsonObject) {
        try {
            this.Items = Item.fromJsonMyComponentList(jsonObject.getJSONArray(TAG_LIST));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds layout-mode components in array order, skipping any element that is not a JSON
     * object.
     */
    public static ArrayList<Component> fromJsonMyAppLayout(JSONArray jsonObjects) {
        ArrayList<Component> Components = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                Components.add(new Component(jsonObjects.getJSONObject(i), FROM_MY_APP_LAYOUT));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return Components;
    }

    /**
     * Same loop in app-view mode; skipped elements make the list shorter than the array.
     */
    public static ArrayList<Component> fromJsonAppView(JSONArray jsonObjects){
        ArrayList<Component> Components = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                Components.add(new Component(jsonObjects.getJSONObject(i), FROM_APP_VIEW));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return Components;
    }

    /**
     * Same loop in partner-product mode, where each component carries only view_uid and name.
     */
    public static ArrayList<Component> fromJsonPartnerProductView(JSONArray jsonObjects){
        ArrayList<Component> Components = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                Components.add(new Component(jsonObjects.getJSONObject(i), FROM_PARTNER_PRODUCT_VIEW));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return Components;
    }
}
