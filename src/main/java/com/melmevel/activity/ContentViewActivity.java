/*
 * Full-screen pager that shows feed items one per page, with a fragment chosen by each item's
 * type, or, for an image group launch, a swipeable pager over the images of one group. onCreate
 * picks the path from the launcher extra and the intent: a view action with data fetches one item
 * on a pool thread and hands it back through mHandler, while any other launch reads the serialized
 * item list from the extras, drops ad and cover entries and opens at the chosen position. Each
 * time the pager comes to rest, setSelectedItem updates contentType, selectedItemName and
 * selectedItem. The action bar title, menu icons, share intent, image download and rotation
 * handling all read that shared state. Menu actions favorite items in the local database, start
 * comments, open a browser, send reports and save images. In a favorites launch, more items are
 * paged in from the database as the end of the list nears.
 */
package com.melmevel.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.melmevel.EumakhApplication;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.ServiceManager;
import com.melmevel.api.EumakhApi;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.fragments.ArticleFragment;
import com.melmevel.fragments.CategoryFlipFragment;
import com.melmevel.fragments.DiscussionDetailContentFragment;
import com.melmevel.fragments.ImageFragment;
import com.melmevel.fragments.ImageListFragment;
import com.melmevel.fragments.MerchandiseContentFragment;
import com.melmevel.fragments.SocialContentFragment;
import com.melmevel.fragments.WebVideoFragment;
import com.melmevel.fragments.YoutubeVideoFragment;
import com.melmevel.resource.web.ImageDownloader;
import com.melmevel.threading.ThreadPoolManager;
import com.melmevel.utils.AdViewListener;
import com.melmevel.utils.FeedDiscussionUtils;
import com.melmevel.utils.NewsItemTypeEnum;
import com.melmevel.utils.SettingsUtils;
import com.melmevel.utils.TooltipUtils;
import com.melmevel.utils.UserAccount;
import com.melmevel.widget.NetworkedCacheableImageView;
import com.melmevel.widget.ToastBox;
import com.melmevel.widget.TouchImageView;
import com.facebook.Settings;
import com.google.ads.AdView;
import com.google.ads.conversiontracking.GoogleConversionPing;

import io.segment.android.Analytics;
import io.segment.android.models.EventProperties;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts either the content pager or the image pager, depending on launcherType, so the fields that
 * belong to the other path stay null for the life of the Activity.
 */
public class ContentViewActivity extends SherlockFragmentActivity implements ViewPager.OnPageChangeListener, ServiceManager.MessageReceiver {

    /** Intent launcher types. **/
    public static final int CONTENT_LAUNCHER_TYPE_FEEDS = 0;
    /**
     * Any value other than IMAGE_GROUP opens the content pager. NOTIFICATION adds a tracking
     * event, FAVORITES lets loadAdditionalContent page in more items, and DEEP_LINK is assigned by
     * onCreate itself when the intent carries a view action with data.
     */
    public static final int CONTENT_LAUNCHER_TYPE_NOTIFICATION = 1;
    public static final int CONTENT_LAUNCHER_TYPE_IMAGE_GROUP = 2;
    public static final int CONTENT_LAUNCHER_TYPE_FAVORITES = 3;
    public static final int CONTENT_LAUNCHER_TYPE_DEEP_LINK = 4;

    /**
     * Content kinds set by setSelectedItem and setupImageViewPager. Only the two image kinds are
     * tested elsewhere: they add the download menu entry and choose where downloadImage finds its
     * URL.
     */
    private static final int CONTENT_TYPE_VIDEO = 0;
    private static final int CONTENT_TYPE_NEWS = 1;
    private static final int CONTENT_TYPE_IMAGE = 2;
    private static final int CONTENT_TYPE_IMAGE_GROUP_GRID = 3;
    private static final int CONTENT_TYPE_IMAGE_GROUP_IMAGE = 4;
    private static final int CONTENT_TYPE_MERCHANDISE = 5;
    private static final int CONTENT_TYPE_TWITTER = 6;
    private static final int CONTENT_TYPE_DISCUSSION = 7;
    private static final int CONTENT_TYPE_FACEBOOK = 8;
    private static final int CONTENT_TYPE_RECIPE = 9;

    /**
     * Extra keys read in onCreate; a matching EXTRA_SELECTED_CONTENT_ID overrides
     * EXTRA_SELECTED_POSITION.
     */
    public static final String EXTRA_FEEDS_ITEMS = "EXTRA_FEEDS_ITEMS";
    public static final String EXTRA_FAVORITE_CATEGORY = "EXTRA_FAVORITE_CATEGORY";
    public static final String EXTRA_SELECTED_POSITION = "EXTRA_SELECTED_POSITION";
    public static final String EXTRA_LAUNCHER_TYPE = "EXTRA_LAUNCHER_TYPE";
    public static final String EXTRA_SELECTED_CONTENT_ID = "EXTRA_SELECTED_CONTENT_ID";

    /** Intent parameters for Article and Video Fragments. **/
    public static final String FRAGMENT_ARGS_FEED_ITEM = "ARGS_FEED_ITEM";
    /**
     * Argument keys that ContentPagerAdapter.getItem puts in fragment bundles;
     * FRAGMENT_ARGS_VIDEO_SHOWN is true only for the page that was selected when that fragment was
     * built.
     */
    public static final String FRAGMENT_ARGS_VIDEO_SHOWN = "ARGS_IS_VIDEO_SHOWN";

