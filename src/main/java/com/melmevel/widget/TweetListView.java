/*
 * A pull-to-refresh list that fetches the channel's tweets through EumakhApi and shows each one as
 * a row with name, handle, text and thumbnail. Tapping a row opens the tweet's link.
 * onFinishInflate creates the API client, the backing list and the adapter, wires the click and
 * refresh listeners, and starts the first load. update() re-creates any of those three that are
 * missing and starts a TweetLoaderTask. The task flags the main event fragment as loading and
 * fetches JSON off the main thread. On success it replaces the contents of tweetList. It then
 * clears the fragment flag and the refresh indicator.
 */
package com.melmevel.widget;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melmevel.R;
import com.melmevel.api.EumakhApi;
import com.melmevel.fragments.PagerMainEventFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TweetListView extends PullToRefreshListView {

	private class Tweet {

		private String userName;
		private String user;
		private String text;
		private String imageUrl;
		private String url;

		public Tweet(String userName, String user,
				String text, String imageUrl, String url) {
			super();
			this.userName = userName;
			this.user = user;
			this.text = text;
			this.imageUrl = imageUrl;
			this.url = url;
		}

		public String getImageUrl() {
			return imageUrl;
		}

		public String getText() {
			return text;
		}

		public String getUser() {
			return user;
		}

		public String getUserName() {
			return userName;
		}

		public String getUrl() {
			return url;
		}

	}

	private class TweetAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public TweetAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return tweetList.size();
		}

		@Override
		public Object getItem(int position) {
			// This returns the position, not a Tweet. Callers read tweetList directly instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled rows are reused, and every field is set again below, so no text from an
			// earlier tweet is left behind.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.tweet_item, null);
			}
			Tweet current = tweetList.get(position);

			TextView userName = (TextView) convertView
					.findViewById(R.id.tweetMessageUserName);
			TextView user = (TextView) convertView
					.findViewById(R.id.tweetMessageUser);
			TextView text = (TextView) convertView
					.findViewById(R.id.tweetMessageText);

			userName.setText(current.getUserName());

			user.setText("@" + current.getUser());
			text.setText(current.getText());

			NetworkedCacheableImageView image = (NetworkedCacheableImageView) convertView
					.findViewById(R.id.tweetMessageImage);

			// Each bind asks for the current row's image, so a recycled row is pointed at the new
			// URL.
			image.loadImage(current.getImageUrl(), NetworkedCacheableImageView.IMAGE_SIZE_SMALL, null);

			return convertView;
		}

	}

	private EumakhApi eumakhApi;
	private TweetAdapter tweetAdapter;
	private ArrayList<Tweet> tweetList;

	public TweetListView(Context context) {
		super(context);
	}

	public TweetListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		eumakhApi = new EumakhApi();
		tweetList = new ArrayList<Tweet>();

		tweetAdapter = new TweetAdapter(getContext());
		setAdapter(tweetAdapter);
		
		setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position is offset by one for the pull-to-refresh header
				Tweet tweet = tweetList.get(position - 1);
				// The tweet's url field becomes a VIEW intent, started from the view's context, so
				// whichever app handles the link opens it.
				Uri uri = Uri.parse(tweet.getUrl());
				Log.e("Twitter link url:",uri.toString());
				EumakhApi.track("Clicked Tweet");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				getContext().startActivity(intent);
			      }
		});
		
		setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				update();
			}
			
		});

		// The first load starts as soon as inflation finishes, without waiting for a pull.
		update();
	}

	public void update() {
		// When the view is built in code and never inflated, these fields are still null, so
		// update() creates them here.
		if (eumakhApi == null) {
			eumakhApi = new EumakhApi();
		}
		if (tweetList == null) {
			tweetList = new ArrayList<Tweet>();
		}
		if (tweetAdapter == null) {
			tweetAdapter = new TweetAdapter(getContext());
			setAdapter(tweetAdapter);
		}
		// Each call starts a fresh task, and tasks already running keep going.
		new TweetLoaderTask().execute();
	}

	@SuppressLint("NewApi")
	private void fadeIn() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			PropertyValuesHolder pvh = PropertyValuesHolder.ofFloat("alpha", 0f, 1f);
			ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(this, pvh);
			oa.setDuration(500);
			oa.start();
		}
	}

	private class TweetLoaderTask extends AsyncTask<Void, Void, JSONObject> {
		/**
		 * The fragment is captured once in onPreExecute, so the same instance that was set loading
		 * is the one that gets cleared.
		 */
		private PagerMainEventFragment instance = null;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			instance = PagerMainEventFragment.getInstance();
			if(instance != null){
				instance.setTwitterLoading(true);
			}
		}
		
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject result = null;
			try {
				// Any exception along this chain, including a missing key, leaves the result null,
				// which counts as a failure.
				result = eumakhApi.setChannel(
						getContext().getString(R.string.eumakh_channel_id))
						.get("tweet").getJSONObject("result");
			} catch (Exception e) {

			}
			return result;
		}

		@Override
		protected void onPostExecute(JSONObject results) {
			// On failure the list is kept; the refresh indicator and the fragment's loading state
			// are cleared either way.
			if (results != null) {
				tweetList.clear();
				JSONArray tweets = results.optJSONArray("tweets");
				for (int i = 0; i < tweets.length(); i++) {
					JSONObject tweetJson = tweets.optJSONObject(i);
					// userName is filled from source_id and user from source_name. getView shows
					// user with an @ prefix.
					String userName = tweetJson.optString("source_id");
					String user = tweetJson.optString("source_name");
					String text = tweetJson.optString("text");
					String imageUrl = tweetJson.optString("image");
					String url = tweetJson.optString("url");

					// Tweets are appended in the order the server's array lists them, and that
					// order is the row order.
					tweetList.add(new Tweet(userName, user, text, imageUrl, url));
				}
				tweetAdapter.notifyDataSetChanged();
				fadeIn();
			}
			if(instance != null){
				instance.setTwitterLoading(false);
			}
			// This hides the pull-to-refresh indicator whether or not the load succeeded.
			onRefreshComplete();
		}
	}

}
