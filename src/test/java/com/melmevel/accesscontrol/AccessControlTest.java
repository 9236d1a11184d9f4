package com.melmevel.accesscontrol;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.melmevel.TestSupport;
import com.melmevel.api.EumakhApi;
import com.melmevel.utils.UserAccount;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Permissions come from GET access for the account's email, are cached signed, and only EXTRA_CONTENT_SOURCE widens the feed. */
@RunWith(RobolectricTestRunner.class)
public class AccessControlTest {
    private final File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ac");

    /**
     * Sets the email on the shared singleton, where it stays for later calls, then loads the news
     * feed and reports whether item nx1 is in it.
     */
    private boolean feedHasExtraItem(String email) throws Exception {
        UserAccount.getInstance().updateUserEmail(email);
        JSONObject feed = new EumakhApi().getFeeds("news", "latest", 0, "", "", null, null);
        return feed.getJSONArray("feed").toString().contains("\"nx1\"");
    }

    private String cached() throws Exception {
        return new String(Files.readAllBytes(cache.toPath()), "UTF-8");
    }

    @Test
    public void permissionsFollowTheAccountAndTheServer() throws Exception {
        TestSupport.startServer();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // The result is ignored because permissions arrive in the background, so waitFor polls
        // until the lowercased email has the permission and the cache file lists it.
        feedHasExtraItem("VIP@example.com");
        assertTrue(TestSupport.waitFor(() -> UserAccessControl.forUser("vip@example.com").canAccess("EXTRA_CONTENT_SOURCE")
                && cached().contains("EXTRA_CONTENT_SOURCE")));
        assertTrue(feedHasExtraItem("vip@example.com"));

        // Switching to the ordinary email drops the extra item and the permission and empties the
        // cache file.
        assertFalse(feedHasExtraItem(TestSupport.EMAIL));
        assertFalse(UserAccessControl.forUser(TestSupport.EMAIL).canAccess("EXTRA_CONTENT_SOURCE"));
        assertTrue(TestSupport.waitFor(() -> cache.length() == 0));

        // A cache written by hand rather than by a fetch must not widen the feed or grant
        // REMOVE_ADS.
        try (FileOutputStream out = new FileOutputStream(cache)) {
            out.write("0123456789abcdef\nEXTRA_CONTENT_SOURCE\nREMOVE_ADS".getBytes("UTF-8"));
        }
        String other = "other" + System.nanoTime() + "@example.com";
        assertFalse(feedHasExtraItem(other));
        assertFalse(UserAccessControl.forUser(other).canAccess("REMOVE_ADS"));
        UserAccount.getInstance().updateUserEmail(TestSupport.EMAIL);
    }
}
