/*
 * Covers the screen that buys a single PPOB item. It loads the item and takes a payment type and a
 * note. On checkout it stores an order and hands over to the payment instructions screen. A
 * refused voucher or a missing payment type keeps the screen open and stores no order.
 */
package com.milalia.gondesselaludihati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.milalia.gondesselaludihati.act.cart.CartPPOBAct;
import com.milalia.gondesselaludihati.act.ord.OrderCheckPaymentActivity;
import com.milalia.gondesselaludihati.frg.cart.CartPPOBFragment;
import com.milalia.gondesselaludihati.frg.cart.PaymentTypeFragment;
import com.milalia.gondesselaludihati.hlp.Utility;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import standin.Server;

/** Buying a PPOB item (CartPPOBAct, as the PPOB item view and list open it) and being shown how to pay it. */
public class CartPPOBTest extends CartStandInTest {

    /**
     * Row 0 of the payment types, bank transfer.
     */
    private static final int BANK_TRANSFER = 0;

    @Test
    public void aPPOBItemIsOrderedAndTheTransferIsExplained() throws Exception {
        signIn("budi");
        CartPPOBAct cart = openPPOB();
        // The item's title loads after the cart does, so the test waits for it before reading the
        // price.
        idleUntil(() -> "Pulsa 50.000".equals(text(cart, R.id.title)));
        assertEquals("Rp 51,000", text(cart, R.id.price));

        choosePayment(cart, BANK_TRANSFER);
        assertEquals("Transfer Bank", text(cart, R.id.payment));
        ((EditText) cart.findViewById(R.id.note)).setText("081299990000");
        cart.findViewById(R.id.button_checkout).performClick();

        idleUntil(cart::isFinishing);
        List<JSONObject> orders = ordersOf("u-budi");
        JSONObject order = orders.get(orders.size() - 1);
        // PPOB orders are stored with category 6. As with a shop transfer, the total is the 51,000
        // price plus the order's confirmation code.
        assertEquals(6, order.getInt("category"));
        assertEquals("081299990000", order.getString("note"));
        long total = 51000 + order.getInt("confirmation_code");
        assertEquals(total, order.getLong("total_price"));

        // The instructions screen shows that total with grouping commas, along with the
        // bank-transfer method and the account number and name.
        OrderCheckPaymentActivity pay = follow(cart, OrderCheckPaymentActivity.class);
        idleUntil(() -> text(pay, R.id.total_payment).length() > 0);
        assertEquals(String.format("Rp %,d", total), text(pay, R.id.total_payment));
        assertEquals(pay.getString(R.string.order_detail_payment_jj), text(pay, R.id.payment_method_value));
        assertEquals("8730123456", text(pay, R.id.payment_method_bca_account_number));
        assertEquals("PT Gondes Selalu Dihati", text(pay, R.id.payment_method_bca_account_name));
    }

    @Test
    public void aProductVoucherAndAMissingPaymentTypeStopThePurchase() throws Exception {
        int orders = Server.store().table("orders").length();
        signIn("budi");
        CartPPOBAct cart = openPPOB();
        assertEquals(View.VISIBLE, cart.findViewById(R.id.discount_layout).getVisibility());

        ((EditText) cart.findViewById(R.id.discount)).setText("GONDES5");
        // GONDES5 is refused for this order with a message, and the discount text stays empty.
        assertEquals("Voucher tidak berlaku untuk pesanan ini",
                toastAfter(() -> cart.findViewById(R.id.cart_discount_type_button).performClick()));
        assertEquals("", text(cart, R.id.discount_info));

        // With no payment type chosen, checkout is refused before any order is stored.
        cart.findViewById(R.id.button_checkout).performClick();
        assertEquals(cart.getString(R.string.cart_payment_type_not_select_payment_type), toast());
        assertEquals(orders, Server.store().table("orders").length());
        assertFalse(cart.isFinishing());
    }

    private static CartPPOBAct openPPOB() {
        CartPPOBAct cart = open(CartPPOBAct.class, new Intent()
                .putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, "i-pulsa")
                .putExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID, "gondes"));
        // Waits until the cart has loaded from the item id and the app id.
        idleUntil(() -> cart.getCart() != null);
        return cart;
    }

    /**
     * Uses the shared choose with CartPPOBFragment as the last argument in place of CartFragment.
     */
    private static void choosePayment(CartPPOBAct cart, int position) {
        choose(cart, R.id.cart_payment_type_button, PaymentTypeFragment.class, position, CartPPOBFragment.class);
    }
}
