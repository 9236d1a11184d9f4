/*
 * Lets the user write a discussion topic, attach images and post it. Each picked image comes back
 * through onActivityResult, is copied into the cache directory by addAttachment and added to a
 * list the attachment grid shares. The post button disables itself and runs PostChatTask, which
 * sends the encoded topic and the cached file paths in the background. On success the new thread
 * is handed to the thread list, if one exists, and opened in ChatThreadDetailActivity, and this
 * screen closes; on failure the button comes back with a message.
 */
package com.melmevel.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.melmevel.R;
import com.melmevel.adapters.ChatAttachmentGridAdapter;
import com.melmevel.api.EumakhApi;
import com.melmevel.fragments.ChatThreadsListFragment;
import com.melmevel.model.ChatAttachmentItem;
import com.melmevel.model.ChatThreadItem;
import com.google.ads.conversiontracking.GoogleConversionPing;

import io.segment.android.Analytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Composes a new discussion topic with optional images, posts it and opens the new thread.
 */
public class ChatCreationActivity extends SherlockFragmentActivity {
	/**
	 * Request code that ties the picker's result back to attach.
	 */
	private static final int REQUEST_PICK_IMAGE = 1;

	private EditText topicText;
	/**
	 * Shared with the grid adapter, so each change must be followed by notifyDataSetChanged.
	 */
	private ArrayList<ChatAttachmentItem> attachments = new ArrayList<ChatAttachmentItem>();
	private ChatAttachmentGridAdapter attachmentAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_creation_activity);
		getSupportActionBar().setTitle(R.string.chat_new_discussion);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		topicText = (EditText) findViewById(R.id.chat_topic_text);
		attachmentAdapter = new ChatAttachmentGridAdapter(this, attachments);
		((GridView) findViewById(R.id.chat_attachment_grid)).setAdapter(attachmentAdapter);

		Analytics.onCreate(this);
		EumakhApi.track("Viewed discussion creation");
		// Records a remarketing ping labelled with this activity's class name.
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
		// Only the home button finishes; every item is reported as handled.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}

	/** The attach button (android:onClick). */
	public void attach(View view) {
		startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null) {
			// data.getData() is the content Uri of the picked image; the grid is refreshed after
			// the list grows.
			addAttachment(this, data.getData(), attachments);
			attachmentAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The upload reads files by path, so a picked image is copied into the cache directory and
	 * added with a quarter-size preview.
	 */
	static void addAttachment(Context context, Uri uri, ArrayList<ChatAttachmentItem> attachments) {
		try {
			// The cached copy is named by the current time in milliseconds.
			File file = new File(context.getCacheDir(), "chat_image_" + System.currentTimeMillis());
			InputStream in = context.getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			// Copies in 8 KB chunks until read returns 0 or -1.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			out.close();
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of 4 decodes a quarter of each dimension, so a 2000 by 1600 picture
			// previews at 500 by 400.
			options.inSampleSize = 4;
			attachments.add(new ChatAttachmentItem(file.getPath(), BitmapFactory.decodeFile(file.getPath(), options)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The post button (android:onClick). */
	public void post(View view) {
		String topic = topicText.getText().toString().trim();
		// A topic that is empty or only spaces does nothing; the button stays disabled until a
		// failure re-enables it, so one tap posts once.
		if (topic.length() > 0) {
			view.setEnabled(false);
			new PostChatTask(view).execute(topic);
		}
	}

	/** Posts "topic" (%-encoded as FeedDiscussionUtils does) and the images as "image". */
	private class PostChatTask extends AsyncTask<String, Void, JSONObject> {
		private View postButton;

		PostChatTask(View postButton) {
			this.postButton = postButton;
		}

		@Override
		protected JSONObject doInBackground(String... topic) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			List<NameValuePair> files = new ArrayList<NameValuePair>();
			try {
				// URLEncoder writes spaces as "+", which is replaced by "%20", so "hi there" is
				// sent as "hi%20there"; if encoding throws, "topic" is left out.
				params.add(new BasicNameValuePair("topic", URLEncoder.encode(topic[0], "UTF-8").replace("+", "%20")));
			} catch (Exception e) {
				e.printStackTrace();
			}
			for (ChatAttachmentItem image : attachments) {
				// Each image goes as its cached file path under the same "image" name.
				files.add(new BasicNameValuePair("image", image.getFilePath()));
			}
			return new EumakhApi().postChat(params, files);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				// A null result or one without a "chat" object throws here and takes the failure
				// path below.
				ChatThreadItem thread = new ChatThreadItem(result.getJSONObject("chat"));
				// If a thread list instance exists, it gets the new thread without reloading.
				if (ChatThreadsListFragment.getInstance() != null) {
					ChatThreadsListFragment.getInstance().addNewThread(thread);
				}
				Intent intent = new Intent(ChatCreationActivity.this, ChatThreadDetailActivity.class);
				// The same extra key that ChatThreadDetailActivity reads its topic from.
				intent.putExtra("com.melmevel.TopicItem", thread);
				startActivity(intent);
				finish();
			} catch (Exception e) {
				e.printStackTrace();
				postButton.setEnabled(true);
				Toast.makeText(ChatCreationActivity.this, R.string.loading_data_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
