/*
 * Opens the chat-thread screen for a feed item, with typing started. Discussion items are turned
 * into a thread object directly from their own fields. Other items reuse a thread already cached
 * on the item. If there is none, the item's title and id are posted on a pool thread, and the JSON
 * result goes to mHandler. mHandler caches the new thread on the item and opens it, so a later
 * startComment call skips the request.
 */
package com.melmevel.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.melmevel.NewsItem;
import com.melmevel.activity.ChatThreadDetailActivity;
import com.melmevel.api.EumakhApi;
import com.melmevel.model.ChatThreadItem;
import com.melmevel.model.ChatUserItem;
import com.melmevel.threading.ThreadPoolManager;
import com.melmevel.widget.ToastBox;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedDiscussionUtils {
	private Context context;
	private NewsItem selectedItem;
	private ToastBox loadingBox;

	private static final int HANDLER_MSG_TYPE_POST_CHAT_COMPLETE = 0;

	public FeedDiscussionUtils(Context con, NewsItem item, ToastBox toastBox) {
		context = con;
		selectedItem = item;

		loadingBox = toastBox;
	}

	public synchronized void startComment() {
		// Discussion items already are threads, so their fields are copied locally and no network
		// request is made.
		if (selectedItem.getType().equals(NewsItemTypeEnum.DISCUSSION.getType())) {
			ChatThreadItem topicItem = assembleTopicItem(selectedItem);
			Intent intent = new Intent(context, ChatThreadDetailActivity.class);
			intent.putExtra("com.melmevel.TopicItem", topicItem);
			intent.putExtra("startTyping", true);
			context.startActivity(intent);
		}
		else {
			// This is set by mHandler after an earlier successful post, so a repeated tap opens
			// the same thread.
			if (selectedItem.getChatThreadItem() != null) {
				enterChat(selectedItem.getChatThreadItem());
			}
			else {
				if (loadingBox != null) {
					loadingBox.loading();
				}
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						try {
							String title = selectedItem.getTitle();
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							// URLEncoder uses form encoding, which turns spaces into "+". The
							// replace makes them percent-encoded: "Top Ten" becomes "Top%20Ten".
							title = URLEncoder.encode(title, "UTF-8");
							title = title.replace("+", "%20");
							String id = selectedItem.getContentId();
							params.add(new BasicNameValuePair("topic", title));
							params.add(new BasicNameValuePair("feed_item_id", id));

							List<NameValuePair> fileParams = new ArrayList<NameValuePair>();
							EumakhApi eumakhApi = new EumakhApi();
							JSONObject result = eumakhApi.postChat(params, fileParams);

							// The result, possibly null, travels as msg.obj. If anything in the
							// try throws, the exception is only printed, no message is sent, and
							// the loading box stays shown.
							Message msg = mHandler.obtainMessage(HANDLER_MSG_TYPE_POST_CHAT_COMPLETE, result);
							mHandler.sendMessage(msg);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				ThreadPoolManager.startApiRequestTask(runnable);
			}
		}
	}

	/**
	 * A Handler built without a Looper binds to the looper of the thread that constructs this
	 * object, so handleMessage runs there and not on the pool thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_MSG_TYPE_POST_CHAT_COMPLETE:
				if (loadingBox != null) {
					loadingBox.dismiss();
				}
				{
					JSONObject data = (JSONObject) msg.obj;
					if (data != null) {
						try {
							// If the "chat" key is missing, JSONException is caught and only
							// printed, so no screen opens; the loading box was already dismissed
							// above.
							JSONObject chat = data.getJSONObject("chat");
							ChatThreadItem chatThreadItem = new ChatThreadItem(chat);

							selectedItem.setChatThreadItem(chatThreadItem);

							enterChat(chatThreadItem);
						}
						catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else if (loadingBox != null) {
						loadingBox.toastDataLoadingFailure();
					}
				}
				break;
			}
		}
	};

	private void enterChat(ChatThreadItem chatThreadItem) {
		// Links the thread back to its feed item before it is passed to the activity.
		chatThreadItem.feedItem = selectedItem;
		Intent intent = new Intent(context, ChatThreadDetailActivity.class);
		intent.putExtra("com.melmevel.TopicItem", chatThreadItem);
		intent.putExtra("startTyping", true);
		context.startActivity(intent);
	}

	public static ChatThreadItem assembleTopicItem(NewsItem item) {
		ChatThreadItem topicItem = new ChatThreadItem();
		topicItem.id = item.getContentId();
		topicItem.title = item.getTitle();
		topicItem.user = new ChatUserItem();
		topicItem.user.userName = item.getSourceName();
		topicItem.user.avatarUrl = item.getSourceImage();
		topicItem.replyCount = item.getRepliesCnt();
		topicItem.description = item.getDescription();
		topicItem.datetime = item.getDateString();
		return topicItem;
	}
}
