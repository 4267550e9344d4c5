/*
 * Fills in and submits MyListCreateActivity's form for each kind of listing. MyListStandInTest's
 * helpers do the work: create and creating open the screen for a component uid and menu title, and
 * tab picks the form fragment by index and class. Each test fills fields, picks images, regions or
 * a location, and taps the check menu item. It then waits for the activity to finish and reads the
 * stored listing by its name. The last test checks that invalid forms show their messages and add
 * nothing.
 */
package com.milalia.gondesselaludihati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.google.android.material.textfield.TextInputLayout;
import com.milalia.gondesselaludihati.act.main.PlacePickerAct;
import com.milalia.gondesselaludihati.act.mylist.MyListCreateActivity;
import com.milalia.gondesselaludihati.frg.mylist.MyListBlogCreateFragment;
import com.milalia.gondesselaludihati.frg.mylist.MyListPPOBCreateFragment;
import com.milalia.gondesselaludihati.frg.mylist.MyListPlaceCreateFragment;
import com.milalia.gondesselaludihati.frg.mylist.MyListProductCreateFragment;
import com.milalia.gondesselaludihati.frg.mylist.MyListServiceCreateFragment;
import com.milalia.gondesselaludihati.hlp.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The seller creates a listing of each kind from the form the dashboard's menu picker opens. */
public class MyListCreateTest extends MyListStandInTest {

