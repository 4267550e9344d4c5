/*
 * Serves one pager page per TabEnum in the given list, in list order, taking each page's fragment
 * from its enum value.
 */
package com.milalia.gondesselaludihati.adpt.admin;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.milalia.gondesselaludihati.model.TabEnum;

import java.util.ArrayList;

public class AdminInfoAdapter extends FragmentPagerAdapter {
    private int PAGE_COUNT;
    private ArrayList<TabEnum> adminTabEnum;

    public AdminInfoAdapter(FragmentManager fm, ArrayList<TabEnum> adminTabEnum) {
        super(fm);
        // The count is fixed here, so entries added to the list after construction do not get
        // pages unless a new adapter is built.
        PAGE_COUNT = adminTabEnum.size();
        this.adminTabEnum = adminTabEnum;
    }

    @Override
    public Fragment getItem(int position) {
        return adminTabEnum.get(position).getFragment();
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
