/*
 * Checks that the application object Robolectric creates has a database handler, that the items
 * content URI is the expected one, and that pxToDp maps 20 to 20.
 */
package com.melmevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.robolectric.RuntimeEnvironment;

import com.melmevel.data.DatabaseProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** EumakhApplication.onCreate runs under Robolectric through its stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {
    @Test
    public void applicationCreatesDatabaseAndProviderNamespaces() {
        // Robolectric has already run the application's onCreate before the test body, so the cast
        // yields the live app instance.
        EumakhApplication app = (EumakhApplication) RuntimeEnvironment.getApplication();
        assertNotNull(app.getDatabaseHandler());
        assertEquals("content://com.melmevel.news.thai/items", DatabaseProvider.CONTENT_URI_ITEMS.toString());
        assertEquals(20, EumakhApplication.pxToDp(20));
    }
}