    @Test
    public void createsAProductWithItsImageAndShippingOrigin() throws Exception {
        // The listing is created for the partner of the signed-in seller, stored below as p-sinar.
        signInToApp("sinar");
        MyListCreateActivity activity = create("c-produk", "Produk");
        MyListProductCreateFragment product = tab(activity, 0, MyListProductCreateFragment.class);
        // The header shows the title the form was opened with.
        assertEquals("Produk", text(activity, R.id.position_menu_text));
        // The quantity field is shown only once the product form has loaded, so the test waits
        // before touching its fields.
        idleUntil(() -> product.getView().findViewById(R.id.list_quantity_layout).isShown());

        // Province, city and district are picked in that order, each from a list that depends on
        // the previous pick.
        product.getView().findViewById(R.id.list_province_button).performClick();
        pickRegion(activity, "Jawa Barat");
        // The form is looked up again with shownTab after each pick rather than reusing product,
        // so the button clicked belongs to the fragment currently shown.
        shownTab(activity, MyListProductCreateFragment.class).getView().findViewById(R.id.list_city_button).performClick();
        pickRegion(activity, "Kota Bandung");
        shownTab(activity, MyListProductCreateFragment.class).getView().findViewById(R.id.list_district_button).performClick();
        pickRegion(activity, "Sukajadi");
        MyListProductCreateFragment form = shownTab(activity, MyListProductCreateFragment.class);
        assertEquals("Sukajadi", text(form.getView(), R.id.list_district));

        // The first image slot receives the picked image.
        imageSlot(form, 0).findViewById(R.id.image).performClick();
        pickImage(activity);
        fill(form, R.id.list_name, "Kopi Robusta 500 g");
        fill(form, R.id.list_description, "Biji kopi robusta Lampung, sangrai gelap.");
        ((CheckBox) form.getView().findViewById(R.id.list_purchasable)).setChecked(true);
        fill(form, R.id.list_price, "60000");
        fill(form, R.id.list_weight, "500");
        fill(form, R.id.list_quantity, "25");
        // The check menu item submits the form; a successful save finishes the activity with
        // RESULT_OK.
        clickMenu(activity, R.id.check);
        idleUntil(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JSONObject stored = listing("Kopi Robusta 500 g");
        assertEquals("p-sinar", stored.getString("partner_view_uid"));
        assertEquals("c-produk", stored.getString("component_view_uid"));
        assertEquals(0, stored.getInt("type"));
        assertEquals(60000, stored.getInt("price"));
        assertEquals(25, stored.getInt("quantity"));
        // The district is stored both as the id the region list gave and as its name.
        assertEquals(319, stored.getInt("district"));
        assertEquals("Sukajadi", stored.getString("district_name"));
        // The first slot's image is named after the new listing's view uid plus "-1.jpg".
        assertEquals(stored.getString("view_uid") + "-1.jpg", stored.getString("image"));
    }

    @Test
    public void createsAServiceWithItsWorkingHours() throws Exception {
        signInToApp("sinar");
        MyListCreateActivity activity = create("c-jasa", "Jasa");
        // The service form is the create screen's second tab.
        MyListServiceCreateFragment service = tab(activity, 1, MyListServiceCreateFragment.class);
        imageSlot(service, 0).findViewById(R.id.image).performClick();
        pickImage(activity);
        fill(service, R.id.list_name, "Sangrai Kopi");
        fill(service, R.id.list_description, "Jasa sangrai biji kopi hijau per kilogram.");
        ((CheckBox) service.getView().findViewById(R.id.list_purchasable)).setChecked(true);
        fill(service, R.id.list_price, "40000");
        ((CheckBox) service.getView().findViewById(R.id.list_service_schedule_working_hour)).setChecked(true);
        ListView days = service.getView().findViewById(R.id.list_service_schedule_working_hour_group);
        // The working-hour list has one row per day of the week.
        idleUntil(() -> days.getChildCount() == 7);
        ((CheckBox) days.getChildAt(1).findViewById(R.id.day_check)).setChecked(true);
        // Times are set through the picker dialog, as a user would set them, in setTime.
        setTime(days.getChildAt(1).findViewById(R.id.start_time), 9, 30);
        setTime(days.getChildAt(1).findViewById(R.id.end_time), 16, 0);
        // The field shows hours and minutes padded to two digits.
        assertEquals("09:30", text(days.getChildAt(1), R.id.start_time));
        clickMenu(activity, R.id.check);
        idleUntil(activity::isFinishing);

        JSONObject stored = listing("Sangrai Kopi");
        assertEquals(1, stored.getInt("type"));
        assertEquals("c-jasa", stored.getString("component_view_uid"));
        assertEquals(1, stored.getInt("working_hour"));
        // List position 1 is stored as day 2: row 1's check sets day_2, with hours 9:30 to 16:00
        // as day2_start_hour 9, day2_start_minute 30 and day2_end_hour 16, while day_1 stays 0.
        assertEquals(1, stored.getInt("day_2"));
        assertEquals(0, stored.getInt("day_1"));
        assertEquals(9, stored.getInt("day2_start_hour"));
        assertEquals(30, stored.getInt("day2_start_minute"));
        assertEquals(16, stored.getInt("day2_end_hour"));
    }

    @Test
    public void createsABlogAndAPpobItem() throws Exception {
        signInToApp("sinar");
        MyListCreateActivity blogActivity = create("c-blog", "Artikel");
        MyListBlogCreateFragment blog = tab(blogActivity, 2, MyListBlogCreateFragment.class);
        imageSlot(blog, 0).findViewById(R.id.image).performClick();
        pickImage(blogActivity);
        fill(blog, R.id.list_name, "Mengenal Kopi Luwak");
        fill(blog, R.id.list_description, "Kopi luwak berasal dari biji yang dimakan luwak.");
        clickMenu(blogActivity, R.id.check);
        idleUntil(blogActivity::isFinishing);
        // The blog form, tab 2, stores type 2 under the component it was opened for.
        assertEquals(2, listing("Mengenal Kopi Luwak").getInt("type"));
        assertEquals("c-blog", listing("Mengenal Kopi Luwak").getString("component_view_uid"));

        MyListCreateActivity ppobActivity = create("c-layanan", "Layanan");
        // The PPOB form is tab 4, but its listing is stored with type 5.
        MyListPPOBCreateFragment ppob = tab(ppobActivity, 4, MyListPPOBCreateFragment.class);
        imageSlot(ppob, 0).findViewById(R.id.image).performClick();
        pickImage(ppobActivity);
        fill(ppob, R.id.list_name, "Token Listrik 20.000");
        fill(ppob, R.id.list_description, "Token PLN prabayar, masuk dalam 5 menit.");
        ((CheckBox) ppob.getView().findViewById(R.id.list_purchasable)).setChecked(true);
        fill(ppob, R.id.list_price, "21500");
        clickMenu(ppobActivity, R.id.check);
        idleUntil(ppobActivity::isFinishing);
        JSONObject token = listing("Token Listrik 20.000");
        assertEquals(5, token.getInt("type"));
        assertEquals(21500, token.getInt("price"));
        assertEquals(1, token.getInt("purchasable"));
    }

    @Test
    public void createsAPlaceInASubMenuAtThePickedLocation() throws Exception {
        signInToApp("sinar");
        // creating returns the controller rather than the activity, so returnTo can hand the place
        // picker's result back to this screen.
        ActivityController<MyListCreateActivity> screen = creating("c-tempat", "Tempat");
        MyListCreateActivity activity = screen.get();
        MyListPlaceCreateFragment place = tab(activity, 3, MyListPlaceCreateFragment.class);
        // Opened from a sub menu, the screen shows the sub menu's name once it has loaded.
        idleUntil(() -> text(activity, R.id.position_submenu_text).equals("Kedai Kopi Gondes"));

        imageSlot(place, 0).findViewById(R.id.image).performClick();
        pickImage(activity);
        fill(place, R.id.list_name, "Gerai Sinar Braga");
        fill(place, R.id.list_description, "Gerai kopi Toko Sinar di Jalan Braga.");
        ((CheckBox) place.getView().findViewById(R.id.list_origin_flag)).setChecked(true);
        place.getView().findViewById(R.id.list_origin_button).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PlacePickerAct.class.getName(), picker.intent.getComponent().getClassName());
        // The picker's answer carries latitude, longitude and the address text as extras.
        returnTo(screen, picker.intent, Activity.RESULT_OK, new Intent()
                .putExtra(Utility.TAG_PLACE_LAT, -6.9175).putExtra(Utility.TAG_PLACE_LNG, 107.6096)
                .putExtra(Utility.TAG_PLACE_NAME, "Jl. Braga No. 5, Bandung"));
        assertEquals("Jl. Braga No. 5, Bandung", text(place.getView(), R.id.list_origin));
        clickMenu(activity, R.id.check);
        idleUntil(activity::isFinishing);

        JSONObject stored = listing("Gerai Sinar Braga");
        // The place form, tab 3, stores type 4.
        assertEquals(4, stored.getInt("type"));
        assertEquals("i-kedai", stored.getString("parent_view_uid"));
        // A place made in a sub menu hangs under the sub menu's uid, with no component.
        assertTrue(stored.isNull("component_view_uid"));
        assertEquals("Jl. Braga No. 5, Bandung", stored.getString("origin_address"));
        // Coordinates are compared within 1e-6.
        assertEquals(-6.9175, stored.getDouble("origin_lat"), 1e-6);
        assertEquals(1, stored.getInt("set_origin_flag"));
    }

