/*
 * Robolectric tests follow a sales order as the seller's side handles it. They cover the detail
 * screen OrderSellDetailActivity, its step screens for payment details, rejection, waybill, done,
 * tracking and complaint, and the rules for admins, buyers and other shops. A test signs in, opens
 * the detail with open or openAs, clicks an action, and builds any step screen from the started
 * intent with step or follow; for steps started for a result, returnFrom hands the result back.
 * Checks read the visible actions through buttons and the stored order through order. Across the
 * tests the order's status goes from 0 to 1 on accept, to 2 on payment confirmation, to 3 on a
 * waybill or done, and to -1 on rejection.
 */
package com.milalia.gondesselaludihati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;
import com.milalia.gondesselaludihati.act.ordersell.OrderSellDetailActivity;
import com.milalia.gondesselaludihati.act.ordersell.OrderSellDetailPaymentActivity;
import com.milalia.gondesselaludihati.act.ordersell.OrderSellDoneActivity;
import com.milalia.gondesselaludihati.act.ordersell.OrderSellGiveComplainActivity;
import com.milalia.gondesselaludihati.act.ordersell.OrderSellRejectActivity;
import com.milalia.gondesselaludihati.act.ordersell.OrderSellSubmitWaybillActivity;
import com.milalia.gondesselaludihati.act.ordersell.OrderSellSubmittedComplainActivity;
import com.milalia.gondesselaludihati.act.ordersell.OrderSellTrackActivity;
import com.milalia.gondesselaludihati.hlp.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import standin.Server;

/**
 * A sales order as its seller Sari handles it from the sales tab (OrderSellDetailActivity and the step screens):
 * o-jual-baru (new, paid to the seller, shipped by JNE), o-jual-ambil (paid by balance, picked up), o-terima (received).
 */
public class OrderSellTest extends PartnerStandInTest {

    /**
     * A new order shows its customer, totals, shipping and lines, and its payment screen splits
     * the total into its parts.
     */
    @Test
    public void showsTheOrderAndItsPaymentDetails() throws Exception {
        signInToApp("sinar");
        OrderSellDetailActivity detail = open("o-jual-baru", 0).get();
        assertEquals(Utility.getOrderSellStatusTitle(0, detail), text(detail, R.id.toolbar_title));
        assertTrue(text(detail, R.id.customer_name).contains("Budi Santoso"));
        assertEquals("Rp 182,000", text(detail, R.id.total_price));
        assertEquals("JNE - REG", text(detail, R.id.expedition));
        assertEquals("Jl. Dago 12", text(detail, R.id.address));
        ListView lines = detail.findViewById(R.id.lines_list);
        assertTrue(texts(lines).contains("Kopi Arabika 250 g"));
        // A new order offers payment details, accept and reject, listed in the fixed order that
        // buttons checks.
        assertEquals(List.of(R.id.button_detail_payment, R.id.button_accept, R.id.button_reject), buttons(detail));

        detail.findViewById(R.id.button_detail_payment).performClick();
        Activity payment = follow(detail, OrderSellDetailPaymentActivity.class);
        // The payment total 182,000 is the items' 170,000 plus 12,000 freight; with no discount,
        // the discount row is GONE.
        idleUntil(() -> text(payment, R.id.total_price).equals("182,000"));
        assertEquals("170,000", text(payment, R.id.total_item));
        assertEquals("12,000", text(payment, R.id.freight_charge));
        assertEquals(View.GONE, payment.findViewById(R.id.discount_layout).getVisibility());
    }

