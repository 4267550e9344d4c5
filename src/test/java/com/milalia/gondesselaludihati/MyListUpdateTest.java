/*
 * Changes seeded listings through the update screen, which the update and tab helpers open on the
 * right kind's tab. The tests save new product fields plus a second image, delete a blog image,
 * and move the listing under another listing through the menu and sub-menu dialogs. They also
 * delete a whole listing, and check that a name that is too short stores nothing. After each save
 * or delete the test reads the stored item to see what reached the store. dialogList waits for a
 * tagged dialog to show before reading its list.
 */
package com.milalia.gondesselaludihati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.milalia.gondesselaludihati.act.mylist.MyListUpdateActivity;
import com.milalia.gondesselaludihati.frg.mylist.MyListBlogUpdateFragment;
import com.milalia.gondesselaludihati.frg.mylist.MyListProductUpdateFragment;

import org.json.JSONObject;
import org.junit.Test;

/** The seller changes a listing from the dashboard's row: its fields and images, its menu and sub-menu; deletes it. */
public class MyListUpdateTest extends MyListStandInTest {

    @Test
    public void updatesAProductAndAddsAnImage() throws Exception {
        signInToApp("sinar");
        MyListUpdateActivity activity = update("c-produk", "i-kopi");
        MyListProductUpdateFragment product = tab(activity, 0, MyListProductUpdateFragment.class);
        assertEquals("Kopi Arabika 250 g", text(product.getView(), R.id.list_name));
        assertEquals("Coblong", text(product.getView(), R.id.list_district));

        // Slot 1 is the second image; clicking its image and then picking a file fills it.
        imageSlot(product, 1).findViewById(R.id.image).performClick();
        pickImage(activity);
        fill(product, R.id.list_name, "Kopi Arabika 250 g Premium");
        fill(product, R.id.list_price, "90000");
        clickMenu(activity, R.id.check);
        // Saving is asynchronous, so the test waits for the screen to finish before reading the
        // store.
        idleUntil(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JSONObject kopi = stored("items", "view_uid", "i-kopi");
        assertEquals("Kopi Arabika 250 g Premium", kopi.getString("title"));
        assertEquals(90000, kopi.getInt("price"));
        // The main image keeps its name, and the picked file lands in image2, the field for slot
        // 1.
        assertEquals("i-kopi.png", kopi.getString("image"));
        assertEquals("i-kopi-2.jpg", kopi.getString("image2"));
        // The menu was not touched, so the listing stays under its component.
        assertEquals("c-produk", kopi.getString("component_view_uid"));
    }

    @Test
    public void deletesAnImageAndMovesTheListingToAnotherMenusSubMenu() throws Exception {
        signInToApp("sinar");
        MyListUpdateActivity activity = update("c-blog", "i-resep");
        MyListBlogUpdateFragment blog = tab(activity, 2, MyListBlogUpdateFragment.class);
        // The main image's slot shows no delete button; only the extra slots can be deleted here.
        assertFalse(imageSlot(blog, 0).findViewById(R.id.delete).isShown());
        imageSlot(blog, 1).findViewById(R.id.delete).performClick();
        confirm();
        // After the confirmation, deleting an image clears image2 in the store at once, before the
        // listing is saved.
        idleUntil(() -> stored("items", "view_uid", "i-resep").isNull("image2"));
        assertEquals(View.GONE, imageSlot(blog, 1).findViewById(R.id.delete).getVisibility());

        activity.findViewById(R.id.position_menu_layout).performClick();
        ListView menus = dialogList(activity, "select_component", R.id.component_list);
        idleUntil(() -> texts(menus).contains("Tempat"));
        // Row 3 of the menu list is clicked once "Tempat" has loaded into it.
        menus.performItemClick(null, 3, 3);
        // Picking that menu fills the sub-menu text with "Kedai Kopi Gondes", the only entry the
        // sub-menu dialog then lists.
        idleUntil(() -> text(activity, R.id.position_submenu_text).equals("Kedai Kopi Gondes"));
        assertEquals("Tempat", text(activity, R.id.position_menu_text));
        activity.findViewById(R.id.position_submenu_layout).performClick();
        ListView submenus = dialogList(activity, "select_submenu", R.id.submenu_list);
        idleUntil(() -> texts(submenus).equals(java.util.List.of("Kedai Kopi Gondes")));
        submenus.performItemClick(null, 0, 0);

        clickMenu(activity, R.id.check);
        idleUntil(activity::isFinishing);
        JSONObject resep = stored("items", "view_uid", "i-resep");
        // Moving under a sub-menu sets the parent to the listing i-kedai and clears
        // component_view_uid; the main image stays.
        assertEquals("i-kedai", resep.getString("parent_view_uid"));
        assertTrue(resep.isNull("component_view_uid"));
        assertEquals("i-resep.png", resep.getString("image"));
    }

    @Test
    public void deletesAListing() throws Exception {
        signInToApp("sinar");
        MyListUpdateActivity activity = update("c-blog", "i-resep");
        tab(activity, 2, MyListBlogUpdateFragment.class);
        clickMenu(activity, R.id.delete);
        // The delete menu item first shows a confirmation dialog with its own title; nothing is
        // deleted before confirm.
        assertEquals(activity.getString(R.string.my_list_delete_confirmation_title), dialogTitle());
        confirm();
        idleUntil(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNull(stored("items", "view_uid", "i-resep"));
        // The other listing of the same seller remains, so one listing is left.
        assertEquals(1, listings().size());
    }

    @Test
    public void aChangeWithTooShortANameShowsTheMessageAndSendsNothing() throws Exception {
        signInToApp("sinar");
        MyListUpdateActivity activity = update("c-produk", "i-kopi");
        MyListProductUpdateFragment product = tab(activity, 0, MyListProductUpdateFragment.class);
        // "Ko" has 2 characters, one fewer than the minimum of 3 given in the expected message.
        fill(product, R.id.list_name, "Ko");
        clickMenu(activity, R.id.check);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        CharSequence error = ((TextInputLayout) product.getView().findViewById(R.id.list_name_layout)).getError();
        assertEquals(String.format(activity.getString(R.string.form_error_min_length),
                activity.getString(R.string.my_list_form_product_name), 3), String.valueOf(error));
        assertFalse(activity.isFinishing());
        // The stored title is unchanged, so nothing was sent.
        assertEquals("Kopi Arabika 250 g", stored("items", "view_uid", "i-kopi").getString("title"));
    }

    private static ListView dialogList(MyListUpdateActivity activity, String tag, int list) {
        // Waits until the fragment exists, its dialog is built and showing; before that
        // findViewById on the dialog could fail.
        idleUntil(() -> dialog(activity, tag) != null && dialog(activity, tag).getDialog() != null
                && dialog(activity, tag).getDialog().isShowing());
        return dialog(activity, tag).getDialog().findViewById(list);
    }

    private static DialogFragment dialog(MyListUpdateActivity activity, String tag) {
        // Gives null when no fragment has this tag, which the wait in dialogList relies on.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
