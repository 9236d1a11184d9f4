/*
 * Sends analytics events through the static EumakhApi.track and popularity pings through EumakhApi
 * instance methods. It then polls TestSupport.state() until the server has recorded them.
 * recorded() filters one list of that state by a key and value: for events_posted it reads the key
 * from each entry's properties, and for other lists from the entry itself. A nanoTime-based id
 * keeps matches to this run. The test also checks the Segment Analytics call log and the Google
 * tracker hits.
 */
package com.melmevel.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melmevel.TestSupport;
import com.melmevel.utils.TrackerUtils;

import io.segment.android.Analytics;
import io.segment.android.models.EventProperties;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Events reach POST e with their properties, popularity pings reach POST track. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    /**
     * Returns the matching entries in recorded order.
     */
    private static List<JSONObject> recorded(String list, String key, String value) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = TestSupport.state().getJSONArray(list);
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            String v = "events_posted".equals(list) ? o.getJSONObject("properties").optString(key) : o.optString(key);
            if (value.equals(v)) found.add(o);
        }
        return found;
    }

    @Test
    public void eventsAndPopularityPingsReachTheBackend() throws Exception {
        TestSupport.startServer();
        // The nanoTime suffix keeps this run's ids apart from entries already held in the server
        // state.
        String id = "trk" + System.nanoTime();
        EumakhApi.track("Viewed content", new EventProperties("contentId", id + "a"));
        EumakhApi.track("Viewed content", new EventProperties("contentId", id + "b"));
        // Two view events go to ids ending in a and b; only the share event uses the bare id.
        EumakhApi.track("Shared content", new EventProperties("contentId", id));
        EumakhApi api = new EumakhApi();
        api.popularityTrackFeedFavorite(id);
        api.popularityTrackAdTimeSpent(id, 1500);
        api.popularityTrackClick(EumakhApi.TRACK_TYPE_CHAT, id);
        TrackerUtils.trackAdsClickTransaction(RuntimeEnvironment.getApplication());

        // Waits for three pings with the bare id and for the b view event; the a view event is
        // then asserted absent.
        assertTrue(TestSupport.waitFor(() -> recorded("tracks", "id", id).size() == 3 && !recorded("events_posted", "contentId", id + "b").isEmpty()));
        JSONObject shared = recorded("events_posted", "contentId", id).get(0);
        assertEquals("Shared content", shared.getString("name"));
        assertEquals("com.melmevel.news.thai", shared.getJSONObject("properties").getString("android_package"));
        assertEquals("com.melmevel.news.thai", shared.getString("app_id"));
        assertTrue(recorded("events_posted", "contentId", id + "a").isEmpty());
        List<String> pings = new ArrayList<>();
        // optString yields an empty value for pings without one, so the favourite ping reads
        // feed/favorite/ while the ad ping reads ad/spent/1500.
        for (JSONObject t : recorded("tracks", "id", id)) pings.add(t.getString("type") + "/" + t.getString("action") + "/" + t.optString("value"));
        assertTrue(pings.toString(), pings.containsAll(java.util.Arrays.asList("feed/favorite/", "ad/spent/1500", "chat/click/")));
        // The ads click transaction is recorded as an event whose revenue property is 0.05.
        assertTrue(TestSupport.waitFor(() -> !recorded("events_posted", "revenue", "0.05").isEmpty()));
        // Only the share event used the bare id, so this match finds its properties in the
        // Analytics call log.
        assertTrue(Analytics.calls.toString().contains("\"contentId\":\"" + id + "\""));
        String hits = TrackerUtils.getGoogleTracker().hits.toString();
        assertTrue(hits, hits.contains("AdMob") && hits.contains("ads_click"));
    }
}
