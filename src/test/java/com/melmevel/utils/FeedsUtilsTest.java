package com.melmevel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melmevel.NewsItem;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The paging and ad rules the flip feed rests on. */
@RunWith(RobolectricTestRunner.class)
public class FeedsUtilsTest {
    private static NewsItem item(String type, String image) throws Exception {
        return new NewsItem(new JSONObject().put("_id", type + System.nanoTime()).put("type", type).put("date", "2024-05-01T00:00:00.000Z").putOpt("image", image));
    }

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
        assertEquals(4, cover.getNumRowsInPage());
        assertEquals(2, news.getNumRowsInPage());
        assertEquals(2, smallGroup.getNumRowsInPage());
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
        JSONArray ads = new JSONArray().put(new JSONObject().put("_id", "adA" + System.nanoTime()).put("type", "news").put("date", "2024-05-01T00:00:00.000Z"))
                .put(new JSONObject().put("_id", "adB" + System.nanoTime()).put("date", "2024-05-01T00:00:00.000Z"));
        ArrayList<ArrayList<NewsItem>> few = new ArrayList<>();
        for (int i = 0; i < 3; i++) few.add(new ArrayList<>(Arrays.asList(item("news", null))));
        FeedsUtils.getInstance().insertAdsIntoPages(few, ads);
        assertEquals(3, few.size());

        ArrayList<ArrayList<NewsItem>> many = new ArrayList<>();
        for (int i = 0; i < 30; i++) many.add(new ArrayList<>(Arrays.asList(item("news", null))));
        FeedsUtils.getInstance().insertAdsIntoPages(many, ads);
        assertEquals(32, many.size());
        int first = -1, second = -1;
        for (int i = 0; i < many.size(); i++) {
            if (many.get(i).get(0).getType().equals("ad")) {
                assertEquals(1, many.get(i).size());
                assertEquals(4, many.get(i).get(0).getNumRowsInPage());
                if (first < 0) first = i; else second = i;
            }
        }
        assertTrue(first + "," + second, first >= 4 && second > first);
        FeedsUtils.getInstance().insertAdsIntoPages(many, ads);
        assertEquals(32, many.size());
    }
}
