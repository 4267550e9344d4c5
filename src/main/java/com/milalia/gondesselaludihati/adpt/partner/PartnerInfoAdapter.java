/*
 * Backs a fragment pager with one page per tab entry, each page's Fragment supplied by that
 * entry's getFragment.
 */
package com.milalia.gondesselaludihati.adpt.partner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.milalia.gondesselaludihati.model.TabMenuWithIcon;

import java.util.ArrayList;

public class PartnerInfoAdapter extends FragmentPagerAdapter {
    private int PAGE_COUNT;
    private ArrayList<TabMenuWithIcon> partnerTabEnum;

    public PartnerInfoAdapter(FragmentManager fm, ArrayList<TabMenuWithIcon> partnerTabEnum) {
        super(fm);

        // The count is captured once, so later changes to the list do not change the number of
        // pages.
        PAGE_COUNT = partnerTabEnum.size();
        this.partnerTabEnum = partnerTabEnum;
    }

    @Override
    public Fragment getItem(int position) {
        return partnerTabEnum.get(position).getFragment();
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
