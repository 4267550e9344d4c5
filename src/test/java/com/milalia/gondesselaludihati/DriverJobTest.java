/*
 * Drives a driver's order screen, OrderDetailActivity opened with the driver flag, through
 * accepting, advancing, finishing, dropping and repricing a job. Each step checks the buttons and
 * status header on screen and the order and user records in Server.store(). Actions that ask for
 * confirmation are answered by confirm(), which presses the positive button of the latest alert
 * dialog. idleUntil then waits for the resulting screen change. Several tests change store records
 * directly, such as the assigned driver, to reproduce a job being taken by someone else while the
 * screen is open.
 */
package com.milalia.gondesselaludihati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.milalia.gondesselaludihati.act.ord.OrderDriverFindActivity;
import com.milalia.gondesselaludihati.act.ord.OrderDetailActivity;
import com.milalia.gondesselaludihati.hlp.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Server;

/** A driver's job: accept it, reach the origin and carry it, finish it, drop it, adjust its price. */
public class DriverJobTest extends DriverStandInTest {

    @Test
    public void acceptAJobOfferedToTheDriverAndTheBuyerSeesHerDriver() throws Exception {
        signInToApp("joko");
        OrderDetailActivity job = openJob("o-jemput");
        Button accept = job.findViewById(R.id.button_confirm_driver);
        // An offered job shows only the accept button; the progress button appears only after
        // accepting.
        assertTrue(shown(accept));
        assertFalse(shown(job.findViewById(R.id.button_done_driver)));

        accept.performClick();
        idleUntil(() -> shown(job.findViewById(R.id.button_done_driver)));
        assertFalse(shown(accept));
        assertTrue(shown(job.findViewById(R.id.button_cancel_driver)));
        assertEquals(string(R.string.order_detail_driver_process_reach_origin), text(job, R.id.button_done_driver));
        assertEquals(string(R.string.order_detail_driver_go_to_origin, "Gondes Kurir"), text(job, R.id.order_status_header));
        // Accepting stores the driver on the order, and the screen switches to the cancel and
        // reach-origin buttons.
        assertEquals("u-joko", order("o-jemput").getString("driver"));

        // The same order, opened as the buyer without the driver flag, shows the assigned driver's
        // name and plate.
        signInToApp("rina");
        OrderDetailActivity buyer = Robolectric.buildActivity(OrderDetailActivity.class, new Intent(context(), OrderDetailActivity.class)
                .putExtra(Utility.EXTRA_SELECTED_ORDER_ID, "o-jemput")).setup().get();
        idleUntil(() -> "Joko Kurir".equals(text(buyer, R.id.driver_name)));
        assertEquals("D 1234 AB", text(buyer, R.id.driver_license_plate));
    }

    @Test
    public void reachTheOriginThenCarryTheJob() throws Exception {
        signInToApp("joko");
        OrderDetailActivity job = openJob("o-ambil");
        Button step = job.findViewById(R.id.button_done_driver);
        assertEquals(string(R.string.order_detail_driver_process_reach_origin), step.getText().toString());

        // Each confirmed step raises driver_done by one: 1 at the origin, then 2 once carrying,
        // while status stays 0.
        step.performClick();
        confirm();
        idleUntil(() -> step.getText().toString().equals(string(R.string.order_detail_driver_process_send)));
        assertEquals(1, order("o-ambil").getInt("driver_done"));
        assertEquals(string(R.string.order_detail_driver_reach_origin, "Gondes Kurir"), text(job, R.id.order_status_header));

        step.performClick();
        confirm();
        idleUntil(() -> step.getText().toString().equals(string(R.string.order_detail_button_done_driver)));
        assertEquals(2, order("o-ambil").getInt("driver_done"));
        assertEquals(string(R.string.order_detail_driver_send, "Gondes Kurir"), text(job, R.id.order_status_header));
        assertEquals(0, order("o-ambil").getInt("status"));
    }

    @Test
    public void finishACarriedJob() throws Exception {
        signInToApp("joko");
        OrderDetailActivity job = openJob("o-antar");
        assertEquals(string(R.string.order_detail_button_done_driver), text(job, R.id.button_done_driver));

        job.findViewById(R.id.button_done_driver).performClick();
        confirm();
        // Finishing is complete when the progress button hides; the cancel and accept buttons stay
        // hidden as well.
        idleUntil(() -> !shown(job.findViewById(R.id.button_done_driver)));

        assertFalse(shown(job.findViewById(R.id.button_cancel_driver)));
        assertFalse(shown(job.findViewById(R.id.button_confirm_driver)));
        JSONObject finished = order("o-antar");
        assertEquals(4, finished.getInt("status"));
        assertEquals(3, finished.getInt("driver_done"));
        // Finishing sets status 4 and driver_done 3, and the driver's finished count becomes 22.
        assertEquals(22, user("u-joko").getInt("driver_order_finish"));
    }

