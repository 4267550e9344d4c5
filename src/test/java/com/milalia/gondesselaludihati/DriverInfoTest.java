package com.milalia.gondesselaludihati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.milalia.gondesselaludihati.act.driver.DriverInfoActivity;
import com.milalia.gondesselaludihati.act.ord.OrderDetailActivity;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.service.LocationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.Server;

/** The driver's dashboard (duty, vehicle, active jobs), the waiting jobs and the history tabs. */
public class DriverInfoTest extends DriverStandInTest {

    @Test
    public void dashboardShowsTheVehicleTheDutyAndTheActiveJobs() throws Exception {
        signInToApp("joko");
        DriverInfoActivity activity = open();

        // With the app's flags on, the three tabs are information, waiting and history in that
        // order.
        assertEquals(List.of(string(R.string.driver_info_tab_information), string(R.string.driver_info_tab_waiting), string(R.string.driver_info_tab_history)),
                tabNames(activity));
        assertEquals("Plat nomor", text(activity, R.id.driver_license_plate_label));
        assertEquals("D 1234 AB", text(activity, R.id.driver_license_plate));
        assertEquals("Motor", text(activity, R.id.driver_model_label));
        assertEquals("Honda Beat", text(activity, R.id.driver_model));
        // The duty status string is formatted with the driver type name "Kurir".
        assertEquals(string(R.string.driver_info_dashboard_on_duty, "Kurir"), text(activity, R.id.driver_duty_status));
        assertTrue(((SwitchCompat) activity.findViewById(R.id.driver_duty)).isChecked());
        CheckBox autoAccept = activity.findViewById(R.id.driver_auto_accept);
        assertTrue(shown(autoAccept));
        assertFalse(autoAccept.isChecked());
        // Opening the dashboard while on duty records a start of LocationService.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocationService.class.getName(), service.getComponent().getClassName());

        ListView jobs = activity.findViewById(R.id.driver_order_list);
        assertEquals(List.of(string(R.string.account_driver_order_active, "GDS/2405/0012"), string(R.string.account_driver_order_active, "GDS/2405/0013")),
                items(jobs));
        // Position 1 is the second active job, GDS/2405/0013, which is expected to open order
        // o-antar.
        jobs.performItemClick(null, 1, 1);
        assertDriverOpens(activity, "o-antar");
    }

