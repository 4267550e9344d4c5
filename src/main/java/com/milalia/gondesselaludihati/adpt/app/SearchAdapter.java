/*
 * Supplies one tab fragment per Utility.SearchTabEnum constant, in declaration order. Position n
 * returns the fragment from the nth constant, and the page count is read once, when the adapter is
 * created.
 */
package com.milalia.gondesselaludihati.adpt.app;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.milalia.gondesselaludihati.hlp.Utility;

public class SearchAdapter extends FragmentPagerAdapter {
    private int PAGE_COUNT = Utility.SearchTabEnum.values().length;

    public SearchAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return Utility.SearchTabEnum.values()[position].getFragment();
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
