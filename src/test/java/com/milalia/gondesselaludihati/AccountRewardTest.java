package com.milalia.gondesselaludihati;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.milalia.gondesselaludihati.act.act.AccountExchangeRewardActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.Server;

/** Exchanging reward points (AccountExchangeRewardActivity with AccountExchangeRewardFragment). */
public class AccountRewardTest extends AccountStandInTest {

    /** The rewards screen as the profile tab's points row starts it (no extras), once points and rewards are in. */
    private static AccountExchangeRewardActivity openRewards() {
        AccountExchangeRewardActivity rewards = Robolectric.buildActivity(AccountExchangeRewardActivity.class).setup().get();
        RecyclerView list = rewards.findViewById(R.id.list_reward);
        // Points and rewards load separately, so the wait needs both.
        idleUntil(() -> text(rewards, R.id.balance_point).length() > 0 && list.getAdapter() != null);
        return rewards;
    }

    /** A reward's row, bound by the list's own adapter. */
    @SuppressWarnings("unchecked")
    private static View row(AccountExchangeRewardActivity rewards, int position) {
        RecyclerView list = rewards.findViewById(R.id.list_reward);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // The holder is created and bound by hand, giving the reward's row without relying on the
        // list's layout.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(row, position);
        return row.itemView;
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void exchangingPointsTakesThemFromTheUserAndPaysTheReward() throws Exception {
        signInToApp("budi");
        AccountExchangeRewardActivity rewards = openRewards();
        assertEquals("40", text(rewards, R.id.balance_point));
        assertEquals(2, ((RecyclerView) rewards.findViewById(R.id.list_reward)).getAdapter().getItemCount());
        View reward = row(rewards, 0);
        // The first reward costs 20 of the user's 40 points and pays 10,000.
        assertEquals(rewards.getString(R.string.account_exchange_reward_points, "20"), rowText(reward, R.id.points));
        assertEquals(rewards.getString(R.string.account_exchange_reward_reward, "10,000"), rowText(reward, R.id.reward));

        reward.findViewById(R.id.button_exchange).performClick();

        // The wait covers both the toast and the point display, which drops from 40 to 20.
        idleUntil(() -> "20 poin ditukar".equals(toast()) && text(rewards, R.id.balance_point).equals("20"));
        JSONObject budi = storedUser("u-budi");
        assertEquals(20, budi.getInt("customer_points"));
        // The reward is added to the balance, 250,000 plus 10,000, and a balance entry noting the
        // 20 points records the 10,000.
        assertEquals(260000, budi.getLong("balance"));
        assertEquals(10000, Server.store().first("balances",
                b -> "u-budi".equals(b.optString("user")) && "Tukar 20 poin".equals(b.optString("note"))).getLong("amount"));
    }

    @Test
    public void aRewardAboveThePointsIsRefused() throws Exception {
        signInToApp("budi");
        AccountExchangeRewardActivity rewards = openRewards();

        // The second reward is above the user's 40 points, so points and balance keep their
        // earlier values.
        row(rewards, 1).findViewById(R.id.button_exchange).performClick();

        idleUntil(() -> "Poin Anda tidak cukup".equals(toast()));
        assertEquals("40", text(rewards, R.id.balance_point));
        assertEquals(40, storedUser("u-budi").getInt("customer_points"));
        assertEquals(250000, storedUser("u-budi").getLong("balance"));
    }
}