    /** Used for {@link ImageFragment} **/
    public static final String ITEM_ID = "ITEM_ID";

    /**
     * Prefixes tested by getItemHttpUrl; a URL that starts with neither gets HTTP put in front.
     */
    private final static String HTTP = "http://";
    private final static String HTTPS = "https://";

    /**
     * Favorite icon states: the add icon when the database reports 0 for the item, the filled icon
     * for any other value.
     */
    private final static int DRAWABLE_ADD_FAVORITE = R.drawable.action__add_to_favorite;
    private final static int DRAWABLE_FAVORITE = R.drawable.action__favorite;

    /**
     * Item on the current page, set by setSelectedItem, or from the "item" extra in the image
     * group path, and read by every menu action.
     */
    private NewsItem selectedItem;
    private ViewPager contentViewPager;
    private FragmentManager mFragmentManager;
    private ContentPagerAdapter mContentPagerAdapter;

    /**
     * Items shown in the content pager.
     */
    private ArrayList<NewsItem> feedsItems;

    private ViewPager imageViewPager;
    private ImageViewPagerAdapter imageViewPagerAdapter;

    private AdView adView;

    /**
     * Holds the launcher type, one of the CONTENT_LAUNCHER_TYPE_* constants.
     */
    private int launcherType = CONTENT_LAUNCHER_TYPE_FEEDS;
    /**
     * Index of the current page in feedsItems, refreshed when paging settles; getItem compares
     * against it to flag the selected video.
     */
    private int selectedPosition;
    private Calendar publishedBefore = Calendar.getInstance();

    private DatabaseHandler database;
    private ToastBox loadingBox;
    /**
     * While set, onPageScrollStateChanged does not ask loadAdditionalContent for more items.
     */
    private boolean stillLoadingItem = false;

    /**
     * The database and service manager are set up before the branch because both launch paths and
     * later callbacks use them. The image group path builds its own layout; every other path
     * inflates the content pager, attaches the adapter, and then either fetches a deep-linked item
     * or reads the item list from the extras.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        database = EumakhApplication.getApplication(this).getDatabaseHandler();
        service = new ServiceManager(this, this);

        launcherType = getIntent().getIntExtra(EXTRA_LAUNCHER_TYPE, CONTENT_LAUNCHER_TYPE_FEEDS);

        if (launcherType == CONTENT_LAUNCHER_TYPE_IMAGE_GROUP) {

            setupImageViewPager();

        } else {

            setContentView(R.layout.content_pager);
            loadingBox = (ToastBox) findViewById(R.id.toast_box);

            contentViewPager = (ViewPager) findViewById(R.id.contentPager);

            mFragmentManager = getSupportFragmentManager();
            mContentPagerAdapter = new ContentPagerAdapter(mFragmentManager);
            contentViewPager.setAdapter(mContentPagerAdapter);

            String action = getIntent().getAction();
            Uri data = getIntent().getData();
            // A view action with data is a deep link: the list starts empty and the item id is the
            // last path segment, so a path ending in /items/42 fetches id 42.
            if (action != null && action.equals(Intent.ACTION_VIEW) && data != null) {
                Log.d("deep_link", data.toString());
                launcherType = CONTENT_LAUNCHER_TYPE_DEEP_LINK;
                feedsItems = new ArrayList<NewsItem>();
                getFeedItemById(data.getLastPathSegment());
            } else {
                feedsItems = (ArrayList<NewsItem>) getIntent().getSerializableExtra(EXTRA_FEEDS_ITEMS);
                // An empty list has nothing to show, so the viewer closes without reading it.
                if (feedsItems.size() == 0){
                    finish();
                    return;
                }
                // Tracked before trimItemsList runs, so the type recorded is that of the first
                // item as delivered in the extras.
                if (launcherType == CONTENT_LAUNCHER_TYPE_NOTIFICATION) {
                    EumakhApi.track("Clicked notification", new EventProperties("contentType", feedsItems.get(0).getType()));
                }

                // Ad and cover entries are removed before any position is used, so
                // EXTRA_SELECTED_POSITION indexes the trimmed list. notifyDataSetChanged is needed
                // because the adapter was attached while feedsItems was still null, when getCount
                // returned 0.
                feedsItems = trimItemsList(feedsItems);
                mContentPagerAdapter.notifyDataSetChanged();
                favoriteCategory = getIntent().getStringExtra(EXTRA_FAVORITE_CATEGORY);

                selectedPosition = getIntent().getIntExtra(EXTRA_SELECTED_POSITION, 0);

                // A selected content id, if given, overrides the selected position.
                String selectedContentId = getIntent().getStringExtra(EXTRA_SELECTED_CONTENT_ID);
                if (selectedContentId != null) {
                    // Only the first match counts, and items without a content id are skipped so
                    // equals is never called on null. With no match, the position from the extras
                    // stands.
                    for (int i = 0; i < feedsItems.size(); i++) {
                        if (feedsItems.get(i).getContentId() != null) {
                            if (feedsItems.get(i).getContentId().equals(selectedContentId)) {
                                selectedPosition = feedsItems.indexOf(feedsItems.get(i));
                                break;
                            }
                        }
                    }
                }

                // The pager is moved before the listener is attached, so this first jump fires no
                // page callbacks; setSelectedItem is called directly instead.
                contentViewPager.setCurrentItem(selectedPosition);
                setSelectedItem(selectedPosition);

                contentViewPager.setOnPageChangeListener(this);

                setupToolTip();
            }
        }

        // In the deep link path selectedItem is still null here, and before the menu exists
        // optionsMenu is null, so this call can do nothing; onCreateOptionsMenu and the
        // loaded-item handler call it again.
        updateMenuIconStates();
        getSupportActionBar().show();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setupAds();

        // Analytics failures are printed and swallowed so they cannot stop the Activity from
        // starting; the same pattern wraps each lifecycle call to Analytics below.
        try {
            Analytics.onCreate(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        GoogleConversionPing.recordRemarketingPing(getApplicationContext(), "YOUR_CONVERSION_ID",
                "YOUR_CONVERSION_LABEL", getClass().getSimpleName(), null); // google remarketing
    }

    /**
     * Swipe hint view; dispatchTouchEvent hides it on the next touch. It stays null in the image
     * group and deep link paths, where setupToolTip is not called.
     */
    private View tooltip;
    /**
     * Shows the hint only on a first launch and only once, because the tooltip key is marked shown
     * as soon as the fade-in starts.
     */
    private void setupToolTip() {
        tooltip = findViewById(R.id.tooltip);
        if(SettingsUtils.getInstance().getPrevLaunchTimes() == 0 &&
                !TooltipUtils.getTooltipShowed("tooltip_swipe_to_next_article")) {
            Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            tooltip.startAnimation(fadeIn);
            tooltip.setVisibility(View.VISIBLE);
            TooltipUtils.setTooltipShowed("tooltip_swipe_to_next_article");
        }
    }

