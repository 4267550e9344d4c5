/*
 * Drives the admin broadcast screen end to end and checks what it leaves in Server.store().
 * broadcastScreen signs in as the admin, opens the admin screen from the home menu, and builds the
 * broadcast activity from the intent that menu starts. Each test then picks an audience with
 * choose, sends text or an image, and accepts the confirmation dialog. It then waits for the
 * screen to finish before reading the stored messages through broadcasts and reached. The last
 * test revokes admin status mid-flow so the server refuses the send.
 */
package com.milalia.gondesselaludihati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.milalia.gondesselaludihati.act.ap.AppViewActivity;
import com.milalia.gondesselaludihati.act.myapp.MyAppBroadcastActivity;
import com.milalia.gondesselaludihati.frg.admin.AdminInfoFragment;
import com.milalia.gondesselaludihati.hlp.PrefManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;


import standin.Server;

/** An admin broadcasts a message, or an image, to the app's users, drivers or sellers (MyAppBroadcastActivity). */
public class BroadcastTest extends StandInTest {

    /**
     * Spinner positions passed to choose. Position 0 is the default audience, whose info text
     * broadcastScreen checks before any choice.
     */
    private static final int DRIVERS = 1;
    private static final int CUSTOMERS = 2;
    private static final int SELLERS = 3;

    @Test
    public void anAdminBroadcastsAMessageToTheDrivers() throws Exception {
        MyAppBroadcastActivity screen = broadcastScreen();
        choose(screen, DRIVERS);
        assertEquals(screen.getString(R.string.my_app_broadcast_info_driver), text(screen, R.id.my_app_broadcast_info));

        ((EditText) screen.findViewById(R.id.comment)).setText("Besok libur, order kurir ditutup.");
        screen.findViewById(R.id.send_broadcast).performClick();
        assertEquals(screen.getString(R.string.my_app_broadcast_confirmation_message_driver), dialogMessage());
        confirm();
        // The screen finishes only after a successful send, so waiting on it ensures the stored
        // messages exist before they are read.
        idleUntil(screen::isFinishing);

        assertEquals(screen.getString(R.string.my_app_broadcast_success), ShadowToast.getTextOfLatestToast());
        assertTrue(reached().contains("u-joko"));
        // reached lists one recipient per stored broadcast, so this confirms that a drivers
        // broadcast leaves out the customer and seller accounts.
        assertFalse(reached().contains("u-budi") || reached().contains("u-sinar"));
        JSONObject sent = broadcasts().get(0);
        assertEquals("gondes", sent.getString("from_view_uid"));
        assertEquals("Besok libur, order kurir ditutup.", sent.getString("content"));
        // Type 0 marks a text broadcast; the image test expects 1.
        assertEquals(0, sent.getInt("type"));
    }

    @Test
    public void anAdminBroadcastsAnImageToTheSellers() throws Exception {
        MyAppBroadcastActivity screen = broadcastScreen();
        choose(screen, SELLERS);

        screen.findViewById(R.id.btn_photo).performClick();
        // Picking the image brings up the confirmation straight away, with no press of
        // send_broadcast.
        pickImage(screen);
        assertEquals(screen.getString(R.string.my_app_broadcast_confirmation_message_partner), dialogMessage());
        confirm();
        idleUntil(screen::isFinishing);

        // An exact one-element list, so exactly one message was stored and it went to the single
        // seller.
        assertEquals(List.of("u-sinar"), reached());
        JSONObject sent = broadcasts().get(0);
        assertEquals(1, sent.getInt("type"));
        // The upload is recorded in the files collection under folder "messageimage", owned by the
        // admin. The message content is a URL ending in that file's stored name.
        JSONObject image = Server.store().first("files", f -> "messageimage".equals(f.optString("folder")));
        assertEquals("u-admin", image.getString("user"));
        assertTrue(sent.getString("content").endsWith("/api/messageimage/" + image.getString("name")));
    }

