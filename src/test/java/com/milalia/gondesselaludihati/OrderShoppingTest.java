package com.milalia.gondesselaludihati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.milalia.gondesselaludihati.act.act.AcAct;
import com.milalia.gondesselaludihati.act.ord.OrderDetailActivity;
import com.milalia.gondesselaludihati.act.ord.OrderTrackActivity;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.Server;

/** My orders and an order's detail, receiving and cancelling it; tracking the shipment. */
public class OrderShoppingTest extends OrderStandInTest {

    /**
     * The list is checked against the store, then one row is opened into the detail, whose fields
     * are checked one by one.
     */
    @Test
    public void myOrdersListsNewestFirstAndOpensTheTappedOne() throws Exception {
        signIn("budi");
        AcAct account = Robolectric.buildActivity(AcAct.class).setup().get();
        // The order list may not exist or have an adapter until the account screen has loaded, so
        // both are part of the wait.
        idleUntil(() -> account.findViewById(R.id.order_list) != null
                && ((ListView) account.findViewById(R.id.order_list)).getAdapter() != null);
        ListView list = account.findViewById(R.id.order_list);

        // There is one row per stored order of the signed-in buyer, counted from the same store
        // the screen reads.
        assertEquals(Server.store().all("orders", o -> "u-budi".equals(o.optString("user"))).size(), list.getAdapter().getCount());
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The first text of each row is taken as its order number.
            numbers.add(texts(list.getAdapter().getView(i, null, list)).get(0));
        }
        int courier = numbers.indexOf("GDS/2405/0003");
        int sent = numbers.indexOf("GDS/2405/0002");
        int received = numbers.indexOf("GDS/2404/0007");
        // The index order courier, then sent, then received shows the newest order first; since
        // indexOf gives -1 for a missing number, the 0 <= check also requires all three to be
        // present.
        assertTrue(0 <= courier && courier < sent && sent < received);
        assertTrue(texts(list.getAdapter().getView(sent, null, list)).containsAll(List.of("Gondes Selalu Dihati",
                account.getString(R.string.order_status_supplier_send))));
        assertTrue(texts(list.getAdapter().getView(received, null, list)).contains("Toko Sinar"));

