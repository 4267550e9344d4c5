package com.milalia.gondesselaludihati;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.milalia.gondesselaludihati.act.act.AccountReferralActivity;
import com.milalia.gondesselaludihati.act.act.AccountReferralListActivity;
import com.milalia.gondesselaludihati.hlp.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The referral code (AccountReferralActivity) and the users who signed up with it (AccountReferralListActivity). */
public class AccountReferralTest extends AccountStandInTest {

    @Test
    public void theCodeIsCopiedAndTheReferredUsersAreListedAndSearched() throws Exception {
        signInToApp("budi");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountReferralActivity.class)
                .putExtra(Utility.EXTRA_SELECTED_USERNAME, "budi");
        AccountReferralActivity referral = Robolectric.buildActivity(AccountReferralActivity.class, intent).setup().get();
        assertEquals("budi", text(referral, R.id.referral_username));

        referral.findViewById(R.id.referral_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) referral.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("budi", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        referral.findViewById(R.id.referral_list).performClick();
        // The list screen is started for a result, and the test builds it from that same intent.
        Intent open = shadowOf(referral).getNextStartedActivityForResult().intent;
        assertEquals(AccountReferralListActivity.class.getName(), open.getComponent().getClassName());
        AccountReferralListActivity list = Robolectric.buildActivity(AccountReferralListActivity.class, open).setup().get();
        RecyclerView users = list.findViewById(R.id.list_content);
        idleUntil(() -> users.getAdapter() != null);

        assertEquals(List.of("Sari Sinar", "Joko Kurir"), rows(users, R.id.name));
        assertEquals(List.of("sinar", "joko"), rows(users, R.id.username));
        // The first referred user's commission is shown through the commission format with 5000.
        assertEquals(list.getString(R.string.account_referral_list_commission, 5000), rows(users, R.id.commission).get(0));

        ((SearchView) list.findViewById(R.id.search_view)).setQuery("jok", false);
        // Setting the query without submitting already narrows the rows, so "jok" leaves only one
        // name.
        assertEquals(List.of("Joko Kurir"), rows(users, R.id.name));
    }

    /** One text of each row, bound by the list's own adapter. */
    @SuppressWarnings("unchecked")
    private static List<String> rows(RecyclerView list, int id) {
        // A fresh holder is created and bound for each position, so the texts come from the
        // adapter's data whatever the list has laid out.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            texts.add(((TextView) row.itemView.findViewById(id)).getText().toString());
        }
        return texts;
    }
}
