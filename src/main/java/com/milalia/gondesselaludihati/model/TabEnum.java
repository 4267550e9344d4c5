/*
 * An immutable pair of an int title id and a Fragment, read through getters; it is a plain class,
 * not a Java enum.
 */
package com.milalia.gondesselaludihati.model;

import androidx.fragment.app.Fragment;

public class TabEnum {
    private final int titleId;
    private final Fragment fragment;

    public TabEnum(int titleId, Fragment fragment) {
        this.titleId = titleId;
        this.fragment = fragment;
    }

    public int getTitleId() {
        return titleId;
    }

    public Fragment getFragment() {
        return fragment;
    }
}
