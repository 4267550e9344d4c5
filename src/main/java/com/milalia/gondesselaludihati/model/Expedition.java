/*
 * Describes one shipping option: service, cost, estimated delivery time and a category from the
 * TYPE_ constants. It can also build a localized one-line label for the option.
 */
package com.milalia.gondesselaludihati.model;

import android.content.Context;

import com.milalia.gondesselaludihati.R;

import java.text.NumberFormat;
import java.util.Locale;

public class Expedition {

    public Courrier courrier = null;
    public String service = null;
    public String service_name = null;
    public int cost = 0;
    /**
     * Category of the option; TYPE_COURRIER and TYPE_COD are the other values.
     */
    public int type = TYPE_EXPEDITION;
    public String etd = null;
    public String view_uid = null;

    public static final int TYPE_EXPEDITION = 0;
    public static final int TYPE_COURRIER = 1;
    public static final int TYPE_COD = 2;

    public Expedition() {}

    /**
     * Chooses between two string resources. An empty etd uses the format without delivery time and
     * passes three arguments; otherwise etd is inserted as the second argument. Cost is grouped
     * with the default locale's number format, so 15000 becomes "15,000" in an English locale. etd
     * must be non-null here.
     */
    public String getTypeName(Context mContext, String courrierName) {
        if (this.etd.length() == 0) {
            return String.format(
                    Locale.getDefault(),
                    mContext.getString(R.string.cart_expedition_type_full_name),
                    this.service_name,
                    courrierName,
                    NumberFormat.getNumberInstance(Locale.getDefault()).format(this.cost)
            );
        } else {
            return String.format(
                    Locale.getDefault(),
                    mContext.getString(R.string.cart_expedition_type_full_name_with_etd),
                    this.service_name,
                    this.etd,
                    courrierName,
                    NumberFormat.getNumberInstance(Locale.getDefault()).format(this.cost)
            );
        }
    }
}
