/*
 * Launches CategoryActivity and drives the feed the way a reader does, through the
 * FlipViewController, the CategoryFlipFragment singleton and the action bar lists. It reads each
 * feed request from EumakhApi log lines, taking the last one whose message contains /feed?. The
 * steps run in one order over shared state: the launch feed, a reorder by popularity clicks plus a
 * refresh, pull to refresh, load more with an offset, filter and sort, a favourite, opening an
 * item, and a FlowTextView card. Each step starts from the pages the step before it left.
 */
package com.melmevel.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.aphidmobile.flip.FlipViewController;
import com.melmevel.EumakhApplication;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.TestSupport;
import com.melmevel.activity.CategoryActivity;
import com.melmevel.activity.ContentViewActivity;
import com.melmevel.api.EumakhApi;
import com.melmevel.widget.FlowTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The main feed as a reader uses it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    private CategoryActivity activity;
    private FlipViewController flip;

    /**
     * Each adapter item is the list of NewsItems on one flip page.
     */
    @SuppressWarnings("unchecked")
    private List<NewsItem> page(int i) {
        return (List<NewsItem>) flip.getAdapter().getItem(i);
    }

    /**
     * Waits until the fragment has stopped loading, then returns the last logged feed URL, or null
     * when none was logged. The result of waitFor is ignored.
     */
    private String lastFeedUrl() throws Exception {
        TestSupport.waitFor(() -> !CategoryFlipFragment.getInstance().isLoading);
        String url = null;
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("EumakhApi")) if (l.msg.contains("/feed?")) url = l.msg;
        return url;
    }

    /**
     * Builds the row through the adapter and clicks it, with the position passed as the id too.
     */
    private void pick(int listId, int position) throws Exception {
        ListView list = (ListView) activity.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Counts the recorded tracks for this content id whose action is favorite.
     */
    private static int favouriteTracks(String id) throws Exception {
        JSONArray tracks = TestSupport.state().getJSONArray("tracks");
        int n = 0;
        for (int i = 0; i < tracks.length(); i++) if (id.equals(tracks.getJSONObject(i).optString("id")) && "favorite".equals(tracks.getJSONObject(i).optString("action"))) n++;
        return n;
    }

    @Test
    public void feedPagesPullLoadMoreFiltersFavouriteAndOpen() throws Exception {
        activity = TestSupport.launch();
        flip = (FlipViewController) activity.findViewById(R.id.flipView);
        Set<String> types = new HashSet<>();
        for (int i = 0; i < flip.getAdapter().getCount(); i++) for (NewsItem it : page(i)) types.add(it.getType());
        assertTrue(types.toString(), types.containsAll(Arrays.asList("cover", "news", "video", "image_group", "twitter", "facebook", "discussion", "recipe")));
        // The page selected on launch opens with a cover.
        assertEquals("cover", page(flip.getSelectedItemPosition()).get(0).getType());

        for (int i = 0; i < 1050; i++) new EumakhApi().popularityTrackClick("feed", "v1"); // the last group shown now ranks first, above n1
        // Polls the grouped feed until v1 comes first, which the click pings above cause.
        assertTrue(TestSupport.waitFor(() -> "v1".equals(new JSONObject(TestSupport.fetch(TestSupport.BASE + "/api/feed?type=grouped"))
                .getJSONObject("result").getJSONArray("feed").getJSONObject(0).getString("_id"))));
        CategoryFlipFragment.getInstance().loadFeeds(CategoryFlipFragment.FEED_LOAD_TYPE_REFRESH); // as a language change does
        assertTrue(lastFeedUrl(), lastFeedUrl().contains("&type=grouped"));
        assertEquals("cover", page(0).get(0).getType());

        // A swipe downward from y 150 to 400 pulls to refresh, which asks for items newer than the
        // min_date asserted below.
        TestSupport.swipe(activity, 160, 150, 160, 400);
        assertTrue(lastFeedUrl(), lastFeedUrl().contains("&min_date=2024-05-28"));

        // sent counts only the items the server returned, leaving out covers and ads.
        int pages = flip.getAdapter().getCount(), sent = 0; // covers are made by the app, not sent
        for (int i = 0; i < pages; i++) for (NewsItem it : page(i)) if (!"cover".equals(it.getType()) && !"ad".equals(it.getType())) sent++;
        // Swipes upward up to 20 times until a load-more request appears; its offset must equal
        // sent, so 12 sent items give &offset=12&.
        for (int i = 0; i < 20 && !lastFeedUrl().contains("&offset="); i++) TestSupport.swipe(activity, 160, 400, 160, 100);
        assertTrue(lastFeedUrl(), lastFeedUrl().contains("&offset=" + sent + "&") && lastFeedUrl().contains("&max_date="));
        TestSupport.swipe(activity, 160, 400, 160, 100);
        // The loaded items must add pages.
        assertTrue(flip.getAdapter().getCount() > pages);

        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // the counts group digits with dots: n1 shows 1.040
        activity.findViewById(R.id.actionbarOptions).performClick();
        CategoryFlipFragment.getInstance().loadFeeds(CategoryFlipFragment.FEED_LOAD_TYPE_MORE); // more are still loading
        // Option position 1 sets the news filter, and every page must then hold only news.
        pick(R.id.optionList, 1);
        assertTrue(lastFeedUrl(), lastFeedUrl().contains("&filter=news"));
        for (int i = 0; i < flip.getAdapter().getCount(); i++) for (NewsItem it : page(i)) assertEquals("news", it.getType());
        activity.findViewById(R.id.actionbarOverflowImage).performClick();
        // Overflow position 1 switches to latest while keeping the news filter.
        pick(R.id.overflowList, 1);
        assertTrue(lastFeedUrl(), lastFeedUrl().contains("&mode=latest") && lastFeedUrl().contains("&filter=news"));
        for (int i = 0; i < flip.getAdapter().getCount(); i++) for (NewsItem it : page(i)) assertEquals("news", it.getType());

        NewsItem item = page(flip.getSelectedItemPosition()).get(0);
        ViewGroup row = (ViewGroup) ((ViewGroup) flip.getSelectedView().findViewById(R.id.content_container)).getChildAt(0);
        int favourites = favouriteTracks(item.getContentId());
        // A favourite click must set the database flag and send exactly one more favorite track
        // for that content.
        row.findViewById(R.id.feed_item_favorite_layout).performClick();
        assertEquals(1, EumakhApplication.getApplication(activity).getDatabaseHandler().getFavorited(item.getId()));
        assertTrue(TestSupport.waitFor(() -> favouriteTracks(item.getContentId()) == favourites + 1));
        Locale.setDefault(locale);

        row.performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ContentViewActivity.class.getName(), opened.getComponent().getClassName());
        // The viewer gets the content id of the row that was clicked.
        assertEquals(item.getContentId(), opened.getStringExtra("EXTRA_SELECTED_CONTENT_ID"));

        FlowTextView flow = new FlowTextView(activity); // a two-row news card without picture nor description
        flow.hideImage();
        boolean[] done = {false};
        // Width 100 with a null description; done is checked right after this call, so the
        // callback must run before setContents returns.
        flow.setContents(100, "Title", null, new FlowTextView.LoadContentsCallback() {
            @Override public void callback() {
                done[0] = true;
            }
        });
        assertTrue(done[0]);
    }
}
