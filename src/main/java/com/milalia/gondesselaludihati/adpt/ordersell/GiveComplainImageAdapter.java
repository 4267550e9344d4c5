/*
 * Shows a horizontal pager of complaint images, one page per entry of a Uri array, with each page
 * displaying its image when the entry is set. Tapping a page stores that page's position on the
 * complaint fragment and then opens a crop screen whose result is delivered back to that same
 * fragment. The fragment and this adapter share the array: it is read only when a page is built,
 * so a changed entry appears only on pages built afterwards.
 */
package com.milalia.gondesselaludihati.adpt.ordersell;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.frg.ordersell.OrderSellGiveComplainFragment;
import com.theartofdev.edmodo.cropper.CropImage;

public class GiveComplainImageAdapter extends PagerAdapter {
    private Context context;
    /**
     * The length fixes the page count, and entries may be null, meaning the slot has no picture
     * yet.
     */
    private Uri[] imagesUri;
    private LayoutInflater inflater;
    private OrderSellGiveComplainFragment giveComplainFragment;

    public GiveComplainImageAdapter(Context context, Uri[] imageIds, OrderSellGiveComplainFragment giveComplainFragment) {
        this.context = context;
        this.imagesUri = imageIds;
        this.giveComplainFragment = giveComplainFragment;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Method Overrides start
     */

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the View that instantiateItem returned, so the cast holds.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // Array length is the page count, so a three-slot array always yields three pages, filled
        // or not.
        return imagesUri.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = inflater.inflate(R.layout.list_order_sell_give_complain_image, container, false);
        ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);

        // A null entry leaves the layout's default image and scale type, but the click listener
        // below is still attached, so an empty slot can be filled by cropping.
        Uri uri = imagesUri[position];
        if (uri != null) {
            holder.image.setImageURI(uri);
            holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int aspectRatioX = context.getResources().getInteger(R.integer.order_sell_give_complain_image_aspect_x);
                int aspectRatioY = context.getResources().getInteger(R.integer.order_sell_give_complain_image_aspect_y);
                int outputImageX = context.getResources().getInteger(R.integer.order_sell_give_complain_image_output_x);
                int outputImageY = context.getResources().getInteger(R.integer.order_sell_give_complain_image_output_y);

                // The position must be stored before the crop screen opens, so the fragment
                // already knows which slot the returned image belongs to when the result arrives.
                giveComplainFragment.setImageIndex(position);

                // Passing the fragment to start makes the crop library deliver its result to that
                // fragment rather than to the activity; the aspect ratio and requested output size
                // come from integer resources.
                CropImage.activity()
                        .setAspectRatio(aspectRatioX, aspectRatioY)
                        .setRequestedSize(outputImageX, outputImageY)
                        .start(context, giveComplainFragment);
            }
        });

        // The returned view is also the page key, matched back by isViewFromObject through equals.
        container.addView(view, 0);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view.equals(o);
    }

    @Override
    public float getPageWidth(int position) {
        // Each page takes 0.38 of the pager width, so about 1 / 0.38 ≈ 2.6 pages are visible at
        // once.
        return 0.38f;
    }

    /* Method Overrides end */




    public static class ViewHolder {
        public final ImageView image;

        public ViewHolder(View view) {
            image = view.findViewById(R.id.image);
        }
    }
}
