/*
 * Tests the admin screen opened from the home screen's menu, and the order detail screen in admin
 * mode, against the Server store. adminScreen signs in, builds the home screen through home(),
 * clicks menu_admin_info and waits for AdminInfoFragment in the container. The tests then switch
 * AdminInfoLayout tabs and read the ListViews through list, row and column, which inflate rows
 * from the adapter rather than relying on what is laid out. Order actions pass through a confirm
 * dialog that confirm answers, and each outcome is checked on screen and in the stored order
 * records.
 */
package com.milalia.gondesselaludihati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.milalia.gondesselaludihati.act.ap.AppViewActivity;
import com.milalia.gondesselaludihati.act.ordersell.OrderSellDetailActivity;
import com.milalia.gondesselaludihati.frg.admin.AdminInfoFragment;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.widget.tablayout.AdminInfoLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.Server;

/**
 * The admin screen (AppViewActivity's menu → AdminInfoFragment): its tabs by admin status, the app's sales with an
 * order handled through the ordersell/admin_* calls, and the supervisor's balance report with its further transactions.
 */
public class AdminInfoTest extends StandInTest {

    @Test
    public void anAdminOpensTheAppsSalesAndAcceptsAnOrder() throws Exception {
        // An admin with the default status gets two tabs, messages and orders; the supervisor test
        // gets a third.
        AppViewActivity home = adminScreen("admin");
        AdminInfoLayout tabs = home.findViewById(R.id.admin_info_tab);
        assertEquals(List.of(home.getString(R.string.admin_info_tab_message), home.getString(R.string.admin_info_tab_order)),
                tabTitles(tabs));

        tabs.getTabAt(1).select();
        ListView sales = list(home, R.id.order_list);
        List<String> numbers = column(sales, R.id.title_text);
        // Only the relative position of the two orders is compared, so other orders in the list
        // may sit between them.
        assertTrue(numbers.indexOf("GDS/2405/0013") < numbers.indexOf("GDS/2404/0007")); // newest first, of all sellers
        // Rows whose partner name is not visible are skipped; the loop stops at the first row that
        // shows one.
        int position = 0;
        while (row(sales, position).findViewById(R.id.partner_name).getVisibility() != View.VISIBLE) {
            position++;
        }
        View sold = row(sales, position); // the newest order of a seller: o-jual-baru
        assertEquals("GDS/2405/0011", text(sold, R.id.title_text));
        assertEquals(String.format(home.getString(R.string.account_sales_partner), "Toko Sinar"), text(sold, R.id.partner_name));
        // The expected status text comes from Utility.getOrderStatus for status 0, so the check
        // follows the app's own mapping instead of a literal.
        assertEquals(Utility.getOrderStatus(0, home), text(sold, R.id.status));

        sold.findViewById(R.id.detail_text).performClick();
        // Robolectric only records the start, so the test builds the detail activity itself from
        // that intent, with the admin flag set to 1.
        ShadowActivity.IntentForResult opened = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(OrderSellDetailActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(1, opened.intent.getIntExtra(Utility.EXTRA_SELECTED_ORDER_ADMIN_FLAG, 0));
        OrderSellDetailActivity detail = Robolectric.buildActivity(OrderSellDetailActivity.class, opened.intent).setup().get();
        // The accept button appears only once the order has loaded.
        idleUntil(() -> detail.findViewById(R.id.button_accept).isShown());
        assertEquals(String.format(home.getString(R.string.account_sales_partner), "Toko Sinar"), text(detail.findViewById(R.id.container), R.id.partner_name));

        // Each action raises a confirm dialog: accepting moves the stored status from 0 to 1 and
        // shows confirm-payment, and confirming payment moves it to 2 and hides that button.
        detail.findViewById(R.id.button_accept).performClick();
        confirm();
        idleUntil(() -> detail.findViewById(R.id.button_confirm_payment).isShown());
        assertEquals("Pesanan diterima", ShadowToast.getTextOfLatestToast());
        assertEquals(1, order("o-jual-baru").getInt("status"));
        detail.findViewById(R.id.button_confirm_payment).performClick();
        confirm();
        // Waits on both the stored status and the button, so the check passes only once the screen
        // has caught up with the save.
        idleUntil(() -> order("o-jual-baru").optInt("status") == 2 && !detail.findViewById(R.id.button_confirm_payment).isShown());

        // A copy is needed because the lambda below can capture only effectively final variables,
        // and position was changed in the loop.
        int soldAt = position;
        // The detail's own result code is handed back to the home screen, which then reloads the
        // list.
        shadowOf(home).receiveResult(opened.intent, shadowOf(detail).getResultCode(), null);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // The null-adapter check keeps the poll from failing while the list is rebuilt after the
        // result; the row at soldAt then shows status 2.
        idleUntil(() -> sales.getAdapter() != null && Utility.getOrderStatus(2, home).equals(text(row(sales, soldAt), R.id.status)));
    }

    @Test
    public void aSupervisorSeesTheBalanceReportAndLoadsMoreTransactions() throws Exception {
        // admin_status 2 is set on the stored user before sign-in, and with it the admin screen
        // gets the third, balance tab.
        Server.store().find("users", "view_uid", "u-admin").put("admin_status", 2);
        AppViewActivity home = adminScreen("admin");
        AdminInfoLayout tabs = home.findViewById(R.id.admin_info_tab);
        assertEquals(3, tabs.getTabCount());
        assertEquals(home.getString(R.string.admin_info_tab_balance), tabTitles(tabs).get(2));

        tabs.getTabAt(2).select();
        ListView transactions = list(home, R.id.detail_list);
        assertEquals("Gondes Selalu Dihati", text(home, R.id.header));
        // In this data total equals admin plus users: 125,000 + 750,000 = 875,000.
        assertEquals("Rp 875,000", text(home, R.id.total_value));
        assertEquals("Rp 125,000", text(home, R.id.admin_value));
        assertEquals("Rp 750,000", text(home, R.id.users_value));
        // The first page holds two transactions; a negative amount keeps its sign, as Rp -50,000
        // on the second row.
        assertEquals(List.of("sinar", "budi"), column(transactions, R.id.username));
        assertEquals(List.of("Penjualan", "Pembayaran pesanan"), column(transactions, R.id.note));
        assertEquals("Rp -50,000", text(row(transactions, 1), R.id.amount));

        View more = home.findViewById(R.id.my_app_balance_report_reload_button);
        assertEquals(View.VISIBLE, more.getVisibility());
        // The reload button fetches the next page; after it brings the third transaction the
        // button is INVISIBLE, so this data has no further page.
        more.performClick();
        idleUntil(() -> transactions.getAdapter().getCount() == 3);
        assertEquals(List.of("sinar", "budi", "budi"), column(transactions, R.id.username));
        assertEquals("Top up saldo", text(row(transactions, 2), R.id.note));
        assertEquals(View.INVISIBLE, more.getVisibility());
    }

    @Test
    public void anAdminFinishesOrDropsTheDriverOfACourierOrder() throws Exception {
        // Only the sign-in is needed here: adminOrder builds the detail screen directly with the
        // admin extras.
        signIn("admin");
        OrderSellDetailActivity carrying = adminOrder("o-antar");
        // Only the start of the driver line is compared, the driver's name and vehicle.
        assertTrue(text(carrying, R.id.driver_info).startsWith("Driver: Joko Kurir, Honda Beat D 1234 AB"));
        assertTrue(carrying.findViewById(R.id.button_driver_cancel).isShown());
        carrying.findViewById(R.id.button_driver_done).performClick();
        confirm();
        idleUntil(() -> !carrying.findViewById(R.id.button_driver_done).isShown());
        // Finishing the driver sets status 4 and driver_done 3 on the order and raises the
        // driver's finished count from 21, as the account hub shows it, to 22.
        assertEquals(4, order("o-antar").getInt("status"));
        assertEquals(3, order("o-antar").getInt("driver_done"));
        assertEquals(22, Server.store().find("users", "view_uid", "u-joko").getInt("driver_order_finish"));

        // adminOrder waits for button_driver_done, so it can open only orders that have a driver.
        OrderSellDetailActivity taken = adminOrder("o-ambil");
        taken.findViewById(R.id.button_driver_cancel).performClick();
        confirm();
        idleUntil(() -> !taken.findViewById(R.id.button_driver_cancel).isShown());
        assertEquals("Kurir dibatalkan", ShadowToast.getTextOfLatestToast());
        // Dropping the courier clears the driver and empties driver_offers, and the detail hides
        // the driver line with GONE.
        assertTrue(order("o-ambil").isNull("driver"));
        assertEquals(0, order("o-ambil").getJSONArray("driver_offers").length());
        assertEquals(View.GONE, taken.findViewById(R.id.driver_info).getVisibility());
    }

    @Test
    public void onlyAnAdminHasTheAdminMenuAndAnAppWithoutSalesSaysSo() throws Exception {
        signIn("budi");
        AppViewActivity customer = home();
        // A customer's home menu has the message item but not the admin one.
        assertTrue(menuHas(customer, R.id.menu_message));
        assertFalse(menuHas(customer, R.id.menu_admin_info));

        // The predicate matches every record, so all orders are removed and the sales tab has
        // nothing to list.
        Server.store().remove("orders", o -> true);
        AppViewActivity home = adminScreen("admin");
        ((AdminInfoLayout) home.findViewById(R.id.admin_info_tab)).getTabAt(1).select();
        // no_order is checked for null first because the tab's view may not exist yet when polling
        // starts.
        idleUntil(() -> home.findViewById(R.id.no_order) != null && home.findViewById(R.id.no_order).isShown());
        assertEquals(View.GONE, home.findViewById(R.id.order_list).getVisibility());
    }


    private static AppViewActivity home() {
        AppViewActivity home = Robolectric.buildActivity(AppViewActivity.class).setup().get();
        // The menu is invalidated only after getApp() is non-null, so it is rebuilt knowing the
        // app, and the last idleUntil gives the main looper a turn before menuHas reads it.
        idleUntil(() -> home.getApp() != null);
        home.invalidateOptionsMenu();
        idleUntil(() -> true);
        return home;
    }

    /** The home screen of the signed-in user, with the admin screen opened from its menu. */
    private static AppViewActivity adminScreen(String user) {
        signIn(user);
        AppViewActivity home = home();
        assertTrue(menuHas(home, R.id.menu_admin_info));
        shadowOf(home).clickMenuItem(R.id.menu_admin_info);
        idleUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AdminInfoFragment);
        return home;
    }

