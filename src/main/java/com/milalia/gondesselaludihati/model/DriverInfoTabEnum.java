/*
 * An immutable holder that pairs an int title id and an int icon id with a Fragment. It is a plain
 * class with getters, not a Java enum, so instances come from new.
 */
package com.milalia.gondesselaludihati.model;

import androidx.fragment.app.Fragment;

public class DriverInfoTabEnum {
    private final int titleId;
    private final int iconId;
    private final Fragment fragment;

    public DriverInfoTabEnum(int titleId, int iconId, Fragment fragment) {
        this.titleId = titleId;
        this.iconId = iconId;
        this.fragment = fragment;
    }

    public int getTitleId() {
        return titleId;
    }

    public int getIconId() {
        return iconId;
    }

    public Fragment getFragment() {
        return fragment;
    }
}
