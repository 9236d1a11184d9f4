/*
 * Binds a list of chat thread items to list rows, using a featured layout only for the first row
 * when that item is marked featured and the common layout for every other row. getViewTypeCount
 * and getItemViewType tell the list which layout each row uses, so a recycled row always comes
 * back with the layout and ViewHolder it was built with. Each bind fills the title or last
 * message, the starter name, a locale-formatted reply count and the avatar, and makes the avatar
 * open a profile dialog for the thread's user.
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
import com.melmevel.widget.ChatUserProfileDialog;
import com.melmevel.widget.NetworkedCacheableImageView;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Adapts List of ChatThreadItem objects into screen.
 *
 */
public class ChatPublicChatsListAdapter extends ArrayAdapter<ChatThreadItem> {

    /**
     * The list requires view types to run from 0 to getViewTypeCount() - 1, so both type constants
     * must stay below ITEM_TYPE_COUNT.
     */
    private final static int ITEM_TYPE_FEATURED_CHAT = 0;
    private final static int ITEM_TYPE_COMMON_CHAT = 1;
    private final static int ITEM_TYPE_COUNT = 2;

    public class ViewHolder {
        NetworkedCacheableImageView avatarView;
        TextView titleView;
        TextView replyCntView;
        TextView chatStarterName;
    }

    private LayoutInflater inflater;
    private Context context;
    private ArrayList<ChatThreadItem> threadsList;

    public ChatPublicChatsListAdapter(Context context, ArrayList<ChatThreadItem> threadsList) {
        super(context, 0, threadsList);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.threadsList = threadsList;
    }

    @Override
    public int getViewTypeCount() {
        return ITEM_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is checked, so a featured item at any later position is drawn with the
        // common layout.
        if (position == 0) {
            ChatThreadItem item = getItem(position);
            if (item.isFeatured) {
                return ITEM_TYPE_FEATURED_CHAT;
            }
        }
        return ITEM_TYPE_COMMON_CHAT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ChatThreadItem item;
        final ViewHolder viewHolder;

        // Because view types are declared, a non-null convertView has the same layout type as this
        // position, so the cached holder's views match the layout.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            if (getItemViewType(position) == ITEM_TYPE_FEATURED_CHAT) {
                convertView = inflater.inflate(R.layout.chat_threads_list_item_featured, null);
            } else {
                convertView = inflater.inflate(R.layout.chat_threads_list_item, null);
            }
            viewHolder.avatarView     = (NetworkedCacheableImageView) convertView.findViewById(R.id.topic_avatar_image);
            viewHolder.titleView      = (TextView) convertView.findViewById(R.id.title_text);
            viewHolder.replyCntView   = (TextView) convertView.findViewById(R.id.reply_count_text);
            viewHolder.chatStarterName = (TextView) convertView.findViewById(R.id.chat_starter_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        item = threadsList.get(position);
        if (getItemViewType(position) == ITEM_TYPE_FEATURED_CHAT) {
            // The description view exists only in the featured layout, so it is looked up on each
            // bind instead of being kept in the holder.
            TextView chatDescView = (TextView) convertView.findViewById(R.id.chat_featured_desc_text);
            chatDescView.setText(item.description);
        }
        // Private threads show the last message in the title slot, with an empty string when there
        // is none, so a recycled row does not keep old text.
        if (item.isPrivate) {
            viewHolder.chatStarterName.setText(item.user.userName);
            if (item.lastMessage != null) {
                viewHolder.titleView.setText(item.lastMessage.message);
            } else {
                viewHolder.titleView.setText("");
            }
        } else {
            viewHolder.titleView.setText(item.title);
            viewHolder.chatStarterName.setText(item.user.userName);
        }

        // Grouping follows the default locale, for example 12345 replies show as "12,345" in an
        // English locale.
        viewHolder.replyCntView.setText(NumberFormat.getIntegerInstance().format(item.replyCount));
        // Clearing the drawable first keeps a recycled row from showing the previous user's avatar
        // while the new one loads.
        viewHolder.avatarView.setImageDrawable(null);
        viewHolder.avatarView.loadImage(item.user.avatarUrl, NetworkedCacheableImageView.IMAGE_SIZE_ORIGINAL, null);

        // The listener is replaced on every bind and captures this row's item, so a recycled row
        // opens the current user's profile.
        viewHolder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatUserProfileDialog userProfileDialog = new ChatUserProfileDialog(context, item.user);
                userProfileDialog.show();
            }
        });

        return convertView;
    }

}
