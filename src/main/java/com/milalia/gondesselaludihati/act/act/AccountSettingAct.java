/*
 * Hosts the account settings screen: a toolbar, a tab strip and a ViewPager whose pages are the
 * fragments held by Utility.AccountSettingTabEnum, in enum order. onCreate inflates the layout,
 * caches the views in a ViewHolder and styles the toolbar. It then wires the pager and the tabs so
 * that selecting either one moves the other and recolours the tab labels. A back-stack listener
 * hides the whole tab area while any fragment sits on the back stack, and it caps the tab
 * fragments' lifecycle at STARTED until the stack is empty again. getAddress and setAddress expose
 * an Address value kept on the activity for as long as it lives.
 */
package com.milalia.gondesselaludihati.act.act;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.CustomActivity;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Address;
import com.milalia.gondesselaludihati.widget.tablayout.AccountSettingTabLayout;

public class AccountSettingAct extends CustomActivity {

    private ViewHolder viewHolder;
    private Address address;

    /**
     * Looks up each view once so later code reads fields instead of repeating findViewById; the
     * holder is tagged onto the content root so it can be fetched from that view.
     */
    public static class ViewHolder {
        public final Toolbar toolbar;
        public final TextView toolbarText;
        public final LinearLayout settingLayout;
        public final AccountSettingTabLayout settingTab;
        public final ViewPager settingPager;

        public ViewHolder(View view) {
            toolbar = view.findViewById(R.id.toolbar);
            toolbarText = view.findViewById(R.id.toolbar_title);
            settingLayout = view.findViewById(R.id.account_setting_layout);
            settingTab = view.findViewById(R.id.account_setting_tab);
            settingPager = view.findViewById(R.id.account_setting_pager);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_setting);
        View rootView = findViewById(android.R.id.content);
        viewHolder = new ViewHolder(rootView);
        rootView.setTag(viewHolder);

        setSupportActionBar(viewHolder.toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Clears the default activity title so only the custom toolbar_title text shows.
            setTitle(null);
            Utility.changeBackgroundColor(this, viewHolder.toolbar);
            Utility.changeTextColorFont(this, viewHolder.toolbarText);
        }
        viewHolder.toolbarText.setText(R.string.account_setting_toolbar_title);

        setSettingTabLayout();

        // Runs after every push or pop; the back-stack count is the only signal checked, so any
        // fragment added with addToBackStack hides the tabs, not only a picker.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // a province/city/district picker covers the tabs while it is open
                boolean picking = getSupportFragmentManager().getBackStackEntryCount() > 0;
                viewHolder.settingLayout.setVisibility(picking ? View.GONE : View.VISIBLE);
                if (!picking) {
                    // The title is reset only when the stack is empty again, so any title set
                    // while an entry is open stays until then.
                    viewHolder.toolbarText.setText(R.string.account_setting_toolbar_title);
                }

                // Pages not yet added are skipped because setMaxLifecycle needs a fragment
                // attached to this manager; STARTED pauses the hidden tab pages and RESUMED lifts
                // the cap.
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                for (Utility.AccountSettingTabEnum tab : Utility.AccountSettingTabEnum.values()) {
                    if (tab.getFragment().isAdded()) {
                        transaction.setMaxLifecycle(tab.getFragment(), picking ? Lifecycle.State.STARTED : Lifecycle.State.RESUMED);
                    }
                }
                transaction.commit();
            }
        });
    }

    private void setSettingTabLayout() {
        // Each page is the enum constant at that ordinal, so tab order and page order both follow
        // the enum declaration; for example, position 1 maps to values()[1].
        viewHolder.settingPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return Utility.AccountSettingTabEnum.values()[position].getFragment();
            }

            @Override
            public int getCount() {
                return Utility.AccountSettingTabEnum.values().length;
            }
        });
        // setTabColor reads getTabAt(i) for every enum index, so createTabs must run before it and
        // create at least one tab per enum value, or getTabAt returns null.
        viewHolder.settingTab.createTabs();

        // Swipes update the selected tab; the tab listener below covers the other direction and
        // moves the pager without animation.
        viewHolder.settingPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(viewHolder.settingTab));
        viewHolder.settingTab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewHolder.settingPager.setCurrentItem(tab.getPosition(), false);
                setTabColor();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Colours the labels for the starting page, because the listener is attached only after
        // the tabs exist.
        setTabColor();
    }

    /**
     * Gives the label of the pager's current page the themed colour from Utility and every other
     * label the inactive colour; with three tabs and page 1 current, tab 1 is themed and tabs 0
     * and 2 are inactive.
     */
    private void setTabColor() {
        int currentTab = viewHolder.settingPager.getCurrentItem();
        int size = Utility.AccountSettingTabEnum.values().length;
        for (int i = 0; i < size; i++) {
            TextView textTab = viewHolder.settingTab.getTabAt(i).getCustomView().findViewById(R.id.tab_menu_text);
            if (currentTab == i) {
                Utility.changeTextColor(this, textTab);
            } else {
                textTab.setTextColor(ContextCompat.getColor(this, R.color.account_tab_menu_text_inactive));
            }
        }
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    /**
     * The toolbar up arrow acts like the back key, so an open back-stack entry is popped before
     * the activity closes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
