/*
 * Exercises DatabaseHandler the way the app calls it: per-type validation on insert, row reuse by
 * URL, favourite, read, viewed and report flags, lyrics albums, tracks and contents. The last test
 * binds the background service through ServiceManager, sends it message 11 for one stored item and
 * waits for reply 15. After that reply, the page HTML must be stored for that row. Ids built from
 * dl- plus a type, or nanoTime, keep rows from clashing with rows other tests insert.
 */
package com.melmevel.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.Message;

import com.melmevel.NewsItem;
import com.melmevel.ServiceManager;
import com.melmevel.TestSupport;
import com.melmevel.model.LyricTrackItem;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The data layer through DatabaseHandler as the app calls it, and the background service's page download. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    /**
     * JUnit creates a new test instance for every method, so each test gets its own handler over
     * the Robolectric application.
     */
    private final DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());

    /**
     * Builds an item with a fixed title and UTC date; a null argument leaves that field unset for
     * the type checks in insertItem.
     */
    private static NewsItem item(String id, String type, String url, String thumb, String videoId, String videoSource) {
        NewsItem it = new NewsItem();
        it.setContentId(id);
        it.setType(type);
        it.setTitle("t " + id);
        it.setDateString("2024-01-02T03:04:05.000Z");
        it.setUrl(url);
        it.setThumbnailUrl(thumb);
        it.setVideoId(videoId);
        it.setVideoSource(videoSource);
        return it;
    }

    @Test
    public void insertValidatesEachTypeAndReusesTheRowOfAKnownUrl() {
        // grp is a one-entry image group whose picture is 10 wide and 5 high.
        String img = "http://127.0.0.1:18089/img/a.png", grp = "[{\"url\":\"" + img + "\",\"width\":10,\"height\":5}]";
        String[][] valid = {{"news", "u", null, null, null}, {"video", "u", img, "vid", "youtube"}, {"image", null, img, null, null},
                {"image_group", null, grp, null, null}, {"facebook", "u", null, null, null}, {"twitter", "u", null, null, null},
                {"merchandise", "u", img, null, null}, {"discussion", null, null, null, null}, {"ad", "u", img, null, null},
                {"empty", null, img, null, null}, {"cover", null, img, null, null}, {"recipe", null, img, null, null}};
        for (String[] v : valid) {
            String id = "dl-" + v[0];
            // A positive row id means the item was accepted; the type is the failure message.
            assertTrue(v[0], db.insertItem(item(id, v[0], v[1] == null ? null : "http://x/" + id, v[2], v[3], v[4])) > 0);
        }
        // Each row breaks one rule: unknown type, news without a URL, video without an id, a
        // source or a thumbnail, image without a thumbnail, an empty group, a group with width 0,
        // twitter without a URL, and a null type.
        String[][] invalid = {{"widget", "u", img, null, null}, {"news", null, null, null, null}, {"video", "u", img, null, "youtube"},
                {"video", "u", img, "vid", null}, {"video", "u", null, "vid", "youtube"}, {"image", "u", null, null, null},
                {"image_group", null, "[]", null, null}, {"image_group", null, grp.replace("10", "0"), null, null},
                {"twitter", null, img, null, null}, {null, "u", img, null, null}};
        for (String[] v : invalid)
            assertEquals(v[0], -1, db.insertItem(item("bad", v[0], v[1] == null ? null : "http://x/bad", v[2], v[3], v[4])));

        int first = db.insertItem(item("dl-dup1", "news", "http://x/dup", null, null, null));
        // The same content id with the same URL returns the existing row id instead of a new row.
        assertEquals(first, db.insertItem(item("dl-dup1", "news", "http://x/dup", null, null, null)));
        // A different content id on a URL already stored is rejected.
        assertEquals(-1, db.insertItem(item("dl-dup2", "news", "http://x/dup", null, null, null)));
        assertEquals(first, db.getItemIdFromUrl("http://x/dup"));
    }

    @Test
    public void favouritesReadAndViewedFlags() {
        int id = db.insertItem(item("dl-flags", "news", "http://x/flags", null, null, null));
        // Counting beforehand makes the check relative, so it holds whatever news favourites
        // already exist.
        int favs = db.countFavoritesByType("news");
        assertEquals(0, db.getFavorited(id));
        // toggleFavorite returns the new state: true when set, false when cleared.
        assertTrue(db.toggleFavorite(id));
        assertEquals(1, db.getFavorited(id));
        assertEquals(favs + 1, db.countFavoritesByType("news"));
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul")); // a reloaded item keeps its UTC time
        try {
            assertEquals("2024-01-02T03:04:05.000Z", db.getFavorites("news", 10, 0, RuntimeEnvironment.getApplication()).get(0).getDateString());
        } finally {
            TimeZone.setDefault(zone);
        }
        assertFalse(db.toggleFavorite(id));
        assertEquals(0, db.getFavorited(id));
        assertEquals(0, db.getReadValue(id));
        db.setReadValue(id);
        assertEquals(1, db.getReadValue(id));
        // checkViewed takes the content id, not the row id: it gives 0 for a stored, unviewed item
        // and -1 for an unknown one.
        assertEquals(0, db.checkViewed("dl-flags"));
        assertEquals(-1, db.checkViewed("dl-none"));
        db.setViewed(id);
        assertEquals(1, db.checkViewed("dl-flags"));
        assertTrue(db.toggleReportFlag(id));
        assertEquals(1, db.getReportFlag(id));
        assertFalse(db.toggleReportFlag(id));
        assertEquals(0, db.getReportFlag(id));
    }

    @Test
    public void lyricsAlbumsTracksAndContents() {
        db.insertLyricsAlbum("alx", "http://127.0.0.1:18089/img/al.png", "Album", "2014", "02", 2, "2014-02-24");
        db.insertLyricsTrack("tx1", "1", "Song one", "3:20", "vidA", "alx");
        db.insertLyricsTrack("tx2", "2", "Song two", "3:40", "vidB", "alx");
        // ty1 belongs to album aly, so album alx keeps two tracks.
        db.insertLyricsTrack("ty1", "1", "Other", "2:00", "vidC", "aly");
        db.insertLyricsContent("en", "la la", "tx1");
        db.insertLyricsContent("ko", "ra ra", "tx1");
        db.insertLyricsContent("en", "other", "tx2");
        assertEquals("2014-02-24", db.getLyricAlbumUpdateTime("alx"));
        db.insertLyricsAlbum("aly", "http://127.0.0.1:18089/img/al.png", "Later", "2014", "11", 1, "2014-11-24");
        assertEquals("aly", db.getLyricsAlbums().get(0).id); // newest first
        ArrayList<LyricTrackItem> tracks = db.getLyricsTracksByAlbumId("alx");
        assertEquals(2, tracks.size());
        assertEquals(2, db.countLyricsTracksByAlbumId("alx"));
        // The order of the tracks is not fixed, so tx1 is looked up at either position.
        assertEquals("vidA", tracks.get(0).id.equals("tx1") ? tracks.get(0).videoId : tracks.get(1).videoId);
        List<?> contents = db.getLyricsContentByTrackId("tx1");
        assertEquals(2, contents.size());
        // Deleting by album id removes both alx tracks.
        db.deleteLyricsTracks("alx");
        assertEquals(0, db.countLyricsTracksByAlbumId("alx"));
    }

    @Test
    public void serviceFetchesThePageOnElevenRepliesFifteenAndAnswersReports() throws Exception {
        TestSupport.startServer();
        Application app = RuntimeEnvironment.getApplication();
        // The service must be bound in the Robolectric environment before ServiceManager binds to
        // it.
        TestSupport.bindEumakhService();
        // The URL points at an article page on the local server, which the service fetches.
        int id = db.insertItem(item("dl-n1", "news", TestSupport.BASE + "/article/n1.html", null, null, null));
        List<Integer> replies = new ArrayList<>();
        // Each reply's what code is collected, so the test can wait for a given code.
        ServiceManager manager = new ServiceManager(app, (Message msg) -> replies.add(msg.what));
        manager.doBindService();
        Bundle data = new Bundle();
        // The item is named by its row id under the itemId key.
        data.putInt("itemId", id);
        manager.sendMessageToService(11, data);
        assertTrue(TestSupport.waitFor(() -> replies.contains(15)));
        assertNotNull(db.getHtml(id));
        assertTrue(new String(db.getHtml(id), "UTF-8").contains("Full story text for n1."));
        // Message 4 is sent without data and answered with the same code.
        manager.sendMessageToService(4);
        assertTrue(TestSupport.waitFor(() -> replies.contains(4)));
        manager.doUnbindService();
        // Unbinding a manager that never bound must not throw.
        new ServiceManager(app, msg -> { }).doUnbindService();
    }
}