    @Test
    public void goOffAndOnDutyAndAcceptJobsAutomatically() throws Exception {
        signInToApp("joko");
        // Location permission is granted before the dashboard opens, ahead of the duty changes
        // below.
        grantLocation();
        DriverInfoActivity activity = open();
        // The service recorded when the dashboard opened is cleared, so the later check sees only
        // the service started by going back on duty.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        SwitchCompat duty = activity.findViewById(R.id.driver_duty);

        // Turning duty off stores driver_order 0 on the user; the toast signals the change has
        // finished.
        duty.performClick();
        idleUntil(() -> "Anda tidak menerima pesanan".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(string(R.string.driver_info_dashboard_off_duty, "Kurir"), text(activity, R.id.driver_duty_status));
        assertFalse(duty.isChecked());
        assertEquals(0, user("u-joko").getInt("driver_order"));

        // Turning duty back on stores driver_order 1 and starts LocationService again.
        duty.performClick();
        idleUntil(() -> "Anda sekarang siap menerima pesanan".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(string(R.string.driver_info_dashboard_on_duty, "Kurir"), text(activity, R.id.driver_duty_status));
        assertEquals(1, user("u-joko").getInt("driver_order"));
        assertEquals(LocationService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        CheckBox autoAccept = activity.findViewById(R.id.driver_auto_accept);
        autoAccept.performClick();
        // The wait needs both the box enabled again and the stored flag set, so the change has
        // finished before isChecked is read.
        idleUntil(() -> autoAccept.isEnabled() && user("u-joko").optInt("driver_auto_accept") == 1);
        assertTrue(autoAccept.isChecked());
    }

    @Test
    public void waitingTabListsTheJobsOfferedToTheDriver() throws Exception {
        signInToApp("joko");
        DriverInfoActivity activity = open();
        ((TabLayout) activity.findViewById(R.id.driver_info_tab)).getTabAt(1).select();
        // Index 1 is the waiting tab when all three tabs are shown.
        ListView waiting = listOfTab(activity, 1);
        idleUntil(() -> waiting.getChildCount() == 1);

        // The row shows the order number and its price with comma thousands separators.
        assertTrue(texts(waiting.getChildAt(0)).containsAll(List.of("GDS/2405/0011", "Rp 20,000")));
        waiting.getChildAt(0).findViewById(R.id.detail_text).performClick();
        assertDriverOpens(activity, "o-jemput");
    }

    @Test
    public void historyTabListsTheDriversJobsNewestFirst() throws Exception {
        signInToApp("joko");
        DriverInfoActivity activity = open();
        ((TabLayout) activity.findViewById(R.id.driver_info_tab)).getTabAt(2).select();
        ListView history = listOfTab(activity, 2);
        idleUntil(() -> history.getChildCount() == 3);

        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            numbers.add(((TextView) history.getChildAt(i).findViewById(R.id.title_text)).getText().toString());
        }
        // Newest first shows here as descending order numbers: 0013, 0012, then 0010.
        assertEquals(List.of("GDS/2405/0013", "GDS/2405/0012", "GDS/2405/0010"), numbers);
        assertTrue(texts(history.getChildAt(2)).contains("Rp 18,000"));
        // A history row starts the order screen directly, not for a result, so
        // getNextStartedActivity is used here.
        history.getChildAt(2).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("o-selesai", detail.getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID));
        assertEquals(1, detail.getIntExtra(Utility.EXTRA_DRIVER_FLAG, 0));
    }

    @Test
    public void tabsAndSwitchesFollowTheAppAndTheDriver() throws Exception {
        // The records are changed in place before sign-in: with both app flags 0 the waiting tab
        // and the auto-accept box disappear, and driver_order 0 puts the driver off duty.
        Server.store().find("apps", "view_uid", "gondes").put("driver_waiting_flag", 0).put("driver_auto_accept_flag", 0);
        user("u-joko").put("driver_order", 0);
        signInToApp("joko");
        DriverInfoActivity activity = open();

        assertEquals(List.of(string(R.string.driver_info_tab_information), string(R.string.driver_info_tab_history)), tabNames(activity));
        assertFalse(shown(activity.findViewById(R.id.driver_auto_accept)));
        assertEquals(string(R.string.driver_info_dashboard_off_duty, "Kurir"), text(activity, R.id.driver_duty_status));
        // Off duty, opening the dashboard starts no location service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /** The dashboard as the account's driver button opens it, once the driver's record is shown. */
    private static DriverInfoActivity open() {
        DriverInfoActivity activity = Robolectric.buildActivity(DriverInfoActivity.class).setup().get();
        idleUntil(() -> activity.findViewById(R.id.driver_duty).isEnabled());
        return activity;
    }

    private static List<String> tabNames(DriverInfoActivity activity) {
        TabLayout tabs = activity.findViewById(R.id.driver_info_tab);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Each tab has a custom view, and the first text found in it is taken as the tab's
            // name.
            names.add(texts(tabs.getTabAt(i).getCustomView()).get(0));
        }
        return names;
    }

    private static ListView listOfTab(DriverInfoActivity activity, int tab) {
        ViewPager pager = activity.findViewById(R.id.driver_info_pager);
        // The fragment is fetched by position from the pager's adapter; the wait needs both the
        // pager on that tab and the fragment's view created, since getView is null until then.
        Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab);
        idleUntil(() -> pager.getCurrentItem() == tab && page.getView() != null);
        return page.getView().findViewById(R.id.order_list);
    }

    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // String.valueOf on each adapter item gives the row text; for the dashboard list these
            // are the formatted active-order strings.
            items.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return items;
    }

    private static void assertDriverOpens(DriverInfoActivity activity, String uniqueId) {
        // Dashboard and waiting rows start the order screen for a result, so the intent is taken
        // from that queue.
        Intent detail = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(uniqueId, detail.getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID));
        assertEquals(1, detail.getIntExtra(Utility.EXTRA_DRIVER_FLAG, 0));
    }
}
