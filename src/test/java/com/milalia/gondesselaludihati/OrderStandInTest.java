package com.milalia.gondesselaludihati;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.milalia.gondesselaludihati.act.ord.OrderDetailActivity;
import com.milalia.gondesselaludihati.hlp.Utility;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;



import standin.Server;

/** The buyer Budi (tok-budi) and his orders in stubs/data.json: o-kirim (sent), o-terima (received), o-kurir (courier). */
abstract class OrderStandInTest extends StandInTest {


    /** The order detail screen as the order list opens it, once the order is shown. */
    static OrderDetailActivity openOrder(String uniqueId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class)
                .putExtra(Utility.EXTRA_SELECTED_ORDER_ID, uniqueId);
        OrderDetailActivity activity = Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get();
        // The order number fills only once the loaded order is shown.
        idleUntil(() -> activity.findViewById(R.id.order_no) != null
                && text(activity, R.id.order_no).length() > 0);
        return activity;
    }

    static String text(Activity activity, int id) {
        // Unlike PartnerStandInTest.text, this throws when the id is missing from the layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static JSONObject storedOrder(String uniqueId) throws Exception {
        // Returns null when no stored order has this unique_id.
        return Server.store().find("orders", "unique_id", uniqueId);
    }
}
