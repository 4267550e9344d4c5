/*
 * Drives AppViewActivity under Robolectric against the Server store, rewriting the "gondes" app
 * record's layout and premium flags before each launch and checking which home widget appears: top
 * or bottom tabs, a drawer, a list, a grid, a slider or a flex RecyclerView. Each test goes
 * through openHome, which writes the flags, builds and sets up the activity and waits for the app
 * to load. The test then taps or selects an entry and uses idleUntil to wait for the component
 * page, since pages fill in after the load. Small helpers read back the toolbar title, the tab and
 * row labels, and every text in a view tree.
 */
package com.milalia.gondesselaludihati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.milalia.gondesselaludihati.act.ap.AppViewActivity;
import com.milalia.gondesselaludihati.frg.cmpt.ComponentViewFragment;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import standin.Server;

/** Open the app: the home screen in each layout family that AppLayoutGenerator builds, as the app definition asks. */
public class HomeTest extends StandInTest {

    /**
     * Component names in the order the home shows them; the tests compare tabs, drawer, list and
     * grid against this. Tapped positions index into it, so position 1 is Produk, 3 Artikel, 4
     * Tempat, 5 Layanan and 10 Hubungi.
     */
    private static final List<String> MENU = List.of("Tentang", "Produk", "Jasa", "Artikel", "Tempat", "Layanan",
            "Lainnya", "Lokasi", "Situs", "Saldo", "Hubungi");

    @Test
    public void topTabsShowOneTabPerComponentAndTheFirstPage() throws Exception {
        // Layout 0 with both premium flags at 1 gives the top tab family.
        AppViewActivity activity = openHome(0, 1);

        assertEquals("Gondes Selalu Dihati", title(activity));
        TabLayout tabs = activity.findViewById(R.id.navigation_layout);
        assertEquals(MENU, tabNames(tabs));
        // Tab 1 is Produk; its badge is list_count formatted with 6, so the test expects six
        // entries for that component.
        TextView count = tabs.getTabAt(1).getCustomView().findViewById(R.id.tab_menu_text_num);
        assertEquals(activity.getString(R.string.list_count, 6), count.getText().toString());
        ViewPager pager = activity.findViewById(R.id.navigation_pager);
        // allTexts also walks pager pages that are not on screen, so this only proves the Tentang
        // text is somewhere in the pager.
        assertTrue(allTexts(pager).contains("Gondes menjual kopi dan hasil bumi Priangan."));
        // openHome sets layout_premium_flag to 1, and the loaded value is expected to end up in
        // PrefManager.
        assertTrue(new PrefManager(activity).getLayoutPremiumFlag());
    }

