/*
 * A tab bar built from an App's components: each non-null component becomes a tab whose icon is
 * loaded by Glide. When the app's font_type is 1, the tab also shows the component's name and an
 * optional count. All styling choices come from fields of the App.
 */
package com.milalia.gondesselaludihati.widget.tablayout;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.App;
import com.milalia.gondesselaludihati.model.Component;

import java.util.Locale;

public class AppViewTabLayout extends TabLayout {

	private Context context;

	public AppViewTabLayout(Context context) {
		super(context);
		this.context = context;
	}

	public AppViewTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public AppViewTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public void createTabs(App app) {
		int total = app.components.size();
		for (int i = 0; i < total; i++) {
			addTab(app, i);
		}
	}

	/**
	 * Null components are skipped, so there can be fewer tabs than components and tab positions
	 * can differ from component indexes.
	 */
	private void addTab(App app, int i) {
		Component component = app.components.get(i);
		if (component != null) {
			View root;
			if (app.font_type == 1) {
				root = LayoutInflater.from(getContext()).inflate(R.layout.ap_view_menu_icn, null);
				TextView text = root.findViewById(R.id.tab_menu_text);
				text.setText(component.name);

				TextView textNum = root.findViewById(R.id.tab_menu_text_num);
				// The count shows only when the app's num_list is 1 and the component's category
				// is 1. Otherwise the view is GONE and takes no space.
				if (app.num_list == 1 && component.category == 1) {
					textNum.setVisibility(View.VISIBLE);
					textNum.setText(String.format(Locale.getDefault(), context.getString(R.string.list_count), component.list_count));
				} else textNum.setVisibility(View.GONE);

				// A custom font color applies only to premium apps and is skipped when it equals
				// white, which leaves the layout's colors.
				if (app.premium_flag && app.color_font != Color.WHITE) {
					text.setTextColor(app.color_font);
					textNum.setTextColor(app.color_font);
				}
			} else {
				root = LayoutInflater.from(getContext()).inflate(R.layout.ap_view_menu_icn_no_text, null);
			}

			ImageView icon = root.findViewById(R.id.tab_menu_icon);
			// The icon name is appended to a fixed base URL. Glide loads it asynchronously, so the
			// tab may appear before its image.
			String iconUrl = Utility.URL_COMP_ICON + component.icon;
			Glide.with(context).load(iconUrl).apply(Utility.defaultRequestOptions()).into(icon);
			Tab tab = newTab();
			tab.setCustomView(root);
			addTab(tab);
		}
	}

}
