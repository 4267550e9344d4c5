/*
 * Hosts an OrderDetailFragment and keeps a reference to it so that outside events can drive it.
 * While the activity is started, it listens for the Utility.BROADCAST_FILTER_ORDER broadcast and
 * calls the fragment's viewOrder for each one. refreshDriver passes a call on to the same fragment
 * for other code. The receiver exists only between onStart and onStop.
 */
package com.milalia.gondesselaludihati.act.ord;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.main.LocationAct;
import com.milalia.gondesselaludihati.frg.order.OrderDetailFragment;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;

public class OrderDetailActivity extends LocationAct{
    /**
     * Non-null only between onStart and onStop; the null check in onStart relies on onStop
     * resetting it.
     */
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Either newly made or recovered from the container after recreation; both the receiver and
     * refreshDriver call into it and assume it is non-null.
     */
    private OrderDetailFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefManager prefManager = new PrefManager(this);
        setContentView(prefManager.getLayoutColorIcon() ? R.layout.act_def_black : R.layout.act_def);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            /*
             * Toolbar has back arrow
             */
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(null);
            Utility.changeBackgroundColor(this, toolbar);
            TextView title = toolbar.findViewById(R.id.toolbar_title);
            Utility.changeTextColorFont(this, title);
        }

        if (savedInstanceState == null) {
            // Create the fragment only when the activity is created for the first time.
            // ie. not after orientation changes
            fragment = new OrderDetailFragment();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.container, fragment);
            ft.commit();
        } else {
            // After recreation the restored fragment is found by its container id and cast, so the
            // container must hold an OrderDetailFragment.
            fragment = (OrderDetailFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Runs on the main thread for each matching broadcast.
                    fragment.viewOrder();
                }

            };
            registerReceiver(mBroadcastReceiver, new IntentFilter(Utility.BROADCAST_FILTER_ORDER));
        }
    }

    public void refreshDriver() {
        fragment.refreshDriver();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        // Unregistering and clearing the field lets the next onStart register a fresh receiver;
        // broadcasts sent while the activity is stopped are not delivered.
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        super.onStop();
    }

}
