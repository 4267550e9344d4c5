/*
 * Renders product reviews, each row showing the reviewer's photo cropped to a circle, the name,
 * the comment, a rating drawn into a layout, and a pager of review images when there are any. As
 * in the order list, the reviews stay in this class's field rather than in ArrayAdapter, so
 * getCount and getView both read Reviews. Drawing the rating casts the adapter's context to
 * Activity, so the adapter has to be built with an Activity context.
 */
package com.milalia.gondesselaludihati.adpt.itm;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Review;

import java.util.ArrayList;

/**
 * adapter untuk comment serta rating dan gambar
 */
public class ItemReviewAdapter extends ArrayAdapter<Review> {

    private ArrayList<Review> Reviews;

    private Context context;
    private int resource;

    public ItemReviewAdapter(@NonNull Context context, int resource, ArrayList<Review> Reviews) {
        // No list goes to the superclass, so the getCount override below is the only source of the
        // row count.
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.Reviews = Reviews;
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        // A fresh holder is built and tagged on every bind, so child views are looked up again
        // even for recycled rows.
        final ViewHolder holder = new ViewHolder(convertView);
        convertView.setTag(holder);

        // dapatin info
        final Review Review = Reviews.get(position);

        // tarug foto user
        final String photo = Utility.URL_USER_PHOTO + Review.photo;
        final ImageView image = holder.image;
        // asBitmap makes Glide deliver a Bitmap, which setResource below wraps in a circular
        // drawable after the center crop.
        Glide
                .with(getContext())
                .asBitmap()
                .load(photo)
                .apply(Utility.centerCropRequestOptions())
                .into(new BitmapImageViewTarget(image) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        // Overriding setResource replaces Glide's plain bitmap display, so the
                        // photo appears as a circle.
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        image.setImageDrawable(circularBitmapDrawable);
                    }
                });

        holder.nameText.setText(Review.name);
        holder.commentText.setText(Review.comment);

        // The cast throws ClassCastException if the context is not an Activity.
        Utility.setRating(((Activity) getContext()), holder.ratingLayout, Review.rating);

        // tarug halaman gambar
        if (Review.imagesView.size() > 0) {
            holder.imagesPager.setVisibility(View.VISIBLE);
            // A new image adapter is made on every bind, so the pager always shows this review's
            // images, never those of a recycled row.
            holder.imagesPager.setAdapter(new ItemReviewImagePagerAdapter(context, Review.imagesView));
            // The dimension resource is a float in pixels, and the cast to int truncates it.
            holder.imagesPager.setPageMargin((int) context.getResources().getDimension(R.dimen.review_images_pager_margin));
        } else {
            // Hiding the pager on empty stops a recycled row from still showing another review's
            // images.
            holder.imagesPager.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return Reviews.size();
    }

    /**
     * Holds one review row's views; it is rebuilt on every getView rather than read back from the
     * tag.
     */
    public static class ViewHolder {

        public final ImageView image;
        public final TextView nameText;
        public final LinearLayout ratingLayout;
        public final TextView commentText;
        public final ViewPager imagesPager;

        public ViewHolder(View itemView) {

            image = itemView.findViewById(R.id.image);
            nameText = itemView.findViewById(R.id.name);
            ratingLayout = itemView.findViewById(R.id.rating_layout);
            commentText = itemView.findViewById(R.id.comment);
            imagesPager = itemView.findViewById(R.id.review_images_pager);
        }
    }
}
