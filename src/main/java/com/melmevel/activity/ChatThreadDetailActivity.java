/*
 * Shows a chat topic's messages, or a private conversation, with a reply box, attachments and a
 * context menu. Public threads load PAGE_SIZE messages at a time as the user scrolls up or down,
 * with firstOffset and nextOffset bounding what is loaded; private threads load every message in
 * one task. Sending adds the reply at once as a loading item, and PostMessageTask then replaces it
 * with the server's copy or removes it. Reports and deletes go through MessageActionTask; deleting
 * the topic closes the screen. The isLoading flag keeps scroll events from starting a second load
 * while one runs.
 */
package com.melmevel.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.melmevel.R;
import com.melmevel.adapters.ChatAttachmentGridAdapter;
import com.melmevel.adapters.ChatPrivateMessageDetailListAdapter;
import com.melmevel.adapters.ChatPublicChatDetailListAdapter;
import com.melmevel.api.EumakhApi;
import com.melmevel.fragments.ChatThreadsListFragment;
import com.melmevel.model.ChatAttachmentItem;
import com.melmevel.model.ChatThreadItem;
import com.melmevel.model.ChatThreadMessageItem;
import com.melmevel.model.ChatThreadSuperItem;
import com.melmevel.model.ChatUserItem;
import com.melmevel.utils.TimeUtils;
import com.melmevel.utils.UserAccount;
import com.google.ads.conversiontracking.GoogleConversionPing;

import io.segment.android.Analytics;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A chat topic with its messages (public) or a private conversation, and the reply box. Messages
 * are paged by offset from the oldest one; a public list starts at the topic, or at the last page
 * of replies when EXTRA_SHOW_REPLY gives the reply count. A private conversation is loaded whole.
 */
public class ChatThreadDetailActivity extends SherlockFragmentActivity implements ChatPublicChatDetailListAdapter.QuoteCancelCallback {
	/**
	 * Shared with the thread list, whose reply counts are used to pick the starting page.
	 */
	private static final int PAGE_SIZE = ChatThreadsListFragment.PAGE_SIZE;
	private static final int REQUEST_PICK_IMAGE = 1;
	/**
	 * Context menu item ids used in onContextItemSelected.
	 */
	private static final int MENU_QUOTE = 0;
	private static final int MENU_REPORT = 1;
	private static final int MENU_DELETE = 2;

	/**
	 * Read from the intent extra that ChatCreationActivity and the thread list put it in; it is
	 * also shown as the first row of a public list loaded from offset 0.
	 */
	private ChatThreadItem topic;
	/**
	 * In list order; for a public thread it may begin with the topic itself, while list rows are
	 * one ahead of these indexes because of the loading row at the top.
	 */
	private ArrayList<ChatThreadSuperItem> items = new ArrayList<ChatThreadSuperItem>();
	private ArrayAdapter<ChatThreadSuperItem> adapter;
	private ChatPublicChatDetailListAdapter publicAdapter;
	private ListView listView;
	private EditText inputText;
	private ArrayList<ChatAttachmentItem> attachments = new ArrayList<ChatAttachmentItem>();
	private ChatAttachmentGridAdapter attachmentAdapter;
	/**
	 * The message that the next reply quotes, or null.
	 */
	private ChatThreadMessageItem quoteItem;

