/*
 * Runs searches from the feed's action bar and checks the result list. search() types the words,
 * fires the IME search action and waits until the progress layout is gone before returning the
 * common list. The test checks matching rows, what opening a row hands to ContentViewActivity, and
 * favourite counts on reused rows and in German digit grouping. It ends with an empty result and
 * the cancel button, which must restore the flip feed. All steps share one launched activity and
 * run in order.
 */
package com.melmevel.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aphidmobile.flip.FlipViewController;
import com.melmevel.AppLauncher;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.TestSupport;
import com.melmevel.activity.CategoryActivity;
import com.melmevel.activity.ContentViewActivity;

import java.util.ArrayList;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Search from the feed's action bar against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private CategoryActivity activity;

    /**
     * The fixed sleep lets the search begin before the progress layout is polled; the result of
     * waitFor is ignored.
     */
    private ListView search(String words) throws Exception {
        EditText field = (EditText) activity.findViewById(R.id.editSearch);
        field.setText(words);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Thread.sleep(700);
        TestSupport.waitFor(() -> activity.findViewById(R.id.progressbarLayout) != null
                && activity.findViewById(R.id.progressbarLayout).getVisibility() == View.GONE);
        return (ListView) activity.findViewById(R.id.commonListView);
    }

    @Test
    public void searchListsMatchesOpensOneShowsEmptyAndCancelRestoresTheFeed() throws Exception {
        activity = TestSupport.launch();
        activity.findViewById(R.id.actionbarSearchImage).performClick();
        ListView results = search("tour");
        assertTrue(results.getCount() >= 2);
        // Collects the text of every visible row, to check titles against the list handed to the
        // viewer.
        String shown = "";
        for (int i = 0; i < results.getChildCount(); i++) {
            String row = AppLauncher.texts(results.getChildAt(i), new ArrayList<>()).toString();
            assertTrue(row, row.toLowerCase().contains("tour"));
            shown += row;
        }
        assertTrue(shown, shown.contains("World tour adds three cities"));
        // Opens the row at position 1, which also passes 1 as the id.
        results.performItemClick(results.getChildAt(1), 1, 1);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ContentViewActivity.class.getName(), opened.getComponent().getClassName());
        // The launcher type is asserted as 3, and the selected position must match the clicked
        // row.
        assertEquals(3, opened.getIntExtra("EXTRA_LAUNCHER_TYPE", -1));
        assertEquals(1, opened.getIntExtra("EXTRA_SELECTED_POSITION", -1));
        // The whole result list is handed over, so its size equals the list's count.
        ArrayList<?> listed = (ArrayList<?>) opened.getSerializableExtra("EXTRA_FEEDS_ITEMS");
        assertEquals(results.getCount(), listed.size());
        assertTrue(shown.contains(((NewsItem) listed.get(1)).getTitle()));
        int world = -1, hoodie = -1; // a row that showed a count reused for an item with none
        for (int i = 0; i < listed.size(); i++) {
            if ("World tour adds three cities".equals(((NewsItem) listed.get(i)).getTitle())) world = i;
            if ("Tour hoodie".equals(((NewsItem) listed.get(i)).getTitle())) hoodie = i;
        }
        // The world row is passed as the convert view for the hoodie item, so a count left over
        // from the reused row would show here.
        View row = results.getAdapter().getView(hoodie, results.getAdapter().getView(world, null, results), results);
        row.findViewById(R.id.feed_item_favorite_layout).performClick();
        // After one favourite the reused row must show 1, not a count carried over.
        assertEquals("1", ((TextView) row.findViewById(R.id.feed_item_favorite_cnt)).getText().toString());

        results = search("streaming party"); // a discussion without a picture beside a tweet with one
        assertEquals(2, results.getCount());
        assertTrue(AppLauncher.texts(results, new ArrayList<>()).toString().contains("Plan the streaming party"));
        results.performItemClick(results.getChildAt(1), 1, 1);
        opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ContentViewActivity.class.getName(), opened.getComponent().getClassName());
        // Position 1 here is the discussion, which has no thumbnail.
        NewsItem plain = (NewsItem) ((ArrayList<?>) opened.getSerializableExtra("EXTRA_FEEDS_ITEMS")).get(1);
        assertEquals("Plan the streaming party", plain.getTitle());
        assertEquals(null, plain.getThumbnailUrl());

        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // groups digits with dots: n1 has over a thousand favourites
        results = search("comeback stage");
        TextView favs = (TextView) results.getChildAt(0).findViewById(R.id.feed_item_favorite_cnt);
        // Dots are stripped before parsing, so 1.040 reads as 1040 and 1.041 is expected after the
        // click.
        int count = Integer.parseInt(favs.getText().toString().replace(".", ""));
        results.getChildAt(0).findViewById(R.id.feed_item_favorite_layout).performClick();
        assertEquals(String.format(Locale.GERMANY, "%,d", count + 1), favs.getText().toString());
        Locale.setDefault(locale);

        results = search("no such words anywhere");
        assertEquals(0, results.getCount());
        // With no results the empty layout is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyLayout).getVisibility());

        activity.findViewById(R.id.buttonCancel).performClick();
        // Cancel removes the result list, and the flip feed returns with pages once loading ends.
        TestSupport.waitFor(() -> activity.findViewById(R.id.flipView) != null && !CategoryFlipFragment.getInstance().isLoading);
        assertEquals(null, activity.findViewById(R.id.commonListView));
        assertTrue(((FlipViewController) activity.findViewById(R.id.flipView)).getAdapter().getCount() > 0);
    }
}
