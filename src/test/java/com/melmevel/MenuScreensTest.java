/*
 * Drives the app's side-menu screens under Robolectric against the local test server that
 * TestSupport starts. Most tests open CategoryActivity, tap a menu entry with tapMenu, and build
 * the started screen with open; they then check lists, dialogs, intents, the database and server
 * state. The shared helpers cover several jobs: collecting text from view trees (texts, shown,
 * clickable), forcing a list's scroll-stop callback (scrollToEnd), pressing dialog buttons
 * (press), and reading logs and the server's user record (logged, reader). setUp must run before
 * any activity is built, so that the server, the account and a bindable EumakhService all exist.
 */
package com.melmevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.preference.ListPreference;
import android.widget.GridView;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.aphidmobile.flip.FlipViewController;
import com.melmevel.accesscontrol.PermissionTypes;
import com.melmevel.accesscontrol.UserAccessControl;
import com.melmevel.activity.CategoryActivity;
import com.melmevel.activity.ContentViewActivity;
import com.melmevel.activity.EumakhAdActivity;
import com.melmevel.activity.FanTweetsActivity;
import com.melmevel.activity.FavoritesActivity;
import com.melmevel.activity.LyricsAlbumActivity;
import com.melmevel.activity.LyricsTrackActivity;
import com.melmevel.activity.NoticesActivity;
import com.melmevel.activity.OfficialMVActivity;
import com.melmevel.activity.OtherKpopAppsActivity;
import com.melmevel.activity.SettingsActivity;
import com.melmevel.activity.StoreActivity;
import com.melmevel.utils.SettingsUtils;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.api.EumakhApi;
import com.melmevel.fragments.FavoriteFragment;
import com.melmevel.model.LyricAlbumItem;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The side-menu screens, each opened from its menu entry in CategoryActivity. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {
    @Before
    public void setUp() throws Exception {
        // Every test talks to this server, so it must be up before any screen starts loading data.
        TestSupport.startServer();
        TestSupport.addGoogleAccount();
        Application app = RuntimeEnvironment.getApplication();
        // Binding to EumakhService hands back the binder of a service Robolectric really created,
        // so screens that bind to it get a live connection.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EumakhService.class),
                Robolectric.setupService(EumakhService.class).onBind(null));
    }

    /** Opens the menu with CategoryActivity's own toggle, taps the entry and returns the intent it starts. */
    static Intent tapMenu(int entryId) throws Exception {
        // setup() runs the activity through create, start and resume, so the menu views exist
        // before displayMenuToggle opens the menu.
        CategoryActivity main = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        main.displayMenuToggle();
        // The condition is already true; the call only gives whatever waitFor does between checks
        // one chance to run before the entry is clicked.
        TestSupport.waitFor(() -> true);
        main.findViewById(entryId).performClick();
        // Returns null when the tap starts no activity, which the store test relies on.
        return shadowOf(main).getNextStartedActivity();
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Checking the target class first makes a wrongly wired menu entry fail here with a clear
        // class-name mismatch, instead of failing later inside the wrong screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Walks the tree depth first and appends non-empty TextView texts to out, then returns that
     * same list.
     */
    static List<String> texts(View v, List<String> out) {
        // A view counts if it is shown, or if it was never attached to a window. Rows built by
        // calling getView by hand are detached, so without the second case their text would be
        // lost. Hidden views inside an attached window are skipped.
        if (v instanceof TextView && (v.isShown() || !v.isAttachedToWindow()) && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * Screens load more data from their scroll listener rather than from the adapter, so the
     * listener has to be driven by hand.
     */
    static void scrollToEnd(AbsListView list) {
        list.setSelection(list.getCount() - 1);
        // Measuring and laying out at a fixed 480x800 makes the selection take effect and puts the
        // last rows in place, because no real window lays the list out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        ((AbsListView.OnScrollListener) ReflectionHelpers.getField(list, "mOnScrollListener")).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    static void press(int button) {
        // Acts on the most recently shown dialog, so this must run right after the action that
        // opened the dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Draining the main looper runs the work the button click posted before the test checks
        // its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void favourites() throws Exception {
        DatabaseHandler db = EumakhApplication.getApplication(RuntimeEnvironment.getApplication()).getDatabaseHandler();
        // The nanoTime suffix keeps this run's ids, titles and URLs apart from rows that earlier
        // runs left in the same database.
        String run = "fav" + System.nanoTime();
        // Item i gets the date second 59 - i: item 0 is stamped 00:59 and item 11 is stamped
        // 00:48. A newest-first list therefore starts with "title 0". The far-future year keeps
        // these rows ahead of favourites with ordinary dates.
        for (int i = 0; i < 12; i++) {
            NewsItem item = new NewsItem(new JSONObject().put("_id", run + i).put("type", "news").put("title", run + " title " + i)
                    .put("url", TestSupport.BASE + "/article/" + run + i + ".html").put("date", String.format("2099-01-01T00:00:%02d.000Z", 59 - i)));
            db.setFavorite(db.insertItem(item), true);
        }
        // The tweet is stamped 00:00, older than all twelve news items, so it sits at index 12 in
        // the list. It also carries a source_image, which the row-reuse check below depends on.
        db.setFavorite(db.insertItem(new NewsItem(new JSONObject().put("_id", run + "t").put("type", "twitter").put("title", run + " tweet").put("url", TestSupport.BASE + "/share/tweet/" + run)
                .put("source_image", TestSupport.BASE + "/img/src_news.png").put("date", "2099-01-01T00:00:00.000Z"))), true);
        // The total counts favourites of every type, including any left by other tests, which is
        // why the page checks below are capped with Math.min.
        int total = db.countFavoritesByType(null);
        Intent intent = tapMenu(R.id.menu_favorites);
        FavoritesActivity fav = open(FavoritesActivity.class, intent);
        final ListView list = (ListView) fav.findViewById(R.id.commonListView);
        // The first page holds 10 rows, even though at least 13 favourites exist.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals(run + " title 0", ((NewsItem) list.getAdapter().getItem(0)).getTitle());
        scrollToEnd(list);
        // One stop at the end appends a second page of up to 10, so the list holds 20 rows, or
        // fewer if total is smaller.
        assertEquals(Math.min(20, total), list.getAdapter().getCount());
        FavoriteFragment.getInstance().setFavoriteType("all"); // the type filter's first entry, as other builds offer it
        // After the filter is switched, another stop at the end must not append rows beyond the
        // cap; the count stays at min(20, total).
        scrollToEnd(list);
        assertEquals(Math.min(20, total), list.getAdapter().getCount());
        View tweet = list.getAdapter().getView(12, list.getAdapter().getView(0, null, list), list); // a row without picture reused
        assertEquals(run + " tweet", ((TextView) tweet.findViewById(R.id.favoriteTitle)).getText().toString());
        // Row 0's view had no picture, so when it is reused for the tweet, the image has to be
        // made visible again rather than keeping its recycled visibility.
        assertEquals(View.VISIBLE, tweet.findViewById(R.id.favoriteImage).getVisibility());

        View row = list.getAdapter().getView(0, null, list);
        // Tapping the favourite marker asks for confirmation; the favourite is removed only after
        // the positive button is pressed.
        row.findViewById(R.id.feed_item_favorite_layout).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(total - 1, db.countFavoritesByType(null));
        // With title 0 gone, title 1 becomes the newest row and moves to the top of the list.
        assertEquals(run + " title 1", ((NewsItem) list.getAdapter().getItem(0)).getTitle());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent view = shadowOf(fav).getNextStartedActivity();
        assertEquals(ContentViewActivity.class.getName(), view.getComponent().getClassName());
        // Opening from favourites passes launcher type 3; a news push passes 1 (see PushTest).
        assertEquals(3, view.getIntExtra("EXTRA_LAUNCHER_TYPE", 0));
        ContentViewActivity viewer = open(ContentViewActivity.class, view);
        assertTrue(shown(viewer).contains("News"));
        assertEquals(run + "1", ((NewsItem) ReflectionHelpers.getField(viewer, "selectedItem")).getContentId()); // what share and pings send
    }

    @Test
    public void officialMusicVideos() throws Exception {
        OfficialMVActivity mvs = open(OfficialMVActivity.class, tapMenu(R.id.menu_official_mvs));
        final FlipViewController flip = (FlipViewController) mvs.findViewById(R.id.flipView);
        // Pages arrive from the server asynchronously, so the test waits for the first page before
        // reading the flip view.
        assertTrue(TestSupport.waitFor(() -> flip.getAdapter().getCount() > 0));
        // Finds the clickable row on the current page whose text includes the video title. The
        // result is null if no such row exists, and the next line would then throw.
        View row = clickable(flip.getSelectedView(), "Debut single");
        assertTrue(row.getHeight() > 0); // a page is four rows, one video a row
        row.performClick();
        Intent video = shadowOf(mvs).getNextStartedActivity();
        assertEquals(ContentViewActivity.class.getName(), video.getComponent().getClassName());
        // The intent carries the whole item list plus the index of the chosen item; a missing
        // index defaults to -1 and makes get throw.
        NewsItem item = ((ArrayList<NewsItem>) video.getSerializableExtra("EXTRA_FEEDS_ITEMS")).get(video.getIntExtra("EXTRA_SELECTED_POSITION", -1));
        assertEquals("ytmv0001", item.getVideoId());
        assertEquals("official_mv", item.getVideoType());

        int pages = flip.getAdapter().getCount(); // flipping forward to page size - 5 loads more, again after a failed load
        // Each upward swipe from y 400 to y 100 flips forward one page. The loop stops at position
        // pages - 6, so the single swipe below lands on pages - 5. For example, with 12 pages
        // starting at 0, six swipes reach page 6 and the next flip reaches page 7.
        for (int i = flip.getSelectedItemPosition(); i < pages - 6; i++) TestSupport.swipe(mvs, 160, 400, 160, 100);
        String api = EumakhApi.API_URL;
        EumakhApi.API_URL = "http://127.0.0.1:9/api/"; // that load fails, and the next flip loads again
        TestSupport.swipe(mvs, 160, 400, 160, 100);
        boolean failed = TestSupport.waitFor(() -> "Could not load data".equals(((TextView) mvs.findViewById(R.id.toast_text)).getText().toString()));
        // The URL is restored before asserting, so a failed assertion cannot leave the unreachable
        // address in place for other tests.
        EumakhApi.API_URL = api;
        assertTrue(failed);
        TestSupport.swipe(mvs, 160, 400, 160, 100);
        // Passes only if the next flip after the failed load retried it and appended pages.
        assertTrue(TestSupport.waitFor(() -> flip.getAdapter().getCount() > pages));
    }

    @Test
    public void lyricsAlbumsTracksAndLyrics() throws Exception {
        DatabaseHandler db = EumakhApplication.getApplication(RuntimeEnvironment.getApplication()).getDatabaseHandler();
        // Seeds an album the server does not list, and a stale entry for al1 with an old update
        // time and a track the server will not return.
        db.insertLyricsAlbum("gone", TestSupport.BASE + "/img/gone.png", "Withdrawn", "2020", "1", 1, "2020-01-01T00:00:00.000Z");
        db.insertLyricsAlbum("al1", TestSupport.BASE + "/img/al1_cover.png", "Summer Album", "2024", "6", 3, "2020-01-01T00:00:00.000Z");
        db.insertLyricsTrack("stale", "1", "Old cut", "3:00", null, "al1");
        LyricsAlbumActivity albums = open(LyricsAlbumActivity.class, tapMenu(R.id.menu_lyrics));
        final GridView grid = (GridView) albums.findViewById(R.id.albumGridView);
        // Waits until the sync has run: the stale track is dropped (the lookup returns null) and
        // the grid shows exactly the server's two albums.
        assertTrue(TestSupport.waitFor(() -> db.getLyricsTracksByAlbumId("al1") == null && grid.getAdapter() != null && grid.getAdapter().getCount() == 2));
        assertEquals(2, db.getLyricsAlbums().size());
        // The withdrawn album has to be deleted from the database, not just hidden in the grid.
        for (LyricAlbumItem album : db.getLyricsAlbums()) assertTrue(!album.id.equals("gone"));
        assertEquals("2024-05-01T09:00:00.000Z", db.getLyricAlbumUpdateTime("al1")); // so the next sync keeps the tracks

        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        final Intent[] next = new Intent[1];
        // The track screen is started asynchronously after the click, so the lambda keeps polling
        // and stores the first started intent in next[0].
        assertTrue(TestSupport.waitFor(() -> (next[0] = shadowOf(albums).getNextStartedActivity()) != null));
        LyricsTrackActivity tracks = open(LyricsTrackActivity.class, next[0]);
        final ListView list = (ListView) tracks.findViewById(R.id.tracks_list);
        assertTrue(TestSupport.waitFor(() -> list.getAdapter().getCount() == 3));
        // Track rows are plain strings of the form "number. title".
        assertEquals("1. Summer song", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        final ViewGroup langs = (ViewGroup) tracks.findViewById(R.id.lyrics_lang_bar);
        // The language bar is filled after the lyrics load, with one button per available
        // language; here there are two.
        assertTrue(TestSupport.waitFor(() -> langs.getChildCount() == 2));
        assertTrue(shown(tracks).toString().contains("Summer song (Korean lyrics)"));
        langs.getChildAt(1).performClick();
        // The always-true wait only gives pending work a chance to run before the shown text is
        // read.
        TestSupport.waitFor(() -> true);
        assertTrue(shown(tracks).toString().contains("Summer song (English translation)"));
    }

    @Test
    public void fanTweetsLoadMoreAndOpenUrl() throws Exception {
        // Fetches up to 100 tweets straight from the server, so the expected page sizes can be
        // written as Math.min(total, 10) and Math.min(total, 20).
        int total = new JSONObject(TestSupport.fetch(TestSupport.BASE + "/api/tweet?limit=100")).getJSONObject("result").getJSONArray("tweets").length();
        FanTweetsActivity tweets = open(FanTweetsActivity.class, tapMenu(R.id.menu_fan_tweets));
        final ListView list = (ListView) tweets.findViewById(R.id.commonListView);
        assertTrue(TestSupport.waitFor(() -> list.getAdapter().getCount() == Math.min(total, 10)));
        View reused = list.getAdapter().getView(3, list.getAdapter().getView(0, null, list), list); // tw1's row for tw4, without picture
        // The reused row belonged to a tweet with a picture; the tweet without one must hide the
        // image instead of keeping the recycled state.
        assertEquals(View.GONE, reused.findViewById(R.id.twitter_attached_image).getVisibility());
        scrollToEnd(list);
        scrollToEnd(list); // stopped twice while more load: asked once
        assertTrue(TestSupport.waitFor(() -> list.getAdapter().getCount() == Math.min(total, 20)));
        // The pause and the looper drain let a second load-more response land, if one had been
        // requested, before the count is checked again.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        View again = tweets.getSupportFragmentManager().findFragmentByTag("fan_tweets").onCreateView(tweets.getLayoutInflater(), null, null); // the view made anew
        // The fragment keeps its loaded items when its view is rebuilt, so the new list starts
        // with both pages instead of reloading the first.
        assertEquals(Math.min(total, 20), ((ListView) again.findViewById(R.id.commonListView)).getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(tweets).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // Tapping a tweet opens its share URL with ACTION_VIEW rather than an in-app screen.
        assertEquals(TestSupport.BASE + "/share/tweet/tw1", open.getDataString());
    }

    @Test
    public void noticesListAndNoticePage() throws Exception {
        NoticesActivity notices = open(NoticesActivity.class, tapMenu(R.id.menu_notices));
        final ListView list = (ListView) notices.findViewById(R.id.noticesListView);
        assertTrue(TestSupport.waitFor(() -> list.getAdapter().getCount() == 2));
        assertTrue(texts(list.getAdapter().getView(0, null, list), new ArrayList<String>()).contains("Chat feature is here"));
        // Reads the server's click counter for notice no1 before the tap; optInt gives 0 if the
        // notice has never been clicked.
        int clicks = TestSupport.state().getJSONObject("mobilead_clicks").optInt("no1");
        list.performItemClick(null, 0, 0);
        EumakhAdActivity page = open(EumakhAdActivity.class, shadowOf(notices).getNextStartedActivity());
        // Opening the notice must report exactly one click to the server.
        assertTrue(TestSupport.waitFor(() -> TestSupport.state().getJSONObject("mobilead_clicks").optInt("no1") == clicks + 1));
        assertTrue(shown(page).contains("Details about Chat feature is here"));
        page.findViewById(R.id.btnConfirm).performClick();
        // The confirm button opens the notice's share URL.
        assertEquals(TestSupport.BASE + "/share/notice/no1", shadowOf(page).getNextStartedActivity().getDataString());
    }

    @Test
    public void otherAppsOpenInstalledAppOrStorePage() throws Exception {
        OtherKpopAppsActivity apps = open(OtherKpopAppsActivity.class, tapMenu(R.id.menu_other_kpop_apps));
        ListView list = (ListView) apps.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        View korea = list.getAdapter().getView(1, null, list);
        assertEquals("Melmevel News Korea", ((TextView) korea.findViewById(R.id.app_name)).getText().toString());
        korea.performClick();
        // The Korea app is not installed yet, so the tap opens its store page, with this app's
        // package as the referrer.
        assertEquals("market://details?id=com.melmevel.news.korea&referrer=com.melmevel.news.thai", shadowOf(apps).getNextStartedActivity().getDataString());

        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("com.melmevel.news.korea", "com.melmevel.news.korea.Main");
        // Registering a launcher activity and filter for the Korea package makes the package
        // manager report that app as installed.
        shadowOf(apps.getPackageManager()).addActivityIfNotPresent(launcher.getComponent());
        shadowOf(apps.getPackageManager()).addIntentFilterForActivity(launcher.getComponent(), filter);
        // A fresh row is built after the registration, and this time the tap launches the
        // installed app instead of the store page.
        korea = list.getAdapter().getView(1, null, list);
        korea.performClick();
        assertEquals("com.melmevel.news.korea", shadowOf(apps).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void storeShowsHurryInNewsAppAndNoticeWithoutUnlocking() throws Exception {
        // In this app the store entry starts no activity; it shows a dialog that mentions the
        // Store instead.
        assertEquals(null, tapMenu(R.id.menu_store));
        AlertDialog hurry = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(hurry.isShowing());
        assertTrue(shadowOf(hurry).getMessage().toString().contains("Store"));

        // The store screen is built directly because the menu never opens it.
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        GridView grid = (GridView) store.findViewById(R.id.storeGridView);
        assertEquals("No ads", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.storeItemTitle)).getText().toString());
        int items = grid.getAdapter().getCount();
        View again = store.getSupportFragmentManager().findFragmentById(android.R.id.content).onCreateView(store.getLayoutInflater(), null, null); // the view made anew
        // A rebuilt fragment view has to show the same number of store items as the first one.
        assertEquals(items, ((GridView) again.findViewById(R.id.storeGridView)).getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        assertEquals("We heard your request. Upgrades will be available soon.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming the request dialog must not grant the ad-removal permission to the test user.
        assertFalse(UserAccessControl.forUser(TestSupport.EMAIL).canAccess(PermissionTypes.REMOVE_ADS));
    }

    @Test
    public void firstLaunchPromptsAndSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Swaps the SettingsUtils singleton for one built through its private constructor with
        // reflection, so CategoryActivity reads the settings anew and shows its first-launch
        // prompts.
        ReflectionHelpers.setStaticField(SettingsUtils.class, "instance",
                ReflectionHelpers.callConstructor(SettingsUtils.class, ReflectionHelpers.ClassParameter.from(Context.class, app)));
        // Clearing the log first means only feed requests made after the choice can match.
        ShadowLog.clear();
        Robolectric.buildActivity(CategoryActivity.class).setup();
        AlertDialog language = ShadowAlertDialog.getLatestAlertDialog();
        language.getListView().performItemClick(null, 2, 2);
        press(DialogInterface.BUTTON_POSITIVE);
        // Choosing position 2 in the language prompt must lead to feed requests that carry
        // lang=ko.
        assertTrue(TestSupport.waitFor(() -> logged("EumakhApi", "/feed?", "&lang=ko")));

        ReflectionHelpers.setStaticField(SettingsUtils.class, "instance",
                ReflectionHelpers.callConstructor(SettingsUtils.class, ReflectionHelpers.ClassParameter.from(Context.class, app)));
        // A second fresh settings instance with the language already saved makes the next prompt
        // the time-of-day dialog, which is a different dialog from the first.
        Robolectric.buildActivity(CategoryActivity.class).setup();
        AlertDialog time = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(time != language && time.isShowing());
        time.getListView().performItemClick(null, 3, 3);
        press(DialogInterface.BUTTON_POSITIVE);
        // Choosing position 3 must store time_of_day 21, the device time zone and the language
        // chosen earlier in the server's record for the test user.
        assertTrue(TestSupport.waitFor(() -> "21".equals(reader().optString("time_of_day"))
                && TimeZone.getDefault().getID().equals(reader().optString("timezone")) && "ko".equals(reader().optString("lang"))));

        ShadowLog.clear();
        SettingsActivity settings = open(SettingsActivity.class, tapMenu(R.id.menu_settings));
        ((ListPreference) settings.findPreference(app.getString(R.string.settings_content_language_key))).setValue("th");
        // Changing the content language in settings must immediately change the lang of later feed
        // requests.
        assertTrue(TestSupport.waitFor(() -> logged("EumakhApi", "/feed?", "&lang=th")));
        ((ListPreference) settings.findPreference(app.getString(R.string.settings_notification_time_key))).setValue("8");
        // The new notification hour must reach the server while the language stays th.
        assertTrue(TestSupport.waitFor(() -> "8".equals(reader().optString("time_of_day")) && "th".equals(reader().optString("lang"))));
    }

    /**
     * True only when a single message for the tag contains every part; parts spread over different
     * messages do not count. With no parts, any message for the tag matches.
     */
    static boolean logged(String tag, String... parts) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            boolean all = true;
            for (String part : parts) all &= item.msg.contains(part);
            if (all) return true;
        }
        return false;
    }

    /**
     * Returns the server's user record whose email is TestSupport.EMAIL. If there is none, it
     * returns an empty object, so optString gives "" and waitFor keeps polling instead of
     * throwing.
     */
    static JSONObject reader() throws Exception {
        JSONArray users = TestSupport.state().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (TestSupport.EMAIL.equals(users.getJSONObject(i).optString("email"))) return users.getJSONObject(i);
        }
        return new JSONObject();
    }

    static List<String> shown(Activity activity) {
        // Starting from the decor view covers the whole window, dialogs drawn inside it included.
        return texts(activity.getWindow().getDecorView(), new ArrayList<String>());
    }

    /** The clickable view whose texts include the given one. */
    static View clickable(View v, String text) {
        // The view itself is checked before its children, so the outermost clickable view
        // containing the text wins; the search returns null when no clickable view matches.
        if (v.hasOnClickListeners() && texts(v, new ArrayList<String>()).contains(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = clickable(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
