/*
 * A tab bar whose text tabs come from a caller-supplied list of TabEnum values. There is one tab
 * per entry, in list order, each built from tab_ant_menu and the entry's title string.
 */
package com.milalia.gondesselaludihati.widget.tablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.model.TabEnum;

import java.util.ArrayList;

public class AccountTabLayout extends TabLayout {

	public AccountTabLayout(Context context) {
		super(context);
	}

	public AccountTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AccountTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * An empty list adds no tabs. Existing tabs are never removed, so repeated calls append.
	 */
	public void createTabs(ArrayList<TabEnum> tabList) {
		int total = tabList.size();
		for (int i = 0; i < total; i++) {
			addTab(tabList.get(i).getTitleId());
		}
	}

	private void addTab(int titleId) {
		View root = LayoutInflater.from(getContext()).inflate(R.layout.tab_ant_menu, null);
		((TextView) root.findViewById(R.id.tab_menu_text)).setText(getContext().getString(titleId));
		// The tab takes the inflated view as its custom view before being appended at the end.
		Tab tab = newTab();
		tab.setCustomView(root);
		addTab(tab);
	}

}
