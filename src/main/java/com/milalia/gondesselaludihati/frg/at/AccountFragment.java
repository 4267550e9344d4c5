/*
 * Shows the account screen as a pager of tabs. The profile tab is always present; shopping and
 * discussion tabs are added when the app type resource is 0 and their hide preferences are 0.
 * onCreate builds the tab list and adapter once. onCreateView binds the views and calls init,
 * which wires the two buttons and calls loadAccount. loadAccount shows one of three layouts: main,
 * no connection, or need login. Only the main case attaches the pager, reselects lastTab and
 * recolors the tabs, and a successful login result runs loadAccount again.
 */
package com.milalia.gondesselaludihati.frg.at;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.aut.LgnAct;
import com.milalia.gondesselaludihati.adpt.cta.AccountPagerAdapter;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.TabEnum;
import com.milalia.gondesselaludihati.widget.tablayout.AccountTabLayout;

import java.util.ArrayList;

public class AccountFragment extends Fragment {

    private static final String TAG = AccountFragment.class.getSimpleName();

    public static int ACCOUNT_APP;

    private View rootView;
    private ViewHolder viewHolder;

    private PrefManager prefManager;
    private ArrayList<TabEnum> accountTabEnum;
    private AccountPagerAdapter accountPagerAdapter;
    /**
     * Index of the most recently selected tab, reselected whenever the main layout is shown; it
     * starts at 0, the profile tab.
     */
    private int lastTab;

