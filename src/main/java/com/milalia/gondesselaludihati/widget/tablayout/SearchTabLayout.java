/*
 * A tab bar that builds one text tab per constant of Utility.SearchTabEnum, in declaration order.
 * Each tab uses the tab_search_menu layout and the constant's title string.
 */
package com.milalia.gondesselaludihati.widget.tablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.hlp.Utility;

public class SearchTabLayout extends TabLayout {

	public SearchTabLayout(Context context) {
		super(context);
	}

	public SearchTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SearchTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Existing tabs are not cleared first, so each call appends another full set of search tabs.
	 */
	public void createTabs() {
		int total = Utility.SearchTabEnum.values().length;
		for (int i = 0; i < total; i++) {
			addTab(Utility.SearchTabEnum.values()[i].getTitleId());
		}
	}

	private void addTab(int titleId) {
		View root = LayoutInflater.from(getContext()).inflate(R.layout.tab_search_menu, null);
		((TextView) root.findViewById(R.id.tab_menu_text)).setText(getContext().getString(titleId));
		// The inflated view is set as the new tab's custom view, and the tab is then appended at
		// the end.
		Tab tab = newTab();
		tab.setCustomView(root);
		addTab(tab);
	}

}
