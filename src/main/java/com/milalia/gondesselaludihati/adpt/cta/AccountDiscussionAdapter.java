/*
 * Fills discussion rows, each showing the discussed item's image and title above the commenter's
 * circular photo, name, comment and creation date. Each row has two click targets: the item area
 * starts the item view screen, and the rest of the row starts the comment thread screen. Both
 * launch through the fragment with the same request code, so the fragment receives either result.
 * Rows are recycled through a ViewHolder kept in the view tag, and the discussion list lives in a
 * field that getCount reads instead of the base adapter's own storage.
 */
package com.milalia.gondesselaludihati.adpt.cta;

import android.content.Context;
import android.content.Intent;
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
import com.milalia.gondesselaludihati.act.item.DiscussionCommentActivity;
import com.milalia.gondesselaludihati.act.item.ItemViewActivity;
import com.milalia.gondesselaludihati.frg.at.AccountDiscussionFragment;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Discussion;

import java.util.ArrayList;

/**
 * The user's discussions: the item part of a row opens the item, the rest opens the discussion thread.
 */

public class AccountDiscussionAdapter extends ArrayAdapter<Discussion> {
    private Context context;
    private int resource;
    private ArrayList<Discussion> discussions;
    private AccountDiscussionFragment fragment;

    public AccountDiscussionAdapter(Context context, int resource, ArrayList<Discussion> discussions, AccountDiscussionFragment fragment) {
        // No list is passed to the base adapter, so the getCount override below is what makes rows
        // appear.
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.discussions = discussions;
        this.fragment = fragment;
    }

    public static class ViewHolder {
        public final View itemLayout;
        public final ImageView itemImage;
        public final TextView itemTitleText;
        public final ImageView image;
        public final TextView nameText;
        public final TextView commentText;
        public final TextView dateText;

        public ViewHolder(View view) {
            itemLayout = view.findViewById(R.id.item_layout);
            itemImage = view.findViewById(R.id.item_image);
            itemTitleText = view.findViewById(R.id.item_title);
            image = view.findViewById(R.id.image);
            nameText = view.findViewById(R.id.name);
            commentText = view.findViewById(R.id.comment);
            dateText = view.findViewById(R.id.date);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only newly inflated rows get a ViewHolder, while recycled rows reuse the one already
        // stored in their tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(resource, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        final Discussion discussion = discussions.get(position);

        viewHolder.itemTitleText.setText(discussion.list_title);
        // The item image name is appended to the item image base URL and loaded with the shared
        // default request options.
        Glide.with(context).load(Utility.URL_ITEM_IMAGE + discussion.list_image)
                .apply(Utility.defaultRequestOptions()).into(viewHolder.itemImage);

        // Discussions of TYPE_USER take their photo from the user photo base URL. Any other type
        // uses the app icon base URL with the same photo name.
        String imageUrl = (discussion.type == Discussion.TYPE_USER ? (Utility.URL_USER_PHOTO + discussion.photo) : (Utility.URL_APP_ICON + discussion.photo));
        final ImageView userPhoto = viewHolder.image;
        // The commenter image is loaded as a Bitmap into a custom target so it can be turned into
        // a circular drawable before display.
        Glide.with(context).asBitmap().load(imageUrl).apply(Utility.centerCropRequestOptions())
                .into(new BitmapImageViewTarget(userPhoto) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory
                                .create(context.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        userPhoto.setImageDrawable(circularBitmapDrawable);
                    }
                });

        viewHolder.nameText.setText(discussion.name);
        viewHolder.commentText.setText(discussion.comment);
        viewHolder.dateText.setText(discussion.creation_date);

        // The item layout has its own listener, so a tap inside it starts ItemViewActivity and is
        // not also handled by the row listener below.
        viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ItemViewActivity.class);
                // The item screen needs only the item's list view id.
                intent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, discussion.list_view_uid);
                fragment.startActivityForResult(intent, Utility.REQUEST_ACCOUNT_VIEW_ORDER_DISCUSSION);
            }
        });

        // Set on every bind so that a recycled row opens the thread of the discussion now shown,
        // not the one it held before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, DiscussionCommentActivity.class);
                intent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, discussion.list_view_uid);
                // The comment screen receives both ids, the item's list view id and the
                // discussion's own view id, under EXTRA_SELECTED_DISCSUSSION_VIEW_ID.
                intent.putExtra(Utility.EXTRA_SELECTED_DISCSUSSION_VIEW_ID, discussion.view_uid);
                // Starting through the fragment, not the context, routes the result to the
                // fragment's onActivityResult under REQUEST_ACCOUNT_VIEW_ORDER_DISCUSSION.
                fragment.startActivityForResult(intent, Utility.REQUEST_ACCOUNT_VIEW_ORDER_DISCUSSION);
            }
        });

        return convertView;
    }

    @Override
    public int getCount() {
        return discussions.size();
    }
}