    public AccountFragment() {

    }   @SuppressWarnings("unused")
    public static AccountFragment newInstance() {
        return new AccountFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only login results are handled, and only on success; a cancelled login leaves the
        // need-login layout showing.
        if (requestCode == Utility.REQUEST_LOGIN) {
            if (resultCode == Activity.RESULT_OK) {
                loadAccount();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(getActivity());
        accountTabEnum = new ArrayList<>();
        // Profile is always added first, so the list is never empty and index 0 exists for the
        // initial getTabAt(lastTab).
        accountTabEnum.add(new TabEnum(R.string.menu_tab_account_profile, AccountProfileFragment.newInstance()));

        // The other tabs are offered only for app type 0, each kept out when its hide flag is
        // non-zero; for example, hide-shopping 1 and hide-discussion 0 gives the tabs profile,
        // discussion.
        if (getResources().getInteger(R.integer.app_type) == 0)
        {
            if (prefManager.getHideAccountShopping() == 0) {
                accountTabEnum.add(new TabEnum(R.string.menu_tab_account_shopping, AccountShoppingFragment.newInstance()));
            }
            if (prefManager.getHideAccountDiscussion() == 0) {
                accountTabEnum.add(new TabEnum(R.string.menu_tab_account_discussion, AccountDiscussionFragment.newInstance()));
            }
        }
        // The child fragment manager is used because the tab pages are fragments nested inside
        // this one.
        accountPagerAdapter = new AccountPagerAdapter(getChildFragmentManager(), accountTabEnum);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_act, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        init();
        return rootView;
    }

    private void init(){
        // The toolbar title belongs to the hosting activity's layout, not to this fragment's view.
        viewHolder.toolbarTitle.setText(getString(R.string.account_toolbar_title));
        viewHolder.needLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(getActivity(), LgnAct.class), Utility.REQUEST_LOGIN);
            }
        });
        viewHolder.noConnectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadAccount();
            }
        });
        // The tab bar is hidden for app types 1 and 2, or when only one tab exists
        if (getResources().getInteger(R.integer.app_type) == 1 || getResources().getInteger(R.integer.app_type) == 2 || accountTabEnum.size()<=1) {
            viewHolder.accountTabLayout.setVisibility(View.GONE);
        }
        // Runs on every view creation, so returning to this fragment rechecks connectivity and
        // login.
        loadAccount();
    }
    private void loadAccount() {
        // Connectivity is checked before login, so an offline user sees the no-connection layout
        // whether or not they are logged in.
        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                viewHolder.mainLayout.setVisibility(View.VISIBLE);
                viewHolder.noConnectionLayout.setVisibility(View.GONE);
                viewHolder.needLoginLayout.setVisibility(View.GONE);
                setAccountTabLayout();
                // lastTab must be a valid tab index here, or getTabAt returns no tab to select.
                viewHolder.accountTabLayout.getTabAt(lastTab).select();
                // Recoloring follows the selection because setTabColor reads the pager's current
                // item.
                setTabColor();
            } else {
                viewHolder.mainLayout.setVisibility(View.GONE);
                viewHolder.noConnectionLayout.setVisibility(View.GONE);
                viewHolder.needLoginLayout.setVisibility(View.VISIBLE);
            }
        } else {
            viewHolder.mainLayout.setVisibility(View.GONE);
            viewHolder.noConnectionLayout.setVisibility(View.VISIBLE);
            viewHolder.needLoginLayout.setVisibility(View.GONE);
        }
    }
    private void setAccountTabLayout() {
        viewHolder.accountPager.setAdapter(accountPagerAdapter);
        viewHolder.accountTabLayout.createTabs(accountTabEnum);

        // Swiping the pager selects the matching tab, and the listener below moves the pager to a
        // selected tab without animation, keeping both in step.
        viewHolder.accountPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(viewHolder.accountTabLayout));
        viewHolder.accountTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewHolder.accountPager.setCurrentItem(tab.getPosition(), false);
                // Saved so a later loadAccount reselects the same tab.
                lastTab = tab.getPosition();
                setTabColor();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }
    private void setTabColor() {
        // Colors follow the pager position rather than the tab, which agree because onTabSelected
        // moves the pager before calling this.
        int pagerPosition   = viewHolder.accountPager.getCurrentItem();
        int tabCount        = accountTabEnum.size();

        for (int i=0; i<tabCount; i++)
        {
            // Each tab is expected to carry a custom view holding tab_menu_text and tab_menu_line,
            // as built by createTabs.
            View tabView = viewHolder.accountTabLayout.getTabAt(i).getCustomView();

            TextView menuText = tabView.findViewById(R.id.tab_menu_text);
            View menuLine = tabView.findViewById(R.id.tab_menu_line);

            // With three tabs and the pager at 1, tab 1 gets the highlight colors from Utility,
            // while tabs 0 and 2 get the inactive text and line colors and a white text
            // background.
            if(pagerPosition == i)
            {
                Utility.changeTextColor(getContext(), menuText);
                Utility.changeBackgroundColor(getContext(), menuLine);
            }
            else
            {
                menuText.setTextColor(ContextCompat.getColor(getContext(), R.color.account_tab_menu_text_inactive));
                menuText.setBackgroundColor(Color.WHITE);

                menuLine.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.account_tab_menu_line_inactive));
            }
        }
    }


    /**
     * Caches the fragment's views once per onCreateView so loadAccount and the tab code avoid
     * repeated lookups.
     */
    public static class ViewHolder {
        public final TextView toolbarTitle;
        public final ViewPager accountPager;
        public final AccountTabLayout accountTabLayout;

        public final RelativeLayout mainLayout;

        public final RelativeLayout noConnectionLayout;
        public final Button noConnectionButton;

        public final RelativeLayout needLoginLayout;
        public final Button needLoginButton;

        /**
         * v is the fragment's inflated root; a is the host activity, used only for the toolbar
         * title.
         */
        public ViewHolder(View v, Activity a) {
            toolbarTitle        = a.findViewById(R.id.toolbar_title);

            accountPager        = v.findViewById(R.id.account_pager);
            accountTabLayout    = v.findViewById(R.id.account_tab);

            mainLayout          = v.findViewById(R.id.main_layout);

            noConnectionLayout  = v.findViewById(R.id.no_connection_layout);
            noConnectionButton  = v.findViewById(R.id.no_connection_button);

            needLoginLayout     = v.findViewById(R.id.need_login_layout);
            needLoginButton     = v.findViewById(R.id.need_login_button);

        }
    }
}
