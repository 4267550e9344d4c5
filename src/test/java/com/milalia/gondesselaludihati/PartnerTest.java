package com.milalia.gondesselaludihati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.milalia.gondesselaludihati.act.act.AccountSettingAct;
import com.milalia.gondesselaludihati.act.ap.AppViewActivity;
import com.milalia.gondesselaludihati.act.mylist.MyListCreateActivity;
import com.milalia.gondesselaludihati.act.mylist.MyListUpdateActivity;
import com.milalia.gondesselaludihati.act.ordersell.OrderSellDetailActivity;
import com.milalia.gondesselaludihati.act.partner.PartnerInfoActivity;
import com.milalia.gondesselaludihati.frg.cmpt.ComponentViewFragment;
import com.milalia.gondesselaludihati.hlp.Utility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** Registering and cancelling as a seller; the seller's dashboard (PartnerInfoActivity and its tabs). */
public class PartnerTest extends PartnerStandInTest {

    @Test
    public void registersAsASellerFromACallToActionAndWaitsForApproval() throws Exception {
        signInToApp("budi");
        app().put("partner_all_flag", 0);
        // The stored app record is changed before the home screen is built inside the helper, so
        // that screen loads with the flag at 0.
        AppViewActivity home = tapSellerCallToAction();

        assertEquals(home.getString(R.string.account_partner_register_confirmation_title), dialogTitle());
        // confirm presses the dialog's positive button and idles the main looper; the home screen
        // finishing then shows that the request's reply arrived, so the toast and store below are
        // final.
        confirm();
        idleUntil(home::isFinishing);

        assertEquals("Pendaftaran penjual terkirim, menunggu persetujuan admin", toast());
        // Registration changes two records: the user's partner_status and a new partners record
        // keyed by user u-budi, both set to 1.
        assertEquals(1, stored("users", "view_uid", "u-budi").getInt("partner_status"));
        assertEquals(1, stored("partners", "user", "u-budi").getInt("partner_status"));
    }

    @Test
    public void theCallToActionFollowsTheUsersSellerStatus() throws Exception {
        signInToApp("budi");
        app().put("partner_all_flag", 0);
        // With the stored user already at status 1, the same tap only shows the wait toast: the
        // screen stays open and no partners record is created.
        stored("users", "view_uid", "u-budi").put("partner_status", 1);
        AppViewActivity pending = tapSellerCallToAction();
        idleUntil(() -> pending.getString(R.string.account_partner_register_wait).equals(toast()));
        assertFalse(pending.isFinishing());
        assertNull(stored("partners", "user", "u-budi"));

        // The helper runs a second time in the same test, and its guard keeps the CTA from being
        // added twice; a seller's tap starts the dashboard instead.
        signInToApp("sinar");
        AppViewActivity seller = tapSellerCallToAction();
        // peekNextStartedActivity leaves the intent in place, so started() below still reads it.
        idleUntil(() -> shadowOf(seller).peekNextStartedActivity() != null);
        assertEquals(PartnerInfoActivity.class.getName(), started(seller).getComponent().getClassName());
    }

    @Test
    public void cancelsSellingInTheAccountSettings() throws Exception {
        signInToApp("sinar");
        app().put("partner_all_flag", 0);
        AccountSettingAct settings = Robolectric.buildActivity(AccountSettingAct.class).setup().get();
        // The cancel button gets its click listener only after the settings screen has loaded, so
        // waiting for it keeps the click below from landing early.
        idleUntil(() -> shadowOf((android.view.View) settings.findViewById(R.id.button_partner_cancel)).getOnClickListener() != null);
        assertTrue(settings.findViewById(R.id.button_partner_cancel).isShown());

        settings.findViewById(R.id.button_partner_cancel).performClick();
        assertEquals(settings.getString(R.string.account_partner_cancel_confirmation_title), dialogTitle());
        confirm();
        idleUntil(settings::isFinishing);

        assertEquals("Anda tidak lagi terdaftar sebagai penjual", toast());
        // On success the settings screen finishes with RESULT_OK, and both the user and the
        // partner p-sinar drop back to status 0.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(0, stored("users", "view_uid", "u-sinar").getInt("partner_status"));
        assertEquals(0, stored("partners", "view_uid", "p-sinar").getInt("partner_status"));
    }