    @Test
    public void dropAJobAndItIsOfferedAgain() throws Exception {
        signInToApp("joko");
        OrderDetailActivity job = openJob("o-ambil");

        // Dropping asks for confirmation, then starts OrderDriverFindActivity for the same order
        // with the driver flag set to 1.
        job.findViewById(R.id.button_cancel_driver).performClick();
        confirm();
        Intent find = idleUntilStarted(job);

        assertEquals(OrderDriverFindActivity.class.getName(), find.getComponent().getClassName());
        assertEquals("o-ambil", find.getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID));
        assertEquals(1, find.getIntExtra(Utility.EXTRA_DRIVER_FLAG, 0));
        JSONObject dropped = order("o-ambil");
        // The dropped order loses its driver, its offers list is emptied and its status is 0, so
        // it can be offered again.
        assertTrue(dropped.isNull("driver"));
        assertEquals(0, dropped.getJSONArray("driver_offers").length());
        assertEquals(0, dropped.getInt("status"));
    }

    @Test
    public void adjustThePriceOfAJob() throws Exception {
        signInToApp("joko");
        OrderDetailActivity job = openJob("o-ambil");
        assertEquals("30,000", text(job, R.id.total_price));

        job.findViewById(R.id.adjust_price).performClick();
        DialogFragment dialog = adjustDialog(job);
        assertEquals("Rp 30,000", text(dialog, R.id.dialog_balance_value));
        ((Spinner) dialog.getDialog().findViewById(R.id.dialog_adjust_type)).setSelection(1);
        ((EditText) dialog.getDialog().findViewById(R.id.dialog_adjust_type_value)).setText("5000");
        ((EditText) dialog.getDialog().findViewById(R.id.dialog_note)).setText("Jalan ditutup, rute lebih pendek");
        // Spinner position 1 is a reduction here: 5000 off a 30,000 total leaves 25,000.
        dialog.getDialog().findViewById(R.id.dialog_adjust_submit).performClick();
        idleUntil(() -> text(job, R.id.total_price).equals("25,000"));

        // The dialog is either being removed or no longer has a Dialog, so either one counts as
        // closed.
        assertTrue(dialog.isRemoving() || dialog.getDialog() == null);
        JSONObject adjusted = order("o-ambil");
        assertEquals(25000, adjusted.getLong("total_price"));
        assertEquals(30000, adjusted.getLong("total_order"));
        // total_order keeps the original 30,000, while the signed difference, -5000, and the note
        // are stored apart from it.
        assertEquals(-5000, adjusted.getLong("driver_adjust_price"));
        assertEquals("Jalan ditutup, rute lebih pendek", adjusted.getString("driver_adjust_note"));
    }

    @Test
    public void closingThePriceDialogWhileItsRequestIsOutLeavesTheJobAsItIs() throws Exception {
        signInToApp("joko");
        OrderDetailActivity job = openJob("o-ambil");
        job.findViewById(R.id.adjust_price).performClick();
        DialogFragment dialog = adjustDialog(job);
        ((Spinner) dialog.getDialog().findViewById(R.id.dialog_adjust_type)).setSelection(1);
        ((EditText) dialog.getDialog().findViewById(R.id.dialog_adjust_type_value)).setText("50000");
        // The submit, the 500 ms pause and the cancel all run while this thread holds the store's
        // monitor, so any server code that locks the same object waits until the dialog is
        // cancelled.
        synchronized (Server.store()) {
            dialog.getDialog().findViewById(R.id.dialog_adjust_submit).performClick();
            Thread.sleep(500);
            dialog.getDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
        }

        // After cancelling, the dialog fragment goes away, yet the activity stays open and the
        // price shown stays at 30,000.
        idleUntil(() -> job.getSupportFragmentManager().findFragmentByTag("adjust_price") == null);
        assertFalse(job.isFinishing());
        assertEquals("30,000", text(job, R.id.total_price));
    }

    @Test
    public void aJobNotOfferedOrTakenMeanwhileClosesTheScreen() throws Exception {
        signInToApp("eko");
        // Eko is not offered o-ambil, so opening it closes the screen with the taken message.
        OrderDetailActivity notOffered = Robolectric.buildActivity(OrderDetailActivity.class, jobIntent("o-ambil")).setup().get();
        idleUntil(notOffered::isFinishing);
        assertEquals(string(R.string.order_detail_driver_taken), ShadowToast.getTextOfLatestToast());

        signInToApp("joko");
        OrderDetailActivity job = openJob("o-jemput");
        // Assigning another driver directly in the store, after the screen has loaded, simulates
        // the job being taken meanwhile; accepting then shows the server's message and closes the
        // screen.
        order("o-jemput").put("driver", "u-eko");
        job.findViewById(R.id.button_confirm_driver).performClick();
        idleUntil(job::isFinishing);
        assertEquals("Pesanan sudah diambil kurir lain", ShadowToast.getTextOfLatestToast());
        assertEquals("u-eko", order("o-jemput").getString("driver"));
    }

    @Test
    public void aPushedJobCountsDownOrAcceptsItself() throws Exception {
        signInToApp("joko");
        // A duration and start time in the Intent turn the accept button into a countdown from 60
        // seconds.
        Intent pushed = jobIntent("o-jemput").putExtra(Utility.EXTRA_SELECTED_DRIVER_DURATION, 60)
                .putExtra(Utility.EXTRA_SELECTED_NOTIFICATION_START, System.currentTimeMillis());
        OrderDetailActivity offer = Robolectric.buildActivity(OrderDetailActivity.class, pushed).setup().get();
        passSeconds(1);
        int left = secondsLeft(offer);
        assertTrue(left > 0 && left < 60);
        passSeconds(3);
        assertEquals(left - 3, secondsLeft(offer));
        // Three plus left-2 seconds pass after the reading of left, one more than left: with left
        // 58, 3 then 56 seconds take the countdown past zero, so the screen closes unaccepted.
        passSeconds(left - 2);
        assertTrue(offer.isFinishing());
        assertTrue(order("o-jemput").isNull("driver"));

        // The same push with auto-accept set and a new start time stores the driver without any
        // click and keeps the screen open.
        OrderDetailActivity accepted = Robolectric.buildActivity(OrderDetailActivity.class, new Intent(pushed)
                .putExtra(Utility.EXTRA_SELECTED_DRIVER_AUTO_ACCEPT, 1)
                .putExtra(Utility.EXTRA_SELECTED_NOTIFICATION_START, System.currentTimeMillis())).setup().get();
        idleUntil(() -> "u-joko".equals(order("o-jemput").optString("driver")));
        assertFalse(accepted.isFinishing());
    }

    @Test
    public void aPriceAdjustmentNeedsAValueTheServerAccepts() throws Exception {
        signInToApp("joko");
        OrderDetailActivity job = openJob("o-ambil");
        job.findViewById(R.id.adjust_price).performClick();
        DialogFragment dialog = adjustDialog(job);
        EditText value = dialog.getDialog().findViewById(R.id.dialog_adjust_type_value);
        ((Spinner) dialog.getDialog().findViewById(R.id.dialog_adjust_type)).setSelection(1);

        // An empty value is refused on the device with a toast, before any request is sent.
        value.setText("");
        dialog.getDialog().findViewById(R.id.dialog_adjust_submit).performClick();
        assertEquals(string(R.string.dialog_adjust_value_error), ShadowToast.getTextOfLatestToast());

        // A 40,000 reduction exceeds the 30,000 total, so the server refuses it: the dialog stays
        // open and the order is unchanged.
        value.setText("40000");
        dialog.getDialog().findViewById(R.id.dialog_adjust_submit).performClick();
        idleUntil(() -> "Potongan melebihi total pesanan".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(30000, order("o-ambil").getLong("total_price"));
        assertFalse(order("o-ambil").has("driver_adjust_note"));
    }

    /** The seconds the accept button says are left. */
    private static int secondsLeft(OrderDetailActivity offer) {
        String label = text(offer, R.id.button_confirm_driver);
        // Every digit in the label is kept in order and the other characters are dropped, so a
        // label showing 45 seconds yields 45.
        return Integer.parseInt(label.replaceAll("\\D", ""));
    }

    private static Intent jobIntent(String uniqueId) {
        // Driver flag 1 opens the order as a driver's job rather than as the buyer's view.
        return new Intent(context(), OrderDetailActivity.class)
                .putExtra(Utility.EXTRA_SELECTED_ORDER_ID, uniqueId).putExtra(Utility.EXTRA_DRIVER_FLAG, 1);
    }

    /** A job as the driver's waiting and history lists open it, once it is shown. */
    private static OrderDetailActivity openJob(String uniqueId) {
        OrderDetailActivity activity = Robolectric.buildActivity(OrderDetailActivity.class, jobIntent(uniqueId)).setup().get();
        // The screen counts as shown once order_no has text, that is, once the order has loaded.
        idleUntil(() -> activity.findViewById(R.id.order_no) != null && text(activity, R.id.order_no).length() > 0);
        return activity;
    }

    /** Says yes to the confirmation the order screen asks. */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static DialogFragment adjustDialog(OrderDetailActivity job) {
        idleUntil(() -> job.getSupportFragmentManager().findFragmentByTag("adjust_price") != null);
        return (DialogFragment) job.getSupportFragmentManager().findFragmentByTag("adjust_price");
    }

    private static String text(DialogFragment dialog, int id) {
        return ((android.widget.TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }

    /**
     * getNextStartedActivity consumes the Intent it returns, so the lambda stores it in a
     * one-element array; a lambda cannot assign a local variable.
     */
    private static Intent idleUntilStarted(OrderDetailActivity activity) {
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }
}
