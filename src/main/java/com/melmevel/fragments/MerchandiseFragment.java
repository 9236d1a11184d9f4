/*
 * Shows a paged merchandise feed in a flip view, loading more items as the reader nears the end.
 * loadData runs the API request on the shared thread pool and posts the result to mHandler.
 * handleMessage then calls displayData on the main thread, which parses the JSON into NewsItems.
 * The parsed items are appended to feedsItems and pagesOfItems, the lists the adapter was given,
 * and the adapter is notified. isMerchandiseLoading keeps a second request from starting while one
 * is in flight, and merchandisePage selects which page comes next.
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
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.adapters.CategoryFlipViewAdapter;
import com.melmevel.api.EumakhApi;
import com.melmevel.threading.ThreadPoolManager;
import com.melmevel.utils.FeedsUtils;
import com.melmevel.widget.ToastBox;

import java.util.ArrayList;

import org.json.JSONArray;

public class MerchandiseFragment extends Fragment {

	private static final int MSG_LOAD_DATA_COMPLETE = 0;
	private static final int MSG_LOAD_DATA_FAILED = 1;
	/**
	 * Number of items asked for per request, passed to the API once through setLimit.
	 */
	private static final int MERCHANDISE_LOAD_LIMIT = 20;

	private EumakhApi eumakhApi;
	private FlipViewController flipView;
	private CategoryFlipViewAdapter flipAdapter;
	private ToastBox loadingBox;
	private ArrayList<NewsItem> feedsItems;
	private ArrayList<ArrayList<NewsItem>> pagesOfItems;
	/**
	 * Page number sent to getMerchandise, starting at 1. It only advances when a response yields
	 * at least one parsed item, so an empty or fully unparseable page is requested again next
	 * time.
	 */
	private int merchandisePage = 1;
	private boolean isMerchandiseLoading = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//init api
		eumakhApi = new EumakhApi();
		eumakhApi.setLimit(MERCHANDISE_LOAD_LIMIT);

		//init data
		feedsItems = new ArrayList<NewsItem>();
		// Both lists are handed by reference to the adapter in onCreateView, so appending to them
		// and calling notifyDataSetChanged is how new pages appear.
		pagesOfItems = new ArrayList<ArrayList<NewsItem>>();		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		//set views
		View view = inflater.inflate(R.layout.category, null);
		loadingBox = (ToastBox) view.findViewById(R.id.toast_box);

		//set flip view
		flipView = (FlipViewController) view.findViewById(R.id.flipView);
		flipAdapter = new CategoryFlipViewAdapter(getActivity(), feedsItems, pagesOfItems, flipView, loadingBox);
		flipView.setAdapter(flipAdapter);
		flipView.setOnViewFlipListener(new FlipViewController.ViewFlipListener() {
			@Override
			public void onViewFlipped(View view, int position) {
				// The check is an exact match. With 10 pages, only landing on position 5 triggers
				// a load, and jumping past that position does not.
				if(!isMerchandiseLoading && position == pagesOfItems.size() - 5){
					loadData(false);
				}
			}
		});

		//set data
		loadData(true);

		return view;
	}

	/**
	 * The Handler is bound to the thread that builds the fragment, the main thread. The worker's
	 * result is therefore processed where views may be touched.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_DATA_COMPLETE:
				isMerchandiseLoading = false;
				loadingBox.dismiss();
				JSONArray data = (JSONArray) msg.obj;
				displayData(data);
				break;
			case MSG_LOAD_DATA_FAILED:
				loadingBox.toastDataLoadingFailure();
				break;
			}
		}
	};

	private void displayData(JSONArray data){
		if(data != null && data.length() > 0){
			ArrayList<NewsItem> items = new ArrayList<NewsItem>();
			for(int i = 0; i < data.length(); i++){
				try{
					items.add(NewsItem.fromMerchandiseJSON(data.getJSONObject(i)));
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			if(items.size() > 0){
				feedsItems.addAll(items);
				// Only the new batch is split into pages, so the page boundaries of earlier
				// batches stay as they were.
				pagesOfItems.addAll(FeedsUtils.getInstance().breakItemsIntoPages(items));
				flipAdapter.notifyDataSetChanged();
				merchandisePage ++;
			}
		}
	}

	private void loadData(boolean reload){
		if(!isMerchandiseLoading){
			if(reload){
				loadingBox.loading();
			}
			// The flag is set before the task starts, so a flip that arrives during the request
			// returns early instead of firing a duplicate request.
			isMerchandiseLoading = true;
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					Message msg;
					try{
						// This runs on a pool thread. merchandisePage is changed only in
						// displayData on the main thread, after a request completes.
						JSONArray data = eumakhApi.getMerchandise(merchandisePage);
						msg = mHandler.obtainMessage(MSG_LOAD_DATA_COMPLETE, data);
					}catch(Exception e){
						e.printStackTrace();
						// Any exception, network or parsing, is turned into the failure message.
						msg = mHandler.obtainMessage(MSG_LOAD_DATA_FAILED);
					}
					mHandler.sendMessage(msg);
				}
			};
			ThreadPoolManager.startApiRequestTask(runnable);
		}
	}

}
