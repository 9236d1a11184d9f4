package com.melmevel;

import android.content.Context;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Tells the app server about this device's GCM registration id: POST regId=<id> to
 * SERVER_URL + "register" / "unregister". Runs on the caller's (background) thread.
 */
public final class GCMServerUtilities {

    private static final int MAX_ATTEMPTS = 3;

    public static boolean register(Context context, String regId) {
        return post(CommonUtilities.SERVER_URL + "register", regId);
    }

    public static boolean unregister(Context context, String regId) {
        return post(CommonUtilities.SERVER_URL + "unregister", regId);
    }

    /**
     * Tries up to MAX_ATTEMPTS times, waiting BACKOFF_TIME and then twice as long after each
     * failure; true once the server answers 2xx.
     */
    private static boolean post(String endpoint, String regId) {
        // For a starting backoff b the waits are b, then 2b, so three attempts sleep at most 3b in
        // all.
        long backoff = CommonUtilities.BACKOFF_TIME;
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                // The id is form-encoded to match the Content-Type, so characters such as '+', '&'
                // or '=' reach the server unchanged.
                out.write(("regId=" + URLEncoder.encode(regId, "UTF-8")).getBytes("UTF-8"));
                out.close();
                int status = conn.getResponseCode();
                conn.disconnect();
                // Any 2xx status counts as success; other statuses fall through to the next
                // attempt.
                if (status / 100 == 2) {
                    return true;
                }
                Log.e(CommonUtilities.TAG, "Post to " + endpoint + " failed with " + status);
            } catch (Exception e) {
                Log.e(CommonUtilities.TAG, "Post to " + endpoint + " failed on attempt " + i, e);
            }
            // No sleep after the final attempt.
            if (i == MAX_ATTEMPTS) {
                break;
            }
            try {
                Thread.sleep(backoff);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and gives up instead of retrying.
                Thread.currentThread().interrupt();
                return false;
            }
            backoff *= 2;
        }
        return false;
    }
}
