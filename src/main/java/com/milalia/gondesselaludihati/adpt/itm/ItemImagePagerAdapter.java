/*
 * Feeds a ViewPager with one page per image name, each page an inflated layout whose ImageView
 * Glide fills from the item-image base URL plus that name. instantiateItem adds the page to the
 * container and returns the page view itself as the key, so isViewFromObject compares the view
 * with that key and destroyItem casts it back to a View to remove it.
 */
package com.milalia.gondesselaludihati.adpt.itm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.hlp.Utility;

import java.util.ArrayList;

public class ItemImagePagerAdapter extends PagerAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<String> images;

    public ItemImagePagerAdapter(Context context, ArrayList<String> images) {
        this.context = context;
        this.images = images;

        // One inflater is built from the context and reused for every page.
        inflater = LayoutInflater.from(context);
    }

    /**
     * object is the page view returned by instantiateItem, so the cast holds.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // attachToRoot is false because the page is added to the container explicitly below; e.g.
        // name "a.jpg" loads URL_ITEM_IMAGE + "a.jpg".
        View view = inflater.inflate(R.layout.liigs, container, false);

        // Image view
        ImageView image = view.findViewById(R.id.image);

        // Get full item image url string
        String urlImage = Utility.URL_ITEM_IMAGE + images.get(position);

        // Using glide for loading image
        Glide.with(context).load(urlImage).apply(Utility.defaultRequestOptions()).into(image);

        container.addView(view, 0);
        // The view doubles as the page key checked in isViewFromObject.
        return view;
    }

    /**
     * True only for the view instantiateItem returned for that page.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }
}
