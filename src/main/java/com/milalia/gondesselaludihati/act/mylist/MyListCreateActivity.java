/*
 * Opens a form for a new list entry. It builds an Item from the intent's component extras and
 * optional parent extras, with type 0, and attaches a MyListFormFragment. getItem() exposes that
 * Item, and getState() returns 0 to mark the create case.
 */
package com.milalia.gondesselaludihati.act.mylist;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.frg.mylist.MyListFormFragment;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Item;

public class MyListCreateActivity extends MyListActivity {
    private static final String TAG = MyListCreateActivity.class.getSimpleName();

    private PrefManager prefManager;
    private StringRequest strReq;
    private Item item;
    private MyListFormFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Picks the black or the default layout according to the stored preference.
        setContentView((new PrefManager(this)).getLayoutColorIcon() ? R.layout.act_def_black : R.layout.act_def);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(null);
            Utility.changeBackgroundColor(this, toolbar);
            Utility.changeTextColorFont(this, (TextView) toolbar.findViewById(R.id.toolbar_title));
        }

        // get component & parent list from the intent
        Intent intent = getIntent();
        // A new Item is built on every onCreate, including recreation, so getItem() is never null
        // here.
        item = new Item();
        item.component_view_uid = intent.getStringExtra(Utility.EXTRA_SELECTED_COMPONENT_ID);
        item.component_name = intent.getStringExtra(Utility.EXTRA_SELECTED_COMPONENT_NAME);
        // Parent fields are set only when a parent id extra is present; otherwise they keep the
        // Item's defaults.
        if(intent.getStringExtra(Utility.EXTRA_SELECTED_LIST_PARENT_ID) != null) {
            item.parent_view_uid = intent.getStringExtra(Utility.EXTRA_SELECTED_LIST_PARENT_ID);
            item.parent_name = intent.getStringExtra(Utility.EXTRA_SELECTED_LIST_PARENT_NAME);
        }

        item.type = 0;

        // After recreation the fragment manager restores the existing fragment, so adding another
        // would stack two; in that case the fragment field stays null.
        if (savedInstanceState == null) {
            fragment = new MyListFormFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    @Override
    public Item getItem(){
        return item;
    }

    @Override
    public int getState(){
        // 0 marks the create case; the update activity returns 1.
        return 0;
    }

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
    public void onStop() {

        if(strReq != null)
            strReq.cancel();

        super.onStop();
    }
}
