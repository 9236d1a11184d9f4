/*
 * Drives the CategoryActivity side menu under Robolectric, checking which screen or intent each
 * entry starts. The test first marks one feed item as a favourite so the favourites label carries
 * a count above zero. It then opens every entry through tapEntry and checks the intent that came
 * back. tapEntry opens the menu from the action bar toggle, brings the entry into view, drains
 * intents started earlier, taps the entry and checks that the menu closed again, so each entry is
 * checked on its own. Both methods share the activity field, so TestSupport.launch must run before
 * any tapEntry call.
 */
package com.melmevel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melmevel.EumakhApplication;
import com.melmevel.R;
import com.melmevel.TestSupport;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.NewsItem;
import com.aphidmobile.flip.FlipViewController;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The side menu opened over the feed snapshot, each entry tapped where it shows. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {
    /**
     * Set by the test and read by tapEntry, so it must hold the launched activity before the first
     * tap.
     */
    private CategoryActivity activity;

    /**
     * Runs main looper tasks posted up to one second ahead, so posted view changes have finished
     * before the next visibility assertion.
     */
    private void settle() {
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** Opens the menu from the action bar, taps the entry and returns what it started (or null). */
    private Intent tapEntry(int id) {
        TestSupport.tap(activity, activity.findViewById(R.id.actionbarToggle));
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pager_main_menu).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.feedImage).getVisibility());
        View entry = activity.findViewById(id);
        ((ScrollView) entry.getParent().getParent()).scrollTo(0, entry.getTop());
        settle();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        TestSupport.tap(activity, entry);
        settle();
        assertEquals(View.GONE, activity.findViewById(R.id.pager_main_menu).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pager_main_feed).getVisibility());
        // Returns null for entries that start no activity, as the store and chat entries do below.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void menuEntriesOpenTheirScreensAndShowTheFavouritesCount() throws Exception {
        activity = TestSupport.launch();
        DatabaseHandler db = EumakhApplication.getApplication(activity).getDatabaseHandler();
        FlipViewController flip = (FlipViewController) activity.findViewById(R.id.flipView);
        // Each adapter item is one flip page's list of NewsItems; the first item on page 1 is made
        // a favourite so the menu count is above zero.
        db.toggleFavorite(((List<NewsItem>) flip.getAdapter().getItem(1)).get(0).getId());
        TestSupport.tap(activity, activity.findViewById(R.id.actionbarToggle));
        settle();
        // The label is built from the database count over all types, which is what a null type
        // asks for.
        assertEquals("Favorites (" + db.countFavoritesByType(null) + ")", ((TextView) activity.findViewById(R.id.menu_favorites_text)).getText().toString());
        assertTrue(db.countFavoritesByType(null) > 0);
        // Tapping the feed image under the menu closes the menu.
        TestSupport.tap(activity, activity.findViewById(R.id.feedImage));
        settle();
        assertEquals(View.GONE, activity.findViewById(R.id.pager_main_menu).getVisibility());

        // Each call reopens the menu, so every entry starts from the same open state.
        assertEquals(FavoritesActivity.class.getName(), tapEntry(R.id.menu_favorites).getComponent().getClassName());
        assertEquals(OfficialMVActivity.class.getName(), tapEntry(R.id.menu_official_mvs).getComponent().getClassName());
        assertEquals(LyricsAlbumActivity.class.getName(), tapEntry(R.id.menu_lyrics).getComponent().getClassName());
        assertEquals(FanTweetsActivity.class.getName(), tapEntry(R.id.menu_fan_tweets).getComponent().getClassName());
        assertEquals(NoticesActivity.class.getName(), tapEntry(R.id.menu_notices).getComponent().getClassName());
        assertEquals(OtherKpopAppsActivity.class.getName(), tapEntry(R.id.menu_other_kpop_apps).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), tapEntry(R.id.menu_settings).getComponent().getClassName());
        assertEquals("market://details?id=com.melmevel.news.thai", tapEntry(R.id.menu_rate_app).getDataString());
        // The share and feedback intents carry their inner intent under Intent.EXTRA_INTENT, so
        // the action and MIME type are read from that inner intent.
        assertEquals(Intent.ACTION_SEND, ((Intent) tapEntry(R.id.menu_share_app).getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals("message/rfc822", ((Intent) tapEntry(R.id.menu_give_feedback).getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // The store entry starts nothing but shows a dialog, which is taken as the latest dialog
        // and dismissed before the next entry.
        assertEquals(null, tapEntry(R.id.menu_store));
        Dialog hurry = ShadowDialog.getLatestDialog();
        assertTrue(hurry.isShowing());
        hurry.dismiss();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.mainPager);
        // The chat entry also starts nothing and instead moves mainPager to page 1.
        assertEquals(null, tapEntry(R.id.menu_sone_chat));
        assertEquals(1, pager.getCurrentItem());
        // Jumps back to page 0 without animation so the feed is current for the last check.
        pager.setCurrentItem(0, false);

        flip.setSelection(1); // the closed menu takes no taps: one on a feed row opens the viewer
        settle();
        // The first child of the selected page's content container is the first feed row.
        TestSupport.tap(activity, ((ViewGroup) flip.getSelectedView().findViewById(R.id.content_container)).getChildAt(0));
        // Comparing ComponentName checks both the package and the class of the started screen.
        assertEquals(new ComponentName(activity, ContentViewActivity.class), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
    }
}