    @Test
    public void theDashboardShowsTheSellersListingsSalesAndVouchers() throws Exception {
        signInToApp("sinar");
        PartnerInfoActivity dashboard = Robolectric.buildActivity(PartnerInfoActivity.class).setup().get();
        TabLayout tabs = dashboard.findViewById(R.id.partner_info_tab);
        // Three tabs: listings, sales and vouchers, in the order the test selects them below.
        idleUntil(() -> tabs.getTabCount() == 3);

        ListView products = dashboard.findViewById(R.id.product_list);
        idleUntil(() -> products.getChildCount() == 2);
        assertTrue(texts(products).containsAll(List.of("Kopi Arabika 250 g", "Rp 85,000", "Resep Kopi Susu Aren")));
        // The first listing's edit button opens the update screen with both the list id and its
        // component id.
        products.getChildAt(0).findViewById(R.id.edit_button).performClick();
        Intent update = started(dashboard);
        assertEquals(MyListUpdateActivity.class.getName(), update.getComponent().getClassName());
        assertEquals("i-kopi", update.getStringExtra(Utility.EXTRA_SELECTED_LIST_ID));
        assertEquals("c-produk", update.getStringExtra(Utility.EXTRA_SELECTED_COMPONENT_ID));

        dashboard.findViewById(R.id.add_product).performClick();
        // The component picker is a DialogFragment tagged select_component; both it and its dialog
        // must exist before the list can be read.
        idleUntil(() -> menus(dashboard) != null && menus(dashboard).getDialog().isShowing());
        ListView components = menus(dashboard).getDialog().findViewById(R.id.component_list);
        assertEquals(List.of("Produk", "Jasa", "Artikel", "Tempat", "Layanan", "Lainnya"), texts(components));
        // Row 1 is "Jasa", so the create screen receives c-jasa together with its name.
        components.getChildAt(1).performClick();
        Intent create = started(dashboard);
        assertEquals(MyListCreateActivity.class.getName(), create.getComponent().getClassName());
        assertEquals("c-jasa", create.getStringExtra(Utility.EXTRA_SELECTED_COMPONENT_ID));
        assertEquals("Jasa", create.getStringExtra(Utility.EXTRA_SELECTED_COMPONENT_NAME));

        tabs.getTabAt(1).select();
        ListView sales = dashboard.findViewById(R.id.order_list);
        // The wait uses the adapter's count, not the child count, because rowTexts builds every
        // row through the adapter, including rows not laid out on screen.
        idleUntil(() -> sales.getAdapter() != null && sales.getAdapter().getCount() == 3);
        assertEquals(List.of("GDS/2405/0011", "GDS/2405/0009", "GDS/2404/0007"), rowTexts(sales, R.id.title_text));
        assertEquals("Budi Santoso", text(sales.getChildAt(0), R.id.buyer_name));
        // The newest sale, o-jual-baru, has status 0, shown with the same text Utility gives for
        // 0.
        assertEquals(Utility.getOrderStatus(0, dashboard), text(sales.getChildAt(0), R.id.status));
        assertEquals("Rp 500,000", text(dashboard, R.id.total_balance));
        sales.getChildAt(0).findViewById(R.id.detail_text).performClick();
        Intent order = started(dashboard);
        assertEquals(OrderSellDetailActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("o-jual-baru", order.getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID));

        tabs.getTabAt(2).select();
        ListView vouchers = dashboard.findViewById(R.id.discount_list);
        idleUntil(() -> vouchers != null && vouchers.getChildCount() == 1);
        assertEquals(String.format(dashboard.getString(R.string.discount_description), "HEMAT10"),
                text(vouchers.getChildAt(0), R.id.description));
        assertEquals("100x", text(vouchers.getChildAt(0), R.id.partner_info_discount_qty));
    }

    @Test
    public void theDashboardNeedsASellerAndOffersVouchersOnlyInAPremiumApp() throws Exception {
        signInToApp("budi");
        app().put("partner_all_flag", 0);
        Robolectric.buildActivity(PartnerInfoActivity.class).setup();
        idleUntil(() -> "Anda belum terdaftar sebagai penjual".equals(toast()));

        signInToApp("sinar");
        // With layout_premium_flag at 0, the pager and the tab bar have two entries, not three;
        // the vouchers tab is the one dropped.
        app().put("layout_premium_flag", 0);
        PartnerInfoActivity dashboard = Robolectric.buildActivity(PartnerInfoActivity.class).setup().get();
        ViewPager pager = dashboard.findViewById(R.id.partner_info_pager);
        idleUntil(() -> pager.getAdapter() != null);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, ((TabLayout) dashboard.findViewById(R.id.partner_info_tab)).getTabCount());
    }

    /** Opens the app's contact menu, which here also offers "Jadi penjual" (CTA 17), and taps that button. */
    private static AppViewActivity tapSellerCallToAction() throws Exception {
        // The CTA is put first only when the first entry is not already cta-jual, so a second call
        // in one test finds it at index 0 and skips this.
        JSONObject menu = stored("components", "view_uid", "c-hubungi");
        if (!menu.getJSONArray("cta").getJSONObject(0).getString("view_uid").equals("cta-jual")) {
            // The new array starts with cta-jual and then copies the existing CTAs after it, which
            // keeps it at row 0 for the tap at the end.
            JSONArray ctas = new JSONArray().put(new JSONObject().put("view_uid", "cta-jual").put("type", 17)
                    .put("value", JSONObject.NULL).put("label", JSONObject.NULL).put("description", "Jadi penjual"));
            for (int i = 0; i < menu.getJSONArray("cta").length(); i++) {
                ctas.put(menu.getJSONArray("cta").get(i));
            }
            // The array is put on the stored component itself, so the screen built below reads it.
            menu.put("cta", ctas);
        }
        // The layout is changed before the home screen is built, so the built screen gets it.
        app().put("layout", 4);
        AppViewActivity home = Robolectric.buildActivity(AppViewActivity.class).setup().get();
        idleUntil(() -> home.getApp() != null);
        int position = 0;
        // Finds the drawer position of c-hubungi by scanning the loaded app's components in order.
        while (!"c-hubungi".equals(home.getApp().components.get(position).view_uid)) {
            position++;
        }
        ((ListView) home.findViewById(R.id.drawer_list)).performItemClick(null, position, position);
        idleUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ComponentViewFragment);
        ListView ctas = home.findViewById(R.id.list);
        idleUntil(() -> texts(ctas).contains("Jadi penjual"));
        // Row 0 is the prepended "Jadi penjual" CTA.
        ctas.getChildAt(0).findViewById(R.id.cta_button_layout).performClick();
        return home;
    }

    /**
     * Null until the add button has shown the picker.
     */
    private static DialogFragment menus(PartnerInfoActivity dashboard) {
        return (DialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag("select_component");
    }

    /**
     * Each row is built fresh with a null convertView, so the texts come out in adapter order
     * whatever is on screen.
     */
    private static List<String> rowTexts(ListView list, int id) {
        List<String> texts = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(text(list.getAdapter().getView(i, null, list), id));
        }
        return texts;
    }
}
