/*
 * Hosts a two-page ViewPager, login then register, under a tab strip. onCreate and onCreateView
 * each build the TabEnum list and an AccountPagerAdapter on the child fragment manager, and the
 * pager receives the copy built in onCreateView. init hides the strip for app type 1 or a single
 * tab, links the pager and the tabs in both directions, reselects lastTab and colours the tabs. A
 * static instance, set in onCreate, lets the pages call changeTabRegister or changeTabLogin to
 * move the pager.
 */
package com.milalia.gondesselaludihati.frg.auth;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.adpt.cta.AccountPagerAdapter;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.TabEnum;
import com.milalia.gondesselaludihati.widget.tablayout.AccountTabLayout;

import java.util.ArrayList;

public class Login2FragmentAdapter extends Fragment {

    private static final String TAG = Login2FragmentAdapter.class.getSimpleName();

    private PrefManager prefManager;
    private View rootView;
    private ViewHolder viewHolder;

    private AccountPagerAdapter pagerAdapter;
    private ArrayList<TabEnum> loginTabEnum;
    /**
     * Index of the most recently selected tab. It lives on the fragment instance, so a recreated
     * view reselects it; it starts at 0, the login page.
     */
    private int lastTab;

    /**
     * Overwritten by each onCreate, so it always refers to the last adapter created.
     */
    private static Login2FragmentAdapter instance = null;

    public static class ViewHolder {
        public final ViewPager loginPager;
        public final AccountTabLayout AccountTabLayout;
        public final RelativeLayout mainLayout;

        public ViewHolder(View rootView) {
            this.loginPager = rootView.findViewById(R.id.login_pager);
            this.AccountTabLayout = rootView.findViewById(R.id.login_tab);
            this.mainLayout = rootView.findViewById(R.id.main_layout);
        }
    }

    public static Login2FragmentAdapter newInstance(){
        return new Login2FragmentAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        prefManager = new PrefManager(getActivity());
        loginTabEnum = new ArrayList<>();
        loginTabEnum.add(new TabEnum(R.string.login_title, Login2Fragment.newInstance()));
        loginTabEnum.add(new TabEnum(R.string.register_title, Register2Fragment.newInstance()));
        pagerAdapter = new AccountPagerAdapter(getChildFragmentManager(), loginTabEnum);
        instance = this;
    }

    /**
     * Returns null until some onCreate has run.
     */
    public static Login2FragmentAdapter getInstance(){
        return instance;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        rootView = inflater.inflate(R.layout.fragment_login_two_adapter, container, false);
        viewHolder = new ViewHolder(rootView);
        rootView.setTag(viewHolder);
        // Rebuilds the list and the adapter with new page fragments on every view creation,
        // replacing those made in onCreate; the pager is given these.
        loginTabEnum = new ArrayList<>();
        loginTabEnum.add(new TabEnum(R.string.login_title, Login2Fragment.newInstance()));
        loginTabEnum.add(new TabEnum(R.string.register_title, Register2Fragment.newInstance()));
        pagerAdapter = new AccountPagerAdapter(getChildFragmentManager(), loginTabEnum);
        init();
        return rootView;
    }

    private void init() {
        // With the two tabs added above, only an app_type of 1 hides the strip. The pager itself
        // is still set up when the strip is hidden.
        if(getResources().getInteger(R.integer.app_type) == 1 || loginTabEnum.size() <= 1){
            this.viewHolder.AccountTabLayout.setVisibility(View.GONE);
        }
        setLoginTabLayout();
        // The tabs must exist before getTabAt, so this comes after setLoginTabLayout. setTabColor
        // is called directly because selecting a tab that is already selected reaches
        // onTabReselected, which does nothing here.
        this.viewHolder.AccountTabLayout.getTabAt(lastTab).select();
        setTabColor();
    }

    private void setLoginTabLayout(){
        this.viewHolder.loginPager.setAdapter(pagerAdapter);
        this.viewHolder.AccountTabLayout.createTabs(loginTabEnum);

        // Swiping the pager selects the matching tab, which runs onTabSelected below. Its
        // setCurrentItem targets the page already shown, and setTabColor repaints the tabs.
        this.viewHolder.loginPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(this.viewHolder.AccountTabLayout));
        this.viewHolder.AccountTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // false switches pages without the scroll animation.
                viewHolder.loginPager.setCurrentItem(tab.getPosition(), false);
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

    /**
     * Paints the pager's current page as active and every other tab as inactive. Example: with the
     * pager at 1, tab 1 gets the Utility colours, while tab 0 gets the inactive text colour, a
     * white text background and the inactive line colour.
     */
    private void setTabColor(){
        int currentPosition = this.viewHolder.loginPager.getCurrentItem();
        int accountSize = loginTabEnum.size();
        for(int i = 0; i < accountSize; i++){
            View tabView = this.viewHolder.AccountTabLayout.getTabAt(i).getCustomView();
            TextView tabTitle = tabView.findViewById(R.id.tab_menu_text);
            View lineView = tabView.findViewById(R.id.tab_menu_line);
            if(currentPosition == i){
                Utility.changeTextColor(getContext(), tabTitle);
                Utility.changeBackgroundColor(getContext(), lineView);
            }
            else{
                tabTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.account_tab_menu_text_inactive));
                tabTitle.setBackgroundColor(Color.WHITE);
                lineView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.account_tab_menu_line_inactive));
            }
        }
    }

    public void changeTabRegister(int position){
        // Animates to the page; the page-change listener then selects the tab, which updates
        // lastTab and the colours. Login2Fragment passes 1, the register page.
        this.viewHolder.loginPager.setCurrentItem(position);
    }

    public void changeTabLogin(int position){
        // Identical to changeTabRegister; the caller supplies the position.
        this.viewHolder.loginPager.setCurrentItem(position);
    }

}
