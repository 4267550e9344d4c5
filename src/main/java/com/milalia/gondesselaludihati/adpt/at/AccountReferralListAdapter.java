/*
 * Binds a list of Account records to RecyclerView rows that show name, username, a formatted
 * commission and a circular profile photo. onCreateViewHolder inflates a row and caches its four
 * views in a ViewHolder. onBindViewHolder reads the account at that position and fills those
 * views. getItemCount reports the size of the held list, so that list alone decides how many rows
 * exist.
 */
package com.milalia.gondesselaludihati.adpt.at;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.frg.at.AccountReferralListFragment;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Account;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Users who registered with the current user's referral code.
 */

public class AccountReferralListAdapter extends RecyclerView.Adapter<AccountReferralListAdapter.ViewHolder> {
    private Context context;
    /**
     * Held by reference, not copied, so changes the caller makes to this list reach the rows only
     * after the adapter is notified of them.
     */
    private ArrayList<Account> accounts;

    public AccountReferralListAdapter(Context context, ArrayList<Account> accounts, AccountReferralListFragment fragment) {
        this.context = context;
        this.accounts = accounts;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView photo;
        public final TextView nameText;
        public final TextView usernameText;
        public final TextView commissionText;

        public ViewHolder(View view) {
            super(view);
            photo = view.findViewById(R.id.photo);
            nameText = view.findViewById(R.id.name);
            usernameText = view.findViewById(R.id.username);
            commissionText = view.findViewById(R.id.commission);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot applies the parent's layout params while leaving
        // RecyclerView to attach the row itself.
        View itemView = LayoutInflater.from(context).inflate(R.layout.list_account_referral_list, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Account account = accounts.get(position);

        holder.nameText.setText(account.name);
        holder.usernameText.setText(account.username);
        // The commission value is placed into the format string from resources using the default
        // locale, so the shape of the text comes from the string resource.
        holder.commissionText.setText(String.format(Locale.getDefault(), context.getString(R.string.account_referral_list_commission), account.referral_commision_custom_app));

        final ImageView photo = holder.photo;
        // Glide loads the photo as a Bitmap from the user photo base URL plus the account's photo
        // name, center-cropped by the shared options. A custom target is used so the bitmap can be
        // rounded before it is shown.
        Glide.with(context).asBitmap().load(Utility.URL_USER_PHOTO + account.photo).apply(Utility.centerCropRequestOptions())
                .into(new BitmapImageViewTarget(photo) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        // Wrapping the bitmap in a RoundedBitmapDrawable marked circular clips it
                        // to a circle. The final photo local is captured so the anonymous target
                        // can set it.
                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory
                                .create(context.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        photo.setImageDrawable(circularBitmapDrawable);
                    }
                });
    }

    @Override
    public int getItemCount() {
        // The row count follows the backing list directly, so an empty list shows no rows.
        return accounts.size();
    }
}
