/*
 * Hosts the search tabs: a ViewPager filled by SearchAdapter and a SearchTabLayout, kept in step
 * in both directions, with the active tab highlighted. lastTab records the chosen tab so that a
 * recreated view opens on it again. loadSearchProduct restarts every product page fragment that
 * currently has a view.
 */
package com.milalia.gondesselaludihati.frg.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.adpt.app.SearchAdapter;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.widget.tablayout.SearchTabLayout;

public class SearchFragment extends Fragment {
	private static final String TAG = SearchFragment.class.getSimpleName();

	private View rootView;
	private ViewHolder viewHolder;

	private SearchAdapter searchAdapter;
	/**
	 * Index of the last selected tab, starting at 0; it lives on the fragment, so it outlasts the
	 * destruction and recreation of the view.
	 */
	private int lastTab;

	public SearchFragment() {
		// Required empty public constructor
	}

	public static SearchFragment newInstance() {
		SearchFragment fragment = new SearchFragment();

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created once per fragment with the child fragment manager, so the page fragments belong
		// to this fragment rather than to the activity.
		searchAdapter = new SearchAdapter(getChildFragmentManager());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_search, container, false);
		viewHolder = new ViewHolder(rootView);
		rootView.setTag(viewHolder);

		init();

		return rootView;
	}

	private void init() {
		setSearchTabLayout();
		// The tab listener is already registered, so selecting lastTab also moves the pager to it
		// before setTabColor reads the pager's current item.
		viewHolder.searchTabLayout.getTabAt(lastTab).select();
		setTabColor();
	}

	private void setSearchTabLayout() {
		viewHolder.searchPager.setAdapter(searchAdapter);
		viewHolder.searchTabLayout.createTabs();
		// Pager swipes update the selected tab; the tab listener below handles the other
		// direction.
		viewHolder.searchPager.addOnPageChangeListener(
				new TabLayout.TabLayoutOnPageChangeListener(viewHolder.searchTabLayout));
		viewHolder.searchTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Jumps without animation, then stores the index and recolors the tabs.
				viewHolder.searchPager.setCurrentItem(tab.getPosition(), false);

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

	public void loadSearchProduct() {
		for (int i = 0; i < searchAdapter.getCount(); i++) {
			Fragment fragment = (Fragment) searchAdapter.getItem(i);
			// Fragments without a view are skipped; each one that has a view restarts from page
			// one through loadFirst.
			if (fragment instanceof SearchProductFragment && fragment.getView() != null) {
				((SearchProductFragment) fragment).loadFirst();
			}
		}
	}

	private void setTabColor() {
		int currentTab = viewHolder.searchPager.getCurrentItem();
		// Expects one tab per SearchTabEnum value, each with a custom view that holds
		// tab_menu_text and tab_menu_line.
		int size = Utility.SearchTabEnum.values().length;
		for (int i = 0; i < size; i++) {
			View view = viewHolder.searchTabLayout.getTabAt(i).getCustomView();
			TextView textTab = view.findViewById(R.id.tab_menu_text);
			View lineTab = view.findViewById(R.id.tab_menu_line);
			// The current tab takes the colors applied by Utility; every other tab gets the
			// inactive color for both its text and its underline.
			if (currentTab == i) {
				Utility.changeTextColor(getContext(), textTab);
				Utility.changeBackgroundColor(getContext(), lineTab);
			} else {
				textTab.setTextColor(ContextCompat.getColor(getContext(), R.color.search_product_tab_inactive));
				lineTab.setBackgroundColor(ContextCompat.getColor(getContext(),
						R.color.search_product_tab_inactive));
			}
		}
	}

	public static class ViewHolder {
		public final ViewPager searchPager;
		public final SearchTabLayout searchTabLayout;

		public ViewHolder(View rootView) {
			this.searchPager = rootView.findViewById(R.id.search_pager);
			this.searchTabLayout = rootView.findViewById(R.id.search_tab);
		}
	}
}
