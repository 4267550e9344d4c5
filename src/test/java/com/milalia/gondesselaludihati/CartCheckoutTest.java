/*
 * Drives the shop cart screen through whole checkouts and then reads the Server store's tables to
 * see what each action left behind. Each test signs a user in and opens the cart with openCart,
 * which opens the main shop's cart when no partner is given and that partner's cart otherwise. It
 * picks shipping and payment rows through choose, then clicks checkout. stored, cartOf and
 * newestOrder then read back the order, stock, balance and cart rows that result. Wherever the
 * screen finishes its work after the click, the test polls with idleUntil, and toast and
 * toastAfter capture the messages shown for refusals.
 */
package com.milalia.gondesselaludihati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.milalia.gondesselaludihati.act.cart.CartAct;
import com.milalia.gondesselaludihati.act.cart.CheckoutAct;
import com.milalia.gondesselaludihati.act.item.ItemViewActivity;
import com.milalia.gondesselaludihati.act.ord.OrderAcceptedPaymentActivity;
import com.milalia.gondesselaludihati.act.ord.OrderDetailActivity;
import com.milalia.gondesselaludihati.act.usr.AddressUpdActivity;
import com.milalia.gondesselaludihati.frg.cart.CartExpeditionFragment;
import com.milalia.gondesselaludihati.frg.cart.CartExpeditionTypeFragment;
import com.milalia.gondesselaludihati.frg.cart.CartFragment;
import com.milalia.gondesselaludihati.frg.cart.PaymentTypeFragment;
import com.milalia.gondesselaludihati.hlp.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import standin.Server;

/** A shop's cart (CartAct, as the cart header and the item view open it): address, shipping, payment, voucher, order. */
public class CartCheckoutTest extends CartStandInTest {

    /**
     * Row positions in the shipping list: JNE is the first row, the shop's own courier the fourth
     * and cash on delivery the fifth.
     */
    private static final int JNE = 0;
    private static final int OWN_COURIER = 3;
    private static final int COD = 4;

    @Test
    public void checkingOutPlacesTheOrderEmptiesTheCartAndShowsHowToPay() throws Exception {
        signIn("budi");
        CartAct cart = openCart(null);
        // The header shows the signed-in user's name with the phone in brackets, and the cart's
        // line is the tea item.
        assertEquals("Budi Santoso (081234567890)", text(cart, R.id.cart_address_name));
        assertEquals("Teh Melati", text(cart, R.id.title));

        choose(cart, R.id.cart_expedition_button, CartExpeditionFragment.class, JNE);
        assertEquals("jne", text(cart, R.id.cart_expedition));
        choose(cart, R.id.cart_expedition_type_button, CartExpeditionTypeFragment.class, 0);
        choose(cart, R.id.cart_payment_type_button, PaymentTypeFragment.class, 0);
        assertEquals("Transfer Bank", text(cart, R.id.payment));
        // These figures add up as a 50,000 subtotal plus 10,000 freight for JNE's first service,
        // which gives the 60,000 total checked next.
        assertEquals("Subtotal: Rp 50,000", text(cart, R.id.cart_subtotal));
        assertEquals(string(R.string.cart_freight_charge, "Rp 10,000"), text(cart, R.id.cart_freight));
        assertEquals("Total: Rp 60,000", text(cart, R.id.cart_total));
        ((EditText) cart.findViewById(R.id.note)).setText("Tanpa gula");
        cart.findViewById(R.id.button_checkout).performClick();

        // Checkout closes the cart screen once the order is placed, so the test waits for
        // isFinishing before reading the server's tables.
        idleUntil(cart::isFinishing);
        JSONObject order = newestOrder("u-budi");
        assertEquals(0, order.getInt("category"));
        assertEquals(1, order.getInt("status"));
        // A transfer order's stored total is the 60,000 shown plus its confirmation_code, so the
        // assertion reads the code back from the order instead of fixing one.
        assertEquals(60000 + order.getInt("confirmation_code"), order.getLong("total_price"));
        assertEquals("REG", order.getString("service"));
        assertEquals("Tanpa gula", order.getString("note"));
        // Only the ordered line leaves the user's cart; one line is still stored afterwards, and
        // the ordered item's stock reads 48.
        assertEquals(1, cartOf("u-budi").size());
        assertEquals(48, stored("items", "view_uid", "i-teh").getInt("quantity"));

        // The cart hands over to CheckoutAct, whose total is the stored total_price (confirmation
        // code included) formatted with grouping commas.
        CheckoutAct checkout = follow(cart, CheckoutAct.class);
        idleUntil(() -> checkout.findViewById(R.id.total_payment) != null);
        assertEquals(String.format("Rp %,d", order.getLong("total_price")), text(checkout, R.id.total_payment));
        assertEquals(string(R.string.checkout_bank_account, "8730123456", "PT Gondes Selalu Dihati"), text(checkout, R.id.payment_method_bca_account));
    }

