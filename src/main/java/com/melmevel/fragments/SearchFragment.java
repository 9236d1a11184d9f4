/*
 * Runs a keyword search against a remote API and lists the results. onCreateView sets up the list,
 * an empty-state layout and a visible spinner, then starts a SearchTask. The task builds the
 * request URL from the fragment arguments on a background thread and returns the parsed JSON.
 * onPostExecute turns each entry into a NewsItem, saves it to the database and fills the
 * searchResults list that the adapter shows. Tapping a row opens ContentViewActivity with the
 * whole list and the chosen position, and the task is cancelled in onDestroy.
 */
package com.melmevel.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melmevel.EumakhApplication;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.SearchAdapter;
import com.melmevel.activity.ContentViewActivity;
import com.melmevel.api.EumakhApi;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.utils.NewsItemCategoryEnum;
import com.melmevel.widget.EmptyLayout;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFragment extends Fragment {

	public static final String EXTRA_SEARCH_TEXT = "searchText";

	public static final String EXTRA_SEARCH_FILTER = "searchFilter";

	/**
	 * Shared by the adapter, the click listener and onPostExecute; it is only changed in
	 * onPostExecute, which runs on the main thread.
	 */
	private ArrayList<NewsItem> searchResults = new ArrayList<NewsItem>();

	private SearchAdapter searchAdapter;

	private View progressView;

	private SearchTask searchTask;

	/**
	 * The values are read back by SearchTask, not in onCreate; a null filter leaves the filters
	 * parameter out of the request.
	 */
	public static SearchFragment newInstance(String keyword, String filter) {
		SearchFragment searchFragment = new SearchFragment();
		Bundle args = new Bundle();
		args.putString(EXTRA_SEARCH_TEXT, keyword);
		args.putString(EXTRA_SEARCH_FILTER, filter);
		searchFragment.setArguments(args);

		return searchFragment;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {
		View view = inflater.inflate(R.layout.common_list, null);

		String emptySearchText = getResources().getString(R.string.no_search_text);
		String emptySearchDesc = getResources().getString(R.string.empty_btn_text);
		EmptyLayout emptyLayout = (EmptyLayout) view.findViewById(R.id.emptyLayout);
		emptyLayout.setupEmptyLayout(emptySearchText, emptySearchDesc, R.drawable.emotion_sad, null);

		// get list reference
		final ListView searchList = (ListView) view.findViewById(R.id.commonListView);

		// init progress spinner
		progressView = view.findViewById(R.id.progressbarLayout);
		// The spinner stays visible until onPostExecute hides it, whatever the outcome.
		progressView.setVisibility(View.VISIBLE);

		// set search adapter
		searchAdapter = new SearchAdapter(getActivity(), searchResults);
		searchList.setAdapter(searchAdapter);
		// The empty layout appears whenever the adapter has no rows, including after a failed
		// request.
		searchList.setEmptyView(emptyLayout);

		// create open item listener
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes searchResults directly, the same list the adapter displays.
				NewsItem selectedFeedItem = searchResults.get(position);

				Intent intent = new Intent(getActivity(), ContentViewActivity.class);
				intent.putExtra("EXTRA_LAUNCHER_TYPE", ContentViewActivity.CONTENT_LAUNCHER_TYPE_FAVORITES);
				// The whole result list travels with the intent so the activity can page through
				// it, and the selected position picks the item opened first.
				intent.putExtra("EXTRA_FEEDS_ITEMS", searchResults);
				intent.putExtra("EXTRA_FAVORITE_CATEGORY", selectedFeedItem.getType());
				intent.putExtra("EXTRA_SELECTED_POSITION", position);
				getActivity().startActivity(intent);
			}
		};
		searchList.setOnItemClickListener(listener);

		// A new search starts each time the view is created.
		searchTask = new SearchTask();
		searchTask.execute();

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (searchTask != null) {
			// cancel(true) interrupts the background work, and AsyncTask then skips onPostExecute,
			// so views are not touched after destroy.
			searchTask.cancel(true);
			searchTask = null;
		}
	}

	private class SearchTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			// The URL is base + "search?api_key=" + key + "&q=" + encoded text + "&channel=" + id,
			// plus an optional "&filters="; for example the text "red car" becomes "&q=red+car".
			StringBuilder requestString = new StringBuilder();
			Context appContext = EumakhApplication.getContext();
			String baseUrl = appContext.getResources().getString(R.string.api_staging);
			requestString.append(baseUrl);
			requestString.append("search?api_key=");
			requestString.append(EumakhApi.API_KEY);

			Bundle bundle = getArguments();
			JSONObject jsonResponse = null;
			if (bundle != null) {
				String searchText = bundle.getString(EXTRA_SEARCH_TEXT);
				String filterText = bundle.getString(EXTRA_SEARCH_FILTER);

				requestString.append("&q=" + URLEncoder.encode(searchText));

				// Channel
				requestString.append("&channel=" + appContext.getString(R.string.eumakh_channel_id));

				// Filter
				// The filters parameter is only sent when a filter was given.
				if (filterText != null) {
					// The filter is appended as given, so it must already be valid in a URL.
					requestString.append("&filters=" + filterText);
				}

				try {
					URL url = new URL(requestString.toString());
					InputStream in = url.openStream();
					try {
						// The "\\A" delimiter matches only at the start of input, so next()
						// returns the whole body as one token; an empty body throws and the
						// request yields null.
						String responseEncoded = new Scanner(in).useDelimiter("\\A").next();
						jsonResponse = new JSONObject(responseEncoded);
					} finally {
						// Closes the stream even when reading or parsing fails.
						in.close();
					}
				} catch (Exception ex) {
				}
			}
			// Null when there are no arguments or on any network or parse error, which leaves the
			// list empty.
			return jsonResponse;
		}

		@Override
		protected void onPostExecute(JSONObject response) {
			// Cleared first so a failed or empty search shows the empty view rather than stale
			// results.
			searchResults.clear();

			progressView.setVisibility(View.GONE);
			if (response != null) { // response from server.
				try {
					// Expects {"result": {"content": [...]}}; a missing key makes an opt call
					// return null, and no rows are added.
					JSONObject result = response.optJSONObject("result");
					if (result != null) {

						JSONArray content = result.optJSONArray("content");
						if (content != null) {
							for (int i = 0; i < content.length(); i++) {
								Log.d("CONTENT", "json = " + content.optJSONObject(i));
								NewsItem newsItem = new NewsItem(content.optJSONObject(i));
								// Every search result is stored under the LATEST category.
								newsItem.setCategory(NewsItemCategoryEnum.LATEST.getString());
								// Saving comes first because it assigns the id that the check
								// below depends on.
								saveItemToDatabase(newsItem);

								// insert valid uncontained items only
								if (newsItem.getId() > 0) {
									searchResults.add(newsItem);
								}
							}
						}
					}
				} catch (Exception ex) {
					Log.e("SearchFragment", "Search results onPostExecute error", ex);
				}
			}
			// Runs on every path, including a null response, so the list and empty view refresh.
			searchAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Inserts the item and copies the returned row id onto it; on an exception the stack trace is
	 * printed and the id is left as it was.
	 */
	private void saveItemToDatabase(NewsItem item) {
		try {
			DatabaseHandler databaseHandler = EumakhApplication.getApplication(getActivity()).getDatabaseHandler();
			int itemId = databaseHandler.insertItem(item);
			item.setId(itemId);
			Log.d("Insert new item", "item id:" + itemId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
