/*
 * A tab bar that builds one custom tab per constant of Utility.AccountSettingTabEnum, in
 * declaration order. Each tab is an inflated view that shows the constant's title string.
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

public class AccountSettingTabLayout extends TabLayout {

	public AccountSettingTabLayout(Context context) {
		super(context);
	}

	public AccountSettingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AccountSettingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Tabs are appended without clearing existing ones, so calling this twice doubles the set.
	 */
	public void createTabs() {
		int total = Utility.AccountSettingTabEnum.values().length;
		for (int i = 0; i < total; i++) {
			addTab(Utility.AccountSettingTabEnum.values()[i].getTitleId());
		}
	}

	private void addTab(int titleId) {
		// The view is inflated without a parent. setCustomView attaches it to the new tab, which
		// is then appended.
		View root = LayoutInflater.from(getContext()).inflate(R.layout.tab_act_stg_menu, null);
		((TextView) root.findViewById(R.id.tab_menu_text)).setText(getContext().getString(titleId));
		Tab tab = newTab();
		tab.setCustomView(root);
		addTab(tab);
	}

}
