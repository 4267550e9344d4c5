/*
 * Feeds a fragment pager with one page per DriverInfoTabEnum entry, asking each entry for its
 * fragment.
 */
package com.milalia.gondesselaludihati.adpt.driver;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.milalia.gondesselaludihati.model.DriverInfoTabEnum;

import java.util.ArrayList;

public class DriverInfoAdapter extends FragmentPagerAdapter {

    private int PAGE_COUNT;
    private ArrayList<DriverInfoTabEnum> driverInfoTabEnums;

    public DriverInfoAdapter(FragmentManager fm, ArrayList<DriverInfoTabEnum> driverInfoTabEnums) {
        super(fm);
        // The page count is fixed at construction, so entries added to the list afterwards do not
        // become pages.
        this.PAGE_COUNT = driverInfoTabEnums.size();
        this.driverInfoTabEnums = driverInfoTabEnums;
    }

    @Override
    public Fragment getItem(int position) {
        return driverInfoTabEnums.get(position).getFragment();
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

}
