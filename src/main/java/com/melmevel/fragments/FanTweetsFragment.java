/*
 * Shows fan tweets in a plain list, loaded in pages of TWEETS_LOAD_LIMIT from EumakhApi on a pool
 * thread and handed back to the main thread through mHandler, which appends them to tweetsList.
 * onCreateView starts the first load, and scrolling near the end loads the next page starting at
 * the current list size. isTweetsLoading is set by loadTweets and cleared by the handler, so only
 * one request runs at a time. Tapping a tweet opens its URL in a browser, and the empty layout's
 * button closes the hosting activity.
 */
package com.melmevel.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.adapters.FanTweetsAdapter;
import com.melmevel.api.EumakhApi;
import com.melmevel.threading.ThreadPoolManager;
import com.melmevel.widget.EmptyLayout;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * This fragment show fan tweets.
 */
public class FanTweetsFragment extends Fragment {

    private static final int MSG_LOAD_DATA_COMPLETE = 0; // loaded fan tweets
    private static final int TWEETS_LOAD_LIMIT = 10;
    /**
     * Compared against the list size to decide when scrolling may load more, while
     * TWEETS_LOAD_LIMIT sets how many tweets each request asks for.
     */
    public static final int PAGE_SIZE = 10;

    private ListView mFanTweetsList;
    private FanTweetsAdapter listAdapter;
    private View progressView;
    private EmptyLayout emptyView;
    private ArrayList<NewsItem> tweetsList = new ArrayList<NewsItem>();
    private boolean isTweetsLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        View view = inflater.inflate(R.layout.common_list, null);

        String emptyText = getResources().getString(R.string.no_tweet_text);
        String emptyBtnText = getResources().getString(R.string.empty_btn_text);
        emptyView = (EmptyLayout)view.findViewById(R.id.emptyLayout);
        emptyView.setupEmptyLayout(emptyText, emptyBtnText, R.drawable.emotion_fav, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // close the hosting activity
                getActivity().finish();
            }
        });

        // init views
        mFanTweetsList = (ListView) view.findViewById(R.id.commonListView);
        progressView = view.findViewById(R.id.progressbarLayout);
        progressView.setVisibility(View.VISIBLE);

        // The adapter and tweetsList outlive the view, so when the view is rebuilt the loaded
        // tweets are bound to the new list and redrawn.
        if ( listAdapter == null ) {
            // adapter
            listAdapter = new FanTweetsAdapter(getActivity(), tweetsList);
            mFanTweetsList.setAdapter(listAdapter);
        }
        else {
            mFanTweetsList.setAdapter(listAdapter);
            listAdapter.notifyDataSetChanged();
        }

        // on list item click
        mFanTweetsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The list has no header rows here, so the click position indexes the adapter
                // directly.
                NewsItem item = (NewsItem) listAdapter.getItem(position);
                EumakhApi.track("Clicked Fan Tweet item");

                // open in browser;
                openInBrowser(item);
            }
        });

        mFanTweetsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // nothing
            }
            @Override
            public void onScrollStateChanged(AbsListView list, int state) {

                // With at least one full page, idle scrolling within 5 rows of the end asks for
                // more; loadTweets skips the request while one is running, so the same offset is
                // not asked twice.
                if (tweetsList.size() >= PAGE_SIZE &&  state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    int lastVisible = list.getLastVisiblePosition();
                    if (tweetsList.size() - lastVisible <= 5) {
                        loadTweets();
                    }
                }
            }
        });

        // start to load initial fan tweets
        loadTweets();

        return view;
    }

    // open the tweet url in Browser
    private void openInBrowser(NewsItem item) {

        String url = item.getUrl();

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        getActivity().startActivity(intent);
    }

    /**
     * Created along with the fragment, so it is tied to the Looper of the thread that created it;
     * it clears the loading flag before displaying, which lets the next scroll request run.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {

            if (message != null) {

                switch (message.what) {

                    case MSG_LOAD_DATA_COMPLETE:
                        isTweetsLoading = false;
                        JSONArray data = (JSONArray) message.obj;
                        displayData(data);
                        break;
                }
            }
        }

    };

    /**
     * New tweets are appended, never replacing earlier ones. The progress view is hidden for every
     * response, and the empty layout is attached only when the adapter holds no tweets.
     */
    private void displayData( JSONArray data ) {

        if ( data != null && data.length() > 0) {

            for (int i = 0; i < data.length(); i++) {
                try {
                    // An entry that fails to parse is logged and skipped, and the rest are still
                    // added.
                    tweetsList.add(new NewsItem(data.getJSONObject(i)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }

        progressView.setVisibility(View.GONE);

        if (listAdapter.getCount() == 0) {
            mFanTweetsList.setEmptyView(emptyView);
        }
    }

    /**
     * Returns at once while a request is running, so repeated scroll events do not request the
     * same offset twice.
     */
    private void loadTweets() {
        if (isTweetsLoading) {
            return;
        }
        isTweetsLoading = true;

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                int offset = 0;
                try {
                    if (tweetsList != null && tweetsList.size() > 0) {
                        // Continues after the tweets already loaded: with 10 shown, the next
                        // request asks for 10 starting at offset 10.
                        offset = tweetsList.size();
                    }
                    EumakhApi eumakhApi = new EumakhApi();
                    JSONArray tweetsData = eumakhApi.getFanTweets(offset, TWEETS_LOAD_LIMIT);
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_LOAD_DATA_COMPLETE, tweetsData));
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure sends null, so the flag is still cleared and displayData only
                    // hides the progress view, leaving later scrolling free to try again.
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_LOAD_DATA_COMPLETE, null));
                }
            }
        };

        // start task.
        ThreadPoolManager.startApiRequestTask(runnable);
    }


}
