/*
 * Opens ItemViewActivity for items in the Server store by view_uid and checks the page each item
 * type gets: product, service, blog, courier, place, PPOB, link and widget. open waits until the
 * item is loaded and the fragment in R.id.container has a view, since the fields are filled by
 * that fragment. Likes go through like_fab, which stays disabled until the server answers; tests
 * wait for it to be enabled again before they read the likes table. Prices are compared with "Rp "
 * and the default locale's grouping from number, so the expected text matches whatever locale the
 * run uses.
 */
package com.milalia.gondesselaludihati;

import static com.milalia.gondesselaludihati.ComponentTest.rowTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.milalia.gondesselaludihati.act.ap.AppViewActivity;
import com.milalia.gondesselaludihati.act.aut.LgnAct;
import com.milalia.gondesselaludihati.act.item.ItemViewActivity;
import com.milalia.gondesselaludihati.act.item.ItemReviewActivity;
import com.milalia.gondesselaludihati.act.main.PlacePickerAct;
import com.milalia.gondesselaludihati.hlp.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import standin.Server;
import standin.Store;

/** View an item of each type from a list, like it, and see its reviews. */
public class ItemViewTest extends StandInTest {

    @Test
    public void productWithVariantsOpensFromItsListAndIsLiked() throws Exception {
        // The signed-in user appears in the store as "u-budi", which the likes lookups below use.
        signIn("budi");
        AppViewActivity home = ComponentTest.openComponent("c-produk");
        ListView list = home.findViewById(R.id.list);
        // Row 0's title is tapped on a freshly built row; the home starts the item screen for a
        // result, so the intent is taken from the for-result queue.
        list.getAdapter().getView(0, null, list).findViewById(R.id.title).performClick();
        ItemViewActivity activity = open(shadowOf(home).getNextStartedActivityForResult().intent);

        assertEquals("Kemeja Batik", text(activity, R.id.title));
        assertEquals("Rp " + number(150000), text(activity, R.id.price));
        assertEquals("Gondes Selalu Dihati", text(activity, R.id.seller_info_name));
        // product_like shows 1 before this test likes anything.
        assertEquals("1", text(activity, R.id.product_like));
        // Opening the item is expected to leave the store's view counter at 13.
        assertEquals(13, item("i-kemeja").getInt("seen"));

        activity.findViewById(R.id.button_buy).performClick();
        // Buying shows the variant chooser as a fragment tagged "product_variant", which is added
        // after the click.
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("product_variant") != null);
        ListView variants = activity.getSupportFragmentManager().findFragmentByTag("product_variant").getView()
                .findViewById(R.id.variant_list);
        assertTrue(rowTexts(variants).containsAll(List.of("M", "L")));

