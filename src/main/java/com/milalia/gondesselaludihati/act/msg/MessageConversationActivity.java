/*
 * Hosts MessageConversationFragment in a centred-toolbar layout variant chosen from the
 * PrefManager getLayoutColorIcon() flag. While the activity is started, a broadcast receiver
 * listens for Utility.BROADCAST_FILTER_MESSAGE and tells the fragment in the container to refresh
 * its messages. The receiver is registered in onStart and removed in onStop, so updates are only
 * handled while the screen is visible.
 */
package com.milalia.gondesselaludihati.act.msg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.CustomActivity;
import com.milalia.gondesselaludihati.frg.msg.MessageConversationFragment;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;

public class MessageConversationActivity extends CustomActivity {
    /**
     * Non-null only between onStart and onStop.
     */
    private BroadcastReceiver mBroadcastReceiver;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // app icon in action bar clicked; go back
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the act_def_ctr variants rather than act_def; each must still provide toolbar,
        // toolbar_title and container.
        setContentView((new PrefManager(this)).getLayoutColorIcon() ? R.layout.act_def_ctr_black : R.layout.act_def_ctr);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(null);
            Utility.changeBackgroundColor(this, toolbar);
            Utility.changeTextColorFont(this, (TextView) toolbar.findViewById(R.id.toolbar_title));
        }

        // Added only on first creation, since the fragment manager restores the fragment after
        // re-creation.
        if(savedInstanceState == null) {
            MessageConversationFragment fragment = new MessageConversationFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A new receiver is created on each start, because onStop unregisters the old one and
        // drops the reference.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The cast assumes the container holds a MessageConversationFragment; the null
                // check covers a broadcast that arrives before the fragment is attached.
                MessageConversationFragment fragment = (MessageConversationFragment) getSupportFragmentManager().findFragmentById(R.id.container);
                if (fragment != null) {
                    fragment.refreshMessage();
                }
            }
        };
        registerReceiver(mBroadcastReceiver, new IntentFilter(Utility.BROADCAST_FILTER_MESSAGE));
    }

    @Override
    protected void onStop() {
        // The null check and reset keep a second onStop from unregistering the same receiver
        // twice, which would throw an IllegalArgumentException.
        if(mBroadcastReceiver != null){
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }

        super.onStop();
    }
}
