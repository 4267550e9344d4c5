/*
 * Drives the buy flows on real activities and checks the outcome in the cart records held by
 * Server.store(). Each test signs a user in first. A product's screen is opened and waited on
 * until its buy button and product are both present. A purchase is then triggered by clicking
 * views, or by tapping plus on adapter rows of a variant dialog or list. The test waits for the
 * dialog with the expected tag, then reads the stored cart lines with line or lineOfVariant. Where
 * the flow leads to the cart or sign-in screen, the started Intent is taken from the activity's
 * shadow.
 */
package com.milalia.gondesselaludihati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.milalia.gondesselaludihati.act.ap.AppViewActivity;
import com.milalia.gondesselaludihati.act.aut.LgnAct;
import com.milalia.gondesselaludihati.act.cart.CartAct;
import com.milalia.gondesselaludihati.act.item.ItemViewActivity;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import standin.Server;

/** Adding to the cart: from a product's own screen (with variants where it has them) and several at once from a list. */
public class CartAddTest extends CartStandInTest {

    @Test
    public void aProductGoesIntoTheCartAndTheDialogLeadsToIt() throws Exception {
        signIn("budi");
        ItemViewActivity item = openItem("i-madu");

        // For a product without variants a single tap is the whole purchase, so the success dialog
        // should appear without any variant dialog first.
        item.findViewById(R.id.button_buy).performClick();
        DialogFragment success = awaitDialog(item, "buy_success");

        // The new line must hold one unit and already be marked checked, so that it counts in the
        // cart straight away.
        JSONObject line = line("u-budi", "i-madu");
        assertEquals(1, line.getInt("qty"));
        assertEquals(1, line.getInt("checked"));
        // The cart button in the success dialog must start CartAct carrying the app view id,
        // origin district and district name, all of which are checked below.
        success.getDialog().findViewById(R.id.dialog_cart).performClick();
        Intent cart = shadowOf(item).getNextStartedActivity();
        assertEquals(CartAct.class.getName(), cart.getComponent().getClassName());
        assertEquals("gondes", cart.getStringExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID));
        assertEquals(318, cart.getIntExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_DISTRICT, 0));
        assertEquals("Coblong", cart.getStringExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_NAME_DISTRICT));
    }

    @Test
    public void theVariantDialogAddsEachChosenVariant() throws Exception {
        signIn("budi");
        ItemViewActivity item = openItem("i-kemeja");

        // This product has variants, so the buy button opens the "product_variant" dialog instead
        // of buying at once.
        item.findViewById(R.id.button_buy).performClick();
        DialogFragment variants = awaitDialog(item, "product_variant");
        ListView list = variants.getDialog().findViewById(R.id.variant_list);
        // Rows are built with getView and a null convertView, so each call binds a fresh view for
        // that position: 0 is the M variant and 1 is the L variant.
        View m = list.getAdapter().getView(0, null, list);
        View l = list.getAdapter().getView(1, null, list);
        m.findViewById(R.id.plus).performClick();
        l.findViewById(R.id.plus).performClick();
        l.findViewById(R.id.plus).performClick();
        assertEquals("2", text(l, R.id.quantity));
        // One plus on M and two on L should give quantities 1 and 2, and each is stored as its own
        // cart line keyed by variant.
        variants.getDialog().findViewById(R.id.buy_button).performClick();

        awaitDialog(item, "buy_success");
        assertEquals(1, lineOfVariant("v-kemeja-m").getInt("qty"));
        assertEquals(2, lineOfVariant("v-kemeja-l").getInt("qty"));
        // A completed variant purchase must also remove the variant dialog, not just cover it with
        // the success dialog.
        assertNull(item.getSupportFragmentManager().findFragmentByTag("product_variant"));
    }

    @Test
    public void theVariantDialogClosesWhenTheScreenIsRecreatedAndOpensAgain() throws Exception {
        signIn("budi");
        ActivityController<ItemViewActivity> controller = Robolectric.buildActivity(ItemViewActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), ItemViewActivity.class).putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, "i-kemeja")).setup();
        idleUntil(() -> controller.get().findViewById(R.id.button_buy) != null && controller.get().getItem() != null);
        controller.get().findViewById(R.id.button_buy).performClick();
        awaitDialog(controller.get(), "product_variant");

        // Recreating the activity replaces the instance, so the recreated screen must be read
        // again through controller.get().
        controller.recreate();
        ItemViewActivity recreated = controller.get();
        // The wait also requires that no "product_variant" fragment survives, so the dialog is not
        // restored after recreation.
        idleUntil(() -> recreated.findViewById(R.id.button_buy) != null
                && recreated.getSupportFragmentManager().findFragmentByTag("product_variant") == null);
        recreated.findViewById(R.id.button_buy).performClick();
        DialogFragment variants = awaitDialog(recreated, "product_variant");
        assertEquals("Kemeja Batik", text(variants.getDialog().findViewById(android.R.id.content), R.id.title_view));
    }

    @Test
    public void severalProductsOfAListGoInAtOnce() throws Exception {
        signIn("budi");
        // The app record's layout is changed before the home screen is built, so the screen is set
        // up with layout 2.
        Server.store().find("apps", "view_uid", "gondes").put("layout", 2);
        AppViewActivity home = Robolectric.buildActivity(AppViewActivity.class).setup().get();
        idleUntil(() -> home.getApp() != null);
        ((ListView) home.findViewById(R.id.drawer_list)).performItemClick(null, 1, 1);
        View page = home.findViewById(R.id.content_frame);
        ListView list = page.findViewById(R.id.list);
        // Rows 2 and 3 are bound freshly through the adapter, and their plus buttons are tapped
        // directly.
        View teh = list.getAdapter().getView(2, null, list);
        View gula = list.getAdapter().getView(3, null, list);
        assertEquals("Teh Melati", text(teh, R.id.title));

        teh.findViewById(R.id.plus).performClick();
        gula.findViewById(R.id.plus).performClick();
        gula.findViewById(R.id.plus).performClick();
        View summary = page.findViewById(R.id.cart_summary_layout);
        assertEquals(View.VISIBLE, summary.getVisibility());
        // Once anything is added, the summary bar becomes visible and shows the running total.
        assertEquals("Rp 105,000", text(summary, R.id.total_cart));
        summary.performClick();

        idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent cart = shadowOf(home).getNextStartedActivity();
        assertEquals(CartAct.class.getName(), cart.getComponent().getClassName());
        assertEquals("gondes", cart.getStringExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID));
        assertEquals(318, cart.getIntExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_DISTRICT, 0));
        // The teh line already holds 2, as the sign-out case below also reads, so one tap makes 3;
        // gula gets 2 from its two taps.
        assertEquals(3, line("u-budi", "i-teh").getInt("qty"));
        assertEquals(2, line("u-budi", "i-gula").getInt("qty"));
    }

    @Test
    public void whatCannotBeBoughtStaysOutOfTheCart() throws Exception {
        // Out of stock: the server's message, nothing stored
        signIn("budi");
        ItemViewActivity keripik = openItem("i-keripik");
        // The out-of-stock refusal comes back as a toast carrying the server's text, and no cart
        // line is created.
        assertEquals("Stok Keripik Singkong habis", toastAfter(() -> keripik.findViewById(R.id.button_buy).performClick()));
        assertNull(line("u-budi", "i-keripik"));

        // More than the stock holds
        Server.store().find("items", "view_uid", "i-madu").put("quantity", 1);
        // With stock cut to 1, the first buy succeeds, and a second must be refused while the line
        // stays at 1.
        ItemViewActivity madu = openItem("i-madu");
        madu.findViewById(R.id.button_buy).performClick();
        awaitDialog(madu, "buy_success");
        assertEquals("Stok Madu Hutan tinggal 1", toastAfter(() -> madu.findViewById(R.id.button_buy).performClick()));
        assertEquals(1, line("u-budi", "i-madu").getInt("qty"));

        // Signed out: the sign-in screen instead, nothing sent
        new PrefManager(keripik).setLogout();
        // After logout, buying starts LgnAct instead of sending anything, so the teh line keeps
        // its earlier quantity of 2.
        ItemViewActivity teh = openItem("i-teh");
        teh.findViewById(R.id.button_buy).performClick();
        assertEquals(LgnAct.class.getName(), shadowOf(teh).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, line("u-budi", "i-teh").getInt("qty"));
    }

    /**
     * Waiting for both the buy button and getItem() means clicks in the tests act on a product
     * that has already loaded.
     */
    private static ItemViewActivity openItem(String uid) {
        ItemViewActivity activity = open(ItemViewActivity.class, new Intent()
                .putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, uid));
        idleUntil(() -> activity.findViewById(R.id.button_buy) != null && activity.getItem() != null);
        return activity;
    }

    /**
     * Waits until a fragment with the tag exists, then casts it, so the tag must belong to a
     * DialogFragment.
     */
    private static DialogFragment awaitDialog(ItemViewActivity activity, String tag) {
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static JSONObject line(String user, String item) throws Exception {
        List<JSONObject> lines = Server.store().all("carts",
                l -> user.equals(l.optString("user")) && item.equals(l.optString("item")));
        // Returns null when the user has no line for the item, which the assertNull checks rely
        // on; with several matches, the first is used.
        return lines.isEmpty() ? null : lines.get(0);
    }

    private static JSONObject lineOfVariant(String variant) throws Exception {
        return Server.store().first("carts", l -> variant.equals(l.optString("variant")));
    }
}