    @Test
    public void aLineCanBeRemovedAndTheLastOneClosesTheCart() throws Exception {
        signIn("budi");
        // This second line goes into the main shop's cart, so the cart opens with two lines: the
        // tea line and this one.
        Server.store().insert("carts", new JSONObject().put("unique_id", "c-budi-gula").put("user", "u-budi")
                .put("item", "i-gula").put("variant", JSONObject.NULL).put("qty", 1).put("checked", 1));
        CartAct cart = openCart(null);
        ViewGroup items = cart.findViewById(R.id.cart_items);
        assertEquals(2, items.getChildCount());

        // The first row is the tea line, so deleting it removes the c-budi-teh row from the store
        // and leaves only Gula Aren on screen.
        items.getChildAt(0).findViewById(R.id.delete).performClick();
        idleUntil(() -> items.getChildCount() == 1);
        assertEquals("Gula Aren", text(items.getChildAt(0), R.id.title));
        assertNull(stored("carts", "unique_id", "c-budi-teh"));

        items.getChildAt(0).findViewById(R.id.delete).performClick();
        idleUntil(cart::isFinishing);
        // Deleting the last line closes the screen with RESULT_OK, so an empty cart is never left
        // on screen.
        assertEquals(Activity.RESULT_OK, shadowOf(cart).getResultCode());
        // Both lines of this cart are gone, so the one line still stored for the user lies outside
        // it.
        assertEquals(1, cartOf("u-budi").size());
    }

    @Test
    public void checkoutWaitsForAnAddressAShippingServiceAndAPaymentType() throws Exception {
        // The order count is taken first, so the end of the test can show that no refused click
        // added an order.
        int orders = Server.store().table("orders").length();
        signIn("rina");
        Server.store().insert("carts", new JSONObject().put("unique_id", "c-rina-teh").put("user", "u-rina")
                .put("item", "i-teh").put("variant", JSONObject.NULL).put("qty", 1).put("checked", 1));
        CartAct cart = openCart(null);

        // Without an address neither checkout nor the shipping list goes ahead, and both show the
        // same message.
        cart.findViewById(R.id.button_checkout).performClick();
        assertEquals(string(R.string.cart_address_empty), toast());
        cart.findViewById(R.id.cart_expedition_button).performClick();
        assertEquals(string(R.string.cart_address_empty), toast());

        // The address screen gives one back
        cart.findViewById(R.id.cart_address_button).performClick();
        ShadowActivity.IntentForResult address = shadowOf(cart).getNextStartedActivityForResult();
        assertEquals(AddressUpdActivity.class.getName(), address.intent.getComponent().getClassName());
        JSONObject budi = stored("users", "view_uid", "u-budi");
        // budi's address is copied through a new JSONObject parsed from its text, so changing the
        // name and street here leaves budi's stored address as it was.
        stored("users", "view_uid", "u-rina").put("address", new JSONObject(budi.getJSONObject("address").toString())
                .put("full_name", "Rina Wati").put("address", "Jl. Riau 7"));
        // Delivering RESULT_OK makes the cart reload the address; the test waits until the address
        // text begins with the new street.
        shadowOf(cart).receiveResult(address.intent, Activity.RESULT_OK, null);
        idleUntil(() -> text(cart, R.id.cart_address).startsWith("Jl. Riau 7"));

        // From here the refusals come in a fixed order: shipping service, then its type, then
        // payment. Each one appears only once the step before it has been chosen.
        cart.findViewById(R.id.button_checkout).performClick();
        assertEquals(string(R.string.cart_expedition_not_select), toast());
        choose(cart, R.id.cart_expedition_button, CartExpeditionFragment.class, JNE);
        cart.findViewById(R.id.button_checkout).performClick();
        assertEquals(string(R.string.cart_expedition_type_not_select), toast());
        choose(cart, R.id.cart_expedition_type_button, CartExpeditionTypeFragment.class, 1);
        cart.findViewById(R.id.button_checkout).performClick();
        assertEquals(cart.getString(R.string.cart_payment_type_not_select_payment_type), toast());

        // None of the refused clicks placed an order, and the screen stays open.
        assertEquals(orders, Server.store().table("orders").length());
        assertFalse(cart.isFinishing());
    }

