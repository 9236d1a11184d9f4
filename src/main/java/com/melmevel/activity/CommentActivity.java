/*
 * Builds a NewsItem for the stored item named by the "contentId" extra, fills it from
 * DatabaseHandler, and hands it to FeedDiscussionUtils, so this activity never shows a screen of
 * its own.
 */
package com.melmevel.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.melmevel.NewsItem;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.utils.FeedDiscussionUtils;

/**
 * Opens the discussion of the stored item with the given "contentId" through FeedDiscussionUtils,
 * which starts ChatThreadDetailActivity, and closes itself.
 */
public class CommentActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String contentId = getIntent().getStringExtra("contentId");
		DatabaseHandler database = new DatabaseHandler(this);
		// The row id from getItemId keys each of the following lookups, so the content id itself
		// is used only here and on the item.
		int id = database.getItemId(contentId);
		NewsItem item = new NewsItem();
		item.setId(id);
		item.setContentId(contentId);
		item.setType(database.getItemType(id));
		item.setTitle(database.getTitle(id));
		item.setSourceName(database.getSourceName(id));
		item.setSourceImage(database.getSourceImage(id));
		new FeedDiscussionUtils(this, item, null).startComment();
		finish();
	}
}
