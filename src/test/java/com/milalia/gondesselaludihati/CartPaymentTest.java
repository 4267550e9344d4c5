/*
 * Opens the post-checkout screens directly on stored orders by id and checks what each shows and
 * writes back. These are the transfer instructions, the payment confirmation, the payment
 * breakdown and the gateway check on the order's detail screen. The order helper builds the
 * one-extra intent that every screen here is opened with. Access follows the signed-in user, so an
 * order that opens for its buyer is refused once another user signs in.
 */
package com.milalia.gondesselaludihati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.milalia.gondesselaludihati.act.ord.OrderConfirmPaymentActivity;
import com.milalia.gondesselaludihati.act.ord.OrderCheckPaymentActivity;
import com.milalia.gondesselaludihati.act.ord.OrderDetailPaymentActivity;
import com.milalia.gondesselaludihati.act.ord.OrderDetailActivity;
import com.milalia.gondesselaludihati.hlp.Utility;

import org.junit.Test;

/** After checkout: how to pay (OrderCheckPaymentActivity), "I have paid" (OrderConfirmPaymentActivity), the payment's figures (OrderDetailPaymentActivity), the gateway. */
public class CartPaymentTest extends CartStandInTest {

    @Test
    public void theTransferInstructionsLeadToConfirmingThePayment() throws Exception {
        signIn("budi");
        OrderCheckPaymentActivity pay = open(OrderCheckPaymentActivity.class, order("o-bayar"));
        idleUntil(() -> text(pay, R.id.total_payment).length() > 0);
        // 105,123 is the order's 95,000 for items plus 10,000 freight plus the 123 confirmation
        // code, as the breakdown test below shows item by item.
        assertEquals("Rp 105,123", text(pay, R.id.total_payment));
        assertEquals("8730123456", text(pay, R.id.payment_method_bca_account_number));
        assertEquals(string(R.string.checkout_warning, "2", "2024-05-07 10:00:00"), text(pay, R.id.warning));

        // Confirming closes the instructions and opens the confirmation screen. That screen marks
        // the stored order as payment_confirmed while its status stays 1.
        pay.findViewById(R.id.button_confirm).performClick();
        assertTrue(pay.isFinishing());
        OrderConfirmPaymentActivity confirm = follow(pay, OrderConfirmPaymentActivity.class);
        idleUntil(() -> stored("orders", "unique_id", "o-bayar").optInt("payment_confirmed") == 1);
        assertEquals(1, stored("orders", "unique_id", "o-bayar").getInt("status"));
        confirm.findViewById(R.id.button_finish).performClick();
        assertTrue(confirm.isFinishing());
    }

    @Test
    public void onlyTheBuyersWaitingOrderCanBeConfirmedOrShown() throws Exception {
        signIn("budi");
        // o-kirim is not awaiting payment, so opening the confirmation screen on it only shows a
        // message and sets no confirmation.
        assertEquals("Pesanan ini tidak menunggu pembayaran", toastAfter(() -> open(OrderConfirmPaymentActivity.class, order("o-kirim"))));
        assertEquals(0, stored("orders", "unique_id", "o-kirim").optInt("payment_confirmed"));

        signIn("rina");
        // A one-slot array holds the screen because a local variable assigned inside the lambda
        // would have to be effectively final.
        OrderCheckPaymentActivity[] pay = new OrderCheckPaymentActivity[1];
        assertEquals("Pesanan tidak ditemukan", toastAfter(() -> pay[0] = open(OrderCheckPaymentActivity.class, order("o-bayar"))));
        // For an order the user may not see, the total is left empty.
        assertEquals("", text(pay[0], R.id.total_payment));
        assertEquals("Pesanan tidak ditemukan", toastAfter(() -> open(OrderConfirmPaymentActivity.class, order("o-bayar"))));
        assertEquals(0, stored("orders", "unique_id", "o-bayar").optInt("payment_confirmed"));
    }

    @Test
    public void thePaymentDetailsAddUpTheOrder() throws Exception {
        signIn("budi");
        OrderDetailPaymentActivity detail = open(OrderDetailPaymentActivity.class, order("o-bayar"));
        idleUntil(() -> text(detail, R.id.total_price).length() > 0);
        // The breakdown shows plain numbers, with the currency in a view of its own, and it hides
        // the discount row for an order without a discount.
        assertEquals("95,000", text(detail, R.id.total_item));
        assertEquals("10,000", text(detail, R.id.freight_charge));
        assertEquals("123", text(detail, R.id.confirmation_code));
        assertEquals("105,123", text(detail, R.id.total_price));
        assertEquals("Rp", text(detail, R.id.total_price_currency));
        assertEquals(View.GONE, detail.findViewById(R.id.discount_layout).getVisibility());
    }

    @Test
    public void theGatewayCheckAcceptsTheOrderOnceTheGatewayHasThePayment() throws Exception {
        signIn("budi");
        OrderDetailActivity detail = open(OrderDetailActivity.class, order("o-online"));
        idleUntil(() -> detail.findViewById(R.id.button_process_payment).getVisibility() == View.VISIBLE);

        // Until the gateway reports payment, the check is refused and the order keeps status −99.
        assertEquals("Pembayaran belum diterima",
                toastAfter(() -> detail.findViewById(R.id.button_process_payment).performClick()));
        assertEquals(-99, stored("orders", "unique_id", "o-online").getInt("status"));

        // Once the stored order has gateway_paid set, the next check moves it to status 2. The
        // test waits for the button to be enabled before reading the status.
        stored("orders", "unique_id", "o-online").put("gateway_paid", 1);
        detail.findViewById(R.id.button_process_payment).performClick();
        idleUntil(() -> detail.findViewById(R.id.button_process_payment).isEnabled());
        assertEquals(2, stored("orders", "unique_id", "o-online").getInt("status"));
    }

    private static Intent order(String uniqueId) {
        return new Intent().putExtra(Utility.EXTRA_SELECTED_ORDER_ID, uniqueId);
    }
}
