/*
 * Drives the home screen in its list layout, opens one component at a time by its uid, and checks
 * the view each component kind renders: text, paged item lists, grid and detail list styles, map,
 * web page and balance page. openComponent is the shared entry, and CtaTest uses it too. It sets
 * the stored app's layout to 4, builds AppViewActivity, waits for the app to load, clicks the
 * drawer row of the matching component and waits for a ComponentViewFragment. Some tests change
 * the stored app record (premium_flag) and then open the component again, so the order of steps
 * inside a test matters.
 */
package com.milalia.gondesselaludihati;

import static com.milalia.gondesselaludihati.HomeTest.allTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.milalia.gondesselaludihati.act.ap.AppViewActivity;
import com.milalia.gondesselaludihati.act.item.ItemViewActivity;
import com.milalia.gondesselaludihati.adpt.app.AppListGridAdapter;
import com.milalia.gondesselaludihati.adpt.app.AppListGridInfoAdapter;
import com.milalia.gondesselaludihati.adpt.app.AppListGridSpaceAdapter;
import com.milalia.gondesselaludihati.adpt.app.AppListListDetailAdapter;
import com.milalia.gondesselaludihati.frg.cmpt.ComponentViewFragment;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import standin.Server;

/** Each component kind that ComponentViewGenerator builds, opened from the home's list. */
public class ComponentTest extends StandInTest {

    @Test
    public void textComponentShowsItsTitleAndText() throws Exception {
        // The text kind fills component_view with the title and content taken from the c-tentang
        // record in the stub data.
        View view = openComponent("c-tentang").findViewById(R.id.component_view);

        assertEquals("Tentang", ((TextView) view.findViewById(R.id.component_title)).getText().toString());
        assertEquals("Gondes menjual kopi dan hasil bumi Priangan.",
                ((TextView) view.findViewById(R.id.component_content)).getText().toString());
    }

