/*
 * Supplies onboarding slides to a ViewPager, one page per Onboard entry. Each page is inflated
 * from the slide layout and its image is loaded by Glide from the slider base URL joined with the
 * entry's image name. The page view itself is the key object the pager uses to match, add and
 * remove pages.
 */
package com.milalia.gondesselaludihati.adpt.myapp.Onboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Onboard;

import java.util.ArrayList;

public class MyAppOnboardAdapter extends PagerAdapter {
    private Context context;
    private ArrayList<Onboard> onboards;
    private LayoutInflater inflater;

    public MyAppOnboardAdapter(Context context, ArrayList<Onboard> onboards) {
        this.context = context;
        this.onboards = onboards;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = inflater.inflate(R.layout.list_onboard_slide,container,false);
        ImageView imageView = view.findViewById(R.id.image);
        // The image name is appended to the base URL as it is, with no separator or encoding added
        // here.
        String url = Utility.URL_APP_SLIDER + onboards.get(position).image;
        Glide.with(context).load(url).apply(Utility.defaultRequestOptions()).into(imageView);
        // Inserted at index 0 rather than appended; the pager finds pages through
        // isViewFromObject, not by child order.
        container.addView(view,0);
        return view;
    }

    @Override
    public int getCount() {
        return onboards.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }
}
