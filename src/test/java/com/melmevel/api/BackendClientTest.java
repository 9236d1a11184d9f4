/*
 * Calls EumakhApi directly against the local server started by TestSupport.startServer, covering
 * feed paging, the type filter, single items, reports, chat posts and user counters. Before each
 * test the server is started and the shared UserAccount email is reset to TestSupport.EMAIL. The
 * second test switches the email for one call and restores it before it ends. Results are compared
 * by the _id values of the returned JSON.
 */
package com.melmevel.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melmevel.TestSupport;
import com.melmevel.utils.UserAccount;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's client code against the backend stand-in: feed paging and filters, reports, chats, user counts. */
@RunWith(RobolectricTestRunner.class)
public class BackendClientTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        UserAccount.getInstance().updateUserEmail(TestSupport.EMAIL);
    }

    /**
     * Keeps the _id of each feed object in response order, so two pages can be compared item by
     * item.
     */
    private static ArrayList<String> ids(JSONArray items) throws Exception {
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) ids.add(items.getJSONObject(i).getString("_id"));
        return ids;
    }

    @Test
    public void feedPagesAndFiltersAndReportsReachTheirItem() throws Exception {
        // With a limit of 4, every feed page below holds at most four items.
        EumakhApi api = new EumakhApi().setLimit(4);
        ArrayList<String> all = ids(api.getFeeds("all", "latest", 0, "", "", null, null).getJSONArray("feed"));
        // An offset of 2 with a limit of 4 starts at the third item, so the first page's items at
        // indexes 2 and 3 must open the second page.
        ArrayList<String> second = ids(api.getFeeds("all", "latest", 2, "", "", null, null).getJSONArray("feed"));
        assertEquals(4, all.size());
        assertEquals(all.subList(2, 4), second.subList(0, 2));
        JSONArray videos = api.getFeeds("video", "latest", 0, "", "", null, null).getJSONArray("feed");
        assertTrue(videos.length() > 0);
        for (int i = 0; i < videos.length(); i++) assertEquals("video", videos.getJSONObject(i).getString("type"));
        assertEquals("n2", api.getFeedItem("n2").getString("_id"));

        // optInt gives 0 when n2 has no report entry yet, so the expected count also holds for a
        // first report.
        int before = TestSupport.state().getJSONObject("reports").optInt("n2");
        api.sendReport("n2");
        // The report shows up in the server state only later, so the test polls for it instead of
        // asserting once.
        assertTrue(TestSupport.waitFor(() -> TestSupport.state().getJSONObject("reports").optInt("n2") == before + 1));
    }

    @Test
    public void chatCreateMessageListAndUserCounts() throws Exception {
        EumakhApi api = new EumakhApi();
        JSONObject user = api.getUser("u1");
        // The nanoTime suffix keeps the topic and text unique, so the contains checks cannot match
        // chats left by earlier runs.
        String topic = "Topic " + System.nanoTime(), text = "Hello " + System.nanoTime();
        // The topic goes in a raw form body, with spaces written as %20 by hand.
        String chatId = api.postChat("topic=" + topic.replace(" ", "%20")).getJSONObject("chat").getString("_id");
        api.postChatMessage(chatId, new ArrayList<NameValuePair>(Arrays.asList(new BasicNameValuePair("message", text.replace(" ", "%20")))),
                new ArrayList<NameValuePair>());
        assertTrue(api.getChatMessages(chatId, 20, 0).toString().contains(text));
        assertTrue(api.getChats(100, 0, "latest").toString().contains(topic));
        // User u1's chat and message counters must each rise by one for the single chat and the
        // single message posted above.
        JSONObject after = api.getUser("u1");
        assertEquals(user.getInt("chats_count") + 1, after.getInt("chats_count"));
        assertEquals(user.getInt("chat_messages_count") + 1, after.getInt("chat_messages_count"));
        String fan = "fan+" + System.nanoTime() + "@example.com";
        UserAccount.getInstance().updateUserEmail(fan);
        // A fresh email makes postUser return a user carrying exactly that address.
        assertEquals(fan, api.postUser("name=Fan").getJSONObject("user").getString("email"));
        // Restores the default account so later tests run under TestSupport.EMAIL.
        UserAccount.getInstance().updateUserEmail(TestSupport.EMAIL);
    }
}