    /**
     * One order is taken through accept, payment confirmation and the waybill step, with both the
     * buttons and the stored status checked after each.
     */
    @Test
    public void acceptsTheOrderConfirmsItsPaymentAndShipsItWithAValidWaybill() throws Exception {
        signInToApp("sinar");
        ActivityController<OrderSellDetailActivity> screen = open("o-jual-baru", 0);
        OrderSellDetailActivity detail = screen.get();
        detail.findViewById(R.id.button_accept).performClick();
        // confirm answers the dialog the accept click opens; once it is answered the status moves
        // from 0 to 1 and the confirm-payment button appears.
        confirm();
        idleUntil(() -> buttons(detail).contains(R.id.button_confirm_payment));
        assertEquals(1, order("o-jual-baru").getInt("status"));

        detail.findViewById(R.id.button_confirm_payment).performClick();
        confirm();
        // Confirming payment moves the status from 1 to 2 and brings the waybill action.
        idleUntil(() -> buttons(detail).contains(R.id.button_submit_waybill));
        assertEquals(2, order("o-jual-baru").getInt("status"));

        detail.findViewById(R.id.button_submit_waybill).performClick();
        ShadowActivity.IntentForResult step = shadowOf(detail).getNextStartedActivityForResult();
        // The waybill screen is started for a result, so step checks its class and builds it from
        // that intent.
        Activity waybill = step(step, OrderSellSubmitWaybillActivity.class);
        ((EditText) waybill.findViewById(R.id.submit_waybill_note)).setText("JNE-12");
        waybill.findViewById(R.id.button_submit_waybill).performClick();
        // A short, hyphenated waybill is refused with the invalid-waybill dialog, and the stored
        // status stays at 2.
        assertEquals(waybill.getString(R.string.order_sell_invalid_waybill_title), dialogTitle());
        assertEquals(2, order("o-jual-baru").getInt("status"));

        // The dialog is dismissed so the second attempt runs on the bare form.
        dialog().dismiss();
        ((EditText) waybill.findViewById(R.id.submit_waybill_note)).setText("jne0987654321");
        waybill.findViewById(R.id.button_submit_waybill).performClick();
        idleUntil(waybill::isFinishing);
        // returnFrom hands the finished waybill screen's result to the detail, which then reloads
        // and offers tracking.
        returnFrom(screen, step, waybill);
        idleUntil(() -> buttons(detail).contains(R.id.button_track));
        // The waybill typed in lower case is stored and shown in upper case, letter for letter,
        // and the status reaches 3.
        assertEquals(String.format(detail.getString(R.string.order_sell_detail_waybill), "JNE0987654321"), text(detail, R.id.waybill));
        JSONObject sent = order("o-jual-baru");
        assertEquals(3, sent.getInt("status"));
        assertEquals("JNE0987654321", sent.getString("waybill"));
    }

    @Test
    public void followsTheShipmentsTrack() throws Exception {
        signInToApp("sinar");
        // The stored order is staged as shipped before the detail opens: status 3, a waybill, and
        // two track entries with the earlier one first.
        order("o-jual-baru").put("status", 3).put("waybill", "JNE0987654321").put("tracks", new org.json.JSONArray()
                .put(new JSONObject().put("manifest_description", "Paket diterima agen JNE Braga")
                        .put("manifest_date", "2024-05-11").put("manifest_time", "09:00"))
                .put(new JSONObject().put("manifest_description", "Paket tiba di Coblong")
                        .put("manifest_date", "2024-05-12").put("manifest_time", "13:30")));
        OrderSellDetailActivity detail = open("o-jual-baru", 0).get();
        detail.findViewById(R.id.button_track).performClick();
        Activity track = follow(detail, OrderSellTrackActivity.class);
        idleUntil(() -> text(track, R.id.waybill_text).equals("JNE0987654321"));
        assertEquals("jne", text(track, R.id.expedition_text));
        ListView tracks = track.findViewById(R.id.track_list);
        // Two stored entries give two rows, and row 0 holds the later entry, so the track screen
        // lists the newest step first.
        idleUntil(() -> tracks.getChildCount() == 2);
        assertTrue(texts(tracks.getChildAt(0)).contains("Paket tiba di Coblong"));
    }