	// Offset of the first loaded message and of the first message not loaded yet.
	private int firstOffset;
	/**
	 * Also counts replies sent from this screen, so the next forward page starts after them.
	 */
	private int nextOffset;
	/**
	 * Starts true so the first forward load can run; turns false on a short page, any failure, or
	 * in a private chat.
	 */
	private boolean hasNextPage = true;
	/**
	 * Set in each task's constructor and cleared in onPostExecute, both on the main thread.
	 */
	private boolean isLoading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_thread_detail_activity);

		topic = (ChatThreadItem) getIntent().getSerializableExtra("com.melmevel.TopicItem");
		// A private conversation is titled by the other user's name, a public one by its topic.
		getSupportActionBar().setTitle(topic.isPrivate ? topic.user.userName : topic.title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		listView = (ListView) findViewById(R.id.chat_detail_list);
		inputText = (EditText) findViewById(R.id.chat_input_text);
		attachmentAdapter = new ChatAttachmentGridAdapter(this, attachments);
		((GridView) findViewById(R.id.chat_attachment_grid)).setAdapter(attachmentAdapter);

		if (topic.isPrivate) {
			// Private threads get no context menu, no scroll loading and no topic row.
			adapter = new ChatPrivateMessageDetailListAdapter(this, items);
		} else {
			publicAdapter = new ChatPublicChatDetailListAdapter(this, items);
			publicAdapter.setQuoteCancelCallback(this);
			adapter = publicAdapter;
			registerForContextMenu(listView);
			// With a reply count of 45 and a PAGE_SIZE of 20, loading starts at offset 25, the
			// last page; a count at or below PAGE_SIZE gives 0, the start of the thread.
			firstOffset = Math.max(0, getIntent().getIntExtra("EXTRA_SHOW_REPLY", 0) - PAGE_SIZE);
			nextOffset = firstOffset;
			if (firstOffset == 0) {
				// The topic row belongs at the top only when the list begins at the first message.
				items.add(topic);
			}
			publicAdapter.setIsTherePreviousPage(firstOffset > 0);
		}
		listView.setAdapter(adapter);
		// The first load always runs forward from firstOffset.
		new LoadMessagesTask(false).execute();
		// Set after the first load starts: setting it calls onScroll at once.
		if (publicAdapter != null) {
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					if (isLoading) {
						return;
					}
					// At the top with earlier messages left, the previous page loads; at the
					// bottom with more to come, the next one does.
					if (firstVisibleItem == 0 && firstOffset > 0) {
						new LoadMessagesTask(true).execute();
					} else if (firstVisibleItem + visibleItemCount == totalItemCount && hasNextPage) {
						new LoadMessagesTask(false).execute();
					}
				}
			});
		}

		// A caller can open the screen straight into typing with the keyboard shown.
		if (getIntent().getBooleanExtra("startTyping", false)) {
			inputText.requestFocus();
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}

		Analytics.onCreate(this);
		EumakhApi.track("Viewed discussion");
		GoogleConversionPing.recordRemarketingPing(getApplicationContext(), "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL", getClass().getSimpleName(), null);
	}

	@Override
	public void onStart() {
		super.onStart();
		Analytics.activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Analytics.activityStop(this);
	}

	@Override
	protected void onPause() {
		Analytics.activityPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.activityResume(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}

	/** The attach button (android:onClick): pick an image to send with the reply. */
	public void attach(View view) {
		startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null) {
			ChatCreationActivity.addAttachment(this, data.getData(), attachments);
			attachmentAdapter.notifyDataSetChanged();
		}
	}

	/** The send button (android:onClick): the message shows at once, marked as loading, until posted. */
	public void send(View view) {
		String text = inputText.getText().toString().trim();
		// Nothing is sent when both text and attachments are empty, or when the account check
		// fails.
		if ((text.length() == 0 && attachments.isEmpty()) || !UserAccount.getInstance().checkUserAccountValid(this)) {
			return;
		}
		ChatThreadMessageItem message = new ChatThreadMessageItem();
		message.message = text;
		message.quote = quoteItem;
		message.datetime = TimeUtils.getCurrentDate();
		message.isLoading = true;
		// A copy, because the shared attachment list is cleared a few lines below.
		message.attachedLocalImages = new ArrayList<ChatAttachmentItem>(attachments);
		message.user = new ChatUserItem();
		message.user.userId = UserAccount.getInstance().getUserId();
		message.user.userName = UserAccount.getInstance().getUserName();
		message.user.avatarUrl = UserAccount.getInstance().getUserAvatar();

		items.add(message);
		// The new message now sits in the list, so the next page must start one later.
		nextOffset++;
		inputText.setText("");
		attachments.clear();
		attachmentAdapter.notifyDataSetChanged();
		cancelQuote();
		// Scrolls to the last row so the sent message is visible.
		listView.setSelection(adapter.getCount() - 1);
		new PostMessageTask(message).execute();
	}

	@Override
	public void cancelQuote() {
		quoteItem = null;
		if (publicAdapter != null) {
			// setQuotePosition adds one to the index, so -2 clears the quote (-1).
			publicAdapter.setQuotePosition(-2);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		// The first and last rows are the loading rows.
		if (position < 1 || position > items.size()) {
			return;
		}
		ChatThreadSuperItem item = items.get(position - 1);
		// A reply still being sent has no id yet, so a report or delete would target the thread.
		if (item instanceof ChatThreadMessageItem && ((ChatThreadMessageItem) item).isLoading) {
			return;
		}
		// The topic itself cannot be quoted, and only messages reach the cast in
		// onContextItemSelected.
		if (item != topic) {
			menu.add(0, MENU_QUOTE, 0, R.string.chat_quote);
		}
		menu.add(0, MENU_REPORT, 0, R.string.report);
		// Delete appears only on the user's own items; a null user id never matches.
		if (item.user.userId != null && item.user.userId.equals(UserAccount.getInstance().getUserId())) {
			menu.add(0, MENU_DELETE, 0, R.string.chat_delete);
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		int position = ((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position;
		// The same row to index shift as in onCreateContextMenu.
		final ChatThreadSuperItem item = items.get(position - 1);
		if (menuItem.getItemId() == MENU_QUOTE) {
			quoteItem = (ChatThreadMessageItem) item;
			// Given the items index; the adapter adds one to reach the row.
			publicAdapter.setQuotePosition(position - 1);
			adapter.notifyDataSetChanged();
			inputText.requestFocus();
		} else if (menuItem.getItemId() == MENU_REPORT) {
			// A report asks for confirmation first; a delete runs at once.
			new AlertDialog.Builder(this).setTitle(R.string.report_title).setMessage(R.string.report_hint)
				.setPositiveButton(R.string.report, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new MessageActionTask(item, true).execute();
					}
				})
				.setNegativeButton(R.string.cancel, null).show();
		} else if (menuItem.getItemId() == MENU_DELETE) {
			new MessageActionTask(item, false).execute();
		}
		return true;
	}

	/**
	 * Loads the page before the first loaded message (previous) or after the last one. A private
	 * chat asks for pages until one comes back short.
	 */
	private class LoadMessagesTask extends AsyncTask<Void, Void, ArrayList<ChatThreadMessageItem>> {
		private boolean previous;
		private int offset;
		private int limit;

		LoadMessagesTask(boolean previous) {
			this.previous = previous;
			// Going back from firstOffset 25 with a PAGE_SIZE of 20 asks for offset 5, limit 20;
			// from 15 it asks for offset 0, limit 15, stopping right before the first loaded
			// message.
			offset = previous ? Math.max(0, firstOffset - PAGE_SIZE) : nextOffset;
			limit = previous ? firstOffset - offset : PAGE_SIZE;
			// Set here, before execute, so onScroll sees it at once.
			isLoading = true;
		}

		@Override
		protected ArrayList<ChatThreadMessageItem> doInBackground(Void... params) {
			ArrayList<ChatThreadMessageItem> messages = new ArrayList<ChatThreadMessageItem>();
			try {
				JSONArray page;
				do {
					// Each repeat continues after what has been read, so a private chat with limit
					// 20 asks for offsets 0, 20, 40 until a page returns fewer than 20.
					page = new EumakhApi().getChatMessages(topic.id, limit, offset + messages.size());
					for (int i = 0; i < page.length(); i++) {
						messages.add(new ChatThreadMessageItem(page.getJSONObject(i)));
					}
				} while (topic.isPrivate && page.length() == limit);
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure discards pages already read and reports null.
				return null;
			}
			return messages;
		}

		@Override
		protected void onPostExecute(ArrayList<ChatThreadMessageItem> messages) {
			isLoading = false;
			if (messages == null) {
				// After a failure, scrolling no longer starts forward loads.
				hasNextPage = false;
				Toast.makeText(ChatThreadDetailActivity.this, R.string.loading_data_failed, Toast.LENGTH_SHORT).show();
			} else if (previous) {
				firstOffset = offset;
				// Earlier messages go in front, and the topic is put first once offset 0 is
				// reached.
				items.addAll(0, messages);
				if (firstOffset == 0) {
					items.add(0, topic);
				}
				publicAdapter.setIsTherePreviousPage(firstOffset > 0);
			} else {
				// True only while no forward page has been added yet.
				boolean firstLoad = nextOffset == firstOffset;
				items.addAll(messages);
				nextOffset += messages.size();
				// A full page in a public thread means more may follow; a private thread is always
				// loaded whole.
				hasNextPage = !topic.isPrivate && messages.size() == limit;
				if (firstLoad && (topic.isPrivate || firstOffset > 0)) {
					// The first load jumps to the end for private chats and for threads opened at
					// their last replies; a thread opened at its start stays at the top.
					listView.setSelection(items.size());
				}
			}
			if (publicAdapter != null) {
				// The private list never shows a next-page row.
				publicAdapter.setIsThereNextPage(hasNextPage);
			} else {
				((ChatPrivateMessageDetailListAdapter) adapter).setIsThereNextPage(false);
			}
			adapter.notifyDataSetChanged();
			if (previous && messages != null) {
				// messages.size() plus the loading row puts the view near the message that was
				// first before the prepend.
				listView.setSelection(messages.size() + 1);
			}
		}
	}

	/** Posts the reply: "message" (%-encoded like a new topic), "quote" (the quoted message id) and the images as "image". */
	private class PostMessageTask extends AsyncTask<Void, Void, JSONObject> {
		private ChatThreadMessageItem message;

		PostMessageTask(ChatThreadMessageItem message) {
			this.message = message;
		}

		@Override
		protected JSONObject doInBackground(Void... v) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			List<NameValuePair> files = new ArrayList<NameValuePair>();
			try {
				params.add(new BasicNameValuePair("message", URLEncoder.encode(message.message, "UTF-8").replace("+", "%20")));
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (message.quote != null) {
				// Only the quoted message's id is sent.
				params.add(new BasicNameValuePair("quote", message.quote.id));
			}
			for (ChatAttachmentItem image : message.attachedLocalImages) {
				files.add(new BasicNameValuePair("image", image.getFilePath()));
			}
			return new EumakhApi().postChatMessage(topic.id, params, files);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result == null) {
				// A failed post removes the local message and undoes the offset step taken in
				// send.
				items.remove(message);
				nextOffset--;
				Toast.makeText(ChatThreadDetailActivity.this, R.string.loading_data_failed, Toast.LENGTH_SHORT).show();
			} else {
				message.isLoading = false;
				try {
					// The reply carries the stored message (id, image urls); it replaces the local one.
					items.set(items.indexOf(message), new ChatThreadMessageItem(result.getJSONObject("message")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The topic's last message and reply count are updated in place and pushed to the
				// thread list if one exists.
				topic.lastMessage = message;
				topic.replyCount++;
				if (ChatThreadsListFragment.getInstance() != null) {
					ChatThreadsListFragment.getInstance().updateThread(topic);
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	/** Reports (report) or deletes a message; a null message id means the topic itself. */
	private class MessageActionTask extends AsyncTask<Void, Void, JSONObject> {
		private ChatThreadSuperItem item;
		private boolean report;

		MessageActionTask(ChatThreadSuperItem item, boolean report) {
			this.item = item;
			this.report = report;
		}

		@Override
		protected JSONObject doInBackground(Void... v) {
			// A null message id makes the call target the topic itself.
			String msgId = item == topic ? null : item.id;
			try {
				EumakhApi api = new EumakhApi();
				// Any exception gives null, which shows the failure toast.
				return report ? api.postChatMessageReport(topic.id, msgId, null) : api.postChatDeleteMessage(topic.id, msgId, null);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result == null) {
				Toast.makeText(ChatThreadDetailActivity.this, R.string.loading_data_failed, Toast.LENGTH_SHORT).show();
			} else if (report) {
				Toast.makeText(ChatThreadDetailActivity.this, R.string.report_success, Toast.LENGTH_SHORT).show();
			} else if (item == topic) {
				// Deleting the topic leaves nothing to show, so the screen closes.
				finish();
			} else {
				items.remove(item);
				// The deleted message no longer counts toward the next page's offset.
				nextOffset--;
				adapter.notifyDataSetChanged();
			}
		}
	}
}
