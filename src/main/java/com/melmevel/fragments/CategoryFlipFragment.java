/*
 * Shows a feed as pages in a flip view and keeps it filled from the server. loadFeeds fetches one
 * batch on a pool thread and posts the result to mHandler, which hands it to handleFeedData. That
 * method turns the JSON into items, adds a cover item before each new group, saves each item to
 * the database, breaks the items into pages with any ads, and then merges them by load type:
 * refresh replaces, new prepends, more appends. feedsItems and pagesOfItems are shared with the
 * adapter, and isLoading with refreshDue lets only one load run at a time. Flipping marks page
 * items viewed in the database, updates the activity's unviewed board, times ad pages and asks for
 * more items near the end.
 */
package com.melmevel.fragments;

import android.content.SharedPreferences;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.aphidmobile.flip.FlipViewController;
import com.melmevel.EumakhApplication;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.ServiceManager;
import com.melmevel.activity.CategoryActivity;
import com.melmevel.adapters.CategoryFlipViewAdapter;
import com.melmevel.api.EumakhApi;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.model.TopStoryItem;
import com.melmevel.resource.web.ImageDownloader;
import com.melmevel.threading.ThreadPoolManager;
import com.melmevel.utils.FeatureUtils;
import com.melmevel.utils.FeedsUtils;
import com.melmevel.utils.NewsItemCategoryEnum;
import com.melmevel.utils.NewsItemTypeEnum;
import com.melmevel.utils.SettingsUtils;
import com.melmevel.utils.TimeUtils;
import com.melmevel.utils.TooltipUtils;
import com.melmevel.widget.NetworkedCacheableImageView;
import com.melmevel.widget.ToastBox;

import io.segment.android.models.EventProperties;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also receives service messages through handleMessage; code 15 triggers loadNewsArticle.
 */
public class CategoryFlipFragment extends Fragment implements ServiceManager.MessageReceiver {

    FlipViewController             flipView;
    CategoryFlipViewAdapter        flipAdapter;
    private ToastBox               loadingBox;
    /**
     * Flat list of the items shown, given to the adapter by reference, so it is changed in place
     * and never reassigned after onCreate.
     */
    private ArrayList<NewsItem>    feedsItems;
    private DatabaseHandler        database;

    private EumakhApi              eumakhApi;
    /**
     * Set to the most recently created fragment in onCreate and returned by getInstance.
     */
    private static CategoryFlipFragment instance;

    //Filter items
    private String                 feedFilter         = NewsItemCategoryEnum.POPULAR.getString();
    private String                 itemTypeFilter;

    /**
     * Bundle key for the group type set by newInstance and read in onCreate as the initial
     * itemTypeFilter.
     */
    private static final String    ARGS_GROUP_TYPE    = "feed_group_type";
    private static final int       COVER_TOP_STORIES_SIZE = 2;
    /**
     * Used only for the first database read in onCreate.
     */
    private static final int       NUM_ITEMS_PER_LOAD = 20;
    /**
     * Load types passed to loadFeeds and echoed back as "loadType" in the result JSON, so
     * handleFeedData knows how to merge.
     */
    public static final int        FEED_LOAD_TYPE_REFRESH = 0;
    public static final int        FEED_LOAD_TYPE_NEW = 1;
    public static final int        FEED_LOAD_TYPE_MORE = 2;

    /**
     * Kept true from the start of a load until its completion message is handled.
     */
    public boolean                 isLoading          = false;
    /**
     * Set when a refresh is asked for while a load runs; the handler then runs the refresh instead
     * of applying that load.
     */
    private boolean                refreshDue         = false;

    private static final int       MESSAGE_LOAD_FEEDS_COMPLETE = 0;

    private static final String    TAG = "CategoryFlipFragment";
    private ServiceManager         service;
    /**
     * Index of the page last flipped to; the touch listener only acts while it is 0.
     */
    private int                    curPageIndex = 0;
    /**
     * Happy card types sent to getFeeds on a refresh; determineHappyCardType picks one, or none.
     */
    private static final String HAPPY_CARD_TYPE_FIRST_DAY = "FIRST_DAY";
    private static final String HAPPY_CARD_TYPE_SECOND_DAY = "SECOND_DAY";
    private static final String HAPPY_CARD_TYPE_THIRD_DAY = "THIRD_DAY";
    private static final String HAPPY_CARD_TYPE_MORE_DAY = "MORE_DAY";
    /**
     * Id and content id of the newest stored item for feedFilter, filled by setLastDatabaseItem;
     * initUnviewCount compares them with the loaded list.
     */
    private int dbLastItemId;
    private String dbLastContentId;
    private static final String PREF_KEY_HAPPY_CARD_DAYS_IN_STREAK = "happy_card_days_in_streak";
    private static final String PREF_KEY_SHOW_HAPPY_CARD_DATE = "show_happy_card_date";
    /**
     * Point where a touch gesture on the first page began; null when no gesture is tracked.
     */
    private PointF                 touchStart;
    private View                   tooltip;
    private NewsItem               selectedItem;
    /**
     * Items received from the server but dropped because the database gave them no positive id;
     * added to the load-more offset.
     */
    private int removeItemCount = 0;