        activity.findViewById(R.id.like_fab).performClick();
        // Waiting for the button to be enabled again means the like request has been answered, so
        // the store check that follows sees its result.
        idleUntil(() -> activity.findViewById(R.id.like_fab).isEnabled());
        assertNotNull(Server.store().first("likes", l -> "u-budi".equals(l.optString("user")) && "i-kemeja".equals(l.optString("item"))));
    }

    @Test
    public void reviewsOpenFromTheItemAndShowEveryReview() throws Exception {
        ItemViewActivity activity = open("i-kemeja");
        activity.findViewById(R.id.review_see_all).performClick();
        // Seeing all reviews starts ItemReviewActivity as a plain activity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ItemReviewActivity.class.getName(), intent.getComponent().getClassName());

        ItemReviewActivity reviews = Robolectric.buildActivity(ItemReviewActivity.class, intent).setup().get();
        // The review adapter is set only after the reviews load.
        idleUntil(() -> ((ListView) reviews.findViewById(R.id.review_list)).getAdapter() != null);
        // Two reviews are expected, formatted through item_view_review_count.
        assertEquals(activity.getString(R.string.item_view_review_count, 2), text(reviews, R.id.review_text));
        ListView list = reviews.findViewById(R.id.review_list);
        assertTrue(rowTexts(list).containsAll(List.of("Bahannya adem, jahitan rapi.", "Ukuran pas.")));
    }

    @Test
    public void serviceShowsItsWorkingDaysAndALikeIsTakenBack() throws Exception {
        signIn("budi");
        // A service is expected to show six working-day rows and the "not by appointment" text.
        ItemViewActivity activity = open("i-cukur");

        assertEquals("Cukur Rambut", text(activity, R.id.title));
        assertEquals(6, ((ListView) activity.findViewById(R.id.service_info_working_hour)).getAdapter().getCount());
        assertEquals(activity.getString(R.string.item_view_service_by_appointment_no), text(activity, R.id.service_info_by_appointment));

        // The same tap toggles the like; budi already likes i-cukur, so this tap must delete the
        // like row.
        activity.findViewById(R.id.like_fab).performClick();
        idleUntil(() -> activity.findViewById(R.id.like_fab).isEnabled());
        assertNull(Server.store().first("likes", l -> "u-budi".equals(l.optString("user")) && "i-cukur".equals(l.optString("item"))));
    }

    @Test
    public void blogShowsItsArticleAndIsLiked() throws Exception {
        signIn("budi");
        ItemViewActivity activity = open("i-artikel");

        assertEquals("Cara Menyeduh Kopi", text(activity, R.id.title));
        assertEquals("Gunakan air 92 derajat dan rasio 1:15.", text(activity, R.id.blog_info_description));
        activity.findViewById(R.id.like_fab).performClick();
        idleUntil(() -> activity.findViewById(R.id.like_fab).isEnabled());
        assertNotNull(Server.store().first("likes", l -> "u-budi".equals(l.optString("user")) && "i-artikel".equals(l.optString("item"))));
    }

    @Test
    public void courierPricesTheWayBetweenThePickedPlaces() throws Exception {
        ItemViewActivity activity = open("i-antar");
        assertEquals("Antar Barang", text(activity, R.id.title));

        // Once the origin is picked, the driver count is expected to start with "1 ".
        pickPlace(activity, R.id.courrier_origin, -6.8915, 107.6107, "Dago");
        idleUntil(() -> text(activity, R.id.courrier_driver_count).startsWith("1 "));
        pickPlace(activity, R.id.courrier_destination, -6.9175, 107.6191, "Alun-alun");
        // A distance appears only once both ends are picked.
        idleUntil(() -> text(activity, R.id.courrier_distance).length() > 0);

        assertEquals("Dago", text(activity, R.id.courrier_origin));
        assertEquals("Alun-alun", text(activity, R.id.courrier_destination));
        // The distance label shows 3.0, while the total of 40,000 follows the rule noted next to
        // it.
        assertEquals(string(R.string.item_view_courrier_distance, 3.0), text(activity, R.id.courrier_distance));
        assertEquals("Rp " + number(40000), text(activity, R.id.courrier_total)); // 4 km started at Rp 10,000

        pickPlace(activity, R.id.courrier_destination, -6.2000, 106.8166, "Jakarta"); // beyond the courier's 25 km
        idleUntil(() -> "Tujuan terlalu jauh".equals(ShadowToast.getTextOfLatestToast()));
        // A destination out of range toasts the server's message and resets both distance and
        // total to zero.
        assertEquals(string(R.string.item_view_courrier_distance, 0.0), text(activity, R.id.courrier_distance));
        assertEquals("Rp " + number(0), text(activity, R.id.courrier_total));
    }

    @Test
    public void placeShowsItsHoursAddressAndMenu() throws Exception {
        ItemViewActivity activity = open("i-kedai");

        assertEquals("Kedai Kopi Gondes", text(activity, R.id.title));
        // A place lists seven hour rows, its address and its menu; with only three menu items the
        // reload button stays invisible.
        assertEquals(7, ((ListView) activity.findViewById(R.id.place_info_working_hour)).getAdapter().getCount());
        assertEquals("Jl. Ir. H. Juanda 100, Bandung", text(activity, R.id.place_info_origin));
        AbsListView menu = activity.findViewById(R.id.list);
        assertTrue(rowTexts(menu).containsAll(List.of("Espresso", "Kopi Susu", "Roti Bakar")));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.item_view_place_reload_button).getVisibility());
    }

    @Test
    public void ppobShowsItsPriceAndCountsTheLike() throws Exception {
        signIn("budi");
        ItemViewActivity activity = open("i-pulsa");

        // The PPOB price is expected to be Rp 51,000 in grouped form.
        assertEquals("Pulsa 50.000", text(activity, R.id.title));
        assertEquals("Rp " + number(51000), text(activity, R.id.price));
        assertEquals("0", text(activity, R.id.ppob_like));
        activity.findViewById(R.id.like_fab).performClick();
        // Here the wait is on the like count text, which goes from 0 to 1.
        idleUntil(() -> "1".equals(text(activity, R.id.ppob_like)));
    }

    @Test
    public void linkOpensItsPageAndWidgetFillsTheUsersPlaceholders() throws Exception {
        ItemViewActivity link = open("i-promo");
        // A link item loads its URL directly into web_view.
        assertEquals("https://www.example.com/promo", shadowOf((WebView) link.findViewById(R.id.web_view)).getLastLoadedUrl());

        signIn("budi");
        // A widget's HTML reaches the WebView through loadDataWithBaseURL after the signed-in
        // user's name and balance are put in its placeholders.
        ItemViewActivity widget = open("i-saldo");
        WebView web = widget.findViewById(R.id.web_view);
        idleUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<p>Halo Budi Santoso, saldo Anda Rp " + number(250000) + "</p>"));
    }

    @Test
    public void signedOutUsersAreSentToSignInAndUnknownItemsShowTheServerMessage() throws Exception {
        // Signed out, tapping like starts LgnAct and stores no like.
        ItemViewActivity product = open("i-kopi");
        product.findViewById(R.id.like_fab).performClick();
        assertEquals(LgnAct.class.getName(), shadowOf(product).getNextStartedActivity().getComponent().getClassName());
        assertNull(Server.store().first("likes", l -> "i-kopi".equals(l.optString("item"))));

        ItemViewActivity widget = open("i-saldo");
        // A widget opened signed out only toasts not_login_error and loads no HTML.
        assertEquals(widget.getString(R.string.not_login_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf((WebView) widget.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL());

        // A view id the store lacks gets the server's message as a toast and leaves getItem()
        // null.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemViewActivity.class)
                .putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, "i-hilang");
        ItemViewActivity missing = Robolectric.buildActivity(ItemViewActivity.class, intent).setup().get();
        idleUntil(() -> "Item tidak ditemukan".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(missing.getItem());
    }

    @Test
    public void aPlaceWithMoreChildrenPagesThroughThem() throws Exception {
        Store store = Server.store();
        for (String title : new String[]{"Teh Tarik", "Pisang Goreng", "Air Mineral"}) {
            // Each extra child is an independent copy of i-roti built through its JSON text, so it
            // keeps whatever ties i-roti to i-kedai; it gets a new uid, its own title and seq 10.
            JSONObject child = new JSONObject(store.find("items", "view_uid", "i-roti").toString())
                    .put("view_uid", store.newUid()).put("title", title).put("seq", 10);
            store.insert("items", child);
        }
        ItemViewActivity activity = open("i-kedai");
        View more = activity.findViewById(R.id.item_view_place_reload_button);
        assertEquals(View.VISIBLE, more.getVisibility());
        // With 3 + 3 = 6 children, the first page shows 4 and the reload button is visible.
        assertEquals(4, ((AbsListView) activity.findViewById(R.id.list)).getAdapter().getCount());

        more.performClick();
        // One tap loads the remaining 2, bringing the count to 6, after which the button hides.
        idleUntil(() -> ((AbsListView) activity.findViewById(R.id.list)).getAdapter().getCount() == 6);
        assertTrue(rowTexts(activity.findViewById(R.id.list)).containsAll(List.of("Pisang Goreng", "Air Mineral")));
        assertEquals(View.INVISIBLE, more.getVisibility());
    }

    @Test
    public void theItemStaysShownWhenTheScreenIsRecreated() {
        ActivityController<ItemViewActivity> controller = Robolectric.buildActivity(ItemViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ItemViewActivity.class)
                        .putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, "i-kemeja")).setup();
        idleUntil(() -> controller.get().getItem() != null);

        // recreate destroys the activity and builds a new one from the same intent; the item must
        // be shown again without a new open.
        controller.recreate();
        ItemViewActivity recreated = controller.get();
        idleUntil(() -> recreated.findViewById(R.id.title) != null);
        assertEquals("Kemeja Batik", text(recreated, R.id.title));
    }

    private static ItemViewActivity open(String viewUid) {
        return open(new Intent(RuntimeEnvironment.getApplication(), ItemViewActivity.class)
                .putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, viewUid));
    }

    /**
     * Both the item and the container fragment's view must exist, since text fields are looked up
     * in that view.
     */
    private static ItemViewActivity open(Intent intent) {
        ItemViewActivity activity = Robolectric.buildActivity(ItemViewActivity.class, intent).setup().get();
        idleUntil(() -> activity.getItem() != null && activity.getSupportFragmentManager().findFragmentById(R.id.container) != null
                && activity.getSupportFragmentManager().findFragmentById(R.id.container).getView() != null);
        return activity;
    }

    /** Taps the place field and answers as the place picker would. */
    private static void pickPlace(ItemViewActivity activity, int field, double lat, double lng, String name) {
        activity.findViewById(field).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The field starts PlacePickerAct for a result; receiveResult then delivers lat, lng and
        // name as that picker's answer.
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(PlacePickerAct.class.getName(), picker.getComponent().getClassName());
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(Utility.TAG_PLACE_LAT, lat)
                .putExtra(Utility.TAG_PLACE_LNG, lng).putExtra(Utility.TAG_PLACE_NAME, name));
    }

    private static JSONObject item(String viewUid) throws Exception {
        return Server.store().find("items", "view_uid", viewUid);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Grouping follows the default locale; in Locale.US, 150000 becomes "150,000".
     */
    private static String number(long value) {
        return NumberFormat.getNumberInstance(Locale.getDefault()).format(value);
    }
}
