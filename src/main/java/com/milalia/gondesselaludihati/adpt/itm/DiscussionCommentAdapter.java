/*
 * Binds a list of Discussion entries as comment rows with a circular photo, name, text and date,
 * without an action button. getView follows the same steps as the discussion list: inflate only
 * when no recycled view is passed, bind a holder, choose the photo base URL by type, and let Glide
 * round the loaded bitmap. The holder it builds is DiscussionAdapter.ViewHolder, whose button
 * field is never used here, so a row layout without that id still binds. The count comes from the
 * list passed in.
 */
package com.milalia.gondesselaludihati.adpt.itm;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Discussion;

import java.util.ArrayList;

public class DiscussionCommentAdapter extends ArrayAdapter<Discussion> {

    private Context context;
    private int resource;
    /**
     * Held by reference; getCount and getView both index into it.
     */
    private ArrayList<Discussion> discussions;

    public DiscussionCommentAdapter(Context context, int resource, ArrayList<Discussion> discussions) {
        // The superclass gets no items, so its own store stays empty and getCount below supplies
        // the size.
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.discussions = discussions;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a null convertView is inflated; a recycled row is rebound in place.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        // Set view holder
        final DiscussionAdapter.ViewHolder viewHolder = new DiscussionAdapter.ViewHolder(convertView);

        // Set view holder
        convertView.setTag(viewHolder);

        // Item
        Discussion discussionComment = discussions.get(position);

        // Load discussion image using Glide
        // Get photo url by image type
        String imageUrl = (discussionComment.type == 0 ? (Utility.URL_USER_PHOTO + discussionComment.photo) : (Utility.URL_APP_ICON + discussionComment.photo));

        // The URL above takes the user-photo base for type 0 and the app-icon base for anything
        // else, e.g. type 1 with photo "b.png" gives URL_APP_ICON + "b.png".
        final ImageView userPhoto = viewHolder.image;

        // Load image using Glide with rounded bitmap target
        Glide.with(getContext()).asBitmap().load(imageUrl).apply(Utility.centerCropRequestOptions())
                .into(new BitmapImageViewTarget(userPhoto) {
                    // Replaces the plain bitmap with a circular drawable built from it before it
                    // reaches the photo view.
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory
                                .create(getContext().getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        userPhoto.setImageDrawable(circularBitmapDrawable);
                    }
                });

        // Name
        viewHolder.nameText.setText(discussionComment.name);

        // Comment
        viewHolder.commentText.setText(discussionComment.comment);

        // Date
        viewHolder.dateText.setText(discussionComment.creation_date);

        return convertView;
    }


    /**
     * Size of the caller's list, which bounds the positions getView receives.
     */
    @Override
    public int getCount() {
        return discussions.size();
    }


    /**
     * Looks up the photo, name, comment and date views once by id from a row view.
     */
    public static class ViewHolder {
        public final ImageView image;
        public final TextView nameText;
        public final TextView commentText;
        public final TextView dateText;

        public ViewHolder(View view) {
            image = view.findViewById(R.id.image);
            nameText = view.findViewById(R.id.name);
            commentText = view.findViewById(R.id.comment);
            dateText = view.findViewById(R.id.date);
        }
    }

}
