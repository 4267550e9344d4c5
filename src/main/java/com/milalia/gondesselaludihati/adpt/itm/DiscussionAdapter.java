/*
 * Shows each Discussion from the list passed in as a row with a circular photo, name, comment
 * text, date and a button that opens the comment screen for that discussion. getView inflates the
 * row layout only when no recycled view is passed, builds a fresh ViewHolder for it, picks the
 * photo base URL from the discussion type, and has Glide load the bitmap into a target that rounds
 * it. The row count and the items come from that list rather than from ArrayAdapter's own storage.
 * The list view uid given at construction is added to every intent the button starts.
 */
package com.milalia.gondesselaludihati.adpt.itm;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.item.DiscussionCommentActivity;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Discussion;

import java.util.ArrayList;

public class DiscussionAdapter extends ArrayAdapter<Discussion> {

    private Context context;
    private int resource;
    /**
     * Backing list read by getCount and getView; the field holds the caller's list by reference,
     * so changes the caller makes to it show here.
     */
    private ArrayList<Discussion> discussions;
    private String view_uid;

    public DiscussionAdapter(Context context, int resource, ArrayList<Discussion> discussions, String view_uid) {
        // Only the context and layout id go to the superclass, so ArrayAdapter's own item store
        // stays empty and the overrides below read discussions instead.
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.discussions = discussions;
        this.view_uid = view_uid; // List view uid
    }

    /**
     * Looks up the five row views by id on each call; a layout passed as resource that lacks one
     * of these ids leaves that field null.
     */
    public static class ViewHolder {
        public final ImageView image;
        public final TextView nameText;
        public final TextView commentText;
        public final TextView dateText;
        public final Button viewButton;

        public ViewHolder(View view) {
            image = view.findViewById(R.id.image);
            nameText = view.findViewById(R.id.name);
            commentText = view.findViewById(R.id.comment);
            dateText = view.findViewById(R.id.date);
            viewButton = view.findViewById(R.id.view_discussion);
        }
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, so only a null convertView costs an inflate;
        // attachToRoot is false because the list adds the row itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        // Set view holder
        final ViewHolder viewHolder = new ViewHolder(convertView);

        // Set view holder
        convertView.setTag(viewHolder);

        // Item
        final Discussion discussion = discussions.get(position);

        // Load discussion image using Glide
        // Get photo url by image type
        String imageUrl = (discussion.type == 0 ? (Utility.URL_USER_PHOTO + discussion.photo) : (Utility.URL_APP_ICON + discussion.photo));

        // The URL above uses type 0 for the user-photo base and any other type for the app-icon
        // base, e.g. type 2 with photo "a.png" gives URL_APP_ICON + "a.png"; userPhoto is final so
        // the anonymous target below can reach it.
        final ImageView userPhoto = viewHolder.image;

        // Load image using Glide with rounded bitmap target
        Glide.with(getContext()).asBitmap().load(imageUrl).apply(Utility.centerCropRequestOptions())
                .into(new BitmapImageViewTarget(userPhoto) {
                    // Instead of setting the plain bitmap, wraps the decoded bitmap in a drawable
                    // marked circular, so the photo shows clipped to a circle.
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory
                                .create(getContext().getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        userPhoto.setImageDrawable(circularBitmapDrawable);
                    }
                });

        // Name
        viewHolder.nameText.setText(discussion.name);

        // Comment
        viewHolder.commentText.setText(discussion.comment);

        // Date
        viewHolder.dateText.setText(discussion.creation_date);

        // View button
        viewHolder.viewButton.setOnClickListener(new View.OnClickListener() {
            // Sends two ids: the list uid from the constructor and the uid of the discussion
            // captured for this position, so the opened screen gets both the list and the entry.
            @Override
            public void onClick(View v) {
                // Start activity for view discussion detail
                Intent intent = new Intent(getContext(), DiscussionCommentActivity.class);

                // Put view_uid
                intent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, view_uid);
                intent.putExtra(Utility.EXTRA_SELECTED_DISCSUSSION_VIEW_ID, discussion.view_uid);

                // Start activity
                context.startActivity(intent);
            }
        });

        // View button text color
        Utility.changeTextColor(context, viewHolder.viewButton);

        return convertView;
    }


    /**
     * Must be at least any position getView is asked for, since getView indexes discussions
     * directly.
     */
    @Override
    public int getCount() {
        return discussions.size();
    }
}
