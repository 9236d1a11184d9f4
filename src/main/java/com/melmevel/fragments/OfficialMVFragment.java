/*
 * Loads official music videos into a flip view whose pages hold four items each. A pool thread
 * fetches a JSON batch and hands it to mHandler on the main thread. displayData builds a NewsItem
 * from each entry, tags it with the OFFICIAL_MV category, stores it through insertItem and keeps
 * the returned id. breakOfficialMVItemsIntoPages groups the items into pages and sets their video
 * type before they are appended to the lists the adapter reads. Paging depends on
 * FeatureUtils.isNewsApp. When it is true, flips near the end load more, using the current item
 * count as the offset. Otherwise a single request at offset 0 is made.
 */
package com.melmevel.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aphidmobile.flip.FlipViewController;
import com.melmevel.EumakhApplication;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.adapters.CategoryFlipViewAdapter;
import com.melmevel.api.EumakhApi;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.threading.ThreadPoolManager;
import com.melmevel.utils.FeatureUtils;
import com.melmevel.utils.NewsItemCategoryEnum;
import com.melmevel.widget.ToastBox;

import java.util.ArrayList;

import org.json.JSONArray;

public class OfficialMVFragment extends Fragment {

	private static final int MSG_LOAD_DATA_COMPLETE = 0;
	private static final int MSG_LOAD_DATA_FAILED = 1;
	private static final int MV_LOAD_LIMIT = 20;

	/**
	 * Video type written onto every item as it is placed into a page.
	 */
	public static final String VIDEO_TYPE_OFFICIAL_MV = "official_mv";

	private FlipViewController flipView;
	private CategoryFlipViewAdapter flipAdapter;
	private ToastBox loadingBox;
	private ArrayList<NewsItem> feedsItems;
	private ArrayList<ArrayList<NewsItem>> pagesOfItems;
	private boolean isMVLoading = false;

	/**
	 * Taken from the application in onCreate; each parsed item is inserted here and gets its id
	 * from the result.
	 */
	private DatabaseHandler database;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// init data
		feedsItems = new ArrayList<NewsItem>();
		pagesOfItems = new ArrayList<ArrayList<NewsItem>>();
		database = EumakhApplication.getApplication(getActivity()).getDatabaseHandler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		// set views
		View view = inflater.inflate(R.layout.category, null);
		loadingBox = (ToastBox) view.findViewById(R.id.toast_box);

		// set flip view
		flipView = (FlipViewController) view.findViewById(R.id.flipView);
		flipAdapter = new CategoryFlipViewAdapter(getActivity(), feedsItems, pagesOfItems, flipView, loadingBox);
		flipView.setAdapter(flipAdapter);
		// More videos load on scroll only when FeatureUtils.isNewsApp is true, once the reader is
		// within five pages of the end; otherwise just the first batch is shown.
		if (FeatureUtils.isNewsApp(getActivity())) {
			flipView.setOnViewFlipListener(new FlipViewController.ViewFlipListener() {
				@Override
				public void onViewFlipped(View view, int position) {
					// Unlike an exact match, >= makes any position within the last five pages
					// trigger a load. With 8 pages, positions 3 to 7 all qualify, and the flag
					// stops repeats while a request runs.
					if (!isMVLoading && position >= pagesOfItems.size() - 5) {
						loadData(false);
					}
				}
			});
		}

		// set data
		loadData(true);

		return view;
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_DATA_COMPLETE:
				isMVLoading = false;
				loadingBox.dismiss();
				JSONArray data = (JSONArray) msg.obj;
				displayData(data);
				break;
			case MSG_LOAD_DATA_FAILED:
				// The flag is cleared on failure too, so a later flip can retry the request.
				isMVLoading = false;
				loadingBox.toastDataLoadingFailure();
				break;
			}
		}
	};

	private void displayData(JSONArray data) {
		if (data != null && data.length() > 0) {
			ArrayList<NewsItem> items = new ArrayList<NewsItem>();
			for (int i = 0; i < data.length(); i++) {
				try {
					// The item is added to the list before tagging and inserting. If insertItem
					// throws, the item is still shown, but without its id set.
					NewsItem item = new NewsItem(data.getJSONObject(i));
					items.add(item);
					item.setCategory(NewsItemCategoryEnum.OFFICIAL_MV.getString());
					item.setId(database.insertItem(item));

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (items.size() > 0) {
				feedsItems.addAll(items);
				pagesOfItems.addAll(breakOfficialMVItemsIntoPages(items));
				flipAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Splits a batch into pages of four. For example, 10 items give pages of items 0-3, 4-7 and
	 * 8-9, and an empty list gives no pages. Each item's video type is also set here as a side
	 * effect.
	 */
	private ArrayList<ArrayList<NewsItem>> breakOfficialMVItemsIntoPages(ArrayList<NewsItem> items) {

		ArrayList<ArrayList<NewsItem>> ret = new ArrayList<ArrayList<NewsItem>>();
		ArrayList<NewsItem> page = null;

		for (int i = 0; i < items.size(); i++) {
			if (i % 4 == 0) {
				page = new ArrayList<NewsItem>();
			}

			NewsItem item = items.get(i);
			item.setVideoType(VIDEO_TYPE_OFFICIAL_MV);
			page.add(item);

			// A page is closed after its fourth item or at the last item, so a short final page is
			// still added.
			if (i % 4 == 3 || i == items.size() - 1) {
				ret.add(page);
			}
		}

		return ret;
	}

	private void loadData(boolean reload) {
		if (!isMVLoading) {
			if (reload) {
				loadingBox.loading();
			}
			isMVLoading = true;
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					Message msg;
					try {
						// The offset is read on the worker thread. feedsItems only grows on the
						// main thread after a request completes, and the flag prevents overlapping
						// requests. For example, after 40 items the next request asks from offset
						// 40.
						int offset = 0;
						if (FeatureUtils.isNewsApp(getActivity())) {
							offset = feedsItems.size();
						}
						JSONArray data = new EumakhApi().getOfficialMV(offset, MV_LOAD_LIMIT);
						msg = mHandler.obtainMessage(MSG_LOAD_DATA_COMPLETE, data);
					} catch (Exception e) {
						e.printStackTrace();
						msg = mHandler.obtainMessage(MSG_LOAD_DATA_FAILED);
					}
					mHandler.sendMessage(msg);
				}
			};
			ThreadPoolManager.startApiRequestTask(runnable);
		}
	}

}
