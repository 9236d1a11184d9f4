package com.melmevel;

import android.content.Context;

/**
 * Constants shared by the GCM push notification code.
 */
public final class CommonUtilities {

    /**
	 * Base URL of the GCM registration server.
	 */
    static final String SERVER_URL = EumakhApplication.getGcmEndpoint();

    /**
     * Google API project id registered to use GCM.
     */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Tag used on log messages.
     */
    public static final String TAG = "GCMService";

    /**
     * Intent used to display a message in the screen.
     */
    static final String DISPLAY_MESSAGE_ACTION =
            "com.androidhive.pushnotifications.DISPLAY_MESSAGE";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    static final String EXTRA_MESSAGE = "message";

    /**
     * Currently does nothing, so callers that pass a message to it have no visible effect.
     */
    static void displayMessage(Context context, String message) {

    }

    /**
     * Retry time
     */
    public static long BACKOFF_TIME = 1000;

}
