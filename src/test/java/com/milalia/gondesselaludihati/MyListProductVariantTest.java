/*
 * Exercises a product's variants end to end. The product's update screen starts the variant create
 * or update screen for a result. The test builds that screen from the captured intent, fills its
 * form and saves, then reads the stored item's variant array. It then passes the finished screen's
 * result back to the product screen by hand and waits for the variant list to show the new rows.
 * The second test checks that a variant without a name stays on screen and stores nothing.
 */
package com.milalia.gondesselaludihati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.textfield.TextInputLayout;
import com.milalia.gondesselaludihati.act.mylist.MyListUpdateActivity;
import com.milalia.gondesselaludihati.act.mylistproductvariant.MyListProductVariantCreateActivity;
import com.milalia.gondesselaludihati.act.mylistproductvariant.MyListProductVariantUpdateActivity;
import com.milalia.gondesselaludihati.frg.mylist.MyListProductUpdateFragment;
import com.milalia.gondesselaludihati.hlp.Utility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** The seller adds, changes and deletes a product's variants from the product's update screen. */
public class MyListProductVariantTest extends MyListStandInTest {

    @Test
    public void addsChangesAndDeletesAVariant() throws Exception {
        signInToApp("sinar");
        MyListUpdateActivity product = update("c-produk", "i-kopi");
        MyListProductUpdateFragment form = tab(product, 0, MyListProductUpdateFragment.class);
        // Turns variant use on first, then presses the add button, which starts the create screen
        // for a result.
        form.getView().findViewById(R.id.list_use_variant).performClick();
        form.getView().findViewById(R.id.list_use_variant_button).performClick();

        // getNextStartedActivityForResult takes the recorded start off Robolectric's queue, so
        // each later call returns the next start, not this one again.
        ShadowActivity.IntentForResult adding = shadowOf(product).getNextStartedActivityForResult();
        assertEquals(MyListProductVariantCreateActivity.class.getName(), adding.intent.getComponent().getClassName());
        assertEquals("i-kopi", adding.intent.getStringExtra(Utility.EXTRA_SELECTED_LIST_ID));
        // Building the screen from the captured intent gives it exactly the extras the product
        // screen set, such as the list id "i-kopi".
        Activity create = Robolectric.buildActivity(MyListProductVariantCreateActivity.class, adding.intent).setup().get();
        // Opened from the product screen, the quantity field shows; the second test opens it with
        // the quantity extra at 0 and the field is hidden.
        assertEquals(true, create.findViewById(R.id.button_quantity_layout).isShown());
        fill(create, R.id.button_name, "Bubuk halus");
        fill(create, R.id.button_price, "87000");
        fill(create, R.id.button_quantity, "12");
        clickMenu(create, R.id.check);
        idleUntil(create::isFinishing);
        // The new variant is element 0 of the stored item's list_product_variant array.
        JSONObject added = variants().getJSONObject(0);
        assertEquals("Bubuk halus", added.getString("name"));
        assertEquals(87000, added.getInt("price"));
        assertEquals(12, added.getInt("quantity"));

        // Separately built activities do not pass results to each other here, so the create
        // screen's result code and intent go to the product screen by hand.
        shadowOf(product).receiveResult(adding.intent, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        ListView list = form.getView().findViewById(R.id.list_use_variant_list);
        // The row joins the name and the price after "Rp", with a thousands separator: 87000 shows
        // as "87,000".
        idleUntil(() -> rows(list).equals(List.of("Bubuk halus - Rp 87,000")));

        // A null view with position 0 and id 0 is enough to open the first row in the update
        // screen.
        list.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult changing = shadowOf(product).getNextStartedActivityForResult();
        assertEquals(MyListProductVariantUpdateActivity.class.getName(), changing.intent.getComponent().getClassName());
        Activity change = Robolectric.buildActivity(MyListProductVariantUpdateActivity.class, changing.intent).setup().get();
        // The update screen fills the price field from the stored variant, as the text "87000".
        assertEquals("87000", ((EditText) change.findViewById(R.id.button_price)).getText().toString());
        fill(change, R.id.button_price, "89000");
        clickMenu(change, R.id.check);
        idleUntil(change::isFinishing);
        assertEquals(89000, variants().getJSONObject(0).getInt("price"));
        shadowOf(product).receiveResult(changing.intent, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
        idleUntil(() -> rows(list).equals(List.of("Bubuk halus - Rp 89,000")));

        // The same row is opened again, this time in a new update screen used only for deleting.
        list.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult deleting = shadowOf(product).getNextStartedActivityForResult();
        Activity delete = Robolectric.buildActivity(MyListProductVariantUpdateActivity.class, deleting.intent).setup().get();
        clickMenu(delete, R.id.delete);
        confirm();
        idleUntil(delete::isFinishing);
        assertEquals(0, variants().length());
        shadowOf(product).receiveResult(deleting.intent, shadowOf(delete).getResultCode(), shadowOf(delete).getResultIntent());
        // rows gives an empty list whether the adapter is gone or just holds no items, so either
        // way ends the wait.
        idleUntil(() -> rows(list).isEmpty());
    }

    @Test
    public void aVariantWithoutANameShowsTheMessageAndSendsNothing() throws Exception {
        signInToApp("sinar");
        // Built by hand, with the quantity extra set to 0, so the form opens without its quantity
        // field.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MyListProductVariantCreateActivity.class)
                .putExtra(Utility.EXTRA_SELECTED_LIST_ID, "i-kopi").putExtra(Utility.EXTRA_SELECTED_APP_USE_QUANTITY, 0);
        Activity create = Robolectric.buildActivity(MyListProductVariantCreateActivity.class, intent).setup().get();
        assertFalse(create.findViewById(R.id.button_quantity_layout).isShown());
        // Only the price is filled; the name is left empty on purpose.
        fill(create, R.id.button_price, "87000");
        clickMenu(create, R.id.check);
        // Running the main looper's pending work lets the error appear before the checks below.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(String.format(create.getString(R.string.form_error_empty), create.getString(R.string.my_list_product_variant_name)),
                String.valueOf(((TextInputLayout) create.findViewById(R.id.button_name_layout)).getError()));
        assertFalse(create.isFinishing());
        // No variant is stored, so the item's array is still empty.
        assertEquals(0, variants().length());
    }

    private static JSONArray variants() throws Exception {
        // getJSONArray throws if the item has no list_product_variant key, so a missing array
        // fails the test rather than reading as empty.
        return stored("items", "view_uid", "i-kopi").getJSONArray("list_product_variant");
    }

    /**
     * Overloads the inherited fill(Fragment, ...) for a whole screen; the id must belong to an
     * EditText, or the cast throws.
     */
    private static void fill(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The rows of the product's variant list, as its adapter holds them. */
    private static List<String> rows(ListView list) {
        List<String> rows = new java.util.ArrayList<>();
        // The adapter is checked again on each pass: a null adapter gives an empty list, not an
        // exception.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // String.valueOf uses each item's toString, which is the same text the row shows.
            rows.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return rows;
    }
}