    /** The order's detail as the admin's sales list opens it. */
    private static OrderSellDetailActivity adminOrder(String uniqueId) {
        // Builds the intent the admin's sales list would send: the order's unique_id and the admin
        // flag set to 1.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderSellDetailActivity.class)
                .putExtra(Utility.EXTRA_SELECTED_ORDER_ID, uniqueId).putExtra(Utility.EXTRA_SELECTED_ORDER_ADMIN_FLAG, 1);
        OrderSellDetailActivity detail = Robolectric.buildActivity(OrderSellDetailActivity.class, intent).setup().get();
        idleUntil(() -> detail.findViewById(R.id.button_driver_done).isShown());
        return detail;
    }

    private static boolean menuHas(AppViewActivity home, int id) {
        // Reads the toolbar's own menu, so it sees what home() rebuilt; findItem gives null for an
        // item that is absent.
        return ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(id) != null;
    }

    /**
     * Presses the positive button of the latest dialog, so it must come right after the click that
     * opened that dialog.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static JSONObject order(String uniqueId) {
        // The checked exception is wrapped so the method can be used inside the polling lambdas
        // without a throws clause.
        try {
            return Server.store().find("orders", "unique_id", uniqueId);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> tabTitles(AdminInfoLayout tabs) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(text(tabs.getTabAt(i).getCustomView(), R.id.tab_menu_text));
        }
        return titles;
    }

    private static ListView list(Activity activity, int id) {
        // Waits until the view exists and has an adapter, since the list is filled only after its
        // data arrives.
        idleUntil(() -> activity.findViewById(id) != null && ((ListView) activity.findViewById(id)).getAdapter() != null);
        return activity.findViewById(id);
    }

    private static View row(ListView list, int position) {
        // getView with a null convertView inflates a fresh row for any position, even one not laid
        // out on screen, so rows can be read without scrolling.
        return list.getAdapter().getView(position, null, list);
    }

    private static List<String> column(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(text(row(list, i), id));
        }
        return texts;
    }

    private static String text(View parent, int id) {
        // Unlike the account tests' helper, this one has no null check: a missing view throws at
        // once.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
