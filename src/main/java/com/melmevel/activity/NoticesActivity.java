/*
 * Shows the notices fetched for the current user's email. onCreate wires the views and listeners,
 * binds NoticesAdapter to lstNoticeInfo and starts one LoadNoticesTask. The task fetches a
 * JSONArray in the background. Back on the UI thread it either shows an empty view with a back
 * button, or parses each element into NoticeInfo, appends it to the shared list and notifies the
 * adapter. Tapping a row copies that notice's fields into extras and opens EumakhAdActivity. The
 * lifecycle methods forward each step to Segment Analytics.
 */
package com.melmevel.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.melmevel.NoticesAdapter;
import com.melmevel.R;
import com.melmevel.api.EumakhApi;
import com.melmevel.utils.UserAccount;
import com.google.ads.conversiontracking.GoogleConversionPing;

import io.segment.android.Analytics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticesActivity extends SherlockFragmentActivity {

	/**
	 * The adapter is given this same list, so appending in place and calling notifyDataSetChanged
	 * is enough to show new rows.
	 */
	private ArrayList<NoticeInfo> lstNoticeInfo;
	private ListView lstNotices;
	private NoticesAdapter noticesAdapter;
	
	private ProgressBar loadingIndicator;
	
	private static final int NOTICES_LOAD_LIMIT = 6;
	/**
	 * Set to true just before a load starts and again when it ends; it keeps a second
	 * LoadNoticesTask from starting.
	 */
	private boolean isNoticeLoaded;
	
	private boolean isNoticeClicked;
	
	private View emptyView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notices_activity);
		
		setActionBar();
		setComponent();
		setListener();
		
		lstNoticeInfo = new ArrayList<NoticeInfo>();		
		noticesAdapter = new NoticesAdapter(this, lstNoticeInfo);
		lstNotices.setAdapter(noticesAdapter);
		
		// A new instance always has this flag false, so the first load always starts here.
		if (!isNoticeLoaded) {
			isNoticeLoaded = true;
			new LoadNoticesTask().execute();
		}
		// The indicator stays visible until onPostExecute hides it, whether or not any notices
		// came back.
		loadingIndicator.setVisibility(View.VISIBLE);
		
		Analytics.onCreate(this);
		
		/*
		 ANALYTICS RELATED CODE
		 */
		
		EumakhApi.track("Viewed notices list");
		
		GoogleConversionPing.recordRemarketingPing(getApplicationContext(), "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL", getClass().getSimpleName(), null);
	}
	
	private void setComponent() {
		loadingIndicator = (ProgressBar) findViewById(R.id.loadingIndicator);
		lstNotices = (ListView) findViewById(R.id.noticesListView);
	}
	
	private void setListener() {
		lstNotices.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parentAdapter, View view,
					int position, long id) {
				
				if (!isNoticeClicked) {
					// Stored in a field because startEumakhAd takes no argument and reads the
					// notice from there.
					noticeInfo = (NoticeInfo) lstNotices.getItemAtPosition(position);
					startEumakhAd();
				}
			}			
		});
		
		lstNotices.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				int itemCnt = getItemsCount();
				
				int lastVisible = lstNotices.getLastVisiblePosition();
				
				// Near the end means within three rows: with 6 items and last visible position 4,
				// 6 - 4 = 2 < 3.
				if ((itemCnt - lastVisible) < 3) {					
					// The first load sets isNoticeLoaded to true as it starts, so this block is
					// never entered again and scrolling starts no further loads.
					if (!isNoticeLoaded) {
						isNoticeLoaded = true;
						new LoadNoticesTask().execute();
					}
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {			
			}
		});
	}
	
	private int getItemsCount() {
		return lstNoticeInfo == null ? 0 : lstNoticeInfo.size();
	}
	
	private void setActionBar() {
		String title = getResources().getString(R.string.activity_notices);
		getSupportActionBar().setTitle(title);
		// Up navigation arrives as android.R.id.home, which onOptionsItemSelected turns into
		// finish().
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().show();
	}
	
	private NoticeInfo noticeInfo;
	private void startEumakhAd() {
		Intent intent = new Intent(NoticesActivity.this, EumakhAdActivity.class);
		// Only id, title, description, link, button label, banner URL and height, and thumbnail
		// URL and size are passed; the preview fields and the banner width are not.
		intent.putExtra("noticeId", noticeInfo.noticeId);
		intent.putExtra("noticeTitle", noticeInfo.noticeTitle);
		intent.putExtra("noticeDescription", noticeInfo.noticeDescription);
		intent.putExtra("noticeLinkUrl", noticeInfo.noticeLinkUrl);
		intent.putExtra("noticeBtnLabel", noticeInfo.noticeBtnLabel);
		intent.putExtra("bannerImageUrl", noticeInfo.bannerImageUrl);
		intent.putExtra("bannerImageHeight", noticeInfo.bannerImageHeight);
		intent.putExtra("thumbnailImageUrl", noticeInfo.thumbnailImageUrl);
		intent.putExtra("thumbnailImageWidth", noticeInfo.thumbnailImageWidth);
		intent.putExtra("thumbnailImageHeight", noticeInfo.thumbnailImageHeight);
		startActivity(intent);
		
		isNoticeClicked = false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		
		// Returns true for every item, so all menu selections are treated as handled here.
		return true;
	}
	
	public void back(View view) {
		finish();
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
		// Analytics pauses before super.onPause and resumes after super.onResume, mirroring the
		// start and stop order.
		Analytics.activityPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.activityResume(this);
	}
	
	private class LoadNoticesTask extends AsyncTask<Void, Void, JSONArray> {
		@Override
		protected JSONArray doInBackground(Void... params) {
			JSONArray notices = null;
			
			// Any exception from the user lookup or the request leaves notices null, which
			// onPostExecute treats like an empty array.
			try {
				String email = UserAccount.getInstance().getUserEmail();
				EumakhApi eumakhApi = new EumakhApi();
				notices = eumakhApi.getNotices(email);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return notices;
		}

		@Override
		protected void onPostExecute(JSONArray notices) {
			if (notices == null || notices.length() <= 0) {
				emptyView = findViewById(R.id.emptyView);
				LinearLayout backToFeedBt = (LinearLayout) emptyView.findViewById(R.id.back_to_feed_bt);
				backToFeedBt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}					
				});
				// The ListView shows emptyView whenever its adapter has no items.
				lstNotices.setEmptyView(emptyView);
				emptyView.setVisibility(View.VISIBLE);
			} else {
				for (int i = 0; i < notices.length(); ++i) {
					// The try is per element, so a notice that fails to parse is skipped and the
					// rest still load.
					try {
						JSONObject obj = notices.getJSONObject(i);
						NoticeInfo item = new NoticeInfo(obj);
						lstNoticeInfo.add(item);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				noticesAdapter.notifyDataSetChanged();
			}
			
			loadingIndicator.setVisibility(View.GONE);
			isNoticeLoaded = true;
		}		
	}
	
	public class NoticeInfo {
		public String noticeId;
		public String noticeTitle;
		public String noticeDescription;
		public String noticeBtnLabel;
		public String noticeLinkUrl;
		public String previewText;
		public String previewImageUrl;
		public int previewImageWidth;
		public int previewImageHeight;
		public String thumbnailImageUrl;
		public int thumbnailImageWidth;
		public int thumbnailImageHeight;
		public String bannerImageUrl;
		public int bannerImageWidth;
		public int bannerImageHeight;
		
		/**
		 * getString, getInt and getJSONObject throw JSONException if a key is missing or has the
		 * wrong type. The nested images object must contain preview, thumbnail and banner, and the
		 * last two must each have width and height.
		 */
		public NoticeInfo(JSONObject obj) throws JSONException {
			noticeId = obj.getString("id");
			noticeTitle = obj.getString("title");
			noticeDescription = obj.getString("description");
			noticeBtnLabel = obj.getString("btn_label");
			noticeLinkUrl = obj.getString("url");
			previewText = obj.getString("preview_text");
			JSONObject images = obj.getJSONObject("images");
			previewImageUrl = images.getJSONObject("preview").getString("image_url");
			JSONObject thumbnail = images.getJSONObject("thumbnail");
			thumbnailImageUrl = thumbnail.getString("image_url");
			thumbnailImageWidth = thumbnail.getInt("width");
			thumbnailImageHeight = thumbnail.getInt("height");
			JSONObject banner = images.getJSONObject("banner");
			bannerImageUrl = banner.getString("image_url");
			bannerImageWidth = banner.getInt("width");
			bannerImageHeight = banner.getInt("height");
		}
	}
}
