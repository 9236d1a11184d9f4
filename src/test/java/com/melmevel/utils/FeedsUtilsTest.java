/*
 * Checks, under Robolectric, three things: how FeedsUtils cuts a flat item list into flip pages,
 * where it puts ad pages, and that an ImageFeedUtils image group row fits the screen width. Each
 * test builds NewsItem objects from small JSON objects through item(). That makes the type, the
 * image list and a unique id the only inputs. pages() passes those items to the shared FeedsUtils
 * instance. The assertions cover page contents, the rows each item takes in its page, and view
 * sizes.
 */
package com.melmevel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aphidmobile.flip.FlipViewController;
import com.melmevel.NewsItem;
import com.melmevel.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The paging, ad and row layout rules the flip feed rests on. */
@RunWith(RobolectricTestRunner.class)
public class FeedsUtilsTest {
    /**
     * Appending System.nanoTime() to the _id gives every item a distinct id, even two of the same
     * type. putOpt leaves the image key out when image is null, so such an item has no image list
     * at all.
     */
    private static NewsItem item(String type, String image) throws Exception {
        return new NewsItem(new JSONObject().put("_id", type + System.nanoTime()).put("type", type).put("date", "2024-05-01T00:00:00.000Z").putOpt("image", image));
    }

    /**
     * breakItemsIntoPages takes an ArrayList, so the items are copied into a new one. The result
     * holds one list per page, in feed order.
     */
    private static ArrayList<ArrayList<NewsItem>> pages(NewsItem... items) {
        return FeedsUtils.getInstance().breakItemsIntoPages(new ArrayList<>(Arrays.asList(items)));
    }

    @Test
    public void pagesHoldOneFullItemOrTwoHalvesAndCoversStandAlone() throws Exception {
        NewsItem news = item("news", null), cover = item("cover", null), tweet = item("twitter", null);
        NewsItem smallGroup = item("image_group", "[{\"url\":\"a\"},{\"url\":\"b\"}]"), talk = item("discussion", null);
        ArrayList<ArrayList<NewsItem>> p = pages(news, cover, tweet, smallGroup, talk);
        assertEquals(Arrays.asList(news), p.get(0));
        assertEquals(Arrays.asList(cover), p.get(1));
        assertEquals(Arrays.asList(tweet, smallGroup), p.get(2));
        assertEquals(Arrays.asList(talk), p.get(3));
        // Rows set by paging: a cover fills its page with 4 rows, while news and a two-image group
        // take 2 each, half a page. This fits twitter and the group sharing page 2.
        assertEquals(4, cover.getNumRowsInPage());
        assertEquals(2, news.getNumRowsInPage());
        assertEquals(2, smallGroup.getNumRowsInPage());
        // Types ad, empty and widget are refused as input: paging any one of them alone must end
        // in NullPointerException. If no exception comes, fail reports the type, and its
        // AssertionError is not caught by the NullPointerException handler.
        for (String refused : new String[] {"ad", "empty", "widget"}) {
            try {
                pages(item(refused, null));
                fail(refused);
            } catch (NullPointerException expected) {
            }
        }
    }

    @Test
    public void adsGoOnTheirOwnPagesFromPageFourOnOnlyOnce() throws Exception {
        // Two ad sources: the first claims type news and the second has no type at all, yet both
        // must come back as pages of type ad.
        JSONArray ads = new JSONArray().put(new JSONObject().put("_id", "adA" + System.nanoTime()).put("type", "news").put("date", "2024-05-01T00:00:00.000Z"))
                .put(new JSONObject().put("_id", "adB" + System.nanoTime()).put("date", "2024-05-01T00:00:00.000Z"));
        ArrayList<ArrayList<NewsItem>> few = new ArrayList<>();
        for (int i = 0; i < 3; i++) few.add(new ArrayList<>(Arrays.asList(item("news", null))));
        FeedsUtils.getInstance().insertAdsIntoPages(few, ads);
        // Three pages are too few for ads: the list must keep its 3 pages.
        assertEquals(3, few.size());

        ArrayList<ArrayList<NewsItem>> many = new ArrayList<>();
        for (int i = 0; i < 30; i++) many.add(new ArrayList<>(Arrays.asList(item("news", null))));
        FeedsUtils.getInstance().insertAdsIntoPages(many, ads);
        // 30 pages plus the two ad sources gives 32, one page of its own per ad.
        assertEquals(32, many.size());
        int first = -1, second = -1;
        for (int i = 0; i < many.size(); i++) {
            if (many.get(i).get(0).getType().equals("ad")) {
                assertEquals(1, many.get(i).size());
                assertEquals(4, many.get(i).get(0).getNumRowsInPage());
                if (first < 0) first = i; else second = i;
            }
        }
        // The first ad page must be at index 4 or later. The message shows both indexes if this
        // fails.
        assertTrue(first + "," + second, first >= 4 && second > first);
        FeedsUtils.getInstance().insertAdsIntoPages(many, ads);
        // A second call with the same ads must leave the size at 32, so the same ads are not
        // placed twice.
        assertEquals(32, many.size());
    }

    @Test
    public void aConciseImageGroupRowFitsTheScreenWidth() throws Exception {
        // A real Activity is needed both to inflate the layout and for SizeUtils to read the
        // screen size.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View row = LayoutInflater.from(activity).inflate(R.layout.feed_item_generic, null);
        JSONArray images = new JSONArray();
        for (int i = 0; i < 6; i++) images.put(new JSONObject().put("url", "http://127.0.0.1:18089/img/g1_1.png"));
        new ImageFeedUtils(new FlipViewController(activity, null), activity).setupImageGroupView(row, item("image_group", images.toString()), 50, 2, 0);
        ViewGroup container = (ViewGroup) row.findViewById(R.id.feed_item_middle_container);
        // The image strip is taken to be the last child that setupImageGroupView added to the
        // middle container.
        ViewGroup strip = (ViewGroup) container.getChildAt(container.getChildCount() - 1);
        int used = 0;
        for (int i = 0; i < strip.getChildCount(); i++) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) strip.getChildAt(i).getLayoutParams();
            // Each image takes its width plus its right margin. The sum over all images is what
            // must fit in the screen width.
            used += p.width + p.rightMargin;
        }
        // More than three of the six images must stay in the strip, and their total must not pass
        // SizeUtils.getScreenSize(activity)[0].
        assertTrue(strip.getChildCount() + " images, " + used + " px", strip.getChildCount() > 3 && used <= SizeUtils.getScreenSize(activity)[0]);
    }
}
