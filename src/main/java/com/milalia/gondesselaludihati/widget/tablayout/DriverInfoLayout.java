/*
 * A tab bar that makes one tab per DriverInfoTabEnum in the given list, in list order. Each tab
 * shows the entry's title string and icon drawable in a tab_driver_info view.
 */
package com.milalia.gondesselaludihati.widget.tablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.model.DriverInfoTabEnum;

import java.util.ArrayList;

public class DriverInfoLayout extends TabLayout {

	public DriverInfoLayout(Context context) {
		super(context);
	}

	public DriverInfoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DriverInfoLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Title and icon are read from the same entry, so each tab pairs them. Tabs are only appended,
	 * never cleared, and an empty list adds none.
	 */
	public void createTabs(ArrayList<DriverInfoTabEnum> menu) {
		int total = menu.size();
		for (int i = 0; i < total; i++) {
			addTab(menu.get(i).getTitleId(), menu.get(i).getIconId());
		}
	}

	private void addTab(int titleId, int icnId) {
		View root = LayoutInflater.from(getContext()).inflate(R.layout.tab_driver_info, null);
		TextView text = root.findViewById(R.id.tab_menu_text);
		ImageView icon = root.findViewById(R.id.tab_menu_icon);
		text.setText(getContext().getString(titleId));
		// setImageResource takes a drawable resource id, so getIconId is expected to supply one.
		icon.setImageResource(icnId);
		Tab tab = newTab();
		tab.setCustomView(root);
		addTab(tab);
	}

}
