/*
 * Abstract base for search screens, whose subclasses implement search() to reload results.
 */
package com.milalia.gondesselaludihati.act.main;

import com.milalia.gondesselaludihati.act.CustomActivity;

public abstract class SearchLabelActivity extends CustomActivity {

    public abstract void search();

}