    @Test
    public void aVoucherLowersTheTotalOnlyWhereItApplies() throws Exception {
        signIn("budi");
        CartAct gondes = openCart(null);
        // Row 0 of the payment types is Transfer Bank. Under it the voucher field is shown, but
        // SALDO20 is refused for this payment type.
        choose(gondes, R.id.cart_payment_type_button, PaymentTypeFragment.class, 0);
        assertEquals(View.VISIBLE, gondes.findViewById(R.id.discount_layout).getVisibility());
        assertEquals("Voucher tidak berlaku untuk cara pembayaran ini", toastAfter(() -> useVoucher(gondes, "SALDO20")));
        // HEMAT10 is reported as not found on this cart even though the partner's cart accepts it
        // below; a refused code leaves no discount line shown.
        assertEquals("Kode voucher tidak ditemukan", toastAfter(() -> useVoucher(gondes, "HEMAT10")));
        assertEquals(View.GONE, gondes.findViewById(R.id.cart_discount).getVisibility());

        // The partner's own voucher on the partner's cart: 10% of 85,000
        CartAct sinar = openCart("p-sinar");
        useVoucher(sinar, "HEMAT10");
        // The discount text uses a dot for thousands (Rp 8.500) while the cart's discount line
        // uses a comma (Rp 8,500), so each check matches its own view.
        idleUntil(() -> "Potongan Rp 8.500".equals(text(sinar, R.id.discount_info)));
        assertEquals(string(R.string.cart_discount_value, "Rp 8,500"), text(sinar, R.id.cart_discount));
        choose(sinar, R.id.cart_expedition_button, CartExpeditionFragment.class, JNE);
        choose(sinar, R.id.cart_expedition_type_button, CartExpeditionTypeFragment.class, 0);
        choose(sinar, R.id.cart_payment_type_button, PaymentTypeFragment.class, 0);
        // The voucher is applied again after shipping and payment are picked, and the total then
        // reads 85,000 − 8,500 + 10,000 freight = 86,500.
        useVoucher(sinar, "HEMAT10");
        idleUntil(() -> "Total: Rp 86,500".equals(text(sinar, R.id.cart_total)));
        sinar.findViewById(R.id.button_checkout).performClick();

        idleUntil(sinar::isFinishing);
        JSONObject order = newestOrder("u-budi");
        assertEquals("p-sinar", order.getString("partner"));
        assertEquals("HEMAT10", order.getString("discount_code"));
        // The order stores the code and its 8,500 discount, and its total is 86,500 plus the
        // confirmation code, as for the main shop's transfer order; the voucher's stored quantity
        // then reads 99.
        assertEquals(8500, order.getLong("discount"));
        assertEquals(86500 + order.getInt("confirmation_code"), order.getLong("total_price"));
        assertEquals(99, stored("discounts", "code", "HEMAT10").getInt("quantity"));
    }

    @Test
    public void removingALineDropsTheVoucherPricedOnTheOldSubtotal() throws Exception {
        signIn("budi");
        // Moving gula to the partner puts both lines in the partner's cart. The voucher is then
        // priced on the larger subtotal: 12,500 is 10% of 125,000, which is 85,000 plus 40,000 for
        // the single gula.
        stored("items", "view_uid", "i-gula").put("partner_view_uid", "p-sinar");
        Server.store().insert("carts", new JSONObject().put("unique_id", "c-budi-gula").put("user", "u-budi")
                .put("item", "i-gula").put("variant", JSONObject.NULL).put("qty", 1).put("checked", 1));
        CartAct sinar = openCart("p-sinar");
        useVoucher(sinar, "HEMAT10");
        idleUntil(() -> "Potongan Rp 12.500".equals(text(sinar, R.id.discount_info)));

        ViewGroup items = sinar.findViewById(R.id.cart_items);
        // The gula row is found by its title instead of being taken as the first or second row.
        int gula = "Gula Aren".equals(text(items.getChildAt(0), R.id.title)) ? 0 : 1;
        items.getChildAt(gula).findViewById(R.id.delete).performClick();
        idleUntil(() -> items.getChildCount() == 1);
        // Once the line is gone, the voucher is dropped outright, not recomputed; the total is the
        // bare 85,000 because no shipping has been chosen.
        assertEquals(View.GONE, sinar.findViewById(R.id.cart_discount).getVisibility());
        assertEquals("Total: Rp 85,000", text(sinar, R.id.cart_total));
    }

