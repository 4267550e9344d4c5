/*
 * Exercises the screen that lists a user's cart lines grouped by shop. There the user ticks a shop
 * and its products, adjusts quantities and presses checkout. That either opens the shop's own cart
 * screen or is refused with a message. Tests click the list rows' views directly, then check
 * toasts, the started intent and the quantities stored in the carts table.
 */
package com.milalia.gondesselaludihati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.milalia.gondesselaludihati.act.cart.CartAct;
import com.milalia.gondesselaludihati.act.cart.CartHeaderAct;
import com.milalia.gondesselaludihati.hlp.Utility;

import org.junit.Test;

import standin.Server;

/** The carts grouped by shop (CTA "cart" opens CartHeaderAct), and picking one shop's products to check out. */
public class CartHeaderTest extends CartStandInTest {

    @Test
    public void pickingAShopChecksOutItsChosenProducts() throws Exception {
        signIn("budi");
        CartHeaderAct header = openHeader();
        ListView shops = header.findViewById(R.id.list_cart);
        // budi's lines fall under two shops, with the main shop first and the partner second.
        assertEquals(2, shops.getAdapter().getCount());
        View gondes = shops.getAdapter().getView(0, null, shops);
        View sinar = shops.getAdapter().getView(1, null, shops);
        assertEquals("Gondes Selalu Dihati", text(gondes, R.id.supplier_name));
        assertEquals("Toko Sinar", text(sinar, R.id.supplier_name));
        assertEquals("Coblong, Bandung", text(sinar, R.id.supplier_location));

        // The kopi row is the partner's first product line; its plus button raises the quantity
        // shown to 2.
        View kopi = ((ViewGroup) sinar.findViewById(R.id.items_layout)).getChildAt(0);
        assertEquals("Kopi Arabika 250 g", text(kopi, R.id.title));
        kopi.findViewById(R.id.plus).performClick();
        assertEquals("2", text(kopi, R.id.quantity));
        // Ticking the shop is enough on its own, because the kopi line needs no separate tick to
        // be checked out.
        sinar.findViewById(R.id.supplier_check).performClick();
        header.findViewById(R.id.button_checkout).performClick();

        // Checkout saves the new quantity, closes the header and starts CartAct with the shop, the
        // app id and the origin district passed on.
        idleUntil(header::isFinishing);
        Intent cart = shadowOf(header).getNextStartedActivity();
        assertEquals(CartAct.class.getName(), cart.getComponent().getClassName());
        assertEquals("gondes", cart.getStringExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID));
        assertEquals("p-sinar", cart.getStringExtra(Utility.EXTRA_SELECTED_LIST_PARTNER_ID));
        assertEquals(318, cart.getIntExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_DISTRICT, 0));
        assertEquals(2, stored("carts", "unique_id", "c-budi-kopi").getInt("qty"));
    }

    @Test
    public void checkoutNeedsAShopAndAProductWithinTheStock() throws Exception {
        signIn("budi");
        // Stock is set to 1, so raising the line to 2 goes over it.
        Server.store().find("items", "view_uid", "i-kopi").put("quantity", 1);
        CartHeaderAct header = openHeader();
        ListView shops = header.findViewById(R.id.list_cart);
        View sinar = shops.getAdapter().getView(1, null, shops);
        View kopi = ((ViewGroup) sinar.findViewById(R.id.items_layout)).getChildAt(0);

        // No shop chosen
        header.findViewById(R.id.button_checkout).performClick();
        assertEquals(header.getString(R.string.cart_header_no_select_error), toast());

        // A shop without a chosen product
        sinar.findViewById(R.id.supplier_check).performClick();
        // Ticking the shop also ticked its product, so clicking the product's tick here clears it
        // and leaves a chosen shop with nothing chosen in it.
        kopi.findViewById(R.id.item_check).performClick();
        header.findViewById(R.id.button_checkout).performClick();
        assertEquals(header.getString(R.string.cart_header_no_product_error), toast());

        // More than the stock: the server's message, the cart as it was
        kopi.findViewById(R.id.item_check).performClick();
        kopi.findViewById(R.id.plus).performClick();
        assertEquals("Stok Kopi Arabika 250 g tinggal 1",
                toastAfter(() -> header.findViewById(R.id.button_checkout).performClick()));
        assertTrue(header.findViewById(R.id.button_checkout).isEnabled());
        assertEquals(1, stored("carts", "unique_id", "c-budi-kopi").getInt("qty"));
        assertNull(shadowOf(header).getNextStartedActivity());
    }

    @Test
    public void anEmptyCartSaysSo() throws Exception {
        signIn("rina");
        CartHeaderAct header = openHeader();
        // rina has no cart lines, so the empty notice replaces the list layout.
        assertEquals(View.VISIBLE, header.findViewById(R.id.no_cart).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.cart_layout).getVisibility());
    }

    /**
     * The checkout button being present is taken as the sign that the list has loaded.
     */
    private static CartHeaderAct openHeader() {
        CartHeaderAct header = open(CartHeaderAct.class, new Intent());
        idleUntil(() -> header.findViewById(R.id.button_checkout) != null);
        return header;
    }
}
