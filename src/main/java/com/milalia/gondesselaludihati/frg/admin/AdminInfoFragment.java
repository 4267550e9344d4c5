/*
 * Builds a tabbed admin screen inside an AppViewActivity by reading the host's App and choosing
 * pages from its admin_status. CS and SPV admins get message and order pages, and SPV admins also
 * get a balance report page. These pages feed a ViewPager through an adapter, and a custom tab
 * layout is kept in sync with it in both directions. The index of the last selected tab is kept in
 * a field, reselected when the view is rebuilt, and tab colours are repainted after each
 * selection. A broadcast menu item is offered to the same CS/SPV admins.
 */
package com.milalia.gondesselaludihati.frg.admin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.StringRequest;
import com.google.android.material.tabs.TabLayout;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.ap.AppViewActivity;
import com.milalia.gondesselaludihati.act.myapp.MyAppBroadcastActivity;
import com.milalia.gondesselaludihati.adpt.admin.AdminInfoAdapter;
import com.milalia.gondesselaludihati.frg.main.MessageHeaderFragment;
import com.milalia.gondesselaludihati.frg.myapp.MyAppBalanceReportFragment;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Account;
import com.milalia.gondesselaludihati.model.App;
import com.milalia.gondesselaludihati.model.TabEnum;
import com.milalia.gondesselaludihati.widget.tablayout.AdminInfoLayout;

import java.util.ArrayList;

/**
 * Fragment untuk menampilkan informasi administrator aplikasi
 */
public class AdminInfoFragment extends Fragment {

	// Class name untuk logging
	private static final String TAG = AdminInfoFragment.class.getSimpleName();

	// Variable untuk view
	private View rootView; // rootview
	private ViewHolder viewHolder; // view holder
	private AdminInfoAdapter adminInfoAdapter;
	private ArrayList<TabEnum> adminTabEnum;

	private int discount_flag;
	private PrefManager prefManager;
	private boolean loaded = false; // boolean penanda data sudah selesai di load
	private StringRequest strReq; // String request volley
	public static AdminInfoFragment newInstance() {
		return new AdminInfoFragment();
	}