    @Test
    public void theBalancePaysAtOnceWhenItIsEnough() throws Exception {
        signIn("budi");
        CartAct cart = openCart(null);
        choose(cart, R.id.cart_expedition_button, CartExpeditionFragment.class, JNE);
        choose(cart, R.id.cart_expedition_type_button, CartExpeditionTypeFragment.class, 0);
        // Row 2 of the payment types is the balance, shown as Saldo.
        choose(cart, R.id.cart_payment_type_button, PaymentTypeFragment.class, 2);
        assertEquals("Saldo", text(cart, R.id.payment));
        cart.findViewById(R.id.button_checkout).performClick();

        idleUntil(cart::isFinishing);
        JSONObject order = newestOrder("u-budi");
        // Paid from the balance, the order is stored with status 2 at once and with the bare
        // 60,000 total; no confirmation code is added, unlike the transfer orders.
        assertEquals(2, order.getInt("status"));
        assertEquals(60000, order.getLong("total_price"));
        // 190,000 left means the balance stood at 250,000 before. The ledger row for this order,
        // found by a note ending in its order number, records −60,000.
        assertEquals(190000, stored("users", "view_uid", "u-budi").getLong("balance"));
        assertEquals(-60000, Server.store().all("balances", b -> b.optString("note").endsWith(order.optString("order_no")))
                .get(0).getLong("amount"));
        // Instead of transfer instructions, the cart hands over to OrderAcceptedPaymentActivity,
        // which shows the order number and the total without a currency prefix.
        OrderAcceptedPaymentActivity accepted = follow(cart, OrderAcceptedPaymentActivity.class);
        idleUntil(() -> text(accepted, R.id.order_no).length() > 0);
        assertEquals(order.getString("order_no"), text(accepted, R.id.order_no));
        assertEquals("60,000", text(accepted, R.id.total_price));

        // Not enough left for the next one: the server's message, no order, the balance as it was
        stored("users", "view_uid", "u-budi").put("balance", 1000);
        // The order count is read before the attempt so the refusal can be shown to change
        // nothing: no new order, the balance still 1,000 and the one cart line still stored.
        int orders = ordersOf("u-budi").size();
        CartAct sinar = openCart("p-sinar");
        choose(sinar, R.id.cart_expedition_button, CartExpeditionFragment.class, JNE);
        choose(sinar, R.id.cart_expedition_type_button, CartExpeditionTypeFragment.class, 0);
        choose(sinar, R.id.cart_payment_type_button, PaymentTypeFragment.class, 2);
        assertEquals("Saldo tidak cukup untuk membayar pesanan ini",
                toastAfter(() -> sinar.findViewById(R.id.button_checkout).performClick()));
        assertEquals(orders, ordersOf("u-budi").size());
        assertEquals(1000, stored("users", "view_uid", "u-budi").getLong("balance"));
        assertEquals(1, cartOf("u-budi").size());
    }

