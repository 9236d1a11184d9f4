/*
 * Drives the app's chat screens under Robolectric the way a user would, tapping views and picking
 * dialog entries, and checks the results on screen and on the server at TestSupport.BASE, read
 * back over HTTP or through TestSupport.state. setUp resets the UserAccount singleton so each test
 * starts signed out with a device account present; tests that need a signed-in user call signedIn.
 * discussions opens CategoryActivity on its discussions page and waits for threads to load. The
 * other helpers find views, lay lists out so their rows exist, confirm dialogs and catch the
 * activities a tap starts.
 */
package com.melmevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melmevel.activity.CategoryActivity;
import com.melmevel.activity.ChatCreationActivity;
import com.melmevel.activity.ChatImageViewActivity;
import com.melmevel.activity.ChatThreadDetailActivity;
import com.melmevel.activity.CommentActivity;
import com.melmevel.adapters.ChatPrivateChatsListAdapter;
import com.melmevel.adapters.ChatPublicChatDetailListAdapter;
import com.melmevel.fragments.ChatThreadsListFragment;
import com.melmevel.model.ChatThreadItem;
import com.melmevel.model.ChatThreadMessageItem;
import com.melmevel.model.ChatThreadSuperItem;
import com.melmevel.utils.FeedDiscussionUtils;
import com.melmevel.utils.SettingsUtils;
import com.melmevel.utils.TooltipUtils;
import com.melmevel.utils.UserAccount;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The chat jobs through the app's own taps against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    /**
     * Set by discussions; tests read the intents this activity starts and look up the discussions
     * fragment through it.
     */
    private CategoryActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // Clearing the private static instance by reflection drops any UserAccount left over from
        // an earlier test, so getInstance builds a fresh, signed-out one.
        Field f = UserAccount.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        UserAccount.getInstance();
        // signInFromDiscussionsPlus adds the account once more before its second sign-in try.
        TestSupport.addGoogleAccount();
    }

    /** The state a finished sign-in leaves (stored prefs, as UserAccount saves them). */
    private static void signedIn(String id, String email) {
        UserAccount.getInstance().saveUserInfo(id, "Reader", null, email);
    }

    private ListView discussions() throws Exception {
        // setup() takes the activity through create, start and resume, so the pager and its
        // fragments exist.
        main = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.mainPager)).setCurrentItem(1, false);
        // The wait ends only when the fragment's view exists and the singleton fragment belongs to
        // this activity rather than to one from an earlier test.
        TestSupport.waitFor(() -> fragmentView() != null && ChatThreadsListFragment.getInstance().getActivity() == main);
        // Idling the main looper for 500 ms lets work posted with a delay run before the list is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        // The pull-to-refresh wrapper holds the actual ListView whose adapter the checks read.
        ListView list = ((PullToRefreshListView) fragmentView().findViewById(R.id.list_view)).getRefreshableView();
        // The adapter counts two entries besides the threads (an empty list gives 2, a 20-chat
        // page gives 20 + 2), so more than 2 means at least one thread has loaded.
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 2);
        return list;
    }

    private static View fragmentView() {
        // Returns null while no fragment instance exists, so waitFor can poll it before the page
        // is created.
        return ChatThreadsListFragment.getInstance() == null ? null : ChatThreadsListFragment.getInstance().getView();
    }

    /**
     * When more than one view in the tree carries listId, the last one found in depth-first order
     * is clicked.
     */
    private static void pickOption(int listId, int position) throws Exception {
        View content = ChatThreadsListFragment.getInstance().getActivity().findViewById(android.R.id.content);
        List<View> lists = new ArrayList<>();
        collect(content, listId, lists);
        ListView list = (ListView) lists.get(lists.size() - 1);
        list.performItemClick(list.getChildAt(position), position, position);
        // Picking an option starts a reload; waiting until isThreadsLoading is false lets the
        // caller read the new content straight away.
        TestSupport.waitFor(() -> !ChatThreadsListFragment.getInstance().isThreadsLoading);
    }

    private static void collect(View v, int id, List<View> out) {
        // Depth-first search that adds every view with the id, not only the first.
        if (v.getId() == id) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
    }

    /**
     * Same walk as AppLauncher.texts: shown, non-empty TextViews in depth-first order.
     */
    static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static List<String> shown(ListView list) {
        // Measuring and laying out at a fixed 480 by 8000 px makes the list create row views for
        // every row that fits that height, so texts can read rows a phone screen would not show.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        return texts(list, new ArrayList<>());
    }

    /**
     * Presses the positive button of the newest dialog; used to confirm the sign-in and report
     * prompts.
     */
    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Posts a form body straight to the server, outside the app, to create chats or users the app
     * then loads, and returns the parsed JSON reply.
     */
    private static JSONObject post(String path, String body) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(TestSupport.BASE + path).openConnection();
        // Enabling output makes HttpURLConnection send the request as a POST.
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes("UTF-8"));
        try (java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8")) {
            // The \A delimiter makes next() return the whole response as one token.
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    private static JSONArray messages(String chatId) throws Exception {
        // A limit of 1000 asks for enough messages that the newest reply is in the returned array.
        return new JSONObject(TestSupport.fetch(TestSupport.BASE + "/api/chat/" + chatId + "?limit=1000")).getJSONObject("result").getJSONObject("chat").getJSONArray("messages");
    }

    /**
     * Counts the server's recorded tracks with this id and type "chat"; tests compare the count
     * before and after a tap to see exactly one new tracking call.
     */
    private static int tracks(String id) throws Exception {
        int n = 0;
        JSONArray t = TestSupport.state().getJSONArray("tracks");
        // Both fields are read with optString, so entries without an id or type just do not match.
        for (int i = 0; i < t.length(); i++) if (id.equals(t.getJSONObject(i).optString("id")) && "chat".equals(t.getJSONObject(i).optString("type"))) n++;
        return n;
    }

    private static Intent started(Activity a) throws Exception {
        // getNextStartedActivity consumes the intent it returns, so the one-element array carries
        // it out of the lambda and each call sees the next start.
        Intent[] next = new Intent[1];
        TestSupport.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails early if the intent targets another activity, then builds the expected one from
        // that very intent.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static View row(ListView list, int position) {
        // The list is laid out first so the row's view exists; children are indexed from the first
        // visible position, hence the subtraction.
        shown(list);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Opens the row's context menu with its menu button and picks the entry with that title. */
    private static void menu(ListView rows, int position, String title) throws Exception {
        // The row's menu button opens an AlertDialog list; items are matched by their toString
        // text and each match is clicked.
        row(rows, position).findViewById(R.id.context_menu_bt).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ListView items = ((AlertDialog) d).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(items.getChildAt(i), i, i);
            }
        }
        // The condition is already true, so the call is there only for what waitFor does before
        // checking it.
        TestSupport.waitFor(() -> true);
    }

    private static File png() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The bytes come back as text and are written through ISO-8859-1, which maps each char
            // below 256 to a single byte, so the file gets one byte per char that fetch returned.
            out.write(TestSupport.fetch(TestSupport.BASE + "/img/chat_att1.png").getBytes("ISO-8859-1"));
        }
        return f;
    }

    @Test
    public void signInFromDiscussionsPlus() throws Exception {
        // An expired token is stored for the account's profile scope; the first sign-in below is
        // expected to fail with it.
        AccountManager.get(RuntimeEnvironment.getApplication()).setAuthToken(new android.accounts.Account(TestSupport.EMAIL, "com.google"),
                "oauth2:https://www.googleapis.com/auth/userinfo.profile", "expired-token");
        discussions();
        // Before any sign-in the email already comes from the device account, while the user id
        // stays null, as checked after the failed try.
        assertEquals(TestSupport.EMAIL, UserAccount.getInstance().getUserEmail());
        View plus = ((ViewGroup) fragmentView().findViewById(R.id.actionbarActionButtonsArea)).getChildAt(0);
        plus.performClick();
        // Tapping + while signed out starts no activity; it asks to sign in first, which yes()
        // confirms.
        assertNull(shadowOf(main).getNextStartedActivity());
        yes();
        assertTrue(TestSupport.waitFor(() -> "Could not sign in".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(UserAccount.getInstance().getUserId());

        // The account is added again before the second try, which must succeed and store the
        // server's user id u1 in the app's preferences.
        TestSupport.addGoogleAccount();
        plus.performClick();
        yes();
        assertTrue(TestSupport.waitFor(() -> "Signed in".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("u1", main.getSharedPreferences(main.getString(R.string.preference_file_name), Context.MODE_PRIVATE).getString("chat_user_id", null));
        assertEquals("Reader", UserAccount.getInstance().getUserName());
        // Once signed in, + opens ChatCreationActivity directly.
        plus.performClick();
        assertEquals(ChatCreationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void discussionsListModesRefreshAndTap() throws Exception {
        signedIn("u1", TestSupport.EMAIL);
        // nanoTime makes each posted topic unique, so finding it on screen proves a reload rather
        // than rows left from an earlier run.
        String fresh = "Fresh " + System.nanoTime();
        // The topic is created on the server before the list opens; the default order shows c1's
        // question first, while the latest order must show the new topic.
        post("/api/chat", "topic=" + fresh + "&email=friend@example.com");
        ListView list = discussions();
        List<String> popular = shown(list);
        assertEquals("What is your favourite track on the new album?", ((ChatThreadItem) list.getAdapter().getItem(1)).title);
        assertTrue(popular.contains("Tell us and why"));

        fragmentView().findViewById(R.id.actionbarOverflowImage).performClick();
        pickOption(R.id.overflowList, 1);
        List<String> latest = shown(list);
        // Overflow option 1 switches to latest: the fresh topic must show and item 1 must no
        // longer be c1.
        assertTrue(latest.contains(fresh) && !"c1".equals(((ChatThreadItem) list.getAdapter().getItem(1)).id));

        // A second topic posted after the list has loaded can appear only after a pull-to-refresh.
        String pulled = "Pulled " + System.nanoTime();
        post("/api/chat", "topic=" + pulled + "&email=friend@example.com");
        PullToRefreshListView ptr = (PullToRefreshListView) fragmentView().findViewById(R.id.list_view);
        long t = android.os.SystemClock.uptimeMillis();
        // A down at y 50, moves every 30 px from 60 to 600 and an up at 600 drag the list down far
        // enough to start a refresh.
        ptr.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 60; y <= 600; y += 30) ptr.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, 100, y, 0));
        ptr.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 100, 600, 0));
        assertTrue(TestSupport.waitFor(() -> shown(list).contains(pulled)));

        // Options entry 1 shows the user's own chats: "Plan the streaming party" must be there and
        // the topic posted under another email must not.
        fragmentView().findViewById(R.id.actionbarOptions).performClick();
        pickOption(R.id.optionList, 1);
        List<String> mine = shown(list);
        assertTrue(mine.contains("Plan the streaming party") && !mine.contains(fresh));
        fragmentView().findViewById(R.id.actionbarOptions).performClick();
        // Options entry 2 shows private chats with friends; its first item must be c3, a private
        // row with a date field.
        pickOption(R.id.optionList, 2);
        ChatThreadItem c3 = (ChatThreadItem) list.getAdapter().getItem(1);
        assertTrue(c3.isPrivate && shown(list).contains("Friend") && list.getChildAt(1).findViewById(R.id.date_text) != null); // a friend's row

        // Tapping row 1 must start an activity carrying c3 and add exactly one chat track for c3
        // on the server.
        int before = tracks("c3");
        list.performItemClick(null, 1, 1);
        assertEquals("c3", ((ChatThreadItem) started(main).getSerializableExtra("com.melmevel.TopicItem")).id);
        assertTrue(TestSupport.waitFor(() -> tracks("c3") == before + 1));

        ChatThreadsListFragment page = ChatThreadsListFragment.getInstance();
        page.refreshList(); // the page is taken off while it loads, then put back
        // The fragment is detached while refreshList is still loading and reattached after the
        // load ends; the list is looked up again because reattaching builds a new view, which must
        // still get the threads.
        main.getSupportFragmentManager().beginTransaction().detach(page).commit();
        main.getSupportFragmentManager().executePendingTransactions();
        TestSupport.waitFor(() -> !page.isThreadsLoading);
        main.getSupportFragmentManager().beginTransaction().attach(page).commit();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        ListView again = ((PullToRefreshListView) fragmentView().findViewById(R.id.list_view)).getRefreshableView();
        assertTrue(TestSupport.waitFor(() -> again.getAdapter().getCount() > 2));
    }

    @Test
    public void emptyMineOffersNewDiscussionAndFriendsLoadMore() throws Exception {
        // A new email per run gives a user with no own chats but 21 friend chats, one more than
        // the 20 the first page loads.
        String email = "many" + System.nanoTime() + "@example.com";
        for (int i = 0; i < 21; i++) post("/api/chat", "friend_id=x" + i + "&email=" + email);
        // Posting the email to /api/user returns that user's server id, which signedIn then
        // stores.
        String id = post("/api/user", "email=" + email).getJSONObject("result").getJSONObject("user").getString("id");
        signedIn(id, email);
        ReflectionHelpers.setStaticField(SettingsUtils.class, "instance", ReflectionHelpers.callConstructor(SettingsUtils.class,
                ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()))); // a first launch
        // TooltipUtils is rebuilt as well; the tooltip check near the end relies on this fresh
        // state.
        ReflectionHelpers.setStaticField(TooltipUtils.class, "instance", ReflectionHelpers.callConstructor(TooltipUtils.class));
        ListView list = discussions();
        fragmentView().findViewById(R.id.actionbarOptions).performClick();
        pickOption(R.id.optionList, 1);
        // An empty own-chats list holds only its two extra entries, one of which carries the Start
        // a discussion button.
        assertEquals(2, list.getAdapter().getCount());
        List<View> button = new ArrayList<>();
        collect(fragmentView(), R.id.content_button, button);
        assertTrue(texts(button.get(0), new ArrayList<>()).contains("Start a discussion"));
        button.get(0).performClick();
        assertEquals(ChatCreationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        fragmentView().findViewById(R.id.actionbarOptions).performClick();
        pickOption(R.id.optionList, 2);
        // The friends list shows the first 20 of the 21 chats plus its two extra entries.
        assertEquals(20 + 2, list.getAdapter().getCount());
        ChatThreadsListFragment.getInstance().startRequestingData(false); // a pull while more load: the first page anew
        ChatThreadsListFragment.getInstance().refreshList();
        // The count is still 20 + 2, so the second request replaced the first page instead of
        // appending to it.
        TestSupport.waitFor(() -> !ChatThreadsListFragment.getInstance().isThreadsLoading);
        assertEquals(20 + 2, list.getAdapter().getCount());
        fragmentView().findViewById(R.id.actionbarOptions).performClick();
        pickOption(R.id.optionList, 2); // friends again: nothing reloads
        ChatThreadItem c3 = new ChatThreadItem(new JSONObject(TestSupport.fetch(TestSupport.BASE + "/api/chat/c3")).getJSONObject("result").getJSONObject("chat"));
        // getView(0) builds c3's row, which getView(1) then reuses for the first friend chat; the
        // reply text left by c3 must be cleared.
        ChatPrivateChatsListAdapter friends = new ChatPrivateChatsListAdapter(main, new ArrayList<>(java.util.Arrays.asList(c3, (ChatThreadItem) list.getAdapter().getItem(1))));
        View reused = friends.getView(1, friends.getView(0, null, list), list); // c3's row for a thread without messages
        assertEquals("", ((TextView) reused.findViewById(R.id.reply_text)).getText().toString());
        // Selecting row 19 brings the list near its end before the upward drag.
        list.setSelection(19);
        TestSupport.waitFor(() -> true);
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 300, 0));
        // A down at y 300, moves 10 px at a time up to 100 and an up at 100 scroll the list
        // towards its end; event times grow with the distance so the drag has a speed, and the
        // scroll must load the 21st chat.
        for (int y = 290; y >= 100; y -= 10) list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 300 - y, android.view.MotionEvent.ACTION_MOVE, 100, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1000, android.view.MotionEvent.ACTION_UP, 100, 100, 0));
        assertTrue(TestSupport.waitFor(() -> list.getAdapter().getCount() == 21 + 2));

        assertEquals(View.VISIBLE, fragmentView().findViewById(R.id.tooltip).getVisibility()); // past a page: "Tap + to start"
        View tapped = list.getChildAt(1);
        // TestSupport.tap sends a touch to the row view instead of calling performItemClick.
        TestSupport.tap(main, tapped);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)); // the list's delayed click
        // The started chat must match the item at the tapped view's position, worked out from the
        // view rather than assumed to be row 1.
        assertEquals(((ChatThreadItem) list.getItemAtPosition(list.getPositionForView(tapped))).id,
                ((ChatThreadItem) shadowOf(main).getNextStartedActivity().getSerializableExtra("com.melmevel.TopicItem")).id);
    }

    @Test
    public void threadRepliesQuotesReportsDeletesAndOpensImages() throws Exception {
        ListView list = discussions();
        // Row 1 is c1; its detail screen is built from the intent the tap started, with no user
        // signed in.
        list.performItemClick(null, 1, 1);
        ChatThreadDetailActivity thread = open(ChatThreadDetailActivity.class, started(main));
        ListView rows = (ListView) thread.findViewById(R.id.chat_detail_list);
        // At least five entries are needed, since positions 2 to 4 are used below.
        TestSupport.waitFor(() -> rows.getAdapter().getCount() >= 5);
        List<String> shown = shown(rows);
        assertTrue(shown.containsAll(java.util.Arrays.asList("What is your favourite track on the new album?", "Mine is track 3.", "Title track for me!")));
        ChatThreadItem c2 = new ChatThreadItem(new JSONObject(TestSupport.fetch(TestSupport.BASE + "/api/chat/c2")).getJSONObject("result").getJSONObject("chat"));
        // An adapter over c1 and c2 checks that c1's topic row, reused for c2, shows c2's title.
        ChatPublicChatDetailListAdapter topics = new ChatPublicChatDetailListAdapter(thread, new ArrayList<>(java.util.Arrays.asList((ChatThreadItem) rows.getAdapter().getItem(1), c2)));
        View topic = topics.getView(2, topics.getView(1, null, rows), rows); // c1's topic row reused for c2
        assertEquals("Plan the streaming party", ((TextView) topic.findViewById(R.id.title_text)).getText().toString());

        // Item 4 is a message with an image; its text is emptied only while a row built for item 2
        // is rebound to it, then restored so the real list is unaffected.
        ChatThreadMessageItem photo = (ChatThreadMessageItem) rows.getAdapter().getItem(4);
        String caption = photo.message;
        photo.message = ""; // a photo-only message bound to a recycled row
        View recycled = rows.getAdapter().getView(4, rows.getAdapter().getView(2, null, rows), rows);
        photo.message = caption;
        assertEquals("", ((TextView) recycled.findViewById(R.id.message_text)).getText().toString());

        // Tapping the first image in the grid must open the image viewer with a single page.
        ViewGroup grid = (ViewGroup) row(rows, 4).findViewById(R.id.images_grid);
        grid.getChildAt(0).performClick();
        ChatImageViewActivity images = open(ChatImageViewActivity.class, started(thread));
        assertEquals(1, ((ViewPager) images.findViewById(R.id.imageViewPager)).getAdapter().getCount());

        // The server counts reports per chat and message key; row 2 holds message m11.
        int reports = TestSupport.state().getJSONObject("chat_reports").optInt("c1/m11");
        menu(rows, 2, "Report");
        yes();
        assertTrue(TestSupport.waitFor(() -> TestSupport.state().getJSONObject("chat_reports").optInt("c1/m11") == reports + 1));

        // Quote on row 2 makes the next reply quote m11, as checked on the sent message.
        menu(rows, 2, "Quote");
        String reply = "Reply " + System.nanoTime();
        ((EditText) thread.findViewById(R.id.chat_input_text)).setText(reply);
        // attach(null) starts a picker intent; answering it with the file from png() attaches that
        // image to the reply.
        thread.attach(null);
        shadowOf(thread).receiveResult(shadowOf(thread).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png())));
        thread.send(null); // signed out: sign in first, the reply stays typed
        assertEquals(reply, ((EditText) thread.findViewById(R.id.chat_input_text)).getText().toString());
        // Confirming the prompt signs in with the device account, and the second send then posts
        // the typed reply.
        yes();
        assertTrue(TestSupport.waitFor(() -> "Signed in".equals(ShadowToast.getTextOfLatestToast())));
        thread.send(null);
        final JSONObject[] last = new JSONObject[1];
        // Polls the server for c1's last message until it is the reply, keeping it for the quote
        // and attachment checks.
        assertTrue(TestSupport.waitFor(() -> { JSONArray m = messages("c1"); last[0] = m.getJSONObject(m.length() - 1); return reply.equals(last[0].getString("message")); }));
        JSONObject sent = last[0];
        assertEquals("m11", sent.getJSONObject("quote").getString("_id"));
        assertEquals(1, sent.getJSONArray("attachments").length());
        // The reply's row is the second-to-last entry; the wait also needs its item id to be set
        // before Delete is picked.
        int mine = rows.getAdapter().getCount() - 2;
        assertTrue(TestSupport.waitFor(() -> shown(rows).contains(reply) && ((ChatThreadSuperItem) rows.getAdapter().getItem(mine)).id != null));
        menu(rows, mine, "Delete");
        // Delete must remove the reply both on the server and from the shown rows.
        assertTrue(TestSupport.waitFor(() -> !messages("c1").toString().contains(reply)));
        assertTrue(TestSupport.waitFor(() -> !shown(rows).contains(reply)));
    }

    @Test
    public void newDiscussionWithImageIsPostedAndShown() throws Exception {
        signedIn("u1", TestSupport.EMAIL);
        discussions();
        ((ViewGroup) fragmentView().findViewById(R.id.actionbarActionButtonsArea)).getChildAt(0).performClick();
        // + while signed in starts ChatCreationActivity, which is built from that intent.
        ChatCreationActivity create = open(ChatCreationActivity.class, shadowOf(main).getNextStartedActivity());
        String topic = "New topic " + System.nanoTime();
        ((EditText) create.findViewById(R.id.chat_topic_text)).setText(topic);
        create.attach(null);
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png())));
        // Posting must create the chat on the server and start its detail screen, whose TopicItem
        // id is used to fetch the chat back.
        create.post(new View(create));
        ChatThreadDetailActivity thread = open(ChatThreadDetailActivity.class, started(create));
        ChatThreadItem shown = (ChatThreadItem) thread.getIntent().getSerializableExtra("com.melmevel.TopicItem");
        JSONObject chat = new JSONObject(TestSupport.fetch(TestSupport.BASE + "/api/chat/" + shown.id)).getJSONObject("result").getJSONObject("chat");
        assertEquals(topic, chat.getString("topic"));
        // The chat's creator must be u1, the signed-in user, and it must carry the one attached
        // image.
        assertEquals("u1", chat.getJSONObject("created_by").getString("_id"));
        assertEquals(1, chat.getJSONArray("attachments").length());
        assertTrue(shown((ListView) thread.findViewById(R.id.chat_detail_list)).contains(topic));
        // The new chat must also come first, at position 1, in the discussions list.
        assertEquals(shown.id, ((ChatThreadItem) ((PullToRefreshListView) fragmentView().findViewById(R.id.list_view)).getRefreshableView().getAdapter().getItem(1)).id);
    }

    @Test
    public void profileCountsAndPrivateMessage() throws Exception {
        signedIn("u1", TestSupport.EMAIL);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatThreadDetailActivity.class);
        intent.putExtra("com.melmevel.TopicItem", new ChatThreadItem(new JSONObject(TestSupport.fetch(TestSupport.BASE + "/api/chat/c1")).getJSONObject("result").getJSONObject("chat")));
        ChatThreadDetailActivity thread = Robolectric.buildActivity(ChatThreadDetailActivity.class, intent).setup().get();
        ListView rows = (ListView) thread.findViewById(R.id.chat_detail_list);
        TestSupport.waitFor(() -> rows.getAdapter().getCount() >= 5);
        // Row 3's avatar opens the profile of the signed-in user's own message, so the button
        // reads "Yourself".
        row(rows, 3).findViewById(R.id.avatar_image).performClick();
        assertEquals("Yourself", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.private_message_bt)).getText().toString());

        // u2's counts are fetched from the server to compare with the profile dialog, which fills
        // in chat_count only after its own load.
        JSONObject u2 = new JSONObject(TestSupport.fetch(TestSupport.BASE + "/api/user/u2")).getJSONObject("result").getJSONObject("user");
        row(rows, 2).findViewById(R.id.avatar_image).performClick();
        Dialog profile = ShadowDialog.getLatestDialog();
        TextView chats = (TextView) profile.findViewById(R.id.chat_count);
        assertTrue(TestSupport.waitFor(() -> chats.getText().toString().equals("" + u2.getInt("chats_count"))));
        assertEquals("" + u2.getInt("chat_messages_count"), ((TextView) profile.findViewById(R.id.message_count)).getText().toString());
        // The private message button must open the private chat c3, shown with its first message.
        profile.findViewById(R.id.private_message_bt).performClick();
        ChatThreadDetailActivity dm = open(ChatThreadDetailActivity.class, started(thread));
        ChatThreadItem c3 = (ChatThreadItem) dm.getIntent().getSerializableExtra("com.melmevel.TopicItem");
        assertTrue(c3.isPrivate);
        assertEquals("c3", c3.id);
        ListView bubbles = (ListView) dm.findViewById(R.id.chat_detail_list);
        assertTrue(TestSupport.waitFor(() -> shown(bubbles).contains("Hi! Going to the concert?")));
    }

    @Test
    public void commentOnFeedItemCreatesThenReusesItsThread() throws Exception {
        signedIn("u1", TestSupport.EMAIL);
        // The activity is created but not set up; it only serves as the Context and launcher for
        // FeedDiscussionUtils.
        Activity host = Robolectric.buildActivity(CommentActivity.class, new Intent().putExtra("contentId", "none")).get();
        NewsItem item = new NewsItem(new JSONObject(TestSupport.fetch(TestSupport.BASE + "/api/feed/item/n1")).getJSONObject("result").getJSONObject("feed"));
        FeedDiscussionUtils comment = new FeedDiscussionUtils(host, item, null);
        // The first comment must create a chat titled with the item's title and linked to feed
        // item n1, and open it with startTyping set.
        comment.startComment();
        Intent first = started(host);
        ChatThreadItem thread = (ChatThreadItem) first.getSerializableExtra("com.melmevel.TopicItem");
        assertTrue(first.getBooleanExtra("startTyping", false));
        JSONObject chat = new JSONObject(TestSupport.fetch(TestSupport.BASE + "/api/chat/" + thread.id)).getJSONObject("result").getJSONObject("chat");
        assertEquals(item.getTitle(), chat.getString("topic"));
        assertEquals("n1", chat.getJSONObject("feed_item").getString("_id"));
        // A second comment must reopen the same chat instead of creating another.
        comment.startComment();
        assertEquals(thread.id, ((ChatThreadItem) started(host).getSerializableExtra("com.melmevel.TopicItem")).id);

        // Storing the item under a category and setting up CommentActivity with its id must also
        // open a chat linked to n1.
        item.setCategory("popular");
        new com.melmevel.data.DatabaseHandler(host).insertItem(item);
        Robolectric.buildActivity(CommentActivity.class, new Intent().putExtra("contentId", "n1")).setup();
        ChatThreadItem viaArticle = (ChatThreadItem) started(host).getSerializableExtra("com.melmevel.TopicItem");
        assertEquals("n1", new JSONObject(TestSupport.fetch(TestSupport.BASE + "/api/chat/" + viaArticle.id)).getJSONObject("result").getJSONObject("chat").getJSONObject("feed_item").getString("_id"));
    }
}
