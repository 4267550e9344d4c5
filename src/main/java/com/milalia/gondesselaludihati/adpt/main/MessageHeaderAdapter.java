package com.milalia.gondesselaludihati.adpt.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.msg.MessageConversationActivity;
import com.milalia.gondesselaludihati.frg.main.MessageHeaderFragment;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.MessageHeader;

import java.util.ArrayList;

/**
 * Adapter list header pesen
 */
public class MessageHeaderAdapter extends ArrayAdapter<MessageHeader> {

    private static final String TAG = MessageHeaderAdapter.class.getSimpleName();

    private MessageHeaderFragment messageHeaderFragment;

    private Context context;

    private int resource;

    private ArrayList<MessageHeader> messages;

    public MessageHeaderAdapter(@NonNull Context context, int resource, ArrayList<MessageHeader> messages, MessageHeaderFragment messageHeaderFragment) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.messages = messages;
        this.messageHeaderFragment = messageHeaderFragment;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        final MessageHeader message = messages.get(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        final ViewHolder viewHolder = new ViewHolder(convertView);
        convertView.setTag(viewHolder);

        viewHolder.titleText.setText(message.to_name);

        String photo = message.to_type == 0 ? Utility.URL_USER_PHOTO + message.to_image : Utility.URL_APP_ICON + message.to_image;
        final ImageView userPhoto = viewHolder.icon;
        Glide
                .with(getContext())
                .asBitmap()
                .load(photo)
                .apply(Utility.centerCropRequestOptions())
                .into(new BitmapImageViewTarget(userPhoto) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        userPhoto.setImageDrawable(circularBitmapDrawable);
                    }
                });

        String last_date = message.last_date;

        viewHolder.timeText.setText(Utility.getFriendlyTimeString(last_date));

        if (message.unread > 0) {

            viewHolder.titleText.setTypeface(viewHolder.titleText.getTypeface(), Typeface.BOLD);

            viewHolder.numMessagesView.setText(String.valueOf(message.unread));
            viewHolder.numMessagesView.setVisibility(View.VISIBLE);
            Utility.changeBackgroundColor(context, viewHolder.numMessagesView);

        } else {
            viewHolder.titleText.setTypeface(viewHolder.titleText.getTypeface(), Typeface.NORMAL);
            viewHolder.numMessagesView.setVisibility(View.INVISIBLE);
        }

        viewHolder.contentText.setText(message.last_content);

        if (message.is_admin == 1 || (message.to_type == 1 && message.to_id.equals(context.getString(R.string.app_view_uid)))) {
            viewHolder.adminText.setVisibility(View.VISIBLE);
            Utility.changeBackgroundColor(context, viewHolder.adminText);
        } else {
            viewHolder.adminText.setVisibility(View.GONE);
        }

        // buka percakapan pesen
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), MessageConversationActivity.class);
                intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_ADMIN_FLAG, messageHeaderFragment.adminFlag);
                intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_TYPE, message.from_type);
                intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_VIEW_ID, message.from_id);
                intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_TYPE, message.to_type);
                intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, message.to_id);
                messageHeaderFragment.startActivityForResult(intent, Utility.REQUEST_READ_MESSAGE);
            }
        });

        // pijen buat pesen item sebagai hapok
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                CharSequence[] items = new CharSequence[]{
                        getContext().getString(R.string.message_header_options_remove)
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getContext().getString(R.string.message_header_options_title));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case 0:
                                AlertDialog alertDialog = (new AlertDialog.Builder(context))
                                        .setTitle(context.getString(R.string.message_header_remove_title))
                                        .setMessage(context.getString(R.string.message_header_remove_message))
                                        .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                messageHeaderFragment.removeMessage(message.from_type, message.from_id, message.to_type, message.to_id, viewHolder.contentText);
                                            }
                                        })
                                        .setNegativeButton(context.getString(R.string.cancel), null
                                        )
                                        .create();
                                alertDialog.setOnShowListener(Utility.getDefaultOnShowListener(context, alertDialog));
                                alertDialog.show();
                        }
                    }
                });
                builder.show();
                return false;
            }
        });

        viewHolder.appView.setVisibility(View.GONE);

        return convertView;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    public static class ViewHolder {

        public final ImageView icon;
        public final TextView titleText;
        public final TextView contentText;
        public final TextView adminText;
        public final TextView timeText;
        public final TextView numMessagesView;
        public final TextView appView;

        public ViewHolder(View view) {
            icon = view.findViewById(R.id.icon);
            titleText = view.findViewById(R.id.title_text);
            contentText = view.findViewById(R.id.content_text);
            adminText = view.findViewById(R.id.admin_text);
            timeText = view.findViewById(R.id.time_text);
            numMessagesView = view.findViewById(R.id.num_messages);
            appView = view.findViewById(R.id.app_text);
        }
    }
}