    @Test
    public void cashOnDeliveryAndTheShopsOwnCourierChangeHowTheOrderGoes() throws Exception {
        signIn("budi");
        // Cash on delivery: the only payment type offered is cash, and the order waits for no payment
        CartAct cod = openCart(null);
        // Choosing cash on delivery hides the service-type row, so no service type is picked
        // before payment.
        choose(cod, R.id.cart_expedition_button, CartExpeditionFragment.class, COD);
        assertEquals(View.GONE, cod.findViewById(R.id.cart_expedition_type_layout).getVisibility());
        cod.findViewById(R.id.cart_payment_type_button).performClick();
        // The payment list is read directly instead of through choose, to check that it holds a
        // single row, cash, before that row is clicked.
        ListView types = awaitList(cod, PaymentTypeFragment.class);
        assertEquals(1, types.getAdapter().getCount());
        assertEquals("Bayar di Tempat", text(types.getAdapter().getView(0, null, types), R.id.title));
        types.getAdapter().getView(0, null, types).performClick();
        // Clicking the row returns to CartFragment, and the test waits for that before it checks
        // out.
        idleUntil(() -> current(cod) instanceof CartFragment);
        cod.findViewById(R.id.button_checkout).performClick();
        idleUntil(cod::isFinishing);
        // A cash order goes on to the order's detail screen; it is stored with status 0 and an
        // 8,000 freight charge.
        assertEquals(OrderDetailActivity.class.getName(), shadowOf(cod).getNextStartedActivity().getComponent().getClassName());
        JSONObject cash = newestOrder("u-budi");
        assertEquals(0, cash.getInt("status"));
        assertEquals(8000, cash.getLong("freight_charge"));

        // The shop's own courier: booked on the courier's screen, then ordered with the products
        CartAct courier = openCart("p-sinar");
        courier.findViewById(R.id.cart_expedition_button).performClick();
        ListView expeditions = awaitList(courier, CartExpeditionFragment.class);
        // Clicking the courier row starts a booking screen for a result, instead of choosing a
        // service in place.
        expeditions.performItemClick(null, OWN_COURIER, OWN_COURIER);
        ShadowActivity.IntentForResult booking = shadowOf(courier).getNextStartedActivityForResult();
        assertEquals(ItemViewActivity.class.getName(), booking.intent.getComponent().getClassName());
        // The booking screen is an item view, opened on the courier item i-antar with the courier
        // flag set to 1.
        assertEquals("i-antar", booking.intent.getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID));
        assertEquals(1, booking.intent.getIntExtra(Utility.EXTRA_SELECTED_LIST_COURRIER_FLAG, 0));
        // The result carries the booking as intent extras: pick-up and drop-off points, an empty
        // services array, the 25,000 price and a note.
        shadowOf(courier).receiveResult(booking.intent, Activity.RESULT_OK, new Intent()
                .putExtra("origin_lat", "-6.885").putExtra("origin_lng", "107.613").putExtra("origin_address", "Jl. Braga 5")
                .putExtra("destination_lat", "-6.917").putExtra("destination_lng", "107.609")
                .putExtra("destination_address", "Jl. Dago 12").putExtra("services", "[]")
                .putExtra("price", 25000L).putExtra("note", "Antar sore"));
        // Back on CartFragment, the freight shows the booked 25,000.
        idleUntil(() -> current(courier) instanceof CartFragment && courier.findViewById(R.id.cart_freight) != null);
        assertEquals(string(R.string.cart_freight_charge, "Rp 25,000"), text(courier, R.id.cart_freight));
        choose(courier, R.id.cart_payment_type_button, PaymentTypeFragment.class, 0);
        courier.findViewById(R.id.button_checkout).performClick();

        idleUntil(courier::isFinishing);
        JSONObject order = newestOrder("u-budi");
        // The order is stored under category 3, with the booked price as its freight. Its second
        // line (index 1) holds the drop-off address, and the booking's note becomes the order's
        // note.
        assertEquals(3, order.getInt("category"));
        assertEquals(25000, order.getLong("freight_charge"));
        assertEquals("Jl. Dago 12", order.getJSONArray("lines").getJSONObject(1).getString("destination_address"));
        assertEquals("Antar sore", order.getString("note"));
    }

    /**
     * Builds the intent the cart screen needs: the app id, the origin province, city and district
     * numbers with the district's name, and a partner id only when one is given.
     */
    private static CartAct openCart(String partner) {
        Intent intent = new Intent().putExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID, "gondes")
                .putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_PROVINCE, 9).putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_CITY, 23)
                .putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_DISTRICT, 318)
                .putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_NAME_DISTRICT, "Coblong");
        // With no partner the extra is left out, and the main shop's cart opens.
        if (partner != null) {
            intent.putExtra(Utility.EXTRA_SELECTED_LIST_PARTNER_ID, partner);
        }
        CartAct cart = open(CartAct.class, intent);
        // Waits until the cart has loaded, so callers can read its views straight away.
        idleUntil(() -> cart.getCart() != null);
        return cart;
    }

    /**
     * Passes CartFragment as the last argument of the shared five-argument choose, so callers name
     * only the button, the list screen and the row.
     */
    private static void choose(CartAct cart, int button, Class<? extends Fragment> screen, int position) {
        choose(cart, button, screen, position, CartFragment.class);
    }

    /**
     * Types the code and presses the voucher button without waiting, so callers poll for the
     * outcome or wrap the call in toastAfter.
     */
    private static void useVoucher(CartAct cart, String code) {
        ((EditText) cart.findViewById(R.id.discount)).setText(code);
        cart.findViewById(R.id.cart_discount_type_button).performClick();
    }

    /**
     * Takes the last of the user's orders as the newest, which relies on ordersOf listing orders
     * oldest first; with no orders, get(-1) throws IndexOutOfBoundsException.
     */
    private static JSONObject newestOrder(String user) throws Exception {
        List<JSONObject> orders = ordersOf(user);
        return orders.get(orders.size() - 1);
    }
}