    private NetworkedCacheableImageView virtualImageView;
    /**
     * The same items grouped into pages, plus inserted ad and empty pages; flip positions index
     * this list.
     */
    private ArrayList<ArrayList<NewsItem>> pagesOfItems;

    /**
     * Content id of the ad page in view and the time it came into view; null and -1 mean no ad is
     * being timed.
     */
    private String adInViewContentId = null;
    private long timeStartedAdPage = -1;

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the fragment; loadFeeds posts its result here from a pool thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                case MESSAGE_LOAD_FEEDS_COMPLETE:
                    // Cleared before the refresh call below, or loadFeeds would see a load still
                    // running and only set refreshDue again.
                    isLoading = false;
                    loadingBox.dismiss();
                    if (refreshDue) {
                        // a refresh asked for while this load ran takes the place of its result
                        refreshDue = false;
                        loadFeeds(FEED_LOAD_TYPE_REFRESH);
                        break;
                    }
                    // msg.obj is the JSONObject built in loadFeeds with "loadType" and "data".
                    handleFeedData(msg.obj);
                    break;
                }
            }
        }
    };

    /**
     * Category of the last group that got a cover item; a feed item whose category differs gets a
     * new cover. Reset to empty on each refresh.
     */
    private String groupName = "";
    /**
     * Set after a load-more so the adapter is told on the next flip rather than right away.
     */
    private boolean notifyDataSetChangedDue = false;

    public static final CategoryFlipFragment newInstance(String feedGroupType) {
        CategoryFlipFragment f = new CategoryFlipFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARGS_GROUP_TYPE, feedGroupType);
        f.setArguments(bundle);
        return f;
    }
    
    public static CategoryFlipFragment getInstance() {
        return instance;
    }     

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service is bound here and unbound in onDestroy; requests for article HTML and
        // messages back go through it.
        database = EumakhApplication.getApplication(getActivity()).getDatabaseHandler();
        service = new ServiceManager(getActivity(), this);
        service.doBindService();

        try{            
            // Defaults to the first filter item and is replaced by the group type argument when
            // one was given.
            itemTypeFilter = FeatureUtils.getFilterItemById(getActivity(), 0);
            if (getArguments() != null && getArguments().containsKey(ARGS_GROUP_TYPE)) {
                itemTypeFilter = getArguments().getString(ARGS_GROUP_TYPE);
            }
            // Without feed groups, the first NUM_ITEMS_PER_LOAD stored items are shown at once;
            // the refresh in onCreateView then replaces them.
            if (!getActivity().getResources().getBoolean(R.bool.has_feed_group)) {
                feedsItems = database.getItems(feedFilter, itemTypeFilter, NUM_ITEMS_PER_LOAD, 0, getActivity(), 0);
            }
            pagesOfItems = FeedsUtils.getInstance().breakItemsIntoPages(feedsItems); 
        }catch (Exception e){
            e.printStackTrace();
            // On any failure both lists start empty, so the adapter built in setupFlipView still
            // gets non-null lists.
            feedsItems = new ArrayList<NewsItem>();
            pagesOfItems = new ArrayList<ArrayList<NewsItem>>();
        }
        eumakhApi = new EumakhApi();            
        instance = this;

        virtualImageView = new NetworkedCacheableImageView(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.category, container, false);
        loadingBox = (ToastBox) view.findViewById(R.id.toast_box);
        tooltip = view.findViewById(R.id.tooltip);
        setupFlipView(view);

        // Each new view starts with a full refresh from the server.
        loadFeeds(FEED_LOAD_TYPE_REFRESH);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (itemTypeFilter == null) {
            itemTypeFilter = FeatureUtils.getFilterItemById(getActivity(),0);
        }
        // Clearing the ad timer means the next flip sees timeStartedAdPage at -1 and does not
        // report an ad time that spans the pause.
        adInViewContentId = null;
        timeStartedAdPage = -1;
    }

    @SuppressWarnings("incomplete-switch")
    private void setupFlipView(View view) {
        flipView = (FlipViewController) view.findViewById(R.id.flipView);
        // The adapter gets the same list objects that handleFeedData changes later.
        flipAdapter = new CategoryFlipViewAdapter(getActivity(), feedsItems, this.pagesOfItems, flipView, loadingBox);
        flipView.setAdapter(flipAdapter);
        flipView.setOnViewFlipListener(new FlipViewController.ViewFlipListener() {           

            @Override
            public void onViewFlipped(View view,int position) {
                curPageIndex = position;
                // Asks for more once the user is within five pages of the end; with 20 pages,
                // flipping to index 15 triggers a load, unless one is already running.
                if (!isLoading && position >= pagesOfItems.size() - 5) {
                    loadFeeds(FEED_LOAD_TYPE_MORE);
                }
                // Applies a load-more result that handleFeedData held back.
                if (notifyDataSetChangedDue) {
                    flipAdapter.notifyDataSetChanged();
                    notifyDataSetChangedDue = false;
                    Log.d("FlipViewLoadMore", "notify data set changed");
                }
                // Marks this page's items viewed and lowers the unviewed board by the number newly
                // marked.
                updateViewedItems(pagesOfItems.get(curPageIndex));
                
                // track ad articles viewed time
                try {
                    ArrayList<NewsItem> page = pagesOfItems.get(position);
                    // Only the first item of a page decides whether it is an ad page.
                    NewsItem item = page.get(0);
                    // Flipping from one ad page straight to another restarts the timer without
                    // reporting the first ad.
                    if (item.getType().equals(NewsItemTypeEnum.AD.getType())) {
                        adInViewContentId = item.getContentId();
                        timeStartedAdPage = System.currentTimeMillis();                        
                    } else if (adInViewContentId != null && timeStartedAdPage > 0) {
                        // article page has changed, save viewed time for ad article
                        long timeSpentViewing = System.currentTimeMillis() - timeStartedAdPage;
                        new EumakhApi().popularityTrackAdTimeSpent(adInViewContentId, timeSpentViewing);
                        EumakhApi.track("Viewed ad", new EventProperties("adId", adInViewContentId));
                        adInViewContentId = null;
                        timeStartedAdPage = -1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                EumakhApi.track("Flipped feed page", new EventProperties("label", SettingsUtils.getInstance().getCurrentContentLanguage())); 
                // on the first launch, show the tooltip once page 10 is reached
                if(position == 10 && SettingsUtils.getInstance().getPrevLaunchTimes() == 0 && !TooltipUtils.getTooltipShowed("tooltip_swipe_to_discussion")){
                    tooltip.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
                    tooltip.setVisibility(View.VISIBLE);
                    TooltipUtils.setTooltipShowed("tooltip_swipe_to_discussion");
                    // One-shot listener: the next touch anywhere in the activity fades the tooltip
                    // out and the listener removes itself.
                    CategoryActivity.getInstance().registerMyOnTouchListener(new CategoryActivity.MyOnTouchListener() {
                        @Override
                        public boolean onTouch(MotionEvent ev) {
                                tooltip.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
                                tooltip.setVisibility(View.GONE);
                                CategoryActivity.getInstance().unregisterMyOnTouchListener(this);
                            return true;
                        }
                    });
                }
            }
        });
        flipView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (curPageIndex == 0) {
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {  
                    case MotionEvent.ACTION_MOVE: // remember where the gesture
                                                  // started on the first page
                        if (touchStart == null) {
                            Log.d(TAG, "touch down");
                            touchStart = new PointF(event.getX(), event.getY());
                        }
                        break;
                    case MotionEvent.ACTION_UP: // a pull down on the first page
                                                // loads new items
                        Log.d(TAG, "touch up");
                        if (touchStart != null) {
                            // distance from start to end
                            float yDiff = Math.abs(event.getY() - touchStart.y);
                            float xDiff = Math.abs(event.getX() - touchStart.x);
                            // make sure vertical scroll amount is greater than
                            // horizontal scroll amount to prevent unnecessary
                            // pull down to refresh, this is possible when swipe
                            // between tabs
                            if (event.getY() > touchStart.y && yDiff > xDiff) {
                                loadFeeds(FEED_LOAD_TYPE_NEW);
                            }
                            // Cleared on every lift so the next gesture starts fresh.
                            touchStart = null;
                        }
                        break;
                    }
                }
                // Returning false leaves the event to the flip view, so flipping still works.
                return false;
            }
        });  
    }    
    
    /**
     * Switch between different option filters
     */
    public void setItemTypeFilter(String type){
        // Ignored when the type is unchanged, and also when the current filter is null.
        if(itemTypeFilter != null && !itemTypeFilter.equals(type)){
            itemTypeFilter = type;
            loadFeeds(FEED_LOAD_TYPE_REFRESH);
            EumakhApi.track("Changed feed items filter", new EventProperties("feedItemsType", type));
        }
    }
    
    public void setFilterItemSelected(int idx){
        // Forwards the choice to the activity if one exists.
        if (CategoryActivity.getInstance() != null){
            CategoryActivity.getInstance().updateOptionFilterSelected(idx);
        }
    }
    
    public void setNewsItemSelected(NewsItem item){
        selectedItem = item;
    }
    
    /**
     * If the selected item is stored but has no HTML yet, asks the service for it with code 11 and
     * the item id; items with id -1 are skipped.
     */
    public void loadNewsArticle(){
        if (selectedItem != null){
            if(selectedItem.getId() != -1){
                byte[] html = database.getHtml(selectedItem.getId());

                if (html == null){
                    Bundle bundle = new Bundle();
                    bundle.putInt("itemId", selectedItem.getId());
                    service.sendMessageToService(11, bundle);
                }    
            } 
        }
    }

    /**
     * Only a real change reloads; the new filter applies to the whole list, so a refresh is used.
     */
    public void setFeedFilter(String filter){
        if(!feedFilter.equals(filter)){
            feedFilter = filter;
            loadFeeds(FEED_LOAD_TYPE_REFRESH);
            EumakhApi.track("Changed feed sort type", new EventProperties("feedSortType", feedFilter));
        }
    }

    /**
     * Any parse or cast failure is caught and printed, leaving the shown lists unchanged.
     */
    private void handleFeedData(Object msgObj) {
        try {
            JSONObject ret = (JSONObject) msgObj;
            JSONObject data = ret.getJSONObject("data");
            JSONArray feeds = data.getJSONArray("feed");
            // Ads are optional; only feed is required.
            JSONArray ads = data.optJSONArray("ad");
            ArrayList<NewsItem> items = new ArrayList<NewsItem>();

            for (int i = 0; i < feeds.length(); i++) {
                NewsItem item = new NewsItem(feeds.getJSONObject(i));
                // populate virtual cover article in popular feed/tab
                if (item.getItemCategory() != null && !item.getItemCategory().equals(groupName)) {
                        NewsItem coverItem = new NewsItem();
                        JSONObject covers = data.optJSONObject("grouped");
                        if (covers != null && covers.has("cover-"+item.getItemCategory())) {
                            ArrayList<TopStoryItem> storyItems = new ArrayList<TopStoryItem>();
                            long storyDatetime = 0;
                            // titles and times arrays are read by the same index, so times must
                            // have at least as many entries as titles.
                            JSONArray arrTitles = covers.optJSONArray("titles-"+item.getItemCategory());
                            JSONArray arrTimes = covers.optJSONArray("times-"+item.getItemCategory());
                            for(int t = 0;t < arrTitles.length();t++){
                                String title = arrTitles.get(t).toString();
                                long time = TimeUtils.dateStringToMilliseconds(arrTimes.get(t).toString());
                                storyItems.add(new TopStoryItem(title));
                                Log.d("Top Story Item", "title="+title);
    
                                // The cover's date ends as the oldest of its story times.
                                storyDatetime = getOldestTimestamp(storyDatetime, time);
                            }
                            coverItem.setThumbnailUrl(covers.optString("cover-"+item.getItemCategory()));
                            coverItem.setCategory(item.getItemCategory());
                            coverItem.setItemCategory(covers.optString("name-"+item.getItemCategory()));
                            coverItem.setType(NewsItemTypeEnum.COVER.getType());
                            coverItem.setDate(storyDatetime);
                            coverItem.setTopStoryItems(storyItems);
                            items.add(coverItem);
                            groupName = item.getItemCategory();
                        }
                    
                }
                // Set after the cover check, which reads getItemCategory rather than the category
                // set here.
                item.setCategory(feedFilter);                
                // The id from the insert decides below whether the item is kept.
                saveItemToDatabase(item); // cover items stay in memory only
                // items that were not saved are skipped and counted
                if (item.getId() > 0) {
                    items.add(item);
                } else {
                    removeItemCount++;
                }
            }

            // preload images before adding to the flipview adapter
            preloadFeedImages(items);

            // create the pages separately for calculating purposes
            ArrayList<ArrayList<NewsItem>> pages = FeedsUtils.getInstance().breakItemsIntoPages(items);
            // An exception before this line leaves all lists as they were.
            int loadType = ret.getInt("loadType");
            // An empty first-time refresh shows an empty page and stops
            // over-flipping past it.
            if (items.size()==0 && loadType == FEED_LOAD_TYPE_REFRESH) {
                FeedsUtils.getInstance().insertEmptyViewIntoPages(pages);
                flipView.setOverFlipEnabled(false);
            }
            if (ads != null && ads.length()>0) {
                // Ads go only into pages, not into feedsItems, so they never change the load-more
                // offset.
                FeedsUtils.getInstance().insertAdsIntoPages(pages, ads);
            }
            
            // add the page to our flipview
            switch (loadType) {
            case FEED_LOAD_TYPE_NEW:
                // New items go in front of both lists at once to keep them in step.
                feedsItems.addAll(0, items);
                pagesOfItems.addAll(0, pages);
                initUnviewCount();
                break;
            case FEED_LOAD_TYPE_MORE:
                feedsItems.addAll(items);
                pagesOfItems.addAll(pages);
                // Items appended by load-more are marked viewed at once; the count returned is not
                // used here.
                if(items.size() !=0)
                    unviewCountController(items, 2);
                break;
            case FEED_LOAD_TYPE_REFRESH:
                // Refresh replaces the contents in place, since the adapter holds these same
                // lists.
                feedsItems.clear();
                feedsItems.addAll(items);
                pagesOfItems.clear();
                pagesOfItems.addAll(pages);
                initUnviewCount();
                break;
            }

            // notify the adapter that the dataset has changed
            if(loadType != FEED_LOAD_TYPE_MORE)
                flipAdapter.notifyDataSetChanged();
            else{
                notifyDataSetChangedDue = true;
            }

            // After a refresh or new load the view goes back to the first page, where new items
            // sit.
            if (loadType != FEED_LOAD_TYPE_MORE && flipView.getAdapter().getCount() > 0) {
                flipView.setSelection(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * @param nowTS
     * @param checkTS
     * @return the newest of the two timestamps
     */
    private long getNewestTimestamp(long nowTS, long checkTS){
        // A nowTS of 0 counts as unset. Examples: (0, 500) gives 500, (500, 300) gives 500, (300,
        // 500) gives 500.
        long newestTS = nowTS;

        if(nowTS == 0 || nowTS <= checkTS) {
            newestTS = checkTS;
        }

        return newestTS;
    }

    /**
     *
     * @param nowTS
     * @param checkTS
     * @return the oldest of the two timestamps
     */
    private long getOldestTimestamp(long nowTS, long checkTS){
        // A nowTS of 0 counts as unset. Examples: (0, 500) gives 500, (500, 300) gives 300, (300,
        // 500) gives 300; a checkTS of 0 with a set nowTS gives 0.
        long oldestTS = nowTS;

        if(nowTS == 0 || nowTS > checkTS) {
            oldestTS = checkTS;
        }

        return oldestTS;
    }

    /**
     * Fetches feed items in the background for the given load type
     * (refresh, new or more); the result is handled by handleFeedData.
     */
    public void loadFeeds(final int loadType) {
        // isLoading is set here and only cleared on the main thread when the completion message
        // arrives, so overlapping new and more requests are dropped; a refresh asked for meanwhile
        // runs when that message arrives.
        if(!isLoading) {
            isLoading = true;
            if(loadType != FEED_LOAD_TYPE_MORE){
                // Only refresh and new show the loading box; load-more runs quietly.
                loadingBox.loading();
            }
            Runnable runnable = new Runnable() {
                @Override
                public void run() {                    
                    JSONObject ret = new JSONObject();
                    try{
                        String groupType = null;
                        if (getActivity().getResources().getBoolean(R.bool.has_feed_group)) {
                            // Grouped feeds, which bring cover data, are asked for only when
                            // groups are on, the filter is the first custom filter and the sort is
                            // popular.
                            if(itemTypeFilter.equals(getResources().getStringArray(R.array.custom_filter_list_id)[0]) 
                                    && feedFilter.equals(NewsItemCategoryEnum.POPULAR.getString())){
                                groupType = "grouped";
                            }
                        }
                        JSONObject data = null;
                        switch (loadType) {
                        case FEED_LOAD_TYPE_NEW:
                            // Refreshes dbLastItemId and dbLastContentId before new items arrive,
                            // so initUnviewCount compares with the state before this load.
                            setLastDatabaseItem();
                            String min_date = "";
                            // Uses the newest date shown as the lower bound; with dates 100, 400
                            // and 250 the request uses 400. An empty list sends an empty date.
                            if(feedsItems != null && feedsItems.size() > 0){
                                long minTimestamp = 0;
                                for (NewsItem item : feedsItems) {
                                    minTimestamp = getNewestTimestamp(minTimestamp, item.getDate());
                                }
                                min_date = TimeUtils.getDateCurrentTimeZone(minTimestamp);                            
                                Log.d(TAG, "get new feeds,Timestamp="+minTimestamp+", UTC= "+min_date);
                            }
                            data = eumakhApi.getFeeds(itemTypeFilter, feedFilter, 0, min_date, "", null, groupType);
                            break;
                        case FEED_LOAD_TYPE_MORE:
                            String max_date = "";
                            // The oldest shown date is sent only for grouped feeds; other feeds
                            // page by offset alone.
                            if (groupType != null && feedsItems != null && feedsItems.size() > 0) {
                                long maxTimestamp = 0;
                                for (NewsItem item : feedsItems) {
                                    maxTimestamp = getOldestTimestamp(maxTimestamp, item.getDate());
                                }
                                max_date = TimeUtils.getDateCurrentTimeZone(maxTimestamp);
                                Log.d(TAG, "get new feeds,Timestamp=" + maxTimestamp + ", UTC= " + max_date);
                            }
                            int offset = 0;
                            if (feedsItems != null && feedsItems.size() > 0) {
                                // Offset is the number of server items already shown (cover
                                // items are built here, not sent) plus the items the server sent
                                // but that were never added because the database insert gave no
                                // positive id; without removeItemCount those skipped items would
                                // be fetched again.
                                offset = feedsItems.size() + removeItemCount;
                                for (NewsItem item : feedsItems) {
                                    if (NewsItemTypeEnum.COVER.getType().equals(item.getType())) {
                                        offset--;
                                    }
                                }
                            }
                            data = eumakhApi.getFeeds(itemTypeFilter, feedFilter, offset, max_date, groupType);
                            break;
                        case FEED_LOAD_TYPE_REFRESH:
                            // A refresh replaces the whole list, so the skipped-item count that
                            // feeds the load-more offset starts again at zero, and the first group
                            // gets its cover again.
                            removeItemCount = 0;
                            groupName = "";
                            setLastDatabaseItem();
                            String happyCardType = determineHappyCardType();
                            // Only a refresh sends a happy card type, and determineHappyCardType
                            // may store preferences even if this request fails.
                            data = eumakhApi.getFeeds(itemTypeFilter, feedFilter, 0, "", "", happyCardType, groupType);
                            break;
                        } 
                        // If anything above throws, ret may lack these keys; handleFeedData then
                        // fails to parse it and nothing is merged.
                        ret.put("loadType", loadType);
                        ret.put("data", data); 
                    }catch (Exception e){
                        e.printStackTrace();
                    }                                                                
                    // Sent in every case, so isLoading is always cleared on the handler's thread.
                    mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_LOAD_FEEDS_COMPLETE, ret));
                } 
            };
            ThreadPoolManager.startApiRequestTask(runnable);
        } else if (loadType == FEED_LOAD_TYPE_REFRESH) {
            // Any other load asked for while one runs is dropped.
            refreshDue = true;
        }
    }

    private void saveItemToDatabase(NewsItem item){
        try{
            // The returned id is stored on the item; if the insert throws, the item keeps the id
            // it already had.
            int id = database.insertItem(item);
            item.setId(id);
            Log.d("Insert new item", "item id:" + id);
        }catch(Exception e){
            e.printStackTrace();
        }                                        
    }

    /**
     * set viewed counter
     */
    public void initUnviewCount() {
        // These values match cases 0, 1 and 3 of unviewCountController; case 2 is used by flips
        // and load-more.
        final int INITIALIZE = 0;
        final int LOAD_NEW_ITEM = 1;
        final int INSERT_NEW_DB = 3;
        int state;
        int count;
        String filter = FeatureUtils.getFilterItemById(getActivity(), 0);
        // Branches are tried in order: empty list; first use of the database with the default
        // filter, which counts every item; top item equal to the newest stored item or a
        // non-default filter, which count unviewed items; otherwise new-item counting.
        if (feedsItems.size() == 0) {
            count = 0;
        } else if (dbLastItemId == 0 && itemTypeFilter.equals(filter)) {
            state = INSERT_NEW_DB;
            count = unviewCountController(feedsItems, state);
        } else if (feedsItems.get(0).getContentId() != null && feedsItems.get(0).getContentId().equals(dbLastContentId)) {
            state = INITIALIZE;
            count = unviewCountController(feedsItems, state);
        } else if (!itemTypeFilter.equals(filter)) {
            state = INITIALIZE;
            count = unviewCountController(feedsItems, state);
        } else {
            state = LOAD_NEW_ITEM;
            count = unviewCountController(feedsItems, state);
        }
        // The activity board is reset to the count found.
        CategoryActivity.getInstance().initUnviewBoard(count);
    }

    /**
     * calculate the number of unviewed items and update viewed column
     */
    private int unviewCountController(ArrayList<NewsItem> items, int state) {
        int count = 0;
        for (NewsItem item : items) {
            // Counts only items stamped with the current feedFilter that have a stored id;
            // merchandise and cover items are skipped.
            if (item.getCategory() == null || !item.getCategory().equals(feedFilter) || item.getId() == -1
                    || item.getType().equals(NewsItemTypeEnum.MERCHANDISE.getType())) {
                continue;
            }
            if(item.getType().equals(NewsItemTypeEnum.COVER.getType())){
                continue;
            }

            switch (state) {
            case 0: { // INITIALIZE: rely on database status
                if (database.checkViewed(item.getContentId()) == 0) {
                    count++;
                }
                break;
            }
            case 1: { // LOAD_NEW_ITEM: check database status and whether the
                      // first one has contentID
                int viewed = database.checkViewed(item.getContentId());
                // When the list's top item is still the newest stored item, nothing counts as new;
                // otherwise each item not yet viewed counts.
                if ((feedsItems.get(0).getContentId() != null && dbLastContentId
                        .equals(feedsItems.get(0).getContentId())) || viewed != 0) {
                    break;
                } else {
                    count++;
                    break;
                }
            }
            case 2: { // LOAD_MORE: update database status to viewed
                // Counts and marks in one step, so each item is counted only the first time its
                // page is reached.
                if (database.checkViewed(item.getContentId()) == 0) {
                    item.setViewedState(1);
                    database.setViewed(item.getId());
                    count++;
                }
                break;
            }
            case 3: { // INSERT_NEW_DB: when using database the first time
                count++;
                break;
            }
            }
        }
        return count;
    }

    /**
     * update viewed column and unviewed counter while flipping
     */
    private void updateViewedItems(ArrayList<NewsItem> items){
        // Empty pages are skipped, so the board is not updated for them.
        if(items.size() != 0){
            int count = unviewCountController(items, 2);
            CategoryActivity.getInstance().updateUnviewBoard(count);
        }
    }

    /**
     * Set Latest Item ID(Timestamp) and content ID from database
     */
    private void setLastDatabaseItem() {
        // When no item is stored for the filter, both fields keep their earlier values.
        NewsItem lastItem = database.getLatestItemByCategory(feedFilter);
        if (lastItem != null) {
            dbLastItemId = lastItem.getId();
            dbLastContentId = lastItem.getContentId();
        }
        Log.d("View Board", "Latest item from db: ItemId=" + dbLastItemId + " and ContentId=" + dbLastContentId);
    }

    /**
     * Returns the card type to request, or null when a card was already shown today. The day
     * difference is whole days rounded down, so 36 hours gives 1. Streak example: first run gives
     * FIRST_DAY with streak 1; next day SECOND_DAY with streak 2; following days THIRD_DAY while
     * the streak grows. A gap of two or more days gives MORE_DAY with streak 0, and a streak of 0
     * keeps giving MORE_DAY on later days without growing.
     */
    private String determineHappyCardType() {

        String ret = null;

        Date currentDate = new Date();

        SharedPreferences sharedPreferences = EumakhApplication.getAppSharedPreferences();
        String dateStr = sharedPreferences.getString(PREF_KEY_SHOW_HAPPY_CARD_DATE, null);

        // share preferences 'show happy card' is empty, so it must
        // be first day, so show first-day happy card. Also save
        // days_in_streak value
        if (dateStr == null) {

            saveHappyCardDaysInStreak(1);
            ret = HAPPY_CARD_TYPE_FIRST_DAY;

        } else {

            Date lastDate = TimeUtils.stringToDate(dateStr);
            long diff = currentDate.getTime() - lastDate.getTime();
            long numSeconds = diff / 1000;
            int dayDiff = (int) (numSeconds / (60 * 60 * 24));

            switch (dayDiff) {
            case 0:
                // equal to 0 days, it has been shown today so return null
                // to not show a happy card
                break;
            case 1:
                // dif equal to 1, shown yesterday, so ...

                int daysInStreak = sharedPreferences.getInt(PREF_KEY_HAPPY_CARD_DAYS_IN_STREAK, 0);

                // If 'days_in_streak' is 0, the streak was broken before
                if (daysInStreak == 0) {
                    ret = HAPPY_CARD_TYPE_MORE_DAY;

                } else {

                    // increment 'days_in_streak' and save the value
                    saveHappyCardDaysInStreak(daysInStreak + 1);

                    if (daysInStreak == 1) {
                        ret = HAPPY_CARD_TYPE_SECOND_DAY;
                    } else {
                        ret = HAPPY_CARD_TYPE_THIRD_DAY;
                    }
                }

                break;
            default:
                // not even yesterday so reset 'days_in_streak'
                saveHappyCardDaysInStreak(0);
                ret = HAPPY_CARD_TYPE_MORE_DAY;
            }
        }
        // The date is saved only when a card is picked, so "shown today" means a card was
        // requested today.
        if (ret != null) {
            saveShowHappyCardDate();
        }

        return ret;
    }

    private void saveShowHappyCardDate() {
        // Read back by TimeUtils.stringToDate in determineHappyCardType, so the two formats must
        // match.
        String dateStr = TimeUtils.getCurrentDate();
        SharedPreferences sharedPreferences = EumakhApplication.getAppSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PREF_KEY_SHOW_HAPPY_CARD_DATE, dateStr);
        // commit writes synchronously, so the value is stored before the request is sent.
        editor.commit();
    }

    private void saveHappyCardDaysInStreak(int days) {
        SharedPreferences sharedPreferences = EumakhApplication.getAppSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(PREF_KEY_HAPPY_CARD_DAYS_IN_STREAK, days);
        editor.commit();
    }
    
    /**
     * Every item with the same content id is updated, and the adapter is told after each match.
     */
    public void updateFavoriteCnt(NewsItem selectedItem, boolean addFavCnt){
        if (null == selectedItem){
            return;
        }
        try{
            for (NewsItem item : feedsItems){
                if (item.getContentId() != null && item.getContentId().equals(selectedItem.getContentId())){
                    if (addFavCnt){
                        item.setFavCnt(item.getFavCnt() + 1);
                    }else{
                        item.setFavCnt(item.getFavCnt() - 1);
                    }
                    flipAdapter.notifyDataSetChanged();
                }
            }            
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Matches the bind in onCreate.
        service.doUnbindService();
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        // Code 15 from the service leads to loadNewsArticle, which asks for HTML only if it is
        // still missing.
        case 15:
            loadNewsArticle();
            break;
        }
    }

    /**
     * Caches each item's thumbnail at large size; for image groups the thumbnail URL field holds a
     * JSON array, and the first three images in it are also cached at mid size. A bad array is
     * caught per item, so the other items are still cached.
     */
    private void preloadFeedImages(final ArrayList<NewsItem> items) {
        ThreadPoolManager.startTask(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < items.size(); i++) {
                    NewsItem it = items.get(i);
                    String url = it.getThumbnailUrl();

                    ImageDownloader.cacheImage(getActivity(), url, NetworkedCacheableImageView.IMAGE_SIZE_LARGE);

                    // cache images of image group
                    if (it.getType().equals(NewsItemTypeEnum.IMAGE_GROUP.getType())) {
                        try {
                            JSONArray images = new JSONArray(it.getThumbnailUrl());
                            for (int j = 0; j < Math.min(images.length(), 3); j++){
                                String imgUrl = images.getJSONObject(j).getString("url");
                                ImageDownloader.cacheImage(getActivity(), imgUrl, NetworkedCacheableImageView.IMAGE_SIZE_MID);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, ThreadPoolManager.PRIORITY_LOW);
    }

}
