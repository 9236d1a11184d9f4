/*
 * Shows a user's avatar and name in a dialog, loads that user's chat and message counts in the
 * background, and offers a button that opens a private chat. A click goes to startChat, which asks
 * the server for a chat id on a pool thread. The id comes back through mHandler, which opens
 * ChatThreadDetailActivity and restores the button. The button, progress bar and user item are set
 * in onCreate and read by the later steps, so onCreate must run first.
 */
package com.melmevel.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmevel.EumakhApplication;
import com.melmevel.R;
import com.melmevel.activity.ChatThreadDetailActivity;
import com.melmevel.api.EumakhApi;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.model.ChatThreadItem;
import com.melmevel.model.ChatUserItem;
import com.melmevel.threading.ThreadPoolManager;
import com.melmevel.utils.UserAccount;

import org.json.JSONObject;

public class ChatUserProfileDialog extends Dialog {

	private Context mContext;

	private DatabaseHandler database;

	private ChatUserItem userItem;

	private Button privateMsgBt;

	private ProgressBar progressBar;

	private static final int HANDLER_MSG_TYPE_GET_CHAT_ID_COMPLETE = 0;

	/**
	 * Built with the no-argument constructor, so it delivers on the looper of the thread that
	 * creates the dialog; this is how the worker's result reaches the views.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_MSG_TYPE_GET_CHAT_ID_COMPLETE:
				String chatId = (String) msg.obj;

				// A null id means the chat request threw; no activity opens, but the busy state is
				// still undone below.
				if (chatId != null) {
					Intent intent = new Intent(getContext(),
							ChatThreadDetailActivity.class);
					ChatThreadItem item = new ChatThreadItem();
					item.id = chatId;
					item.user = userItem;
					item.isPrivate = true;
					intent.putExtra("com.melmevel.TopicItem", item);
					intent.putExtra("startTyping", true);
					getContext().startActivity(intent);
				}

				// Runs on success and failure alike, reversing what startChat set up.
				progressBar.setVisibility(View.GONE);
				privateMsgBt.setEnabled(true);

				break;
			}
		}

	};

	public ChatUserProfileDialog(Context context, ChatUserItem userItem) {
		super(context);

		mContext = context;
		this.userItem = userItem;
		EumakhApplication app = EumakhApplication.getApplication(getContext());
		database = app.getDatabaseHandler();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because Android rejects window feature requests once
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat_user_profile_dialog);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		NetworkedCacheableImageView image = (NetworkedCacheableImageView) findViewById(R.id.avatar_image);
		image.loadImage(userItem.avatarUrl, NetworkedCacheableImageView.IMAGE_SIZE_ORIGINAL, null);

		TextView textView = (TextView) findViewById(R.id.name_text);
		textView.setText(userItem.userName);

		setCanceledOnTouchOutside(true);

		privateMsgBt = (Button) findViewById(R.id.private_message_bt);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		// With no user id there is nobody to message or look up, so the button is hidden and no
		// counts are fetched.
		if (userItem.userId == null) {
			privateMsgBt.setVisibility(View.GONE);
		} else {
			// For the signed-in user the button just reads "Yourself" and gets no click listener.
			if (UserAccount.getInstance().getUserId() != null
					&& UserAccount.getInstance().getUserId()
							.equals(userItem.userId)) {
				privateMsgBt.setText("Yourself");
			} else {
				String msg = String.format(
						getContext().getString(R.string.private_msg_prefix),
						userItem.userName);
				privateMsgBt.setText(msg);
				privateMsgBt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (UserAccount.getInstance().checkUserAccountValid(
								mContext)) {
							startChat();
						}
					}
				});
			}
			GetUserTask task = new GetUserTask();
			task.execute();
		}
	}

	/**
	 * Shows the spinner and disables the button so repeated taps cannot send parallel requests.
	 * The worker never touches views; it sends the id, or null on any exception, to mHandler.
	 */
	private void startChat() {

		progressBar.setVisibility(View.VISIBLE);
		privateMsgBt.setEnabled(false);

		Runnable task = new Runnable() {
			@Override
			public void run() {
				EumakhApi api = new EumakhApi();
				// The request body is a single form-style pair naming this user as the friend.
				String params = "friend_id=" + userItem.userId;
				String chatId = null;
				try {
					JSONObject obj = api.postChat(params).getJSONObject("chat");
					chatId = obj.getString("id");
				} catch (Exception e) {
					e.printStackTrace();
				}

				Message msg = mHandler.obtainMessage(
						HANDLER_MSG_TYPE_GET_CHAT_ID_COMPLETE, chatId);
				mHandler.sendMessage(msg);
			}
		};
		ThreadPoolManager.startApiRequestTask(task);
	}

	/**
	 * If the request throws, the result is null and the count views keep their layout text.
	 */
	private class GetUserTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... ps) {
			EumakhApi api = new EumakhApi();
			JSONObject result = null;
			try {
				result = api.getUser(userItem.userId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(JSONObject obj) {
			if (obj != null) {
				TextView chatCountTextView = (TextView) findViewById(R.id.chat_count);
				TextView msgCountTextView = (TextView) findViewById(R.id.message_count);

				try {
					// optInt falls back to 0 when a count is missing or not numeric.
					int chatCount = obj.optInt("chats_count", 0);
					chatCountTextView.setText("" + chatCount);
					int msgCount = obj.optInt("chat_messages_count", 0);
					msgCountTextView.setText("" + msgCount);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

}
