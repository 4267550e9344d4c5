/*
 * Pages through a fixed set of complaint image slots, each showing its chosen image or, when the
 * slot is null, whatever the layout shows by default. Tapping a slot records its index on the
 * owning fragment and then opens the crop screen, with the aspect ratio and output size taken from
 * integer resources. The crop result is delivered to that fragment. The Uri array is held by
 * reference, so a slot the fragment fills is shown once its page is created again.
 */
package com.milalia.gondesselaludihati.adpt.rer;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.frg.order.OrderGiveComplainFragment;
import com.theartofdev.edmodo.cropper.CropImage;

public class OrderGiveComplainImageAdapter extends PagerAdapter {
    private LayoutInflater inflater;

    private Context context;
    private Uri[] imagesUri;
    private OrderGiveComplainFragment giveComplainFragment;

    /**
     * The fragment is needed twice: to store the tapped index and as the target that receives the
     * crop result.
     */
    public OrderGiveComplainImageAdapter(Context context, Uri[] imagesUri, OrderGiveComplainFragment giveComplainFragment) {
        this.context = context;
        this.imagesUri = imagesUri;
        this.giveComplainFragment = giveComplainFragment;

        inflater = LayoutInflater.from(context);
    }

    @Override public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return this.imagesUri.length;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup view, final int position) {
        View layout = inflater.inflate(R.layout.liogci, view, false);

        ViewHolder viewHolder = new ViewHolder(layout);
        layout.setTag(viewHolder);

        Uri imageUri = this.imagesUri[position];
        // A null entry means no image has been picked for that slot yet, so the page keeps its
        // layout default image and scale type.
        if(imageUri != null) {
            viewHolder.image.setImageURI(imageUri);
            viewHolder.image.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        viewHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // These four values are read on each tap, so the crop settings always match the
                // current resources.
                int aspect_x = context.getResources().getInteger(R.integer.order_give_complain_image_aspect_x);
                int aspect_y = context.getResources().getInteger(R.integer.order_give_complain_image_aspect_y);
                int output_x = context.getResources().getInteger(R.integer.order_give_complain_image_output_x);
                int output_y = context.getResources().getInteger(R.integer.order_give_complain_image_output_y);

                // The index is stored before the crop starts, so the fragment can tell which slot
                // the cropped image belongs to when the result comes back.
                giveComplainFragment.setImageIndex(position);

                CropImage.activity()
                        .setAspectRatio(aspect_x, aspect_y)
                        .setRequestedSize(output_x, output_y)
                        .start(context, giveComplainFragment);
            }
        });

        // The page is added to the container and also returned as its key, which is what
        // isViewFromObject compares.
        view.addView(layout, 0);

        return layout;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view.equals(object);
    }

    @Override
    public float getPageWidth(int position) {
        // Each page takes 38% of the pager width. That fits two full pages (0.76) plus part of a
        // third on screen, whatever the slot count.
        return 0.38f;
    }

    public static class ViewHolder {
        public final ImageView image;

        public ViewHolder(View view) {
            image = view.findViewById(R.id.image);
        }
    }
}
