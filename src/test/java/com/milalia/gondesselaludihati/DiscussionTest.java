package com.milalia.gondesselaludihati;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.milalia.gondesselaludihati.act.item.DiscussionCommentActivity;
import com.milalia.gondesselaludihati.act.item.ItemDiscussionAddActivity;
import com.milalia.gondesselaludihati.act.item.ItemDiscussionListActivity;
import com.milalia.gondesselaludihati.act.item.ItemDiscussionChildAddActivity;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.Server;

/** Item discussions: an item's threads, starting one, a thread's comments and replying to it. */
public class DiscussionTest extends StandInTest {

    @Test
    public void readTheItemsDiscussionsAndStartOne() throws Exception {
        // Storing the token is enough to act as the buyer; the stored "user" field below shows the
        // server matched it to that user.
        new PrefManager(RuntimeEnvironment.getApplication()).setLogin("tok-budi");
        ItemDiscussionListActivity list = Robolectric.buildActivity(ItemDiscussionListActivity.class, item(ItemDiscussionListActivity.class, "i-kopi")).setup().get();
        ListView threads = list.findViewById(R.id.discussion_list);
        // The adapter is set only once the threads have loaded, so it is the signal to start
        // reading.
        idleUntil(() -> threads.getAdapter() != null);
        assertEquals(List.of("Kopinya sudah digiling atau masih biji?"), comments(threads));

        list.findViewById(R.id.add_discussion_fab).performClick();
        // The add button starts the add screen for a result; the same intent builds the screen and
        // is later passed to receiveResult.
        Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
        ItemDiscussionAddActivity addScreen = Robolectric.buildActivity(ItemDiscussionAddActivity.class, add).setup().get();
        ((EditText) addScreen.findViewById(R.id.comment)).setText("Ada ukuran 500 g?");
        addScreen.findViewById(R.id.send_discussion).performClick();
        idleUntil(addScreen::isFinishing);

        assertEquals(RESULT_OK, shadowOf(addScreen).getResultCode());
        JSONObject stored = Server.store().first("discussions", d -> "Ada ukuran 500 g?".equals(d.optString("comment")));
        assertEquals("i-kopi", stored.getString("item"));
        assertEquals("u-budi", stored.getString("user"));
        // A new thread has no parent, unlike a reply.
        assertTrue(stored.isNull("parent"));
        // Delivering RESULT_OK to the list is what makes it reload, so the count grows from 1 to
        // 2.
        shadowOf(list).receiveResult(add, RESULT_OK, null);
        idleUntil(() -> threads.getAdapter().getCount() == 2);
        // Threads are listed newest first, so the new question comes before the older one.
        assertEquals(List.of("Ada ukuran 500 g?", "Kopinya sudah digiling atau masih biji?"), comments(threads));
    }

    @Test
    public void openAThreadReadItsCommentsAndReply() throws Exception {
        new PrefManager(RuntimeEnvironment.getApplication()).setLogin("tok-budi");
        ItemDiscussionListActivity list = Robolectric.buildActivity(ItemDiscussionListActivity.class, item(ItemDiscussionListActivity.class, "i-kopi")).setup().get();
        ListView threads = list.findViewById(R.id.discussion_list);
        idleUntil(() -> threads.getAdapter() != null);
        // Row 0 is inflated through the adapter and its view_discussion control clicked, which
        // opens that thread.
        threads.getAdapter().getView(0, null, threads).findViewById(R.id.view_discussion).performClick();

        Intent open = shadowOf(list).getNextStartedActivity();
        DiscussionCommentActivity thread = Robolectric.buildActivity(DiscussionCommentActivity.class, open).setup().get();
        ListView replies = thread.findViewById(R.id.discussion_child_list);
        idleUntil(() -> replies.getAdapter() != null);
        assertEquals(List.of("Masih biji, bisa digilingkan."), comments(replies));
        // A reply can carry a name other than a buyer's, here the app's own name.
        assertEquals("Gondes Selalu Dihati", text(replies, 0, R.id.name));

        thread.findViewById(R.id.add_discussion_child_fab).performClick();
        // The reply screen is also started for a result, carrying the thread it answers.
        Intent reply = shadowOf(thread).getNextStartedActivityForResult().intent;
        ItemDiscussionChildAddActivity replyScreen = Robolectric.buildActivity(ItemDiscussionChildAddActivity.class, reply).setup().get();
        ((EditText) replyScreen.findViewById(R.id.comment)).setText("Tolong digiling kasar.");
        replyScreen.findViewById(R.id.send_discussion_child).performClick();
        idleUntil(replyScreen::isFinishing);

        JSONObject stored = Server.store().first("discussions", d -> "Tolong digiling kasar.".equals(d.optString("comment")));
        // The reply is stored with the opened thread, d-1, as parent and with the signed-in user's
        // name.
        assertEquals("d-1", stored.getString("parent"));
        assertEquals("Budi Santoso", stored.getString("name"));
        shadowOf(thread).receiveResult(reply, RESULT_OK, null);
        idleUntil(() -> replies.getAdapter().getCount() == 2);
        // Replies are listed oldest first, so the new reply comes last, the reverse of the thread
        // list.
        assertEquals(List.of("Masih biji, bisa digilingkan.", "Tolong digiling kasar."), comments(replies));
    }