    @Test
    public void bottomTabsSwitchPagesOnTap() throws Exception {
        // Layout 1 gives bottom tabs with the same names as the top tabs.
        AppViewActivity activity = openHome(1, 1);

        TabLayout tabs = activity.findViewById(R.id.navigation_layout);
        assertEquals(MENU, tabNames(tabs));
        tabs.getTabAt(1).select();
        // Page content arrives after the selection, so the wait comes before the pager position
        // and selectedComponent are checked; unlike the drawer, the title keeps the app name.
        idleUntil(() -> allTexts(activity.findViewById(R.id.navigation_pager)).contains("Kemeja Batik"));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.navigation_pager)).getCurrentItem());
        assertEquals(1, activity.getApp().selectedComponent);
        assertEquals("Gondes Selalu Dihati", title(activity));
    }

    @Test
    public void drawerListsComponentsAndOpensTheTappedOne() throws Exception {
        // In layout 2 the drawer header carries the app name, while the toolbar shows the first
        // component's name.
        AppViewActivity activity = openHome(2, 1);

        ListView drawer = activity.findViewById(R.id.drawer_list);
        assertEquals(MENU.size(), drawer.getAdapter().getCount());
        assertEquals("Gondes Selalu Dihati", ((TextView) activity.findViewById(R.id.drawer_header_text)).getText().toString());
        assertEquals("Tentang", title(activity));
        assertTrue(allTexts(activity.findViewById(R.id.content_frame)).contains("Gondes menjual kopi dan hasil bumi Priangan."));

        // Position and id 1 select Produk with no row view; the title changes at once, and the
        // page text comes later, hence the wait.
        drawer.performItemClick(null, 1, 1);
        assertEquals("Produk", title(activity));
        idleUntil(() -> allTexts(activity.findViewById(R.id.content_frame)).contains("Kemeja Batik"));
    }

    @Test
    public void listOpensTheTappedComponentAndBackReturnsHome() throws Exception {
        // Layout 4 reuses the drawer_list id for a plain list on the home screen.
        AppViewActivity activity = openHome(4, 1);

        ListView list = activity.findViewById(R.id.drawer_list);
        assertEquals(MENU, itemNames(list));
        // Position 3 is Artikel; the component page lands in R.id.container as a
        // ComponentViewFragment after the fragment transaction runs.
        list.performItemClick(null, 3, 3);
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ComponentViewFragment);
        assertEquals("Artikel", title(activity));
        assertTrue(allTexts(activity.findViewById(R.id.container)).contains("Cara Menyeduh Kopi"));

        // Back must pop that fragment off the back stack; once the count is 0, the title is the
        // app name again.
        activity.onBackPressed();
        idleUntil(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertEquals("Gondes Selalu Dihati", title(activity));
    }

    @Test
    public void gridOpensTheTappedComponent() throws Exception {
        // Layout 5 is the grid, and it is expected to lay out three columns.
        AppViewActivity activity = openHome(5, 1);

        GridView grid = activity.findViewById(R.id.grid_list);
        assertEquals(3, grid.getNumColumns());
        assertEquals(MENU, itemNames(grid));
        grid.performItemClick(null, 4, 4);
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ComponentViewFragment);
        assertEquals("Tempat", title(activity));
        assertTrue(allTexts(activity.findViewById(R.id.container)).contains("Kedai Kopi Gondes"));
    }

    @Test
    public void slidersOfAPremiumAppOpenTheirComponent() throws Exception {
        // the slider's timer is never cancelled by the app: keep it from turning pages of later tests
        Server.store().find("apps", "view_uid", "gondes").put("slider_interval", 3600);
        // Layouts 6, 7 and 9 all show the slider when premium is 1; each pass opens a fresh
        // activity with the slider_interval already written.
        for (int layout : new int[]{6, 7, 9}) {
            AppViewActivity activity = openHome(layout, 1);
            ViewPager slider = activity.findViewById(R.id.slider_pager);
            // The slider is expected to hold two slides.
            assertEquals(2, slider.getAdapter().getCount());
            // Pager children exist only after a layout pass, so clicking must wait for them.
            idleUntil(() -> slider.getChildCount() > 0);

            // The last child the pager created is expected to open Produk.
            slider.getChildAt(slider.getChildCount() - 1).performClick();
            idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ComponentViewFragment);
            assertEquals("Produk", title(activity));
        }
    }

    @Test
    public void flexOpensTheTappedComponent() throws Exception {
        // Layout 8 with premium 1 gives the flex RecyclerView.
        AppViewActivity activity = openHome(8, 1);

        RecyclerView flex = activity.findViewById(R.id.recycler_list);
        assertEquals(MENU.size(), flex.getAdapter().getItemCount());
        // RecyclerView children exist only after layout; child 0 is Tentang, so child index
        // matches adapter position and child 5 is Layanan.
        idleUntil(() -> flex.getChildCount() > 0);
        assertEquals("Tentang", ((TextView) flex.getChildAt(0).findViewById(R.id.name)).getText().toString());
        flex.getChildAt(5).performClick();
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ComponentViewFragment);
        assertEquals("Layanan", title(activity));
        idleUntil(() -> allTexts(activity.findViewById(R.id.container)).contains("Pulsa 50.000"));
    }

    @Test
    public void layoutRulesFollowThePremiumFlags() throws Exception {
        // Slider layouts need the premium layout setting; without it they are plain list and grid
        AppViewActivity list = openHome(6, 0);
        // openHome(6, 0) sets both flags to 0, so layout 6 falls back to the list and layout 7 to
        // the grid.
        assertNull(list.findViewById(R.id.slider_pager));
        assertTrue(list.findViewById(R.id.drawer_list) instanceof ListView);
        AppViewActivity grid = openHome(7, 0);
        assertNull(grid.findViewById(R.id.slider_pager));
        assertTrue(grid.findViewById(R.id.grid_list) instanceof GridView);

        // Flex layouts need the app's premium flag; without it they are a grid
        for (int layout : new int[]{8, 9}) {
            AppViewActivity flex = openHome(layout, 0);
            assertNull(flex.findViewById(R.id.recycler_list));
            assertTrue(flex.findViewById(R.id.grid_list) instanceof GridView);
        }

        // Any other layout is top tabs
        AppViewActivity other = openHome(3, 1);
        assertEquals(MENU.size(), ((TabLayout) other.findViewById(R.id.navigation_layout)).getTabCount());
    }

    @Test
    public void aComponentMarkedAsButtonRunsItsFirstCallToAction() throws Exception {
        // Hubungi gets attr2 "1" and one call to action of type 2 holding a phone number; the test
        // expects that pair to make it a button rather than a page.
        Server.store().find("components", "view_uid", "c-hubungi").put("attr2", "1")
                .put("cta", new JSONArray().put(new JSONObject().put("type", 2).put("value", "0221234567")));
        // The grid layout is used so that position 10 taps Hubungi.
        AppViewActivity activity = openHome(5, 1);

        ((GridView) activity.findViewById(R.id.grid_list)).performItemClick(null, 10, 10);

        // The tap must start a dial intent with "tel:" plus the action's value and push no
        // fragment, so the back stack stays at 0.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0221234567", dial.getDataString());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void pullToRefreshLoadsWhatTheServerNowHolds() throws Exception {
        AppViewActivity activity = openHome(4, 1);
        // The store is edited after the first load, so the new names can only show after a
        // refresh.
        Server.store().find("apps", "view_uid", "gondes").put("name", "Gondes Baru");
        Server.store().find("components", "view_uid", "c-tentang").put("name", "Tentang Kami");

        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh);
        // the pull gesture ends in the layout's refresh listener
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();

        // The title follows the reloaded app name, so the wait for it also proves the reload
        // finished before row 0 is read.
        idleUntil(() -> "Gondes Baru".equals(title(activity)));
        assertEquals("Tentang Kami", itemNames(activity.findViewById(R.id.drawer_list)).get(0));
    }

    @Test
    public void aSignedInUserSeesTheirNameAndAnUnknownStoreShowsTheServerMessage() throws Exception {
        // The login token is stored before launch, so the app load already runs signed in and
        // returns this user's name and admin status.
        new PrefManager(RuntimeEnvironment.getApplication()).setLogin("tok-admin");
        AppViewActivity home = openHome(0, 1);
        assertEquals("Admin Gondes", home.getApp().user_name);
        assertEquals(1, home.getApp().admin_status);

        // An unknown app view id should leave getApp() null and show the server's message as a
        // toast without finishing the activity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppViewActivity.class)
                .putExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID, "toko-lain");
        AppViewActivity store = Robolectric.buildActivity(AppViewActivity.class, intent).setup().get();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Aplikasi tidak ditemukan", ShadowToast.getTextOfLatestToast());
        assertNull(store.getApp());
        assertFalse(store.isFinishing());
    }

    private AppViewActivity openHome(int layout, int premium) throws Exception {
        // Both premium flags get the same value: the slider depends on layout_premium_flag and the
        // flex layout on premium_flag, as layoutRulesFollowThePremiumFlags checks.
        Server.store().find("apps", "view_uid", "gondes").put("layout", layout)
                .put("premium_flag", premium).put("layout_premium_flag", premium);
        // The activity gets no extras here, and every test relies on it loading the "gondes"
        // record.
        AppViewActivity activity = Robolectric.buildActivity(AppViewActivity.class).setup().get();
        // A non-null app marks the end of the load; views filled later still need their own waits.
        idleUntil(() -> activity.getApp() != null);
        return activity;
    }

    static String title(AppViewActivity activity) {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    /**
     * Reads each tab's custom view, so a tab without one would throw.
     */
    private static List<String> tabNames(TabLayout tabs) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            names.add(((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tab_menu_text)).getText().toString());
        }
        return names;
    }

    /**
     * Builds every row afresh through the adapter instead of reading on-screen children, so rows
     * scrolled out of view count too; each row must contain an R.id.name TextView.
     */
    private static List<String> itemNames(AbsListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    /** Every text under the view, shown or not. */
    static List<String> allTexts(View view) {
        List<String> texts = new ArrayList<>();
        // The two checks are independent, so a view that is both a TextView and a ViewGroup gives
        // its own text first and then its children's, depth first.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(allTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
