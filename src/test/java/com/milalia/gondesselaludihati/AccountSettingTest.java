/*
 * Drives the account settings screen with Robolectric against the Server store. Each test signs a
 * user in and opens the screen with openSettings, then edits the shipping tab or, after
 * passwordTab, the password tab. It taps the toolbar check mark and reads both the screen and the
 * stored user record to see what was saved. openSettings first lets go of the tab fragments that
 * Utility.AccountSettingTabEnum keeps for the whole process, and it records each controller so
 * closeSettings can end every screen after the test.
 */
package com.milalia.gondesselaludihati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.milalia.gondesselaludihati.act.act.AccountSettingAct;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.Server;

/** The settings (AccountSettingAct): shipping details, language and newsletter (AccountSettingShipmentFragment), password (AccountSettingPasswordFragment). */
public class AccountSettingTest extends AccountStandInTest {

    /**
     * Filled by openSettings, one controller per opened screen, so that closeSettings can take
     * each of them through the end of its lifecycle after the test.
     */
    private final List<ActivityController<AccountSettingAct>> opened = new ArrayList<>();

    /** The settings as the profile tab starts them (for a result, no extras), once the shipping details are in. */
    private AccountSettingAct openSettings() {
        // Has to run before the new screen is built, because the enum hands out the same fragment
        // objects to every screen, and a fragment still added to an earlier screen's manager
        // cannot be added to this one.
        releaseTabs();
        // setup() runs create, start, resume and visible, so the tabs' fragments are attached when
        // it returns; no intent is passed, as the profile tab starts the screen without extras.
        ActivityController<AccountSettingAct> controller = Robolectric.buildActivity(AccountSettingAct.class).setup();
        opened.add(controller);
        // The district field is empty until the shipping details come back, so waiting on it makes
        // every test start from the loaded form rather than racing the load.
        idleUntil(() -> text(controller.get(), R.id.address_district).length() > 0);
        return controller.get();
    }

    /**
     * Utility's enum keeps the tabs' fragments for the whole process. A settings screen that another test left open
     * still holds them; they are let go as that screen's end would let them go.
     */
    private static void releaseTabs() {
        // A fragment that is not added is skipped, so on the first test, or after closeSettings
        // has ended the screens, this loop changes nothing.
        for (Utility.AccountSettingTabEnum tab : Utility.AccountSettingTabEnum.values()) {
            Fragment fragment = tab.getFragment();
            if (fragment.isAdded()) {
                // commitNowAllowingStateLoss performs the removal at once, before the caller
                // builds the new screen, and does not throw if the old screen has already saved
                // its state.
                fragment.getParentFragmentManager().beginTransaction().remove(fragment).commitNowAllowingStateLoss();
            }
        }
    }

