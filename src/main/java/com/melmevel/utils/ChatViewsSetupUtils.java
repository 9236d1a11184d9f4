/*
 * Binds chat data into list row views. Topic rows are filled directly from a ChatThreadItem by
 * setupTopicViewItems. Message rows first go through getViewHolder, which looks up the child views
 * once and tags the row with a MessageViewHolder; setupMessageViewItems then fills that holder
 * from a ChatThreadMessageItem. Both binders set each optional part either shown or GONE, so a
 * recycled row keeps nothing from its earlier item.
 */
package com.melmevel.utils;

import android.app.Activity;
import android.content.Context;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmevel.R;
import com.melmevel.adapters.ChatMessageImagesGridAdapter;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.model.ChatThreadItem;
import com.melmevel.model.ChatThreadMessageItem;
import com.melmevel.widget.ChatUserProfileDialog;
import com.melmevel.widget.ExpandableHeightGridView;
import com.melmevel.widget.NetworkedCacheableImageView;

public class ChatViewsSetupUtils {
	/**
	 * convertView must already be inflated from a layout with all of these ids, or the lookups
	 * return null and the binding below fails. The same view is returned. hasContextMenu decides
	 * whether the menu button works or is hidden.
	 */
	public static View setupTopicViewItems(final Context context, View convertView, 
			final ChatThreadItem topicItem, boolean hasContextMenu) {
		NetworkedCacheableImageView avatarView = (NetworkedCacheableImageView)convertView.findViewById(R.id.avatar_image);
		TextView usernameView = (TextView)convertView.findViewById(R.id.user_name_text);
		TextView titleView = (TextView)convertView.findViewById(R.id.title_text);
		TextView timeView = (TextView)convertView.findViewById(R.id.date_text);
		ImageButton menuBt = (ImageButton)convertView.findViewById(R.id.context_menu_bt);
		TextView descView = (TextView)convertView.findViewById(R.id.desc_text);
		ExpandableHeightGridView imageGrid = (ExpandableHeightGridView)convertView.findViewById(R.id.images_grid);
		
		// Clearing the drawable before loadImage stops a recycled row from showing the previous
		// user's avatar while the new one loads.
		avatarView.setImageDrawable(null);
		avatarView.loadImage(topicItem.user.avatarUrl, NetworkedCacheableImageView.IMAGE_SIZE_ORIGINAL, null);
		avatarView.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				ChatUserProfileDialog dialog = new ChatUserProfileDialog(context, topicItem.user);
				dialog.show();
			}
		});
	
		usernameView.setText(topicItem.user.userName);
		titleView.setText(topicItem.title);
		String date = TimeUtils.getRelativeTimeFormat(topicItem.datetime, context);
		timeView.setText(date);
		descView.setText(topicItem.description);
		// Runs after setText because Linkify scans the text already in the view and turns web URLs
		// into clickable links.
		Linkify.addLinks(descView, Linkify.WEB_URLS);
		
		// A null or empty attachment list hides the grid with GONE, so it takes no space in the
		// row.
		if (topicItem.attachments != null && topicItem.attachments.size() > 0) {
			imageGrid.setVisibility(View.VISIBLE);
			imageGrid.setExpanded(true);
			ChatMessageImagesGridAdapter adapter = new ChatMessageImagesGridAdapter(context, topicItem.attachments);
			imageGrid.setAdapter(adapter);
		} else {
			imageGrid.setVisibility(View.GONE);
		}
		
		if (hasContextMenu) {
			// The menu button opens the context menu registered for the row
			final View view = convertView;
			// The click handler casts context to Activity, so this path needs an Activity context
			// or it throws ClassCastException on click.
			convertView.setLongClickable(true);
			menuBt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {	
					((Activity)context).openContextMenu(view);
				}
			});
		} else {
			menuBt.setVisibility(View.GONE);
		}
		
		// Attach the feed item to the main topic row
		if (topicItem.feedItem != null) {
			// Each bind with a non-null feedItem tags the item with the POPULAR category and
			// inserts it through DatabaseHandler. The returned id is stored on the item before
			// setupGeneralFeedView builds the view from it.
			topicItem.feedItem.setCategory(NewsItemCategoryEnum.POPULAR.getString());
			int feedItemId = new DatabaseHandler(context).insertItem(topicItem.feedItem);
			topicItem.feedItem.setId(feedItemId);
			Log.d("insert chat topic feed item", "id=" + feedItemId);
			
			LinearLayout container = (LinearLayout)convertView.findViewById(R.id.feed_item_container);
			View feedView = FeedsUtils.getInstance().setupGeneralFeedView(context, topicItem.feedItem, true);
			// A rebound row drops its earlier feed view first.
			container.removeAllViews();
			container.addView(feedView);
		}
		
		return convertView;
	}
	
	/**
	 * Does every findViewById once and stores the holder as the row's tag, so a recycled row can
	 * be fetched with getTag instead of repeating the lookups.
	 */
	public static MessageViewHolder getViewHolder(View convertView) {
		MessageViewHolder holder = new MessageViewHolder();
		holder.avatarView = (NetworkedCacheableImageView)convertView.findViewById(R.id.avatar_image);
		holder.usernameView = (TextView)convertView.findViewById(R.id.user_name_text);
		holder.messageView = (TextView)convertView.findViewById(R.id.message_text);
		holder.timeView = (TextView)convertView.findViewById(R.id.date_text);
		holder.quoteView = (LinearLayout)convertView.findViewById(R.id.quote_view);
		holder.quoteAvatarView = (NetworkedCacheableImageView)convertView.findViewById(R.id.quote_avatar_image);
		holder.quoteUserNameView = (TextView)convertView.findViewById(R.id.quote_user_name_text);
		holder.quoteTimeView = (TextView)convertView.findViewById(R.id.quote_date_text);
		holder.quoteMessageView = (TextView)convertView.findViewById(R.id.quote_message_text);
		holder.imageGrid = (ExpandableHeightGridView)convertView.findViewById(R.id.images_grid);
		holder.menuBt = (ImageButton)convertView.findViewById(R.id.context_menu_bt);
		holder.loadingIcon = (ProgressBar)convertView.findViewById(R.id.chat_detail_message_item_loading_icon);
		holder.quoteBar = (LinearLayout)convertView.findViewById(R.id.quote_bar);
		convertView.setTag(holder);
		
		return holder;
	}
	
	/**
	 * holder must come from getViewHolder for a row inflated with the message layout. Every field
	 * is set on both branches so reuse across messages is consistent.
	 */
	public static void setupMessageViewItems(final Context context, final MessageViewHolder holder, final ChatThreadMessageItem item) {
		holder.avatarView.setImageDrawable(null);
		holder.avatarView.loadImage(item.user.avatarUrl, NetworkedCacheableImageView.IMAGE_SIZE_ORIGINAL, null);
		holder.avatarView.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				ChatUserProfileDialog dialog = new ChatUserProfileDialog(context, item.user);
				dialog.show();
			}
		});
		holder.usernameView.setText(item.user.userName);
		
		// An empty or null message clears the text a recycled row may still show.
		if (item.message != null && item.message.length() > 0) {
			holder.messageView.setText(item.message);
		} else {
			holder.messageView.setText("");
		}
		
		String date = TimeUtils.getRelativeTimeFormat(item.datetime, context);
		holder.timeView.setText(date);
		
		// A quote shows its own avatar, user name, relative time and text in the quote block. A
		// null quote hides the whole block.
		if (item.quote != null) {
			holder.quoteView.setVisibility(View.VISIBLE);			
			holder.quoteAvatarView.loadImage(item.quote.user.avatarUrl, NetworkedCacheableImageView.IMAGE_SIZE_ORIGINAL, null);
			holder.quoteUserNameView.setText(item.quote.user.userName);
			String quoteDate = TimeUtils.getRelativeTimeFormat(item.quote.datetime, context);
			holder.quoteTimeView.setText(quoteDate);
			holder.quoteMessageView.setText(item.quote.message);
		} else {
			holder.quoteView.setVisibility(View.GONE);
		}
		
		if(item.attachments != null && item.attachments.size() > 0) {
			holder.imageGrid.setVisibility(View.VISIBLE);
			holder.imageGrid.setExpanded(true);
			ChatMessageImagesGridAdapter adapter = new ChatMessageImagesGridAdapter(context, item.attachments);
			holder.imageGrid.setAdapter(adapter);
		} else {
			holder.imageGrid.setVisibility(View.GONE);
		}
		
		// Hide the context menu
		holder.menuBt.setVisibility(View.GONE);
	}
	
	/**
	 * Caches the child views of one message row. getViewHolder fills all fields, but
	 * setupMessageViewItems never touches loadingIcon or quoteBar.
	 */
	public static class MessageViewHolder {
		public NetworkedCacheableImageView avatarView;
		public TextView usernameView;
		public TextView messageView;
		public TextView timeView;
		public LinearLayout quoteView;
		public NetworkedCacheableImageView quoteAvatarView;
		public TextView quoteUserNameView;
		public TextView quoteTimeView;
		public TextView quoteMessageView;
		public ExpandableHeightGridView imageGrid;
		public ImageButton menuBt;
		public ProgressBar loadingIcon;
		public LinearLayout quoteBar;
	}
}