    @Test
    public void anEmptyTextSendsNothingAndTheCustomersAreTheOthers() throws Exception {
        MyAppBroadcastActivity screen = broadcastScreen();
        // At the default audience with empty text, pressing send must not open a confirmation
        // dialog.
        screen.findViewById(R.id.send_broadcast).performClick();
        assertNull(ShadowDialog.getLatestDialog());

        choose(screen, CUSTOMERS);
        ((EditText) screen.findViewById(R.id.comment)).setText("Diskon akhir pekan!");
        screen.findViewById(R.id.send_broadcast).performClick();
        assertEquals(screen.getString(R.string.my_app_broadcast_confirmation_message_customer), dialogMessage());
        confirm();
        idleUntil(screen::isFinishing);
        assertTrue(reached().containsAll(List.of("u-budi", "u-rina")));
        // The customers audience leaves out the driver, the seller and the sending admin.
        assertFalse(reached().contains("u-joko") || reached().contains("u-sinar") || reached().contains("u-admin"));
    }

    @Test
    public void theServerRefusesAUserWhoIsNoLongerAnAdmin() throws Exception {
        MyAppBroadcastActivity screen = broadcastScreen();
        // Admin status is revoked only after the screen is open, so the refusal can come only from
        // the server on send.
        Server.store().find("users", "view_uid", "u-admin").put("admin_status", 0);
        ((EditText) screen.findViewById(R.id.comment)).setText("Halo semua");
        screen.findViewById(R.id.send_broadcast).performClick();
        confirm();
        idleUntil(() -> "Anda bukan admin aplikasi ini".equals(ShadowToast.getTextOfLatestToast()));

        // On refusal the screen stays open and send is enabled again, so the admin can retry.
        assertFalse(screen.isFinishing());
        assertTrue(screen.findViewById(R.id.send_broadcast).isEnabled());
        assertTrue(broadcasts().isEmpty());
    }

    /** The admin's home, its admin screen, and the broadcast screen opened from that screen's menu. */
    private static MyAppBroadcastActivity broadcastScreen() {
        // A stored login and bearer token let the home activity start already signed in as the
        // admin.
        PrefManager prefManager = new PrefManager(RuntimeEnvironment.getApplication());
        prefManager.setLogin("tok-admin");
        prefManager.setBearerToken("bearer-admin");
        AppViewActivity home = Robolectric.buildActivity(AppViewActivity.class).setup().get();
        idleUntil(() -> home.getApp() != null);
        // The options menu is rebuilt once the app has loaded, so the admin menu item can exist
        // before it is clicked.
        home.invalidateOptionsMenu();
        // The condition is already true, so this call only lets pending work run before the click.
        idleUntil(() -> true);
        shadowOf(home).clickMenuItem(R.id.menu_admin_info);
        idleUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AdminInfoFragment);
        // The broadcast item belongs to the admin screen's menu, so the toolbar menu is rebuilt
        // and polled until that item appears.
        home.invalidateOptionsMenu();
        idleUntil(() -> ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_my_app_broadcast) != null);

        shadowOf(home).clickMenuItem(R.id.menu_my_app_broadcast);
        // Robolectric records the started intent rather than launching it, so the test builds the
        // broadcast activity from that intent itself.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(MyAppBroadcastActivity.class.getName(), intent.getComponent().getClassName());
        MyAppBroadcastActivity screen = Robolectric.buildActivity(MyAppBroadcastActivity.class, intent).setup().get();
        assertEquals(screen.getString(R.string.my_app_broadcast_info), text(screen, R.id.my_app_broadcast_info));
        return screen;
    }

    private static void choose(Activity screen, int audience) {
        ((Spinner) screen.findViewById(R.id.my_app_user_spinner)).setSelection(audience);
        idleUntil(() -> true);
    }

    /** The messages the app sent to its users since the store was seeded. */
    private static List<JSONObject> broadcasts() throws Exception {
        // Only app-sent messages count (from_type 1). The regex leaves out uids m-1 to m-4, which
        // the doc comment ties to messages present at seeding.
        return Server.store().all("messages", m -> m.optInt("from_type") == 1 && !m.optString("view_uid").matches("m-[1-4]"));
    }

    private static List<String> reached() throws Exception {
        List<String> users = new ArrayList<>();
        for (JSONObject message : broadcasts()) {
            users.add(message.getString("to_view_uid"));
        }
        return users;
    }

    /**
     * Reads the latest dialog's message view; it fails if no dialog has been shown.
     */
    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Presses the positive button of the latest dialog, which must be an appcompat AlertDialog.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