    /** Leaves the screens as the user would. */
    @After
    public void closeSettings() {
        // Each screen goes pause, stop, destroy, the order the platform follows when the user
        // leaves.
        for (ActivityController<AccountSettingAct> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    private static void fill(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /**
     * Index 1 is the password tab; selecting it through the TabLayout lets the screen react as it
     * would to a tap, and returning the same activity lets the call wrap openSettings.
     */
    private static AccountSettingAct passwordTab(AccountSettingAct settings) {
        ((TabLayout) settings.findViewById(R.id.account_setting_tab)).getTabAt(1).select();
        return settings;
    }

    @Test
    public void theShippingDetailsLanguageAndNewsletterAreSaved() throws Exception {
        PrefManager prefs = signInToApp("budi");
        // The hl_dual flag goes into the app record stored in the preferences before the screen
        // opens; the next test runs without it and finds the language row hidden, while here the
        // language spinner is used.
        prefs.setApp(Server.store().find("apps", "view_uid", "gondes").put("hl_dual", 1));
        AccountSettingAct settings = openSettings();
        assertEquals("Budi Santoso", text(settings, R.id.address_name));
        assertEquals("Jawa Barat", text(settings, R.id.address_province));
        assertEquals("Bandung", text(settings, R.id.address_city));
        assertEquals("Coblong", text(settings, R.id.address_district));
        assertTrue(((CheckBox) settings.findViewById(R.id.subscribe)).isChecked());
        // Position 0 matches the user's current language; choosing position 1 below is what leads
        // to "en" in both the preferences and the stored user.
        assertEquals(0, ((Spinner) settings.findViewById(R.id.spinner_language)).getSelectedItemPosition());

        fill(settings, R.id.address_address, "Jl. Dago 99, Bandung");
        fill(settings, R.id.address_phone_number, "081234500000");
        ((Spinner) settings.findViewById(R.id.spinner_language)).setSelection(1);
        ((CheckBox) settings.findViewById(R.id.subscribe)).setChecked(false);
        // clickCheck hands the activity a menu item with R.id.check through onMenuItemSelected,
        // which stands in for the toolbar tap the fragments' menus provide.
        clickCheck(settings);

        idleUntil(settings::isFinishing);
        // The result code reports whether the language changed: RESULT_OK here, where it went from
        // position 0 to "en", and RESULT_CANCELED in the next test where it stays "in".
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals("en", prefs.getLanguage());
        JSONObject budi = storedUser("u-budi");
        assertEquals("Jl. Dago 99, Bandung", budi.getJSONObject("address").getString("address"));
        assertEquals("081234500000", budi.getJSONObject("address").getString("phone_number"));
        // The district was never edited, so finding it still stored shows the whole address was
        // sent back with the changed fields.
        assertEquals("Coblong", budi.getJSONObject("address").getString("district_name"));
        // The unchecked newsletter box is stored as 0 in the user's subscribe field.
        assertEquals(0, budi.getInt("subscribe"));
        assertEquals("en", budi.getString("language"));
    }

    @Test
    public void theSameLanguageNeedsNoRestartAndAnIncompleteFormIsNotSent() throws Exception {
        signInToApp("budi");
        AccountSettingAct settings = openSettings();
        assertFalse(shown(settings, R.id.language_layout));

        // An empty name stops the save on the device: the name layout shows form_error_empty with
        // the field's label, the screen stays open and the stored full_name keeps its old value.
        fill(settings, R.id.address_name, "");
        clickCheck(settings);
        assertEquals(settings.getString(R.string.form_error_empty, settings.getString(R.string.my_user_address_form_name)),
                ((TextInputLayout) settings.findViewById(R.id.address_name_layout)).getError().toString());
        assertFalse(settings.isFinishing());
        assertEquals("Budi Santoso", storedUser("u-budi").getJSONObject("address").getString("full_name"));

        fill(settings, R.id.address_name, "Budi Santoso Wibowo");
        ((CheckBox) settings.findViewById(R.id.subscribe)).setChecked(false);
        // With the name filled the same tap goes through and the screen finishes.
        clickCheck(settings);
        idleUntil(settings::isFinishing);
        // The language stayed "in", so the screen finishes with RESULT_CANCELED although the name
        // and newsletter were saved.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
        assertEquals("Budi Santoso Wibowo", storedUser("u-budi").getJSONObject("address").getString("full_name"));
        assertEquals("in", storedUser("u-budi").getString("language"));
    }

    @Test
    public void thePasswordIsChanged() throws Exception {
        signInToApp("budi");
        AccountSettingAct settings = passwordTab(openSettings());
        assertTrue(shown(settings, R.id.password_old));

        fill(settings, R.id.password_old, "rahasia1");
        fill(settings, R.id.password_new, "rahasia9");
        fill(settings, R.id.password_new_confirm, "rahasia9");
        clickCheck(settings);

        // Saving a password does not close the screen; the test waits for the success toast
        // instead and then finds the new-password field cleared.
        idleUntil(() -> "Password berhasil diubah".equals(toast()));
        assertEquals("", text(settings, R.id.password_new));
        assertEquals("rahasia9", storedUser("u-budi").getString("password"));
        // The address name is untouched, so saving the password did not send the shipping form
        // along with it.
        assertEquals("Budi Santoso", storedUser("u-budi").getJSONObject("address").getString("full_name"));
    }

    @Test
    public void aWrongOldPasswordIsRefusedAndTheFormChecksComeFirst() throws Exception {
        signInToApp("budi");
        AccountSettingAct settings = passwordTab(openSettings());

        // Each round fixes one field and spoils another to show the order of checks: the missing
        // old password first, then the mismatched confirmation, and only a complete form gets the
        // server's answer.
        fill(settings, R.id.password_new, "rahasia9");
        fill(settings, R.id.password_new_confirm, "rahasia9");
        clickCheck(settings);
        assertEquals(settings.getString(R.string.account_setting_password_old_empty),
                ((EditText) settings.findViewById(R.id.password_old)).getError().toString());

        fill(settings, R.id.password_old, "rahasia1");
        fill(settings, R.id.password_new_confirm, "rahasia8");
        clickCheck(settings);
        assertEquals(settings.getString(R.string.account_setting_password_not_match),
                ((EditText) settings.findViewById(R.id.password_new_confirm)).getError().toString());
        // No toast yet, so both field errors were set on the device; the server's messages in
        // these tests arrive only as toasts.
        assertNull(toast());

        fill(settings, R.id.password_old, "salah123");
        fill(settings, R.id.password_new_confirm, "rahasia9");
        clickCheck(settings);
        idleUntil(() -> "Password lama salah".equals(toast()));
        // After the refusal the stored password is still the original one.
        assertEquals("rahasia1", storedUser("u-budi").getString("password"));
    }

    @Test
    public void aUserWithoutAPasswordSetsOneWithoutTheOldOne() throws Exception {
        signInToApp("budi");
        // The stored user gets a JSON null password before the screen opens, so the tab loads with
        // no old-password field and accepts only the new password and its confirmation.
        storedUser("u-budi").put("password", JSONObject.NULL);
        AccountSettingAct settings = passwordTab(openSettings());
        idleUntil(() -> !shown(settings, R.id.password_old));

        fill(settings, R.id.password_new, "baru1234");
        fill(settings, R.id.password_new_confirm, "baru1234");
        clickCheck(settings);

        idleUntil(() -> "Password berhasil diubah".equals(toast()));
        assertEquals("baru1234", storedUser("u-budi").getString("password"));
        // Once the user has a password, the old-password field is shown again.
        assertTrue(shown(settings, R.id.password_old));
    }
}
