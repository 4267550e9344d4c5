/*
 * Exercises the balance screen and its top-up and withdraw dialogs in Robolectric, and checks both
 * the screen and the rows in Server.store(). Each test signs in and opens the screen through
 * openBalance, whose wait ensures the history has loaded before anything is read. Each test then
 * opens a dialog through dialog(), fills its fields with fill() and taps submit. It checks the
 * result as a started activity, a toast, or the orders count taken from orders() before and after.
 * closeWhileSent holds the store's monitor so the server's answer arrives only after the dialog is
 * gone.
 */
package com.milalia.gondesselaludihati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.milalia.gondesselaludihati.act.act.AccountBalanceAct;
import com.milalia.gondesselaludihati.act.ord.OrderCheckPaymentActivity;
import com.milalia.gondesselaludihati.act.ord.OrderDetailActivity;
import com.milalia.gondesselaludihati.hlp.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import standin.Server;

/** The balance (AccountBalanceAct with AccountBalanceFragment), topping it up and withdrawing from it. */
public class AccountBalanceTest extends AccountStandInTest {

    /** The balance screen as the profile tab starts it (no extras), once the stand-in's history is in. */
    private static AccountBalanceAct openBalance() {
        // With no intent the activity gets no extras. setup() runs it through create, start and
        // resume, and the total text stays empty until the history answer is applied, so waiting
        // on it avoids reading half-loaded views.
        AccountBalanceAct balance = Robolectric.buildActivity(AccountBalanceAct.class).setup().get();
        idleUntil(() -> text(balance, R.id.account_balance_total).length() > 0);
        return balance;
    }

    /** The dialog the button opens, by the tag the balance screen shows it under. */
    private static View dialog(AccountBalanceAct balance, int button, String tag) {
        // Showing a DialogFragment commits asynchronously, so the tag lookup must be retried until
        // the fragment is attached; only then does getView() return the inflated dialog content
        // that fill() writes into.
        balance.findViewById(button).performClick();
        idleUntil(() -> balance.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) balance.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    private static void fill(View dialog, int id, String value) {
        ((EditText) dialog.findViewById(id)).setText(value);
    }

    /**
     * Number of rows in the orders table; tests compare it before and after a submit to prove that
     * no order was created.
     */
    private static int orders() throws Exception {
        return Server.store().table("orders").length();
    }

    @Test
    public void theHistoryAndTotalAreShown() throws Exception {
        signInToApp("budi");
        AccountBalanceAct balance = openBalance();

        assertEquals("Gondes Selalu Dihati", text(balance, R.id.account_balance_app));
        // The total matches the two history rows below: 300,000 topped up minus 50,000 gives
        // 250,000.
        assertEquals("Rp 250,000", text(balance, R.id.account_balance_total));
        ListView list = balance.findViewById(R.id.balance_list);
        // The adapter is set only when the history request returns, so the list is empty until
        // this wait ends.
        idleUntil(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // Passing a null convertView makes the adapter inflate a fresh row, which can be read
        // without the list being laid out.
        View topup = list.getAdapter().getView(0, null, list);
        assertEquals(List.of("2024-05-02 10:00:00", "Top up saldo", "Rp 300,000"),
                List.of(rowText(topup, R.id.creation_date), rowText(topup, R.id.note), rowText(topup, R.id.amount)));
        assertEquals("Rp -50,000", rowText(list.getAdapter().getView(1, null, list), R.id.amount));
        assertFalse(shown(balance, R.id.no_balance));
    }

    @Test
    public void aTopUpMakesAnOrderWaitingForPayment() throws Exception {
        signInToApp("budi");
        AccountBalanceAct balance = openBalance();
        View dialog = dialog(balance, R.id.account_balance_topup, "balance_topup");
        assertEquals("Rp 250,000", rowText(dialog, R.id.dialog_balance_value));

        fill(dialog, R.id.dialog_topup_type_value, "75000");
        dialog.findViewById(R.id.dialog_topup_submit).performClick();

        // peek waits without consuming the intent, and the following getNextStartedActivity then
        // takes it for inspection.
        idleUntil(() -> shadowOf(balance).peekNextStartedActivity() != null);
        Intent payment = shadowOf(balance).getNextStartedActivity();
        assertEquals(OrderCheckPaymentActivity.class.getName(), payment.getComponent().getClassName());
        JSONObject order = Server.store().find("orders", "unique_id", payment.getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID));
        assertEquals("u-budi", order.getString("user"));
        assertEquals(4, order.getInt("category"));
        assertEquals(1, order.getInt("status"));
        assertEquals(75000, order.getLong("total_price"));
        // The stored balance is unchanged because a top-up only creates an order to be paid; the
        // money is not added at submit time.
        assertEquals(250000, storedUser("u-budi").getLong("balance"));
    }

    @Test
    public void aWithdrawalMakesAPendingOrderWithItsNote() throws Exception {
        signInToApp("budi");
        AccountBalanceAct balance = openBalance();
        View dialog = dialog(balance, R.id.account_balance_withdraw, "balance_withdraw");

        fill(dialog, R.id.dialog_withdraw_type_value, "100000");
        fill(dialog, R.id.dialog_withdraw_note_value, "BCA 1234567890 a.n. Budi Santoso");
        dialog.findViewById(R.id.dialog_withdraw_submit).performClick();

        idleUntil(() -> shadowOf(balance).peekNextStartedActivity() != null);
        Intent detail = shadowOf(balance).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        JSONObject order = Server.store().find("orders", "unique_id", detail.getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID));
        assertEquals(5, order.getInt("category"));
        assertEquals(100000, order.getLong("total_price"));
        assertEquals("BCA 1234567890 a.n. Budi Santoso", order.getString("note"));
    }

