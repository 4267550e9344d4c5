/*
 * Shows one sell order in detail. It picks one of two layouts from a stored preference, styles the
 * toolbar with a back arrow, and adds an OrderSellDetailFragment to the container the first time
 * the activity is created. While the activity is started, a broadcast receiver listens on the
 * order-sell filter and calls viewOrder on whatever fragment is in the container, so a broadcast
 * sent elsewhere refreshes the open screen.
 */
package com.milalia.gondesselaludihati.act.ordersell;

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
import com.milalia.gondesselaludihati.frg.ordersell.OrderSellDetailFragment;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;

public class OrderSellDetailActivity extends LocationAct {
    private BroadcastReceiver mBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefManager prefManager = new PrefManager(this);
        // The preference picks the black layout variant when true; the code below looks up the
        // toolbar, toolbar_title and container ids in whichever layout is chosen.
        setContentView(prefManager.getLayoutColorIcon() ? R.layout.act_def_black : R.layout.act_def);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            /*
             * Toolbar has back arrow
             */
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Clears the activity title so the action bar does not show it beside the custom
            // toolbar_title text.
            setTitle(null);
            Utility.changeBackgroundColor(this, toolbar);
            TextView title = toolbar.findViewById(R.id.toolbar_title);
            Utility.changeTextColorFont(this, title);
        }

        if (savedInstanceState == null) {
            // Create the fragment only when the activity is created for the first time.
            // ie. not after orientation changes
            final OrderSellDetailFragment fragment = new OrderSellDetailFragment();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.container, fragment);
            ft.commit();
        }

        // The receiver is built once here but is only registered between onStart and onStop. It
        // looks the fragment up when a broadcast arrives rather than keeping the instance made
        // above, because that local is not created after recreation and the fragment manager
        // restores its own fragment instead.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                OrderSellDetailFragment fragment = (OrderSellDetailFragment) getSupportFragmentManager().findFragmentById(R.id.container);
                // The container can be empty, for example before the queued transaction above has
                // run.
                if (fragment != null) {
                    fragment.viewOrder();
                }
            }

        };
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered on each start and removed on each stop, so broadcasts only reach a started
        // activity and registrations do not pile up.
        registerReceiver(mBroadcastReceiver, new IntentFilter(Utility.BROADCAST_FILTER_ORDER_SELL));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The toolbar back arrow behaves like the system back button.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
        super.onStop();
    }

}
