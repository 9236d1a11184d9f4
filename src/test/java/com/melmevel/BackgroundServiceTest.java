package com.melmevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.melmevel.activity.ContentViewActivity;
import com.melmevel.data.DatabaseHandler;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** ArticleFragment asks the bound EumakhService for a page that is not there, retries, then offers the source link. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

    @Test
    public void articleRetriesAMissingPageThenOffersTheSource() throws Exception {
        TestSupport.startServer();
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.bindEumakhService();
        String url = TestSupport.BASE + "/article/missing" + System.nanoTime() + ".html";
        NewsItem item = new NewsItem(new JSONObject().put("_id", "miss" + System.nanoTime()).put("type", "news").put("title", "Missing page")
                .put("date", "2024-01-02T03:04:05.000Z").put("url", url));
        assertTrue(new DatabaseHandler(app).insertItem(item) > 0);
        ContentViewActivity activity = Robolectric.buildActivity(ContentViewActivity.class,
                new Intent(app, ContentViewActivity.class).putExtra("EXTRA_FEEDS_ITEMS", new ArrayList<>(Arrays.asList(item)))).setup().get();
        WebView web = (WebView) activity.findViewById(R.id.articleWebView);
        assertTrue(TestSupport.waitFor(() -> {
            ShadowWebView.LoadDataWithBaseURL last = shadowOf(web).getLastLoadDataWithBaseURL();
            return last != null && last.data.contains("View the news here") && last.data.contains(url);
        }));
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(null, new DatabaseHandler(app).getHtml(item.getId()));
    }
}