    @Test
    public void emptyListsShowTheirNoticeAndSignedOutUsersCannotWrite() throws Exception {
        // No token is stored here, so the screens run signed out; i-kemeja has no threads.
        ItemDiscussionListActivity list = Robolectric.buildActivity(ItemDiscussionListActivity.class, item(ItemDiscussionListActivity.class, "i-kemeja")).setup().get();
        idleUntil(() -> list.findViewById(R.id.no_discussion_text).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.findViewById(R.id.discussion_list).getVisibility());
        list.findViewById(R.id.add_discussion_fab).performClick();
        // A signed-out tap only shows the not_login_error toast and starts no screen.
        assertEquals(list.getString(R.string.not_login_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());

        // Thread d-5 of i-madu has no replies, so its empty notice shows; its reply button also
        // starts nothing while signed out.
        Intent madu = item(DiscussionCommentActivity.class, "i-madu").putExtra(Utility.EXTRA_SELECTED_DISCSUSSION_VIEW_ID, "d-5");
        DiscussionCommentActivity thread = Robolectric.buildActivity(DiscussionCommentActivity.class, madu).setup().get();
        idleUntil(() -> thread.findViewById(R.id.no_discussion_child_text).getVisibility() == View.VISIBLE);
        thread.findViewById(R.id.add_discussion_child_fab).performClick();
        assertNull(shadowOf(thread).getNextStartedActivity());
    }

    @Test
    public void anEmptyCommentIsNotSentAndARefusedOneShowsTheServersMessage() throws Exception {
        new PrefManager(RuntimeEnvironment.getApplication()).setLogin("tok-lama"); // a session the server no longer knows
        // The row count is taken first so the end of the test can show nothing was added.
        int before = Server.store().table("discussions").length();
        ItemDiscussionAddActivity add = Robolectric.buildActivity(ItemDiscussionAddActivity.class, item(ItemDiscussionAddActivity.class, "i-kopi")).setup().get();
        // With the comment empty, tapping send raises no toast and nothing is sent.
        add.findViewById(R.id.send_discussion).performClick();
        assertNull(ShadowToast.getLatestToast());

        ((EditText) add.findViewById(R.id.comment)).setText("Masih ada?");
        add.findViewById(R.id.send_discussion).performClick();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        // The refusal text is the server's message shown as is, and the screen stays open for
        // another try.
        assertEquals("Silakan masuk terlebih dahulu", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertEquals(before, Server.store().table("discussions").length());
    }

    private static Intent item(Class<? extends Activity> screen, String viewUid) {
        // EXTRA_SELECTED_LIST_VIEW_ID carries the item id for every screen built here; the thread
        // screen gets the thread id in a second extra.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, viewUid);
    }

    private static String text(ListView list, int row, int id) {
        // Passing null as the convert view makes the adapter inflate a fresh row, so a row can be
        // read even if the ListView has not laid it out.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    private static List<String> comments(ListView list) {
        List<String> comments = new ArrayList<>();
        // Counting to the adapter's size, not the ListView's child count, covers every row whether
        // it is on screen or not.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            comments.add(text(list, i, R.id.comment));
        }
        return comments;
    }
}
