/*
 * Builds a tabbed driver screen. It picks the toolbar title, then builds one list of tab
 * descriptors: a dashboard tab, an optional waiting tab and a history tab. That same list feeds
 * both a pager adapter backed by the child fragment manager and the custom tab strip, so tab i and
 * page i always describe the same entry. Two listeners keep the pager and the tabs in step, and
 * lastTab remembers the chosen tab so a rebuilt view selects it again. setTabColor walks every
 * tab's custom view, so it can only run after the tabs have been created.
 */
package com.milalia.gondesselaludihati.frg.driver;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.adpt.driver.DriverInfoAdapter;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.DriverInfoTabEnum;
import com.milalia.gondesselaludihati.widget.tablayout.DriverInfoLayout;

import java.util.ArrayList;

public class DriverInfoFragment extends Fragment {

    private static final String TAG = DriverInfoFragment.class.getSimpleName();
    public static DriverInfoFragment newInstance() {
        DriverInfoFragment fragment = new DriverInfoFragment();
        return fragment;
    }

    private PrefManager prefManager;
    private ViewHolder viewHolder;
    private View rootView;
    /**
     * Single source for both the adapter and the tab strip; its size is the tab count, 2 or 3
     * depending on the waiting flag.
     */
    private ArrayList<DriverInfoTabEnum> driverInfoTabEnums;
    private DriverInfoAdapter driverInfoAdapter;
    /**
     * Index of the tab the user last picked; it stays 0 until a tab is selected and is kept only
     * while this fragment instance lives, since it is never written to saved state.
     */
    private int lastTab;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(getActivity());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_driver_info, container, false);
        // The holder needs the activity because the toolbar title lives in the activity layout, so
        // the fragment must already be attached when this runs.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        init();
        return rootView;
    }

    private void init() {
        // An app_type resource of 1 shows the app name; any other value shows the driver-update
        // title.
        if (getResources().getInteger(R.integer.app_type) == 1) {
            viewHolder.toolbarTitle.setText(getString(R.string.app_name));
        } else {
            viewHolder.toolbarTitle.setText(getString(R.string.account_driver_update_toolbar_title));
        }
        prefManager = new PrefManager(getActivity());
        loadDriver();
    }

    private void loadDriver() {
        // Both branches build the same sequence and differ only in icon set. The waiting tab is
        // added only when the flag equals exactly 1, so with the flag at 0 the history tab moves
        // from index 2 to index 1.
        if(prefManager.getLayoutColorIcon()) {
            driverInfoTabEnums = new ArrayList<>();
            driverInfoTabEnums.add(new DriverInfoTabEnum(R.string.driver_info_tab_information, R.drawable.ic_driver_location_black, DriverInfoDashboardFragment.newInstance()));
            if(prefManager.getDriverWaitingFlag() == 1){
                driverInfoTabEnums.add(new DriverInfoTabEnum(R.string.driver_info_tab_waiting, R.drawable.ic_driver_waiting_black, DriverInfoWaitingFragment.newInstance()));
            }
            driverInfoTabEnums.add(new DriverInfoTabEnum(R.string.driver_info_tab_history, R.drawable.ic_driver_dones_black, DriverInfoHistoryFragment.newInstance()));

            driverInfoAdapter = new DriverInfoAdapter(getChildFragmentManager(), driverInfoTabEnums);
        }else {
            driverInfoTabEnums = new ArrayList<>();
            driverInfoTabEnums.add(new DriverInfoTabEnum(R.string.driver_info_tab_information, R.drawable.ic_driver_location, DriverInfoDashboardFragment.newInstance()));
            if(prefManager.getDriverWaitingFlag() == 1){
                driverInfoTabEnums.add(new DriverInfoTabEnum(R.string.driver_info_tab_waiting, R.drawable.ic_driver_waiting, DriverInfoWaitingFragment.newInstance()));
            }
            driverInfoTabEnums.add(new DriverInfoTabEnum(R.string.driver_info_tab_history, R.drawable.ic_driver_dones, DriverInfoHistoryFragment.newInstance()));


            driverInfoAdapter = new DriverInfoAdapter(getChildFragmentManager(), driverInfoTabEnums);
        }
        setDriverInfoTabLayout();

        // lastTab must be below the tab count here, or getTabAt returns no tab. If lastTab is
        // already the selected tab, TabLayout reports a reselect rather than a select, so
        // onTabSelected does not run; that is why setTabColor is called explicitly next.
        viewHolder.driverInfoTabLayout.getTabAt(lastTab).select();
        setTabColor();
    }

    private void setDriverInfoTabLayout() {
        // The adapter and the tabs are both built from the same list, so page positions and tab
        // positions line up.
        viewHolder.driverInfoPager.setAdapter(driverInfoAdapter);
        viewHolder.driverInfoTabLayout.createTabs(driverInfoTabEnums);

        // Swiping the pager moves the tab indicator; the tab listener below covers the other
        // direction, where tapping a tab moves the pager.
        viewHolder.driverInfoPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(viewHolder.driverInfoTabLayout));
        viewHolder.driverInfoTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Passing false skips the scroll animation, so the pager jumps straight to the
                // tapped page before lastTab and the colours are updated.
                viewHolder.driverInfoPager.setCurrentItem(tab.getPosition(), false);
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
     * Colours follow the pager's current item, not lastTab. Every tab gets the preference text
     * colour; the selected tab also gets its icon from its descriptor and a darkened preference
     * colour as background, and the others get the plain preference background. Each tab needs a
     * custom view that holds all three looked-up ids.
     */
    private void setTabColor() {
        int selected = viewHolder.driverInfoPager.getCurrentItem();
        int tabSize = driverInfoTabEnums.size();

        for (int i = 0; i < tabSize; i++) {

            TabLayout.Tab tab = viewHolder.driverInfoTabLayout.getTabAt(i);
            View view = tab.getCustomView();

            TextView tabTitle = view.findViewById(R.id.tab_menu_text);
            ImageView tabIcon = view.findViewById(R.id.tab_menu_icon);
            LinearLayout tabLayout = view.findViewById(R.id.tab_menu_layout);
            if (selected == i) {
                Utility.changeTextColorFont(getContext(), tabTitle);

                tabIcon.setImageResource(driverInfoTabEnums.get(i).getIconId());
                tabLayout.setBackgroundColor(Utility.darkenColor(Utility.getColorByPref(getContext())));
            } else {
                Utility.changeBackgroundColor(getContext(),tabLayout);
                Utility.changeTextColorFont(getContext(), tabTitle);
            }
        }
    }

    /**
     * Caches the views looked up once per inflated view; the pager and tab strip come from the
     * fragment layout, the title from the activity.
     */
    public static class ViewHolder {
        public final TextView toolbarTitle;
        public final ViewPager driverInfoPager;
        public final DriverInfoLayout driverInfoTabLayout;

        public ViewHolder(View rootView, Activity activity) {
            this.toolbarTitle = activity.findViewById(R.id.toolbar_title);
            this.driverInfoPager = rootView.findViewById(R.id.driver_info_pager);
            this.driverInfoTabLayout = rootView.findViewById(R.id.driver_info_tab);
        }
    }
}