    @Test
    public void wrongAmountsAndAMissingNoteSendNothingAndTheServerKeepsToTheBalance() throws Exception {
        signInToApp("budi");
        AccountBalanceAct balance = openBalance();
        // Taken after the screen has loaded, so any order a rejected submit created would show as
        // a difference below.
        int before = orders();

        View topup = dialog(balance, R.id.account_balance_topup, "balance_topup");
        // An empty amount is rejected at once and the toast is read without idling, which shows
        // the check happens in the dialog before any request is sent.
        fill(topup, R.id.dialog_topup_type_value, "");
        topup.findViewById(R.id.dialog_topup_submit).performClick();
        assertEquals(balance.getString(R.string.dialog_balance_value_error), toast());

        View withdraw = dialog(balance, R.id.account_balance_withdraw, "balance_withdraw");
        fill(withdraw, R.id.dialog_withdraw_type_value, "0");
        fill(withdraw, R.id.dialog_withdraw_note_value, "BCA 1234567890");
        withdraw.findViewById(R.id.dialog_withdraw_submit).performClick();
        assertEquals(balance.getString(R.string.dialog_balance_withdraw_value_error), toast());
        fill(withdraw, R.id.dialog_withdraw_type_value, "1000");
        fill(withdraw, R.id.dialog_withdraw_note_value, "");
        withdraw.findViewById(R.id.dialog_withdraw_submit).performClick();
        assertEquals(balance.getString(R.string.dialog_balance_withdraw_note_error), toast());
        // All three rejections left the orders table unchanged.
        assertEquals(before, orders());

        // 300,000 is more than the 250,000 balance. This amount passes the dialog's own checks, so
        // the refusal comes from the server and its toast appears asynchronously.
        fill(withdraw, R.id.dialog_withdraw_type_value, "300000");
        fill(withdraw, R.id.dialog_withdraw_note_value, "BCA 1234567890");
        withdraw.findViewById(R.id.dialog_withdraw_submit).performClick();
        idleUntil(() -> "Saldo tidak mencukupi".equals(toast()));
        // After the refusal the submit button is enabled again, so the user can correct the amount
        // and retry.
        assertTrue(withdraw.findViewById(R.id.dialog_withdraw_submit).isEnabled());
        assertNull(shadowOf(balance).peekNextStartedActivity());
        assertEquals(before, orders());
    }

    @Test
    public void closingABalanceDialogWhileItsRequestIsOutLeavesTheScreenAsItIs() throws Exception {
        signInToApp("budi");
        AccountBalanceAct balance = openBalance();
        View topup = dialog(balance, R.id.account_balance_topup, "balance_topup");
        fill(topup, R.id.dialog_topup_type_value, "75000");
        // The answer to the top-up is released only after the dialog has been cancelled, and the
        // screen must then neither start an activity nor fail.
        closeWhileSent(balance, "balance_topup", topup.findViewById(R.id.dialog_topup_submit));

        View withdraw = dialog(balance, R.id.account_balance_withdraw, "balance_withdraw");
        fill(withdraw, R.id.dialog_withdraw_type_value, "100000");
        fill(withdraw, R.id.dialog_withdraw_note_value, "BCA 1234567890");
        closeWhileSent(balance, "balance_withdraw", withdraw.findViewById(R.id.dialog_withdraw_submit));
        // Neither late answer started a payment or detail screen.
        assertNull(shadowOf(balance).peekNextStartedActivity());
    }

    /** Taps submit and closes the dialog while the stand-in holds the request, so that its answer comes after. */
    private static void closeWhileSent(AccountBalanceAct balance, String tag, View submit) throws Exception {
        // Holding the store's monitor makes any server code that synchronizes on the same object
        // wait, so the request stays unanswered until this block exits.
        synchronized (Server.store()) {
            submit.performClick();
            // The pause gives the request time to be sent and to block on the monitor before the
            // dialog is cancelled.
            Thread.sleep(500);
            ((DialogFragment) balance.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().cancel();
            // Idling the main looper processes the cancel and the fragment's dismissal while the
            // answer is still held back.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Once the monitor is released the answer arrives; the fragment must already be removed
        // and stay removed.
        idleUntil(() -> balance.getSupportFragmentManager().findFragmentByTag(tag) == null);
    }

    /**
     * Reads a TextView's text from a dialog or a list row; used both for adapter rows and for the
     * balance shown in the top-up dialog.
     */
    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
