package com.milalia.gondesselaludihati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.milalia.gondesselaludihati.act.act.AcAct;
import com.milalia.gondesselaludihati.act.item.DiscussionCommentActivity;
import com.milalia.gondesselaludihati.act.item.ItemViewActivity;
import com.milalia.gondesselaludihati.hlp.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** My discussions (the account's discussion tab, AccountDiscussionFragment) and opening one. */
public class AccountDiscussionTest extends AccountStandInTest {

    /** The account with its discussion tab chosen, once the stand-in's list is in. */
    private static AcAct openDiscussions() {
        AcAct account = Robolectric.buildActivity(AcAct.class).setup().get();
        ((TabLayout) account.findViewById(R.id.account_tab)).getTabAt(2).select();
        // Either outcome ends the wait, so the same helper serves a user with threads and one
        // without.
        idleUntil(() -> account.findViewById(R.id.discussion_list) != null
                && (shown(account, R.id.no_discussion) || ((ListView) account.findViewById(R.id.discussion_list)).getAdapter() != null));
        return account;
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theThreadsITookPartInAreListedAndOneOpens() throws Exception {
        signInToApp("budi");
        AcAct account = openDiscussions();
        ListView list = account.findViewById(R.id.discussion_list);

        // The first row is the user's own question; the second shows another user's name on a
        // different item.
        assertEquals(2, list.getAdapter().getCount());
        View mine = list.getAdapter().getView(0, null, list);
        assertEquals(List.of("Kopi Arabika 250 g", "Budi Santoso", "Kopinya sudah digiling atau masih biji?"),
                List.of(rowText(mine, R.id.item_title), rowText(mine, R.id.name), rowText(mine, R.id.comment)));
        View replied = list.getAdapter().getView(1, null, list);
        assertEquals(List.of("Teh Melati", "Sari Sinar"), List.of(rowText(replied, R.id.item_title), rowText(replied, R.id.name)));

        // The item area inside a row opens the item, while a click on the row itself opens the
        // thread, and both start for a result.
        mine.findViewById(R.id.item_layout).performClick();
        Intent item = shadowOf(account).getNextStartedActivityForResult().intent;
        assertEquals(ItemViewActivity.class.getName(), item.getComponent().getClassName());
        assertEquals("i-kopi", item.getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID));

        mine.performClick();
        Intent thread = shadowOf(account).getNextStartedActivityForResult().intent;
        assertEquals(DiscussionCommentActivity.class.getName(), thread.getComponent().getClassName());
        assertEquals("d-1", thread.getStringExtra(Utility.EXTRA_SELECTED_DISCSUSSION_VIEW_ID));
        // The thread intent is built into a live screen to check that its reply list loads one
        // answer.
        DiscussionCommentActivity comments = Robolectric.buildActivity(DiscussionCommentActivity.class, thread).setup().get();
        ListView replies = comments.findViewById(R.id.discussion_child_list);
        idleUntil(() -> replies.getAdapter() != null);
        assertEquals(1, replies.getAdapter().getCount());
        assertEquals("Masih biji, bisa digilingkan.", rowText(replies.getAdapter().getView(0, null, replies), R.id.comment));
    }

    @Test
    public void someoneWhoTookPartInNoneSeesTheEmptyNote() throws Exception {
        signInToApp("joko");
        AcAct account = openDiscussions();
        assertTrue(shown(account, R.id.no_discussion));
    }
}
