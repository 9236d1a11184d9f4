/*
 * Simulates push delivery under Robolectric. The push helper sends a c2dm RECEIVE broadcast with
 * string extras and drains the main looper so the app's receiver runs. runService then finds the
 * service intent the receiver started and runs GCMIntentService on it by hand. Notifications are
 * read back from the shadow NotificationManager under tag appId and id 1, and tap returns the
 * intents saved in a notification's PendingIntent. Registration is checked against the test
 * server's /gcm/ids list; pushes are checked against the database, the app's notification
 * preferences and the screens a tap opens.
 */
package com.melmevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.melmevel.activity.CategoryActivity;
import com.melmevel.activity.ChatThreadDetailActivity;
import com.melmevel.activity.ContentViewActivity;
import com.melmevel.activity.WhatsNewActivity;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.model.ChatThreadItem;
import com.melmevel.utils.UserAccount;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pushes as the device delivers them: c2dm intents through MyGCMBroadcastReceiver to GCMIntentService. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String C2DM = "com.google.android.c2dm.intent.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    /** Runs the GCMIntentService intent the app last started with this action, as the system would. */
    private void runService(String action) throws Exception {
        // A one-element array lets the lambda store the intent it finds.
        Intent[] started = new Intent[1];
        assertTrue(TestSupport.waitFor(() -> {
            // Pulls started services off the queue until one with the wanted action turns up;
            // intents with other actions are consumed and dropped.
            for (Intent i = shadowOf(app).getNextStartedService(); i != null && started[0] == null; i = shadowOf(app).getNextStartedService())
                if (action.equals(i.getAction())) started[0] = i;
            return started[0] != null;
        }));
        assertEquals(GCMIntentService.class.getName(), started[0].getComponent().getClassName());
        // Robolectric only records started services, so the test creates the service and calls
        // handleIntent itself, which runs the work synchronously on this thread.
        Robolectric.buildIntentService(GCMIntentService.class, started[0]).create().handleIntent();
    }

    private Notification push(String appId, String... extras) throws Exception {
        // The category names this app's package, the way push broadcasts are addressed. appId also
        // serves as the notification tag read back below.
        Intent intent = new Intent(C2DM + "RECEIVE").addCategory(app.getPackageName()).putExtra("appId", appId);
        // extras are key/value pairs; an odd count makes extras[i + 1] throw.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        runService(C2DM + "RECEIVE");
        // Returns null when nothing was posted under that tag with id 1; the tests treat null as a
        // suppressed notification.
        return shadowOf(nm).getNotification(appId, 1);
    }

    private static Intent[] tap(Notification n) {
        // For a back-stack PendingIntent these intents come in stack order, so the last one is the
        // screen shown on top.
        return shadowOf(n.contentIntent).getSavedIntents();
    }

    private static boolean registered(String id) throws Exception {
        // Matches the quoted id as a substring of the server's JSON text.
        return TestSupport.fetch(TestSupport.BASE + "/gcm/ids").contains("\"" + id + "\"");
    }

    @Test
    public void registrationFromAppAndCategoryScreenAndUnregistration() throws Exception {
        // Opening the app must already have queued a registration; running it stores an id that
        // the server then lists.
        runService(C2DM + "REGISTRATION");
        String id = GCMRegistrar.getRegistrationId(app);
        assertTrue(id.length() > 0 && registered(id));

        // An unregistered broadcast must remove the id from the server and clear the locally
        // stored id.
        app.sendBroadcast(new Intent(C2DM + "REGISTRATION").addCategory(app.getPackageName()).putExtra("unregistered", app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        runService(C2DM + "REGISTRATION");
        assertFalse(registered(id));
        assertEquals("", GCMRegistrar.getRegistrationId(app));

        TestSupport.addGoogleAccount();
        UserAccount.getInstance().updateUserEmail(TestSupport.EMAIL);
        Robolectric.buildActivity(CategoryActivity.class).setup();
        runService(C2DM + "REGISTRATION");
        String again = GCMRegistrar.getRegistrationId(app);
        // With an account and email set, opening the category screen registers again and gets a
        // new id.
        assertTrue(!again.equals(id) && registered(again));
    }

    @Test
    public void newsAndVideoPushesStoreTheItemAndHonourViewedAndPreferences() throws Exception {
        String n = "pn" + System.nanoTime(), url = TestSupport.BASE + "/article/" + n + ".html", img = TestSupport.BASE + "/img/" + n + ".png";
        Notification note = push("a-" + n, "type", "news", "id", n, "title", "T", "text", "Body", "url", url, "image", img);
        DatabaseHandler db = new DatabaseHandler(app);
        // Receiving the push stores the item before anything is shown, keyed by its URL.
        int rowId = db.getItemIdFromUrl(url);
        assertTrue(rowId > 0);
        assertNotNull(note);
        assertEquals("Body", shadowOf(note).getContentText().toString());
        Intent open = tap(note)[tap(note).length - 1];
        assertEquals(ContentViewActivity.class.getName(), open.getComponent().getClassName());
        // A news push opens the viewer with launcher type 1, and the item carries its database row
        // id.
        assertEquals(1, open.getIntExtra("EXTRA_LAUNCHER_TYPE", 0));
        NewsItem item = ((ArrayList<NewsItem>) open.getSerializableExtra("EXTRA_FEEDS_ITEMS")).get(0);
        assertEquals(n, item.getContentId());
        assertEquals(rowId, item.getId());
        // The viewer binds to EumakhService, so the binding is set up before the viewer is built;
        // it must then stay open rather than finish.
        TestSupport.bindEumakhService();
        assertFalse(Robolectric.buildActivity(ContentViewActivity.class, open).setup().get().isFinishing());

        db.setViewed(rowId);
        // Once the item is marked viewed, a second push for the same URL posts no notification.
        assertNull(push("b-" + n, "type", "news", "id", n, "title", "T", "text", "Again", "url", url, "image", img));

        app.getSharedPreferences(app.getString(R.string.preference_file_name), 0).edit()
                .putBoolean(app.getString(R.string.receive_video_noti_key), false).commit();
        // With video notifications off, a video push is still stored but not shown, while news
        // pushes still notify.
        assertNull(push("c-" + n, "type", "video", "id", "v" + n, "title", "V", "text", "Video", "url", url + "v", "image", img, "videoId", "y" + n));
        assertTrue(db.getItemIdFromVideoId("y" + n) > 0);
        assertNotNull(push("d-" + n, "type", "news", "id", "n2" + n, "title", "T", "text", "News", "url", url + "2", "image", img));
        app.getSharedPreferences(app.getString(R.string.preference_file_name), 0).edit()
                .putBoolean(app.getString(R.string.receive_video_noti_key), true)
                .putBoolean(app.getString(R.string.receive_news_noti_key), false).commit();
        assertNotNull(push("e-" + n, "type", "video", "id", "v2" + n, "title", "V", "text", "Video", "url", url + "v2", "image", img, "videoId", "y2" + n));
        // With news notifications off, the news item is still saved even though nothing is shown.
        assertNull(push("f-" + n, "type", "news", "id", "n3" + n, "title", "T", "text", "News", "url", url + "3", "image", img));
        assertTrue(db.getItemIdFromUrl(url + "3") > 0);
    }

    @Test
    public void chatAndFeaturePushesOpenTheThreadOrWhatsNewOrTheUrl() throws Exception {
        String thread = "{\"_id\":\"c1\",\"topic\":\"Topic\",\"replies_count\":3,\"created_at\":\"2024-01-02T03:04:05.000Z\","
                + "\"created_by\":{\"_id\":\"u1\",\"name\":\"Reader\"}}";
        Notification chat = push("chat1", "type", "chat", "chat_type", "PUBLIC", "chat_info", thread, "msg_by", "{\"_id\":\"u2\",\"name\":\"Friend\"}");
        Intent[] stack = tap(chat);
        // Tapping a chat push builds a back stack: the category screen lies under the thread
        // screen, so Back returns to the categories.
        assertEquals(CategoryActivity.class.getName(), stack[0].getComponent().getClassName());
        assertEquals(ChatThreadDetailActivity.class.getName(), stack[1].getComponent().getClassName());
        ChatThreadItem topic = (ChatThreadItem) stack[1].getSerializableExtra("com.melmevel.TopicItem");
        assertEquals("c1", topic.id);
        assertFalse(topic.isPrivate);
        // For a public chat, the reply count from chat_info (3) is passed on as EXTRA_SHOW_REPLY.
        assertEquals(3, stack[1].getIntExtra("EXTRA_SHOW_REPLY", 0));
        assertTrue(shadowOf(chat).getContentText().toString().contains("Friend"));
        Intent friend = tap(push("chat2", "type", "chat", "chat_type", "FRIEND", "chat_info", thread, "msg_by", "{\"_id\":\"u2\",\"name\":\"Friend\"}"))[1];
        assertTrue(((ChatThreadItem) friend.getSerializableExtra("com.melmevel.TopicItem")).isPrivate);
        // A FRIEND chat marks the thread private and passes no reply count.
        assertFalse(friend.hasExtra("EXTRA_SHOW_REPLY"));

        Intent[] same = tap(push("feat1", "type", "feature", "title", "New", "text", "x", "url", TestSupport.BASE + "/share/f1", "versionCode", "1.0"));
        // With versionCode 1.0, a feature push opens WhatsNewActivity, which lists the chat and
        // lyrics features.
        assertEquals(WhatsNewActivity.class.getName(), same[same.length - 1].getComponent().getClassName());
        WhatsNewActivity whatsNew = Robolectric.buildActivity(WhatsNewActivity.class, same[same.length - 1]).setup().get();
        String features = ((TextView) whatsNew.findViewById(R.id.whats_new_features)).getText().toString();
        assertTrue(features.contains(whatsNew.getString(R.string.menu_sone_chat)) && features.contains(whatsNew.getString(R.string.menu_lyrics)));
        Intent[] other = tap(push("feat2", "type", "feature", "title", "New", "text", "x", "url", TestSupport.BASE + "/share/f1", "versionCode", "9.9"));
        // With versionCode 9.9, the push opens its url in a viewer instead.
        assertEquals(Intent.ACTION_VIEW, other[other.length - 1].getAction());
        assertEquals(TestSupport.BASE + "/share/f1", other[other.length - 1].getDataString());
    }
}