	private Account account;
	/**
	 * Index of the last selected tab; it starts at 0 and outlives view recreation while this
	 * instance lives, so loadAdmin can reselect it.
	 */
	private int lastTab;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// init
		prefManager = new PrefManager(getActivity());
		// Without this call onCreateOptionsMenu is never invoked, and the broadcast item never
		// appears.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Any host other than AppViewActivity, or any status other than CS or SPV, gets no extra
		// menu item.
		if (getActivity() instanceof AppViewActivity) {
			App app = ((AppViewActivity) getActivity()).getApp();
			if (app.admin_status == Account.ADMIN_CS || app.admin_status == Account.ADMIN_SPV) {
				menu.add(Menu.NONE, R.id.menu_my_app_broadcast, Menu.NONE, R.string.my_app_broadcast);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning true consumes the broadcast item; every other id goes to super.
		if (item.getItemId() == R.id.menu_my_app_broadcast) {
			startActivity(new Intent(getContext(), MyAppBroadcastActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_admin_info, container,
				false);
		// init view holder, dan set view holder ke view
		viewHolder = new ViewHolder(rootView, getActivity());
		rootView.setTag(viewHolder);

		// inisialisasi view
		init();

		return rootView;
	}

	/**
	 * Method untuk inisialisasi view
	 */
	private void init() {
		loaded = false;
		// The title view belongs to the activity's toolbar, not to this fragment's layout.
		viewHolder.toolbarTitle.setText(getString(R.string.app_name));
		loadAdmin();

	}

	/**
	 * method ini untuk menyusun tab admin sesuai status admin aplikasi
	 */
	private void loadAdmin() {
		if (getActivity() instanceof AppViewActivity) {
			App app = ((AppViewActivity) getActivity()).getApp();
			adminTabEnum = new ArrayList<>();
			// For ADMIN_CS the list is [message, order], two tabs with the bar visible; ADMIN_SPV
			// gives three; any other status leaves it empty and the bar is hidden.
			if( app.admin_status == Account.ADMIN_CS || app.admin_status == Account.ADMIN_SPV){
				adminTabEnum.add(new TabEnum(R.string.admin_info_tab_message, MessageHeaderFragment.newInstanceAdmin()));
				adminTabEnum.add(new TabEnum(R.string.admin_info_tab_order, AdminInfoSalesFragment.newInstance()));
			}
			if (app.admin_status == Account.ADMIN_SPV) {
				adminTabEnum.add(new TabEnum(R.string.admin_info_tab_balance, MyAppBalanceReportFragment.newInstance()));
			}
			// Pages are nested inside this fragment, so they are managed by the child fragment
			// manager.
			adminInfoAdapter = new AdminInfoAdapter(getChildFragmentManager(), adminTabEnum);
			setAdminInfoTabLayout();
			// Selecting a tab that is not already selected fires the listener added in
			// setAdminInfoTabLayout, which moves the pager and stores lastTab.
			viewHolder.adminInfoTabLayout.getTabAt(lastTab).select();
			// Repaints here as well, because a reselect of the current tab goes to the ignored
			// onTabReselected callback.
			setTabColor();
			// With one tab (or none) there is nothing to switch between, so the bar is hidden.
			if (adminTabEnum.size() <= 1) {
				viewHolder.adminInfoTabLayout.setVisibility(View.GONE);
			} else {
				viewHolder.adminInfoTabLayout.setVisibility(View.VISIBLE);
			}
		}
		// Set even when the host is not an AppViewActivity and no tabs were built.
		loaded = true;
	}
	/**
	 * Connects the pager and tab layout both ways: page swipes update the tabs, and tab clicks
	 * move the pager.
	 */
	private void setAdminInfoTabLayout() {
		//set adapter
		viewHolder.adminInfoPager.setAdapter(adminInfoAdapter);
		// create tabs
		viewHolder.adminInfoTabLayout.createTabs(adminTabEnum);
		//set tab listener
		viewHolder.adminInfoPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(viewHolder.adminInfoTabLayout));
		viewHolder.adminInfoTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override public void onTabSelected(TabLayout.Tab tab) {
				// Passing false jumps straight to the page without a scroll animation.
				viewHolder.adminInfoPager.setCurrentItem(tab.getPosition(), false);
				lastTab = tab.getPosition();
				// The balance report page is told to reload each time its tab is selected.
				if (adminInfoAdapter.getItem(lastTab) instanceof MyAppBalanceReportFragment){
					((MyAppBalanceReportFragment)adminInfoAdapter.getItem(lastTab)).viewAppBalanceReport();
				}
				// Must run after setCurrentItem above, since setTabColor reads the active index
				// from the pager.
				setTabColor();
			}
			@Override public void onTabUnselected(TabLayout.Tab tab) {/** ignore **/}
			@Override public void onTabReselected(TabLayout.Tab tab) {/** ignore **/}
		});
	}

	/**
	 * method untuk set color tab layout
	 */
	private void setTabColor() {
		// The highlighted tab is taken from the pager's current page, not from lastTab.
		int active = viewHolder.adminInfoPager.getCurrentItem();
		int size = adminTabEnum.size();

		for (int i = 0; i < size; i++) {
			// Each tab needs a custom view holding tab_menu_text and tab_menu_line, as created by
			// createTabs.
			View selectedTab = viewHolder.adminInfoTabLayout.getTabAt(i).getCustomView();
			//view tab text
			TextView tabText = selectedTab.findViewById(R.id.tab_menu_text);
			//view tab line
			View tabLine = selectedTab.findViewById(R.id.tab_menu_line);

			// The active tab gets its colours from the Utility helpers; inactive tabs get fixed
			// colours with a white text background.
			if(active == i){
				Utility.changeTextColor(getContext(), tabText);
				Utility.changeBackgroundColor(getContext(), tabLine);
			}else{
				tabText.setTextColor(ContextCompat.getColor(getContext(), R.color.admin_info_tab_menu_text_inactive));
				tabText.setBackgroundColor(Color.WHITE);
				tabLine.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.admin_info_tab_menu_line_inactive));
			}

		}
	}

	@Override
	public void onStop() {
		// Cancels the stored request, if one was assigned, so its callbacks do not run after the
		// fragment stops.
		if (strReq != null) {
			strReq.cancel();
		}
		super.onStop();
	}

	/**
	 * View Holder
	 */
	public static class ViewHolder {
		public final TextView toolbarTitle;
		public final ViewPager adminInfoPager;
		public final AdminInfoLayout adminInfoTabLayout;

		public ViewHolder(View root, Activity activity) {
			// The toolbar title is looked up in the activity, so the activity must already have
			// its layout set.
			toolbarTitle = activity.findViewById(R.id.toolbar_title);
			adminInfoPager = root.findViewById(R.id.admin_info_pager);
			adminInfoTabLayout = root.findViewById(R.id.admin_info_tab);
		}
	}
}
