/*
 * Feeds an App's slider images to a ViewPager, one page per Slider. instantiateItem inflates a
 * page, loads Utility.URL_APP_SLIDER plus the slider's image name through Glide, adds the page to
 * the container and returns the view itself as the page key. isViewFromObject and destroyItem rely
 * on that key. Tapping a page that names a component opens that component through
 * AppLayoutGenerator.
 */
package com.milalia.gondesselaludihati.adpt.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.hlp.AppLayoutGenerator;
import com.milalia.gondesselaludihati.model.App;
import com.milalia.gondesselaludihati.model.Slider;

import java.util.ArrayList;

public class AppSliderAdapter extends PagerAdapter {
    private Context context;
    private App app;
    private ArrayList<Slider> sliders;
    private LayoutInflater inflater;

    public AppSliderAdapter(Context context, App app) {
        this.context = context;
        this.app = app;
        // Holds app.sliders by reference. getCount and instantiateItem read it directly, so it
        // must not be null.
        this.sliders = app.sliders;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View) view);
    }

    @Override
    public int getCount() {
        return sliders.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Slider slider = sliders.get(position);
        View itemView = inflater.inflate(R.layout.list_app_slide, container, false);

        ImageView imageView = (ImageView) itemView
                .findViewById(R.id.image);

        String url = Utility.URL_APP_SLIDER + slider.image;
        Glide.with(context).load(url)
                .apply(Utility.defaultRequestOptions())
                .into(imageView);

        container.addView(itemView, 0);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (slider.component_view_uid != null) {
                    // Finds the component whose view_uid equals the slider's. With no match the
                    // index stays 0 and the first component opens. With duplicates the last match
                    // wins; for example, matches at indexes 1 and 3 give 3.
                    int position = 0;
                    int componentSize = app.components.size();
                    for (int i = 0; i < componentSize; i++) {
                        if (app.components.get(i).view_uid.equals(slider.component_view_uid)) {
                            position = i;
                        }
                    }
                    AppLayoutGenerator.loadComponentFromListSlider(context, app, position);
                }
            }
        });


        return itemView;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view.equals(o);
    }
}