        // Clicking a built row starts the detail for a result, read back with
        // getNextStartedActivityForResult.
        list.getAdapter().getView(sent, null, list).performClick();
        Intent open = shadowOf(account).getNextStartedActivityForResult().intent;
        assertEquals(OrderDetailActivity.class.getName(), open.getComponent().getClassName());
        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, open).setup().get();
        // The detail's order number is empty until the order has loaded, so the checks wait for it
        // first.
        idleUntil(() -> detail.findViewById(R.id.order_no) != null && text(detail, R.id.order_no).length() > 0);

        assertEquals("GDS/2405/0002", text(detail, R.id.order_no));
        assertEquals(Utility.getOrderStatusHeader(3, detail), text(detail, R.id.order_status_header));
        assertEquals("Gondes Selalu Dihati", text(detail, R.id.supplier_name));
        assertEquals("318,000", text(detail, R.id.total_price));
        ListView lines = detail.findViewById(R.id.list_lines);
        assertTrue(texts(lines.getAdapter().getView(0, null, lines)).containsAll(List.of("Kemeja Batik", "Rp 150,000")));
        assertEquals("Jl. Dago 12", text(detail, R.id.address_text));
        assertEquals("Bandung", text(detail, R.id.city_text));
        assertEquals("JNE", text(detail, R.id.expedition_text));
        assertEquals("JNE0123456789", text(detail, R.id.waybill_text));
        assertEquals("Tolong dibungkus rapi", text(detail, R.id.note));
        assertEquals(detail.getString(R.string.order_detail_payment_jj), text(detail, R.id.payment_type_text));
        // A sent order offers receiving and tracking but not cancelling.
        assertTrue(shown(detail, R.id.button_receive) && shown(detail, R.id.button_track));
        assertFalse(shown(detail, R.id.button_cancel));
    }

    /**
     * Receiving moves the order to received, and the review action appears only afterwards.
     */
    @Test
    public void receivingASentOrderMarksItReceivedAndOffersAReview() throws Exception {
        signIn("budi");
        OrderDetailActivity detail = openOrder("o-kirim");
        assertFalse(shown(detail, R.id.button_give_review));

        detail.findViewById(R.id.button_receive).performClick();

        // The receive button hiding marks the server's answer; the header and the review action
        // are checked after it.
        idleUntil(() -> !shown(detail, R.id.button_receive));
        assertEquals(Utility.getOrderStatusHeader(4, detail), text(detail, R.id.order_status_header));
        assertTrue(shown(detail, R.id.button_give_review));
        // The stored status is 4 after receiving.
        assertEquals(4, storedOrder("o-kirim").getInt("status"));
    }

    /**
     * A courier order without a driver can be cancelled after a confirmation dialog, ending at
     * status -2.
     */
    @Test
    public void cancellingACourierOrderThatNoDriverTookAsksFirst() throws Exception {
        signIn("budi");
        OrderDetailActivity detail = openOrder("o-kurir");
        assertTrue(shown(detail, R.id.button_cancel));

        detail.findViewById(R.id.button_cancel).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Opening the dialog alone changes nothing: the stored status is still 0 until its
        // positive button is clicked.
        assertEquals(0, storedOrder("o-kurir").getInt("status"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        idleUntil(() -> Utility.getOrderStatusHeader(-2, detail).equals(text(detail, R.id.order_status_header)));
        assertFalse(shown(detail, R.id.button_cancel));
        // A cancelled order offers neither cancel nor driver search.
        assertFalse(shown(detail, R.id.button_driver_find));
        assertEquals(-2, storedOrder("o-kurir").getInt("status"));
    }

    @Test
    public void trackingShowsTheShipmentNewestStepFirst() throws Exception {
        signIn("budi");
        OrderDetailActivity detail = openOrder("o-kirim");

        detail.findViewById(R.id.button_track).performClick();
        Intent track = shadowOf(detail).getNextStartedActivity();
        assertEquals(OrderTrackActivity.class.getName(), track.getComponent().getClassName());
        OrderTrackActivity activity = Robolectric.buildActivity(OrderTrackActivity.class, track).setup().get();
        ListView steps = activity.findViewById(R.id.track_list);
        idleUntil(() -> steps.getAdapter() != null);

        assertEquals("jne", text(activity, R.id.expedition_text));
        assertEquals("REG", text(activity, R.id.expedition_type_text));
        assertEquals("JNE0123456789", text(activity, R.id.waybill_text));
        // Three stored steps give three rows; row 0 holds the arrival at the destination and row 2
        // the first pickup, so the newest step comes first.
        assertEquals(3, steps.getAdapter().getCount());
        assertTrue(texts(steps.getAdapter().getView(0, null, steps)).contains("Paket tiba di kota tujuan"));
        assertTrue(texts(steps.getAdapter().getView(2, null, steps)).contains("Paket diterima di agen JNE Bandung"));
    }

    /**
     * The detail must still react to an order broadcast after a full pause, stop, restart, start
     * and resume cycle.
     */
    @Test
    public void anOrderUpdateStillRefreshesTheDetailAfterTheBuyerComesBack() throws Exception {
        signIn("budi");
        ActivityController<OrderDetailActivity> controller = Robolectric.buildActivity(OrderDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class).putExtra(Utility.EXTRA_SELECTED_ORDER_ID, "o-kirim")).setup();
        OrderDetailActivity detail = controller.get();
        idleUntil(() -> detail.findViewById(R.id.order_no) != null && text(detail, R.id.order_no).length() > 0);

        controller.pause().stop().restart().start().resume();
        // The status is changed in the store before the broadcast, so the header shows status 4
        // once the detail has reloaded.
        storedOrder("o-kirim").put("status", 4);
        detail.sendBroadcast(new Intent(Utility.BROADCAST_FILTER_ORDER));
        idleUntil(() -> Utility.getOrderStatusHeader(4, detail).equals(text(detail, R.id.order_status_header)));
    }

    @Test
    public void aBuyerWithoutOrdersSeesTheEmptyNote() throws Exception {
        // The login token is set directly rather than through signIn; the test expects this
        // account to have no orders.
        new PrefManager(RuntimeEnvironment.getApplication()).setLogin("tok-joko");
        AcAct account = Robolectric.buildActivity(AcAct.class).setup().get();
        idleUntil(() -> account.findViewById(R.id.no_order) != null && shown(account, R.id.no_order));
        // With no orders the note shows and the list stays hidden.
        assertFalse(shown(account, R.id.order_list));
    }

    @Test
    public void ordersOfOthersAndSignedOutViewsAreRefused() throws Exception {
        // With no login, the detail shows not_login_error right after setup, with no wait.
        OrderDetailActivity signedOut = Robolectric.buildActivity(OrderDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                OrderDetailActivity.class).putExtra(Utility.EXTRA_SELECTED_ORDER_ID, "o-kirim")).setup().get();
        assertEquals(signedOut.getString(R.string.not_login_error), ShadowToast.getTextOfLatestToast());

        // Signed in as another user, the detail gets an order-not-found answer from the server and
        // the toolbar title stays empty.
        new PrefManager(RuntimeEnvironment.getApplication()).setLogin("tok-sinar");
        OrderDetailActivity other = Robolectric.buildActivity(OrderDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                OrderDetailActivity.class).putExtra(Utility.EXTRA_SELECTED_ORDER_ID, "o-kirim")).setup().get();
        idleUntil(() -> "Pesanan tidak ditemukan".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text(other, R.id.toolbar_title));
    }

    @Test
    public void cancellingFollowsTheStatusAndTheDriver() throws Exception {
        signIn("budi");
        // A driver who took the order keeps it unless the app lets buyers cancel: the button only explains
        storedOrder("o-kurir").put("driver", "u-joko").put("driver_customer_cancel", 0);
        OrderDetailActivity kept = openOrder("o-kurir");
        kept.findViewById(R.id.button_cancel).performClick();
        assertEquals(kept.getString(R.string.order_detail_driver_customer_cancel_admin), ShadowToast.getTextOfLatestToast());
        // The toast explains the refusal and the stored status stays 0.
        assertEquals(0, storedOrder("o-kurir").getInt("status"));

        // Where the buyer may cancel, the server still refuses once the order has moved on
        storedOrder("o-kurir").put("driver_customer_cancel", 1);
        OrderDetailActivity stale = openOrder("o-kurir");
        // The status moves to 3 after the screen has loaded, so the screen still offers cancel
        // while the server refuses it; the button is enabled again afterwards.
        storedOrder("o-kurir").put("status", 3);
        stale.findViewById(R.id.button_cancel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> "Pesanan tidak dapat dibatalkan".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(stale.findViewById(R.id.button_cancel).isEnabled());
        assertEquals(3, storedOrder("o-kurir").getInt("status"));
    }

    @Test
    public void receivingAndTrackingNeedASentShipment() throws Exception {
        signIn("budi");
        // Received elsewhere meanwhile: the server refuses a second receipt
        OrderDetailActivity stale = openOrder("o-kirim");
        storedOrder("o-kirim").put("status", 4);
        // The stored status is already 4 while the screen still shows the receive action.
        stale.findViewById(R.id.button_receive).performClick();
        idleUntil(() -> "Hanya pesanan yang sudah dikirim yang dapat diterima".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the receive button is enabled again.
        assertTrue(stale.findViewById(R.id.button_receive).isEnabled());

        // Cash on delivery is not tracked; without a waybill the track screen says so
        storedOrder("o-kirim").put("status", 3).put("expedition", "cod (bayar di tempat)");
        assertFalse(shown(openOrder("o-kirim"), R.id.button_track));
        // With an empty waybill the track screen shows a toast and leaves the waybill text empty.
        storedOrder("o-kirim").put("expedition", "jne").put("waybill", "");
        OrderTrackActivity track = Robolectric.buildActivity(OrderTrackActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                OrderTrackActivity.class).putExtra(Utility.EXTRA_SELECTED_ORDER_ID, "o-kirim")).setup().get();
        idleUntil(() -> "Nomor resi belum tersedia".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text(track, R.id.waybill_text));
    }
}
