// Stands in for BugSense's BugSenseHandler: leaves the crash handler alone and logs exceptions instead of sending them.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {
    public static void initAndStartSession(Context context, String apiKey) {
    }

    public static void sendException(Exception e) {
        Log.e("BugSense", "sendException", e);
    }
}
