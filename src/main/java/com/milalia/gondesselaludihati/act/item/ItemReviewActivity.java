/*
 * Hosts ItemReviewFragment in a toolbar screen whose layout comes from the PrefManager
 * getLayoutColorIcon() flag. The up arrow is enabled here, but the tap itself is left to the
 * superclass's onOptionsItemSelected.
 */
package com.milalia.gondesselaludihati.act.item;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.CustomActivity;
import com.milalia.gondesselaludihati.frg.im.ItemReviewFragment;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;

public class ItemReviewActivity extends CustomActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PrefManager prefManager = new PrefManager(this);

        // The same black-or-default layout choice as the other screens, written as an if/else; the
        // layout must be set before the toolbar is looked up.
        if (prefManager.getLayoutColorIcon()) {
            setContentView(R.layout.act_def_black);
        } else {
            setContentView(R.layout.act_def);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(null);

            Utility.changeBackgroundColor(this, toolbar);
            Utility.changeTextColorFont(this, (TextView) toolbar.findViewById(R.id.toolbar_title));
        }

        // Only on a fresh start; after re-creation the fragment manager already holds the restored
        // fragment.
        if (savedInstanceState == null) {
            ItemReviewFragment fragment = new ItemReviewFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }

    }

}
