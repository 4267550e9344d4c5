/*
 * Supplies the tab fragments of the list-editing pager, choosing a create or an update fragment
 * for each tab from the mode given at construction. The tab count is the number of MyListTabEnum
 * constants, and each position maps to one fragment kind. Position 1 gives service, 2 blog, 3
 * place, 4 PPOB, and every other position, 0 included, gives product.
 */
package com.milalia.gondesselaludihati.adpt.mylist;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.milalia.gondesselaludihati.frg.mylist.MyListBlogCreateFragment;
import com.milalia.gondesselaludihati.frg.mylist.MyListBlogUpdateFragment;
import com.milalia.gondesselaludihati.frg.mylist.MyListFragment;
import com.milalia.gondesselaludihati.frg.mylist.MyListPPOBCreateFragment;
import com.milalia.gondesselaludihati.frg.mylist.MyListPPOBUpdateFragment;
import com.milalia.gondesselaludihati.frg.mylist.MyListPlaceCreateFragment;
import com.milalia.gondesselaludihati.frg.mylist.MyListPlaceUpdateFragment;
import com.milalia.gondesselaludihati.frg.mylist.MyListProductCreateFragment;
import com.milalia.gondesselaludihati.frg.mylist.MyListProductUpdateFragment;
import com.milalia.gondesselaludihati.frg.mylist.MyListServiceCreateFragment;
import com.milalia.gondesselaludihati.frg.mylist.MyListServiceUpdateFragment;
import com.milalia.gondesselaludihati.hlp.Utility;

public class MyListAdapter extends FragmentPagerAdapter {
    /**
     * Fixed when the adapter is built; a new enum constant adds a tab that gets a product fragment
     * unless it is mapped below.
     */
    private int PAGE_COUNT = Utility.MyListTabEnum.values().length;
    private int state;

    /**
     * The state is kept for the adapter's lifetime, so switching between create and update means
     * building a new adapter.
     */
    public MyListAdapter(FragmentManager fm, int state) {
        super(fm);
        this.state = state;
    }

    @Override
    public Fragment getItem(int position) {
        MyListFragment myListFragment = null;

        // state 0 is the create mode, anything else updates an existing item
        if (state == 0) {
            if (position == 1) {
                myListFragment = new MyListServiceCreateFragment();
            } else if (position == 2) {
                myListFragment = new MyListBlogCreateFragment();
            } else {
                // The switch tests position plus one, so case 4 is position 3 and case 5 is
                // position 4; for example position 3 gives 4 and a place fragment, while position
                // 0 gives 1 and falls to the product default.
                switch (position + 1) {
                    case 4:
                        myListFragment = new MyListPlaceCreateFragment();
                        break;
                    case 5:
                        myListFragment = new MyListPPOBCreateFragment();
                        break;
                    default:
                        myListFragment = new MyListProductCreateFragment();
                        break;
                }
            }
        } else {
            if (position == 1) {
                myListFragment = new MyListServiceUpdateFragment();
            } else if (position == 2) {
                myListFragment = new MyListBlogUpdateFragment();
            } else {
                // Same position mapping as the create branch, with update fragments in place of
                // create fragments.
                switch (position + 1) {
                    case 4:
                        myListFragment = new MyListPlaceUpdateFragment();
                        break;
                    case 5:
                        myListFragment = new MyListPPOBUpdateFragment();
                        break;
                    default:
                        myListFragment = new MyListProductUpdateFragment();
                        break;
                }
            }
        }

        return myListFragment;
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
