package com.melmevel.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.SubMenu;
import com.melmevel.EumakhApplication;
import com.melmevel.EumakhService;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.TestSupport;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.fragments.PlayerViewFragment;
import com.melmevel.fragments.WebVideoFragment;
import com.melmevel.fragments.YoutubeVideoFragment;
import com.melmevel.model.ChatThreadItem;
import com.melmevel.utils.UserAccount;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The content viewer opened as the app opens it, against the backend stand-in and the bound EumakhService. */
@RunWith(RobolectricTestRunner.class)
public class ContentViewActivityTest {
    private Application app;
    private DatabaseHandler db;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        db = EumakhApplication.getApplication(app).getDatabaseHandler();
        // Maps the service's component to the binder of a freshly set up EumakhService, so
        // bindService from the activity under test connects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EumakhService.class),
                Robolectric.setupService(EumakhService.class).onBind(null));
    }

    /**
     * Fetches one item by id and unwraps result.feed; callers may change fields with put before
     * the NewsItem is built.
     */
    private static JSONObject json(String id) throws Exception {
        return new JSONObject(TestSupport.fetch(TestSupport.BASE + "/api/feed/item/" + id)).getJSONObject("result").getJSONObject("feed");
    }

    /** A feed item as the feed loads it: from the stand-in's JSON into the database. */
    private NewsItem item(JSONObject json) throws Exception {
        NewsItem item = new NewsItem(json);
        db.insertItem(item);
        return item;
    }

    /** Opens the viewer as CategoryFlipViewAdapter.setupItemOnClick does. */
    private ActivityController<ContentViewActivity> open(ArrayList<NewsItem> items, int position) {
        Intent intent = new Intent(app, ContentViewActivity.class);
        intent.putExtra("EXTRA_LAUNCHER_TYPE", 0);
        intent.putExtra("EXTRA_FEEDS_ITEMS", items);
        intent.putExtra("EXTRA_SELECTED_POSITION", position);
        intent.putExtra("EXTRA_SELECTED_CONTENT_ID", items.get(position).getContentId());
        return Robolectric.buildActivity(ContentViewActivity.class, intent).setup();
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match, or null when nothing in the tree has the type.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** A finger swipe to the next page; the pager settles as frames are drawn. */
    private static void swipe(ViewPager pager) {
        pager.beginFakeDrag();
        // Dragging left by more than half the width lets the release settle on the following page
        // rather than snap back.
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        // One second of main-looper time lets the settle run; the computeScroll calls then advance
        // the scroller as drawn frames would.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pager.computeScroll();
        pager.computeScroll();
    }

    @Test
    public void pagesShowEachTypeAsSwiped() throws Exception {
        ArrayList<NewsItem> items = new ArrayList<NewsItem>();
        // Nine items, one per type; n2 is made an image by changing its type.
        for (String id : new String[] {"ad1", "n1", "v1", "v5", "n2", "g1", "m1", "t1", "c1"})
            items.add(item(id.equals("n2") ? json(id).put("type", "image") : json(id)));
        ActivityController<ContentViewActivity> c = open(items, 1);
        ContentViewActivity a = c.get();
        ViewPager pager = (ViewPager) a.findViewById(R.id.contentPager);
        ContentViewActivity.ContentPagerAdapter adapter = (ContentViewActivity.ContentPagerAdapter) pager.getAdapter();
        // Opened at position 1, so with the leading ad gone the article n1 is page 0.
        assertEquals(8, adapter.getCount()); // the ad is dropped
        View page = adapter.getRegisteredFragment(0).getView(); // article: the page the service fetched, and its source
        final WebView article = (WebView) page.findViewById(R.id.articleWebView);
        assertTrue(TestSupport.waitFor(() -> shadowOf(article).getLastLoadDataWithBaseURL().data.contains("Full story text for n1")));
        page.findViewById(R.id.content_button).performClick();
        assertEquals(items.get(0).getUrl(), shadowOf(app).getNextStartedActivity().getDataString());
        android.webkit.WebChromeClient chrome = shadowOf(article).getWebChromeClient(); // a video fullscreen, left, then again
        // Showing, hiding and showing again must leave one child in the fullscreen container, so
        // each hide removes the view the last show added.
        chrome.onShowCustomView(new View(a), null);
        chrome.onHideCustomView();
        chrome.onShowCustomView(new View(a), null);
        assertEquals(1, ((ViewGroup) page.findViewById(R.id.fullscreen_custom_content)).getChildCount());
        chrome.onHideCustomView();
        View ad = a.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, ad.getVisibility());

        swipe(pager); // YouTube video: cued, fullscreen in landscape without the ad
        YoutubeVideoFragment video = (YoutubeVideoFragment) adapter.getRegisteredFragment(1);
        PlayerViewFragment player = (PlayerViewFragment) a.getSupportFragmentManager().findFragmentById(R.id.youtube_player_fragment);
        assertEquals("yt0000001", player.getCuedVideoId());
        // Showing the page marks the item read; in landscape the video's top texts hide too, and
        // portrait brings the ad back.
        assertEquals(1, db.getReadValue(items.get(1).getId()));
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange(app.getResources().getConfiguration());
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals(View.GONE, video.getView().findViewById(R.id.youtube_fragment_top_texts).getVisibility());
        RuntimeEnvironment.setQualifiers("+port");
        c.configurationChange(app.getResources().getConfiguration());
        assertEquals(View.VISIBLE, ad.getVisibility());

        swipe(pager); // other video source: its embed page
        WebVideoFragment web = (WebVideoFragment) adapter.getRegisteredFragment(2);
        // A video from another source loads its source url in the fragment's WebView instead of
        // the YouTube player.
        assertEquals(items.get(2).getSourceUrl(), shadowOf(find(web.getView(), WebView.class)).getLastLoadedUrl());

        swipe(pager); // image
        final ImageView image = (ImageView) adapter.getRegisteredFragment(3).getView().findViewById(R.id.touchImageView);
        // The image is set later, so this polls until a drawable is present.
        assertTrue(TestSupport.waitFor(() -> image.getDrawable() != null));

        swipe(pager); // image group: a tap opens the full-screen pager at that image
        ListView list = (ListView) adapter.getRegisteredFragment(4).getView().findViewById(R.id.listview);
        // Five images plus two other rows; list position 3 opens the full-screen pager at image 2,
        // so one row comes before the images.
        assertEquals(5 + 2, list.getCount());
        list.performItemClick(null, 3, 3);
        Intent full = shadowOf(app).getNextStartedActivity();
        assertEquals(2, full.getIntExtra("position", -1));
        // The full-screen intent opens another ContentViewActivity holding just the five images,
        // starting at the tapped one.
        ViewPager images = (ViewPager) Robolectric.buildActivity(ContentViewActivity.class, full).setup().get().findViewById(R.id.imageViewPager);
        assertEquals(5, images.getAdapter().getCount());
        assertEquals(2, images.getCurrentItem());
        images.setCurrentItem(4, false); // to the last image and back: pages let go leave the pager
        images.setCurrentItem(0, false);
        // With page 0 current after a jump from page 4, only page 0 and its one neighbour stay as
        // children, so the far pages were removed.
        assertEquals(2, images.getChildCount());

        swipe(pager); // merchandise: buy opens its url
        adapter.getRegisteredFragment(5).getView().findViewById(R.id.btn_text).performClick();
        // Buying starts an activity whose data is the item's url; the tweet below is checked the
        // same way.
        assertEquals(items.get(5).getUrl(), shadowOf(app).getNextStartedActivity().getDataString());

        swipe(pager); // tweet: view source opens it
        adapter.getRegisteredFragment(6).getView().findViewById(R.id.content_button).performClick();
        assertEquals(items.get(6).getUrl(), shadowOf(app).getNextStartedActivity().getDataString());

        swipe(pager); // discussion: read more opens the thread
        View discussion = adapter.getRegisteredFragment(7).getView();
        assertEquals("This photo says it all", ((TextView) discussion.findViewById(R.id.message_text)).getText().toString());
        discussion.findViewById(R.id.btn_layout).performClick();
        Intent thread = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatThreadDetailActivity.class.getName(), thread.getComponent().getClassName());
        // The thread screen gets a ChatThreadItem whose id is the discussion's content id, and
        // showing the page marks it read.
        assertEquals("c1", ((ChatThreadItem) thread.getSerializableExtra("com.melmevel.TopicItem")).id);
        assertEquals(1, db.getReadValue(items.get(7).getId()));

        Intent none = new Intent(app, ContentViewActivity.class).putExtra("EXTRA_FEEDS_ITEMS", new ArrayList<NewsItem>());
        // An empty item list makes the activity finish during setup.
        assertTrue(Robolectric.buildActivity(ContentViewActivity.class, none).setup().get().isFinishing()); // nothing to show
    }

    private static int tracked(String id, String action) throws Exception {
        JSONArray tracks = TestSupport.state().getJSONArray("tracks");
        int n = 0;
        for (int i = 0; i < tracks.length(); i++)
            if (id.equals(tracks.getJSONObject(i).optString("id")) && action.equals(tracks.getJSONObject(i).optString("action"))) n++;
        return n;
    }

    /**
     * Confirms the latest dialog and idles the main looper so work posted by the click runs before
     * the caller asserts.
     */
    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void menuActionsReachDatabaseStandInAndScreens() throws Exception {
        // A single text/plain ACTION_SEND target lets the share provider build a submenu whose
        // first item is that target.
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = target.activityInfo.name = "com.example.chat";
        target.activityInfo.applicationInfo = new ApplicationInfo();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
        // The image download below writes to public external storage, which needs the mounted
        // state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clears the UserAccount singleton so the getInstance below builds a new one after the
        // stored email and the Google account exist.
        Field account = UserAccount.class.getDeclaredField("instance");
        account.setAccessible(true);
        account.set(null, null);
        app.getSharedPreferences(app.getString(R.string.preference_file_name), 0).edit().putString("user_email", TestSupport.EMAIL).commit();
        TestSupport.addGoogleAccount();
        UserAccount.getInstance();
        ArrayList<NewsItem> items = new ArrayList<NewsItem>();
        items.add(item(json("n3")));
        // n4 becomes an image page whose url carries its own query string, which the saved file
        // name keeps.
        items.add(item(json("n4").put("type", "image").put("image", TestSupport.BASE + "/img/n4.png?size=l&max_width=100")));
        final NewsItem news = items.get(0);
        ContentViewActivity a = open(items, 0).get();
        // The menu is read from the activity's field, so the items tested are the ones it actually
        // created.
        Field options = ContentViewActivity.class.getDeclaredField("optionsMenu"); // the menu the window created
        options.setAccessible(true);
        Menu menu = (Menu) options.get(a);

        // Counts before acting; each wait below expects its count to grow by exactly one.
        final int favs = tracked("n3", "favorite"), shares = tracked("n3", "share");
        a.onOptionsItemSelected(menu.findItem(R.id.articleMenuItemFavorite));
        assertEquals(1, db.getFavorited(news.getId()));
        assertTrue(TestSupport.waitFor(() -> tracked("n3", "favorite") == favs + 1));
        // Favoriting again asks for confirmation, and only after yes is the flag cleared.
        a.onOptionsItemSelected(menu.findItem(R.id.articleMenuItemFavorite));
        yes();
        assertEquals(0, db.getFavorited(news.getId()));

        SubMenu share = new MenuBuilder(a).addSubMenu("Share");
        a.mShareActionProvider.onPrepareSubMenu(share);
        share.performIdentifierAction(share.getItem(0).getItemId(), 0);
        // The shared text is the share endpoint followed by the content id, here the endpoint plus
        // n3.
        assertEquals(EumakhApplication.getShareEndpoint() + "n3", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(TestSupport.waitFor(() -> tracked("n3", "share") == shares + 1));

        final int reports = TestSupport.state().getJSONObject("reports").optInt("n3");
        a.onOptionsItemSelected(menu.findItem(R.id.articleMenuItemReport));
        yes();
        assertEquals("Thank you for your report", ShadowToast.getTextOfLatestToast());
        assertEquals(1, db.getReportFlag(news.getId()));
        assertTrue(TestSupport.waitFor(() -> TestSupport.state().getJSONObject("reports").optInt("n3") == reports + 1));
        // The report also leads to a "reload feeds" log line under the CategoryActivity tag, which
        // this polls for.
        assertTrue(TestSupport.waitFor(() -> ShadowLog.getLogsForTag("CategoryActivity").stream().anyMatch(l -> l.msg.startsWith("reload feeds")))); // the service's reply 4

        a.onOptionsItemSelected(menu.findItem(R.id.articleMenuItemBrowser));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(news.getUrl(), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

        a.onOptionsItemSelected(menu.findItem(R.id.articleMenuComment)); // signed out: sign in first
        // Signed out, commenting starts nothing and shows a dialog; confirming it leads to the
        // "Signed in" toast.
        assertNull(shadowOf(app).getNextStartedActivity());
        yes();
        assertTrue(TestSupport.waitFor(() -> "Signed in".equals(ShadowToast.getTextOfLatestToast())));
        a.onOptionsItemSelected(menu.findItem(R.id.articleMenuComment));
        final Intent[] thread = new Intent[1];
        // Once signed in, the thread screen may start only after background work, so this polls;
        // its topic is titled after the article and points at n3.
        assertTrue(TestSupport.waitFor(() -> (thread[0] = shadowOf(app).getNextStartedActivity()) != null));
        ChatThreadItem topic = (ChatThreadItem) thread[0].getSerializableExtra("com.melmevel.TopicItem");
        assertEquals(ChatThreadDetailActivity.class.getName(), thread[0].getComponent().getClassName());
        assertEquals(news.getTitle(), topic.title);
        assertEquals("n3", topic.feedItem.getContentId());

        // The article page has no menu item with id 0; swiping to the image page adds the download
        // item.
        assertNull(menu.findItem(0));
        swipe((ViewPager) a.findViewById(R.id.contentPager)); // the image page offers the download
        a.onOptionsItemSelected(menu.findItem(0));
        // The file lands in Pictures/Melmevel News under the last part of the image url, query
        // included.
        final File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Melmevel News/n4.png?size=l&max_width=100");
        assertTrue(TestSupport.waitFor(() -> saved.length() > 0));
        // Decoding the saved file gives a width of 640, not 100, even with max_width=100 in the
        // url.
        assertEquals(640, BitmapFactory.decodeFile(saved.getPath()).getWidth()); // the source's own query stays in its url
        assertTrue(TestSupport.waitFor(() -> "Image saved".equals(shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0)).getContentText())));
    }

    @Test
    public void deepLinkFetchesTheFeedItem() throws Exception {
        ActivityController<ContentViewActivity> c = Robolectric.buildActivity(ContentViewActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(TestSupport.BASE + "/share/video/v2")).setClass(app, ContentViewActivity.class)).setup();
        ContentViewActivity a = c.get();
        final ViewPager pager = (ViewPager) a.findViewById(R.id.contentPager);
        assertTrue(TestSupport.waitFor(() -> a.getSupportFragmentManager().findFragmentById(R.id.youtube_player_fragment) != null));
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("yt0000002", ((PlayerViewFragment) a.getSupportFragmentManager().findFragmentById(R.id.youtube_player_fragment)).getCuedVideoId());
        assertTrue(db.getItemId("v2") > 0);
        // Qualifiers persist within the test, so this landscape setting holds until the second
        // activity rotates back to portrait.
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange(app.getResources().getConfiguration());
        assertEquals(View.GONE, a.findViewById(R.id.adView).getVisibility());

        c = Robolectric.buildActivity(ContentViewActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse(TestSupport.BASE + "/share/video/nosuchitem")).setClass(app, ContentViewActivity.class)).setup();
        // An unknown id shows the not-found message in the activity's toast_text view instead of
        // pages.
        final TextView missing = (TextView) c.get().findViewById(R.id.toast_text);
        assertTrue(TestSupport.waitFor(() -> "Content not found".equals(missing.getText().toString())));
        RuntimeEnvironment.setQualifiers("+port"); // rotating with no item shown
        c.configurationChange(app.getResources().getConfiguration());
        assertFalse(c.get().isFinishing());
    }

    @Test
    public void articleWithoutPageFallsBackToTheLink() throws Exception {
        ArrayList<NewsItem> items = new ArrayList<NewsItem>();
        // n5's url is replaced by one with no article page behind it, so the viewer must fall back
        // to a link.
        items.add(item(json("n5").put("url", TestSupport.BASE + "/article/gone-n5.html")));
        ContentViewActivity a = open(items, 0).get();
        final WebView web = (WebView) a.findViewById(R.id.articleWebView);
        // The fallback HTML links to that url, the source button is hidden, and no HTML is stored
        // in the database for the item.
        assertTrue(TestSupport.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL().data.contains("View the news here")));
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("href='" + TestSupport.BASE + "/article/gone-n5.html'"));
        assertEquals(View.GONE, a.findViewById(R.id.content_button).getVisibility());
        assertNull(db.getHtml(items.get(0).getId()));
    }
}
