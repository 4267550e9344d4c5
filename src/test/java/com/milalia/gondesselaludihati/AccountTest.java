/*
 * Checks the account hub AcAct and its profile tab against the Server store. Signed out, the hub
 * shows a sign-in prompt whose button starts the login screen for a result, and a RESULT_OK fed
 * back brings up the profile. Signed in, it fills the profile from the user and app records. Each
 * test builds the screen with setup() and polls until the username text matches, because the
 * profile arrives after creation. App-record changes are made before building so the screen reads
 * them, and the tabs helper reads each tab's title from its custom view.
 */
package com.milalia.gondesselaludihati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.milalia.gondesselaludihati.act.act.AcAct;
import com.milalia.gondesselaludihati.act.act.AccountBalanceAct;
import com.milalia.gondesselaludihati.act.act.AccountReferralActivity;
import com.milalia.gondesselaludihati.act.aut.LgnAct;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.Server;

/** The account hub (AcAct with AccountFragment and its tabs, the profile tab AccountProfileFragment). */
public class AccountTest extends AccountStandInTest {

    @Test
    public void signedOutItAsksToSignInAndShowsTheAccountOnceSignedIn() throws Exception {
        // No one is signed in, so the screen starts with need_login_layout shown and main_layout
        // hidden.
        AcAct account = Robolectric.buildActivity(AcAct.class).setup().get();
        assertTrue(shown(account, R.id.need_login_layout));
        assertFalse(shown(account, R.id.main_layout));

        account.findViewById(R.id.need_login_button).performClick();
        Intent login = shadowOf(account).getNextStartedActivityForResult().intent;
        assertEquals(LgnAct.class.getName(), login.getComponent().getClassName());

        // The sign-in happens after the login intent was captured and before its result is fed
        // back, so when receiveResult plays the login's return the hub finds a signed-in user and
        // loads the profile.
        signInToApp("budi");
        shadowOf(account).receiveResult(login, Activity.RESULT_OK, new Intent());
        idleUntil(() -> text(account, R.id.account_username).equals("budi"));
        assertTrue(shown(account, R.id.main_layout));
        assertFalse(shown(account, R.id.need_login_layout));
    }

    @Test
    public void signedInItShowsTheProfileAndTheTabs() throws Exception {
        signInToApp("budi");
        AcAct account = Robolectric.buildActivity(AcAct.class).setup().get();
        idleUntil(() -> text(account, R.id.account_username).equals("budi"));

        // Three tabs in the order profile, shopping, discussion, compared through their string
        // resources.
        assertEquals(List.of(account.getString(R.string.menu_tab_account_profile),
                account.getString(R.string.menu_tab_account_shopping),
                account.getString(R.string.menu_tab_account_discussion)), tabs(account));
        assertEquals("Budi Santoso", text(account, R.id.account_name));
        assertEquals("budi@example.com", text(account, R.id.text_email_value));
        // Amounts are shown with "Rp " and comma grouping, so a balance of 250000 reads Rp
        // 250,000.
        assertEquals("Rp 250,000", text(account, R.id.text_balance_value));
        assertEquals("40", text(account, R.id.customer_points));
        assertTrue(shown(account, R.id.layout_referral));
        assertFalse(shown(account, R.id.driver_layout));
        // The driver confirm row is not shown right after setup, so it is polled for; a customer
        // sees it and not the partner one.
        idleUntil(() -> shown(account, R.id.confirm_driver_layout));
        assertFalse(shown(account, R.id.confirm_partner_layout));

        // startedActivity pops the next started intent from the queue, so the balance check has to
        // come before the referral click adds its own.
        account.findViewById(R.id.layout_balance).performClick();
        assertEquals(AccountBalanceAct.class.getName(), startedActivity(account));
        account.findViewById(R.id.layout_referral).performClick();
        Intent referral = shadowOf(account).getNextStartedActivity();
        assertEquals(AccountReferralActivity.class.getName(), referral.getComponent().getClassName());
        // The referral screen receives the signed-in username as an extra.
        assertEquals("budi", referral.getStringExtra(Utility.EXTRA_SELECTED_USERNAME));
    }

    @Test
    public void aDriverSeesRatingFinishedOrdersAndPointsWhereACustomerSeesNone() throws Exception {
        signInToApp("joko");
        AcAct account = Robolectric.buildActivity(AcAct.class).setup().get();
        idleUntil(() -> text(account, R.id.account_username).equals("joko"));

        // For a driver the driver block is shown; its rating goes through a string resource, and
        // the finished-order count here is 21 before any order is finished.
        assertTrue(shown(account, R.id.driver_layout));
        assertEquals(account.getString(R.string.account_profile_driver_rating_number, "4.8"),
                text(account, R.id.account_driver_rating_number));
        assertEquals("21", text(account, R.id.account_driver_order_finish));
        assertEquals("15", text(account, R.id.driver_points));
        assertEquals("Rp 0", text(account, R.id.text_balance_value));
        // For a driver the cancel row shows and the confirm row does not, the reverse of the
        // customer case.
        idleUntil(() -> shown(account, R.id.cancel_driver_layout));
        assertFalse(shown(account, R.id.confirm_driver_layout));
    }

    @Test
    public void theAppsSettingsHideTabsAndRowsAndOfflineItOffersToRetry() throws Exception {
        PrefManager prefs = signInToApp("budi");
        // The two hide_ flags and layout_platinum_flag are put on the app record before setApp
        // stores it in the preferences; the points and referral flags are put on the Server's
        // record after that.
        prefs.setApp(Server.store().find("apps", "view_uid", "gondes")
                .put("hide_account_shopping", 1).put("hide_account_discussion", 1).put("layout_platinum_flag", 0));
        Server.store().find("apps", "view_uid", "gondes").put("customer_points_flag", 0).put("referral_flag", 0);
        AcAct account = Robolectric.buildActivity(AcAct.class).setup().get();
        idleUntil(() -> text(account, R.id.account_username).equals("budi"));
        // With shopping and discussion hidden only the profile tab is left, and the tab strip
        // itself is not shown.
        assertEquals(1, tabs(account).size());
        assertFalse(shown(account, R.id.account_tab));
        assertFalse(shown(account, R.id.customer_points_layout));
        assertFalse(shown(account, R.id.layout_referral));

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be put back; a null active network makes the
        // platform report no connection.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // A screen built while offline shows the no-connection layout instead of the main one.
        AcAct offline = Robolectric.buildActivity(AcAct.class).setup().get();
        assertTrue(shown(offline, R.id.no_connection_layout));
        assertFalse(shown(offline, R.id.main_layout));

        // The network is restored before the retry tap, so the same screen can load the profile
        // and drop the offline layout.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        offline.findViewById(R.id.no_connection_button).performClick();
        idleUntil(() -> text(offline, R.id.account_username).equals("budi"));
        assertFalse(shown(offline, R.id.no_connection_layout));
    }

    /**
     * Reads each title from tab_menu_text inside the tab's custom view, since the hub's tabs carry
     * custom views rather than plain text.
     */
    private static List<String> tabs(Activity account) {
        TabLayout tabs = account.findViewById(R.id.account_tab);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tab_menu_text)).getText().toString());
        }
        return titles;
    }
}
