/*
 * Immutable holder that pairs three int identifiers for a tab's title, icon and icon colour with
 * the Fragment the tab shows; values are stored as given and only read back through getters.
 */
package com.milalia.gondesselaludihati.model;

import androidx.fragment.app.Fragment;

public class MainTabMenu {
    private final int titleId;
    private final int iconId;
    private final int iconColorId;
    private final Fragment fragment;

    public MainTabMenu(int titleId, int iconId, int iconColorId, Fragment fragment) {
        this.titleId = titleId;
        this.iconId = iconId;
        this.iconColorId = iconColorId;
        this.fragment = fragment;
    }

    public int getTitleId() {
        return titleId;
    }

    public int getIconId() {
        return iconId;
    }

    public int getIconColorId() {
        return iconColorId;
    }

    public Fragment getFragment() {
        return fragment;
    }
}