    /**
     * What code of mHandler messages that carry a fetched item.
     */
    private final int DL_ITEM_ID = 0; // download item id
    /**
     * Shows the loading box, then runs the network fetch and parse on the thread pool. Success and
     * failure both post DL_ITEM_ID, with a null object on failure, so the result reaches the UI
     * thread through mHandler either way.
     */
    private void getFeedItemById(final String id) {
        loadingBox.loading();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new EumakhApi().getFeedItem(id);
                    NewsItem item = new NewsItem(json);
                    Message msg = mHandler.obtainMessage(DL_ITEM_ID, item);
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = mHandler.obtainMessage(DL_ITEM_ID, null);
                    mHandler.sendMessage(msg);
                }
            }
        };
        ThreadPoolManager.startTask(runnable);
    }

    /**
     * Created during construction on the main thread, so handleMessage runs where views and the
     * adapter may be touched. A fetched item is stored in the database, appended as the only page
     * and selected at index 0 before the adapter is told; a null shows the not-found message in
     * the loading box.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case DL_ITEM_ID:
                    NewsItem item = (NewsItem)msg.obj;
                    if (item != null) {
                        loadingBox.dismiss();
                        database.insertItem(item);
                        feedsItems.add(item);
                        setSelectedItem(0);
                        mContentPagerAdapter.notifyDataSetChanged();
                        updateMenuIconStates();
                    } else {
                        loadingBox.toast(getString(R.string.content_not_found));
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The service binding is dropped and made again on each resume; onDestroy drops it at the end.
     */
    @Override
    public void onResume() {
        super.onResume();
        service.doUnbindService();
        service.doBindService();

        Settings.publishInstallAsync(this, getString(R.string.fb_app_id));

        try {
            Analytics.activityResume(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Analytics pause is recorded before super.onPause, while resume, start and stop are recorded
     * after their super calls.
     */
    @Override
    protected void onPause() {
        try {
            Analytics.activityPause(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    /**
     * Unbinds after super, closing the binding made in the last onResume.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        service.doUnbindService();
    }

    /**
     * Handles rotation without recreating the Activity. Non-video content only resets the image
     * pager adapter, when one exists, and restores currentPage; video content toggles the player's
     * fullscreen mode and hides the ad in landscape.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // selectedItemName stays null until a deep-linked item has loaded, and "Video" is the
        // marker setSelectedItem uses for video items.
        if (!"Video".equals(selectedItemName)) {
            if (imageViewPagerAdapter != null) {
                imageViewPager.setAdapter(imageViewPagerAdapter);
                imageViewPager.setCurrentItem(currentPage);
            }
        } else {

            // Asks the adapter for the fragment at the current position, which gives back the page
            // already built there. Either landscape rotation reported by getScreenOrientation
            // counts as landscape.
            YoutubeVideoFragment fragment = (YoutubeVideoFragment) mContentPagerAdapter.instantiateItem(contentViewPager, selectedPosition);
            if (getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
                    getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {

                fragment.toggleVideoFullscreen(true /* isFullscreen */);
                adView.setVisibility(View.GONE);
            } else {

                fragment.toggleVideoFullscreen(false /* isFullscreen */);
                adView.setVisibility(View.VISIBLE);

            }
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Set by setSelectedItem and setupImageViewPager.
     */
    private String selectedItemName;
    /**
     * Maps the item at position to contentType, a label and the action bar title. A video id wins
     * over the type string; the remaining checks run in order and fall back to news, so non-video
     * items must have a non-null type. It is called with a position the pager has settled on or,
     * for a deep link, 0 after the item has been added, so the index is inside feedsItems.
     */
    private void setSelectedItem(final int position) {
        selectedItem = feedsItems.get(position);

        if (selectedItem.getVideoId() != null) {
            selectedItemName = "Video";
            contentType = CONTENT_TYPE_VIDEO;
            getSupportActionBar().setTitle(R.string.fav_videos);

            // Null when that page has not been built yet; the fragment then relies on the
            // arguments getItem gave it.
            YoutubeVideoFragment yvfragment = (YoutubeVideoFragment) mContentPagerAdapter.getRegisteredFragment(position);
            if (yvfragment != null) {
                yvfragment.initializePlayer();
            }
        } else if (selectedItem.getType().equalsIgnoreCase("image")) {
            selectedItemName = "Image";
            contentType = CONTENT_TYPE_IMAGE;
            getSupportActionBar().setTitle(R.string.fav_images);
        } else if (selectedItem.getType().equalsIgnoreCase("image_group")) {
            selectedItemName = "Image Group";
            contentType = CONTENT_TYPE_IMAGE_GROUP_GRID;
            getSupportActionBar().setTitle(R.string.fav_images);
        } else if (selectedItem.getType().equalsIgnoreCase(NewsItemTypeEnum.MERCHANDISE.getType())) {
            selectedItemName = "Merchandise";
            contentType = CONTENT_TYPE_MERCHANDISE;
            getSupportActionBar().setTitle(R.string.fav_merchandise);
        } else if (selectedItem.getType().equalsIgnoreCase(NewsItemTypeEnum.TWITTER.getType())) {
            selectedItemName = "Twitter";
            contentType = CONTENT_TYPE_TWITTER;
            getSupportActionBar().setTitle(R.string.fav_twitter);
        } else if (selectedItem.getType().equalsIgnoreCase(NewsItemTypeEnum.FACEBOOK.getType())) {
            selectedItemName = "Facebook";
            contentType = CONTENT_TYPE_FACEBOOK;
            getSupportActionBar().setTitle(R.string.fav_facebook);
        } else if (selectedItem.getType().equalsIgnoreCase(NewsItemTypeEnum.DISCUSSION.getType())) {
            selectedItemName = NewsItemTypeEnum.getDisplayText(this, NewsItemTypeEnum.DISCUSSION.getType());
            contentType = CONTENT_TYPE_DISCUSSION;
            getSupportActionBar().setTitle(R.string.feed_type_discussions);
        } else if (selectedItem.getType().equals(NewsItemTypeEnum.RECIPE.getType())) { // recipe
            selectedItemName = NewsItemTypeEnum.getDisplayText(this, NewsItemTypeEnum.RECIPE.getType());
            contentType = CONTENT_TYPE_RECIPE;
            getSupportActionBar().setTitle(R.string.feed_type_recipe);
        } else {
            selectedItemName = "News";
            contentType = CONTENT_TYPE_NEWS;
            getSupportActionBar().setTitle(R.string.fav_news);
        }

        updateMenuIconStates();

        // Tracked on every settle, so a partial swipe that returns to the same page records the
        // view again.
        EumakhApi.track("Viewed content", new EventProperties("contentType", selectedItem.getType(), "contentId", selectedItem.getContentId()));
    }

    /**
     * Share action from the inflated menu; null until onCreateOptionsMenu runs, which is why
     * updateShareIntent checks it.
     */
    ShareActionProvider mShareActionProvider;
    /**
     * Kept so that page changes can update icons outside menu callbacks; it is assigned only while
     * still null.
     */
    private Menu optionsMenu;

    /**
     * Inflates the menu, applies the current item's icon states and wires the share provider. The
     * share listener tracks the share, reports it to the popularity endpoint, then starts the
     * chosen intent itself and returns true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        if (optionsMenu == null) {
            optionsMenu = menu;
        }

        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.article_menu, menu);

        updateMenuIconStates();

        // Locate MenuItem with ShareActionProvider
        mShareActionProvider = (ShareActionProvider) menu.findItem(R.id.menu_share).getActionProvider();
        // Runs right after the provider is found so the first share already targets the selected
        // item; later page changes refresh it through updateMenuIconStates.
        updateShareIntent();
        mShareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
            @Override
            public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                String itemType = selectedItem.getType();
                String contentId = selectedItem.getContentId();
                EumakhApi.track("Shared content", new EventProperties("contentType", itemType, "contentId", contentId));

                EumakhApi eumakhApi = new EumakhApi();
                eumakhApi.popularityTrackFeedShare(contentId);

                startActivity(intent);
                return true;
            }
        });
        return true;
    }

    /**
     * Builds a plain-text send intent whose text is the share endpoint followed by the content id,
     * so endpoint E and id 42 give E42. Does nothing until both the provider and an item exist.
     */
    private void updateShareIntent() {
        if(mShareActionProvider != null && selectedItem != null) {
            Log.d("share_intent", "update");
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, EumakhApplication.getShareEndpoint() + selectedItem.getContentId());
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }

    /**
     * Brings the menu in line with selectedItem, and does nothing before the menu or an item
     * exists. Merchandise and discussion items hide the favorite and comment entries and change
     * nothing else. Every other item shows both, adds or removes the download entry by content
     * type, sets the favorite icon and refreshes the share intent.
     */
    private void updateMenuIconStates() {

        if (optionsMenu != null) {

            if (selectedItem != null) {

                if (selectedItem.getType().equals(NewsItemTypeEnum.MERCHANDISE.getType()) ||
                        selectedItem.getType().equals(NewsItemTypeEnum.DISCUSSION.getType())) {
                    MenuItem favoriteItem = optionsMenu.findItem(R.id.articleMenuItemFavorite);
                    favoriteItem.setVisible(false);

                    MenuItem commentItem = optionsMenu.findItem(R.id.articleMenuComment);
                    commentItem.setVisible(false);
                } else {
                    MenuItem favoriteItem = optionsMenu.findItem(R.id.articleMenuItemFavorite);
                    favoriteItem.setVisible(true);

                    MenuItem commentItem = optionsMenu.findItem(R.id.articleMenuComment);
                    commentItem.setVisible(true);

                    // The download image menu item uses id 0.
                    if ((contentType == CONTENT_TYPE_IMAGE) || (contentType == CONTENT_TYPE_IMAGE_GROUP_IMAGE)) {
                        // The download entry is added only when absent, because this method runs
                        // on every page settle and would otherwise stack copies of it.
                        if (optionsMenu.findItem(0) == null) {
                            MenuItem downloadItem = optionsMenu.add(Menu.NONE, 0, Menu.NONE, getResources().getString(R.string.download_image))
                                    .setIcon(R.drawable.ic_download);
                            downloadItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                        }
                    } else {
                        optionsMenu.removeItem(0);
                    }

                    favoriteItem = optionsMenu.findItem(R.id.articleMenuItemFavorite);

                    // A result of 0 means not favorited; any other value shows the filled icon.
                    int isFavorited = database.getFavorited(selectedItem.getId());
                    Log.d("get_fav", selectedItem.getId() + "," + isFavorited);
                    favoriteItem.setIcon(isFavorited == 0 ? DRAWABLE_ADD_FAVORITE : DRAWABLE_FAVORITE);

                    updateShareIntent();

                }

            }
        }
    }


    /**
     * Shows the banner and attaches the listener. A failure, such as the layout having no ad view,
     * is printed and leaves the Activity without ads.
     */
    private void setupAds() {

        try {
            adView = (AdView) findViewById(R.id.adView);
            adView.setVisibility(View.VISIBLE);

            final AdViewListener l = new AdViewListener(this);
            adView.setAdListener(l);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Every selection returns true, whether or not a case handled it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            case R.id.articleMenuItemFavorite:
                toggleFavorite(item);
                break;

            case R.id.articleMenuComment:
                //write comment
                if (UserAccount.getInstance().checkUserAccountValid(this)) {
                    new FeedDiscussionUtils(this, selectedItem, loadingBox).startComment();
                }
                break;

            case R.id.articleMenuItemBrowser:
                openBrowser(this);
                break;

            case R.id.articleMenuItemReport:
                showReportDialog();
                break;

            // Id 0 is the download entry that updateMenuIconStates adds for image content.
            case 0:
                downloadImage();
                EumakhApi.track("Downloaded image");
                break;

        }

        return true;
    }

    /**
     * This Activity is passed as the MessageReceiver at construction. onResume binds it and
     * onDestroy unbinds it.
     */
    private ServiceManager service;

    /**
     * Confirms before reporting. The dialog can't be cancelled with back, so one of its two
     * buttons must be chosen.
     */
    private void showReportDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        String title = getResources().getString(R.string.report_title);
        String message = getResources().getString(R.string.report_hint);

        dialog.setMessage(message);
        dialog.setTitle(title);
        dialog.setCancelable(false);
        dialog.setPositiveButton(getResources().getString(R.string.report), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                String contentId = selectedItem.getContentId();
                // An item whose content id is the literal "undefined" is left unreported, with no
                // message shown.
                if (!"undefined".equals(contentId)) {

                    EumakhApi eumakhApi = new EumakhApi();
                    eumakhApi.sendReport(contentId);
                    database.setReportFlag(selectedItem.getId());

                    Toast toast = Toast.makeText(ContentViewActivity.this, getResources().getString(R.string.report_success), Toast.LENGTH_SHORT);
                    toast.show();

                    EumakhApi.track("Reported content", new EventProperties("contentId", selectedItem.getContentId()));

                    // Code 4 is the same code handleMessage checks for.
                    service.sendMessageToService(4);
                }

            }
        });

        dialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialog.create();
        dialog.show();
    }

    /**
     * Receives messages from ServiceManager; code 4 is only logged and any other code is ignored.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 4:
                Log.d("CategoryActivity", "reload feeds and remove report item");
                break;
        }
    }

    /**
     * Saves the current image only when external storage is mounted; otherwise nothing happens and
     * no message is shown. A single image uses its thumbnail URL, the image group pager uses the
     * url of its current page, and a failure to start the download shows an error toast.
     */
    private void downloadImage() {
        /*
         * Check if external storage is available to write
         * if not, don't do anything.
         */
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            String imgURL = null;

            if (contentType == CONTENT_TYPE_IMAGE) {
                imgURL = selectedItem.getThumbnailUrl();
            } else if (contentType == CONTENT_TYPE_IMAGE_GROUP_IMAGE) {
                int pos = imageViewPager.getCurrentItem();
                try {
                    // Each entry of the group array is an object whose url field holds the image
                    // address, the same field ImageViewPagerAdapter loads.
                    imgURL = ((JSONObject) imageViewPagerAdapter.jsonArray.get(pos)).getString("url");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Log.d("DLImageToDisk", "imgURL=" + imgURL);

            try {
                Log.d("DLImageToDisk", "database image url=" + imgURL);
                new ImageDownloader.DownloadImageToDisk(this).execute(imgURL);
            } catch (Exception e) {
                e.printStackTrace();
                Toast toast = Toast.makeText(this, getResources().getString(R.string.download_image_error), Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     *  Opens the selected item's URL in a browser chosen by the user.
     *
     *  @param context Context to start the chooser from.
     */
    public void openBrowser(Context context){
        // A URL without a scheme gets an http prefix, so Uri.parse yields a link that browsers can
        // open.
        String url = getItemHttpUrl();
        String itemType = selectedItem.getType();
        EumakhApi.track("Open content in browser", new EventProperties("contentType", itemType));

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        // Allows system to prompt with browsing apps
        // currently installed on the device if any.
        context.startActivity(Intent.createChooser(intent, getResources().getString(R.string.open_browser_select)));
    }

    private String getItemHttpUrl() {
        String url = selectedItem.getUrl();
        if (!url.startsWith(HTTP) && !url.startsWith(HTTPS)) {
            url = HTTP + url;
        }
        return url;
    }

    /**
     * Adding takes effect at once; removal asks first. Both paths flip the database flag, update
     * the flip fragment's count when that fragment exists, swap the icon on the tapped item and
     * track the change. Only adding also reports to the popularity endpoint.
     */
    private void toggleFavorite(final MenuItem item) {

        int isFavorited = database.getFavorited(selectedItem.getId());
        final String itemType = selectedItem.getType();
        final String contentId = selectedItem.getContentId();
        if (isFavorited == 0) {

            database.toggleFavorite(selectedItem.getId());

            CategoryFlipFragment flipFragment = CategoryFlipFragment.getInstance();
            if (flipFragment != null) {
                flipFragment.updateFavoriteCnt(selectedItem, true /* isFavorite */);
            }

            item.setIcon(DRAWABLE_FAVORITE);
            Toast toast = Toast.makeText(ContentViewActivity.this, getResources().getString(R.string.favorite_add_success), Toast.LENGTH_SHORT);
            toast.show();

            EumakhApi.track("Liked content", new EventProperties("contentType", itemType, "ref", "content", "contentId", contentId));
            new EumakhApi().popularityTrackFeedFavorite(contentId);

        } else {

            AlertDialog.Builder dialog = new AlertDialog.Builder(ContentViewActivity.this);
            String message = getResources().getString(R.string.favorite_remove_confirm);
            dialog.setMessage(message);
            dialog.setCancelable(false);

            // The outer Activity is captured for the toast because inside the listener this refers
            // to the click listener.
            final Context activity = ContentViewActivity.this;
            dialog.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // selectedItem is read when Yes is pressed, while itemType and contentId for
                    // tracking were captured when the dialog opened.
                    database.toggleFavorite(selectedItem.getId());

                    CategoryFlipFragment flipFragment = CategoryFlipFragment.getInstance();
                    if (flipFragment != null) {
                        flipFragment.updateFavoriteCnt(selectedItem, false /* isFavorite */);
                    }

                    item.setIcon(DRAWABLE_ADD_FAVORITE);

                    Toast toast = Toast.makeText(activity, getResources().getString(R.string.favorite_remove_success), Toast.LENGTH_SHORT);
                    toast.show();

                    EumakhApi.track("Unliked content", new EventProperties("contentType", itemType, "ref", "content", "contentId", contentId));
                }
            });

            dialog.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.create();
            dialog.show();

        }
    }

    /**
     * Acts once the pager comes to rest: records the page and selects it. When fewer than three
     * items remain from here, it asks for more; with 10 items, resting on index 8 gives 10 - 8 = 2
     * and loads, while index 7 gives 3 and doesn't.
     */
    @Override
    public void onPageScrollStateChanged(int state) {

        if (state == ViewPager.SCROLL_STATE_IDLE) {
            selectedPosition = contentViewPager.getCurrentItem();
            setSelectedItem(selectedPosition);

            if (!stillLoadingItem && feedsItems.size() - selectedPosition < 3) {
                loadAdditionalContent();
            }
        }
    }

    /** Not used **/
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Unused callback
    }

    /**
     * Marks the newly chosen page read as soon as it is selected, before scrolling settles; errors
     * are printed so a failed update doesn't interrupt paging.
     */
    @Override
    public void onPageSelected(int position) {
        try {
            int itemId = feedsItems.get(position).getId();
            database.setReadValue(itemId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Start is reported to analytics after super, with failures printed.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            Analytics.activityStart(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            Analytics.activityStop(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Derives a screen orientation constant from the display rotation and current size, which also
     * covers devices whose natural orientation is landscape. A phone at ROTATION_90 showing
     * 1920x1080 has width over height, takes the first switch and returns LANDSCAPE. A tablet at
     * ROTATION_0 showing 1280x800 fails both tests, and the second switch returns LANDSCAPE.
     */
    public int getScreenOrientation()
    {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int orientation;
        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90
                        || rotation == Surface.ROTATION_270) && width > height) {
            switch(rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    Log.e("ContentViewActivity", "Unknown screen orientation. Defaulting to " +
                            "portrait.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        // if the device's natural orientation is landscape or if the device
        // is square:
        else {
            switch(rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    Log.e("ContentViewActivity", "Unknown screen orientation. Defaulting to " +
                            "landscape.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

        return orientation;
    }

    /**
     * Category from a favorites launch, passed to the database by loadAdditionalContent.
     */
    private String favoriteCategory;
    /**
     * One of the CONTENT_TYPE_* values for selectedItem; it starts at 0, the video value, until
     * setSelectedItem or setupImageViewPager assigns it.
     */
    private int contentType;

    /**
     * Only a favorites launch can grow the list. It asks the database with a page size of 10 and
     * the current list size. Returned items are trimmed of ads and covers before they are
     * appended, so fewer than 10 pages may be added.
     */
    private void loadAdditionalContent() {

        ArrayList<NewsItem> newItems = null;
        stillLoadingItem = true;

        if (launcherType == CONTENT_LAUNCHER_TYPE_FAVORITES) {

            Log.i("ContentViewActivity", "Loading more favorite items: " + favoriteCategory);

            int itemsPerPage = 10;
            newItems = database.getFavorites(favoriteCategory, itemsPerPage, feedsItems.size(), this);
        }

        if (newItems != null && newItems.size() != 0) {

            newItems = trimItemsList(newItems);

            Log.i("ContentViewActivity", "Found additional (" + String.valueOf(newItems.size()) + ") content.");
            for (NewsItem newsItem : newItems) {
                feedsItems.add(newsItem);
            }

            // The pager's adapter is mContentPagerAdapter, so getCount reflects the longer list
            // after this call.
            contentViewPager.getAdapter().notifyDataSetChanged();
            stillLoadingItem = false;

        }

    }

    /**
     * Image group page last chosen, recorded by the image pager's selection listener;
     * onConfigurationChanged restores it after resetting the adapter.
     */
    private int currentPage;
    /**
     * Builds the image group viewer. The item comes from the "item" extra, and its thumbnail URL
     * field holds a JSON array of image entries rather than one URL. A parse failure leaves the
     * array null, which the adapter shows as zero pages. With no extras only the content type and
     * label are set, and the group-image content type makes the download entry appear.
     */
    private void setupImageViewPager() {

        setContentView(R.layout.image_view_activity);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            selectedItem = (NewsItem) extras.getSerializable("item");
            String jsonString = selectedItem.getThumbnailUrl();
            JSONArray jArray = null;
            try {
                jArray = new JSONArray(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            imageViewPager = (ViewPager) findViewById(R.id.imageViewPager);
            imageViewPagerAdapter = new ImageViewPagerAdapter(this, jArray);
            imageViewPager.setAdapter(imageViewPagerAdapter);
            imageViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    currentPage = position;
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }

            });

            // Applied after the listener is attached, so the start position also reaches
            // currentPage.
            int position = extras.getInt("position");
            imageViewPager.setCurrentItem(position);
        }

        contentType = CONTENT_TYPE_IMAGE_GROUP_IMAGE;
        selectedItemName = "Image Group";
        updateMenuIconStates();

    }

    /**
     * Removes ad and cover entries from the given list in place and returns that same list; every
     * item must have a non-null type. The index steps back after each removal so the entry that
     * slides into the slot is checked too. For [ad, cover, news], index 0 removes ad, steps to -1
     * and back to 0, removes cover, and news stays.
     */
    private ArrayList<NewsItem> trimItemsList(ArrayList<NewsItem> items) {
        for (int i = 0; i < items.size(); i++) {
            NewsItem item = items.get(i);
            if (item.getType().equals(NewsItemTypeEnum.AD.getType()) ||
                    item.getType().equals(NewsItemTypeEnum.COVER.getType())) {
                items.remove(i);
                i--;
            }
        }
        return items;
    }

    /**
     * Any touch hides the swipe hint before normal dispatch. An exception thrown while dispatching
     * is printed and the event is reported unhandled by returning false, so the screen keeps
     * running.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean ret = false;
        try {
            if (tooltip != null) {
                tooltip.setVisibility(View.GONE);
            }
            ret = super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Builds one fragment per feedsItems entry from the Activity's list and selectedPosition.
     * Pages away from the current one may be destroyed with their state saved and rebuilt later.
     */
    public class ContentPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Position-to-fragment map kept in step by instantiateItem and destroyItem, so
         * setSelectedItem can reach a built page without creating one.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        public ContentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        /**
         * Removed from the map before the base class destroys the fragment, so lookups don't
         * return a page that is being torn down.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

        /**
         * Zero while feedsItems is null, which covers the moment the adapter is attached in
         * onCreate.
         */
        @Override
        public int getCount() {
            return (feedsItems != null ? feedsItems.size() : 0);
        }

        /**
         * Chooses the fragment with a video id first, then the type string. A video whose source
         * is named and isn't "youtube" plays in a web view from its source URL, while a null
         * source gets the YouTube fragment. Recipes and any other or null type fall back to the
         * article fragment.
         */
        @Override
        public Fragment getItem(final int position) {

            Fragment fragment;
            final NewsItem item = feedsItems.get(position);

            String videoId = item.getVideoId();
            if (videoId != null) {
                String videoSource = item.getVideoSource();
                if (videoSource != null && !videoSource.equals("youtube")) {
                    // Show webview version of embedded video.
                    WebVideoFragment webVideoFragment = new WebVideoFragment();
                    fragment = webVideoFragment;
                    Bundle args = new Bundle();
                    String embedUrl = item.getSourceUrl();
                    args.putString("embed_url", embedUrl);
                    webVideoFragment.setArguments(args);
                } else {
                    // Show YouTube API version of Video
                    YoutubeVideoFragment youtubeVFragment = new YoutubeVideoFragment();
                    Bundle args = new Bundle();
                    args.putSerializable(FRAGMENT_ARGS_FEED_ITEM, item);

                    // Marks whether this video is the currently selected page.
                    args.putBoolean(FRAGMENT_ARGS_VIDEO_SHOWN, selectedPosition == position);
                    youtubeVFragment.setArguments(args);
                    fragment = youtubeVFragment;
                }

            } else {

                String itemType = item.getType();
                if (itemType != null && itemType.equals("image")) {
                    ImageFragment imageFragment = new ImageFragment();
                    // create bundle to pass parameters
                    Bundle args = new Bundle();
                    args.putInt(ITEM_ID, item.getId());
                    imageFragment.setArguments(args);
                    fragment = imageFragment;
                } else if (itemType != null && itemType.equals(NewsItemTypeEnum.IMAGE_GROUP.getType())) {
                    ImageListFragment imageListFragment = new ImageListFragment();
                    // create bundle to pass parameters
                    Bundle args = new Bundle();
                    args.putSerializable(FRAGMENT_ARGS_FEED_ITEM, item);
                    imageListFragment.setArguments(args);
                    fragment = imageListFragment;
                } else if (itemType != null && itemType.equals(NewsItemTypeEnum.MERCHANDISE.getType())) {
                    // Merchandise content fragment
                    MerchandiseContentFragment merchandiseContentFragment = new MerchandiseContentFragment();
                    Bundle args = new Bundle();
                    args.putSerializable(FRAGMENT_ARGS_FEED_ITEM, item);
                    merchandiseContentFragment.setArguments(args);
                    fragment = merchandiseContentFragment;
                } else if (itemType != null && (itemType.equals(NewsItemTypeEnum.TWITTER.getType()) || itemType.equals(NewsItemTypeEnum.FACEBOOK.getType()))) {
                    // Social content fragment
                    SocialContentFragment socialContentFragment = new SocialContentFragment();
                    Bundle args = new Bundle();
                    args.putSerializable(FRAGMENT_ARGS_FEED_ITEM, item);
                    socialContentFragment.setArguments(args);
                    fragment = socialContentFragment;
                } else if (itemType != null && itemType.equals(NewsItemTypeEnum.DISCUSSION.getType())) {
                    // discussion content fragment
                    DiscussionDetailContentFragment discussionFragment = new DiscussionDetailContentFragment();
                    Bundle args = new Bundle();
                    args.putSerializable(FRAGMENT_ARGS_FEED_ITEM, item);
                    discussionFragment.setArguments(args);
                    fragment = discussionFragment;
                } else {
                    // Assume arrived at WebView version of an article.

                    ArticleFragment articleFragment = (ArticleFragment) Fragment.instantiate(ContentViewActivity.this, ArticleFragment.class.getName());
                    Bundle args = new Bundle();
                    args.putSerializable(FRAGMENT_ARGS_FEED_ITEM, item);
                    articleFragment.setArguments(args);
                    fragment = articleFragment;
                }
            }

            return fragment;
        }
    }

    /**
     * Pager over the images of one group, built from a JSON array whose entries each carry a url
     * field. pageViews caches the view for each position while it is attached.
     */
    public class ImageViewPagerAdapter extends PagerAdapter {
        private Context context;
        /**
         * Page views by position, filled by instantiateItem and cleared by destroyItem.
         */
        private SparseArray<View> pageViews;
        private LayoutInflater inflater;
        /**
         * Public so downloadImage can read the url of the current page.
         */
        public JSONArray jsonArray;

        public ImageViewPagerAdapter(Context context, JSONArray jsonArray) {
            this.context = context;
            this.jsonArray = jsonArray;
            this.pageViews = new SparseArray<View>();
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return jsonArray != null ? jsonArray.length() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }


        /**
         * Returns the cached view when the position is still held, without adding it again.
         * Otherwise it inflates a page, starts a large-size image load that drives the page's
         * progress bar, and adds the page to the pager. A bad JSON entry leaves the page without
         * an image instead of failing.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            View itemView = null;


            if (pageViews.get(position) != null) {
                itemView = pageViews.get(position);
            } else {

                itemView = inflater.inflate(R.layout.image_view_activity_page, null);
                TouchImageView imageView = (TouchImageView) itemView.findViewById(R.id.touchImageView);
                ProgressBar loadingIndicator = (ProgressBar) itemView.findViewById(R.id.loadingIndicator);
                try {
                    String imgUrl = jsonArray.getJSONObject(position).getString("url");
                    imageView.loadImage(imgUrl, NetworkedCacheableImageView.IMAGE_SIZE_LARGE, loadingIndicator);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                pageViews.put(position, itemView);
                ((ViewPager) container).addView(itemView);

            }
            return itemView;
        }

        /**
         * Cancels the page's pending image download before dropping the view. Removing the cache
         * entry makes a later visit to that position inflate and load the image again.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            TouchImageView imageView = (TouchImageView) ((View) object).findViewById(R.id.touchImageView);
            imageView.cancelDownloadTask();
            pageViews.remove(position);
            container.removeView((View) object);

        }
    }

}
