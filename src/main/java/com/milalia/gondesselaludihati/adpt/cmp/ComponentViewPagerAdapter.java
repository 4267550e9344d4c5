/*
 * Serves one ViewPager page per app component, delegating page construction to
 * ComponentViewGenerator with the same context, color index, app and request for every page. Each
 * page's key object is the page view itself: instantiateItem adds the generated view to the
 * container and returns it, destroyItem removes it, and isViewFromObject matches the two by
 * equality.
 */
package com.milalia.gondesselaludihati.adpt.cmp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.hlp.ComponentViewGenerator;
import com.milalia.gondesselaludihati.model.App;

/**
 * Pager adapter of the top/bottom tab layout, one page per app component.
 */

public class ComponentViewPagerAdapter extends PagerAdapter {
    private Context context;
    private App app;
    private int colorIndex;
    private StringRequest strReq;

    public ComponentViewPagerAdapter(Context context, App app, int colorIndex, StringRequest strReq) {
        this.context = context;
        this.app = app;
        this.colorIndex = colorIndex;
        this.strReq = strReq;
    }

    @Override
    public int getCount() {
        // Reads the list size on each call, so the page count follows the current contents of
        // app.components.
        return app.components.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The generated view has to be added to the container here; returning it alone would not
        // place it in the pager.
        View itemView = ComponentViewGenerator.generateView(context, container, app.components.get(position), colorIndex, app, strReq);
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // This works because instantiateItem returns the view itself as the key object.
        return view.equals(o);
    }
}
