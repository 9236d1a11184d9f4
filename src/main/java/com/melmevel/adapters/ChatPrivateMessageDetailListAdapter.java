/*
 * Builds the message list of a private chat, with an extra row at position 0 above the messages.
 * That row shows a loading spinner for older messages, or collapses to zero height once
 * setIsThereNextPage(false) reports there are none. Message rows are shifted by one, so adapter
 * position p shows list item p - 1. The sender decides the row's view type and layout, and the
 * signed-in user's messages use a reversed layout. Each message row shows its attachments in a
 * nested image grid, and shows a timestamp only when enough time has passed since the message
 * above.
 */
package com.melmevel.adapters;

import android.content.Context;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmevel.R;
import com.melmevel.model.ChatThreadMessageItem;
import com.melmevel.model.ChatThreadSuperItem;
import com.melmevel.utils.TimeUtils;
import com.melmevel.utils.UserAccount;
import com.melmevel.widget.NetworkedCacheableImageView;

import java.util.ArrayList;

public class ChatPrivateMessageDetailListAdapter extends ArrayAdapter<ChatThreadSuperItem> {

    private LayoutInflater inflater;

    private ArrayList<ChatThreadSuperItem> itemsList;

    /**
     * Starts true so the loading row shows until the caller reports there are no older messages.
     */
    private boolean isThereNextPage = true;

    /**
     * Three types let ListView keep separate recycle pools, so a row is only reused for a row with
     * the same layout.
     */
    private static final int VIEW_TYPE_COUNT = 3;

    private static final int VIEW_TYPE_MY_MESSAGE = 0;

    private static final int VIEW_TYPE_NOT_MY_MESSAGE = 1;

    private static final int VIEW_TYPE_LOAD_PREV = 2;

    public ChatPrivateMessageDetailListAdapter(Context context, ArrayList<ChatThreadSuperItem> items) {
        super(context, 0, items);
        inflater = LayoutInflater.from(context);
        this.itemsList = items;
    }

    public void setIsThereNextPage(boolean is) {
        this.isThereNextPage = is;
    }

    @Override
    public int getCount() {
        // One extra for the loading row at position 0, so an empty list still yields one row.
        return itemsList.size() + 1;
    }

    @Override
    public ChatThreadSuperItem getItem(int position) {
        // Valid only for positions 1 and up; position 0 is the loading row and has no item.
        return itemsList.get(position - 1);
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = VIEW_TYPE_MY_MESSAGE;
        if (position == 0) {
            viewType = VIEW_TYPE_LOAD_PREV;
        } else {
            // Every row after the header is treated as a ChatThreadMessageItem. The row counts as
            // the user's own when its sender id equals the signed-in user's id.
            ChatThreadMessageItem item = (ChatThreadMessageItem) getItem(position);
            if (UserAccount.getInstance().getUserId().equals(item.user.userId)) {
                viewType = VIEW_TYPE_MY_MESSAGE;
            } else {
                viewType = VIEW_TYPE_NOT_MY_MESSAGE;
            }
        }
        return viewType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        if (getItemViewType(position) == VIEW_TYPE_LOAD_PREV) {
            view = setupLoadingPrevView(convertView);
        } else {
            ChatThreadMessageItem item = (ChatThreadMessageItem) getItem(position);
            ViewHolder holder;
            if (convertView == null) {

                // The layout is picked only at inflation. Recycled rows already have the right
                // layout because they come from the pool of the same view type.
                if (UserAccount.getInstance().getUserId().equals(item.user.userId)) {
                    convertView = inflater.inflate(R.layout.chat_private_msg_detail_list_item_reversed, null);
                } else {
                    convertView = inflater.inflate(R.layout.chat_private_msg_detail_list_item, null);
                }

                holder = new ViewHolder();
                holder.avatarView = (NetworkedCacheableImageView) convertView
                        .findViewById(R.id.avatar_image);
                holder.messageView = (TextView) convertView
                        .findViewById(R.id.message_text);
                holder.imageGrid = (GridView) convertView
                        .findViewById(R.id.images_grid);
                holder.timeView = (TextView) convertView
                        .findViewById(R.id.time_text);
                holder.loadingIcon = (ProgressBar) convertView
                        .findViewById(R.id.chat_detail_message_item_loading_icon);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.avatarView.setImageDrawable(null);
            holder.avatarView.loadImage(item.user.avatarUrl,
                    NetworkedCacheableImageView.IMAGE_SIZE_ORIGINAL, null);
            holder.messageView.setText(item.message);
            // Linkify runs after setText because it marks web URLs in the text that is currently
            // set.
            Linkify.addLinks(holder.messageView, Linkify.WEB_URLS);

            if (item.attachments != null && item.attachments.size() > 0) {
                holder.imageGrid.setVisibility(View.VISIBLE);
                // A new grid adapter is made on each bind around this message's attachment list.
                // Without attachments the grid is removed from the layout.
                ChatMessageImagesGridAdapter imgGridAdapter = new ChatMessageImagesGridAdapter(getContext(),
                        item.attachments);
                holder.imageGrid.setAdapter(imgGridAdapter);
            } else {
                holder.imageGrid.setVisibility(View.GONE);
            }

            setupTimeView(holder, position);

            // The loading icon is looked up by id and may be absent from a layout, so it is only
            // touched when found.
            if (holder.loadingIcon != null) {
                if (item.isLoading) {
                    holder.loadingIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.loadingIcon.setVisibility(View.INVISIBLE);
                }
            }

            view = convertView;
        }

        return view;
    }

    private View setupLoadingPrevView(View convertView) {
        View view;
        // The recycled view is not used here; a fresh zero-height LinearLayout keeps the header
        // position without showing anything.
        if (!isThereNextPage) {
            view = new LinearLayout(getContext());
            view.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0));
        } else {
            view = inflater.inflate(R.layout.chat_list_loading_row, null);
        }
        return view;
    }

    private void setupTimeView(ViewHolder holder, int position) {
        boolean isNeedShow = false;
        if (position == 1) { //the first element always needs to show time
            isNeedShow = true;
        } else {
            // getItem(position - 1) is the message just above, so the gap is measured between
            // neighbours in list order.
            long prevTime = TimeUtils.dateStringToMilliseconds(getItem(position - 1).datetime);
            long curTime = TimeUtils.dateStringToMilliseconds(getItem(position).datetime);

            // 300000 ms is five minutes. A message sent at 10:05:01 after one at 10:00:00 differs
            // by 301000 ms and shows its time, while one sent exactly five minutes later does not.
            if ((curTime - prevTime) > 300000L) {
                isNeedShow = true;
            }
        }

        if (isNeedShow) {
            holder.timeView.setVisibility(View.VISIBLE);
            holder.timeView.setText(TimeUtils.getChatMessageTimeFormat(getItem(position).datetime));
        } else {
            holder.timeView.setVisibility(View.GONE);
        }
    }

    private class ViewHolder {
        NetworkedCacheableImageView avatarView;
        TextView messageView;
        GridView imageGrid;
        TextView timeView;
        ProgressBar loadingIcon;
    }
}
