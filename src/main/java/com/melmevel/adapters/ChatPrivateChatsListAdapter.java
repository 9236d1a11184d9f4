/*
 * Fills the list of private chat threads, one row per thread, with the other user's avatar and
 * name, the last message text and its relative time. The same thread list is handed to
 * ArrayAdapter and kept here, so counts come from the base class while rows read through this
 * reference. Tapping an avatar opens a profile dialog for that row's user.
 */
package com.melmevel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melmevel.R;
import com.melmevel.model.ChatThreadItem;
import com.melmevel.utils.TimeUtils;
import com.melmevel.widget.ChatUserProfileDialog;
import com.melmevel.widget.NetworkedCacheableImageView;

import java.util.ArrayList;

public class ChatPrivateChatsListAdapter extends ArrayAdapter<ChatThreadItem> {

    private ArrayList<ChatThreadItem> threadsList;

    private LayoutInflater inflater;

    private Context context;

    public ChatPrivateChatsListAdapter(Context context, ArrayList<ChatThreadItem> threads) {
        // Resource id 0 is passed because getView inflates its own layout and never asks the base
        // class to build a row.
        super(context, 0, threads);
        this.context = context;
        inflater = LayoutInflater.from(context);
        threadsList = threads;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(
                    R.layout.chat_friends_list_item, null);

            holder.avatarView = (NetworkedCacheableImageView) convertView
                    .findViewById(R.id.avatar_image);
            holder.titleView = (TextView) convertView
                    .findViewById(R.id.title_text);
            holder.descView = (TextView) convertView
                    .findViewById(R.id.reply_text);
            holder.dateView = (TextView) convertView
                    .findViewById(R.id.date_text);

            convertView.setTag(holder);
        } else {
            // Recycled rows carry the ViewHolder that was put in their tag when they were
            // inflated.
            holder = (ViewHolder) convertView.getTag();
        }

        final ChatThreadItem item = threadsList.get(position);
        holder.titleView.setText(item.user.userName);
        // The old avatar is cleared first so a recycled row does not show the previous user's
        // picture while the new one loads.
        holder.avatarView.setImageDrawable(null);
        holder.avatarView.loadImage(item.user.avatarUrl,
                NetworkedCacheableImageView.IMAGE_SIZE_ORIGINAL, null);
        // The listener captures this bind's item and is replaced on every bind, so a recycled row
        // always opens the profile of the user it currently shows.
        holder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatUserProfileDialog dialog = new ChatUserProfileDialog(context, item.user);
                dialog.show();
            }
        });

        // Without a last message the text and date views are cleared, so a recycled row does not
        // keep the previous thread's values.
        if (item.lastMessage != null) {
            holder.descView.setText(item.lastMessage.message);
            String formattedTime = TimeUtils.getRelativeTimeFormat(item.lastMessage.datetime, context);
            holder.dateView.setText(formattedTime);
        } else {
            holder.descView.setText("");
            holder.dateView.setText("");
        }

        return convertView;
    }

    public class ViewHolder {
        TextView titleView;
        TextView replyTextView;
        NetworkedCacheableImageView avatarView;
        TextView descView;
        TextView dateView;
    }
}
