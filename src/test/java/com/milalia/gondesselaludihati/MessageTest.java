/*
 * Drives the messaging screens through Robolectric against Server.store(), whose JSON tables
 * (messages, users, apps, components, files) are edited before an action and read afterwards to
 * check what the app wrote. Each test signs in, builds AppViewActivity or
 * MessageConversationActivity, waits with idleUntil until the asynchronous answers show in the
 * views, then reads rows straight from the list adapters. Opening a conversation is done in two
 * steps: a click records the started intent on the activity's shadow, and the test builds
 * MessageConversationActivity from that same intent. The extras under test are therefore exactly
 * the ones the inbox or home screen put there.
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
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.milalia.gondesselaludihati.act.ap.AppViewActivity;
import com.milalia.gondesselaludihati.act.msg.MessageConversationActivity;
import com.milalia.gondesselaludihati.frg.admin.AdminInfoFragment;
import com.milalia.gondesselaludihati.frg.main.MessageHeaderFragment;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;


import standin.Server;

/**
 * The inboxes (the user's from the home menu, the admin's as a tab of the admin screen) and conversations:
 * with the app (its call to action, REST user API), as the app's admin (REST admin API), between two users (legacy API).
 */
public class MessageTest extends StandInTest {

    /** A zone other than the backend's UTC+7 whatever the machine's, so that a time read in the wrong zone shows. */
    @BeforeClass
    public static void pinZone() {
        // Set once for the whole class, before any activity is built. clock() formats with this
        // same default, so the sent message's time in chatWithTheAppsAdminFromItsCallToAction
        // matches it only if the app shows times in the device's default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @Test
    public void theUsersInboxOpensFromTheHomeMenuAndOpensAConversation() throws Exception {
        signIn("budi");
        AppViewActivity home = home();
        // The message entry must be visible once a user is signed in; the signed-out test expects
        // the item not to exist at all.
        assertTrue(((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_message).isVisible());
        shadowOf(home).clickMenuItem(R.id.menu_message);
        ListView inbox = inbox(home);

        // Rows keep the adapter's order: the user-to-user conversation first, then the
        // conversation with the app.
        assertEquals(List.of("Sari Sinar", "Gondes Selalu Dihati"), column(inbox, R.id.title_text));
        assertEquals(List.of("Pesanan kopi Anda sudah kami kirim.", "Apakah kopi arabika masih ada?"), column(inbox, R.id.content_text));
        // Sari's row carries an unread count of one.
        assertEquals("1", row(inbox, 0).<TextView>findViewById(R.id.num_messages).getText().toString());
        // The second row, the conversation with the app, shows the admin badge.
        assertEquals(View.VISIBLE, row(inbox, 1).findViewById(R.id.admin_text).getVisibility());

        // row() builds a detached view from the adapter, so this click reaches only a listener the
        // adapter sets on the row itself, not the ListView's item-click listener.
        row(inbox, 1).performClick();
        // The inbox must start the conversation for a result; with a plain start this returns null
        // and the test fails with a NullPointerException.
        Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MessageConversationActivity.class.getName(), open.getComponent().getClassName());
        // Type 1 addresses the app side, with the app's view uid "gondes" as the partner.
        assertEquals(1, open.getIntExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_TYPE, -1));
        assertEquals("gondes", open.getStringExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID));
        ListView chat = conversation(Robolectric.buildActivity(MessageConversationActivity.class, open).setup().get());
        assertEquals(List.of("Selamat datang di Gondes! Ada yang bisa kami bantu?", "Apakah kopi arabika masih ada?"),
                column(chat, R.id.message_content));
    }

    @Test
    public void theAdminInboxIsATabOfTheAdminScreenAndTheAdminAnswersAsTheApp() throws Exception {
        signIn("admin");
        AppViewActivity home = home();
        shadowOf(home).clickMenuItem(R.id.menu_admin_info);
        // The admin menu swaps the container's fragment; the pager inside it only exists after
        // that swap.
        idleUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AdminInfoFragment);
        ViewPager tabs = home.findViewById(R.id.admin_info_pager);
        // inbox(View) searches the pager's children, so the wait continues until the pager has
        // created at least one page.
        idleUntil(() -> tabs.getChildCount() > 0);
        ListView inbox = inbox(tabs);
        assertEquals(List.of("Joko Kurir", "Budi Santoso"), column(inbox, R.id.title_text));

        row(inbox, 1).performClick();
        Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
        // Flag 1 tells the conversation screen the admin is answering on behalf of the app.
        assertEquals(1, open.getIntExtra(Utility.EXTRA_SELECTED_MESSAGE_ADMIN_FLAG, 0));
        MessageConversationActivity screen = Robolectric.buildActivity(MessageConversationActivity.class, open).setup().get();
        ListView chat = conversation(screen);
        assertEquals("Apakah kopi arabika masih ada?", column(chat, R.id.message_content).get(1));
        // Merely opening the conversation marks the user's message m-2 as read in the store.
        assertEquals(1, Server.store().find("messages", "view_uid", "m-2").getInt("read"));

        send(screen, "Masih, stok 40 bungkus.");
        idleUntil(() -> chat.getAdapter().getCount() == 3);
        JSONObject answer = Server.store().first("messages", m -> "Masih, stok 40 bungkus.".equals(m.optString("content")));
        // The answer goes out from the app's uid, not from the admin's own user uid, to the user
        // who wrote.
        assertEquals("gondes", answer.getString("from_view_uid"));
        assertEquals("u-budi", answer.getString("to_view_uid"));
    }

    @Test
    public void aLongPressRemovesAConversationFromTheInbox() throws Exception {
        signIn("budi");
        AppViewActivity home = home();
        shadowOf(home).clickMenuItem(R.id.menu_message);
        ListView inbox = inbox(home);
        // The long press needs a laid-out child of the ListView, not an adapter-made row, so the
        // wait continues until both rows are attached.
        idleUntil(() -> inbox.getChildCount() == 2);
        View sari = inbox.getChildAt(0);

        // The long press opens a list dialog; its first item is chosen and then confirmed with the
        // positive button.
        sari.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row held in sari is cleared in place, which shows the removal reached the list.
        idleUntil(() -> ((TextView) sari.findViewById(R.id.content_text)).getText().length() == 0);

        // Removal from the inbox keeps the message and records the remover as "0:u-budi" in
        // removed_by; deleting one's own message in a conversation removes the row instead.
        JSONArray removedBy = Server.store().find("messages", "view_uid", "m-3").getJSONArray("removed_by");
        assertEquals("0:u-budi", removedBy.getString(0));
        // A fresh home screen loads the inbox from the server again, so the removed conversation
        // must be filtered out there, not just hidden locally.
        AppViewActivity reopened = home();
        shadowOf(reopened).clickMenuItem(R.id.menu_message);
        ListView again = inbox(reopened);
        assertEquals(List.of("Gondes Selalu Dihati"), column(again, R.id.title_text));
    }

    @Test
    public void chatWithTheAppsAdminFromItsCallToAction() throws Exception {
        signIn("budi");
        // Both records are edited before home() is built, so the screen loads the component with
        // its call to action and the app with layout 5.
        Server.store().find("components", "view_uid", "c-hubungi").put("attr2", "1")
                .put("cta", new JSONArray().put(new JSONObject().put("type", 10).put("value", "")));
        Server.store().find("apps", "view_uid", "gondes").put("layout", 5);
        AppViewActivity home = home();
        ((GridView) home.findViewById(R.id.grid_list)).performItemClick(null, 10, 10);

        // Unlike the inbox, the call to action starts the conversation without asking for a
        // result.
        Intent open = shadowOf(home).getNextStartedActivity();
        // From type 2 is the signed-in user, as in chatIntent.
        assertEquals(2, open.getIntExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_TYPE, -1));
        MessageConversationActivity screen = Robolectric.buildActivity(MessageConversationActivity.class, open).setup().get();
        ListView chat = conversation(screen);
        // The seeded conversation with the app holds two messages before anything is sent.
        assertEquals(2, chat.getAdapter().getCount());

        // The clock is read both before and after sending, so a minute that turns over during the
        // send still matches one of the two.
        String before = clock();
        send(screen, "Kapan toko buka?");
        idleUntil(() -> chat.getAdapter().getCount() == 3);
        assertEquals("Kapan toko buka?", column(chat, R.id.message_content).get(2));
        String shown = column(chat, R.id.message_date).get(2);
        assertTrue(shown, shown.equals(before) || shown.equals(clock()));
        // A successful send empties the text field.
        assertEquals("", ((EditText) screen.findViewById(R.id.message_text)).getText().toString());
        JSONObject sent = Server.store().first("messages", m -> "Kapan toko buka?".equals(m.optString("content")));
        assertEquals("u-budi", sent.getString("from_view_uid"));
        assertEquals("gondes", sent.getString("to_view_uid"));
    }

    @Test
    public void sendAnImageAndAFileToTheApp() throws Exception {
        signIn("budi");
        // Opens the conversation with the app directly, without the inbox.
        MessageConversationActivity screen = chatWith(1, "gondes");
        ListView chat = conversation(screen);

        screen.findViewById(R.id.message_attach_image).performClick();
        pickImage(screen);
        idleUntil(() -> chat.getAdapter().getCount() == 3);
        assertEquals(View.VISIBLE, row(chat, 2).findViewById(R.id.message_image).getVisibility());
        // The image is the newest row of the messages table, stored with type 1 and a file name
        // ending in .jpg as its content.
        JSONObject image = last("messages");
        assertEquals(1, image.getInt("type"));
        assertTrue(image.getString("content").endsWith(".jpg"));

        screen.findViewById(R.id.message_attach_file).performClick();
        // The file button starts a content chooser for a result; the test answers it with a file
        // it writes to the cache directory.
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        File pdf = new File(screen.getCacheDir(), "nota.pdf");
        // ISO-8859-1 writes one byte per character, so the 13-character text makes a 13-byte file
        // whose length is compared with the stored size.
        Files.write(pdf.toPath(), "%PDF-1.4 nota".getBytes(StandardCharsets.ISO_8859_1));
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        idleUntil(() -> chat.getAdapter().getCount() == 4);

        // A file message shows the file's name as its text and is stored with type 2.
        assertEquals("nota.pdf", column(chat, R.id.message_content).get(3));
        assertEquals(2, last("messages").getInt("type"));
        // Besides the message, the upload adds a row to the files table with the file's name and
        // byte size.
        JSONObject file = last("files");
        assertEquals("nota.pdf", file.getString("name"));
        assertEquals(pdf.length(), file.getLong("size"));
    }

    @Test
    public void aLongPressRemovesOnesOwnMessageOnly() throws Exception {
        signIn("budi");
        MessageConversationActivity screen = chatWith(1, "gondes");
        ListView chat = conversation(screen);

        // A long press on the app's message is not consumed, so no dialog opens and the next
        // lookup finds the one for the user's own message.
        assertFalse(row(chat, 0).findViewById(R.id.message_bubble).performLongClick()); // the app's message
        row(chat, 1).findViewById(R.id.message_bubble).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The list drops from two messages to one once the server confirms the deletion.
        idleUntil(() -> chat.getAdapter().getCount() == 1);

        // The message row itself is gone from the store, unlike removal from the inbox.
        assertNull(Server.store().find("messages", "view_uid", "m-2"));
        assertEquals(List.of("Selamat datang di Gondes! Ada yang bisa kami bantu?"), column(chat, R.id.message_content));
    }

    @Test
    public void twoUsersTalkThroughTheLegacyApi() throws Exception {
        signIn("budi");
        // Type 0 addresses another user, here the user with view uid "u-sinar".
        MessageConversationActivity screen = chatWith(0, "u-sinar");
        ListView chat = conversation(screen);
        assertEquals(List.of("Pesanan kopi Anda sudah kami kirim."), column(chat, R.id.message_content));
        // As with the app's conversation, opening it marks the incoming message m-3 as read.
        assertEquals(1, Server.store().find("messages", "view_uid", "m-3").getInt("read"));

        send(screen, "Terima kasih!");
        idleUntil(() -> chat.getAdapter().getCount() == 2);
        screen.findViewById(R.id.message_attach_image).performClick();
        pickImage(screen);
        idleUntil(() -> chat.getAdapter().getCount() == 3);

        JSONObject image = last("messages");
        // The legacy API stores the image addressed to the other user, with the same type 1 as
        // images sent to the app.
        assertEquals("u-sinar", image.getString("to_view_uid"));
        assertEquals(1, image.getInt("type"));
        assertEquals("Terima kasih!", column(chat, R.id.message_content).get(1));
    }

    @Test
    public void signedOutUsersNonAdminsAndForgottenSessionsAreTurnedAwayAndEmptyTextIsNotSent() throws Exception {
        // Nobody is signed in here; the call to action is set up as in
        // chatWithTheAppsAdminFromItsCallToAction to show that it is refused.
        Server.store().find("components", "view_uid", "c-hubungi").put("attr2", "1")
                .put("cta", new JSONArray().put(new JSONObject().put("type", 10).put("value", "")));
        Server.store().find("apps", "view_uid", "gondes").put("layout", 5);
        AppViewActivity home = home();
        // Signed out, the toolbar has no message item at all, rather than a hidden one.
        assertNull(((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_message));
        ((GridView) home.findViewById(R.id.grid_list)).performItemClick(null, 10, 10);
        assertEquals(home.getString(R.string.need_login_view), ShadowToast.getTextOfLatestToast());
        // The refusal starts no activity.
        assertNull(shadowOf(home).getNextStartedActivity());

        signIn("admin");
        // The change is made after signIn, so the session still belongs to the admin but the store
        // no longer names them the app's admin.
        Server.store().find("users", "view_uid", "u-admin").put("admin_status", 0); // no longer the app's admin
        MessageConversationActivity screen = Robolectric.buildActivity(MessageConversationActivity.class, chatIntent(0, "u-budi")
                .putExtra(Utility.EXTRA_SELECTED_MESSAGE_ADMIN_FLAG, 1)).setup().get();
        idleUntil(() -> "Anda bukan admin aplikasi ini".equals(ShadowToast.getTextOfLatestToast()));

        // The row count is taken before sending text that is only spaces.
        int before = Server.store().table("messages").length();
        send(screen, "   ");
        // Blank text is rejected before any request: nothing is stored and the send button stays
        // enabled.
        assertTrue(screen.findViewById(R.id.message_send).isEnabled());
        assertEquals(before, Server.store().table("messages").length());

        // The token is replaced with one the server does not know, so the next request made as the
        // user fails.
        new PrefManager(RuntimeEnvironment.getApplication()).setBearerToken("bearer-lama"); // a session the server forgot
        AppViewActivity expired = home();
        shadowOf(expired).clickMenuItem(R.id.menu_message);
        idleUntil(() -> "Silakan masuk terlebih dahulu".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theUnreadTabShowsConversationsWithUnreadMessagesUntilTheyAreRead() throws Exception {
        signIn("budi");
        AppViewActivity home = home();
        shadowOf(home).clickMenuItem(R.id.menu_message);
        ListView inbox = inbox(home);
        // The default tab lists both conversations.
        assertEquals(2, inbox.getAdapter().getCount());

        ((RadioButton) ((RadioGroup) home.findViewById(R.id.toggle)).getChildAt(1)).setChecked(true);
        // The adapter is checked for null because it may be replaced while the unread list loads.
        idleUntil(() -> inbox.getAdapter() != null && inbox.getAdapter().getCount() == 1);
        assertEquals(List.of("Sari Sinar"), column(inbox, R.id.title_text));

        row(inbox, 0).performClick();
        Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
        // Building the conversation marks Sari's message read on the server.
        conversation(Robolectric.buildActivity(MessageConversationActivity.class, open).setup().get());
        // Even a cancelled result makes the inbox load again; with nothing unread it shows the
        // empty-state text.
        shadowOf(home).receiveResult(open, Activity.RESULT_CANCELED, null);
        TextView none = home.findViewById(R.id.no_message);
        idleUntil(() -> none.getVisibility() == View.VISIBLE);
        assertEquals(home.getString(R.string.message_header_no_message_unread), none.getText().toString());
    }


    /**
     * Builds the home screen and waits until its app has loaded.
     */
    private static AppViewActivity home() {
        AppViewActivity home = Robolectric.buildActivity(AppViewActivity.class).setup().get();
        idleUntil(() -> home.getApp() != null);
        // The options menu is rebuilt after the app loads, so items that depend on the app and the
        // session appear.
        home.invalidateOptionsMenu();
        // Idles once more so the rebuilt menu is in place before the caller clicks its items.
        idleUntil(() -> true);
        return home;
    }

    /** The conversation screen as an item view opens it: the signed-in user writing to the given side. */
    private static Intent chatIntent(int toType, String toViewUid) {
        // From type 2 is the signed-in user; the other side comes from the arguments.
        return new Intent(RuntimeEnvironment.getApplication(), MessageConversationActivity.class)
                .putExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 2)
                .putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_TYPE, toType)
                .putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, toViewUid);
    }

    /**
     * Builds the conversation screen from chatIntent for the given side, skipping the inbox.
     */
    private static MessageConversationActivity chatWith(int toType, String toViewUid) {
        return Robolectric.buildActivity(MessageConversationActivity.class, chatIntent(toType, toViewUid)).setup().get();
    }

    /** The inbox list under the view, once the server's answer is shown. */
    private static ListView inbox(AppViewActivity activity) {
        // The message menu replaces the container's fragment; the search for the list waits until
        // that has happened.
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MessageHeaderFragment);
        return inbox(activity.findViewById(R.id.container));
    }

    /**
     * Finds the inbox list under any parent view and waits until it holds rows.
     */
    private static ListView inbox(View parent) {
        idleUntil(() -> parent.findViewById(R.id.message_list) != null);
        ListView inbox = parent.findViewById(R.id.message_list);
        // The wait continues until at least one row is present, so an inbox with no conversations
        // never passes it.
        idleUntil(() -> inbox.getAdapter() != null && inbox.getAdapter().getCount() > 0);
        return inbox;
    }

    /**
     * Right after setup the adapter must already be set; the wait continues until the first
     * message arrives.
     */
    private static ListView conversation(Activity screen) {
        ListView chat = screen.findViewById(R.id.message_list);
        idleUntil(() -> chat.getAdapter().getCount() > 0);
        return chat;
    }

    /**
     * Types the text and taps send without waiting; callers wait for the list or the store
     * themselves.
     */
    private static void send(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.message_text)).setText(text);
        screen.findViewById(R.id.message_send).performClick();
    }

    /**
     * Asks the adapter for a new view with no recycled view, so the row reflects adapter data
     * whatever the list has laid out.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Collects one text per adapter position, in order, from the view with the given id; a view
     * that is not a TextView fails the cast.
     */
    private static List<String> column(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) row(list, i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** Now as the conversation shows today's times. */
    private static String clock() {
        // Formats with the default locale and the zone pinned in pinZone.
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
    }

    /**
     * Returns the newest row of a table; on an empty table the index is -1 and getJSONObject
     * throws JSONException.
     */
    private static JSONObject last(String table) throws Exception {
        JSONArray rows = Server.store().table(table);
        return rows.getJSONObject(rows.length() - 1);
    }
}
