/*
 * Abstract base exposing the Item being edited and a state code, which the subclasses shown set to
 * 0 (create) or 1 (update).
 */
package com.milalia.gondesselaludihati.act.mylist;

import com.milalia.gondesselaludihati.act.CustomActivity;
import com.milalia.gondesselaludihati.model.Item;

public abstract class MyListActivity extends CustomActivity {
    public abstract Item getItem();

    public abstract int getState();
}