    @Test
    public void anIncompleteListingShowsTheFormsMessagesAndSendsNothing() throws Exception {
        signInToApp("sinar");
        MyListCreateActivity activity = create("c-produk", "Produk");
        MyListProductCreateFragment product = tab(activity, 0, MyListProductCreateFragment.class);
        // "Ko" has two characters, below the name's minimum of 3, and "Kopi" has four, below the
        // description's minimum of 8.
        fill(product, R.id.list_name, "Ko");
        fill(product, R.id.list_description, "Kopi");
        clickMenu(activity, R.id.check);
        // A single idle pass is enough here, since nothing should finish or be sent.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(String.format(activity.getString(R.string.form_error_min_length),
                activity.getString(R.string.my_list_form_product_name), 3), error(product, R.id.list_name_layout));
        assertEquals(String.format(activity.getString(R.string.form_error_min_length),
                activity.getString(R.string.my_list_form_product_description), 8), error(product, R.id.list_description_layout));
        // No image was picked, so the image error shows below the slots.
        assertEquals(String.format(activity.getString(R.string.form_error_empty), activity.getString(R.string.my_list_form_image)),
                text(product.getView(), R.id.image_error));
        assertFalse(activity.isFinishing());

        MyListCreateActivity placeActivity = create("c-tempat", "Tempat");
        MyListPlaceCreateFragment place = tab(placeActivity, 3, MyListPlaceCreateFragment.class);
        imageSlot(place, 0).findViewById(R.id.image).performClick();
        pickImage(placeActivity);
        fill(place, R.id.list_name, "Gerai Tanpa Alamat");
        fill(place, R.id.list_description, "Tempat yang belum punya lokasi.");
        ((CheckBox) place.getView().findViewById(R.id.list_origin_flag)).setChecked(true);
        clickMenu(placeActivity, R.id.check);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A missing origin is reported in a toast rather than on a field.
        assertEquals(placeActivity.getString(R.string.my_list_form_place_origin_error), toast());
        assertFalse(placeActivity.isFinishing());
        // The count is still 2, so neither attempt added a listing.
        assertEquals(2, listings().size());
    }

    private static String error(androidx.fragment.app.Fragment tab, int layout) {
        // Returns null when the layout shows no error.
        CharSequence error = ((TextInputLayout) tab.getView().findViewById(layout)).getError();
        return error == null ? null : error.toString();
    }

    /** Taps a time field of the working-hour list and sets the time in the picker it opens. */
    private static void setTime(android.view.View field, int hour, int minute) {
        field.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The time is set on the dialog and confirmed with its positive button.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the callback that writes the time into the field runs before the caller reads
        // it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