    /**
     * A picked-up order skips acceptance and goes to done through its own step screen.
     */
    @Test
    public void marksAPickedUpOrderDone() throws Exception {
        signInToApp("sinar");
        ActivityController<OrderSellDetailActivity> screen = open("o-jual-ambil", 0);
        OrderSellDetailActivity detail = screen.get();
        // A picked-up order offers exactly payment details and done.
        assertEquals(List.of(R.id.button_detail_payment, R.id.button_done), buttons(detail));
        detail.findViewById(R.id.button_done).performClick();
        ShadowActivity.IntentForResult step = shadowOf(detail).getNextStartedActivityForResult();
        Activity done = step(step, OrderSellDoneActivity.class);
        done.findViewById(R.id.button_done).performClick();
        idleUntil(done::isFinishing);
        returnFrom(screen, step, done);

        // After the done step returns, the title becomes the status-3 title, the stored status is
        // 3, and the detail itself ends with RESULT_OK for whatever opened it.
        idleUntil(() -> text(detail, R.id.toolbar_title).equals(Utility.getOrderSellStatusTitle(3, detail)));
        assertEquals(3, order("o-jual-ambil").getInt("status"));
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    /**
     * Rejecting needs a reason; a rejection ends at status -1, with the reason shown on the
     * detail.
     */
    @Test
    public void rejectsANewOrderWithItsReason() throws Exception {
        signInToApp("sinar");
        ActivityController<OrderSellDetailActivity> screen = open("o-jual-baru", 0);
        OrderSellDetailActivity detail = screen.get();
        detail.findViewById(R.id.button_reject).performClick();
        ShadowActivity.IntentForResult step = shadowOf(detail).getNextStartedActivityForResult();
        Activity reject = step(step, OrderSellRejectActivity.class);
        reject.findViewById(R.id.button_reject).performClick();
        // With an empty reason the field error is form_error_empty filled with the field's label,
        // and the status stays at 0.
        assertEquals(String.format(reject.getString(R.string.form_error_empty), reject.getString(R.string.order_sell_reject_note)),
                String.valueOf(((TextInputLayout) reject.findViewById(R.id.reject_note_layout)).getError()));
        assertEquals(0, order("o-jual-baru").getInt("status"));

        ((EditText) reject.findViewById(R.id.reject_note)).setText("Stok kopi sedang habis");
        reject.findViewById(R.id.button_reject).performClick();
        // Even with a reason, the rejection waits for the confirmation dialog before the screen
        // finishes.
        confirm();
        idleUntil(reject::isFinishing);
        returnFrom(screen, step, reject);

        idleUntil(() -> detail.findViewById(R.id.reject_note).isShown());
        assertEquals(String.format(detail.getString(R.string.order_sell_detail_reject_note), "Stok kopi sedang habis"),
                text(detail, R.id.reject_note));
        // A rejected order keeps just the payment-details action.
        assertEquals(List.of(R.id.button_detail_payment), buttons(detail));
        assertEquals(-1, order("o-jual-baru").getInt("status"));
    }

    /**
     * The seller complains about a received order; an empty complaint is refused before a photo
     * and a note are given.
     */
    @Test
    public void complainsAboutAReceivedOrderWithAPhoto() throws Exception {
        signInToApp("sinar");
        OrderSellDetailActivity detail = open("o-terima", 0).get();
        detail.findViewById(R.id.button_complain).performClick();
        Activity complain = follow(detail, OrderSellGiveComplainActivity.class);
        complain.findViewById(R.id.button_give_complain).performClick();
        assertEquals(complain.getString(R.string.order_sell_give_complain_no_complain), toast());

        ViewPager images = complain.findViewById(R.id.image_pager);
        // The pager's last child is its first page, as in OrderFeedbackTest.firstPage, whose wait
        // for a laid-out page is not repeated here.
        images.getChildAt(images.getChildCount() - 1).findViewById(R.id.image).performClick();
        pickImage(complain);
        ((EditText) complain.findViewById(R.id.give_complain_note)).setText("Pembeli belum membayar ongkos kirim");
        complain.findViewById(R.id.button_give_complain).performClick();
        idleUntil(complain::isFinishing);

        assertEquals(OrderSellSubmittedComplainActivity.class.getName(), started(complain).getComponent().getClassName());
        JSONObject complaint = Server.store().first("complaints", c -> "o-terima".equals(c.optString("order")));
        assertEquals("Pembeli belum membayar ongkos kirim", complaint.getString("note"));
        // The complaint is stored under the seller's user id rather than the buyer's.
        assertEquals("u-sinar", complaint.getString("user"));
        // Just the -1.jpg ending, for the one photo in slot 1, is fixed here; the start of the
        // name is left unchecked.
        assertTrue(complaint.getJSONArray("images").getString(0).endsWith("-1.jpg"));
    }

    /**
     * An admin opens and accepts another shop's order, while a buyer and a seller who does not own
     * the order get refusal toasts and empty screens.
     */
    @Test
    public void anAdminHandlesAnyShopsOrderWhereOtherUsersSeeNone() throws Exception {
        signInToApp("admin");
        // Admin flag 1 opens the order as from the admin's sales list, and the shop's name fills
        // the partner field.
        OrderSellDetailActivity admin = open("o-jual-baru", 1).get();
        assertEquals(String.format(admin.getString(R.string.account_sales_partner), "Toko Sinar"), text(admin, R.id.partner_name));
        admin.findViewById(R.id.button_accept).performClick();
        confirm();
        idleUntil(() -> buttons(admin).contains(R.id.button_confirm_payment));
        // At status 1 the admin gets payment confirmation and not yet the waybill action.
        assertFalse(buttons(admin).contains(R.id.button_submit_waybill));
        assertEquals(1, order("o-jual-baru").getInt("status"));

        signInToApp("budi");
        // partner_all_flag is set to 0 on the app record before the buyer opens the seller detail,
        // the setting this refusal is checked under.
        app().put("partner_all_flag", 0);
        // openAs is used instead of open because open waits for an order number that a refused
        // screen never shows.
        OrderSellDetailActivity buyer = openAs("o-jual-baru", 0).get();
        idleUntil(() -> "Anda belum terdaftar sebagai penjual".equals(toast()));
        signInToApp("sinar");
        OrderSellDetailActivity notTheirs = openAs("o-kirim", 0).get();
        idleUntil(() -> "Pesanan tidak ditemukan".equals(toast()));
        // Concatenating both order numbers checks in one assert that neither refused screen showed
        // one.
        assertEquals("", text(notTheirs, R.id.order_no) + text(buyer, R.id.order_no));
    }

    @Test
    public void anAdminSeesAShopsOrderPaymentAndRejectsIt() throws Exception {
        signInToApp("admin");
        OrderSellDetailActivity detail = open("o-jual-baru", 1).get();
        detail.findViewById(R.id.button_detail_payment).performClick();
        Activity payment = follow(detail, OrderSellDetailPaymentActivity.class);
        idleUntil(() -> text(payment, R.id.total_price).equals("182,000"));

        detail.findViewById(R.id.button_reject).performClick();
        // This reject step is not handed back to the detail; the test checks just the stored
        // status -1.
        Activity reject = step(shadowOf(detail).getNextStartedActivityForResult(), OrderSellRejectActivity.class);
        ((EditText) reject.findViewById(R.id.reject_note)).setText("Toko sedang tutup");
        reject.findViewById(R.id.button_reject).performClick();
        confirm();
        idleUntil(reject::isFinishing);
        assertEquals(-1, order("o-jual-baru").getInt("status"));
    }

    /** The order's detail as the sales tab (admin flag 0) or the admin's sales list (1) opens it, once it shows. */
    private static ActivityController<OrderSellDetailActivity> open(String uniqueId, int adminFlag) {
        // open then waits until the order number shows, so callers start from a loaded screen.
        ActivityController<OrderSellDetailActivity> screen = openAs(uniqueId, adminFlag);
        idleUntil(() -> text(screen.get(), R.id.order_no).length() > 0);
        return screen;
    }

    private static ActivityController<OrderSellDetailActivity> openAs(String uniqueId, int adminFlag) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderSellDetailActivity.class)
                .putExtra(Utility.EXTRA_SELECTED_ORDER_ID, uniqueId);
        // The admin extra is put just for flag 1; for 0 the intent carries no flag at all.
        if (adminFlag == 1) {
            intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ADMIN_FLAG, 1);
        }
        // setup runs the create, start and resume steps, and the controller is returned so tests
        // can drive later lifecycle steps.
        return Robolectric.buildActivity(OrderSellDetailActivity.class, intent).setup();
    }

    /** The step screen the detail started for a result. */
    private static <T extends Activity> T step(ShadowActivity.IntentForResult started, Class<T> type) {
        // Fails the test when the detail started a different screen than expected, before building
        // anything.
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /** The screen the detail started, opened with the intent the detail gave it. */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        // follow serves screens whose result the test does not need to hand back to the detail.
        Intent started = started(from);
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** Back on the detail from a step: it was stopped meanwhile, gets the step's result, then resumes. */
    private static void returnFrom(ActivityController<OrderSellDetailActivity> screen, ShadowActivity.IntentForResult started,
                                   Activity step) {
        // The detail is paused and stopped while the step runs, then restarted and started;
        // receiveResult comes before resume, the order in which Android calls onActivityResult
        // ahead of onResume.
        screen.pause().stop().restart().start();
        // The step's own result code and intent are passed on, so a canceled step reaches the
        // detail as canceled.
        shadowOf(screen.get()).receiveResult(started.intent, shadowOf(step).getResultCode(), shadowOf(step).getResultIntent());
        screen.resume();
    }

    /** The action buttons the detail shows, in screen order. */
    private static List<Integer> buttons(Activity detail) {
        // The list follows this array's fixed order, so expected lists in the tests are written in
        // that order; each id must exist in the detail's layout, or findViewById returns null and
        // the visibility check throws.
        List<Integer> shown = new java.util.ArrayList<>();
        for (int id : new int[]{R.id.button_detail_payment, R.id.button_accept, R.id.button_reject, R.id.button_confirm_payment,
                R.id.button_submit_waybill, R.id.button_done, R.id.button_track, R.id.button_complain,
                R.id.button_driver_done, R.id.button_driver_cancel}) {
            // Just VISIBLE counts; INVISIBLE and GONE buttons are both left out.
            if (detail.findViewById(id).getVisibility() == View.VISIBLE) {
                shown.add(id);
            }
        }
        return shown;
    }

    private static JSONObject order(String uniqueId) {
        // followsTheShipmentsTrack writes to the object this returns and then expects the detail
        // to show those values.
        return stored("orders", "unique_id", uniqueId);
    }
}
