/*
 * Shows review images in a ViewPager, one inflated page per stored file name. Each page's image is
 * loaded by Glide from the review image base URL joined with that name. The page count and the
 * page width both follow the size of the images list, so with more than three images several
 * narrow pages share the screen.
 */
package com.milalia.gondesselaludihati.adpt.itm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.hlp.Utility;

import java.util.ArrayList;

/**
 * pager adapter for Review images
 */
public class ItemReviewImagePagerAdapter extends PagerAdapter {

    private LayoutInflater inflater;

    private ArrayList<String> images;

    private Context context;

    public ItemReviewImagePagerAdapter(Context context, ArrayList<String> images) {
        this.context = context;
        this.images = images;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view.equals(o);
    }

    @Override
    public float getPageWidth(int position) {
        // With more than three images each page takes 30% of the pager width. Otherwise the width
        // is split evenly, so all pages fit at once: 2 images give 0.5 each, and 3 give about 0.33
        // each.
        if (getCount() > 3) return 0.3f;
        else return 1f / getCount();
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View itemView = inflater.inflate(R.layout.lirik, container, false);
        ImageView image = itemView.findViewById(R.id.image);
        // The list holds relative names, and the full address is the base URL followed by that
        // name.
        String url = Utility.URL_REVIEW_IMAGE + images.get(position);
        Glide
                .with(context)
                .load(url)
                .apply(Utility.defaultRequestOptions())
                .into(image);
        // The page is added to the container and also returned as the key object, which is why
        // isViewFromObject can compare the two directly.
        container.addView(itemView, 0);
        return itemView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
