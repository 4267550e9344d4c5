/*
 * Supplies one page per TabEnum entry, with each page's fragment taken from that entry's
 * getFragment. The page count is the list size, and the list order sets the page order.
 */
package com.milalia.gondesselaludihati.adpt.cta;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.milalia.gondesselaludihati.model.TabEnum;

import java.util.ArrayList;

public class AccountPagerAdapter extends FragmentPagerAdapter {
    private ArrayList<TabEnum> tabEnums;

    public AccountPagerAdapter(FragmentManager fm, ArrayList<TabEnum> tabEnums) {
        super(fm);
        this.tabEnums = tabEnums;
    }

    @Override
    public Fragment getItem(int position) {
        return tabEnums.get(position).getFragment();
    }

    @Override
    public int getCount() {
        return tabEnums.size();
    }
}