    @Test
    public void itemListPagesThroughViewListAndATapOpensTheItem() throws Exception {
        AppViewActivity activity = openComponent("c-produk");
        ListView list = activity.findViewById(R.id.list);
        View more = activity.findViewById(R.id.reload_button);
        // The first page shows 4 rows and the reload button stays visible because more rows remain
        // on the server.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, more.getVisibility());

        more.performClick();
        // The next page arrives asynchronously, so the test idles until the adapter reaches all 6
        // rows; the list is looked up inside the lambda on each check.
        idleUntil(() -> ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount() == 6);
        // INVISIBLE rather than GONE is what the screen sets once nothing is left to load.
        assertEquals(View.INVISIBLE, more.getVisibility());
        ListView all = activity.findViewById(R.id.list);
        // The price is formatted with the default locale, as the adapter does, so the check holds
        // in any locale: 85000 gives "Rp 85,000" with comma grouping and "Rp 85.000" with dot
        // grouping.
        assertTrue(rowTexts(all).containsAll(List.of("Keripik Singkong",
                String.format(Locale.getDefault(), "Rp %s", NumberFormat.getNumberInstance().format(85000)))));

        // A tap on a row's title, not on the row itself, starts ItemViewActivity for result; row 1
        // holds i-kopi.
        all.getAdapter().getView(1, null, all).findViewById(R.id.title).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ItemViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("i-kopi", opened.getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID));
    }

    @Test
    public void eachListStyleUsesItsAdapter() throws Exception {
        GridView grid = openComponent("c-jasa").findViewById(R.id.list_grid);
        // The plain grid style uses AppListGridAdapter laid out in 2 columns.
        assertTrue(grid.getAdapter() instanceof AppListGridAdapter);
        assertEquals(2, grid.getNumColumns());

        AppViewActivity info = openComponent("c-blog");
        GridView infoGrid = info.findViewById(R.id.list_grid_info);
        assertTrue(infoGrid.getAdapter() instanceof AppListGridInfoAdapter);
        assertTrue(rowTexts(infoGrid).contains("Cara Menyeduh Kopi"));

        AppViewActivity space = openComponent("c-tempat");
        GridView spaceGrid = space.findViewById(R.id.list_grid_space);
        assertTrue(spaceGrid.getAdapter() instanceof AppListGridSpaceAdapter);
        assertTrue(rowTexts(spaceGrid).contains("Kedai Kopi Gondes"));

        AppViewActivity detail = openComponent("c-layanan");
        ListView detailList = detail.findViewById(R.id.list);
        assertTrue(detailList.getAdapter() instanceof AppListListDetailAdapter);
        assertTrue(rowTexts(detailList).containsAll(List.of("Antar Barang", "Pulsa 50.000")));
    }

    @Test
    public void aCallToActionItemActsOnlyInAPremiumApp() throws Exception {
        AbsListView premium = openComponent("c-lainnya").findViewById(R.id.list);
        // In a premium app, row 2 is a call-to-action item, and tapping it dials the number
        // directly instead of opening the item.
        premium.getAdapter().getView(2, null, premium).performClick();
        Intent dial = shadowOf((AppViewActivity) premium.getContext()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0221234567", dial.getDataString());

        // Setting premium_flag to 0 on the stored record before reopening makes the same row
        // behave like an ordinary item, so it starts ItemViewActivity for result with its uid.
        Server.store().find("apps", "view_uid", "gondes").put("premium_flag", 0);
        AbsListView plain = openComponent("c-lainnya").findViewById(R.id.list);
        plain.getAdapter().getView(2, null, plain).performClick();
        Intent item = shadowOf((AppViewActivity) plain.getContext()).getNextStartedActivityForResult().intent;
        assertEquals("i-telepon", item.getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID));
    }

    @Test
    public void mapComponentOpensItsMapView() throws Exception {
        AppViewActivity activity = openComponent("c-lokasi");
        assertTrue(activity.findViewById(R.id.map_view) instanceof MapView);
        // The toolbar title becomes the component's name once it opens.
        assertEquals("Lokasi", HomeTest.title(activity));
    }

    @Test
    public void linkComponentLoadsItsPage() throws Exception {
        WebView web = openComponent("c-web").findViewById(R.id.web_view);
        assertEquals("https://www.example.com/", shadowOf(web).getLastLoadedUrl());
        // The web component loads its page with this fixed user agent string.
        assertEquals("customapp", web.getSettings().getUserAgentString());
    }

    @Test
    public void balanceComponentFillsTheSignedInUsersPlaceholders() throws Exception {
        // The sign-in must happen before the component opens, because the balance page fills its
        // placeholders from the signed-in user's profile.
        new PrefManager(RuntimeEnvironment.getApplication()).setLogin("tok-budi");
        WebView web = openComponent("c-saldo").findViewById(R.id.web_view);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // The whole HTML is passed as the failure message, so a mismatch shows the filled page.
        assertTrue(html, html.contains("Halo Budi Santoso (budi), saldo Anda Rp "
                + NumberFormat.getNumberInstance(Locale.getDefault()).format(250000)));
    }

    @Test
    public void balanceAndCallToActionComponentsNeedAPremiumApp() throws Exception {
        // This test signs no one in, so the name and username placeholders both get the
        // user_anonymous string and the balance shows Rp 0.
        WebView anonymous = openComponent("c-saldo").findViewById(R.id.web_view);
        String html = shadowOf(anonymous).getLastLoadDataWithBaseURL().data;
        String nobody = RuntimeEnvironment.getApplication().getString(R.string.user_anonymous);
        assertTrue(html, html.contains("Halo " + nobody + " (" + nobody + "), saldo Anda Rp 0"));

        Server.store().find("apps", "view_uid", "gondes").put("premium_flag", 0);
        // Without premium, the balance component falls back to plain text, and its placeholders
        // stay unfilled in braces.
        View balance = openComponent("c-saldo").findViewById(R.id.component_view);
        assertEquals("<p>Halo {nama} ({username}), saldo Anda {saldo}</p>",
                ((TextView) balance.findViewById(R.id.component_content)).getText().toString());
        View cta = openComponent("c-hubungi").findViewById(R.id.component_view);
        assertEquals("Pilih cara menghubungi kami.", ((TextView) cta.findViewById(R.id.component_content)).getText().toString());
        // The non-premium call-to-action component shows only its text, with no frame_list for
        // buttons.
        assertEquals(null, cta.findViewById(R.id.frame_list));
    }

    @Test
    public void callToActionComponentListsItsButtons() throws Exception {
        AppViewActivity activity = openComponent("c-hubungi");
        ListView list = activity.findViewById(R.id.list);
        // All 12 buttons of c-hubungi are listed, one row each, in the order the texts below are
        // checked.
        assertEquals(12, list.getAdapter().getCount());
        assertTrue(rowTexts(list).containsAll(List.of("WhatsApp", "Telepon", "E-mail", "Situs", "Kemeja Batik", "Cari kopi",
                "Akun saya", "Keranjang", "Jadi kurir", "Jadi penjual", "Di dekat saya", "Pendaftaran anggota")));

        // Row 1 is the phone button; the click goes to cta_button_layout, the view that handles
        // it, not to the row itself.
        list.getAdapter().getView(1, null, list).findViewById(R.id.cta_button_layout).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0221234567", dial.getDataString());
    }

    /** The texts of every row the list's adapter gives. */
    static List<String> rowTexts(AbsListView list) {
        // Each row is inflated afresh through getView with no recycled view, so rows off screen
        // are counted too.
        List<String> texts = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.addAll(allTexts(list.getAdapter().getView(i, null, list)));
        }
        return texts;
    }

    /** Opens the app in its list layout and taps the component, as the user would. */
    static AppViewActivity openComponent(String componentUid) throws Exception {
        // The layout must be written before the activity is built, because setup loads the app and
        // picks its layout at that point.
        Server.store().find("apps", "view_uid", "gondes").put("layout", 4);
        AppViewActivity activity = Robolectric.buildActivity(AppViewActivity.class).setup().get();
        // The app record is fetched asynchronously, so getApp() stays null until the server
        // answers.
        idleUntil(() -> activity.getApp() != null);
        int position = 0;
        // The index found here is used as the drawer row, so this relies on the drawer listing
        // components in the same order as app.components.
        while (!componentUid.equals(activity.getApp().components.get(position).view_uid)) {
            position++;
        }
        ((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(null, position, position);
        // Opening a component replaces the container fragment asynchronously, so the test waits
        // for ComponentViewFragment before it inspects views.
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ComponentViewFragment);
        return activity;
    }
}
